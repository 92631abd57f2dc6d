package com.example.beautyshop.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.adapter.MyRatingAdapter;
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

public class MyRatingListActivity extends Fragment implements XListView.IXListViewListener{
	private TextView tv_no_friend;
	private XListView mListView;
	private Handler mHandler;
	private MyRatingAdapter myRatingAdapter;
	/**
	 * Rows per page. A page with fewer rows than this is treated as the last one.
	 */
	public int list_row = 10;
	/**
	 * Next page to request, 1-based. It only advances after a successful response.
	 */
	public int page_index = 1;
	public int nojz = 0;    //0 while more pages can be loaded
	private boolean loading = false;//上一页是否还在加载
	private List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View messageLayout = inflater.inflate(R.layout.activity_friend_list,container, false);
		// The dialog is dismissed in onPostExecute, both on success and on a JSON failure.
		CustomProgress.show(getActivity(), "加载中...", false, null);
		tv_no_friend = (TextView) messageLayout.findViewById(R.id.tv_no_friend);
		mListView = (XListView)messageLayout.findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		myRatingAdapter = new MyRatingAdapter(getActivity(), listData);
		mListView.setAdapter(myRatingAdapter);
		// Both pull gestures stay off until the first page arrives.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		new getforum().execute();
		return messageLayout;
	}
	
	private void onLoad() {		
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
	    Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
	    String str = formatter.format(curDate);        
		mListView.setRefreshTime(str);
	}

	public void toast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The page is reset and the list cleared before the fetch, so page 1 replaces the
				// old rows instead of being appended.
				page_index = 1;
    			listData.clear();			
    			myRatingAdapter.notifyDataSetChanged();
				new getforum().execute();
				onLoad();
				nojz = 0;
			}
		}, 1000);

	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Loading is skipped after the last page, or while a request is still in flight,
				// so the same page is not fetched twice.
				if (nojz == 0) {	
					if(!loading) new getforum().execute();					
					onLoad();				
				}
			}
		}, 1000);
	}
	
	private class getforum extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Forum");
			myConfig.params.put("a", "getMyForum");
			myConfig.params.put("page", page_index);
			myConfig.params.put("list_row", list_row);
			String json = HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			return json;
		}
		
		@Override
		protected void onPreExecute() {
			// This runs on the main thread before the request, so onLoadMore sees the flag right
			// away.
			loading = true;
		}

		@Override
		protected void onPostExecute(String result) {
			loading = false;
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				if (status.equals("0")) {
				    // The rows are nested two levels down, under data.data.
				    JSONArray forumlist = new JSONObject(result).getJSONObject("data").getJSONArray("data");					   
				    for(int i=0;i<forumlist.length();i++){
				    	JSONObject jsonObj = (JSONObject)forumlist.opt(i);
				    	Map<String, Object> map = new HashMap<String, Object>();
				    	map.put("id", jsonObj.getString("id"));
				    	map.put("uid", jsonObj.getString("uid"));
				    	map.put("content", jsonObj.getString("content"));
				    	map.put("time", jsonObj.getString("time"));
				    	map.put("vote", jsonObj.getString("vote"));
				    	map.put("comments", jsonObj.getString("comments"));
				    	map.put("images", jsonObj.getString("images"));
				    	map.put("latitude", jsonObj.getString("latitude"));
				    	map.put("longitude", jsonObj.getString("longitude"));
				    	listData.add(map);
				    }	
				    mListView.setPullRefreshEnable(true);
				    // A short page ends paging. For example, 7 rows with list_row 10 sets nojz to
				    // 1 and turns load-more off.
				    if (forumlist.length() < list_row) {
    					nojz = 1;
    					mListView.setPullLoadEnable(false);
    				} else {
    					mListView.setPullLoadEnable(true);
    				}
				    myRatingAdapter.notifyDataSetChanged();
				    // An empty first page swaps the list for the "no entries" text.
				    if(page_index == 1){
						  if(forumlist.length()<1)
						  {
							  mListView.setVisibility(View.GONE);
							  tv_no_friend.setText("当前没有我造型的信息");
							  tv_no_friend.setVisibility(View.VISIBLE);
						   }						  
					}				
				    page_index++;								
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
