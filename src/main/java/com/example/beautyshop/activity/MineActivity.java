package com.example.beautyshop.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends Fragment implements View.OnClickListener{
	private TextView tv_user_name,tv_user_age;
	private RelativeLayout rl_friend,rl_update_version,rl_update_pwd,
	rl_publish,rl_invited,rl_upgrade,rlayout_user_info;
	private Button btn_exit,btn_publish_message,btn_invited_message;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;	
	private ImageView img_user_icon;
	private CircleImageView icon_mine;
	private String avatar = "";
	private int no_bc = 0;
	private String stylist;
	private View view1_sfyc,view2_sfyc;
	private Thread threadShow;//定时刷新提醒数的线程
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View messageLayout = inflater.inflate(R.layout.activity_mine,container, false);
		rl_friend = (RelativeLayout) messageLayout.findViewById(R.id.rl_friend);
		rl_upgrade = (RelativeLayout) messageLayout.findViewById(R.id.rl_upgrade);
		rl_update_version = (RelativeLayout) messageLayout.findViewById(R.id.rl_update_version);
		rl_update_pwd = (RelativeLayout) messageLayout.findViewById(R.id.rl_update_pwd);
		rlayout_user_info = (RelativeLayout) messageLayout.findViewById(R.id.rlayout_user_info);
		btn_exit = (Button) messageLayout.findViewById(R.id.btn_exit);
		tv_user_name = (TextView) messageLayout.findViewById(R.id.tv_user_name);
		tv_user_age = (TextView) messageLayout.findViewById(R.id.tv_user_age);
		img_user_icon = (ImageView) messageLayout.findViewById(R.id.img_user_icon);
		icon_mine = (CircleImageView) messageLayout.findViewById(R.id.icon_mine);
		
		rl_publish = (RelativeLayout) messageLayout.findViewById(R.id.rl_publish);
		rl_invited = (RelativeLayout) messageLayout.findViewById(R.id.rl_invited);
		btn_publish_message = (Button) messageLayout.findViewById(R.id.btn_publish_message);
		btn_invited_message = (Button) messageLayout.findViewById(R.id.btn_invited_message);
		
		view1_sfyc = (View) messageLayout.findViewById(R.id.view1_sfyc);
		view2_sfyc = (View) messageLayout.findViewById(R.id.view2_sfyc);
		
		// The "user" preferences file holds both the login profile and the message badge counts
		// ("type1" to "type4").
		sharedPreferences = getActivity().getSharedPreferences("user",getActivity().MODE_PRIVATE);
		editor = sharedPreferences.edit();
		initView();
		
		// Every 60 seconds this thread asks the handler to redraw the badges from preferences. It
		// stops only when interrupted in onDestroyView.
		threadShow = new Thread(new ThreadShow());
		threadShow.start();
		return messageLayout;
		
	}
	
	@Override
	public void onDestroyView() {
		threadShow.interrupt();//视图销毁时结束刷新线程
		super.onDestroyView();
	}
	
	private void initView() {
		rl_publish.setOnClickListener(this);
		rl_invited.setOnClickListener(this);
		rl_friend.setOnClickListener(this);
		rlayout_user_info.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		rl_update_pwd.setOnClickListener(this);
		rl_upgrade.setOnClickListener(this);
		rl_update_version.setOnClickListener(this);	
	
		initData();
		initData2();
		
	}
	
	private void initData2() {
		
		// "type3" feeds the publish badge, "type4" the invited badge
		String type3 = sharedPreferences.getString("type3", "0");
		String type4 = sharedPreferences.getString("type4", "0");
		
		// "0" hides the badge. Any other stored value must parse as an int. Counts above 99 are
		// capped, so "150" shows "+99" and "7" shows "7".
		if(!type4.equals("0")){
			btn_invited_message.setVisibility(View.VISIBLE);
			int count4 = Integer.parseInt(type4);
			if(count4>99){
				btn_invited_message.setText("+99");
			}else{
				btn_invited_message.setText(count4+"");
			}		
		}else{
			btn_invited_message.setVisibility(View.GONE);
		}
		if(!type3.equals("0")){
			btn_publish_message.setVisibility(View.VISIBLE);
			int count3 = Integer.parseInt(type3);
			if(count3>99){
				btn_publish_message.setText("+99");
			}else{
				btn_publish_message.setText(count3+"");
			}
		}else{
			btn_publish_message.setVisibility(View.GONE);
		}
	}

	private void initData() {
		String username = sharedPreferences.getString("username", "");
		String user_nicename = sharedPreferences.getString("user_nicename", "");
		avatar = sharedPreferences.getString("avatar", "");
		String sex = sharedPreferences.getString("sex", "");
		String age = sharedPreferences.getString("age", "");
		stylist = sharedPreferences.getString("stylist", "0");
		
		// Stylists ("1") lose the upgrade row and its two dividers, and their name gets a "造型师-"
		// prefix.
		if(stylist.equals("1")){
			rl_upgrade.setVisibility(View.GONE);
			view1_sfyc.setVisibility(View.GONE);
			view2_sfyc.setVisibility(View.GONE);
			tv_user_name.setText("造型师"+"-"+user_nicename);
		}else{
			tv_user_name.setText(user_nicename);
		}
		
		
		tv_user_age.setText(age);
		// Only "2" picks the female icon. Any other value, including an empty one, shows the male
		// icon.
		if(sex.equals("2")){			
			img_user_icon.setImageResource(R.drawable.icon_female);
		}else{
			img_user_icon.setImageResource(R.drawable.icon_male);
		}
		
		// With no avatar URL, the circle image keeps whatever the layout gives it.
		if(!avatar.equals("")){	
		   ImageLoader.getInstance().displayImage(avatar, icon_mine);
		}
		
	}
	
	private void toast(String info) {
		Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
	}
     
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			getActivity().finish();
			break;
		case R.id.rlayout_user_info:
			intent.setClass(getActivity(), UserIfonUpdateActivity.class);
			startActivityForResult(intent, 1000);
			break;
		case R.id.rl_friend:
			intent.setClass(getActivity(), FriendActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_publish:
			intent.setClass(getActivity(), DemandPublishActivity.class);
			startActivityForResult(intent, 1021);
			break;
			
		case R.id.rl_invited:
			intent.setClass(getActivity(), DemandAcceptActivity.class);
			startActivityForResult(intent, 1031);
			break;
			
		case R.id.rl_upgrade:
			intent.setClass(getActivity(), RegisterUpdateActivity.class);
			startActivity(intent);
			break;	
			
		case R.id.rl_update_pwd:
			intent.setClass(getActivity(), PasswordUpdateActivity.class);
			startActivityForResult(intent, 1002);
			break;
			
		case R.id.rl_update_version:
			toast("已是最新版本");
			break;
		// The profile fields are blanked and committed before the process is killed, so the next
		// launch starts logged out.
		case R.id.btn_exit:
			editor.putString("id", "");
			editor.putString("password", "");
			editor.putString("username", "");
			editor.putString("avatar", "");
			editor.putString("user_email", "");
			editor.putString("user_nicename", "");
			editor.putString("sex", "");
			editor.putString("age", "");	
			editor.putString("stylist", "");	
			editor.commit();
			intent.setClass(getActivity(), LoginActivity.class);
			startActivity(intent);
			// This ends the whole process right after the login screen is requested.
			System.exit(0);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 reloads the profile no matter which screen returned it.
		if(resultCode == 1001){			
				initData();			
		}
		
		// A 1003 result from the password screen (request 1002) forces a fresh login and closes
		// the host activity.
		if(resultCode == 1003){
			if(requestCode == 1002){
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
		
		// 1281 and 1282 refetch the badge counts from the server.
		if(resultCode == 1281||resultCode == 1282){
			new geuCount().execute();
		}
		
	}
	
	private class geuCount extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Message");
			myConfig.params.put("a", "geuCount");
			String json = HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");					
				if (status.equals("0")) {
					// All four counts are zeroed first, so a type missing from the response clears
					// its badge.
					editor.putString("type1", "0");
					editor.putString("type2", "0");
					editor.putString("type3", "0");
					editor.putString("type4", "0");
					if(!data.equals("")){
					    JSONArray dataArray = new JSONObject(result).getJSONArray("data");					   
					    for(int i=0;i<dataArray.length();i++){
					    	JSONObject jsonObj = (JSONObject)dataArray.opt(i);
					    	String type = jsonObj.getString("type");
					    	// Each entry writes its count under "type" plus its type, so type "3"
					    	// with count "12" sets "type3" to "12".
					    	editor.putString("type"+type, jsonObj.getString("count"));				    	
					    }						
					}
					// The edits are committed once after the loop, then the badges are redrawn on
					// the UI thread.
					editor.commit();
					initData2();
				} 
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	
	
    

	/**
	 * The handler is created on the main thread, so initData2 touches views there even though the
	 * trigger comes from the background thread.
	 */
	Handler handler=new Handler(){
		@Override  
	    public void handleMessage(Message msg){  
	        if(msg.what==1){  
	        	initData2();
	        }  
		}
	};
	class ThreadShow implements Runnable{ 
		
		@Override 
		public void run() { 
			while(true) { 
				try {		               
						Thread.sleep(60000); 
					
						Message msg = new Message(); 
					   	msg.what = 1; 
					 	handler.sendMessage(msg);  				
				} catch (InterruptedException e) {
					// An interrupt is the only way out of the loop. Any other exception is logged
					// and the loop keeps going.
					return;
				} catch (Exception e) { 
					e.printStackTrace();
					System.out.println("thread error...");
				} 
			} 
		} 
	}
	
}
