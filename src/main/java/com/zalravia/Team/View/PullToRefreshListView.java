package com.zalravia.Team.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that refreshes when pulled down at its top. It adds one header row (the refresh
 * header) in its constructor, so adapter positions are shifted by one.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private PullToRefreshHeader mHeader;
	private boolean mRefreshable = true;
	private boolean mLastItemShown = false;

	private OnRefreshListener mRefreshListener;
	private OnLastItemVisibleListener mLastItemVisibleListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeader = new PullToRefreshHeader(context, this);
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mLastItemVisibleListener = listener;
	}

	/**
	 * Turns the pull gesture on or off. A refresh already shown is left alone.
	 */
	public void setRefreshable(boolean refreshable) {
		mRefreshable = refreshable;
		if (!refreshable && mHeader.state != PullToRefreshHeader.STATE_REFRESHING)
			mHeader.setState(PullToRefreshHeader.STATE_DONE);
	}

	/**
	 * Shows the refreshing header. The caller starts the request itself, so onRefresh is not called.
	 */
	public void refreshing() {
		mHeader.setState(PullToRefreshHeader.STATE_REFRESHING);
	}

	public void onRefreshComplete() {
		mHeader.setState(PullToRefreshHeader.STATE_DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshable && mRefreshListener != null && mHeader.onTouchEvent(ev))
			mRefreshListener.onRefresh();
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires once each time the last row comes into view, and only when there are adapter
		// rows besides the header and footers.
		boolean shown = totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		if (shown && !mLastItemShown && mLastItemVisibleListener != null)
			mLastItemVisibleListener.onLastItemVisible();
		mLastItemShown = shown;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
