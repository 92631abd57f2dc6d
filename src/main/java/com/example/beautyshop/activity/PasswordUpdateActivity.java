/*
 * Changes the signed-in user's password. onClick checks both fields locally, then starts
 * updatePassword and shows a progress dialog that onPostExecute dismisses. On status "0", the
 * saved id, password and username in the "user" preferences are blanked and the activity finishes
 * with result code 1003.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordUpdateActivity extends Activity implements View.OnClickListener {
	private RelativeLayout btn_back;
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;
	private EditText password_old;
	private EditText password_new;
	private Button register_sure;
	private String old_password = "";
	private String new_password = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_update);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		register_sure = (Button) findViewById(R.id.register_sure);
		register_sure.setOnClickListener(this);
		password_old = (EditText) findViewById(R.id.password_old);
		password_new = (EditText) findViewById(R.id.password_new);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.register_sure:
			old_password = password_old.getText().toString();
			new_password = password_new.getText().toString();
			if (old_password.equals("")) {
				Toast.makeText(this, "当前密码不能空", Toast.LENGTH_SHORT).show();
				break;
			}
			if (new_password.equals("")) {
				Toast.makeText(this, "新密码不能空", Toast.LENGTH_SHORT).show();
				break;
			}
			// The checks run in order: old not empty, new not empty, new at least 6 characters,
			// new different from old. The first failure toasts and stops, e.g. "abc12" fails the
			// length check.
			if(new_password.length()<6){
				Toast.makeText(this, "新密码不能小于6 位数", Toast.LENGTH_SHORT).show();
				break;
			}
			if(old_password.equals(new_password)){
				Toast.makeText(this, "当前密码不能和新密码相同", Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog is shown after execute, but onPostExecute runs on this main thread only
			// after this handler returns, so the dismissal cannot come first.
			new updatePassword().execute();
			CustomProgress.show(this, "修改中...", false, null);
			break;
		}
	}

	private class updatePassword extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Users");
			myConfig.params.put("a", "updatePassword");
			// The current password is sent as "password" and the new one as "re_password".
			myConfig.params.put("password", old_password);
			myConfig.params.put("re_password", new_password);
			return HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					// Blanking these keys with a synchronous commit leaves the stored credentials
					// empty; result code 1003 is set before finish so a caller that started this
					// activity for a result can react.
					sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
					editor = sharedPreferences.edit();
					editor.putString("id", "");
					editor.putString("password", "");
					editor.putString("username", "");
					editor.commit();
					Intent intent = new Intent();
					setResult(1003, intent);
					PasswordUpdateActivity.this.finish();
					Toast.makeText(PasswordUpdateActivity.this, info, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PasswordUpdateActivity.this, info, Toast.LENGTH_SHORT).show();
				}
				CustomProgress.dialogcancel();
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				Toast.makeText(PasswordUpdateActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
