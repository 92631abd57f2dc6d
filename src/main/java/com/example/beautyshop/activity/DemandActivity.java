/*
 * An activity listing demands sorted by distance from the user's saved position, switchable
 * between all demands (type 1) and unfinished ones (type 0). getDemand2 fetches the full list for
 * the current type. Its onPostExecute computes distances, sorts into listData2 and copies the
 * first page into listData for the adapter. onLoadMore then pages further from listData2 locally.
 * A full reload clears both lists, resets page_index and nojz, and refetches. Reloads come from
 * the sort dialog's myall and mynofinish listeners, from pull-to-refresh, or from a 1011 result
 * from DemandDeliverActivity.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.adapter.DemandAdapter;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.SortProgress;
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

public class DemandActivity extends Activity implements OnClickListener,IXListViewListener {
	
	private Context mContext;
	
	private RelativeLayout demand_fbxq;
	
	private XListView mListView;
	private DemandAdapter demandAdapter;
	private TextView tv_no_friend;
	
	private Handler mHandler;
	
	/**
	 * Paging state matching listData2: page size, next 1-based page and the no-more-items flag.
	 */
	public int list_row=10;
	public int page_index=1;
	public int nojz=0;
	
	/**
	 * 1 fetches all demands and 0 fetches unfinished ones; getDemand2 turns this into the
	 * request's "type" field.
	 */
	public int type=1;
	
	private RelativeLayout btn_back;
	private Button btn_demand_fbxq;
	private TextView txt_finish;
	
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(); 
	private List<Map<String, Object>> listData2 = new ArrayList<Map<String, Object>>(); 
	
	//经纬度
	private double latitude_start;
	/**
	 * The start point for every distance, read once in onCreate from the "user" preferences.
	 */
	private double longitude_start;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK must be ready before DistanceUtil runs in onPostExecute.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_demand);
		this.mContext = this;
		
		CustomProgress.show(this, "加载中...", false, null);

		initView();
		
		//读取经纬度
    	SharedPreferences sp=getSharedPreferences("user", Context.MODE_PRIVATE);
    	// Missing values fall back to "0". A non-numeric string throws NumberFormatException here.
    	latitude_start=Double.parseDouble(sp.getString("latitude","0"));
    	longitude_start=Double.parseDouble(sp.getString("longitude","0"));
		
		// initView must run before this, because onPostExecute writes to mListView, demandAdapter,
		// tv_no_friend and demand_fbxq.
		new getDemand2().execute();
		
	}
	private void initView() {
		
		txt_finish=(TextView) findViewById(R.id.txt_finish);
		txt_finish.setOnClickListener(this);
		
		// This layout is made visible only once a response has been handled.
		demand_fbxq=(RelativeLayout) findViewById(R.id.layout_demand_fbxq);
		
		btn_back=(RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		btn_demand_fbxq=(Button) findViewById(R.id.btn_demand_fbxq);
		btn_demand_fbxq.setOnClickListener(this);

		tv_no_friend=(TextView) findViewById(R.id.tv_no_friend);
		
		mListView = (XListView)findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
		demandAdapter=new DemandAdapter(this,listData);
		
		mListView.setAdapter(demandAdapter);
		
		
		// Pull gestures stay off until the first response shows whether more than one page exists.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
	
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		 // Only resultCode is checked, so any returned result coded 1011 forces a full reload with
		 // the "all" filter.
		 if(resultCode == 1011){

			CustomProgress.show(mContext, "加载中...", false, null);
			 tv_no_friend.setVisibility(View.GONE);
				type=1;
				page_index=1;
				listData.clear();
				listData2.clear();
				new getDemand2().execute();
				onLoad();
				nojz=0;

		 }
	}
	

	@Override
	public void onClick(View v) {
		Intent myIntent=new Intent(); 		   
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.txt_finish:
			// Opens the sort dialog and registers the two filter listeners. Each listener closes
			// the dialog itself.
			SortProgress.show(this);
			SortProgress.mynofinish(new DemandActivity.mynofinish());
			SortProgress.myall(new DemandActivity.myall());
			break;
		case R.id.btn_demand_fbxq:
			myIntent.setClass(DemandActivity.this, DemandDeliverActivity.class);
			// Launches the publish screen for a result, so a 1011 reply triggers the reload in
			// onActivityResult.
			startActivityForResult(myIntent,1010);
			break;
			
		}
	}
	
	 public void toast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Closes the header and footer animations and records the current time as the refresh time.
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
		// Waits 2 s, then starts from page 1 with both lists emptied and the adapter notified
		// before the request goes out.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page_index=1;
				listData.clear();
				listData2.clear();
				demandAdapter.notifyDataSetChanged();
				new getDemand2().execute();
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
				// nojz is 1 once every fetched row is shown, and it is reset only by a full
				// reload.
				if(nojz==0){
					
				
				int n1=0;
				// Items ns+1..ne by 1-based position. With 12 fetched rows and page_index 2, items
				// 11–12 are added; since n1=12<20, load-more is turned off.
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
				page_index++;
				onLoad();
				}
			}
		}, 1000);
	}
	
	
	
	
	/**
	 * Fetches the demand list for the current type. Its onPostExecute rebuilds the paging state on
	 * the UI thread.
	 */
	private class getDemand2 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api"); 
			MyConfig.params.put("m", "Demand");
			MyConfig.params.put("a", "getDemand");
			// The request always sends an empty "user". "type" is empty for the all filter (type
			// 1) and "0" otherwise.
			MyConfig.params.put("user", "");
			if(type==1){
				MyConfig.params.put("type", "");    
			}else{
				MyConfig.params.put("type", "0");  
			}
			String json =  HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
					//1.得到json根对象；
					String status=new JSONObject(result).getString("status");
					String info=new JSONObject(result).getString("info");
					// Any status other than "0" is treated as needing a login: the login screen is
					// started and the process exits.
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

					            
					         	double latitude_end=jsonObj.optDouble("latitude", 0);
					         	double longitude_end=jsonObj.optDouble("longitude", 0);
					         	 LatLng pt_start = new LatLng(latitude_start, longitude_start);
					         	 LatLng pt_end = new LatLng(latitude_end, longitude_end);
					         	 double mapk= DistanceUtil.getDistance(pt_start, pt_end);
					         	 DecimalFormat df = new DecimalFormat("0.00");

					         	 String mapjl;
					         	 // The distance is in metres. Above 500 it is formatted in
					         	 // kilometres, for example 2500 → "2.50KM"; otherwise 87.4 →
					         	 // "87.40M".
					         	 if(mapk>500){
					         		mapjl=df.format(mapk/1000)+"KM";
					         	 }else{
					         		mapjl=df.format(mapk)+"M";
					         	 }
					         	 
					         	 map.put("mapk",mapk);
					         	 map.put("map",mapjl);
		         				 listData2.add(map); 
					            
					        }  
					        
					        // Orders rows nearest first using the boxed "mapk" value saved with
					        // each row.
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
					        
					        // Adds up to list_row rows to the visible list while n1 counts every
					        // fetched row.
					        int n1=0;
							for(Map<String, Object> map:listData2){
								if(n1<list_row){
									listData.add(map);
								}
								n1++;
							}
					        mListView.setPullRefreshEnable(true);
							// A short first batch means there are no later pages, so nojz is set
							// and load-more stays off.
							if(n1<list_row){
								nojz=1;
								mListView.setPullLoadEnable(false);
							}else{
								mListView.setPullLoadEnable(true);
							}
							
							demandAdapter.notifyDataSetChanged();
					        
							// Shows the empty-state text only when the first page came back empty.
							// Otherwise it makes sure the list is shown again after an earlier
							// empty result.
							if(page_index==1&&n1<1){
								mListView.setVisibility(View.GONE);
								tv_no_friend.setVisibility(View.VISIBLE);
							}else{
								mListView.setVisibility(View.VISIBLE);
								tv_no_friend.setVisibility(View.GONE);
							}
							
							// Moves to page 2, which is where onLoadMore resumes.
							page_index++;
					}
					else{
						// System.exit ends the whole process right after startActivity, so the
						// login screen is not guaranteed to appear.
						Intent myIntent = new Intent();
						myIntent.setClass(DemandActivity.this, LoginActivity.class);
						startActivity(myIntent);
						System.exit(0);
					}
					
					// Reached on both status branches. After a JSONException the layout keeps its
					// earlier visibility.
					demand_fbxq.setVisibility(View.VISIBLE);
			      CustomProgress.dialogcancel();
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			
			super.onPostExecute(result);
		}

}
	/**
	 * Switches to the all filter. It reloads only when the filter actually changes, so choosing
	 * the current one just closes the dialog.
	 */
	public class myall implements OnClickListener{
		@Override
		public void onClick(View v) {
			SortProgress.dialogcancel();
			if(type!=1){
				CustomProgress.show(mContext, "加载中...", false, null);
				type=1;
				page_index=1;
				listData.clear();
				listData2.clear();
				new getDemand2().execute();
				onLoad();
				nojz=0;
			}
		}
	}
	/**
	 * Switches to the unfinished filter (type 0). A reload happens only when the type was
	 * different, mirroring myall.
	 */
	public class mynofinish implements OnClickListener{
		@Override
		public void onClick(View v) {
			SortProgress.dialogcancel();
			if(type!=0){
				CustomProgress.show(mContext, "加载中...", false, null);
				type=0;
				page_index=1;
				listData.clear();
				listData2.clear();
				new getDemand2().execute();
				onLoad();
				nojz=0;
			}
		}
	}

}
