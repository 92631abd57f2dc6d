/*
 * Lists the forum posts of one type in an XListView, loading list_row posts per page with the
 * getforum AsyncTask, which appends them to listData. The first page's reply also carries the
 * forum name and description shown in the header. Pull-to-refresh and returning from a successful
 * publish both restart at page 1, while load-more requests the next page until a short page sets
 * nojz. Emoji text data is loaded on a background thread at startup.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.adapter.ForumAdapter;
import com.example.beautyshop.facedemo.FaceConversionUtil;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.XListView;
import com.example.beautyshop.util.XListView.IXListViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumIndexActivity extends Activity implements OnClickListener,IXListViewListener{
	
	private RelativeLayout btn_back;//返回按钮
	private Button btn_publish;//发布按钮
	private XListView mListView;
	private Handler mHandler;
	private ForumAdapter forumAdapter;
	public TextView forum_name,forum_about;
	/**
	 * Static, so the last loaded name and description stay shared across instances; they change
	 * only when a page 1 reply arrives.
	 */
	private static String forumname = "",forumabout = "";
	public int list_row = 10;
	public int page_index = 1;
	/**
	 * Becomes 1 when a page returns fewer than list_row posts, ending load-more; reset to 0 on
	 * refresh or after a publish.
	 */
	public int nojz = 0;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so onLoadMore skips a request while one is
	 * running.
	 */
	private boolean loading = false;//上一页是否还在加载
	public int type;
	private List<Map<String,Object>> listData = new ArrayList<Map<String, Object>>();
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_index);
		CustomProgress.show(this, "加载中...", false, null);
		// Emoji data is loaded off the UI thread, and nothing in this class waits for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FaceConversionUtil.getInstace().getFileText(
						getApplication());
			}
		}).start();
		initView();
		
		// A missing extra means type 1; the value is sent with every getforum request and passed
		// to the publish screen.
		type = getIntent().getIntExtra("type", 1);
		new getforum().execute();
	}
	
	private void initView(){
		mListView=(XListView) findViewById(R.id.xListView);
	    mListView.setXListViewListener(this);
	    mHandler = new Handler();

		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		btn_publish = (Button) findViewById(R.id.btn_forum_publish);
		btn_publish.setOnClickListener(this);
		
		forum_name = (TextView) findViewById(R.id.txt_forum_name);
		forum_about = (TextView) findViewById(R.id.txt_forum_about);
		
		forumAdapter = new ForumAdapter(this,listData,type);
		mListView.setAdapter(forumAdapter);
		
		// Both pull gestures start disabled; after a successful page getforum enables refresh, and
		// enables load-more only when the page was full.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
	}
	
	private void initData(){
		forum_name.setText(forumname);
		forum_about.setText(forumabout);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			// Result code 1033 is returned to the calling screen before closing.
			setResult(1033,intent); 
			finish();
			break;
		case R.id.btn_forum_publish:
			intent.setClass(this, ForumPursueActivity.class);
			intent.putExtra("type", type);
			// The reply comes back through onActivityResult under request code 1001.
			startActivityForResult(intent, 1001);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1002 for request 1001 makes the list reload from page 1.
		if (resultCode == 1002) {
			if (requestCode == 1001) {
				page_index = 1;
				listData.clear();
				forumAdapter.notifyDataSetChanged();
				new getforum().execute();
				// Stops both pull indicators and stamps the current time as the refresh time.
				onLoad();
				// Cleared after execute, and the task's reply is applied later on the UI thread,
				// so a short first page still sets it to 1.
				nojz = 0;
			}
		}
	}
	
	public void toast(String c){
		Toast.makeText(this, c, Toast.LENGTH_SHORT).show();
	}
	
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        mListView.setRefreshTime(str);
	}
	
	@Override
	public void onRefresh() {
		// Runs on the main thread after 2 seconds; resetting page_index and clearing listData
		// before the task starts makes page 1 replace the list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page_index = 1;
				listData.clear();
				forumAdapter.notifyDataSetChanged();
				new getforum().execute();
				onLoad();
				nojz = 0;
			}
		}, 2000);
	}
	
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once nojz is 1 nothing happens; otherwise the indicators stop even when loading
				// skips a duplicate request.
				if(nojz == 0){
					if(!loading) new getforum().execute();
					onLoad();
				}
			}
		}, 1000);
	}
	
	/**
	 * Requests page page_index of posts for type and appends them; a page 1 reply also updates the
	 * header.
	 */
	private class getforum extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "getForum");
			MyConfig.params.put("type", type);
			MyConfig.params.put("page", page_index);
			MyConfig.params.put("list_row", list_row);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			return result;
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected void onPostExecute(String result) {
			loading = false;
			try {
				
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				
				// optJSONObject yields null instead of throwing when data is missing or not an
				// object.
				JSONObject data = new JSONObject(result).optJSONObject("data");
				
				if (status.equals("0")) {//请求执行成功并且有数据
					// Only the first page writes the forum name and description to the header.
					if(page_index == 1){
						forumname = data.getString("name");
						forumabout = data.getString("about");
						initData();
					}
					
					JSONArray forumlist = data.getJSONArray("data");
					for (int i = 0; i < forumlist.length(); i++) {
						JSONObject jsonObj = (JSONObject) forumlist.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jsonObj.getString("id"));
						map.put("uid", jsonObj.getString("uid")); // 用户id
						map.put("content", jsonObj.getString("content")); // 内容
						map.put("time", jsonObj.getString("time"));// 发布时间
						map.put("comments", jsonObj.getString("comments"));// 评论数
						map.put("images", jsonObj.getString("images"));// 图片
						map.put("user_nicename", jsonObj.getString("user_nicename")); // 用户昵称
						map.put("avatar",jsonObj.getString("avatar"));// 用户头像
						map.put("stylist",jsonObj.getString("stylist"));// 用户是否为造型师
						map.put("count",jsonObj.getString("count"));
						
						listData.add(map);
					}
					mListView.setPullRefreshEnable(true);
					
					// For example, 10 rows keeps load-more enabled and nojz at 0, while 4 rows
					// sets nojz to 1 and disables it.
					if(forumlist.length() < list_row){
						//如果没有下一页数据，禁止再继续加载
						nojz = 1;
						
						mListView.setPullLoadEnable(false);
					}else{
						mListView.setPullLoadEnable(true);
					}
					
					forumAdapter.notifyDataSetChanged();
					// Advanced only on success, so after a failed request the same page is asked
					// for again.
					page_index = page_index + 1;
					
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
	};
}
