/*
 * Location confirm screen: shows the latitude and longitude saved in the user preferences and, on
 * confirm, hands them back to the caller as the activity result, while back just closes it.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 店铺位置选择：显示定位保存的当前位置，确定后返回经纬度（地图渲染未包含）
 */
public class BaiduDituActivity extends Activity implements View.OnClickListener {

	private RelativeLayout btn_back;
	private TextView tv_location;
	private Button btn_confirm;
	private double latitude, longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_ditu);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
		tv_location = (TextView) findViewById(R.id.tv_location);

		SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
		// Coordinates are stored as strings; a missing key falls back to "0" and becomes 0.0, but
		// a stored non-numeric string throws NumberFormatException here.
		latitude = Double.parseDouble(sharedPreferences.getString("latitude", "0"));
		longitude = Double.parseDouble(sharedPreferences.getString("longitude", "0"));
		tv_location.setText("纬度：" + latitude + "\n经度：" + longitude);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_confirm:
			Intent intent = new Intent();
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			// The caller must look for result code 1001 with double extras latitude and longitude;
			// closing through back leaves the default RESULT_CANCELED and no data.
			setResult(1001, intent);
			finish();
			break;
		}
	}
}
