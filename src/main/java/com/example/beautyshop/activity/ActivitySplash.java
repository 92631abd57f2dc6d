/*
 * Splash screen that waits two seconds and then routes either to the guide on first run or through
 * an automatic login. The delayed message reaches mHandler, which calls goHome or goGuide. goHome
 * checks the stored "user" preferences and, if an id and a username are saved, runs Login with the
 * saved credentials. A successful Login writes the returned profile into preferences and chains
 * geuCount, which stores per-type message counts and opens MainTabActivity. A login that fails or
 * cannot be parsed returns the user to LoginActivity.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends Activity {

	/**
	 * Preferences file holding the isFirstIn flag; this class only reads it.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private static final long SPLASH_DELAY_MILLIS = 2000;
	/**
	 * GO_HOME and GO_GUIDE are the message codes that mHandler dispatches.
	 */
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private String username, password;

	boolean isFirstIn = false;
	/**
	 * Created on the main thread when the activity is constructed, so handleMessage and the screen
	 * switches it triggers run on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME: // 首页

				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);
		init();

	}

	private void init() {
		// 读取SharedPreferences中需要的数据
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);

		// 判断是否是第一次登陆
		isFirstIn = preferences.getBoolean("isFirstIn", true);

		// 判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面

		if (!isFirstIn) {
			// Both branches wait SPLASH_DELAY_MILLIS (2000 ms) before the handler acts.
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
	}

	/**
	 * 进入首页
	 */
	private void goHome() {
		if_login();
	}

	private void if_login() {

		SharedPreferences sharedPreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		// Auto-login needs both a non-empty id and a non-empty username. The password is not
		// checked, so an empty stored password still goes to Login.
		if (!"".equals(sharedPreferences.getString("id", ""))
				&& !"".equals(sharedPreferences.getString("username", ""))) {

			username = sharedPreferences.getString("username", "");
			password = sharedPreferences.getString("password", "");

			// The request runs off the UI thread; the screen switch happens later, in
			// onPostExecute.
			new Login().execute();
		} else {

			Intent intent = new Intent();
			intent.setClass(ActivitySplash.this, LoginActivity.class);
			startActivity(intent);
			ActivitySplash.this.finish();
		}
	}

	private void toast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 进入引导界面
	 */
	private void goGuide() {
		Intent intent = new Intent(ActivitySplash.this, ActivityGuide.class);
		ActivitySplash.this.startActivity(intent);
		ActivitySplash.this.finish();
	}

	private class Login extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Users");
			myConfig.params.put("a", "login");
			// The credentials sent are the ones read from preferences in if_login.
			myConfig.params.put("username", username);
			myConfig.params.put("password", password);

			return HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				// "data" is read as a string and re-parsed for each field below. Every field is
				// required, because getString throws JSONException on an absent key, and the catch
				// then sends the user to LoginActivity.
				String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {

					String id = new JSONObject(data).getString("id");
					String avatar = new JSONObject(data).getString("avatar");
					String user_email = new JSONObject(data)
							.getString("user_email");
					String user_nicename = new JSONObject(data)
							.getString("user_nicename");
					String sex = new JSONObject(data).getString("sex");
					String age = new JSONObject(data).getString("age");
					String user_type = new JSONObject(data)
							.getString("user_type");
					String user_status = new JSONObject(data)
							.getString("user_status");
					String latitude = new JSONObject(data)
							.getString("latitude");
					String longitude = new JSONObject(data)
							.getString("longitude");
					String stylist = new JSONObject(data).getString("stylist");

					// Saves the submitted username and password with the returned profile, and
					// "time" as today's date in yyyyMMdd form. commit writes synchronously, so the
					// values are stored before geuCount starts.
					SharedPreferences.Editor editor = getSharedPreferences(
							"user", MODE_PRIVATE).edit();
					editor.putString("id", id);
					editor.putString("password", password);
					editor.putString("username", username);
					editor.putString("avatar", avatar);
					editor.putString("user_email", user_email);
					editor.putString("user_nicename", user_nicename);
					editor.putString("sex", sex);
					editor.putString("age", age);

					editor.putString("latitude", latitude);
					editor.putString("longitude", longitude);
					editor.putString("stylist", stylist);
					editor.putString("user_type", user_type);
					editor.putString("user_status", user_status);
					editor.putString("time", Common.ConverToString(new Date(),
							"yyyyMMdd"));
					editor.commit();

					// The chain continues only on status "0"; geuCount is what opens the main
					// screen.
					new geuCount().execute();

				} else {
					Intent intent = new Intent();
					intent.setClass(ActivitySplash.this, LoginActivity.class);
					startActivity(intent);
					ActivitySplash.this.finish();
				}
			} catch (JSONException e) {
				// An unparsable response or a missing field shows a toast and falls back to
				// LoginActivity.
				e.printStackTrace();
				toast("网络连接失败");
				startActivity(new Intent(ActivitySplash.this, LoginActivity.class));
				ActivitySplash.this.finish();
			}
			super.onPostExecute(result);
		}
	}

	private class geuCount extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Message");
			myConfig.params.put("a", "geuCount");

			return HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				// Read as a string first so that an empty value can be told apart from an array.
				String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					SharedPreferences sharedPreferences = getSharedPreferences(
							"user", MODE_PRIVATE);

					SharedPreferences.Editor editor = sharedPreferences.edit();
					// All four counters reset to "0" first, so any type missing from the response
					// reads as zero.
					editor.putString("type1", "0");
					editor.putString("type2", "0");
					editor.putString("type3", "0");
					editor.putString("type4", "0");

					// Non-empty data is parsed as an array of objects with type and count; each
					// count is stored under "type"+type, e.g. type 2 with count 5 writes type2 =
					// "5". A type outside 1–4 adds an extra key.
					if (!data.equals("")) {
						JSONArray forumlist = new JSONObject(result)
								.getJSONArray("data");
						for (int i = 0; i < forumlist.length(); i++) {
							JSONObject jsonObj = (JSONObject) forumlist.opt(i);
							String type = jsonObj.getString("type");

							editor.putString("type" + type,
									jsonObj.getString("count"));
						}
					}

					// The counters are committed before MainTabActivity starts, so that screen can
					// read them.
					editor.commit();

					Intent intent = new Intent();
					intent.setClass(ActivitySplash.this,
							MainTabActivity.class);
					startActivity(intent);
					ActivitySplash.this.finish();

				} else {
					// A non-"0" status only shows the server's info text; no other screen is
					// opened here.
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure likewise only shows a toast, and the splash activity stays open.
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
}
