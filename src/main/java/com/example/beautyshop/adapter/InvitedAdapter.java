/*
 * Binds a list of invitation maps to rows that show details and price, open a private RongIM chat
 * with the sender and, in one layout, let the viewer pick an invitation through a server call.
 * setStatus chooses the row layout and setIfuser chooses whether prices are shown, so both must be
 * set before the list draws; a null status makes getView throw. Tapping the select button stores
 * the row's id and position in fields and runs pitchonInvited in the background. When the server
 * replies with status "0", clean() restyles every visible child of the last parent and marks the
 * chosen row.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.activity.R;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedAdapter extends BaseAdapter {

	public List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	/**
	 * iid and position2 carry the last tapped row to pitchonInvited; a second tap before the reply
	 * overwrites them.
	 */
	private int iid,position2;
	private String status;
	private int ifuser;
	/**
	 * The parent passed to the latest getView call, walked later by clean().
	 */
	ViewGroup viewGroup;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setIfuser(int ifuser) {
		this.ifuser = ifuser;
	}

	private Context mcontext;

	public Context getMcontext() {
		return mcontext;
	}

	public void setMcontext(Context mcontext) {
		this.mcontext = mcontext;
	}

	public InvitedAdapter() {
	}

	public InvitedAdapter(Context mcontext, List<Map<String, Object>> contents) {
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
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void mynotify() {
		super.notify();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewGroup = parent;
		LayoutInflater inflater = LayoutInflater.from(mcontext);
		View layout;
		// Status "1" selects the second layout, whose rows get no select button, so
		// btn_invited_xzt stays null in that holder.
		if (status.equals("1")) {
			layout = inflater.inflate(R.layout.activity_invited_item2, null);
		} else {
			layout = inflater.inflate(R.layout.activity_invited_item, null);
		}
		viewCache = (ViewCache) layout.getTag();
		if (viewCache == null) {
			viewCache = new ViewCache();
			viewCache.layout_sfxsan = (LinearLayout) layout.findViewById(R.id.layout_sfxsan);
			if (!status.equals("1")) {
				viewCache.btn_invited_xzt = (Button) layout.findViewById(R.id.btn_invited_xzt);
			}
			viewCache.img_xz = (ImageView) layout.findViewById(R.id.img_xz);
			viewCache.tv_nr = (TextView) layout.findViewById(R.id.tv_nr);
			viewCache.tv_pr = (TextView) layout.findViewById(R.id.tv_pr);
			viewCache.btn_invited_lyl = (Button) layout.findViewById(R.id.btn_invited_lyl);
			layout.setTag(viewCache);
		} else {
			viewCache = (ViewCache) layout.getTag();
		}

		Map<String, Object> m = contents.get(position);
		// id, uid and nicename are captured as finals so the click listeners keep this row's
		// values.
		final int id = Integer.parseInt(m.get("id") + "");
		final int luid = Integer.parseInt(m.get("uid") + "");
		final String luname = m.get("nicename") + "";

		viewCache.tv_nr.setText(m.get("details") + "");
		// Only ifuser 1 shows the real price and makes layout_sfxsan visible; any other value
		// masks the price.
		if (ifuser == 1) {
			viewCache.tv_pr.setText(m.get("price") + " 元");
			viewCache.layout_sfxsan.setVisibility(View.VISIBLE);
		} else {
			viewCache.tv_pr.setText("*** 元");
		}
		// A row whose own status is "1" gets the zb image, the same mark that clean() later gives
		// the chosen row.
		if ((m.get("status") + "").equals("1")) {
			viewCache.img_xz.setImageResource(R.drawable.zb);
		}
		viewCache.btn_invited_lyl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the chat only when the RongIM instance and its client both exist;
				// otherwise it shows a server-not-connected toast.
				if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
					RongIM.getInstance().startConversation(mcontext, Conversation.ConversationType.PRIVATE,
							luid + "", luname);
				} else {
					toast("服务器未连接成功");
				}
			}
		});
		// The null check skips the second layout, where no select button is bound.
		if (viewCache.btn_invited_xzt != null) {
			viewCache.btn_invited_xzt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iid = id;
					position2 = position;
					new pitchonInvited().execute();
					// The progress dialog shows until onPostExecute cancels it on either outcome.
					CustomProgress.show(mcontext, "处理中...", false, null);
				}
			});
		}

		return layout;
	}

	ViewCache viewCache;

	public class ViewCache {
		private LinearLayout layout_sfxsan;
		private ImageView img_xz;
		private TextView tv_nr;
		private TextView tv_pr;
		private Button btn_invited_lyl;
		private Button btn_invited_xzt;
	}

	public void toast(String text) {
		Toast.makeText(mcontext, text, Toast.LENGTH_SHORT).show();
	}

	private class pitchonInvited extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Fills the static MyConfig.params map with the controller, action and invitation id,
			// then posts it to MyConfig.HttpUrl.
			new MyConfig();
			// 添加参数
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Demand");
			MyConfig.params.put("a", "pitchonInvited");
			MyConfig.params.put("id", iid);
			return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The reply must be JSON with status and info; a parse failure cancels the dialog
				// and shows a network error toast instead.
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				// Status "0" means the choice succeeded, and position2 picks the row to mark; any
				// other status shows the server's info text.
				if (status.equals("0")) {
					clean(position2);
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

	/**
	 * Every child of viewGroup must contain layout_sfxsan, btn_invited_lyl and btn_invited_xzt,
	 * which rows from the non-"1" layout do. The method hides each select button and sizes
	 * layout_sfxsan to the chat button's current measured width and height.
	 */
	public void clean(int position) {
		int child = viewGroup.getChildCount();
		for (int i = 0; i < child; i++) {
			LinearLayout layout_sfxsan = (LinearLayout) viewGroup.getChildAt(i).findViewById(R.id.layout_sfxsan);
			Button invited_lyl = (Button) viewGroup.getChildAt(i).findViewById(R.id.btn_invited_lyl);
			Button invited_xzt = (Button) viewGroup.getChildAt(i).findViewById(R.id.btn_invited_xzt);
			invited_xzt.setVisibility(View.GONE);
			layout_sfxsan
					.setLayoutParams(new LinearLayout.LayoutParams(invited_lyl.getWidth(), invited_lyl.getHeight()));
			// The position is compared with the child index, so the mark lands on the i-th visible
			// child.
			if (i == position) {
				ImageView img_xz = (ImageView) viewGroup.getChildAt(i).findViewById(R.id.img_xz);
				img_xz.setImageResource(R.drawable.zb);
			}
		}
	}

}
