/*
 * Shows the image whose file path arrives in the "path" extra. On confirm, it crops the image's
 * centred square, writes it as a JPEG in the cache directory and returns that file's path as an OK
 * result under the same "path" extra. The decoded bitmap is kept in a field from onCreate until
 * the click. Back just finishes with no result.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像裁剪：取图片中间的正方形，保存为 JPEG 后返回其路径
 */
public class ClipPictureActivity extends Activity implements View.OnClickListener {

	private RelativeLayout btn_back;
	private ImageView img_clip;
	private Button btn_ok;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_picture);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		img_clip = (ImageView) findViewById(R.id.img_clip);

		// decodeFile gives null when the path is missing or is not an image, and the OK branch
		// checks for that before cropping.
		bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
		img_clip.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			if (bitmap == null) {
				Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
				break;
			}
			// The square's side is the shorter edge. For a 40x30 image, size is 30, the x offset
			// is (40-30)/2 = 5 and the y offset is 0, so the middle 30x30 is kept.
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap clip = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
					(bitmap.getHeight() - size) / 2, size, size);
			// A millisecond timestamp in the name gives each crop its own file.
			File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				clip.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent();
			intent.putExtra("path", file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
