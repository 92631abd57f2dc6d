/*
 * Lists the current user's own ratings, one row per map in contents, and getView turns one map
 * into a newly inflated row. The row layout is picked by how many image URLs the JSON "images"
 * field holds: one layout each for 2, 3 and 4-or-more images, and a shared one for zero or one. Up
 * to four thumbnails are loaded through ImageLoader. Tapping a row opens RatingDetailsActivity for
 * that rating's id with request code 1002.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RatingDetailsActivity;
import com.example.beautyshop.util.Common;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyRatingAdapter extends BaseAdapter {
	/**
	 * Backing rows, one map per rating; getCount reads its size, so it must not be null.
	 * setContents swaps the reference and does not call notifyDataSetChanged itself.
	 */
	public List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	private Context mcontext;
	/**
	 * Holder of the row built most recently; each getView call reassigns it.
	 */
	ViewCache viewCache;

	public Context getMcontext() {
		return mcontext;
	}

	public void setMcontext(Context mcontext) {
		this.mcontext = mcontext;
	}

	public MyRatingAdapter() {

	}

	public MyRatingAdapter(Context mcontext,
			List<Map<String, Object>> contents) {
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

		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> m = contents.get(position);
		// Values are read by string concatenation, so a missing key becomes the text "null" and
		// parseInt throws NumberFormatException.
		int uid = Integer.parseInt("" + m.get("uid"));
		final int fid = Integer.parseInt("" + m.get("id"));
		String[] imgurl = null;
		// A missing "images" key also reads as "null", which JSONArray rejects; the exception is
		// caught and imgurl stays null until the check below.
		String images = "" + m.get("images");
		if (!images.equals("")) {
			try {

				JSONArray imagesArr = new JSONArray(images);
				int images_count = imagesArr.length();

				imgurl = new String[images_count];
				for (int j = 0; j < images_count; j++) {
					String imgstr = (String) imagesArr.opt(j);
					imgurl[j] = imgstr;
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
		// No images or unparsable list: show as zero images
		if (imgurl == null) {
			imgurl = new String[0];
		}

		LayoutInflater inflater = LayoutInflater.from(mcontext);
		View layout = null;
		// Five images take item4 and four do too; three and two pick their own layouts; zero or
		// one falls through to item1.
		if (imgurl.length >= 4) {
			layout = inflater.inflate(R.layout.activity_grade_my_item4, null);
		} else if (imgurl.length == 3) {
			layout = inflater.inflate(R.layout.activity_grade_my_item3, null);
		} else if (imgurl.length == 2) {
			layout = inflater.inflate(R.layout.activity_grade_my_item2, null);
		} else {
			layout = inflater.inflate(R.layout.activity_grade_my_item1, null);

		}

		viewCache = (ViewCache) layout.getTag();
		if (viewCache == null) {
			viewCache = new ViewCache();
			viewCache.tv_gradr_name = (TextView) layout
					.findViewById(R.id.tv_gradr_name);
			viewCache.tv_gradr_time = (TextView) layout
					.findViewById(R.id.tv_gradr_time);
			viewCache.tv_gradr_count = (TextView) layout
					.findViewById(R.id.tv_gradr_count);

			// Only the image views present in the chosen layout are looked up, so holder slots
			// beyond that count stay null.
			if (imgurl.length >= 4) {
				viewCache.my_gradr_img1 = (ImageView) layout
						.findViewById(R.id.my_gradr_img1);
				viewCache.my_gradr_img2 = (ImageView) layout
						.findViewById(R.id.my_gradr_img2);
				viewCache.my_gradr_img3 = (ImageView) layout
						.findViewById(R.id.my_gradr_img3);
				viewCache.my_gradr_img4 = (ImageView) layout
						.findViewById(R.id.my_gradr_img4);
			} else if (imgurl.length == 3) {
				viewCache.my_gradr_img1 = (ImageView) layout
						.findViewById(R.id.my_gradr_img1);
				viewCache.my_gradr_img2 = (ImageView) layout
						.findViewById(R.id.my_gradr_img2);
				viewCache.my_gradr_img3 = (ImageView) layout
						.findViewById(R.id.my_gradr_img3);
			} else if (imgurl.length == 2) {
				viewCache.my_gradr_img1 = (ImageView) layout
						.findViewById(R.id.my_gradr_img1);
				viewCache.my_gradr_img2 = (ImageView) layout
						.findViewById(R.id.my_gradr_img2);
			} else {
				viewCache.my_gradr_img1 = (ImageView) layout
						.findViewById(R.id.my_gradr_img1);

			}

			layout.setTag(viewCache);
		} else {
			viewCache = (ViewCache) layout.getTag();
		}
		viewCache.tv_gradr_time.setText(Common.getStandardDate(Common
				.getTime("" + m.get("time"))));
		viewCache.tv_gradr_name.setText("" + m.get("content"));
		// Shows the full parsed count with a unit suffix, even when more than four images exist
		// but only four are displayed.
		viewCache.tv_gradr_count.setText(imgurl.length + "张");

		if (imgurl != null && imgurl.length > 0) {
			// xhn is a 1-based slot counter. With 6 URLs, slots 1 to 4 get images and URLs 5 and 6
			// match no branch. With 2 URLs only slots 1 and 2 are touched, so a null holder slot
			// is never reached.
			int xhn = 1;
			for (String string : imgurl) {

				if (xhn == 1) {
					ImageLoader.getInstance().displayImage(string,
							viewCache.my_gradr_img1);
				} else if (xhn == 2) {
					ImageLoader.getInstance().displayImage(string,
							viewCache.my_gradr_img2);
				} else if (xhn == 3) {
					ImageLoader.getInstance().displayImage(string,
							viewCache.my_gradr_img3);
				} else if (xhn == 4) {
					ImageLoader.getInstance().displayImage(string,
							viewCache.my_gradr_img4);
				}
				xhn++;

			}

		}

		// fid is final so this listener can capture it; mcontext must be a FragmentActivity or the
		// cast throws when the row is tapped.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mcontext, RatingDetailsActivity.class);
				intent.putExtra("id", fid);
				((FragmentActivity) mcontext).startActivityForResult(intent,
						1002);

			}
		});

		return layout;
	}

	public void toast(String text) {

		Toast.makeText(mcontext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Per-row view holder; image fields beyond the chosen layout's count stay null.
	 */
	public class ViewCache {
		private TextView tv_gradr_name, tv_gradr_time, tv_gradr_count;
		private ImageView my_gradr_img1, my_gradr_img2, my_gradr_img3,
				my_gradr_img4;

	}

}
