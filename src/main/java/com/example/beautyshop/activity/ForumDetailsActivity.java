/*
 * Shows one forum post with its author, text and image grid, lists its comments page by page
 * beneath it, and lets the user post a comment. onCreate starts one AsyncTask for the post and one
 * for the first comment page. Each task posts form fields through HttpUtil to MyConfig.HttpUrl and
 * treats a JSON "status" of "0" as success. The reply target is kept as text in two TextViews,
 * which the comment adapter is given and the send button parses back into integers. Scrolling to
 * the bottom loads the next page until a short page sets nojz, and a successful send reloads from
 * page one.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.adapter.AllListView;
import com.example.beautyshop.adapter.ForumCommentsAdapter;
import com.example.beautyshop.adapter.MyGridAdapter;
import com.example.beautyshop.facedemo.FaceRelativeLayout;
import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back button, send button, avatar and post area, and as
 * the touch listener of the scroll view that drives comment paging.
 */
public class ForumDetailsActivity extends Activity implements OnClickListener,OnTouchListener{
	
	private RelativeLayout btn_back;//返回按钮
	private NoScrollGridView gridView;
	private CircleImageView icon_forum;
	private TextView tv_forum_name,txt_forum_time,txt_forum_content,txt_forum_uid_to,txt_forum_last_id;
	private LinearLayout lyaout_grade_forum;
	private AllListView mListView;
	private ScrollView scrollView;
	private ForumCommentsAdapter forumCommentsAdapter;
	private Context mContext;
	/**
	 * Image URLs of the post; stays null when the post's images string is empty, which leads to
	 * the grid being hidden.
	 */
	private String[] imgurl = null;
	private ImageButton btn_face;
	private EditText mEditTextContent; 
	private Button mBtnSend;
	/**
	 * Logged-in user's id from the "user" preferences, or an empty string when absent; compared
	 * with the post author's id to decide whether the avatar becomes clickable.
	 */
	private String uid2;
	private String avatar;
	/**
	 * Post author's user id as text, filled by getForumDetails; it is the default reply target
	 * written into txt_forum_uid_to and the id passed to the profile screen.
	 */
	private String hfid;
	/**
	 * Next comment page to request: starts at 1, grows by one after each successful page, and goes
	 * back to 1 after a comment is posted.
	 */
	private int page_index = 1;
	private int list_row = 10;
	/**
	 * Becomes 1 once a page returns fewer than list_row comments, which stops further
	 * bottom-of-scroll loads; reset to 0 after posting.
	 */
	private int nojz = 0;
	private boolean loading = false;//评论列表是否正在加载
	private int fid;//帖子id
	/**
	 * Sent with both comment requests and passed to the adapter; stays 1 in this class.
	 */
	private int type = 1;
	private String content;//评论的内容
	private int uid_to;//回复用户的id
	private int last_id;//上一个回复id
	/**
	 * One map per comment, appended page by page; the adapter is built on this list, so every
	 * change is followed by notifyDataSetChanged.
	 */
	private List<Map<String,Object>> listData = new ArrayList<Map<String, Object>>();
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_details);
		// This dialog is closed when the getComments reply is handled, not by the post-details
		// task.
		CustomProgress.show(this, "加载中...", false, null);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mContext = this;
		initView();
		
		// A missing extra gives post id 0, which is still sent in every request.
		fid = getIntent().getIntExtra("id", 0);
		SharedPreferences sharedPreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		uid2 = sharedPreferences.getString("id", "");
		
		// The details task fills the header, hfid and images; the comments task fills the list and
		// closes the loading dialog.
		new getForumDetails().execute();
		new getComments().execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open emoji panel: when hideFaceView returns true the key is
			// consumed and the activity stays open.
			if (((FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout))
					.hideFaceView()) {// 隐藏表情选择框
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initView(){
		
		lyaout_grade_forum = (LinearLayout) findViewById(R.id.lyaout_grade_forum);
		lyaout_grade_forum.setOnClickListener(this);
		
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		tv_forum_name = (TextView) findViewById(R.id.tv_forum_name);
		txt_forum_time = (TextView) findViewById(R.id.txt_forum_time);
		txt_forum_content = (TextView) findViewById(R.id.txt_forum_content);
		icon_forum = (CircleImageView) findViewById(R.id.icon_forum);
		gridView = (NoScrollGridView) findViewById(R.id.gridView);
		txt_forum_uid_to = (TextView) findViewById(R.id.txt_forum_uid_to);
		txt_forum_last_id = (TextView) findViewById(R.id.txt_forum_last_id);
		
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		// Gaining focus hides the emoji panel so it and the keyboard are not shown together;
		// losing focus hides the keyboard.
		mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {  
	        @Override  
	        public void onFocusChange(View v, boolean hasFocus) {  
	    		InputMethodManager imm = (InputMethodManager)  
	    				mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
	            if(hasFocus){  
	            	((FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout)).hideFaceView();
	            }else{  
	        		imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
	            }  
	        }  
	    });
		
		mListView=(AllListView) findViewById(R.id.xListView);
		// The adapter is built before any comment arrives; the reply-target views and input field
		// are handed to it later in getComments.
		forumCommentsAdapter = new ForumCommentsAdapter(this,listData,type);
		mListView.setAdapter(forumCommentsAdapter);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Touches on the scroll view are watched only to detect reaching the bottom; see onTouch.
		scrollView.setOnTouchListener(this);
	}
	
	/**
	 * Called only when the author is not the logged-in user, so tapping one's own avatar does
	 * nothing.
	 */
	private void init_icon_forum(){
		icon_forum.setOnClickListener(this);
	}
	
	/**
	 * Restores the reply target to the post author with previous reply id "0" and empties the
	 * input, replacing whatever reply target was set before the send.
	 */
	private void initCommentsView(){
		txt_forum_uid_to.setText(hfid);
		txt_forum_last_id.setText("0");
		mEditTextContent.setHint("");
		mEditTextContent.setText("");
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		// Tapping the post area hides the emoji panel and toggles the soft keyboard.
		case R.id.lyaout_grade_forum:
			((FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout)).hideFaceView();
			InputMethodManager imm = (InputMethodManager)  
			mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.icon_forum:
			intent.setClass(this, OtherInfoActivity.class);
			// This click listener exists only after the post details loaded, so hfid is set by
			// then.
			intent.putExtra("id", Integer.parseInt(hfid));
			startActivity(intent);
			break;
		case R.id.btn_send:
			content = mEditTextContent.getText().toString();
			content = content.trim();
			// Input is trimmed first, so text such as "   " becomes "" and only shows a toast.
			if(content.equals("")){
				toast("请填写内容");
			}else{
				// The recipient and previous reply id are read from the two reply-target
				// TextViews; both must hold integer text for parseInt.
				uid_to = Integer.parseInt(txt_forum_uid_to.getText().toString());
				last_id = Integer.parseInt(txt_forum_last_id.getText().toString());
				// This dialog is closed when the pursueComment reply is handled.
				CustomProgress.show(this, "发送中...", false, null);
				new pursueComment().execute();
			}
			break;
		default:
			break;
		}
	}
	public void toast(String c){
		Toast.makeText(this, c, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开图片查看器
	 * 
	 * @param position
	 * @param urls
	 */
	private void imageBrower(int position, String[] urls) {
		// The pager receives every URL plus the tapped index, so it opens at that picture and can
		// move to the others.
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) { 
		case MotionEvent.ACTION_UP: 
			// The bottom check runs only when a finger lifts, so a fling that reaches the bottom
			// after release loads nothing until the next touch ends.
			doOnBorderListener();
			break; 
		default: 
			break; 
		} 
		// Returning false leaves the event to the ScrollView, so normal scrolling keeps working.
		return false;
	}

	private void doOnBorderListener() {
		if (scrollView != null) {
			// 底部
			if (scrollView.getChildAt(0).getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight()) {
				// loading blocks a second request while one is in flight; nojz stops requests
				// after the last page.
				if(nojz == 0 && !loading){
					new getComments().execute();
				}
			}
		}
	}
	
	/**
	 * Fetches page page_index of comments for post fid, list_row per page, and appends them to
	 * listData.
	 */
	private class getComments extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "ForumComments");
			MyConfig.params.put("a", "getcomments");
			MyConfig.params.put("fid", fid);
			MyConfig.params.put("type", type);
			MyConfig.params.put("page", page_index);
			MyConfig.params.put("list_row", list_row);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the request; cleared first thing in onPostExecute,
			// whatever the reply holds.
			loading = true;
		}

		@Override
		protected void onPostExecute(String result) {
			loading = false;
			try {
				
				// status, info and data must all be present, or the JSONException handler closes
				// the dialog and shows a toast.
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				
				if (status.equals("0")) {
					
					JSONArray forumlist = new JSONObject(result).getJSONArray("data");
					for (int i = 0; i < forumlist.length(); i++) {
						JSONObject jsonObj = (JSONObject) forumlist.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jsonObj.getString("id"));// 留言id
						map.put("uid", jsonObj.getString("uid")); // 留言用户
						map.put("fid", jsonObj.getString("fid")); // 帖子id
						map.put("content", jsonObj.getString("content")); // 内容
						map.put("time", jsonObj.getString("time"));// 发布时间
						map.put("status", jsonObj.getString("status"));// 留言状态
						map.put("uid_to", jsonObj.getString("uid_to"));// 回复用户的id
						map.put("last_id", jsonObj.getString("last_id"));// 上一个回复id
						map.put("user_nicename", jsonObj.getString("user_nicename")); // 用户昵称
						map.put("to_nicename", jsonObj.getString("to_nicename"));// 回复用户昵称
						map.put("avatar",jsonObj.getString("avatar"));// 用户头像
						map.put("stylist",jsonObj.getString("stylist"));// 用户是否为造型师
						map.put("to_stylist",jsonObj.getString("to_stylist"));// 被回复的用户是否为造型师
						listData.add(map);
					}
					
					// A short page, e.g. 7 rows against list_row 10, marks the end; an exactly
					// full final page leaves nojz at 0, so one more request is made.
					if(forumlist.length() < list_row){
						//如果没有下一页数据，禁止再继续加载
						nojz = 1;
					}
					
					// Hands the adapter the emoji layout, both reply-target views and the input
					// field; these setters run again on every successful page.
					forumCommentsAdapter.setFacelayout((FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout));
					forumCommentsAdapter.setTv_last_id(txt_forum_last_id);
					forumCommentsAdapter.setTv_uid_to(txt_forum_uid_to);
					forumCommentsAdapter.setEd_content(mEditTextContent);
					forumCommentsAdapter.notifyDataSetChanged();
					
					// Advanced only on success, so a failed page is requested again on the next
					// load.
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
	
	/**
	 * Fetches post fid and fills the author name, time, text, avatar, reply target and image grid.
	 */
	private class getForumDetails extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "getForumDetails");
			MyConfig.params.put("id", fid);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				
				if (status.equals("0")) {
					
					String id = new JSONObject(data).getString("id");
					avatar = new JSONObject(data).getString("avatar");
					String time = new JSONObject(data).getString("time");
					String content = new JSONObject(data).getString("content");
					String user_nicename = new JSONObject(data).getString("user_nicename");
					String stylist = new JSONObject(data).getString("stylist");
					// The author's id becomes the default reply target shown in txt_forum_uid_to.
					hfid = new JSONObject(data).getString("uid");
					
					txt_forum_uid_to.setText(hfid);
					
					// A stylist value of "1" adds a label before the nickname.
					if (stylist.equals("1")){
						tv_forum_name.setText("造型师-"+user_nicename);
					}else{
						tv_forum_name.setText(user_nicename);
					}
					
					// Compared as strings, so an empty uid2 never matches and the avatar stays
					// clickable.
					if(!hfid.equals(uid2)){
						init_icon_forum();
					}
					
					txt_forum_time.setText(time);
					txt_forum_content.setText(content);
					ImageLoader.getInstance().displayImage(avatar, icon_forum);
					
					String images = new JSONObject(data).getString("images");
					// An empty images string skips parsing and leaves imgurl null; otherwise it
					// must be JSON array text of URL strings.
					if(!images.equals("")){
						JSONArray jimg = new JSONArray(images);
						int imgcount = jimg.length();
						imgurl = new String[imgcount];
						for(int k = 0;k<imgcount;k++){
							String imgstr = (String) jimg.opt(k);
							imgurl[k] = imgstr;
						}
					}
					
					// An empty array also hides the grid, just like a null imgurl.
					if(imgurl!=null && imgurl.length>0){
						gridView.setVisibility(View.VISIBLE);
						gridView.setAdapter(new MyGridAdapter(imgurl,mContext));
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								imageBrower(position, imgurl);
							}
						});

					}else{
						gridView.setVisibility(View.GONE);
					}
					
					
				} else {
					toast(info);
				}
			} catch (JSONException e) {
				// Parse errors here are only logged, with no toast and no dialog change.
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	};
	
	/**
	 * Sends content as a comment on post fid, addressed by uid_to and last_id, then reloads the
	 * comments from page 1.
	 */
	private class pursueComment extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "ForumComments");
			MyConfig.params.put("a", "pursueComment");
			MyConfig.params.put("fid", fid);
			MyConfig.params.put("type", type);
			MyConfig.params.put("last_id", last_id);
			MyConfig.params.put("content", content);
			MyConfig.params.put("uid_to", uid_to);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				
				if (status.equals("0")) {
					
					// Resets the reply target and clears the input before the reload.
					initCommentsView();
					
					toast("评论成功");
					
					// Page and list are reset before the new getComments starts, so the reloaded
					// page 1 replaces the old comments instead of being appended.
					page_index = 1;
					listData.clear();
					forumCommentsAdapter.notifyDataSetChanged();
					
					new getComments().execute();

					// nojz is cleared after execute, but the task's result is applied later on the
					// UI thread, so a short first page still sets it back to 1.
					nojz = 0;
					FaceRelativeLayout FaceLayout = ((FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout));
					FaceLayout.hideFaceView();
					// Clearing focus makes the focus listener hide the keyboard.
					mEditTextContent.clearFocus();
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
