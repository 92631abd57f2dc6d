/*
 * Resets a forgotten password by phone in two steps, using the register layout retitled for this
 * purpose. Tapping the code button with a phone number filled in starts a 60-second countdown and
 * the verifycode request. Tapping confirm with phone, code and new password all filled posts
 * findPassword, and the screen closes when the server reports status "0". The mobile, verifycode
 * and password fields are written on the main thread right before each task starts and are read by
 * its doInBackground. MyCount drives the code button's label and is cancelled in onDestroy.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordFindActivity extends Activity implements View.OnClickListener{
	private RelativeLayout btn_back;
	private Button edit_code;
	private Button register_sure;
    private EditText register_phone;
    private EditText register_code;
    private EditText register_pwd;
    private TextView tv_tots;
    private String mobile;
    private String verifycode;
    private String password;
    /**
     * Countdown for the code button; a new one is created on each code request and it is cancelled
     * in onDestroy.
     */
    private MyCount mc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		btn_back = (RelativeLayout)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		edit_code = (Button)findViewById(R.id.edit_code);
		edit_code.setOnClickListener(this);
		register_sure = (Button)findViewById(R.id.register_sure);
		register_sure.setOnClickListener(this);
		tv_tots = (TextView)findViewById(R.id.tv_tots);
		tv_tots.setText("找回密码");
		register_phone = (EditText)findViewById(R.id.register_phone);
		register_code = (EditText)findViewById(R.id.register_code);
		register_pwd = (EditText)findViewById(R.id.register_pwd);
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.edit_code:
			mobile = register_phone.getText().toString();
			if (mobile.equals("")) {
				Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
				break;
			}
			// An empty phone number stops before this point, so neither the timer nor the request
			// starts. The button then stays disabled for the full 60000 ms whatever the request
			// returns, until MyCount.onFinish re-enables it.
			mc = new MyCount(60000, 1000);
			mc.start();
			edit_code.setEnabled(false);
			new verifycode().execute();
			break;
		case R.id.register_sure:
			// Fields are checked in order (phone, code, password), and the first empty one shows
			// its toast and stops; values are not trimmed, so a single space counts as filled.
			mobile = register_phone.getText().toString();
			if (mobile.equals("")) {
				Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
				break;
			}
			verifycode = register_code.getText().toString();
			if (verifycode.equals("")) {
				Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
				break;
			}
			password = register_pwd.getText().toString();
			if (password.equals("")) {
				Toast.makeText(this, "请填写密码", Toast.LENGTH_SHORT).show();
				break;
			}
			new findPassword().execute();
			break;
		}
	}
	
	
	private class findPassword extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Users");
			myConfig.params.put("a", "findPassword");
			myConfig.params.put("mobile", mobile);
			myConfig.params.put("verifycode", verifycode);
			myConfig.params.put("password", password);
			return HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Status "0" shows the server message and finishes; any other status shows the
				// same message and keeps the form open. A response missing status, info or data
				// shows the failure toast instead.
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				Log.i("findPassword", result);
				if (status.equals("0")) {
					Toast.makeText(PasswordFindActivity.this, info, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(PasswordFindActivity.this, info, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(PasswordFindActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	
	
	
	
	private class verifycode extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Users");
			myConfig.params.put("a", "verifycode");
			myConfig.params.put("mobile", mobile);
			return HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				Log.i("verifycode", result);
				// Both branches show the server's info, and the countdown keeps running either
				// way.
				if (status.equals("0")) {
					Toast.makeText(PasswordFindActivity.this, info, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PasswordFindActivity.this, info, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(PasswordFindActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick and onFinish calls that would otherwise update edit_code
		// after the activity is gone.
		if (mc != null) {
			mc.cancel();
		}
		super.onDestroy();
	}

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			edit_code.setEnabled(true);
			edit_code.setText("重新获取");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the whole seconds left by integer division, e.g. 42999 ms shows 42, refreshed
			// once per 1000 ms interval.
			edit_code.setText("重新获取("+(millisUntilFinished / 1000)+")");

		}
	}
}
