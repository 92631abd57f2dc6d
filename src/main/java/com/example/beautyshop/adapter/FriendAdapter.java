/*
 * Binds a list of user maps to list rows, each showing name, age with a sex icon, distance from
 * the current user and avatar, and opens that user's profile when the row is tapped. The
 * constructor reads the current user's saved coordinates once from the "user" preferences. getView
 * then measures each row's distance from that fixed point with Baidu's DistanceUtil. The Context
 * given at construction, or later through setMcontext, both inflates rows and starts the profile
 * activity.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.activity.OtherInfoActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.util.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendAdapter extends BaseAdapter {
	/**
	 * Each map must hold uid, stylist, user_nicename, sex, age, latitude, longitude and avatar;
	 * uid, latitude and longitude must parse as numbers or getView throws NumberFormatException.
	 */
	public List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	/**
	 * Origin for every distance, read only in the two-argument constructor and never refreshed
	 * afterwards.
	 */
	private double latitude_start,longitude_start;
	
	private Context mcontext;

	public Context getMcontext() {
		return mcontext;
	}

	public void setMcontext(Context mcontext) {
		this.mcontext = mcontext;
	}

	/**
	 * Leaves mcontext null and the origin at 0.0, 0.0, so setMcontext must be called before any
	 * row is drawn.
	 */
	public FriendAdapter() {
	}

	public FriendAdapter(Context mcontext, List<Map<String, Object>> contents) {
		this.mcontext = mcontext;
		this.contents = contents;
		
		SharedPreferences sharedPreferences = mcontext.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Missing keys fall back to "0", so a user with no saved position is measured from 0.0,
		// 0.0.
		latitude_start = Double.parseDouble(sharedPreferences.getString("latitude", "0"));
		longitude_start = Double.parseDouble(sharedPreferences.getString("longitude", "0"));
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
		// Always returns null, so callers read row data from contents directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mcontext);
		View layout = inflater.inflate(R.layout.activity_friend_item, null);
		viewCache = (ViewCache) layout.getTag();
		if (viewCache == null) {
			viewCache = new ViewCache();
			viewCache.txt_friend_age = (TextView) layout.findViewById(R.id.txt_friend_age);
			viewCache.tv_friend_name = (TextView) layout.findViewById(R.id.tv_friend_name);
			viewCache.txt_friend_map = (TextView) layout.findViewById(R.id.txt_friend_map);
			viewCache.icon_firend = (CircleImageView) layout.findViewById(R.id.icon_firend);
			layout.setTag(viewCache);
		} else {
			viewCache = (ViewCache) layout.getTag();
		}

		// The position indexes contents directly, so contents must not shrink without notifying
		// the list.
		Map<String, Object> m = contents.get(position);
		final int uid = Integer.parseInt(m.get("uid") + "");
		String stylist = m.get("stylist")+"";
		// Only the exact string "1" adds the stylist prefix; a missing key becomes "null" and
		// shows the plain name.
		if(stylist.equals("1")){
			viewCache.tv_friend_name.setText("造型师-"+m.get("user_nicename")+"");
		}else{
			viewCache.tv_friend_name.setText(m.get("user_nicename")+"");
		}
		String sex = m.get("sex")+"";
		// Any value other than "1", including a missing sex, puts the female icon to the left of
		// the age; bounds are set explicitly because setCompoundDrawables draws nothing without
		// them.
		if(!sex.equals("1")){
			Drawable drawable= mcontext.getResources().getDrawable(
					R.drawable.icon_female);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			viewCache.txt_friend_age.setCompoundDrawables(drawable, null, null, null);
		}
		viewCache.txt_friend_age.setText(m.get("age")+"");
		
		double latitude_end = Double.parseDouble(m.get("latitude")+"");
		double longitude_end = Double.parseDouble(m.get("longitude")+"");

		LatLng pt_start = new LatLng(latitude_start, longitude_start);
		LatLng pt_end = new LatLng(latitude_end, longitude_end);
		// The distance is in metres; for example 1500 is over 500 and shows "1.50KM", while 320
		// shows "320.00M".
		double map = DistanceUtil.getDistance(pt_start,pt_end);
		 DecimalFormat   df=new   DecimalFormat("0.00");
		if(map>500){
			String mapjl = df.format(map/1000)+"KM";
			viewCache.txt_friend_map.setText(mapjl);
		}else{
			String mapjl = df.format(map)+"M";
			viewCache.txt_friend_map.setText(mapjl);
		}
		
		String picUrl = m.get("avatar") + "";
		// A missing avatar becomes the string "null", which is passed to the image loader as the
		// URL.
		ImageLoader.getInstance().displayImage(picUrl, viewCache.icon_firend);
	    
		layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mcontext,OtherInfoActivity.class);
				// uid is captured when the row is bound, so each tapped row opens the profile
				// under the "id" extra.
				intent.putExtra("id", uid);
				mcontext.startActivity(intent);
			}
		});
		
		
		return layout;
	}

	/**
	 * Holds the holder of the row most recently bound; each getView call overwrites it.
	 */
	ViewCache viewCache;

	public class ViewCache {
		private TextView txt_friend_age;
		private TextView tv_friend_name;
		private TextView txt_friend_map;
		private CircleImageView icon_firend;
	}

}
