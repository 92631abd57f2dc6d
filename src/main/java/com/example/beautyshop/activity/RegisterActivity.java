/*
 * Collects a phone number, a verification code and a password, and registers the user with the
 * server in two steps. Tapping the code button starts a 60-second MyCount countdown that keeps
 * that button disabled, then runs the verifycode task, which posts the phone number. Tapping the
 * confirm button checks the three fields in order, reads the device ID and runs the register task.
 * Both tasks fill MyConfig.params and post it off the main thread, then parse a JSON reply holding
 * status, info and data back on the main thread. A status of "0" from register stores the account
 * in the "user" preferences and opens RegisterNextActivity.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import java.util.Date;

import org.json.JSONException;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private RelativeLayout btn_back;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private EditText register_code,register_pwd,register_phone;
	private Button edit_code,register_sure;
	/**
	 * Form values are copied into these fields on the main thread just before a task starts, and
	 * each task's doInBackground reads them, so they must be set before execute().
	 */
	private String verifycode;
	private String mobile;
	private String password;
	private String imei;
	/**
	 * Kept as a field so onDestroy can cancel the countdown.
	 */
	private MyCount mc;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        edit_code = (Button) findViewById(R.id.edit_code);
        edit_code.setOnClickListener(this);
        register_sure = (Button) findViewById(R.id.register_sure);
        register_sure.setOnClickListener(this);
        register_phone=(EditText)findViewById(R.id.register_phone);
        register_code=(EditText)findViewById(R.id.register_code);
        register_pwd=(EditText)findViewById(R.id.register_pwd);
    }

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.edit_code:
				// Only emptiness is checked; the phone number is sent exactly as typed.
				mobile=register_phone.getText().toString();
				if(mobile.equals("")){
					Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
				}else{
			    	// 60000 ms in 1000 ms steps makes the label count down once per second until
			    	// onFinish re-enables the button.
			    	mc = new MyCount(60000, 1000);
			    	mc.start();
			    	edit_code.setEnabled(false);
					new verifycode().execute();
				}
				break;
			case R.id.register_sure:
				// The fields are checked in the order phone, code, password, and the first empty
				// one shows a toast and stops the flow.
				mobile=register_phone.getText().toString();
				if(mobile.equals("")){
					Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
				}else{
					verifycode=register_code.getText().toString();
					if(verifycode.equals("")){
						Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
					}else{
						password=register_pwd.getText().toString();
						if(password.equals("")){
							Toast.makeText(this, "请填写密码", Toast.LENGTH_SHORT).show();
						}else{
							TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
							// The device ID is sent as the imei parameter of the register request.
							imei = telephonyManager.getDeviceId();
							// Disabling the button stops a second tap from starting another
							// request; register's onPostExecute re-enables it on both failure
							// paths.
							register_sure.setText("处理中");
							register_sure.setEnabled(false);//按钮不可点
							new register().execute();
						}					
					}
				}
				break;
			default:
				break;
		}

	}

	@Override
	protected void onDestroy() {
		// mc is null if the code button was never tapped; cancelling stops onTick and onFinish
		// from touching edit_code after the activity is gone.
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
        	// Integer division drops the fraction, e.g. 59999 ms left shows as 59.
        	edit_code.setText("重新获取("+millisUntilFinished / 1000+")");
        }  
    } 
	
	  private class verifycode extends AsyncTask<String, Void, String> {
		  @Override
		  protected String doInBackground(String... arg0){
			  MyConfig config = new MyConfig();
			  // The server action is chosen by the g/m/a values; params is a static map on
			  // MyConfig that both tasks fill before posting.
			  MyConfig.params.put("g","Api");
			  MyConfig.params.put("m","Users");
			  MyConfig.params.put("a","verifycode");
			  MyConfig.params.put("mobile",mobile);
			  
			  String json=HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			  return json;
		}
		  
		@Override
		protected void onPostExecute(String result) {
			String status;
			String info;
			String data;
			try {
				// All three keys must be present: a missing key or a reply that is not JSON throws
				// JSONException and shows the network failure toast.
				status = new org.json.JSONObject(result).getString("status");
				info = new org.json.JSONObject(result).getString("info");
				data = new org.json.JSONObject(result).getString("data");
				Log.i("verifycode", result);
				// Both branches show the server's info text, so status does not change what the
				// user sees here.
				if(status.equals("0")){
		            Toast.makeText(RegisterActivity.this, info, Toast.LENGTH_SHORT).show();

				}else{
					Toast.makeText(RegisterActivity.this, info, Toast.LENGTH_SHORT).show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(RegisterActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	  }
	    
	    private class register extends AsyncTask<String, Void, String> {
	        @Override
	        protected String doInBackground(String... arg0){
	      	  MyConfig config = new MyConfig();
	      	  MyConfig.params.put("g","Api");
	      	  MyConfig.params.put("m","Users");
	      	  MyConfig.params.put("a","register");
	      	  MyConfig.params.put("mobile",mobile);
	      	  MyConfig.params.put("verifycode",verifycode);
	      	  MyConfig.params.put("password",password);
	      	  MyConfig.params.put("imei",imei);
	      	  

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
	      		  Log.i("register", result);
					if(status.equals("0")){
						// On success data holds the new user id; username and nickname both start
						// as the phone number, age as "21" and time as today's date formatted
						// yyyyMMdd.
						sharedPreferences = getSharedPreferences("user",
								RegisterActivity.MODE_PRIVATE);
						editor = sharedPreferences.edit();
						editor.putString("id", data);
						editor.putString("password", password);
						editor.putString("username", mobile);
						editor.putString("user_nicename", mobile);
					    editor.putString("age","21");
					    editor.putString("time", Common.ConverToString(new Date(),"yyyyMMdd"));
						// commit() writes synchronously, so the values are stored before
						// RegisterNextActivity starts.
						editor.commit();
						Intent intent = new Intent();
						intent.setClass(RegisterActivity.this, RegisterNextActivity.class);
						startActivity(intent);
						finish();
					}else{
						// Restores the confirm button so the user can correct the input and retry
						// after the server rejects it.
						register_sure.setText("确定");
						register_sure.setEnabled(true);//按钮可点
						
						Toast.makeText(RegisterActivity.this, info, Toast.LENGTH_SHORT).show();
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					register_sure.setText("确定");
					register_sure.setEnabled(true);//按钮可点
					Toast.makeText(RegisterActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
				}
			super.onPostExecute(result);
		}
      }
}
