/*
 * Shows a paged list of "contact" entries fetched from the server in an XListView. onCreate shows
 * a progress dialog, binds the adapter to the shared listData and starts the first getAbout
 * request. Each successful response appends rows, advances page_index and turns pull-to-load-more
 * on or off depending on whether a full page came back. onLoadMore runs getAbout again only while
 * nojz is 0 and no request is in flight, which the loading flag tracks. A status other than "0"
 * sends the user to LoginActivity and ends the process.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.beautyshop.adapter.AboutAdapter;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{
	private RelativeLayout btn_back;
	
	private Handler mHandler;
	private XListView mListView;

	/**
	 * Page size sent to the server; a response with fewer rows than this marks the last page.
	 */
	public int list_row = 10;
	/**
	 * Page number of the next request, starting at 1; it is incremented only after a successful
	 * page.
	 */
	public int page_index = 1;
	/**
	 * Set to 1 once a short page arrives; after that onLoadMore stops fetching.
	 */
	public int nojz = 0;
	private boolean loading = false;//上一页是否还在加载
	private AboutAdapter aboutAdapter;
	/**
	 * Rows shared with aboutAdapter; each map holds one "contact" string, and new pages are
	 * appended to the existing rows.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		CustomProgress.show(this, "加载中...", false, null);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
		aboutAdapter=new AboutAdapter(this, listData);
		mListView.setAdapter(aboutAdapter);
		// Both pull gestures stay off until the first page shows whether more pages exist.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		new getAbout().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}

	}
	public void toast(String text) {
		Toast.makeText(AboutActivity.this, text, Toast.LENGTH_SHORT).show();
	}
		/**
		 * Ends both the refresh and load-more animations, then stamps the header with the current
		 * time in yyyy-MM-dd HH:mm:ss form.
		 */
		private void onLoad() {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			mListView.setRefreshTime(str);
		}

		public void onRefresh() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
				}
			}, 2000);
		}

		public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The loading check keeps a second request from starting while one is still
					// running; onLoad still runs so the footer animation closes.
					if(nojz==0){
						if(!loading) new getAbout().execute();
						onLoad();
					}
				}
			}, 1000);
		}
	private class getAbout extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Users");
			myConfig.params.put("a", "getAbout");
			// page and list_row are read on the background thread when the request is built.
			myConfig.params.put("page", page_index);
			myConfig.params.put("list_row", list_row);
			String json=HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
			return json;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so loading is already true by the time
			// a later onLoadMore checks it.
			loading = true;
		}
		@Override
		protected void onPostExecute(String result) {
			loading = false;
			try {
				String status=new JSONObject(result).getString("status");
				String info=new JSONObject(result).getString("info");
				// "data" is an object that holds a nested "data" array of rows.
				JSONObject obj = new JSONObject(result).optJSONObject("data");
				if(status.equals("0")){
					JSONArray forumlist = obj.getJSONArray("data");
					for (int i=0;i<forumlist.length();i++){
						JSONObject jsonObj = (JSONObject) forumlist.opt(i);
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("contact", jsonObj.getString("contact"));
						listData.add(map);
					}
					// With list_row 10, a page of 7 rows sets nojz to 1 and disables load-more. A
					// page of exactly 10 keeps load-more enabled, and the next request asks for
					// page 2.
					if(forumlist.length()<list_row){
						nojz=1;
						mListView.setPullLoadEnable(false);
					}
					else{
						mListView.setPullLoadEnable(true);
					}
					aboutAdapter.notifyDataSetChanged();
					page_index++;
				}else{
					Intent intent=new Intent();
					intent.setClass(AboutActivity.this, LoginActivity.class);
					startActivity(intent);
					// Any status other than "0" opens LoginActivity and then ends the whole
					// process with System.exit(0).
					System.exit(0);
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
}
