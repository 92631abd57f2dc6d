/*
 * Switches between three tabs, each showing a DemandAcceptListActivity fragment built with its tab
 * index 0, 1 or 2 inside the R.id.content container. onCreate first looks the fragments up by tag,
 * so fragments restored after recreation are reused instead of being added twice, then binds the
 * header views and opens tab 0. selectTab hides every fragment that exists, then either shows the
 * chosen one or creates it and adds it under its tag on first use, and makes only that tab's
 * underline visible.
 */
package com.example.beautyshop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DemandAcceptActivity extends FragmentActivity implements View.OnClickListener{
	private FragmentManager fragmentManager;

	/**
	 * Each field stays null until its tab is first selected or the fragment is restored by tag.
	 */
	private DemandAcceptListActivity accept1;//进行中
	private DemandAcceptListActivity accept2;
	private DemandAcceptListActivity accept3;
	
	
	private RelativeLayout btn_back;
	
	private TextView txt_haveinhand;
	private TextView txt_noadopt;
	private TextView txt_adopt;
	
	private ImageView iv_line1;
	private ImageView iv_line2;
	private ImageView iv_line3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_accept);
		fragmentManager = getSupportFragmentManager();
		// 重建时取回系统恢复的fragment
		accept1 = (DemandAcceptListActivity) fragmentManager.findFragmentByTag("accept1");
		accept2 = (DemandAcceptListActivity) fragmentManager.findFragmentByTag("accept2");
		accept3 = (DemandAcceptListActivity) fragmentManager.findFragmentByTag("accept3");
		initView();
		
		selectTab(0);
		
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			// The back button returns result code 1282 with an empty intent before finishing.
			setResult(1282, intent);
			DemandAcceptActivity.this.finish();
			break;
		case R.id.txt_haveinhand:
			selectTab(0);
			break;
		case R.id.txt_noadopt:
			selectTab(1);
			break;
		case R.id.txt_adopt:
			selectTab(2);
			break;
		}
	}
	
	
	
	private void initView() {
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		txt_haveinhand = (TextView) findViewById(R.id.txt_haveinhand);
		txt_haveinhand.setOnClickListener(this);
		txt_noadopt = (TextView) findViewById(R.id.txt_noadopt);
		txt_noadopt.setOnClickListener(this);
		txt_adopt = (TextView) findViewById(R.id.txt_adopt);
		txt_adopt.setOnClickListener(this);
		
		iv_line1 = (ImageView) findViewById(R.id.iv_line1);
		iv_line2 = (ImageView) findViewById(R.id.iv_line2);
		iv_line3 = (ImageView) findViewById(R.id.iv_line3);
	}
	
	
	public void selectTab(int index) {
		// 重置按钮
		clearSelection();
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有Fragment
		hideFragment(transaction);
		// Indexes 0, 1 and 2 match the txt_haveinhand, txt_noadopt and txt_adopt clicks. Any other
		// index leaves every fragment hidden but still commits the transaction.
		switch (index) {
		case 0:
			iv_line1.setVisibility(View.VISIBLE);
			iv_line2.setVisibility(View.INVISIBLE);
			iv_line3.setVisibility(View.INVISIBLE);
			
			if (accept1 == null) {
				accept1 = new DemandAcceptListActivity(0);
				// This tag has to match the one looked up in onCreate, or a restored fragment
				// would be added a second time.
				transaction.add(R.id.content, accept1, "accept1");
			} else {
				transaction.show(accept1);
			}
			break;
		case 1:
			iv_line1.setVisibility(View.INVISIBLE);
			iv_line2.setVisibility(View.VISIBLE);
			iv_line3.setVisibility(View.INVISIBLE);
			
			if (accept2 == null) {
				accept2 = new DemandAcceptListActivity(1);
				transaction.add(R.id.content, accept2, "accept2");
			} else {
				transaction.show(accept2);
			}
			break;
		case 2:
			iv_line1.setVisibility(View.INVISIBLE);
			iv_line2.setVisibility(View.INVISIBLE);
			iv_line3.setVisibility(View.VISIBLE);
			
			if (accept3 == null) {
				accept3 = new DemandAcceptListActivity(2);
				transaction.add(R.id.content, accept3, "accept3");
			} else {
				transaction.show(accept3);
			}
			break;
		}
		transaction.commit();
	}
	private void clearSelection() {
	}
	
	/**
	 * The null checks skip fragments not created yet, and hiding all of them before the show keeps
	 * one tab visible in the shared container.
	 */
	private void hideFragment(FragmentTransaction transaction) {
		if (accept1 != null) {
			transaction.hide(accept1);
		}
		if (accept2 != null) {
			transaction.hide(accept2);
		}
		if (accept3 != null) {
			transaction.hide(accept3);
		}
	}
	
}
