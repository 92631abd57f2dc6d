/*
 * Shows a chat screen whose header title comes from the launching intent's URI, and closes the
 * screen when the back button is tapped.
 */
package com.example.beautyshop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.rong.imlib.model.UserInfo;

public class ConversationActivity extends FragmentActivity implements
		View.OnClickListener {

	private RelativeLayout btn_back;
	private TextView tv_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);

		Intent intent = getIntent();
		// The activity must be started with a data URI; its targetId query parameter picks the
		// user whose name becomes the title.
		String id = intent.getData().getQueryParameter("targetId");
		UserInfo user = App.myuser.getUserInfo(id);
		// When no user info is found for targetId, the URI's title parameter is shown instead.
		tv_title.setText(user != null ? user.getName() : intent.getData().getQueryParameter("title"));
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			// Finishing removes this screen and returns to the previous one.
			ConversationActivity.this.finish();
			break;
		}
	}

}
