/*
 * Hosts the three-tab main screen. Tab 0 is a home panel of shortcut entries inside this layout,
 * and tabs 1 and 2 are the AroundActivity and MineActivity fragments placed in R.id.content.
 * selectTab does everything in one transaction: it hides every created fragment, toggles the home
 * panel and the underline images, and shows or lazily adds the chosen fragment. On creation the
 * activity also starts the App's location client and fetches a user list into App.myuser. Back
 * asks for confirmation through ConfirmProgress before finishing.
 */
package com.example.beautyshop.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.beautyshop.util.ConfirmProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends FragmentActivity implements View.OnClickListener {
	private FragmentManager fragmentManager;

	private AroundActivity around;//附近
	private MineActivity mine;//我的

	private LinearLayout layout_home;
	private TextView txt_home, txt_around, txt_mine;
	private ImageView iv_line1, iv_line2, iv_line3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		fragmentManager = getSupportFragmentManager();
		// 重建时取回系统恢复的fragment
		around = (AroundActivity) fragmentManager.findFragmentByTag("around");
		mine = (MineActivity) fragmentManager.findFragmentByTag("mine");
		initView();
		// Opening on home also hides any restored fragment.
		selectTab(0);

		// 开始定位，位置由 App 的监听保存并上传
		((App) getApplication()).mLocationClient.start();
		new getUsers().execute();
	}

	private void initView() {
		layout_home = (LinearLayout) findViewById(R.id.layout_home);
		txt_home = (TextView) findViewById(R.id.txt_home);
		txt_home.setOnClickListener(this);
		txt_around = (TextView) findViewById(R.id.txt_around);
		txt_around.setOnClickListener(this);
		txt_mine = (TextView) findViewById(R.id.txt_mine);
		txt_mine.setOnClickListener(this);

		iv_line1 = (ImageView) findViewById(R.id.iv_line1);
		iv_line2 = (ImageView) findViewById(R.id.iv_line2);
		iv_line3 = (ImageView) findViewById(R.id.iv_line3);

		// Every id here must exist in the layout, since findViewById's result is used with no null
		// check; all clicks go through onClick.
		int[] entries = { R.id.home_shops, R.id.home_demand, R.id.home_forum,
				R.id.home_rating, R.id.home_about, R.id.home_feedback };
		for (int id : entries) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.txt_home:
			selectTab(0);
			break;
		case R.id.txt_around:
			selectTab(1);
			break;
		case R.id.txt_mine:
			selectTab(2);
			break;
		case R.id.home_shops:
			intent.setClass(this, ShopsActivity.class);
			startActivity(intent);
			break;
		case R.id.home_demand:
			intent.setClass(this, DemandActivity.class);
			startActivity(intent);
			break;
		case R.id.home_forum:
			intent.setClass(this, ForumIndexActivity.class);
			// The forum screen gets type 1 as an int extra.
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.home_rating:
			intent.setClass(this, RatingActivity.class);
			startActivity(intent);
			break;
		case R.id.home_about:
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.home_feedback:
			intent.setClass(this, FeedbackActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Index 0 shows the home panel with no fragment, and 1 and 2 show their fragment. Any other
	 * value hides everything: the home panel, both fragments and all three underlines.
	 */
	public void selectTab(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragment(transaction);
		layout_home.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
		iv_line1.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
		iv_line2.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
		iv_line3.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);
		switch (index) {
		case 1:
			if (around == null) {
				around = new AroundActivity();
				// Added with a tag so onCreate can find it again after recreation.
				transaction.add(R.id.content, around, "around");
			} else {
				transaction.show(around);
			}
			break;
		case 2:
			if (mine == null) {
				mine = new MineActivity();
				transaction.add(R.id.content, mine, "mine");
			} else {
				transaction.show(mine);
			}
			break;
		}
		// commit is asynchronous; the hide, show and add steps are applied together when the main
		// thread runs the transaction.
		transaction.commit();
	}

	private void hideFragment(FragmentTransaction transaction) {
		if (around != null) {
			transaction.hide(around);
		}
		if (mine != null) {
			transaction.hide(mine);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key and stops the default back action, so the activity
		// finishes only through myconfirm.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ConfirmProgress.show(this, "确定要退出吗？", true, null);
			ConfirmProgress.mycancel3(new mycancel());
			ConfirmProgress.myconfirm3(new myconfirm());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class mycancel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ConfirmProgress.dialogcancel();
		}
	}

	public class myconfirm implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ConfirmProgress.dialogcancel();
			finish();
		}
	}

	// 取用户列表，供聊天界面显示对方昵称
	private class getUsers extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Friend");
			MyConfig.params.put("a", "getUsers");
			return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getString("status").equals("0")) {
					// The user list sits two levels down, under data.data. A missing field throws
					// before setContents, so the previous list is kept.
					JSONArray users = json.getJSONObject("data").getJSONArray("data");
					List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", user.getString("id"));
						map.put("user_nicename", user.getString("user_nicename"));
						map.put("avatar", user.getString("avatar"));
						contents.add(map);
					}
					// Only a status "0" reply replaces the list. Other statuses and parse errors
					// are dropped without a message.
					App.myuser.setContents(contents);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
