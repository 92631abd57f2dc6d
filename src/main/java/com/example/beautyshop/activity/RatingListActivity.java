/*
 * Shows a paged list of ratings fetched from the server in RatingActivity's first tab.
 * onCreateView builds the list with refresh and load-more turned off and starts the first getforum
 * request. Each request posts the page number and page size, parses the reply into maps appended
 * to listData, and then turns the pull gestures on. page_index, nojz and loading are shared
 * between the pull callbacks and the task, so a refresh restarts at page 1 and load-more stops
 * after a short page.
 */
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

import com.example.beautyshop.adapter.RatingAdapter;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.XListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 综合排行榜--评论
 */
public class RatingListActivity extends Fragment implements XListView.IXListViewListener{
	private TextView tv_no_friend;
	private XListView mListView;  
	private Handler mHandler;
	
	public int list_row=10; //每页显示多少条
	public int page_index = 1; //请求第几页
	public int nojz = 0; //分页加载过程中，判断是否还能加载更多，为0可再次加载，为1不可加载
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread. onLoadMore skips
	 * a request while it is true.
	 */
	private boolean loading = false;//上一页是否还在加载
	
	private RatingAdapter ratingAdapter;  
	private List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
	
	private IWXAPI api;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View messageLayout = inflater.inflate(R.layout.activity_friend_list,container,false);
		
		// Every path through onPostExecute dismisses this dialog, whether parsing succeeds or
		// fails.
		CustomProgress.show(getActivity(),"加载中...",false,null);
		api = WXAPIFactory.createWXAPI(getActivity(), "WECHAT_APP_ID", true);
		// 将该app注册到微信
		api.registerApp("WECHAT_APP_ID");
		
		tv_no_friend = (TextView)messageLayout.findViewById(R.id.tv_no_friend);//无评论数据
		mListView = (XListView)messageLayout.findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		
		ratingAdapter = new RatingAdapter(getActivity(),listData);  
		mListView.setAdapter(ratingAdapter);
		mListView.setPullLoadEnable(false);//先不加载更多
		mListView.setPullRefreshEnable(false);//先不下拉刷新	
		//请求评论排行数据
		new getforum().execute();
		
		return messageLayout;
	}
	
	/**
	 * 信息提示
	 * @param text
	 */
	public void toast(String text){
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 加载更多和下拉刷新后对数据及UI的重新加载
	 */
	private void onLoad(){
		// Both spinners are stopped at once because this runs right after a request is started,
		// not after it finishes, so the spinner ends before the data arrives.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date curDate = new Date(System.currentTimeMillis());  
		String refreshTime = formatter.format(curDate);  
		mListView.setRefreshTime(refreshTime);
	}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {  
            @Override
            public void run() {
            	// The reset runs inside the posted Runnable on the main thread. The new task's
            	// onPostExecute can therefore only run after nojz is set back to 0 below, and it
            	// may set nojz to 1 again for a short page.
            	page_index = 1;
            	listData.clear();
            	ratingAdapter.notifyDataSetChanged();
            	//请求评论排行数据
        		new getforum().execute();
            	onLoad();
				nojz = 0;
            }  
        }, 2000);
	}
	
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {  
            @Override
            public void run() {
            	// nojz 1 means the last page was short. The loading check keeps two tasks from
            	// fetching and appending the same page.
            	if(nojz == 0){
            		if(!loading) new getforum().execute();
                	onLoad();
            	}            	
            }  
        }, 1000); 
	}
	
	private class getforum extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "getForum");
			MyConfig.params.put("type", "4"); //类型
			// All values go into the shared static MyConfig.params map, which the publishing tasks
			// also fill with their own keys.
			MyConfig.params.put("page", page_index);
			MyConfig.params.put("list_row", list_row);
						
			return HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
		}
		
		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected void onPostExecute(String result) {
			loading = false;
			//对从服务器获取的数据进行解析
			try {
				// A reply that is not JSON, or that lacks status or info, throws JSONException and
				// ends in the network-failure toast.
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				JSONObject data = new JSONObject(result).optJSONObject("data");
				//返回标志，0为正常返回
				if(status.equals("0")){
					JSONArray forumlist = data.getJSONArray("data");
					for (int i = 0; i < forumlist.length(); i++ ) {
						JSONObject jsonObj = (JSONObject)forumlist.opt(i);
						
						HashMap<String,Object> map = new HashMap<String,Object>();
						// getString throws if any of these keys is missing, which abandons the
						// rest of the page. Maps already added stay in listData, and page_index is
						// not advanced.
						map.put("id", jsonObj.getString("id"));
						map.put("uid", jsonObj.getString("uid"));
						map.put("age", jsonObj.getString("age"));
						map.put("sex", jsonObj.getString("sex"));
						map.put("content", jsonObj.getString("content"));
						map.put("time", jsonObj.getString("time"));
						map.put("vote", jsonObj.getString("vote"));
						map.put("comments", jsonObj.getString("comments"));
						map.put("images", jsonObj.getString("images"));
						map.put("user_nicename", jsonObj.getString("user_nicename"));
						map.put("avatar", jsonObj.getString("avatar"));
						map.put("latitude", jsonObj.getString("latitude"));
						map.put("longitude", jsonObj.getString("longitude"));
						map.put("stylist", jsonObj.getString("stylist"));//发型师
						map.put("count", jsonObj.getString("count"));
						
						listData.add(map);
					}
					
					mListView.setPullRefreshEnable(true);//可下拉刷新
					// Example: with list_row 10, a page of 7 items sets nojz to 1 and hides
					// load-more. A page of exactly 10 keeps load-more on, even if the next page
					// turns out empty.
					if(forumlist.length() < list_row){//如果筛选的数据不足每页显示的条数就不能加载更多
						nojz = 1;
						mListView.setPullLoadEnable(false);//不可以加载更多							
					}else{
						mListView.setPullLoadEnable(true);//可以加载更多
					}
					
					boolean installed = api.isWXAppInstalled();
					if(!installed){//未安装微信朋友圈分享功能不可用
						// The adapter flag sfaz is set to 1 only when WeChat is installed, before
						// the list is redrawn.
						ratingAdapter.sfaz = 0;
					}else{
						ratingAdapter.sfaz = 1;
					}
					
					ratingAdapter.notifyDataSetChanged();
					
					if(page_index == 1 && forumlist.length() < 1){//第一次加载，并且数据条数小于1，不显示mListView,显示“当前没有综合造型的信息”
						mListView.setVisibility(View.GONE);
						tv_no_friend.setText("当前没有综合造型的信息");
						tv_no_friend.setVisibility(View.VISIBLE);
					}
					
					// page_index advances only after a status of 0, so a failed reply lets the
					// next load-more ask for the same page again.
					page_index = page_index + 1;
				}else{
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
