/*
 * Binds a list of string-keyed maps to shop rows: each row is inflated fresh, its name, "map" text
 * and cover image are filled from the map at that position, and a tap opens ShopsShowActivity with
 * that row's id. The context and list come from the constructor or the setters. The context must
 * be set before rows are drawn, since both inflation and the click use it.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.ShopsShowActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopsAdapter extends BaseAdapter {
	/**
	 * Starts empty, so getCount returns 0 until a list is supplied.
	 */
	public List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	private Context mcontext;
	ViewCache viewCache;

	public Context getMcontext() {
		return mcontext;
	}

	public void setMcontext(Context mcontext) {
		this.mcontext = mcontext;
	}

	public ShopsAdapter() {

	}

	public ShopsAdapter(Context mcontext, List<Map<String, Object>> contents) {
		this.mcontext = mcontext;
		this.contents = contents;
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
	public Object getItem(int position) {

		// Every position returns null here; rows read from contents directly instead.
		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(mcontext);
		View layout = null;

		// convertView is ignored and a new row is inflated on every call, so the ViewCache is
		// rebuilt per row rather than reused.
		layout = inflater.inflate(R.layout.activity_shops_item, null);

		viewCache = (ViewCache) layout.getTag();

		if (viewCache == null) {
			viewCache = new ViewCache();

			viewCache.txt_shops_jl = (TextView) layout
					.findViewById(R.id.txt_shops_jl);
			viewCache.txt_shops_name = (TextView) layout
					.findViewById(R.id.txt_shops_name);
			viewCache.img_shops= (ImageView) layout
					.findViewById(R.id.img_shops);
			layout.setTag(viewCache);
		} else {
			viewCache = (ViewCache) layout.getTag();
		}

		Map<String, Object> m = contents.get(position);
		// Made final so the click listener can capture it. For example, an id of 12 becomes "12"
		// and then 12, but a missing id becomes "null" and throws NumberFormatException.
		final int sid = Integer.parseInt("" + m.get("id"));
		
		viewCache.txt_shops_name.setText("" + m.get("name"));
		viewCache.txt_shops_jl.setText("" + m.get("map"));
		
		// A missing cover becomes the text "null", which is still passed on as the image URL.
		String picUrl = "" + m.get("cover");

		ImageLoader.getInstance().displayImage(picUrl,
				viewCache.img_shops);

		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(mcontext, ShopsShowActivity.class);
				intent.putExtra("id", sid);
				mcontext.startActivity(intent);
				
			}
		});

		return layout;
	}

	public class ViewCache {
		private TextView 
		 txt_shops_name, 
				txt_shops_jl;
		private ImageView img_shops;

	}

}
