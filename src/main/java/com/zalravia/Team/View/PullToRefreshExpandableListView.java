package com.zalravia.Team.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.zalravia.Team.R;

/**
 * An ExpandableListView that refreshes when pulled down at its top. Its constructor adds one
 * header row, the refresh header, with the id R.id.expandblelistview_head. Without a refresh
 * listener the pull gesture is off.
 */
public class PullToRefreshExpandableListView extends ExpandableListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private PullToRefreshHeader mHeader;
	private OnRefreshListener mRefreshListener;

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Added before any setAdapter.
		mHeader = new PullToRefreshHeader(context, this);
		mHeader.view.setId(R.id.expandblelistview_head);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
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
		if (mRefreshListener != null && mHeader.onTouchEvent(ev))
			mRefreshListener.onRefresh();
		return super.onTouchEvent(ev);
	}
}
