/*
 * Grid adapter that shows one image per URL in the given array, inflating grid_item views once,
 * recycling them, and loading each image through Universal Image Loader.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.beautyshop.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyGridAdapter extends BaseAdapter {

	private String[] files;
	private LayoutInflater mLayoutInflater;

	public MyGridAdapter(String[] files, Context context) {
		this.files = files;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so the grid shows nothing instead of failing.
		return files == null ? 0 : files.length;
	}

	@Override
	public String getItem(int position) {
		return files[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.grid_item, parent, false);
			imageView = (ImageView) convertView.findViewById(R.id.img_grid);
			// The ImageView is kept as the view's tag so recycled views skip the findViewById
			// lookup.
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		// Runs on every bind, recycled views included, so the loader replaces whatever image the
		// reused cell showed before.
		ImageLoader.getInstance().displayImage(getItem(position), imageView);
		return convertView;
	}

}
