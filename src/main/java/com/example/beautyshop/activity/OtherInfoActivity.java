/*
 * Shows another user's profile, fetched by the user id passed in the launching intent, and lets
 * the viewer open a private chat with that user or toggle following them. onCreate reads the
 * viewer's saved latitude and longitude, binds the views and reads the id, then starts getUinfo.
 * getUinfo's onPostExecute fills in the name, age, sex icon, avatar and distance, and reveals the
 * action buttons. The focus field holds the follow state: getUinfo sets it from the server, and
 * addFocus flips it after each successful request so the button's label and style stay in step.
 * Both tasks post the same id to the shared API endpoint through MyConfig and HttpUtil.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherInfoActivity extends Activity implements View.OnClickListener{
	private Button btn_otherinfo_lyl;
	private Button btn_otherinfo_gzt;
	private RelativeLayout btn_back;
	private TextView tv_top;
	private TextView tv_otherinfo_name;
	private CircleImageView icon_firend;
	/**
	 * Target user's id from the intent extra "id", 0 when that extra is absent; it is sent with
	 * both requests and used as the chat target.
	 */
	private int id;
	private String mapjl;
	private String name;
	private String avatar;
	private String age;
	private String sex;
	private TextView txt_friend_age;
	private TextView txt_friend_map;
	/**
	 * 1 when the viewer already follows this user, otherwise 0; only getUinfo and a successful
	 * addFocus change it.
	 */
	private int focus = 0;
	private double latitude_start;
	private double longitude_start;
	private SharedPreferences sharedPreferences;
	private LinearLayout layout_bnt;
	/**
	 * Single-entry array holding the avatar URL, built only after the profile loads; until then it
	 * stays null.
	 */
	private String[] imgurl = null;
	private String stylist;
	
	/**
	 * The steps run in a set order: the saved position is read before getUinfo needs it, and
	 * initData sets id before the task reads it. The progress dialog stays up until getUinfo's
	 * onPostExecute dismisses it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_otherinfo);
		CustomProgress.show(this, "加载中...", false, null);
		sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);// user为自定义名称
		// Missing coordinates default to "0", so the distance is then measured from latitude 0,
		// longitude 0.
		latitude_start = Double.parseDouble(sharedPreferences.getString("latitude", "0"));
		longitude_start = Double.parseDouble(sharedPreferences.getString("longitude", "0"));
		initView();
		initData();
		new getUinfo().execute();
	}
	private void initView() {
		layout_bnt = (LinearLayout) findViewById(R.id.layout_bnt);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_otherinfo_lyl = (Button) findViewById(R.id.btn_otherinfo_lyl);
		btn_otherinfo_lyl.setOnClickListener(this);
		btn_otherinfo_gzt = (Button) findViewById(R.id.btn_otherinfo_gzt);
		btn_otherinfo_gzt.setOnClickListener(this);
		tv_top = (TextView) findViewById(R.id.tv_top);
		tv_otherinfo_name = (TextView) findViewById(R.id.tv_otherinfo_name);
		txt_friend_age = (TextView) findViewById(R.id.txt_friend_age);
		txt_friend_map = (TextView) findViewById(R.id.txt_friend_map);
		icon_firend = (CircleImageView) findViewById(R.id.icon_firend);
		icon_firend.setOnClickListener(this);
	}
	/**
	 * Opens ImagePagerActivity on the given URL array at the given position; the avatar tap passes
	 * index 0 of imgurl.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(OtherInfoActivity.this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.icon_firend:
			imageBrower(0, imgurl);
			break;
		case R.id.btn_otherinfo_lyl:
			// The chat opens only when both the RongIM instance and its client exist; the numeric
			// id is turned into a string as the conversation target and passed along with name.
			if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
				RongIM.getInstance().startConversation(OtherInfoActivity.this, Conversation.ConversationType.PRIVATE, id + "", name);
			} else {
				toast("服务器未连接成功");
			}
			break;
		case R.id.btn_otherinfo_gzt:
			// The button stays disabled until addFocus's onPostExecute re-enables it, so taps
			// cannot start overlapping requests.
			btn_otherinfo_gzt.setEnabled(false);
			new addFocus().execute();
			break;
		}
	}
	private void initData() {
		id = getIntent().getIntExtra("id", 0);
	}
	public void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	private class getUinfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			// Posts g=Api, m=Friend, a=getUinfo and the target id off the main thread, and hands
			// the raw response text to onPostExecute.
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Friend");
			myConfig.params.put("a", "getUinfo");
			myConfig.params.put("id", id);
			return HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				// The response must be JSON with status, info and data; a missing key throws
				// JSONException, which dismisses the dialog and shows the failure toast. Status
				// "0" means success, and any other status shows info.
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					focus = new JSONObject(data).getInt("focus");

					// The action buttons stay hidden until a successful load; if the user is
					// already followed, the follow button switches to the unfollow style.
					layout_bnt.setVisibility(View.VISIBLE);
					if (focus == 1) {
						btn_otherinfo_gzt.setBackgroundResource(R.drawable.btn_user_qxgz);
						btn_otherinfo_gzt.setTextColor(Color.parseColor("#333333"));
						btn_otherinfo_gzt.setText("取消关注");
					}
					name = new JSONObject(data).getString("user_nicename");
					avatar = new JSONObject(data).getString("avatar");
					age = new JSONObject(data).getString("age");
					sex = new JSONObject(data).getString("sex");
					stylist = new JSONObject(data).getString("stylist");
					// A stylist flag of "1" prefixes the display name, so the prefixed name
					// appears in the title and name fields and is also passed to the chat.
					if (stylist.equals("1")) {
						name = "造型师-"+name;
					}
					tv_top.setText(name);
					tv_otherinfo_name.setText(name);
					txt_friend_age.setText(age);
					
					// Any sex value other than "1" gets the female icon at its intrinsic size;
					// otherwise the age text's drawables are left as they are.
					if(!sex.equals("1")){
						Drawable drawable= getResources().getDrawable(R.drawable.icon_female);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						txt_friend_age.setCompoundDrawables(drawable, null, null, null);
					}
					imgurl = new String[1];  
					imgurl[0] = avatar;
					ImageLoader.getInstance().displayImage(avatar, icon_firend);
					// The other user's coordinates arrive as strings inside data and are parsed to
					// doubles here.
					double latitude_end = Double.parseDouble(new JSONObject(data).getString("latitude"));
					double longitude_end = Double.parseDouble(new JSONObject(data).getString("longitude"));
					LatLng pt_start = new LatLng(latitude_start, longitude_start);
					LatLng pt_end = new LatLng(latitude_end, longitude_end);
					// Distances over 500 are shown in kilometres and others in metres, both to two
					// decimals: 750 gives "0.75KM", 320.456 gives "320.46M", and exactly 500 gives
					// "500.00M".
					double map = DistanceUtil.getDistance(pt_start, pt_end);
					DecimalFormat df = new DecimalFormat("0.00");
					if (map > 500) {
						mapjl = df.format(map / 1000) + "KM";
						txt_friend_map.setText(mapjl);
					} else {
						mapjl = df.format(map) + "M";
						txt_friend_map.setText(mapjl);
					}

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
	private class addFocus extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			// Posts a=addFocus with the same id; the request is identical whether following or
			// unfollowing, and the client's new state comes only from its own focus field.
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api");
			myConfig.params.put("m", "Friend");
			myConfig.params.put("a", "addFocus");
			myConfig.params.put("id", id);
			return HttpUtil.getDataByHttpPost(myConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if (status.equals("0")) {
					// On success the local state is inverted: 1 becomes 0 with the follow style,
					// and 0 becomes 1 with the same unfollow style getUinfo applies.
					if (focus == 1) {
						focus = 0;
						btn_otherinfo_gzt.setBackgroundResource(R.drawable.btn_user_gz);
						btn_otherinfo_gzt.setTextColor(Color.parseColor("#ffffff"));
						btn_otherinfo_gzt.setText("关注");

					} else {
						focus = 1;
						btn_otherinfo_gzt.setBackgroundResource(R.drawable.btn_user_qxgz);
						btn_otherinfo_gzt.setTextColor(Color.parseColor("#333333"));
						btn_otherinfo_gzt.setText("取消关注");
					}
				} else {
					toast(info);
				}
				// The button is re-enabled on success, on a non-zero status and on a JSON error,
				// undoing the disable in onClick.
				btn_otherinfo_gzt.setEnabled(true);
			} catch (JSONException e) {
				e.printStackTrace();
				btn_otherinfo_gzt.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
}
