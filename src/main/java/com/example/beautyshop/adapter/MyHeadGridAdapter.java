/*
 * Grid adapter that shows the "url" entry of each map as a circular avatar, inflating
 * head_grid_item once per cell and reusing it through the view tag.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.example.beautyshop.activity.R;
import com.example.beautyshop.util.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class MyHeadGridAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater mLayoutInflater;

	public MyHeadGridAdapter(List<Map<String, String>> list, Context context) {
		this.list = list;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no avatars instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CircleImageView imageView;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.head_grid_item, parent, false);
			imageView = (CircleImageView) convertView.findViewById(R.id.img_head);
			// The CircleImageView is cached as the tag, so recycled cells reuse it without another
			// lookup.
			convertView.setTag(imageView);
		} else {
			imageView = (CircleImageView) convertView.getTag();
		}
		// Each map is expected to hold a "url" key; a missing key passes a null URI to the loader.
		// Recycled cells are reloaded every time.
		ImageLoader.getInstance().displayImage(getItem(position).get("url"), imageView);
		return convertView;
	}

}
