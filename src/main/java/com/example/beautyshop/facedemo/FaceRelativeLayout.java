/*
 * Comment input bar that toggles an emoji grid and inserts the chosen emoji into the message
 * field. Its children are looked up once inflation ends. The emoji list is fetched from
 * FaceConversionUtil only on the first opening of the grid, then shared by the inner adapter and
 * the item click handler. Opening the grid hides the soft keyboard, and hideFaceView lets the
 * hosting screen close the grid and learn whether it was open.
 */
package com.example.beautyshop.facedemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.beautyshop.activity.R;

import java.util.List;

public class FaceRelativeLayout extends RelativeLayout implements
		View.OnClickListener, OnItemClickListener {

	private EditText et_sendmessage;// 评论输入框
	private GridView face_grid;// 表情选择框
	private List<FaceConversionUtil.ChatEmoji> emojis;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the lookups happen here and not in the
		// constructors; the layout must contain et_sendmessage, face_grid and btn_face, or the
		// listener calls throw NullPointerException.
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		face_grid = (GridView) findViewById(R.id.face_grid);
		face_grid.setOnItemClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_face) {// 显示或隐藏表情选择框
			if (face_grid.getVisibility() == View.VISIBLE) {
				face_grid.setVisibility(View.GONE);
			} else {
				// On the first opening only, the util is given the context, the emoji list is
				// taken from it and the adapter is attached; later openings reuse both.
				if (emojis == null) {
					FaceConversionUtil util = FaceConversionUtil.getInstace();
					util.getFileText(getContext());
					emojis = util.getEmojis();
					face_grid.setAdapter(new FaceAdapter());
				}
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is closed before the grid appears, so the grid is not shown
				// together with the keyboard.
				imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
				face_grid.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the same emojis list the adapter draws from; the converted text is
		// appended at the end of the field, not at the cursor.
		String code = emojis.get(position).character;
		et_sendmessage.append(FaceConversionUtil.getInstace()
				.getExpressionString(getContext(), code));
	}

	/** 隐藏表情选择框,原来显示着返回true */
	public boolean hideFaceView() {
		if (face_grid.getVisibility() == View.VISIBLE) {
			face_grid.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter is attached only after emojis is loaded, so the list is never null here.
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(getContext());
				// Cells are 40 dp tall: 40 times the screen density, for example 80 px at density
				// 2.0; the width fills the grid column.
				int size = (int) (40 * getResources().getDisplayMetrics().density);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			// id is a drawable resource id; it is set on every bind because a recycled cell still
			// shows its previous emoji.
			imageView.setImageResource(emojis.get(position).id);
			return imageView;
		}
	}

}
