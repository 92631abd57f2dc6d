/*
 * Loads one forum post, whose id comes from the "id" intent extra, and shows its author, text,
 * images, likers and paged comments; it lets the logged-in user comment, like or unlike, share the
 * images or delete their own post. onCreate starts getForumDetails, and only its onPostExecute
 * inflates the layout, fills the views, caches the images to external storage and then starts
 * getComments and getVote. Every request is built in the static MyConfig.params map and posted
 * with HttpUtil. The reply target lives in two hidden text views that onClick reads when sending.
 * Touch-up on the scroll view pages in further comments, gated by nojz and loading.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.adapter.AllListView;
import com.example.beautyshop.adapter.ForumCommentsAdapter;
import com.example.beautyshop.adapter.MyGridAdapter;
import com.example.beautyshop.adapter.MyHeadGridAdapter;
import com.example.beautyshop.facedemo.FaceRelativeLayout;
import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.ConfirmProgress;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.ShareProgress;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingDetailsActivity extends Activity implements OnClickListener, OnTouchListener {
	/**
	 * The next comment page getComments asks for. It starts at 1, goes up by one after each
	 * successful page, and is reset to 1 after a comment is posted.
	 */
	private int page_index = 1;
	/**
	 * Page size sent to the server; a page with fewer rows than this sets nojz to 1.
	 */
	private int list_row = 10;
	private RelativeLayout btn_back;//返回按钮
	private NoScrollGridView gridView;//得到控件
	private NoScrollGridView gridView2;//得到控件
	private TextView tv_forum_name;//评论者用户名
	/**
	 * Hidden holder for the reply target's user id; btn_send parses its text with
	 * Integer.parseInt, so it must always hold digits.
	 */
	private TextView txt_forum_uid_to;//这条评论者的id
	/**
	 * Hidden holder for the id of the comment being answered; "0" is written whenever the target
	 * is reset to the post author.
	 */
	private TextView txt_forum_last_id;//这条评论者的评论id  
	private TextView txt_forum_time;//评论时间
	private TextView txt_forum_content;// 评论内容
	private CircleImageView icon_forum;// 头像
	/**
	 * Set only when the post has a non-empty images array; while null, the image grid is hidden.
	 */
	private String[] imgurl = null;//图片url
	private String[] imgurl2 = null;
	private ForumCommentsAdapter forumCommentsAdapter;
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	/**
	 * Likers shown in gridView2, each a map with "id" and "url" (avatar); addVote edits it in
	 * place.
	 */
	private List<Map<String, String>> listData3 = new ArrayList<Map<String, String>>();
	private String avatar, avatar2;// 文章头像,登陆用户头像
	private Button btn_dsyx,btn_pls,btn_zan,btn_delete;// 分享,评论,点赞,删除按钮
	private RelativeLayout layout_sfxsz,lyaout_grade_forum;// 点赞隐藏布局,主文章布局
	private AllListView mListView;//评论列表
	private int zans=0,pls=0;//获赞数量,评论数量
	private EditText mEditTextContent;//评论输入框
	private Button mBtnSend;//发送编辑内容
    private ImageButton btn_face;// 表情按钮   
    private int nojz = 0;// 是否结束加载，0表示否,1表示数据已经全部加载完毕,没有更多数据
    private boolean loading = false;// 评论列表是否正在加载
	/**
	 * type stays 4 and is sent with the comment, comment list and vote requests.
	 */
	private int fid,last_id,uid_to,type=4;// 文章id,最后评论ID,评论对象,类型
	/**
	 * hfid stays "0" until the details arrive, then holds the author's uid, which is the default
	 * reply target and the profile opened by the avatar.
	 */
	private String hfid = "0",content,uid2;// 文章作者id,内容,登陆用户id
	private ScrollView scrollView;// 滚动窗口
	private Context mContext;
	private IWXAPI  api;//分享接口
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens, even though the layout holds an
		// input box.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		// On the success path this spinner stays up until getComments' onPostExecute dismisses it,
		// because getForumDetails starts that task without closing it.
		CustomProgress.show(this, "加载中...", false, null);// 加载转圈
		api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID", true); //微信appId
		api.registerApp("YOUR_WECHAT_APP_ID");
		mContext=this;
		Intent intent = getIntent();
		// A missing extra gives fid 0, which is still sent as the post id.
		fid = intent.getIntExtra("id", 0);
		// The stored avatar and id of the logged-in user are used to add or remove their own like
		// and to decide whether they wrote the post.
		SharedPreferences sharedPreferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);// 是否登陆
		avatar2 = sharedPreferences.getString("avatar", "");
		uid2 = sharedPreferences.getString("id", "");
		// No content view is set yet; initView runs only after the details request succeeds.
		new getForumDetails().execute();// 加载文章详情
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the emoticon panel when hideFaceView reports it was open, and only
		// otherwise falls through to the default back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
			if (mFaceRelativeLayout.hideFaceView()) {  
	                return true;  
	            }
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called only after the details load, once the author check has hidden the comment and like
	 * buttons on the user's own post.
	 */
	private void initView2() {//点赞,分享,评论,删除按钮监听
		btn_zan.setOnClickListener(this);
		btn_dsyx.setOnClickListener(this);
		btn_pls.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
	}

	private void initView() {// 初始化视图  
		this.setContentView(R.layout.activity_grade_colligate);
		layout_sfxsz = (RelativeLayout) findViewById(R.id.layout_sfxsz);// 点赞显示隐藏
		lyaout_grade_forum = (RelativeLayout) findViewById(R.id.lyaout_grade_colligate);// 主文章布局
		lyaout_grade_forum.setOnClickListener(this);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);// 返回按钮
		btn_back.setOnClickListener(this);
		tv_forum_name = (TextView) findViewById(R.id.tv_colligate_name);// 用户名
		txt_forum_time = (TextView) findViewById(R.id.tv_colligate_time);// 时间
		txt_forum_content = (TextView) findViewById(R.id.txt_colligate_content);// 内容
		icon_forum = (CircleImageView) findViewById(R.id.icon_colligate);// 头像
		gridView = (NoScrollGridView) findViewById(R.id.gridView);// 图片列表
		gridView2 = (NoScrollGridView) findViewById(R.id.gridView2);// 点赞人列表
		txt_forum_uid_to = (TextView) findViewById(R.id.txt_forum_uid_to);
		txt_forum_last_id = (TextView) findViewById(R.id.txt_forum_last_id);
		btn_dsyx = (Button) findViewById(R.id.btn_dsyx);// 分享按钮
		btn_pls = (Button) findViewById(R.id.btn_pls);// 发表评论
		btn_zan = (Button) findViewById(R.id.btn_zan);// 发表点赞
		btn_delete = (Button) findViewById(R.id.btn_delete);// 删除文章按钮
		mBtnSend = (Button) findViewById(R.id.btn_send);// 发送评论
		mBtnSend.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);// 评论输入框
		// Gaining focus closes the emoticon panel so it and the keyboard are not both shown;
		// losing focus hides the keyboard.
		mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(hasFocus) {
					FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout); 
	                mFaceRelativeLayout.hideFaceView();
	                } else {
	                imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
	                }
				}
		});
        mListView = (AllListView) findViewById(R.id.xListView);// 评论列表
        // 评论列表适配器
        forumCommentsAdapter = new ForumCommentsAdapter(this, listData, type);
        mListView.setAdapter(forumCommentsAdapter);
        scrollView = (ScrollView) findViewById(R.id.scrollView);// 滚动窗口
		// Touches on the scroll view drive paging through onTouch.
		scrollView.setOnTouchListener(this);
	}

	private void init_icon_forum() {// 头像监听
		icon_forum.setOnClickListener(this);
	}

	/**
	 * Makes the next comment a top-level one to the author: the target is hfid, the parent id is
	 * "0", and the input is emptied.
	 */
	private void initCommentsView() {// 评论对象重置为文章作者
		txt_forum_uid_to.setText(hfid);
		txt_forum_last_id.setText("0");
		mEditTextContent.setHint("");
		mEditTextContent.setText("");
	}

	@Override
	public void onClick(View v) {
		// Used only by the avatar case.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:// 返回
			RatingDetailsActivity.this.finish();
			break;

		case R.id.btn_send:// 提交评论
			// Trimmed first, so input made only of whitespace counts as empty and is rejected.
			content = mEditTextContent.getText().toString();
			content = content.trim();
			if (content.equals("")) {
				toast("请填写内容");
			} else {
				// The hidden fields hold either the author target written by btn_pls or
				// initCommentsView, or whatever the comments adapter wrote; both values are copied
				// into fields that pursueComment reads.
				uid_to = Integer.parseInt(txt_forum_uid_to.getText().toString());
				last_id = Integer.parseInt(txt_forum_last_id.getText().toString());
				CustomProgress.show(this, "发送中...", false, null);// 加载转圈
				new pursueComment().execute();
			}
			break;
			
		// Sharing needs the client installed; otherwise the dialog gets fxdwx for confirming and
		// mycancel2 for dismissing.
		case R.id.btn_dsyx:// 分享到朋友圈
			if (!api.isWXAppInstalled()) {  
			    Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();  
			    }else{
			ShareProgress.show(this); 
			ShareProgress.fxdwx2(new fxdwx());
			ShareProgress.mycancel2(new mycancel2() );
			}
			break;

		// Resets the target to the post author, focuses the input and toggles the keyboard open
		// while closing the emoticon panel.
		case R.id.btn_pls:// 评论文章

			txt_forum_uid_to = (TextView) findViewById(R.id.txt_forum_uid_to);
			txt_forum_last_id = (TextView) findViewById(R.id.txt_forum_last_id);
			txt_forum_last_id.setText("0");
			txt_forum_uid_to.setText(hfid);
			mEditTextContent.setText("");
			mEditTextContent.requestFocus();
			InputMethodManager imm = (InputMethodManager) mEditTextContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);			 
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
			mFaceRelativeLayout.hideFaceView();
			break;
			
		// The button stays disabled until addVote's onPostExecute re-enables it, so only one like
		// toggle is in flight at a time.
		case R.id.btn_zan:// 点赞文章
			new addVote().execute();
			btn_zan.setEnabled(false);
			break;
			
		// Deletion goes ConfirmProgress dialog, then myconfirm, then deleteForum; mycancel only
		// closes the dialog.
		case R.id.btn_delete:// 删除发表
			ConfirmProgress.show(this, "确定要删除该发表？", false, null);// 确认对话框
			ConfirmProgress.mycancel2(new mycancel());
			ConfirmProgress.myconfirm2(new myconfirm());
			break;

			
		// The avatar only gets this listener when the viewer is not the author (see
		// init_icon_forum in getForumDetails).
		case R.id.icon_colligate:// 点击其它用户头像，看他的信息
			intent.setClass(RatingDetailsActivity.this, OtherInfoActivity.class);
			intent.putExtra("id", Integer.parseInt(hfid));
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Posts a comment using fid, type, last_id, content and uid_to, which onClick set on the UI
	 * thread before execute.
	 */
	private class pursueComment extends AsyncTask<String, Void, String> {// 评论主题

		@Override
		protected String doInBackground(String... s) {
			// params is a static map shared by all the request tasks here; each task writes the
			// keys its request needs before posting.
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "ForumComments");
			MyConfig.params.put("a", "pursueComment");
			MyConfig.params.put("fid", fid);
			MyConfig.params.put("type", type);
			MyConfig.params.put("last_id", last_id);
			MyConfig.params.put("content", content);
			MyConfig.params.put("uid_to", uid_to);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return result;
		}

		protected void onPostExecute(String res) {
			try {
				// getString throws JSONException when status, info or data is missing or the body
				// isn't JSON, and that is reported as a connection failure.
				String status = new JSONObject(res).getString("status");
				String info = new JSONObject(res).getString("info");
				String data = new JSONObject(res).getString("data");
				if (status.equals("0")) {
					// On success the input is reset to target the author again, and the comment
					// list is reloaded from page 1 so the new comment appears in server order.
					pls=pls+1;
					initCommentsView();
					toast("评论成功");
					page_index = 1;// 初始一页
					// Cleared and notified before the reload so stale rows don't stay on screen
					// while the first page loads.
					listData.clear();
					forumCommentsAdapter.notifyDataSetChanged();
					new getComments().execute();// 加载评论列表
					// Reset after execute is called, but onPostExecute runs later on the UI
					// thread, so a short first page can still set nojz back to 1.
					nojz = 0;
					FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
					mFaceRelativeLayout.hideFaceView();
					mEditTextContent.clearFocus();
				} else {
					toast(info);
				}
				CustomProgress.dialogcancel();// 取消加载转圈
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			super.onPostExecute(res);
		}
	}

	/**
	 * Loads the post itself; a non-zero status or bad JSON closes the screen.
	 */
	private class getForumDetails extends AsyncTask<String, Void, String> {// 主题详情
		@Override
		protected String doInBackground(String... s) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "getForumDetails");
			MyConfig.params.put("id", fid);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return result;
		}

		protected void onPostExecute(String res) {
			try {
				String status = new JSONObject(res).getString("status");
				String info = new JSONObject(res).getString("info");
				String data = new JSONObject(res).getString("data");
				if (status.equals("0")) {
					// The layout is inflated only here, so no view exists before the details
					// succeed.
					initView();
					String id = new JSONObject(data).getString("id");
					avatar = new JSONObject(data).getString("avatar");
					String time = new JSONObject(data).getString("time");
					String content = new JSONObject(data).getString("content");
					String user_nicename = new JSONObject(data).getString("user_nicename");
					String stylist = new JSONObject(data).getString("stylist");
					hfid = new JSONObject(data).getString("uid");
					// stylist "1" puts a stylist prefix before the nickname.
					if(stylist.equals("1")){
						tv_forum_name.setText("造型师-"+user_nicename); // 造型师
					}else{
						tv_forum_name.setText(user_nicename);// 普通用户
					}
					String age = new JSONObject(data).getString("age");
					String sex = new JSONObject(data).getString("sex");
					String comments = new JSONObject(data).getString("comments");
					String vote = new JSONObject(data).getString("vote");
					// On your own post the comment and like buttons are hidden and delete stays.
					// On someone else's, delete is shrunk to zero size and the avatar becomes
					// clickable.
					if (hfid.equals(uid2)) {// 你本身
						btn_pls.setVisibility(View.GONE);
						btn_zan.setVisibility(View.GONE);
					} else {
						btn_delete.setWidth(0);
						btn_delete.setHeight(0);
						init_icon_forum();
					}
					zans=Integer.parseInt(vote);
					pls=Integer.parseInt(comments);
					initView2();
					btn_pls.setText("评论");
					btn_zan.setText(" 赞 ");
					txt_forum_uid_to.setText(hfid);
					// The raw time value is converted by Common.getTime and then formatted by
					// Common.getStandardDate.
					txt_forum_time.setText(Common.getStandardDate(Common.getTime(time)));// 时间戳转日期时间
					txt_forum_content.setText(content);
					ImageLoader.getInstance().displayImage(avatar, icon_forum);
					String images = new JSONObject(data).getString("images");
					// 下载图片开始，先要创建本地路径
					if (!images.equals("")) {
							JSONArray imagesArr = new JSONArray(images);
							int images_count = imagesArr.length();//获取集合长度
							imgurl = new String[images_count];
							// mkdir creates only the last directory level, "amz", under external
							// storage.
							File temp=new File(Environment.getExternalStorageDirectory().getPath()+"/amz/");
							if(!temp.exists()){//判断文件目录是否存在
								temp.mkdir();
							}	
							for (int j = 0; j < images_count; j++) {//获取图片urls
								String imgstr = (String) imagesArr.opt(j);
								imgurl[j] = imgstr;
								Log.i("imgstr",imgstr+"=="+temp.getAbsolutePath() + "/" + fid + "_" + (j+1) + ".jpg");
								// Cached images are named by post id and 1-based index; for post
								// 42 the second image is 42_2.jpg. An existing file is not
								// downloaded again.
								final File tempFile=new File(temp.getAbsolutePath() + "/" + fid + "_" + (j+1) + ".jpg");
								if(!tempFile.exists()){//判断文件是否存在
									// 在后台下载，下载成功后再保存
									ImageLoader.getInstance().loadImage(imgstr, new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
											FileOutputStream foutput;
											try {
												foutput = new FileOutputStream(tempFile);
												bitmap.compress(Bitmap.CompressFormat.JPEG, 100, foutput);
												foutput.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									});
								}
							}
							// The share map gets an entry for every index at once, whether or not
							// its download has finished. Keys like "42_1" go into a HashMap, whose
							// values() order is unspecified.
							for (int j = 0; j < images_count; j++) {//循环分享图片
								File file = new File(temp, fid + "_" + (j+1) + ".jpg");
								files.put(fid + "_" + (j+1), file);
							}
							
						}
					// imgurl stays null when images is "", which hides the grid.
					if (imgurl != null && imgurl.length > 0) {
						gridView.setVisibility(View.VISIBLE);
						gridView.setAdapter(new MyGridAdapter(imgurl,mContext));
						gridView.setOnItemClickListener(new OnItemClickListener() {//大图查看监听
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								imageBrower(position, imgurl);
							}
						});
					} else {
						gridView.setVisibility(View.GONE);
					}
					// Comments and likers are requested at the same time; only getComments closes
					// the spinner.
					new getComments().execute();// 加载评论列表

					new getVote().execute();// 加载点赞列表
				} else {
					toast(info);
					RatingDetailsActivity.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
				RatingDetailsActivity.this.finish();
			}
			super.onPostExecute(res);
		}
	}

	/**
	 * Fetches the likers and adds each one's id and avatar to listData3.
	 */
	private class getVote extends AsyncTask<String, Void, String> {// 点赞列表

		@Override
		protected String doInBackground(String... s) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "getVote");
			MyConfig.params.put("fid", fid);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return result;
		}

		protected void onPostExecute(String res) {
			try {
				String status = new JSONObject(res).getString("status");
				String info = new JSONObject(res).getString("info");
				String data = new JSONObject(res).getString("data");
				if (status.equals("0")) {
					// data is read a second time, now as an array of liker objects.
					JSONArray forumlist = new JSONObject(res).getJSONArray("data");
					for (int i = 0; i < forumlist.length(); i++) {
						JSONObject jsonObj = (JSONObject) forumlist.opt(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", jsonObj.getString("id"));
						map.put("url", jsonObj.getString("avatar"));
						listData3.add(map);
					}
					// The liker strip and its label are shown only when at least one like exists.
					if(listData3.size()>0){// 有人点赞显示
						layout_sfxsz.setVisibility(View.VISIBLE);
						gridView2.setVisibility(View.VISIBLE);
						gridView2.setAdapter(new MyHeadGridAdapter(listData3,mContext));
					}else{
						layout_sfxsz.setVisibility(View.GONE);
						gridView2.setVisibility(View.GONE);
					}
				} else {
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(res);
		}
	}

	/**
	 * Toggles the current user's like and updates listData3 locally instead of reloading getVote.
	 */
	private class addVote extends AsyncTask<String, Void, String> {// 点赞或取消点赞

		@Override
		protected String doInBackground(String... s) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "addVote");
			MyConfig.params.put("fid", fid);
			MyConfig.params.put("type", type);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return result;
		}

		protected void onPostExecute(String res) {
			try {
				String status = new JSONObject(res).getString("status");
				String info = new JSONObject(res).getString("info");
				String data = new JSONObject(res).getString("data");
				if (status.equals("0")) {
					// An info value of "1" takes the add branch; any other value removes every
					// entry whose id equals uid2 and lowers zans by one.
					if(!info.equals("1")){//取消点赞
						for(Iterator<Map<String, String>> it = listData3.iterator();it.hasNext();){
							Map<String,String> value = it.next();
							String ifuid = String.valueOf(value.get("id"));
							if(uid2.equals(ifuid)){
								it.remove();
							}
						}
						zans=zans-1;
						if(listData3.size()>0){// 有人点赞显示
							layout_sfxsz.setVisibility(View.VISIBLE);
							gridView2.setVisibility(View.VISIBLE);
							gridView2.setAdapter(new MyHeadGridAdapter(listData3,mContext));
						}else{
							layout_sfxsz.setVisibility(View.GONE);
							gridView2.setVisibility(View.GONE);
						}
						
					}else{//点赞
						// Appends the logged-in user with the avatar from preferences, so the
						// strip updates without another request.
						zans=zans+1;
						Map<String,String> map = new HashMap<String, String>();
						map.put("id", uid2);
						map.put("url", avatar2);
						listData3.add(map);
						// The list is non-empty right after an add, so this branch always shows
						// the strip.
						if(listData3.size()>0){// 有人点赞显示
							layout_sfxsz.setVisibility(View.VISIBLE);
							gridView2.setVisibility(View.VISIBLE);
							gridView2.setAdapter(new MyHeadGridAdapter(listData3,mContext));
						}else{
							layout_sfxsz.setVisibility(View.GONE);
							gridView2.setVisibility(View.GONE);
						}
					}
				} else {
					toast(info);
				}
				// Re-enabled on both the success and error status paths; the catch block does the
				// same.
				btn_zan.setEnabled(true);
			} catch (JSONException e) {
				e.printStackTrace();
				btn_zan.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(res);
		}
	}

	/**
	 * Loads one page of comments and appends it to listData.
	 */
	private class getComments extends AsyncTask<String, Void, String> {// 评论列表
		@Override
		protected String doInBackground(String... s) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "ForumComments");
			MyConfig.params.put("a", "getcomments");
			MyConfig.params.put("fid", fid);
			MyConfig.params.put("type", type);
			MyConfig.params.put("page", page_index);
			MyConfig.params.put("list_row", list_row);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background request starts, so doOnBorderListener
			// won't start a second page while this one is pending.
			loading = true;
		}

		protected void onPostExecute(String res) {
			loading = false;
			try {
				String status = new JSONObject(res).getString("status");
				String info = new JSONObject(res).getString("info");
				String data = new JSONObject(res).getString("data");
				if (status.equals("0")) {
					JSONArray forumlist = new JSONObject(res).getJSONArray("data");
					for (int i = 0; i < forumlist.length(); i++) {
						JSONObject jsonObj = (JSONObject) forumlist.opt(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jsonObj.getString("id"));
						map.put("uid", jsonObj.getString("uid"));
						map.put("fid", jsonObj.getString("fid"));
						map.put("content", jsonObj.getString("content"));
						map.put("time", jsonObj.getString("time"));
						map.put("status", jsonObj.getString("status"));
						map.put("uid_to", jsonObj.getString("uid_to"));
						map.put("last_id", jsonObj.getString("last_id"));
						map.put("user_nicename",jsonObj.getString("user_nicename")); // 评论者用户名
						map.put("to_nicename",jsonObj.getString("to_nicename")); // 评论回复者用户名
						map.put("avatar", jsonObj.getString("avatar"));
						map.put("stylist", jsonObj.getString("stylist"));
					    map.put("to_stylist", jsonObj.getString("to_stylist"));
						listData.add(map);
					}
					// With list_row 10, a page of 7 rows sets nojz to 1 and stops paging. A last
					// page of exactly 10 rows allows one more request, which comes back shorter.
					if (forumlist.length() < list_row) {
						nojz = 1;
					}
					// Hands the adapter the emoticon panel, the hidden target fields and the input
					// box; it does this after every page.
					FaceRelativeLayout mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
					forumCommentsAdapter.setFacelayout(mFaceRelativeLayout);
					forumCommentsAdapter.setTv_last_id(txt_forum_last_id);
					forumCommentsAdapter.setTv_uid_to(txt_forum_uid_to);
					forumCommentsAdapter.setEd_content(mEditTextContent);
					forumCommentsAdapter.notifyDataSetChanged();// 更新
					// Advanced only when the status is "0", so a failed page is requested again on
					// the next bottom touch.
					page_index = page_index + 1;
				} else {
					toast(info);
				}
				 CustomProgress.dialogcancel();// 取消加载转圈
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			super.onPostExecute(res);
		}
	}
    /**
     * Deletes the post by fid; on success it closes the dialog and the screen.
     */
    private class deleteForum extends AsyncTask<String, Void, String> {// 删除发表
		
		@Override
		protected String doInBackground(String... s) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "deleteForum");
			MyConfig.params.put("id", fid);
			String result = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return result;
		}

		protected void onPostExecute(String res) {
			try {
				String status = new JSONObject(res).getString("status");
				String info = new JSONObject(res).getString("info");
				String data = new JSONObject(res).getString("data");
				if (status.equals("0")) {
					ConfirmProgress.dialogcancel();// 关闭确认对话框
					Intent intent=new Intent();
					// Result code 1502 lets the caller tell that the post was deleted.
					setResult(1502, intent);
                    RatingDetailsActivity.this.finish();
				} else {
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				toast("网络连接失败");
			}
			super.onPostExecute(res);
		}
	}
    /**
     * Filled by getForumDetails and read by fxdwx when sharing.
     */
    Map<String,File> files = new HashMap<String, File>();// 要分享的图片
    /**
     * 分享按钮点击跳转至微信
     */
    private void shareToTimeLine(Map<String,File> files) {
        Intent intent = new Intent(); 
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"); 
        intent.setComponent(comp); 
        intent.setAction(Intent.ACTION_SEND_MULTIPLE); 
        intent.setType("image/*"); 
        ArrayList<Uri> imageUris = new ArrayList<Uri>();  
        for (File v:files.values()) {  
            imageUris.add(Uri.fromFile(v));  
        }  
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,imageUris); 
        startActivity(intent); 
    }
	public class mycancel implements OnClickListener {// 取消删除发表

		@Override
		public void onClick(View v) {
			ConfirmProgress.dialogcancel();// 关闭确认对话框
		}
	}
	public class myconfirm implements OnClickListener {// 确认删除发表

		@Override
		public void onClick(View v) {
			new deleteForum().execute();// 删除发表
		}
	}
	public class fxdwx implements OnClickListener {// 分享到朋友圈
		@Override
		public void onClick(View v) {
			shareToTimeLine(files);// 按钮点击方法
		}
	}
	public class mycancel2 implements OnClickListener {// 取消分享
		@Override
		public void onClick(View v) {
			ShareProgress.dialogcancel();// 关闭分享对话框
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		 // Checks only on ACTION_UP and returns false, so the scroll view still handles the touch
		 // itself.
		 switch (event.getAction()){
		 case MotionEvent.ACTION_UP:// 手指离开屏幕
			 doOnBorderListener();// 调用加载方法
             break;
             }
		return false;
	}
	private void doOnBorderListener() {
		// The bottom is reached when the child's height is at most scrollY plus the visible
		// height. For example, a 2000 px child in an 800 px view at scrollY 1200 gives 2000 <=
		// 2000, so the next page loads.
		if (scrollView != null && (scrollView.getChildAt(0).getMeasuredHeight() <= scrollView
				.getScrollY() + scrollView.getHeight())) {
			if (nojz == 0 && !loading) {
				new getComments().execute();// 加载评论列表
			}
		}

	}

	public void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Passes the whole URL array and the tapped index, so the pager opens on that image and can
	 * swipe to the others.
	 */
	private void imageBrower(int position, String[] urls) {//大图查看
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
}
