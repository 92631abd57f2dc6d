/*
 * Collects feedback text, rejects blank input, and posts it in the background with the
 * publishFeedback task. The task sends the trimmed contact field through MyConfig.params to
 * MyConfig.HttpUrl. When the reply status is "0" it thanks the user and closes the screen;
 * otherwise it shows the server's info message.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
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

public class FeedbackActivity extends Activity implements View.OnClickListener {

	private RelativeLayout btn_back;

	private EditText ed_fknr;
	private String contact;
	private Button btn_wc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		ed_fknr = (EditText) findViewById(R.id.ed_fknr);
		btn_wc = (Button) findViewById(R.id.btn_wc);
		btn_wc.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_wc:
			contact = ed_fknr.getText().toString();
			// Trimming makes input that is only whitespace count as empty.
			contact = contact.trim();
			
			if (contact.equals("")) {
				toast("请输入内容");
			} else {
				// The dialog is dismissed in onPostExecute on every reply path.
				CustomProgress.show(this, "提交中...", false, null);
				new publishFeedback().execute();
			}
			break;
		}
	}

	private class publishFeedback extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "publishFeedback");

			// Set on the UI thread in onClick before execute(), and read here on the worker
			// thread.
			MyConfig.params.put("contact", contact);

			return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				String status = new JSONObject(result).getString("status");
				// A reply without "status" or "info", or one that is not JSON, goes to the catch
				// block and shows the network-failure toast.
				String info = new JSONObject(result).getString("info");

				if (status.equals("0")) {
					toast("提交成功，谢谢您的宝贵意见！");
					finish();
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

	private void toast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

}
