/*
 * First-run guide screen: tapping start stores isFirstIn=false in the first_pref preferences, then
 * opens login and closes the guide.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 首次运行的引导页：点击开始后不再显示，进入登录
 */
public class ActivityGuide extends Activity implements View.OnClickListener {

	private Button btn_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_page);
		btn_start = (Button) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences.Editor editor = getSharedPreferences("first_pref",
				MODE_PRIVATE).edit();
		editor.putBoolean("isFirstIn", false);
		// commit writes synchronously, so the flag is stored before the guide closes.
		editor.commit();
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing keeps Back on the login screen from returning to the guide.
		finish();
	}
}
