/*
 * Completes a new user's profile with a nickname, an age, a sex and an avatar that is picked from
 * the gallery and cropped in ClipPictureActivity. Either submit button validates the form in
 * initData, then starts a chain of two background tasks. uploadFile posts the cropped image and,
 * on status "0", reads the stored image's url and starts updateUserInfo, which posts the profile
 * fields. The progress dialog shown at submit is dismissed on every exit of that chain. On success
 * the profile is saved to the "user" preferences, and the user goes to MainTabActivity or, after
 * the update button, to RegisterUpdateActivity.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.UploadUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RegisterNextActivity extends Activity implements View.OnClickListener{
	private EditText ev_rg_name;
	private EditText ev_rg_age;
	private RadioGroup radio_sex;
	private Button btn_rg_success;
	private Button btn_rg_update;
	private CircleImageView icon_head;
	private RelativeLayout btn_back;
	/**
	 * Path of the cropped image; it stays empty until a crop result comes back, and initData will
	 * not submit while it is empty.
	 */
	private String picPath = "";
	/**
	 * Request codes: 17 for the gallery pick and 7 for the crop; onActivityResult treats any code
	 * other than 17 as a crop result.
	 */
	private static final int FLAG_CHOOSE_IMG = 17;
	private static final int FLAG_MODIFY_FINISH = 7;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String user_nicename;
	private String sex;
	private String age;
	private String avatar;
	/**
	 * Set by the button that starts the submit: empty leads to MainTabActivity after success,
	 * "yes" leads to RegisterUpdateActivity.
	 */
	private String updatezxs="";
	/**
	 * Files for UploadUtil.post; the cropped avatar is stored under the key "head", so a later
	 * pick replaces an earlier one.
	 */
	private  Map<String, File> files = new HashMap<String, File>();
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_next);
        btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        ev_rg_name = (EditText) findViewById(R.id.ev_rg_name);
        ev_rg_age = (EditText) findViewById(R.id.ev_rg_age);
        radio_sex = (RadioGroup) findViewById(R.id.radio_sex);
        btn_rg_success = (Button) findViewById(R.id.btn_rg_success);
        btn_rg_success.setOnClickListener(this);
        btn_rg_update = (Button) findViewById(R.id.btn_rg_update);
        btn_rg_update.setOnClickListener(this);
        icon_head = (CircleImageView) findViewById(R.id.icon_head);
        icon_head.setOnClickListener(this);
        RadioButton rb_one = (RadioButton) radio_sex.getChildAt(0);  
        // Checking the first radio button means a sex is already selected when initData looks up
        // the checked button.
        rb_one.setChecked(true);
    }
	
	private void initData() {
		user_nicename = ev_rg_name.getText().toString();
		age = ev_rg_age.getText().toString();
		// Both values pass through Common.replaceBlank before validation, and these cleaned values
		// are what gets sent.
		user_nicename=Common.replaceBlank(user_nicename);
		age=Common.replaceBlank(age);
		if(user_nicename.equals("")){
			Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT).show();
		}else{
			if(Common.validateUserName(user_nicename)){
				// Only first occurrences count: the name is rejected when the first 造 comes before
				// the first 型, e.g. "a造型" gives ni1=1, ni2=2 and is rejected, while "型造" gives
				// ni2=0 < ni1=1 and passes.
				int ni1 = RegisterNextActivity.indexOfString(user_nicename,"造");  
				int ni2 = RegisterNextActivity.indexOfString(user_nicename,"型");  
				int ni3 = RegisterNextActivity.indexOfString(user_nicename,"师");  
				if( (ni1 != -1 && ni2 != -1 && ni2 > ni1) || (ni1 != -1 && ni2 != -1 && ni3 != -1 && ni3 > ni2 && ni2 > ni1)){
					Toast.makeText(this, "昵称不能包含造 造型师 和 造型 字样", Toast.LENGTH_SHORT).show();
				}else{
					if(age.equals("")){
						Toast.makeText(this, "请填写年龄", Toast.LENGTH_SHORT).show();
					}else{
						RadioButton radioButton = (RadioButton) findViewById(radio_sex.getCheckedRadioButtonId());
						sex = radioButton.getText().toString();
						// The radio label is mapped to the server's code: "女士" becomes "2" and any
						// other label becomes "1".
						if(sex.equals("女士")){
							sex="2";
						}else{
							sex="1";
						}
						if(picPath.equals("")){
							Toast.makeText(this, "请选择头像", Toast.LENGTH_SHORT).show();
						}else{
							// The upload starts first and the progress dialog is shown right
							// after; it stays open until a task's onPostExecute dismisses it.
							new uploadFile().execute();
				            CustomProgress.show(RegisterNextActivity.this, "处理中...", false, null);	
						}
					}
				}
			}else{
				Toast.makeText(this, "昵称不正确,不能含有非法字符不能过短", Toast.LENGTH_SHORT).show();
			}
		}                
	}
	
	public static int indexOfString(String src,String dest){  
	    return src.indexOf(dest);  
	}  
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.btn_back:
				Intent intent1 = new Intent(RegisterNextActivity.this, MainTabActivity.class);
				startActivity(intent1);
				finish();
				break;
			case R.id.icon_head:
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, FLAG_CHOOSE_IMG);
				break;
			case R.id.btn_rg_success:
				// Both submit buttons share initData and differ only in updatezxs, which decides
				// where updateUserInfo navigates after success.
				updatezxs="";
				initData();
				break;
			case R.id.btn_rg_update:
				updatezxs="yes";
				initData();
				break;
			default:
				break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and results without an Intent are ignored for both request codes.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
				if (data != null) {
					// 得到图片的全路径
					Uri uri = data.getData();
					String path;
					// A content URI, which has an authority, is resolved to a file path through
					// the MediaStore DATA column; a URI without an authority is taken to carry the
					// path directly.
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						// 查询选择图片
						Cursor cursor = getContentResolver().query(uri,new String[] { MediaStore.Images.Media.DATA }, null, null, null);
						// 返回 没找到选择图片
						if (null == cursor) {
							Toast.makeText(getApplicationContext(), "图片没找到", Toast.LENGTH_SHORT).show();
							return;
						}
						// 光标移动至开头
						cursor.moveToFirst();
						// 得到索引
						int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						path = cursor.getString(column_index);
						// 关闭游标
						cursor.close();
					} else {
						path = uri.getPath(); // 直接获得路径
					}
					Intent intent = new Intent(this, ClipPictureActivity.class);
					intent.putExtra("path", path);
					// The crop screen receives the original path and answers with
					// FLAG_MODIFY_FINISH, which the else branch below handles.
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				}
			} else {//cut back
				if (data == null) {
					return;
				}
				// The cropped file's path comes back in the "path" extra; it is both shown as the
				// avatar preview and queued in files for upload.
				picPath = data.getStringExtra("path");
				Bitmap b = BitmapFactory.decodeFile(picPath);
				File file = new File(picPath);
				files.put("head", file);		
				icon_head.setImageBitmap(b);
			    
			    
			}
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the registration flow for MainTabActivity rather than returning to the
		// previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			Intent intent = new Intent();
			Intent intent1 = new Intent(RegisterNextActivity.this, MainTabActivity.class);
			startActivity(intent1);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Runs only after uploadFile succeeds, because avatar is the url taken from that upload's
     * reply.
     */
    private class updateUserInfo extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0){
      	  MyConfig config = new MyConfig();
      	  MyConfig.params.put("g","Api");
      	  MyConfig.params.put("m","Users");
      	  MyConfig.params.put("a","updateUserInfo");
      	  MyConfig.params.put("sex",sex);
      	  MyConfig.params.put("avatar",avatar);
      	  MyConfig.params.put("age",age);
      	  MyConfig.params.put("user_nicename",user_nicename);

      	  String json=HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
      	  return json;
      }
        @Override
        protected void onPostExecute(String result) {
      	  String status;
      	  String info;
      	  String data;
      	  try {
      		  status = new org.json.JSONObject(result).getString("status");
      		  info = new org.json.JSONObject(result).getString("info");
      		  data = new org.json.JSONObject(result).getString("data");
				// On success the preferences receive the same values that were posted, so the
				// stored profile matches what was sent to the server.
				if(status.equals("0")){
					sharedPreferences = getSharedPreferences("user",
							RegisterNextActivity.MODE_PRIVATE);
					editor = sharedPreferences.edit();
					editor.putString("avatar", avatar);
					editor.putString("user_nicename", user_nicename);
					editor.putString("sex", sex);
					editor.putString("age", age);
					editor.commit();
					Intent intent = new Intent();
					// An empty updatezxs means the finish button was used; otherwise
					// RegisterUpdateActivity is opened with type 1.
					if(updatezxs.equals("")){
						intent.setClass(RegisterNextActivity.this, MainTabActivity.class);
					}else {
						intent = new Intent(RegisterNextActivity.this, RegisterUpdateActivity.class);
						intent.putExtra("type", 1);
					}
		            CustomProgress.dialogcancel() ;
					startActivity(intent);
					finish();
		            Toast.makeText(RegisterNextActivity.this, info, Toast.LENGTH_SHORT).show();


				}else{
		            CustomProgress.dialogcancel() ;
					Toast.makeText(RegisterNextActivity.this, info, Toast.LENGTH_SHORT).show();
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
	            CustomProgress.dialogcancel() ;
				Toast.makeText(RegisterNextActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
		super.onPostExecute(result);
	}
  }
    
  private class uploadFile extends AsyncTask<String, Void, String> {
      @Override
      protected String doInBackground(String... arg0){
    	  // Starts empty so that an IOException returns "", which the JSON parse in onPostExecute
    	  // rejects with the network failure toast.
    	  String json="";
    	  MyConfig config = new MyConfig();
    	  MyConfig.params.put("g","Api");
    	  MyConfig.params.put("m","Users");
    	  MyConfig.params.put("a","uploadFile");
    	  try {
    		  // Sends the g/m/a values together with the files map that holds the "head" image.
    		  json = UploadUtil.post(MyConfig.HttpUrl, MyConfig.params, files);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	  return json;
    }
      @Override
      protected void onPostExecute(String result) {
    	  String status;
    	String info;
    	String data;
    	  try {
    		status = new org.json.JSONObject(result).getString("status");
    	  	info = new org.json.JSONObject(result).getString("info");
    	  	data = new org.json.JSONObject(result).getString("data");
			if(status.equals("0")){
				// data is itself a JSON object; its url field becomes the avatar that
				// updateUserInfo posts, and the progress dialog stays open for that second
				// request.
				avatar= new org.json.JSONObject(data).getString("url");
				new updateUserInfo().execute();
			}else{
	            CustomProgress.dialogcancel() ;
	            Toast.makeText(RegisterNextActivity.this, info, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
            CustomProgress.dialogcancel() ;
            Toast.makeText(RegisterNextActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
		}
    	  super.onPostExecute(result);
      }
  }
}
