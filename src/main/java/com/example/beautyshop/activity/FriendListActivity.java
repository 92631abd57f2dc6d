/*
 * Fragment that shows one paged friend list fetched from the server. getFriend requests page
 * page_index with list_row rows, appends the entries to listData, which backs FriendAdapter, and
 * then advances the page. A page shorter than list_row sets nojz to 1 and turns off load-more.
 * Pull-to-refresh clears the list and starts again from page 1. Both pull gestures stay off until
 * the first response arrives.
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

import com.example.beautyshop.adapter.FriendAdapter;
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

public class FriendListActivity extends Fragment implements XListView.IXListViewListener {
	private Handler mHandler;
	private XListView mListView;
	private TextView tv_no_friend;
	/**
	 * Page size. It is sent to the server and also used to detect the last page.
	 */
	public int list_row = 10;
	/**
	 * One-based number of the next page to request.
	 */
	public int page_index = 1;
	/**
	 * 0 while more pages may exist, and 1 once a short page has arrived.
	 */
	public int nojz = 0;
	private boolean loading = false;//上一页是否还在加载
	private FriendAdapter friendAdapter;
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	public int type;
	/**
	 * The system uses the no-argument constructor when it recreates the fragment, and the type
	 * then comes from the arguments.
	 */
	public FriendListActivity() {
	}

	public FriendListActivity(int type) { 
		  this.type=type;
		  // 类型存入参数，重建时由系统交还
		  Bundle args = new Bundle();
		  args.putInt("type", type);
		  setArguments(args);
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The type is read from the arguments rather than the field, because the field is lost
		// when the system recreates the fragment.
		type = getArguments().getInt("type");
		View messageLayout = inflater.inflate(R.layout.activity_friend_list,
				container, false);
		// getFriend.onPostExecute dismisses this dialog on every path.
		CustomProgress.show(this.getActivity(), "加载中...", false, null);
		tv_no_friend=(TextView)messageLayout.findViewById(R.id.tv_no_friend);
		mListView = (XListView) messageLayout.findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		friendAdapter = new FriendAdapter(getActivity(),
				listData);
		mListView.setAdapter(friendAdapter);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		new getFriend().execute();
		return messageLayout;
	}

	/**
	 * Stops both pull animations and shows the current time as the last refresh time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);
	}

	public void toast(String text) {
		Toast.makeText(this.getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resets paging and the list before fetching page 1. Clearing nojz lets load-more
				// work again.
				page_index=1;
				listData.clear();
				friendAdapter.notifyDataSetChanged();
				new getFriend().execute();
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
				if (nojz == 0) {
					// Skips the fetch while one is in flight, so the same page_index is not
					// requested twice.
					if(!loading) new getFriend().execute();
					onLoad();
				}
			}
		}, 1000);
	}

	private class getFriend extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Friend");
			MyConfig.params.put("a", "getFriend");
			MyConfig.params.put("type", type);
			MyConfig.params.put("page",page_index);
			MyConfig.params.put("list_row", list_row);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,
					MyConfig.HttpUrl);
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
				String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					// The outer data value is a JSON string, and its own "data" key holds the
					// array of friends.
					JSONArray friendlist = new JSONObject(data).getJSONArray("data");
					for (int i = 0; i < friendlist.length(); i++) {
						JSONObject jsonObj = (JSONObject) friendlist
								.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jsonObj.getString("id"));
						// Type 1 takes the uid from r_uid and any other type takes it from l_uid.
						if(type==1){
							map.put("uid", jsonObj.getString("r_uid"));
						}else{
							map.put("uid", jsonObj.getString("l_uid"));
						}
						map.put("avatar", jsonObj.getString("avatar"));
						map.put("user_nicename",
								jsonObj.getString("user_nicename"));
						map.put("sex", jsonObj.getString("sex"));
						map.put("age", jsonObj.getString("age"));
						map.put("latitude", jsonObj.getString("latitude"));
						map.put("longitude", jsonObj.getString("longitude"));
						map.put("stylist", jsonObj.getString("stylist"));
						listData.add(map);
					}
					mListView.setPullRefreshEnable(true);
					// With list_row 10, a page of 7 sets nojz and turns off load-more. A full page
					// of 10 keeps load-more on, and if the next page comes back empty it sets nojz
					// then.
					if (friendlist.length() < list_row) {
						nojz = 1;
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
					friendAdapter
							.notifyDataSetChanged();
					// Only an empty first page hides the list and shows a message, whose text
					// depends on type.
					if(page_index ==1&&friendlist.length()<1){
						mListView.setVisibility(View.GONE);
						if(type==1){
							tv_no_friend.setText("当前没有我关注的联系人的信息");
						}else{
							tv_no_friend.setText("当前没有关注我的联系人的信息");
						}
						tv_no_friend.setVisibility(View.VISIBLE);
					}
					// The page advances only on status "0", so a failed page is requested again
					// next time.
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
