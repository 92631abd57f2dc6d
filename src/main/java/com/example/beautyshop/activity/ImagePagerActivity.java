/*
 * Full-screen image viewer: pages through the URLs passed in image_urls with a ViewPager, starting
 * at image_index. Each page is a fresh ImageView filled by Universal Image Loader. A
 * "current/total" label is kept in step with the selected page.
 */
package com.example.beautyshop.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 大图浏览：image_urls 中的图片，从 image_index 开始，显示 "第几张/共几张"
 */
public class ImagePagerActivity extends FragmentActivity {

	private ViewPager pager;
	private TextView indicator;
	private String[] urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);

		urls = getIntent().getStringArrayExtra("image_urls");
		// A missing extra becomes an empty array so the adapter count and the label never read
		// null; the label then shows "1/0".
		if (urls == null) {
			urls = new String[0];
		}
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		int index = getIntent().getIntExtra("image_index", 0);
		pager.setCurrentItem(index);
		// The label is set directly for the start page because onPageSelected is not reported when
		// the start page is already current, as with index 0.
		showIndicator(index);
	}

	private void showIndicator(int position) {
		// Positions are zero-based, so page 0 of 5 shows "1/5".
		indicator.setText((position + 1) + "/" + urls.length);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key returned by instantiateItem is the ImageView itself, so identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			ImageLoader.getInstance().displayImage(urls[position], imageView);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view lets the pager drop pages that scroll out of its offscreen window.
			container.removeView((View) object);
		}
	}
}
