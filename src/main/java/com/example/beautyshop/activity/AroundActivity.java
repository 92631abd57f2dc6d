/*
 * Shows other users in a pull-to-refresh list ordered by distance from the location last stored in
 * the "user" preferences. onCreateView reads that start point, turns both pull gestures off and
 * starts getUsers, which downloads every user in one request, computes each distance, sorts the
 * results nearest first into listData2 and copies the first page into listData, the list the
 * adapter displays. onLoadMore copies later pages out of listData2 without further requests, and
 * onRefresh clears both lists and downloads again. page_index names the next page to show, and
 * nojz set to 1 means no entries are left to page in.
 */
package com.example.beautyshop.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.adapter.AroundAdapter;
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

public class AroundActivity extends Fragment implements XListView.IXListViewListener{
	
	private XListView mListView;
	private AroundAdapter aroundAdapter;
	private Handler mHandler;
	
	public int list_row = 10; 
	public int page_index = 1;
	public int nojz = 0;
	private TextView tv_no_friend;
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listData2 = new ArrayList<Map<String, Object>>();
	private double latitude_start;
	private double longitude_start;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The Baidu map SDK is initialised before getUsers uses LatLng and DistanceUtil.
		SDKInitializer.initialize(getActivity().getApplicationContext());
		View messageLayout = inflater.inflate(R.layout.activity_around, container, false);
		CustomProgress.show(getActivity(), "加载中...", false, null);
		tv_no_friend = (TextView) messageLayout.findViewById(R.id.tv_no_friend);
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE);
		// With no stored fix, both values default to "0", so distances are measured from 0.0, 0.0.
		// These values are read only here, so a refresh keeps using this start point.
		latitude_start = Double.parseDouble(sharedPreferences.getString("latitude","0"));
		longitude_start = Double.parseDouble(sharedPreferences.getString("longitude","0"));
		
		mListView = (XListView) messageLayout.findViewById(R.id.xListView);
		
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		aroundAdapter = new AroundAdapter(getActivity(),listData);
		
		mListView.setAdapter(aroundAdapter);
		// Both gestures stay off until the first response decides whether more pages exist.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		
		new getUsers().execute();
		return messageLayout;
	}
	public void toast(String msg) {
	    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	  }
	/**
	 * Ends the refresh and load-more animations and stamps the list header with the current time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		// 获取当前时间
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);
		
	}
	@Override
	public void onRefresh() {
		// After a 2 s delay, paging is reset and the users are downloaded again. nojz is reset
		// after execute but before the new task's onPostExecute, which is posted to this same main
		// thread, so that result can still set nojz to 1.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				page_index = 1;
				listData.clear();
				listData2.clear();
				aroundAdapter.notifyDataSetChanged();
				new getUsers().execute();
				onLoad();
				nojz = 0;
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (nojz == 0) { 
					int n = 0;
					// The page is made of 1-based positions in (ns, ne]. With page_index 2, ns =
					// 10 and ne = 20, so entries 11 to 20 are added.
					int ns = (page_index - 1) * list_row; 
					int ne = list_row * page_index; 
					for (Map<String, Object> map: listData2) { 
						n = n + 1;
						if (n > ns && n <= ne) { 
							listData.add(map);
						}
					}
					
					mListView.setPullRefreshEnable(true);
					//设置上拉
					if (n < ne) { 
						nojz = 1; 
						mListView.setPullLoadEnable(false);
					}else{
						mListView.setPullLoadEnable(true);
					}
					aroundAdapter.notifyDataSetChanged();
					page_index += 1;
					onLoad();
				}
			}
		}, 1000);
	}
	
	private class getUsers extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api"); 
			myConfig.params.put("m", "Friend"); 
			myConfig.params.put("a", "getUsers"); 
			return HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info =  new JSONObject(result).getString("info");
				String data =  new JSONObject(result).getString("data");
				if (status.equals("0")) { 
					// The data field is itself a JSON string, and its own data key holds the user
					// array.
					JSONArray friendlist = new JSONObject(data).getJSONArray("data");
					for (int i = 0; i < friendlist.length(); i++) {
						JSONObject jsonObj = (JSONObject) friendlist.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("uid", jsonObj.getString("id"));
						map.put("avatar", jsonObj.getString("avatar"));
						map.put("user_nicename", jsonObj.getString("user_nicename"));
						map.put("sex", jsonObj.getString("sex"));
						map.put("age", jsonObj.getString("age"));
						map.put("stylist", jsonObj.getString("stylist"));
						double latitude_end = Double.parseDouble(jsonObj.getString("latitude"));
				        double longitude_end=  Double.parseDouble(jsonObj.getString("longitude"));
						LatLng pt_start = new LatLng(latitude_start, longitude_start);
						LatLng pt_end = new LatLng(latitude_end, longitude_end);
						double mapk = DistanceUtil.getDistance(pt_start, pt_end);
						DecimalFormat df = new DecimalFormat("0.00");
						String mapjl;
						// DistanceUtil gives metres. Distances over 500 m are shown in kilometres,
						// otherwise in metres, both with two decimals: 1250 gives "1.25KM" and
						// 320.456 gives "320.46M". The raw mapk value is kept for sorting.
						if (mapk>500) {
							mapjl = df.format(mapk/1000) + "KM";
						}else{
							mapjl = df.format(mapk) + "M";
						}
						map.put("mapk", mapk);
						map.put("map",mapjl);
						
						
						listData2.add(map);
					}
					//将hashMap内的数据进行排序//按照从小到大排列排序
					Collections.sort(listData2, new Comparator<Map<String, Object>>() {
					   @Override
					   public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
						    // The Double cast works because every entry built above stores mapk as
						    // a double.
						    double a_start =(Double)lhs.get("mapk");
						    double b_start =(Double)rhs.get("mapk");
						    return Double.compare(a_start, b_start);
					   }
					}); 
					// n counts every downloaded user while only the first list_row go into
					// listData, so n < list_row means everything fits on one page and load-more is
					// turned off.
					int n = 0;
					for (Map<String, Object> map: listData2) {
						if (n < list_row) {
							listData.add(map);
						}
						n = n + 1;
					}
					
					
					mListView.setPullRefreshEnable(true);
					//设置上拉
					if (n < list_row) { 
						nojz = 1; 
						mListView.setPullLoadEnable(false);
					}else{
						mListView.setPullLoadEnable(true);
					}
					aroundAdapter.notifyDataSetChanged();
					
					
					//当加载第一页时
					if (page_index == 1 && n <1) {
						mListView.setVisibility(View.GONE);
						tv_no_friend.setVisibility(View.VISIBLE);
					}
					// This moves page_index to 2, the first page onLoadMore will copy.
					page_index += 1;
				} else {
					// Any status other than "0" opens LoginActivity and then ends the whole
					// process with System.exit(0).
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
					System.exit(0);
				}
				
				CustomProgress.dialogcancel();
			} catch (JSONException e1) {
				e1.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
		
	}
}
