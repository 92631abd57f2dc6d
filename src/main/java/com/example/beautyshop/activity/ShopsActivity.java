/*
 * Shows a list of shops ordered by distance from the user's stored location, plus an add-shop
 * button that appears only when the server allows it. onCreate reads the coordinates from
 * preferences and starts getIfAdd and getShops. getShops turns each shop into a row map with a
 * formatted distance, sorts the rows into listData2 and copies the first page into listData, which
 * the adapter shows. Later pages come from onLoadMore slicing listData2 locally, while onRefresh
 * clears both lists and fetches again. page_index and nojz carry the paging state between these
 * callbacks.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.adapter.ShopsAdapter;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.XListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	private RelativeLayout btn_back;
	private TextView txt_jr, tv_no_friend;
	private XListView mListView;
	private Handler mHandler;
	private ShopsAdapter shopsAdapter;
	/**
	 * Rows the adapter displays; this list grows one page at a time.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	/**
	 * Every fetched shop, sorted by distance; onLoadMore copies pages out of it without making a
	 * new request.
	 */
	private List<Map<String, Object>> listData2 = new ArrayList<Map<String, Object>>();
	public int list_row = 10;
	public int page_index = 1;
	/**
	 * Set to 1 once a page comes back shorter than list_row; after that onLoadMore does nothing
	 * until a refresh resets it.
	 */
	public int nojz = 0;
	//用户经纬度
	private double latitude_start;
	private double longitude_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_shops);
		CustomProgress.show(ShopsActivity.this, "加载中...", true, null);
		
		SharedPreferences mshare = getSharedPreferences("user", MODE_PRIVATE);
		// The coordinates are stored as strings with "0" as the default, so without a saved
		// location distances are measured from latitude 0, longitude 0.
		latitude_start = Double.parseDouble(mshare.getString("latitude", "0"));
		longitude_start = Double.parseDouble(mshare.getString("longitude", "0"));

		initView();
		
		new getIfAdd().execute();
		new getShops().execute();
	}

	// 初始控件
		private void initView() {
			tv_no_friend=(TextView) findViewById(R.id.tv_no_friend);
			btn_back = (RelativeLayout) findViewById(R.id.btn_back);
			txt_jr = (TextView) findViewById(R.id.txt_jr);
			btn_back.setOnClickListener(this);
			txt_jr.setOnClickListener(this);

			mListView = (XListView) findViewById(R.id.xListView);
			mListView.setXListViewListener(this);
			// Created on the main thread, so the delayed runnables below run there and may touch
			// the adapter and list directly.
			mHandler = new Handler();
			shopsAdapter = new ShopsAdapter(ShopsActivity.this, listData);
			mListView.setAdapter(shopsAdapter);
			// Both pull gestures stay off until the first getShops response decides which to
			// enable.
			mListView.setPullLoadEnable(false);
			mListView.setPullRefreshEnable(false);
		}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.txt_jr:
			intent.setClass(ShopsActivity.this, ShopsAddActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 消息提醒框
		public void toast(String text) {
			Toast.makeText(ShopsActivity.this, text, Toast.LENGTH_SHORT).show();
		}

		private void onLoad() {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String str = formatter.format(curDate);
			mListView.setRefreshTime(str);
		}

		@Override
		public void onRefresh() {
			// After a two-second delay the state is reset; nojz is cleared after execute() but
			// still before the response arrives, since onPostExecute is queued on this same
			// thread.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					page_index = 1;
					listData.clear();
					listData2.clear();
					shopsAdapter.notifyDataSetChanged();
					new getShops().execute();
					// Stops the indicators and stamps the time as soon as the request starts, not
					// when its result arrives.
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
					if (nojz == 0) {
						int n1 = 0;
						// ns and ne bound a 1-based window over listData2; with page_index 2 and
						// list_row 10 they are 10 and 20, so entries 11 to 20 are added.
						int ns = (page_index - 1) * list_row;
						int ne = list_row * page_index;
						for (Map<String, Object> map : listData2) {
							n1++;
							if (n1 > ns && n1 <= ne) {
								listData.add(map);
							}
						}
						mListView.setPullRefreshEnable(true);
						// n1 ends at the size of listData2; with 14 shops it stops at 14, below
						// 20, so this is the last page and further loading is turned off.
						if (n1 < ne) {
							nojz = 1;// 判断是不是到了最后一页
							mListView.setPullLoadEnable(false);
						} else {
							mListView.setPullLoadEnable(true);
						}
						shopsAdapter.notifyDataSetChanged();
						// Advanced after the slice so the next call takes the following window.
						page_index++;
						onLoad();
					}
				}
			}, 1000);
		}
	
	// 异步查询是否显示加入按钮
	private class getIfAdd extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			MyConfig mMyConfig = new MyConfig();
			mMyConfig.params.put("g", "Api");
			mMyConfig.params.put("m", "Shops");
			mMyConfig.params.put("a", "getIfAdd");
			return HttpUtil.getDataByHttpPost(mMyConfig.params,
					MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// 处理服务器返回的结果
			try {
				final String status = new JSONObject(result).getString("status");
				final String info = new JSONObject(result).getString("info");
				if (status.equals("0")) {
					// This task only ever shows the add button; it never hides it.
					txt_jr.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	// 异步加载店铺数据
	private class getShops extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			MyConfig mMyConfig = new MyConfig();
			mMyConfig.params.put("g", "Api");
			mMyConfig.params.put("m", "Shops");
			mMyConfig.params.put("a", "getShops");
			// page_index is 1 here on the first load and after a refresh.
			mMyConfig.params.put("page", page_index);
			mMyConfig.params.put("list_row", list_row);
			return HttpUtil.getDataByHttpPost(mMyConfig.params,
					MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			// 处理服务器返回的结果
			try {
				final String status = new JSONObject(result).getString("status");
				final String info = new JSONObject(result).getString("info");
				final JSONObject data = new JSONObject(result)
						.optJSONObject("data");
				if (status.equals("0")) {
					JSONArray forumlist = data.getJSONArray("data");
					for (int i = 0; i < forumlist.length(); i++) {
						JSONObject jsonObj = (JSONObject) forumlist.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jsonObj.getString("id"));
						map.put("uid", jsonObj.getString("uid"));
						map.put("name", jsonObj.getString("name"));
						map.put("time", jsonObj.getString("time"));
						map.put("cover", jsonObj.getString("cover"));
						
						double latitude_end=Double.parseDouble(jsonObj.getString("latitude"));
						double longitude_end=Double.parseDouble(jsonObj.getString("longitude"));
						LatLng pt_start = new LatLng(latitude_start,longitude_start);
						LatLng pt_end = new LatLng(latitude_end,longitude_end);
						// Straight-line distance in metres between the stored user point and the
						// shop.
						double mapk=DistanceUtil.getDistance(pt_start, pt_end);
						DecimalFormat df = new DecimalFormat("0.00");  
						String mapjl;
						// Distances above 500 metres are shown in kilometres, so 1500 becomes
						// "1.50KM" and 320 becomes "320.00M".
						if(mapk>500){
							mapjl=df.format(mapk/1000)+"KM";
						}else{
							mapjl=df.format(mapk)+"M";
						}
						// The raw number is kept alongside the text because the sort below
						// compares it.
						map.put("mapk", mapk);
						map.put("map", mapjl);
						
						listData2.add(map);
					}
					// Ascending order puts the nearest shop first; each value is unboxed from the
					// Double stored above.
					Collections.sort(listData2, new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> firstMapEntry,
								Map<String, Object> secondMapEntry) {
							double a_start=(double) firstMapEntry.get("mapk");
							double b_start=(double) secondMapEntry.get("mapk");
							return Double.compare(a_start, b_start);
						}
					});
					// n1 counts every entry in listData2, while only the first list_row entries
					// are copied into listData.
					int n1 = 0;
					for (Map<String, Object> map : listData2) {
						if (n1 < list_row) {
							listData.add(map);
						}
						n1++;
					}
					mListView.setPullRefreshEnable(true);
					if (n1 < list_row) {
						nojz = 1;// 判断是不是到了最后一页
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
					shopsAdapter.notifyDataSetChanged();
					// The empty-state text replaces the list only when the first page is empty.
					if (page_index == 1 && n1 < 1) {
						mListView.setVisibility(View.GONE);
						tv_no_friend.setVisibility(View.VISIBLE);
					} else {
						mListView.setVisibility(View.VISIBLE);
					}
					// Moves to 2 after the first page, which is the window onLoadMore slices
					// first.
					page_index++;
				} else {
					 // Any non-zero status opens the login screen and then ends the whole process
					 // with System.exit.
					 Intent intent = new Intent();
		          		intent.setClass(ShopsActivity.this, LoginActivity.class);
		          		startActivity(intent);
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
