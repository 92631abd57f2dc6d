/*
 * Binds a list of forum comment maps to list rows, showing poster name, floor number, time,
 * emoticon-rendered content, avatar and, for replies, the replied-to user. Tapping a row starts a
 * reply: it writes that comment's id and poster id into the TextViews given by setTv_last_id and
 * setTv_uid_to, sets the EditText hint, raises the keyboard and hides the face panel.
 * setEd_content, setTv_uid_to, setTv_last_id and setFacelayout must all be called before a row is
 * tapped. Tapping an avatar of another user opens OtherInfoActivity.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.example.beautyshop.activity.OtherInfoActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.facedemo.FaceConversionUtil;
import com.example.beautyshop.facedemo.FaceRelativeLayout;
import com.example.beautyshop.util.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ForumCommentsAdapter extends BaseAdapter {

	/**
	 * Each map is one comment; values are read through string concatenation, so an absent key
	 * reads as "null".
	 */
	public List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	private EditText ed_content;
	private TextView tv_uid_to,tv_last_id;
	private FaceRelativeLayout facelayout;
	/**
	 * Current user's id, read in the three-argument constructor; stays 0 with the no-argument
	 * constructor.
	 */
	private int usid;
	
	public void setFacelayout(FaceRelativeLayout facelayout) {
		this.facelayout = facelayout;
	}

	public EditText getEd_content() {
		return ed_content;
	}

	public void setEd_content(EditText ed_content) {
		this.ed_content = ed_content;
	}

	public TextView getTv_uid_to() {
		return tv_uid_to;
	}

	public void setTv_uid_to(TextView tv_uid_to) {
		this.tv_uid_to = tv_uid_to;
	}
	
	public TextView getTv_last_id() {
		return tv_last_id;
	}

	public void setTv_last_id(TextView tv_last_id) {
		this.tv_last_id = tv_last_id;
	}

	private Context mcontext;

	public Context getMcontext() {
		return mcontext;
	}

	public void setMcontext(Context mcontext) {
		this.mcontext = mcontext;
	}

	/**
	 * Leaves mcontext null, so setMcontext and setContents must be called before the list is
	 * drawn.
	 */
	public ForumCommentsAdapter() {
	}

	public ForumCommentsAdapter(Context mcontext, List<Map<String, Object>> contents, int count) {
		this.mcontext = mcontext;
		this.contents = contents;
		SharedPreferences sharedPreferences = mcontext.getSharedPreferences("user", Context.MODE_PRIVATE);
		// The id is stored as a string; when it is absent "0" is parsed, and a non-numeric value
		// throws NumberFormatException.
		usid = Integer.parseInt(sharedPreferences.getString("id", "0"));
	}

	public List<Map<String, Object>> getContents() {
		return contents;
	}

	public void setContents(List<Map<String, Object>> contents) {
		this.contents = contents;
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mcontext);
		View layout = inflater.inflate(R.layout.activity_forum_comments_item, null);
		// A freshly inflated layout is used on each call, so the cache is built here and attached
		// as its tag.
		viewCache = (ViewCache) layout.getTag();
		if (viewCache == null) {
			viewCache = new ViewCache();
			viewCache.tv_forum_uname = (TextView) layout.findViewById(R.id.tv_forum_uname);
			viewCache.tv_forum_count = (TextView) layout.findViewById(R.id.tv_forum_count);
			viewCache.txt_forum_time = (TextView) layout.findViewById(R.id.txt_forum_time);
			viewCache.txt_forum_content = (TextView) layout.findViewById(R.id.txt_forum_content);
			viewCache.icon_firend = (CircleImageView) layout.findViewById(R.id.icon_firend);
			viewCache.txt_forum_huifu = (TextView) layout.findViewById(R.id.txt_forum_huifu);
			viewCache.txt_forum_hfuser = (TextView) layout.findViewById(R.id.txt_forum_hfuser);
			layout.setTag(viewCache);
		} else {
			viewCache = (ViewCache) layout.getTag();
		}

		Map<String, Object> m = contents.get(position);
		// An absent "id" or "uid" becomes "null" and makes parseInt throw.
		final int id = Integer.parseInt(m.get("id") + "");//点击回复的id
		final int uid = Integer.parseInt(m.get("uid") + "");//点击回复的发帖用户id
		final String user_nicename;
		// A stylist flag of "1" prefixes the name, so "Lin" is shown as "造型师-Lin".
		if((m.get("stylist")+"").equals("1")){
			user_nicename="造型师-"+ m.get("user_nicename");
		}else{
			user_nicename = m.get("user_nicename") + "";
		}
		viewCache.tv_forum_uname.setText(user_nicename);
		// Floors count from 1: position 0 shows "1楼".
		viewCache.tv_forum_count.setText((position+1)+ "楼");
		viewCache.txt_forum_time.setText(m.get("time") + "");
		// The reply label is filled only when both uid_to and last_id differ from "0", meaning
		// this comment answers another.
		if(!"0".equals(m.get("uid_to")+"")&&!"0".equals(m.get("last_id")+"")){
			viewCache.txt_forum_huifu.setText("回复：");
			if((m.get("to_stylist")+"").equals("1")){
				viewCache.txt_forum_hfuser.setText("造型师-"+m.get("to_nicename"));
			}else{
				viewCache.txt_forum_hfuser.setText(m.get("to_nicename") + " ");
			}
		}
		
		// Turns emoticon codes in the text into image spans.
		SpannableString spannableString = FaceConversionUtil.getInstace().
				getExpressionString(mcontext,m.get("content")+"");
		viewCache.txt_forum_content.setText(spannableString);
		String picUrl = m.get("avatar") + "";
		ImageLoader.getInstance().displayImage(picUrl, viewCache.icon_firend);
		
		layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// These two TextViews carry the reply target for whoever later sends the reply.
				tv_last_id.setText(id+"");
				tv_uid_to.setText(uid+"");
				ed_content.setHint("回复："+user_nicename);
				ed_content.requestFocus();
				InputMethodManager imm = (InputMethodManager) ed_content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard open for the focused EditText.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				// Hides the emoticon panel so it does not sit with the keyboard.
				facelayout.hideFaceView();
			}
		});
		
		// Own comments get no avatar listener, so a user cannot open their own profile from here.
		if(usid!=uid){
		viewCache.icon_firend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mcontext,OtherInfoActivity.class);
				// Passes the poster id as an int extra under "id".
				intent.putExtra("id", uid);
				mcontext.startActivity(intent);
			}
		});
		}
		
		return layout;
	}

	/**
	 * Holds the cache of the row bound most recently; replaced on each getView.
	 */
	ViewCache viewCache;

	/**
	 * Holds the row's views, stored as the layout's tag.
	 */
	public class ViewCache {
		private TextView tv_forum_uname;
		private TextView tv_forum_count;
		private TextView txt_forum_time;
		private TextView txt_forum_content;
		private CircleImageView icon_firend;
		private TextView txt_forum_huifu;
		private TextView txt_forum_hfuser;
	}

}
