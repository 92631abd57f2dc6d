/*
 * Shows two friend lists as tabs, each a FriendListActivity fragment placed in R.id.content. Tab 1
 * uses list type 1 and tab 2 uses type 2, and each tab has an underline image. A fragment is
 * created and added under its tag on first selection and is shown or hidden after that. The Baidu
 * map SDK is initialised before the layout is inflated.
 */
package com.example.beautyshop.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;

public class FriendActivity extends FragmentActivity implements View.OnClickListener{
	private RelativeLayout btn_back;
	private TextView txt_concern;
	private TextView txt_about;
	private ImageView iv_line1;
	private ImageView iv_line2;
	private FriendListActivity lfriend;
	private FriendListActivity rfriend;
	private FragmentManager fragmentManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_friend);
		fragmentManager = getSupportFragmentManager();
		// 重建时取回系统恢复的fragment
		lfriend = (FriendListActivity) fragmentManager.findFragmentByTag("lfriend");
		rfriend = (FriendListActivity) fragmentManager.findFragmentByTag("rfriend");
		initView();
		// Tab 1 is selected on every creation, including after a rebuild.
		selectTab(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.txt_concern:
			selectTab(1);
			break;
		case R.id.txt_about:
			selectTab(2);
			break;
		default:
			break;
		}
	}
	
	private void initView(){
		btn_back=(RelativeLayout)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		txt_concern=(TextView)findViewById(R.id.txt_concern);
		txt_concern.setOnClickListener(this);
		txt_about=(TextView)findViewById(R.id.txt_about);
		txt_about.setOnClickListener(this);
		iv_line1=(ImageView)findViewById(R.id.iv_line1);
		iv_line2=(ImageView)findViewById(R.id.iv_line2);
	}
	
	/**
	 * 选中tab
	 */
	public void selectTab(int index) {
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragment(transaction);
		switch (index) {
		case 1:
			iv_line1.setVisibility(View.VISIBLE);
			iv_line2.setVisibility(View.INVISIBLE);
			if (lfriend == null) {
				// The constructor also stores the type in the fragment arguments, so a fragment
				// recreated by the system keeps it.
				lfriend = new FriendListActivity(1);
				transaction.add(R.id.content, lfriend, "lfriend");
			} else {
				transaction.show(lfriend);
			}
			break;
		case 2:
			iv_line1.setVisibility(View.INVISIBLE);
			iv_line2.setVisibility(View.VISIBLE);
			if (rfriend == null) {
				rfriend = new FriendListActivity(2);
				transaction.add(R.id.content, rfriend, "rfriend");
			} else {
				transaction.show(rfriend);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	private void clearSelection() {
		
	}
	
	/**
	 * A null field means that tab has not been opened yet, so there is nothing to hide.
	 */
	private void hideFragment(FragmentTransaction transaction) {
		if (lfriend != null) {
			transaction.hide(lfriend);
		}
		if (rfriend != null) {
			transaction.hide(rfriend);
		}
	}
}
