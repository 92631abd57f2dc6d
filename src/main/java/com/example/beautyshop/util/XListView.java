/*
 * ListView with a pull-to-refresh header and a load-more footer, both hidden until enabled. A
 * downward drag of more than 50 px from the top starts a refresh, while the end of the list coming
 * into view or a tap on the footer starts loading more. Each start sets a busy flag and calls the
 * IXListViewListener, and the host must call stopRefresh or stopLoadMore when its work ends, or
 * later triggers are ignored. The view registers itself as the underlying scroll listener and
 * forwards events to any listener set from outside.
 */
package com.example.beautyshop.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.beautyshop.activity.R;

public class XListView extends ListView implements OnScrollListener {

	/**
	 * Compared with the finger's movement in raw pixels, not scaled by screen density.
	 */
	private static final int PULL_DISTANCE = 50;// 下拉多少像素触发刷新

	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	// 头部：下拉刷新
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private boolean mEnablePullRefresh = false;
	private boolean mPullRefreshing = false;
	/**
	 * -1 means no drag is tracked; set on ACTION_DOWN and cleared once a refresh fires or the
	 * gesture ends.
	 */
	private float mDownY = -1;

	// 底部：查看更多
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mIsFooterReady = false;
	/**
	 * Holds the previous onScroll result, so load-more fires only when the end first comes into
	 * view, not on every scroll while it stays visible.
	 */
	private boolean mLastItemVisible = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// The superclass method is called because this class's own override only stores an outside
		// listener.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		View headerView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = headerView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		mHeaderContent.setVisibility(View.GONE);
		// Added as a non-selectable header before any adapter, so the header sits at position 0
		// and list rows start at position 1.
		addHeaderView(headerView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，并且要在setAdapter之前
		if (!mIsFooterReady) {
			// The flag keeps a second setAdapter call from adding the footer twice.
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Only the header's content is hidden; the header view itself stays in the list.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		// Disabling also clears a load in progress and resets the footer text.
		if (!enable) {
			mPullLoading = false;
			mFooterHint.setText("查看更多");
		}
	}

	public void stopRefresh() {
		// Until this is called, startRefresh returns early and no further refresh can start.
		mPullRefreshing = false;
		mHeaderHint.setText("下拉刷新");
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterHint.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void startRefresh() {
		// Ignored while disabled or already refreshing, so one long drag calls onRefresh at most
		// once.
		if (!mEnablePullRefresh || mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		mHeaderHint.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Same guard as refresh: a scroll to the end and a footer tap during a load give only one
		// onLoadMore.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Fires during the move once the finger is more than 50 px below its down point while
			// the list is at the top: down at y=100, move to y=151. Resetting mDownY limits this
			// to one refresh per gesture.
			if (mDownY >= 0 && isAtTop() && ev.getY() - mDownY > PULL_DISTANCE) {
				mDownY = -1;
				startRefresh();
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				mDownY = -1;
			}
			break;
		default:
			// Other actions, such as cancel or a second finger going down, drop the tracked drag.
			mDownY = -1;
			break;
		}
		// The event still reaches ListView, so normal scrolling goes on alongside the pull check.
		return super.onTouchEvent(ev);
	}

	// 列表在最顶上(头部或第一条完整露出)
	private boolean isAtTop() {
		int first = getFirstVisiblePosition();
		// Position 0 is the header; with the header scrolled off, the first row counts only if its
		// top is not above the list padding.
		return first == 0 || (first == 1 && getChildCount() > 0
				&& getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stored rather than registered, so this view stays the only real scroll listener and can
		// forward events.
		mScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 最后一项刚刚露出来时加载更多
		boolean lastVisible = totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		// totalItemCount includes header and footer, so the footer coming into view counts as the
		// end: first 5 plus 6 visible reaches a total of 11.
		if (lastVisible && !mLastItemVisible) {
			startLoadMore();
		}
		mLastItemVisible = lastVisible;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	/**
	 * Called from touch, scroll and click handling; after each callback the host must call the
	 * matching stop method.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

}
