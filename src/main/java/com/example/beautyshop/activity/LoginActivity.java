/*
 * Signs the user in from a phone number and password through two chained background requests.
 * Login posts the credentials, and on status "0" it copies the reply's user fields into the
 * private "user" preferences. Only then does it start geuCount, which stores unread-message counts
 * and opens the main tabs. The progress dialog shown on click stays up across both requests, and
 * each path that ends the chain dismisses it. The register and find-password links just start
 * their screens.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	// 登录返回后保存到 "user" 中的字段，与启动页自动登录相同
	private static final String[] USER_KEYS = { "id", "avatar", "user_email",
			"user_nicename", "sex", "age", "latitude", "longitude", "stylist",
			"user_type", "user_status" };

	private EditText login_phone, login_pwd;
	private Button login_sure;
	private TextView tv_register, tv_find;
	private String username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		login_phone = (EditText) findViewById(R.id.login_phone);
		login_pwd = (EditText) findViewById(R.id.login_pwd);
		login_sure = (Button) findViewById(R.id.login_sure);
		login_sure.setOnClickListener(this);
		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_register.setOnClickListener(this);
		tv_find = (TextView) findViewById(R.id.tv_find);
		tv_find.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.login_sure:
			// Inputs are trimmed, so a field of only spaces counts as empty. The phone check runs
			// first, so with both fields empty only the phone prompt shows.
			username = login_phone.getText().toString().trim();
			password = login_pwd.getText().toString().trim();
			if (username.equals("")) {
				toast("请输入手机号");
			} else if (password.equals("")) {
				toast("请输入密码");
			} else {
				CustomProgress.show(this, "登录中...", false, null);
				new Login().execute();
			}
			break;
		case R.id.tv_register:
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_find:
			intent.setClass(this, PasswordFindActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void toast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	private class Login extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// MyConfig.params is a static map shared by the requests. Each task puts g, m, a and
			// its own fields on it just before posting to MyConfig.HttpUrl.
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "login");
			MyConfig.params.put("username", username);
			MyConfig.params.put("password", password);
			return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// Status "0" means success. Any other status shows the server's info text, for
				// example a wrong-password message, and leaves this screen open.
				if (json.getString("status").equals("0")) {
					JSONObject data = json.getJSONObject("data");
					SharedPreferences.Editor editor = getSharedPreferences(
							"user", MODE_PRIVATE).edit();
					for (String key : USER_KEYS) {
						editor.putString(key, data.getString(key));
					}
					editor.putString("password", password);
					editor.putString("username", username);
					// The sign-in day is saved as yyyyMMdd, eight digits.
					editor.putString("time", Common.ConverToString(new Date(), "yyyyMMdd"));
					editor.commit();
					// The count request starts only after the commit, so the stored user is in
					// place before the tabs open.
					new geuCount().execute();
				} else {
					CustomProgress.dialogcancel();
					toast(json.getString("info"));
				}
			} catch (JSONException e) {
				CustomProgress.dialogcancel();
				e.printStackTrace();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}

	// 登录后取各类未读消息数，存为 type1..type4
	private class geuCount extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Message");
			MyConfig.params.put("a", "geuCount");
			return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissing first closes the dialog whatever the reply holds.
			CustomProgress.dialogcancel();
			try {
				JSONObject json = new JSONObject(result);
				if (json.getString("status").equals("0")) {
					SharedPreferences.Editor editor = getSharedPreferences(
							"user", MODE_PRIVATE).edit();
					// All four counts are set to "0" first, so a type absent from the reply keeps
					// no earlier value.
					for (int i = 1; i <= 4; i++) {
						editor.putString("type" + i, "0");
					}
					JSONArray counts = json.optJSONArray("data");
					for (int i = 0; counts != null && i < counts.length(); i++) {
						JSONObject item = counts.getJSONObject(i);
						// The item's type picks the key: {"type":"3","count":"2"} stores type3 =
						// "2". A type outside 1..4 is stored under its own key as well.
						editor.putString("type" + item.getString("type"), item.getString("count"));
					}
					editor.commit();
					startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
					finish();
				} else {
					toast(json.getString("info"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
}
