package com.zalravia.Team.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports the soft keyboard from its own size changes: with
 * windowSoftInputMode adjustResize it shrinks when the keyboard shows and grows back when it
 * hides.
 */
public class TeamScrollView extends ScrollView {

	private OnKeyBoardShowListener mListener;

	public TeamScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyBoardShowListener(OnKeyBoardShowListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) and width changes such as rotation are not keyboard
		// changes.
		if (mListener != null && oldh != 0 && w == oldw && h != oldh) {
			mListener.onKeyBoardShow(h < oldh);
		}
	}
}
