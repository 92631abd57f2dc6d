/*
 * Lets the user write a post, attach one to three images and publish it to the forum. Images are
 * picked in slot order through the system content picker, and each accepted pick is stored in
 * picPath and files under its slot index. On submit, uploadFile sends one image per request,
 * starting at index sccs, and adds each returned URL to imgurl. Each upload starts the next one
 * from onPostExecute, and after the last one pursueForum posts type, content and the URL array.
 * Both tasks fill the shared static MyConfig.params map before posting.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.UploadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumPursueActivity extends Activity implements View.OnClickListener {
	private RelativeLayout btn_back;
	private TextView txt_finish;
	private EditText edit_shaop_sjjj;
	private ImageView forum_tp1;
	private ImageView forum_tp2;
	private ImageView forum_tp3;
	/**
	 * Keys are "picPath0" to "picPath2" by picker slot, and the size of this map is the number of
	 * images the upload chain sends.
	 */
	private Map<String, String> picPath = new HashMap<String, String>();
	/**
	 * Keys are "head0" to "head2". Uploads read "head"+sccs, so slots must be filled from 0
	 * without gaps, which the order checks in onClick enforce.
	 */
	private Map<String, File> files = new HashMap<String, File>();
	/**
	 * URLs returned by the upload endpoint, in upload order, sent as "images" with the post.
	 */
	private JSONArray imgurl = new JSONArray();
	/**
	 * Post category read from the "type" extra, or 1 when the extra is missing.
	 */
	private int type;
	/**
	 * Index of the image currently being uploaded, advanced by uploadFile after each successful
	 * upload.
	 */
	private int sccs = 0;
	/**
	 * Trimmed post text captured on submit and read later by pursueForum on its background thread.
	 */
	private String content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_publish);
		type = getIntent().getIntExtra("type", 1);
		initView();
	}

	private void initView() {
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		txt_finish = (TextView) findViewById(R.id.txt_finish);
		txt_finish.setOnClickListener(this);
		edit_shaop_sjjj = (EditText) findViewById(R.id.edit_shaop_sjjj);
		forum_tp1 = (ImageView) findViewById(R.id.forum_tp1);
		forum_tp1.setOnClickListener(this);
		forum_tp2 = (ImageView) findViewById(R.id.forum_tp2);
		forum_tp2.setOnClickListener(this);
		forum_tp3 = (ImageView) findViewById(R.id.forum_tp3);
		forum_tp3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.txt_finish:
			content=edit_shaop_sjjj.getText().toString();
			content=content.trim();
			if(content.equals("")){
				toast("请输入内容");
				break;
			}
			if(picPath.size()<1){
				toast("最少选择一张图片");
				break;
			}
			sccs = 0;// 每次发表从第一张图片重新上传
			// Drops URLs left from an earlier failed attempt, so a retry does not send them twice.
			imgurl = new JSONArray();
			if (picPath.size() > 0) {
				new uploadFile().execute();
			} else {
				new pursueForum().execute();
			}
			// The dialog is dismissed by uploadFile on failure or by pursueForum when its response
			// arrives.
			CustomProgress.show(this, "发布中...", false, null);
			break;
		case R.id.forum_tp1:
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The request code is the slot index, and onActivityResult uses it to build the map
			// keys and to choose the preview view.
			startActivityForResult(intent, 0);
			break;
		case R.id.forum_tp2:
			// The second slot opens only after the first holds a file, which keeps the keys
			// gap-free for the sequential upload.
			if(files.get("head0")==null){
				toast("请按顺序添加");
				break;
			}
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 1);
			break;
		case R.id.forum_tp3:
			if(files.get("head1")==null){
				toast("请按顺序添加");
				break;
			}
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 1 || requestCode == 2||requestCode==0) && data != null) {
			if (data != null) {
				Uri uri = data.getData(); // 得到uri，后面就是将uri转化成file的过程。
				Log.i("uri", uri.toString());
				String path = Common.getPath(this, uri);
				// The check is case-sensitive, so a path ending in "JPG" is rejected.
				if (path.endsWith("jpg") || path.endsWith("png")) {
					ContentResolver cr = getContentResolver();
					try {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr,
								uri);
						// Integer division truncates the quotient, so a size of 10.9 times
						// 1024*1024 gives 10 and is accepted; rejection starts at 11 times.
						if(Common.getBitmapSize(bitmap)/(1024*1024)>10){
							toast("图片太大");
						}else{
							// Picking the same slot again overwrites both entries, so the image
							// count does not grow.
							picPath.put("picPath" + requestCode, path);
							File file = new File(path);
							files.put("head" + requestCode, file);
							if (requestCode == 0) {
								forum_tp1.setImageBitmap(bitmap);
							} else if(requestCode==1){
								forum_tp2.setImageBitmap(bitmap);
							}
							else{
								forum_tp3.setImageBitmap(bitmap);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						toast("图片读取失败");
					} catch (IOException e) {
						e.printStackTrace();
						toast("图片读取失败");
					}
				} else {
					toast("请选择图库里面的jpg和png图片");
				}
			}
		}
	}

	/**
	 * 信息提示
	 */
	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Posts the forum entry once all images are uploaded. A status of "0" reports success to the
	 * caller and closes the screen.
	 */
	private class pursueForum extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "pursueForum");
			MyConfig.params.put("type", type);
		
			MyConfig.params.put("content", content);
			Log.i("type", type+"=="+content);
			if (imgurl != null) {
				MyConfig.params.put("images", imgurl);
			}
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,
					MyConfig.HttpUrl);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Log.i("pursueForum", result);
				// A response that is not a JSON object with status, info and data keys throws
				// JSONException and is reported as a connection failure.
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				new JSONObject(result).getString("data");
				if (status.equals("0")) {
					toast("发表成功");
					Intent intent=new Intent();
					// Result code 1002 tells the calling screen that the post succeeded.
					ForumPursueActivity.this.setResult(1002, intent);
					ForumPursueActivity.this.finish();
				} else {
					toast(info);
				}
				CustomProgress.dialogcancel();
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Uploads the single image at index sccs and then either starts the next upload or starts the
	 * post.
	 */
	private class uploadFile extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// If the upload throws IOException, result stays empty, JSONObject then throws
			// JSONException, and the catch reports a connection failure.
			String result = "";
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "uploadFile");
			try {
				// A one-entry map, so each request carries only the current image under its
				// "head"+index key.
				Map<String, File> files1 = new HashMap<String, File>();
				files1.put("head"+sccs, files.get("head"+sccs));
				result = UploadUtil.post(MyConfig.HttpUrl, MyConfig.params, files1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					// With two images: at sccs 0, 0+1<2, so the URL is stored, sccs becomes 1 and
					// the upload runs again; at sccs 1, 2<2 is false, so the URL is stored and the
					// post starts.
					if(sccs+1<picPath.size()){
						String img_url = new JSONObject(data).getString("url");
						imgurl.put(img_url);
						sccs++;
						new uploadFile().execute();
					}
					else{
						String img_url = new JSONObject(data).getString("url");
						imgurl.put(img_url);
						new pursueForum().execute();
					}
				} else {
					// A failed upload stops the chain. URLs already collected are discarded on the
					// next submit.
					CustomProgress.dialogcancel();
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
}
