/*
 * A fragment that shows one category of demands, picked by type, sorted by distance from the
 * user's saved position. On creation, getDemand fetches the whole list for that type once. Its
 * onPostExecute computes each item's distance, sorts everything into listData2 and copies the
 * first page into listData, which backs the adapter. Further pages are then copied out of
 * listData2 locally by onLoadMore, without another request. onRefresh clears both lists and
 * refetches; page_index and nojz carry the paging state between these calls.
 */
package com.example.beautyshop.activity;

import android.content.Context;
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
import com.example.beautyshop.util.XListView.IXListViewListener;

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

public class DemandAcceptListActivity extends Fragment implements IXListViewListener{
	
	private XListView mListView;
	private DemandAdapter demandAdapter;
	
	private Handler mHandler;
	
	/**
	 * list_row is the page size; page_index is the 1-based number of the next page to copy; nojz
	 * becomes 1 once listData2 has no more items left to copy.
	 */
	public int list_row=10;
	public int page_index=1;
	public int nojz=0;
	private TextView tv_no_friend;
	
	/**
	 * listData holds only the rows already shown, while listData2 holds every fetched row in
	 * distance order.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(); 
	private List<Map<String, Object>> listData2 = new ArrayList<Map<String, Object>>(); 
	
	//经纬度
		private double latitude_start;
		/**
		 * The user's saved position, used as the start point of every distance calculation.
		 */
		private double longitude_start;
		
		public int type;

		/**
		 * Leaves the arguments unset, yet onCreateView reads getArguments(), so a fragment made
		 * this way must be given a "type" argument before it is shown.
		 */
		public DemandAcceptListActivity(){
		}

		public DemandAcceptListActivity(int type){
			super();
			this.type=type;
			// 类型存入参数，重建时由系统交还
			Bundle args = new Bundle();
			// Storing type in the arguments Bundle lets onCreateView read it back even when the
			// fragment was rebuilt through the no-argument constructor.
			args.putInt("type", type);
			setArguments(args);
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		type = getArguments().getInt("type");
		
		// The map SDK must be initialised before DistanceUtil is used in onPostExecute.
		SDKInitializer.initialize(getActivity().getApplicationContext());
		
		View messageLayout = inflater.inflate(R.layout.activity_demand_list, container,false);
		
		// The dialog is closed in getDemand.onPostExecute on both the success path and the
		// JSON-failure path.
		CustomProgress.show(this.getActivity(), "加载中...", false, null);

    	//读取经纬度
		SharedPreferences sp=getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		// The coordinates are saved as strings, and a missing value reads as "0". A non-numeric
		// value makes parseDouble throw NumberFormatException.
		latitude_start=Double.parseDouble(sp.getString("latitude","0"));
		longitude_start=Double.parseDouble(sp.getString("longitude","0"));
		
		tv_no_friend=(TextView) messageLayout.findViewById(R.id.tv_no_friend);
		
		
		mListView = (XListView)messageLayout.findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
		demandAdapter=new DemandAdapter(getActivity(),listData);
		
		mListView.setAdapter(demandAdapter);
		
		
		// Both pull gestures stay off until the first response decides whether more pages exist.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		new getDemand().execute();
		
		return messageLayout;
		
	}
	
