/*
 * Fetches the user's demands of one type in a single POST and works out each demand's distance
 * from the saved location. It sorts them nearest first and shows them ten at a time in an
 * XListView. listData2 keeps every fetched row in sorted order, and listData is the part the
 * adapter displays. Load-more copies the next page from listData2 without another request, while
 * refresh clears both lists and fetches again. page_index and nojz carry the paging state between
 * getDemand, onLoadMore and onRefresh.
 */
package com.example.beautyshop.activity;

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
import com.example.beautyshop.adapter.DemandAdapter;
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

public class DemandPublishListActivity extends Fragment implements XListView.IXListViewListener {
	private XListView mListView;
	private DemandAdapter demandAdapter;
	public int list_row = 10;
	/**
	 * One-based number of the next page to copy from listData2; the first fetch fills page 1 and
	 * moves it to 2.
	 */
	public int page_index = 1;
	public int type;
	/**
	 * Becomes 1 once every row in listData2 is shown, which makes onLoadMore do nothing until a
	 * refresh sets it back to 0.
	 */
	public int nojz = 0;
	private TextView tv_no_friend;
	private Handler mHandler;
	/**
	 * Read from the "user" preferences; missing values default to "0", giving coordinates 0,0.
	 */
	private double latitude_start,longitude_start;

	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listData2 = new ArrayList<Map<String, Object>>();

	public DemandPublishListActivity(){
	}

	/**
	 * The type is also stored in the arguments because onCreateView reads it from there, not from
	 * the field.
	 */
	public DemandPublishListActivity(int type){
		this.type	= type;
		// 类型存入参数，重建时由系统交还
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		type = getArguments().getInt("type");
		SDKInitializer.initialize(getActivity().getApplicationContext());  
		View messageLayout = inflater.inflate(R.layout.activity_demand_list,
				container, false);

		// Dismissed in getDemand.onPostExecute.
		CustomProgress.show(getActivity(), "加载中...", false, null);
		
		SharedPreferences sp = getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE);
		latitude_start = Double.parseDouble(sp.getString("latitude", "0"));
		longitude_start = Double.parseDouble(sp.getString("longitude", "0"));

		tv_no_friend = (TextView) messageLayout.findViewById(R.id.tv_no_friend);
		mListView = (XListView) messageLayout.findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mHandler = new Handler();

		demandAdapter = new DemandAdapter(getActivity(), listData);
		mListView.setAdapter(demandAdapter);
		// Both pull gestures stay off until the first reply decides whether more pages exist.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		new getDemand().execute();
		return messageLayout;
	}

	public void toast(String msg) {
		Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间 
		String str = formatter.format(curDate); 
		mListView.setRefreshTime(str);
	}

	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				page_index	= 1;
				listData.clear();
				listData2.clear();
				demandAdapter.notifyDataSetChanged();
				new getDemand().execute();
				onLoad();
				// Reset inside the same UI-thread runnable, so it is already 0 before the new
				// task's onPostExecute can set it again.
				nojz	= 0;
			}
		}, 2000);
	}

	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				
				if(nojz == 0){

					int n1 = 0;
					// With page_index 2 and list_row 10, ns is 10 and ne is 20, so rows 11 to 20
					// (counting from 1) are appended.
					int ns = (page_index - 1) * list_row;
					int ne = list_row * page_index;

					for (Map<String, Object> map : listData2) {
						n1 = n1 + 1;
						if(n1 > ns && n1 <= ne){
							listData.add(map);
						}
					}

					mListView.setPullRefreshEnable(true);
					// n1 ends as the total size of listData2. With 15 rows on page 2, 15 < 20
					// stops paging. With exactly 20 rows, paging stays on, the next call appends
					// nothing and then sets nojz.
					if (n1 < ne) {
						nojz	= 1;
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}

					demandAdapter.notifyDataSetChanged();
					page_index = page_index + 1;
					onLoad();
				}

			}
		}, 1000);
	}
	
	private class getDemand extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Demand");
			MyConfig.params.put("a", "getDemand");

			MyConfig.params.put("type",type);
			// "user" is always sent as 1.
			MyConfig.params.put("user",1);

			return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");

				if (status.equals("0")) {
					JSONObject jsonObj = new JSONObject(result).getJSONObject("data");
					JSONArray forumlist = jsonObj.getJSONArray("data");
					for (int i = 0; i < forumlist.length(); i++) {
						JSONObject json_forum = (JSONObject) forumlist.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						
						// getString throws JSONException on a missing key, which abandons the
						// whole list and shows the network-failure toast.
						map.put("id",json_forum.getString("id"));
						map.put("uid",json_forum.getString("uid"));
						map.put("name",json_forum.getString("nicename"));
						map.put("before_cover",json_forum.getString("before_cover"));
						map.put("target_cover",json_forum.getString("target_cover"));
						map.put("details",json_forum.getString("details"));
						map.put("avatar",json_forum.getString("avatar"));
						map.put("status",json_forum.getString("status"));
						map.put("pcount",json_forum.getString("pcount"));
						
						// A demand without coordinates is measured from 0,0.
						double latitude_end	= json_forum.optDouble("latitude", 0);
						double longitude_end = json_forum.optDouble("longitude", 0);
						
						LatLng pt_start = new LatLng(latitude_start, longitude_start);
						LatLng pt_end = new LatLng(latitude_end, longitude_end);
						// Baidu's DistanceUtil returns meters: 2500 is shown as "2.50KM" and 320
						// as "320.00M".
						double mapk = DistanceUtil.getDistance(pt_start, pt_end);
						String mapjl = "";
						DecimalFormat df = new DecimalFormat("0.00");
						if(mapk >500){
				            mapjl =  df.format(mapk / 1000) + "KM";
						}else{
				            mapjl =  df.format(mapk) + "M";
						}
						
						// Stored as a boxed Double, so the comparator's cast to Double works.
						map.put("mapk",mapk);
						map.put("map",mapjl);
						listData2.add(map);
					}
					
					// nearest demands first
					Collections.sort(listData2, new Comparator<Map<String, Object>>() {
						public int compare(Map<String, Object> firstMapEntry,
								Map<String, Object> secondMapEntry) {
							double a_start = (Double) firstMapEntry.get("mapk");
							double b_start = (Double) secondMapEntry.get("mapk");
							
							return Double.compare(a_start, b_start);
						}
					});

					// Only the first list_row rows are shown, but n1 counts every row so the
					// checks below know the total.
					int n1 = 0;
					for (Map<String, Object> map : listData2) {
						if(n1 < list_row){
							listData.add(map);
						} 
						n1 = n1 + 1;
					}
					
					mListView.setPullRefreshEnable(true);
					// For example, 7 rows set nojz to 1 and disable load-more, since there is no
					// second page.
					if (n1 < list_row) {
						nojz	= 1;
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}

					demandAdapter.setScxs(1);
					demandAdapter.setDemandAdapter(demandAdapter);
					demandAdapter.notifyDataSetChanged();
					// No rows at all hides the list and shows a message that depends on the type.
					if (page_index == 1 && n1 < 1) {
						mListView.setVisibility(View.GONE);
						if(type == 0){
							tv_no_friend.setText("当前没有未完成需求");
						}else{
							tv_no_friend.setText("当前没有已完成需求");
						}
						tv_no_friend.setVisibility(View.VISIBLE);
					} else {
						mListView.setVisibility(View.VISIBLE);
					}
					// Becomes 2, so the first onLoadMore copies rows 11 to 20.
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

	}
}
