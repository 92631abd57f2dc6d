/*
 * Lets the user pick a certificate photo from the gallery, upload it, and save the returned URL as
 * the stylist avatar, going on to MainTabActivity afterwards when started with type 1. On creation
 * getUserInfo loads the current avatar into the image view. Tapping the image opens the picker,
 * and onActivityResult checks the chosen file and stores it in files. Tapping the update button
 * runs uploadFile, whose success callback writes the URL into avatar and only then starts
 * updateUserInfo, so the two requests always run in that order. The avatar field is shared by all
 * three tasks.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.UploadUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUpdateActivity extends Activity implements View.OnClickListener {
	private RelativeLayout btn_back;
	private Button btn_rg_update;
	private ImageView icon_certificate;
	/**
	 * Stays empty until a picture passes the checks in onActivityResult; initData refuses to
	 * upload while it is empty.
	 */
	private String picPath = "";
	/**
	 * Holds a single entry under the key "head", replaced on each accepted pick and passed whole
	 * as the upload's files.
	 */
	private Map<String, File> files = new HashMap<String, File>();
	/**
	 * Launch extra, 0 when absent; only the value 1 sends the user on to MainTabActivity when
	 * leaving.
	 */
	private int type;
	/**
	 * Filled by getUserInfo with the current URL, overwritten by uploadFile with the new one, then
	 * sent by updateUserInfo.
	 */
	private String avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_update);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_rg_update = (Button) findViewById(R.id.btn_rg_update);
		btn_rg_update.setOnClickListener(this);
		icon_certificate = (ImageView) findViewById(R.id.icon_certificate);
		icon_certificate.setOnClickListener(this);
		type = getIntent().getIntExtra("type", 0);

		new getUserInfo().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With type 1 the main tab screen is opened and this one finished; other types fall
		// through to the default back handling.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			if (type==1) {
				Intent intent=new Intent();
				intent=new Intent(RegisterUpdateActivity.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initData() {
		if (picPath.equals("")) {
			Toast.makeText(this, "请选择证书照片", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog is shown right after the task starts; onPostExecute runs later on this
			// same main thread, so no dismiss call can come before this show.
			new uploadFile().execute();
			CustomProgress.show(RegisterUpdateActivity.this, "处理中...",
					false, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 1010 matches the request code used when the image view opens the picker.
		if (requestCode == 1010 && data != null) {
			if (data != null) {
				Uri uri = data.getData();
				Log.i("uri", uri.toString());
				String path = Common.getPath(this, uri);
				// The suffix check is case-sensitive, so a path ending in "JPG" is rejected too.
				if (!path.endsWith("jpg") && !path.endsWith("png")) {
					Toast.makeText(this, "请选择图库里面的jpg和png图片",
							Toast.LENGTH_SHORT).show();
				} else {
					ContentResolver cr = this.getContentResolver();
					try {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr,
								uri);
						// The byte count is divided by 1024 twice and compared with 7; for example
						// 8,388,608 gives 8, which is over the limit, so the picture is refused
						// and the previous choice stays.
						double size_ = Common.getBitmapSize(bitmap)
								/ 1024 / 1024;
						if (size_ > 7) {
							Toast.makeText(this, "图片太大", Toast.LENGTH_SHORT).show();
						} else {
							// picPath, files and the preview are only updated together here, so a
							// rejected pick leaves all three as they were.
							picPath = path;
							File file = new File(picPath);
							files.put("head", file);
							icon_certificate.setImageBitmap(bitmap);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			if (type==1) {
				intent=new Intent(RegisterUpdateActivity.this, MainTabActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.btn_rg_update:
			initData();
			break;
		case R.id.icon_certificate:
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 1010);
			break;
		default:
			break;
		}
	}

	// 异步加载上传文件
	private class uploadFile extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			MyConfig mMyConfig = new MyConfig();
			mMyConfig.params.put("g", "Api");
			mMyConfig.params.put("m", "Users");
			mMyConfig.params.put("a", "uploadFile");
			try {
				// On an IOException result stays empty, which makes the JSON parsing in
				// onPostExecute fail and show the network error.
				result = UploadUtil
						.post(MyConfig.HttpUrl, mMyConfig.params, files);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// 处理服务器返回的结果
			try {
				String status = new JSONObject(result).getString("status");
				final String info = new JSONObject(result).getString("info");
				// data arrives as a JSON string and is parsed again below to read "url".
				final String data = new JSONObject(result).getString("data");
				Log.i("uploadFile", result);

				if (status.equals("0")) {
					// The URL must be stored before updateUserInfo starts, because that task reads
					// this field when building its request.
					avatar=new JSONObject(data).getString("url");
					
					new updateUserInfo().execute();
				} else {
					// On success the dialog is left open, so it stays up through the second
					// request and is closed there.
					CustomProgress.dialogcancel();
					Toast.makeText(RegisterUpdateActivity.this, info,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				Toast.makeText(RegisterUpdateActivity.this, "网络连接失败",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	// 异步更新头像
	private class updateUserInfo extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			MyConfig mMyConfig = new MyConfig();
			mMyConfig.params.put("g", "Api");
			mMyConfig.params.put("m", "Users");
			mMyConfig.params.put("a", "updateStylistAvatar");
			mMyConfig.params.put("avatar", avatar);
			return HttpUtil.getDataByHttpPost(mMyConfig.params,
					MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// 处理服务器返回的结果
			try {
				Log.i("updateStylistAvatar", result);
				final String status = new JSONObject(result).getString("status");
				final String info = new JSONObject(result).getString("info");
				final String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					if (type==1) {
						Intent intent=new Intent();
						intent=new Intent(RegisterUpdateActivity.this, MainTabActivity.class);
						startActivity(intent);
					}
					finish();
					Toast.makeText(RegisterUpdateActivity.this, info,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RegisterUpdateActivity.this, info,
							Toast.LENGTH_SHORT).show();
				}
				// Closes the dialog from initData for both status outcomes; the catch branch does
				// the same for unreadable replies.
				CustomProgress.dialogcancel();
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				Toast.makeText(RegisterUpdateActivity.this, "网络连接失败",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	// 异步加载用户信息
	private class getUserInfo extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			MyConfig mMyConfig = new MyConfig();
			mMyConfig.params.put("g", "Api");
			mMyConfig.params.put("m", "Users");
			mMyConfig.params.put("a", "getUserInfo");
			return HttpUtil.getDataByHttpPost(mMyConfig.params,
					MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// 处理服务器返回的结果
			try {
				final String status = new JSONObject(result).getString("status");
				final String info = new JSONObject(result).getString("info");
				final String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					avatar = new JSONObject(data).getString("stylist_avatar");
					// An empty URL skips loading, so the image view keeps its layout image.
					if (!avatar.equals("")) {
						ImageLoader.getInstance().displayImage(
								avatar,
								icon_certificate);
					}
				} else {
					Toast.makeText(RegisterUpdateActivity.this, info,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A failed parse is only logged, leaving the image and avatar unchanged.
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
