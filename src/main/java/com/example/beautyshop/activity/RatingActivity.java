/*
 * Hosts the rating screen, where two list fragments share one container and the tab headers switch
 * between them by hiding one and showing or adding the other. On creation it starts the Baidu map
 * SDK and loads face text on a background thread. It then recovers any fragments the system
 * restored under the tags lfating and rfating, wires the views and shows the tab held in djg. The
 * publish button opens RatingPursueActivity, and a 1502 result from it restarts this screen so
 * both lists load again.
 */
package com.example.beautyshop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.example.beautyshop.facedemo.FaceConversionUtil;

public class RatingActivity extends FragmentActivity implements View.OnClickListener{

	private FragmentManager fragmentManager;
	private RatingListActivity lfating;
	private MyRatingListActivity rfating;
	
	private RelativeLayout btn_back;
	private Button btn_grade_pz; //跳转到评价页面
	private ImageView iv_line1,iv_line2;//评论栏分段标记
	private TextView txt_colligate,txt_my;//评论栏标题
	/**
	 * Tab index read by selectTab: 1 is the overall list and 2 is the user's own list. It is not
	 * saved, so a recreated activity always opens on tab 1.
	 */
	private int djg = 1;	//默认为点击综合标题
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialized before setContentView, which the Baidu map SDK needs before
		// its views are inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_grade);
		new Thread(new Runnable() {
			@Override
			public void run() {
				FaceConversionUtil.getInstace().getFileText(getApplication());
			}
		}).start();
		
		fragmentManager = getSupportFragmentManager();
		// 重建时取回系统恢复的fragment
		lfating = (RatingListActivity) fragmentManager.findFragmentByTag("lfating");
		// Without this lookup, selectTab would add a second copy of each restored fragment on top
		// of the old one.
		rfating = (MyRatingListActivity) fragmentManager.findFragmentByTag("rfating");
		initView();
		selectTab(djg);
	}
	
	public void onClick(View v){
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back: //功能返回
			setResult(1191, intent);
			finish();
			break;
		case R.id.btn_grade_pz://跳转到评价页面
			intent.setClass(this, RatingPursueActivity.class);
			startActivityForResult(intent, 1001);
			break;
		case R.id.txt_colligate://综合造型排行榜
			djg = 1;
			selectTab(djg);
			break;
		case R.id.txt_my://我的造型排行榜
			djg = 2;
			selectTab(djg);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only the result code is checked, so any child that finishes with 1502 restarts this screen.
	 * Finishing after startActivity drops this instance, so the lists are rebuilt from page 1.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        //评论结束
        if(resultCode == 1502){
        	Intent intent = new Intent();
    		intent.setClass(this, RatingActivity.class);
    		startActivity(intent);
    		finish();
        }
    }
	
	/**
	 * 各个控件初始化
	 */
	private void initView(){
		btn_back = (RelativeLayout)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		txt_colligate = (TextView)findViewById(R.id.txt_colligate);//点击综合造型排行榜
		txt_colligate.setOnClickListener(this);
		txt_my = (TextView)findViewById(R.id.txt_my);//点击我的造型排行榜
		txt_my.setOnClickListener(this);
		
		iv_line1 = (ImageView)findViewById(R.id.iv_line1);
		iv_line2 = (ImageView)findViewById(R.id.iv_line2);
		
		btn_grade_pz = (Button)findViewById(R.id.btn_grade_pz);
		btn_grade_pz.setOnClickListener(this);
	}
	
	/**
	 * 点击标题栏修改选中情况
	 */
	private void clearSelection(){
		
	}
	
	/**
	 * 隐藏已添加的fragment
	 */
	private void hideFragment(FragmentTransaction transaction){
		if(lfating != null){
			transaction.hide(lfating);
		}
		if(rfating != null){
			transaction.hide(rfating);
		}
	}
	
	
	/**
	 * 选择标题
	 */
	
	public void selectTab(int index){
		clearSelection();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Both fragments are hidden first so only the chosen tab stays visible. An index other
		// than 1 or 2 leaves the container showing nothing.
		hideFragment(transaction);
		switch (index) {
		case 1://点击综合造型
			iv_line1.setVisibility(View.VISIBLE);
			iv_line2.setVisibility(View.INVISIBLE);
			// A null field means the fragment was neither created here nor restored, so it is
			// added under its tag for later lookup.
			if(lfating==null){
				lfating = new RatingListActivity();		
				transaction.add(R.id.content, lfating, "lfating");
			}else{
				transaction.show(lfating);
			}
			break;	
		case 2://点击我的造型
			iv_line1.setVisibility(View.INVISIBLE);
			iv_line2.setVisibility(View.VISIBLE);
			if(rfating==null){
				rfating = new MyRatingListActivity();		
				transaction.add(R.id.content, rfating, "rfating");
			}else{
				transaction.show(rfating);
			}
			break;
		default:	
			break;
		}
		transaction.commit();
	}
	
}
