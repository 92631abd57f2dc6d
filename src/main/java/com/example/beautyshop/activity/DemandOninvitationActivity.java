/*
 * Lets the user answer a demand with a price and an explanation, then posts the answer to the
 * server and returns it to the caller. The demand id arrives as the "id" intent extra, and the two
 * inputs are validated in onClick before the pursueInvited task starts. The task reads the price,
 * details and did fields that onClick set, and sends them through the shared MyConfig.params map
 * to MyConfig.HttpUrl. When the reply status is "0", the price and details go back to the caller
 * with result code 1011; any other status shows the server's info message.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DemandOninvitationActivity extends Activity implements View.OnClickListener {
	private	RelativeLayout btn_back;
	private Button btn_shops_zxzx;
	private EditText	edit_jg,edit_xq;
	private String price,details;
	private int did;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_oninvitation);
		
		// Defaults to 0 when the caller omits the extra, and it is sent unchanged as "did".
		did	= getIntent().getIntExtra("id", 0);
		
		initView();
	}
	
	private void initView(){
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_shops_zxzx = (Button) findViewById(R.id.btn_shops_zxzx);
		btn_shops_zxzx.setOnClickListener(this);
		edit_jg	= (EditText) findViewById(R.id.edit_jg);
		edit_xq	= (EditText) findViewById(R.id.edit_xq);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_shops_zxzx:
			price	= edit_jg.getText().toString();
			details	= edit_xq.getText().toString();
			
			// The cleaned strings are both what the checks below test and what the background task
			// later sends.
			price	= Common.replaceBlank(price);
			details	= Common.replaceBlank(details);
			
			try {
				// The empty check must come first: parsing "" would throw and show the wrong-price
				// message instead. "0.5" parses below 1 and is rejected, and "abc" throws and is
				// caught below.
				if(price.equals("")){
					toast("价格不能为空");
				}else if(Double.parseDouble(price)<1){
					toast("请填写正确价格");
				}else if(details.equals("")){
					toast("应邀说明不能为空");
				}else{
					// The dialog stays up until onPostExecute dismisses it on both the success and
					// the error paths.
					CustomProgress.show(this, "处理中...", false, null);
					new pursueInvited().execute();
				}
			} catch (NumberFormatException e) {// 价格不是数字
				toast("请填写正确价格");
			}
			break;
		default:
			break;
		}
	}
	
	private class pursueInvited extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Demand");
			MyConfig.params.put("a", "pursueInvited");
			
			// These fields were written on the UI thread before execute(), and are read here on
			// the worker thread.
			MyConfig.params.put("did",did);
			MyConfig.params.put("price",price);
			MyConfig.params.put("details",details);
			
			return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// A reply without a "status" or "info" key, or one that is not JSON, throws
				// JSONException and ends in the network-failure toast.
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");

				if (status.equals("0")) {
					Intent intent = new Intent();
					intent.putExtra("price",price);
					intent.putExtra("details",details);
					// The uid extra is always the fixed string "0".
					intent.putExtra("uid","0");
					DemandOninvitationActivity.this.setResult(1011, intent);
					finish();
				} else{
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

	public void	toast(String msg){
		Toast toast	= Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

}
