/*
 * Edits the logged-in user's profile: nickname, age, sex and avatar. onCreate reuses the
 * registration layout, retitles it and starts getUserInfo, which fills the form from the server.
 * Tapping the avatar picks a gallery image, and its path is passed to ClipPictureActivity; the
 * cropped file's path comes back, is previewed and is queued in files. Tapping the completion text
 * validates the input, then runs either updateUserInfo directly or uploadFile first. On success,
 * uploadFile replaces avatar with the uploaded URL and chains into updateUserInfo. updateUserInfo
 * stores the values in the "user" preferences, returns result 1001 and closes the screen. The
 * fields avatar, user_nicename, age and sex are shared by all three tasks and the click handler.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.UploadUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIfonUpdateActivity extends Activity implements View.OnClickListener {
	private RelativeLayout btn_back;
	
    private TextView tv_tots,tv_xgzp,txt_wc;
    private LinearLayout layout_czan;
    private TextView tv_update;
    private CircleImageView icon_head;
    /**
     * Stays empty until a cropped image returns; onClick uses it to decide whether an upload must
     * precede the profile update.
     */
    private String picPath = "";
    /**
     * Hold the values the next updateUserInfo request sends. getUserInfo seeds them, onClick
     * overwrites the name, age and sex, and uploadFile replaces avatar.
     */
    private String avatar,user_nicename,age,sex;
    private EditText ev_rg_name,ev_rg_age;
    private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
   /**
    * Request codes that let onActivityResult tell the gallery pick apart from the crop result.
    */
   private static final int FLAG_CHOOSE_IMG = 17;
   private static final int FLAG_MODIFY_FINISH = 7;
    private int no_bc = 0;
 private RadioGroup radio_sex;
 /**
  * Multipart parts for uploadFile; the cropped image is stored under the key "head".
  */
 private Map<String, File> files = new HashMap<String, File>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_next);
		// Dismissed when getUserInfo's response is handled.
		CustomProgress.show(UserIfonUpdateActivity.this, "加载中...", false, null);
		btn_back=(RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		 tv_tots=(TextView)findViewById(R.id.tv_tots);
		 tv_xgzp=(TextView)findViewById(R.id.tv_xgzp);
		tv_tots.setText("修改资料");
		tv_xgzp.setText("修改照片");
		layout_czan=(LinearLayout)findViewById(R.id.layout_czan);
		layout_czan.setVisibility(View.GONE);
		 tv_update=(TextView)findViewById(R.id.tv_update);
		 tv_update.setVisibility(View.GONE);
		 txt_wc=(TextView)findViewById(R.id.txt_wc);
		 txt_wc.setVisibility(View.VISIBLE);
		 txt_wc.setOnClickListener(this);
		 ev_rg_name=(EditText)findViewById(R.id.ev_rg_name);
		 ev_rg_age=(EditText)findViewById(R.id.ev_rg_age);
		 radio_sex=(RadioGroup)findViewById(R.id.radio_sex);
		 icon_head=(CircleImageView)findViewById(R.id.icon_head);
		 icon_head.setOnClickListener(this);
		 new getUserInfo().execute();
		
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
    	case R.id.btn_back:
    		finish();
    		break;
    	case R.id.txt_wc:
    		user_nicename=ev_rg_name.getText().toString();
    		age=ev_rg_age.getText().toString();
    		age=Common.replaceBlank(age);
    		user_nicename=Common.replaceBlank(user_nicename);
    		if(user_nicename.equals("")){
    			Toast.makeText(UserIfonUpdateActivity.this, "请填写昵称", Toast.LENGTH_SHORT).show();
    			break;
    		}else if(!Common.validateUserName(user_nicename)){
    			Toast.makeText(UserIfonUpdateActivity.this, "昵称不正确,不能含有非法字符不能过短", Toast.LENGTH_SHORT).show();
    			break;
    		}else{
    			// indexOf returns the first position, so a name is refused when its first "型"
    			// comes after its first "造". For example, "小造型师" gives ni1=1, ni2=2 and is
    			// refused, while "型造" gives ni2=0 < ni1=1 and passes.
    			int ni1=indexOfString(user_nicename, "造");
    			int ni2=indexOfString(user_nicename, "型");
    			int ni3=indexOfString(user_nicename, "师");
    			if((ni1!=-1&&ni2!=-1&&(ni2>ni1))||(ni1!=-1&&ni2!=-1&&ni3!=-1&&ni3>ni2&&ni2>ni1)){
        				Toast.makeText(UserIfonUpdateActivity.this, "昵称不能包含造 造型师 和 造型 字样", Toast.LENGTH_SHORT).show();break;
        			}
    			if(age.equals("")){
    				Toast.makeText(UserIfonUpdateActivity.this, "请填写年龄", Toast.LENGTH_SHORT).show();break;
    			}else{
    				// The chosen button's label is mapped to the server code: "女士" becomes "2" and
    				// any other label becomes "1".
    				RadioButton radioButton = (RadioButton) findViewById(radio_sex
							.getCheckedRadioButtonId());
    				sex = radioButton.getText().toString();
    				if(sex.equals("女士")){
    					sex="2";
    				}else{
    					sex="1";
    				}
    				// Stays up across the chained tasks; it is dismissed by whichever task ends
    				// the chain or fails.
    				CustomProgress.show(UserIfonUpdateActivity.this, "修改中...", false, null);
    				// Without a new photo, the avatar URL loaded by getUserInfo is sent unchanged.
    				if(picPath.equals("")){
            			new updateUserInfo().execute();
            	}else{
            		new uploadFile().execute();
            	}
    				
    			}
    		
    		}
    		break;
    	case R.id.icon_head:
    		intent = new Intent();
			// 启动系统相册程序
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, FLAG_CHOOSE_IMG);
			break;
		default:
			break;
		}
	}
	 public static int indexOfString(String src, String dest) {
	        return src.indexOf(dest);
	    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
				if (data != null) {
					// 得到图片的Uri
					Uri uri = data.getData();
					// URIs with an authority are resolved through the content provider to a file
					// path; URIs without one are taken as plain file paths.
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						// 查询选择图片
						Cursor cursor = getContentResolver().query(uri,new String[] { MediaStore.Images.Media.DATA }, null, null, null);
						// 返回 没找到选择图片
						if (null == cursor) {
							Toast.makeText(
									this.getApplicationContext(),
									"图片没找到", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// 光标移动至开头 获取图片路径
						cursor.moveToFirst();
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Intent intent = new Intent(this,
								ClipPictureActivity.class);
						intent.putExtra("path", path);
						startActivityForResult(intent, FLAG_MODIFY_FINISH);
					} else {
						Intent intent = new Intent(this,
								ClipPictureActivity.class);
						intent.putExtra("path", uri.getPath());
						startActivityForResult(intent, FLAG_MODIFY_FINISH);
					}

				}
			} else {
				if (data != null) {
					String path = data.getStringExtra("path");
					Bitmap bm = BitmapFactory.decodeFile(path);
					File f = new File(path);
					// Setting picPath switches the next save to upload this file before updating
					// the profile.
					picPath = path;
					files.put("head", f);
					icon_head.setImageBitmap(bm);
				}
			}
		}
	}
	/**
	 * Loads the current profile to pre-fill the form and keep the existing avatar URL.
	 */
	private class getUserInfo extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
	        MyConfig myconfig = new MyConfig();
	        myconfig.params.put("g", "Api");
	       myconfig.params.put("m", "Users");
	        myconfig.params.put("a", "getUserInfo");
	        return HttpUtil.getDataByHttpPost(myconfig.params,MyConfig.HttpUrl);
		}
		@Override
		protected void onPostExecute(String result) {
	              try {
	       	  String status=new JSONObject(result).getString("status");
	       	  String info=new JSONObject(result).getString("info");
	       	  // "data" is read as text and parsed again for each field.
	       	  String data=new JSONObject(result).getString("data");
	       	  if(status.equals("0"))
	       	  {
	       		avatar=new JSONObject(data).getString("avatar");
	       		user_nicename=new JSONObject(data).getString("user_nicename");
	       		sex=new JSONObject(data).getString("sex");
	       		age=new JSONObject(data).getString("age");
	       		ev_rg_name.setText(user_nicename);
	       		ev_rg_age.setText(age);
	       		// Server sex "2" checks the group's first radio button; any other value checks the
	       		// second.
	       		if(sex.equals("2")){
	       			((RadioButton) radio_sex.getChildAt(0)).setChecked(true);
	       		}else{
	       			((RadioButton) radio_sex.getChildAt(1)).setChecked(true);
	       		}
	       		// An empty avatar leaves the placeholder image in place.
	       		if(!avatar.equals("")){
	       			ImageLoader.getInstance().displayImage(avatar, icon_head);
	       		}
	       		
	       	  }else
	       			  {
	       		  Toast.makeText(UserIfonUpdateActivity.this,info, Toast.LENGTH_SHORT).show();
	       			  }
	       	  CustomProgress.dialogcancel();
	              } catch (JSONException e) {
	       		e.printStackTrace();
	       		CustomProgress.dialogcancel();
	       		Toast.makeText(UserIfonUpdateActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
	       	}

			super.onPostExecute(result);
		}
	}
	/**
	 * Sends the final profile values; it is run either directly from onClick or after a successful
	 * upload.
	 */
	private class updateUserInfo extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
	        MyConfig myconfig = new MyConfig();
	        myconfig.params.put("g", "Api");
	       myconfig.params.put("m", "Users");
	        myconfig.params.put("a", "updateUserInfo");
	        myconfig.params.put("sex", sex);
	        myconfig.params.put("avatar", avatar);
	        myconfig.params.put("age", age);
	        myconfig.params.put("user_nicename", user_nicename);
	        return HttpUtil.getDataByHttpPost(myconfig.params,MyConfig.HttpUrl);
		}
		@Override
		protected void onPostExecute(String result) {
	              try {
	       	  String status=new JSONObject(result).getString("status");
	       	  String info=new JSONObject(result).getString("info");
	       	  // The value is unused, but a response without "data" still throws and is reported as
	       	  // a network failure.
	       	  new JSONObject(result).getString("data");
	       	  if(status.equals("0"))
	       	  {
	       		// Saves the accepted values locally so later screens read the updated profile.
	       		sharedPreferences = getSharedPreferences("user",
						Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();
				editor.putString("avatar", avatar);
				editor.putString("user_nicename", user_nicename);
				editor.putString("sex", sex);
				editor.putString("age", age);
				editor.commit();
	       		Intent intent = new Intent();
	          	// Result code 1001 tells the caller that the profile changed.
	          	setResult(1001, intent);
	          	UserIfonUpdateActivity.this.finish();
	       		  Toast.makeText(UserIfonUpdateActivity.this,info, Toast.LENGTH_SHORT).show();
	       	  }else
	       			  {
	       		  Toast.makeText(UserIfonUpdateActivity.this,info, Toast.LENGTH_SHORT).show();
	       			  }
	       	  CustomProgress.dialogcancel();
	              } catch (JSONException e) {
	       		e.printStackTrace();
	       		CustomProgress.dialogcancel();
	       		Toast.makeText(UserIfonUpdateActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
	       	}

			super.onPostExecute(result);
		}
	}
	/**
	 * Uploads the cropped avatar as multipart data before the profile update.
	 */
	private class uploadFile extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// If the upload throws IOException, this empty response fails JSON parsing in
			// onPostExecute and shows "网络连接失败".
			String response = "";
	        MyConfig myconfig = new MyConfig();
	        myconfig.params.put("g", "Api");
	       myconfig.params.put("m", "Users");
	        myconfig.params.put("a", "uploadFile");
	        try {
				response = UploadUtil.post(MyConfig.HttpUrl,
						myconfig.params, files);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        return response;
		}
		@Override
		protected void onPostExecute(String result) {
	              try {
	       	  String status=new JSONObject(result).getString("status");
	       	  String info=new JSONObject(result).getString("info");
	       	  String data=new JSONObject(result).getString("data");
	       	  if(status.equals("0"))
	       	  {
	       		 // The server's URL for the uploaded file becomes the avatar that updateUserInfo
	       		 // sends.
	       		 avatar=new JSONObject(data).getString("url");
	       		// The progress dialog is left open here; updateUserInfo dismisses it when it
	       		// finishes.
	       		new updateUserInfo().execute();
	       	  }else
	       			  {
	       		  CustomProgress.dialogcancel();
	       		Toast.makeText(UserIfonUpdateActivity.this, info, Toast.LENGTH_SHORT).show();
	       			  }
	       	 
	              } catch (JSONException e) {
	       		e.printStackTrace();
	       		CustomProgress.dialogcancel();
	       		Toast.makeText(UserIfonUpdateActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
	       	}

			super.onPostExecute(result);
		}
	}
}
