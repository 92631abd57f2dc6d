/*
 * Hosts two DemandPublishListActivity fragments in R.id.content and switches between them with two
 * tabs: txt_onfinish shows type 0 and txt_finish shows type 1. Each fragment is created the first
 * time its tab is chosen and is stored under a tag. After recreation, onCreate gets the fragments
 * back by those tags. iv_line1 and iv_line2 underline the active tab.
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


public class DemandPublishActivity extends FragmentActivity implements View.OnClickListener {
	
	private RelativeLayout btn_back;
	private TextView txt_onfinish,txt_finish;
	private FragmentManager fragmentManager;
    private DemandPublishListActivity lpublish,rpublish;
    private ImageView iv_line1,iv_line2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_publish_list);
		fragmentManager = getSupportFragmentManager();
		// 重建时取回系统恢复的fragment
		lpublish = (DemandPublishListActivity) fragmentManager.findFragmentByTag("lpublish");
		rpublish = (DemandPublishListActivity) fragmentManager.findFragmentByTag("rpublish");
		
		initView();
		selectTab(0);
	}

	public void onClick(View v) {
		// The intent carries no extras; only the back button uses it, for result code 1281.
		Intent intent	= new Intent();
		switch (v.getId()) {
			case R.id.btn_back:
				setResult(1281, intent);
				finish();
				break;
			case R.id.txt_finish:
				selectTab(1);
				break;
			case R.id.txt_onfinish:
				selectTab(0);
				break;
		}
	}
	
	private void initView(){
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		txt_onfinish = (TextView) findViewById(R.id.txt_onfinish);
		txt_onfinish.setOnClickListener(this);
		txt_finish = (TextView) findViewById(R.id.txt_finish);
		txt_finish.setOnClickListener(this);

		iv_line1 = (ImageView) findViewById(R.id.iv_line1);
		iv_line2 = (ImageView) findViewById(R.id.iv_line2);
	}
	
	/**
	 * Every call hides all existing fragments and shows or adds only the chosen one, all in one
	 * transaction. An index other than 0 or 1 leaves both hidden and the indicators unchanged.
	 */
	public void selectTab(int i) {
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragment(transaction);
		
		switch (i) {
		case 0:
			iv_line1.setVisibility(View.VISIBLE);
			iv_line2.setVisibility(View.INVISIBLE);
			if (lpublish == null) {
				lpublish = new DemandPublishListActivity(0);
				// The tag must match the one looked up in onCreate, or a recreated activity would
				// add a second copy.
				transaction.add(R.id.content, lpublish, "lpublish");
			} else {
				transaction.show(lpublish);
			}
			break;
		case 1:
			iv_line1.setVisibility(View.INVISIBLE);
			iv_line2.setVisibility(View.VISIBLE);
			if (rpublish == null) {
				rpublish = new DemandPublishListActivity(1);
				transaction.add(R.id.content, rpublish, "rpublish");
			} else {
				transaction.show(rpublish);
			}
			break;

		default:
			break;
		}
        transaction.commit();
	}
	private void clearSelection() {
	}

	private void hideFragment(FragmentTransaction transaction) {
        if (lpublish != null) {
			transaction.hide(lpublish);
		}
        if (rpublish != null) {
			transaction.hide(rpublish);
		}
	}
}
