/*
 * Feeds a list of rating posts. Every getView call inflates a row and fills it from one map in
 * contents: nickname, time, text, avatar, age with a sex icon, an unread badge, comment and like
 * counts, and distance. The constructor reads the user id and coordinates once from the "user"
 * SharedPreferences. getView compares that id with each row's uid to hide the distance and avatar
 * link on the user's own posts. The images JSON feeds a grid that opens ImagePagerActivity. The
 * share button downloads those images in an AsyncTask to external storage, then sends them to
 * another app's share screen.
 */
package com.example.beautyshop.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.beautyshop.activity.ImagePagerActivity;
import com.example.beautyshop.activity.NoScrollGridView;
import com.example.beautyshop.activity.OtherInfoActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.activity.RatingDetailsActivity;
import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.ShareProgress;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RatingAdapter extends BaseAdapter {
	/**
	 * Share switch read by btn_dsyx: 0 shows the not-installed toast, any other value starts the
	 * share flow. Nothing in this class changes it from 0.
	 */
	public int sfaz = 0;
	public List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	private Context mcontext;
	ViewCache viewCache;
	private int usid;
	/**
	 * Current user's coordinates, fixed at construction; later preference changes are not picked
	 * up.
	 */
	private double latitude_start, longitude_start;

	public RatingAdapter() {

	}

	public Context getMcontext() {
		return mcontext;
	}

	public void setMcontext(Context mcontext) {
		this.mcontext = mcontext;
	}

	public RatingAdapter(Context mcontext, List<Map<String, Object>> contents) {
		this.mcontext = mcontext;
		this.contents = contents;
		SharedPreferences sharedPreferences = mcontext.getSharedPreferences(
				"user", Context.MODE_PRIVATE); // 私有数据
		// The "0" defaults keep parsing from failing when nothing is stored. The no-arg
		// constructor skips all this, leaving usid and coordinates at 0 and mcontext null until
		// setMcontext is called.
		usid = Integer.parseInt(sharedPreferences.getString("id", "0"));
		latitude_start = Double.parseDouble(sharedPreferences.getString(
				"latitude", "0"));
		longitude_start = Double.parseDouble(sharedPreferences.getString(
				"longitude", "0"));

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
		LayoutInflater inflater = LayoutInflater.from(mcontext);
		View layout = inflater.inflate(R.layout.activity_grade_colligate_item,
				null);

		// The row is inflated anew rather than reusing convertView, so the holder is built here on
		// each call.
		viewCache = (ViewCache) layout.getTag();
		if (viewCache == null) {
			viewCache = new ViewCache();
			viewCache.tv_colligate_name = (TextView) layout
					.findViewById(R.id.tv_colligate_name);
			viewCache.tv_colligate_time = (TextView) layout
					.findViewById(R.id.tv_colligate_time);
			viewCache.txt_colligate_age = (TextView) layout
					.findViewById(R.id.txt_colligate_age);
			viewCache.txt_colligate_map = (TextView) layout
					.findViewById(R.id.txt_colligate_map);
			viewCache.txt_colligate_content = (TextView) layout
					.findViewById(R.id.txt_colligate_content);
			viewCache.gridView = (NoScrollGridView) layout
					.findViewById(R.id.gridView);
			viewCache.btn_dsyx = (Button) layout.findViewById(R.id.btn_dsyx);
			viewCache.btn_pls = (Button) layout.findViewById(R.id.btn_pls);
			viewCache.btn_zan = (Button) layout.findViewById(R.id.btn_zan);
			viewCache.icon_colligate = (CircleImageView) layout
					.findViewById(R.id.icon_colligate);
			viewCache.btn_messagecount = (Button) layout
					.findViewById(R.id.btn_messagecount);
			layout.setTag(viewCache);
		} else {
			viewCache = (ViewCache) layout.getTag();
		}

		Map<String, Object> m = contents.get(position);

		// uid and fid are final so the click listeners can capture them; a missing key reads as
		// "null" and parseInt throws.
		final int uid = Integer.parseInt("" + m.get("uid"));
		final int fid = Integer.parseInt("" + m.get("id"));
		final String images2 = "" + m.get("images");
		String[] imgurl = null;
		String stylist = "" + m.get("stylist");
		if (stylist.equals("1")) {
			viewCache.tv_colligate_name.setText("造型师-"
					+ m.get("user_nicename"));
		} else {

			viewCache.tv_colligate_name.setText("" + m.get("user_nicename"));

		}
		String mcount = "" + m.get("count");
		// A count of 150 shows "+99" and 7 shows "7"; at 0 or below the badge keeps whatever
		// visibility the layout gives it.
		int mcount2 = Integer.parseInt(mcount);
		if (mcount2 > 99) {
			viewCache.btn_messagecount.setVisibility(View.VISIBLE);
			viewCache.btn_messagecount.setText("+99");
		} else if (mcount2 > 0) {
			viewCache.btn_messagecount.setVisibility(View.VISIBLE);
			viewCache.btn_messagecount.setText(mcount2 + "");
		}
		viewCache.btn_pls.setText("评论(" + m.get("comments") + ")");
		viewCache.btn_zan.setText("赞(" + m.get("vote") + ")");
		viewCache.tv_colligate_time.setText(Common.getStandardDate(Common
				.getTime("" + m.get("time"))));
		viewCache.txt_colligate_content.setText("" + m.get("content"));
		String picUrl = "" + m.get("avatar");
		ImageLoader.getInstance().displayImage(picUrl,
				viewCache.icon_colligate);
		String sex = "" + m.get("sex");
		// Any value other than "1", including a missing key read as "null", gets the female icon;
		// "1" keeps the layout's default drawable.
		if (!sex.equals("1")) {
			Drawable drawable = mcontext.getResources().getDrawable(
					R.drawable.icon_female);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			viewCache.txt_colligate_age.setCompoundDrawables(drawable, null,
					null, null);
		}
		viewCache.txt_colligate_age.setText("" + m.get("age"));
		// Own posts hide the distance; for others the row's latitude and longitude must parse as
		// doubles.
		if (usid == uid) {
			viewCache.txt_colligate_map.setVisibility(View.GONE);
		} else {
			double latitude_end = Double.parseDouble("" + m.get("latitude"));
			double longitude_end = Double.parseDouble("" + m.get("longitude"));
			LatLng pt_start = new LatLng(latitude_start, longitude_start);
			LatLng pt_end = new LatLng(latitude_end, longitude_end);

			// The result is treated as meters: 1234.5 exceeds 500, becomes 1.2345 and shows
			// "1.23KM", while 320 shows "320.00M".
			double map = DistanceUtil.getDistance(pt_start, pt_end);

			DecimalFormat df = new DecimalFormat("0.00");

			String mapjl;
			if (map > 500) {
				mapjl = df.format(map / 1000) + "KM";
				viewCache.txt_colligate_map.setText(mapjl);
			} else {
				mapjl = df.format(map) + "M";
				viewCache.txt_colligate_map.setText(mapjl);
			}

		}

		// On a parse failure imgurl stays null and the grid is hidden below.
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
		if (imgurl != null && imgurl.length > 0) {
			viewCache.gridView.setVisibility(View.VISIBLE);
			viewCache.gridView.setAdapter(new MyGridAdapter(imgurl, mcontext));
			// Copied into a final local so the item listener can pass the array and tapped index
			// to imageBrower.
			final String[] imgurl1 = imgurl;
			viewCache.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					imageBrower(position, imgurl1);

				}
			});

		} else {

			viewCache.gridView.setVisibility(View.GONE);
		}
		// Final alias of this row's badge so the comment and like listeners hide the right button;
		// viewCache itself is reassigned on the next getView.
		final Button btn_messag = viewCache.btn_messagecount;

		viewCache.btn_dsyx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sfaz == 0) {

					Toast.makeText(mcontext, "您还未安装微信客户端", Toast.LENGTH_SHORT)
							.show();
				} else {
					// ShareProgress is shown first, then handed a cancel listener and an fxdwx
					// listener bound to this row's raw images JSON and id.
					ShareProgress.show(mcontext);
					ShareProgress.mycancel(new mycancel());
					ShareProgress.fxdwx(new fxdwx(images2, fid));
				}

			}
		});

		viewCache.btn_pls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The badge is cleared before leaving. The comment button, like button and whole
				// row all open RatingDetailsActivity with this id and request code 1002, which
				// requires mcontext to be a FragmentActivity.
				btn_messag.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setClass(mcontext, RatingDetailsActivity.class);
				intent.putExtra("id", fid);
				((FragmentActivity) mcontext).startActivityForResult(intent,
						1002);

			}
		});

		viewCache.btn_zan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				btn_messag.setVisibility(View.GONE);

				Intent intent = new Intent();
				intent.setClass(mcontext, RatingDetailsActivity.class);
				intent.putExtra("id", fid);
				((FragmentActivity) mcontext).startActivityForResult(intent,
						1002);
			}
		});

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finds the badge from the tapped row view rather than the captured alias; both
				// resolve to the same button.
				Button btn_messagecount = (Button) v
						.findViewById(R.id.btn_messagecount);
				btn_messagecount.setVisibility(View.GONE);

				Intent intent = new Intent();
				intent.setClass(mcontext, RatingDetailsActivity.class);
				intent.putExtra("id", fid);
				((FragmentActivity) mcontext).startActivityForResult(intent,
						1002);
			}
		});

		// Only posts by other users get an avatar link to OtherInfoActivity with their uid.
		if (usid != uid) {
			viewCache.icon_colligate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.setClass(mcontext, OtherInfoActivity.class);
					intent.putExtra("id", uid);
					mcontext.startActivity(intent);
				}
			});
		}

		return layout;
	}

	/**
	 * Passes the whole URL array plus the tapped index so the pager can open on that image.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(mcontext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);

		mcontext.startActivity(intent);
	}

	public void toast(String text) {

		Toast.makeText(mcontext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Click listener that only dismisses the ShareProgress dialog.
	 */
	public class mycancel implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ShareProgress.dialogcancel();
		}
	}

	/**
	 * Share listener holding one row's images JSON and rating id; the work runs in an AsyncTask
	 * because loadImageSync blocks while fetching.
	 */
	public class fxdwx implements View.OnClickListener {
		String images = null;
		int fid = 0;

		public fxdwx(String images, int fid) {
			this.images = images;
			this.fid = fid;
		}

		@Override
		public void onClick(View v) {
			// 图片在后台下载保存，完成后再分享
			new AsyncTask<String, Void, Map<String, File>>() {
				@Override
				protected Map<String, File> doInBackground(String... params) {
					// Images are cached as <fid>_<n>.jpg under an amz folder on external storage,
					// n starting at 1; mkdir creates only that last folder.
					File temp = new File(Environment.getExternalStorageDirectory()
							.getPath() + "/amz/");
					if (!temp.exists())
						temp.mkdir();
					if (!images.equals("")) {

						try {

							JSONArray imagesArr = new JSONArray(images);
							int images_count = imagesArr.length();
							for (int j = 0; j < images_count; j++) {
								String imgstr = (String) imagesArr.opt(j);
								Bitmap bitmap = ImageLoader.getInstance()
										.loadImageSync(imgstr);
								Log.i("imgstr",
										"" + imgstr + "==" + temp.getAbsolutePath()
												+ "/" + fid + "_" + (j + 1) + ".jpg");
								File tempFile = new File(temp.getAbsolutePath() + "/"
										+ fid + "_" + (j + 1) + ".jpg");
								// An existing file is kept rather than rewritten, and a null
								// bitmap writes nothing, so a later share of the same post reuses
								// earlier saves.
								if (!tempFile.exists() && bitmap != null) {
									FileOutputStream foutput = null;
									try {
										foutput = new FileOutputStream(tempFile);
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, foutput);
										foutput.close();
									} catch (IOException e) {

										e.printStackTrace();
									}

								}
							}
							// Built from indices rather than from what was saved, so it holds a
							// File for every index whether or not that file exists on disk.
							Map<String, File> files = new HashMap<String, File>();
							for (int j = 0; j < images_count; j++) {
								File file = new File(temp, fid + "_" + (j + 1)
										+ ".jpg");
								files.put(fid + "_" + (j + 1), file);
							}
							return files;

						} catch (JSONException e) {

							e.printStackTrace();
						}
						
					}
					// Empty or unparsable images yield null, and onPostExecute then skips sharing.
					return null;
				}

				@Override
				protected void onPostExecute(Map<String, File> files) {
					if (files != null) {
						shareToTimeLine(files);
					}
				}
			}.execute();
		}

	}

	/**
	 * Listener that dismisses the dialog and shows a placeholder message.
	 */
	public class fxdxlwb implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ShareProgress.dialogcancel();

			toast("开发中");
		}
	}

	/**
	 * Sends every file as a file URI in one ACTION_SEND_MULTIPLE intent aimed at a fixed external
	 * component. The order follows HashMap iteration, not image index, and startActivity throws
	 * ActivityNotFoundException if that component is absent.
	 */
	private void shareToTimeLine(Map<String, File> files) {
		Intent intent = new Intent();

		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for (File file : files.values()) {
			imageUris.add(Uri.fromFile(file));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		mcontext.startActivity(intent);
	}

	/**
	 * Per-row view holder filled once per getView call.
	 */
	public class ViewCache {
		private TextView tv_colligate_name, tv_colligate_time,
				txt_colligate_age, txt_colligate_map, txt_colligate_content;
		private NoScrollGridView gridView;
		private Button btn_pls, btn_dsyx, btn_zan;
		private CircleImageView icon_colligate;
		private Button btn_messagecount;

	}

}
