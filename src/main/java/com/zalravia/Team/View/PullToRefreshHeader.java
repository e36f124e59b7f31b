package com.zalravia.Team.View;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.Team.R;

/**
 * The refresh header row of the pull-to-refresh lists, with the pull gesture: a drag down at the
 * top of the list beyond a threshold, then a release, refreshes.
 */
class PullToRefreshHeader {
	static final int STATE_DONE = 0;
	static final int STATE_PULL = 1;
	static final int STATE_RELEASE = 2;
	static final int STATE_REFRESHING = 3;

	final LinearLayout view;
	private TextView mText;
	int state = -1;
	private float mStartY = -1;
	// Pull distance (half the finger travel) needed before a release refreshes.
	private int mThreshold;
	private ListView mList;

	/** Adds itself as the list's one header row; not selectable, so it takes no clicks. */
	PullToRefreshHeader(Context context, ListView list) {
		mList = list;
		float density = context.getResources().getDisplayMetrics().density;
		mThreshold = (int) (60 * density);
		view = new LinearLayout(context);
		view.setGravity(Gravity.CENTER);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		mText.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
		view.addView(mText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		list.addHeaderView(view, null, false);
		setState(STATE_DONE);
	}

	void setState(int newState) {
		if (newState == state)
			return;
		state = newState;
		switch (newState) {
		case STATE_DONE:
			mText.setVisibility(View.GONE);
			return;
		case STATE_PULL:
			mText.setText(R.string.pull_to_refresh_pull);
			break;
		case STATE_RELEASE:
			mText.setText(R.string.pull_to_refresh_release);
			break;
		case STATE_REFRESHING:
			mText.setText(R.string.pull_to_refresh_refreshing);
			break;
		}
		mText.setVisibility(View.VISIBLE);
	}

	private boolean isAtTop() {
		// While done this row is 0 high, so a list at its top can show row 1 first.
		return mList.getFirstVisiblePosition() <= 1
				&& (mList.getChildCount() == 0 || mList.getChildAt(0).getTop() >= mList.getListPaddingTop());
	}

	/** Follows the gesture; true when a release asks for a refresh, which is then shown. */
	boolean onTouchEvent(MotionEvent ev) {
		if (state == STATE_REFRESHING)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that reaches the top while moving starts the pull from there.
			if (mStartY < 0 && isAtTop())
				mStartY = ev.getY();
			if (mStartY >= 0) {
				int pull = (int) (ev.getY() - mStartY) / 2;
				if (pull >= mThreshold)
					setState(STATE_RELEASE);
				else if (pull > 0)
					setState(STATE_PULL);
				else
					setState(STATE_DONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			if (state == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				setState(STATE_REFRESHING);
				return true;
			}
			setState(STATE_DONE);
			break;
		}
		return false;
	}
}