	public void toast(String text){
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Ends the header and footer animations and stamps the header with the current time. It is
	 * called after refreshes and page loads.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		Date curDate =  new Date(System.currentTimeMillis());//获取当前时间     
		String str = formatter.format(curDate); 
		mListView.setRefreshTime(str);
	}
	@Override
	public void onRefresh() {
		// After a 2 s delay, paging resets to page 1 and the visible list is emptied before the
		// refetch. nojz is cleared so onLoadMore works again.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page_index=1;
				listData.clear();
				listData2.clear();
				demandAdapter.notifyDataSetChanged();
				new getDemand().execute();
				onLoad();
				nojz=0;
			}
		}, 2000);
	}
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once nojz is 1, further pulls do nothing until a refresh resets it.
				if(nojz==0){
					
				
				// Copies items ns+1..ne of listData2 by 1-based count. With 25 items and
				// page_index 2, items 11–20 are added. On page 3 (ns=20, ne=30), items 21–25 are
				// added, and because n1=25<30, loading stops.
				int n1=0;
				int ns=(page_index-1)*list_row;
				int ne=list_row*page_index;
				for(Map<String, Object> map:listData2){
					n1++;
					if(n1>ns&&n1<=ne){
						listData.add(map);
					}
				}
				mListView.setPullRefreshEnable(true);
				if(n1<ne){
					nojz=1;
					mListView.setPullLoadEnable(false);
				}else{
					mListView.setPullLoadEnable(true);
				}
				
				demandAdapter.notifyDataSetChanged();
				// page_index advances only after a page has been copied.
				page_index++;
				onLoad();
				}
			}
		}, 1000);
	}
	
	
	
	
	/**
	 * Requests the demand list and builds, sorts and pages its rows on the UI thread.
	 */
	private class getDemand extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api"); 
			MyConfig.params.put("m", "Demand");
			MyConfig.params.put("a", "getDemand2");
			// The request fields go into the static MyConfig.params map, together with the
			// fragment's type.
			MyConfig.params.put("type", type);
			String json =  HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
					//1.得到json根对象；
					String status=new JSONObject(result).getString("status");
					String info=new JSONObject(result).getString("info");
					// A status of "0" means success. Any other value shows the server's info text,
					// and the lists stay unchanged.
					if(status.equals("0")){
						
						JSONObject data=new JSONObject(result).getJSONObject("data");
						JSONArray forumlist = data.getJSONArray("data");  
					        for (int i = 0; i < forumlist.length(); i++) {  
					            JSONObject jsonObj= (JSONObject)forumlist.opt(i);
					            Map<String,Object> map=new HashMap<String, Object>();  
					            map.put("id",jsonObj.getString("id"));   
					            map.put("uid",jsonObj.getString("uid"));  
					            map.put("name",jsonObj.getString("nicename"));  
					            map.put("before_cover",jsonObj.getString("before_cover"));   
					            map.put("target_cover",jsonObj.getString("target_cover")); 
					            map.put("details",jsonObj.getString("details")); 
					            map.put("avatar",jsonObj.getString("avatar")); 
					            map.put("status",jsonObj.getString("status")); 
					            map.put("pcount",jsonObj.getString("pcount")); 

					            
					         	// A missing latitude or longitude counts as 0.
					         	double latitude_end=jsonObj.optDouble("latitude", 0);
					         	double longitude_end=jsonObj.optDouble("longitude", 0);
					         	 LatLng pt_start = new LatLng(latitude_start, longitude_start);
					         	 LatLng pt_end = new LatLng(latitude_end, longitude_end);
					         	 // The result is in metres. Above 500 it is shown in kilometres
					         	 // with two decimals, for example 1234.5 → "1.23KM"; otherwise
					         	 // 320.456 → "320.46M", and exactly 500 gives "500.00M".
					         	 double mapk= DistanceUtil.getDistance(pt_start, pt_end);
					         	 DecimalFormat df = new DecimalFormat("0.00");

					         	 String mapjl;
					         	 if(mapk>500){
					         		mapjl=df.format(mapk/1000)+"KM";
					         	 }else{
					         		mapjl=df.format(mapk)+"M";
					         	 }
					         	 
					         	 // The raw number is kept under "mapk" so the comparator can sort
					         	 // by it; "map" is only the display text.
					         	 map.put("mapk",mapk);
					         	 map.put("map",mapjl);
		         				 listData2.add(map); 
					            
					        }  
					        
					        // Sorts nearest first. The cast works because mapk was autoboxed to
					        // Double when it was stored.
					        Collections.sort(listData2, new Comparator<Map<String, Object>>() {
						           public int compare(Map<String, Object> firstMapEntry,Map<String, Object> secondMapEntry) {
							          double a_start=(Double) firstMapEntry.get("mapk");
							          double b_start=(Double) secondMapEntry.get("mapk");
							          if(a_start>b_start){
							        	  return 1;
							          }else if(a_start<b_start){
							        	  return -1;
							          }else{
							        	  return 0;
							          }
							      }
							  });  
					        
					        // Copies only the first list_row rows but counts them all, so n1 ends
					        // as the total number fetched.
					        int n1=0;
							for(Map<String, Object> map:listData2){
								if(n1<list_row){
									listData.add(map);
								}
								n1++;
							}
					        mListView.setPullRefreshEnable(true);
							// Fewer than a full page means nothing remains to load, so load-more
							// is switched off.
							if(n1<list_row){
								nojz=1;
								mListView.setPullLoadEnable(false);
							}else{
								mListView.setPullLoadEnable(true);
							}
							
							demandAdapter.notifyDataSetChanged();
					        
							// An empty first response hides the list and shows a message for type
							// 0, 1 or 2. Any other type keeps the layout's default text.
							if(page_index==1&&n1<1){
								mListView.setVisibility(View.GONE);
								if(type==0){
									tv_no_friend.setText("当前没有进行中的需求");
								}else if(type==1){
									tv_no_friend.setText("当前没有未被选中的需求");
								}else if(type==2){
									tv_no_friend.setText("当前没有已被选中的需求");
								}
								tv_no_friend.setVisibility(View.VISIBLE);
							}else{
								mListView.setVisibility(View.VISIBLE);
							}
							
							// After the first page page_index is 2, so the next onLoadMore starts
							// at item 11.
							page_index++;
					}
					else{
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
