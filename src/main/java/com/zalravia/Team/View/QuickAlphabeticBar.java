/*
 * Vertical index bar that paints '#' and A–Z in equal rows. On touch it maps the finger's y
 * position to a letter, shows that letter in an optional overlay TextView, and scrolls an
 * ExpandableListView to the group the adapter reports for that letter. onDraw sets the row height
 * that onTouchEvent divides by, so touches before the first draw use the default of 30 px.
 * setListView must be called before the bar is touched.
 */
package com.zalravia.Team.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalravia.Team.Adapter.TeamContactsAdapter;

/**
 * 字母快捷栏控件
 */
public class QuickAlphabeticBar extends View {

	private ExpandableListView mListView;

	private TextView mDialogText;

	private Paint mPaint;

	private int mAlphaHeight = 30;

	private char[] mAlphas;

	private Handler mHandler;

	private float mDensity;

	private TeamContactsAdapter mAdapter;

	public QuickAlphabeticBar(Context context) {
		super(context);
		init();
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint();
		mHandler = new Handler();
		mAlphas = new char[]{'#','A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
				'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z'};
	}

	public void setListView(ExpandableListView listview, TeamContactsAdapter adapter, float density) {
		mListView = listview;
		mDensity = density;
		mAdapter = adapter;
	}

	public void setTextView(TextView dialogText) {
		mDialogText = dialogText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		final float y = event.getY();

		// The cast applies to y before the division, so this is integer division: y = 45.7 with 20
		// px rows gives 45 / 20 = 2, which is 'B', and the index is then clamped to the array.
		int index = (int) y / mAlphaHeight;

		if (index >= mAlphas.length) {
			index = mAlphas.length - 1;
		} else if (index < 0) {
			index = 0;
		}

		final String alpha = String.valueOf(mAlphas[index]);

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			// The overlay update is posted to the Handler created in init, so it runs later on
			// that Handler's looper.
			mHandler.post(new Runnable() {

				public void run() {
					if (mDialogText != null) {
						mDialogText.setText(alpha);
						if (mDialogText.getVisibility() != View.VISIBLE)
							mDialogText.setVisibility(View.VISIBLE);
					}
				}

			});
			int position = mAdapter.getGroupPositionForSortKey(mAlphas[index]);
			// -1 means the adapter has no group for this letter, so the list stays where it is.
			if (position != -1) {
				mListView.setSelectedGroup(position);
			}
		} else {
			// Any other action, such as ACTION_UP or ACTION_CANCEL, hides the overlay.
			mHandler.post(new Runnable() {

				public void run() {
					if (mDialogText != null) {
						if (mDialogText.getVisibility() != View.INVISIBLE)
							mDialogText.setVisibility(View.INVISIBLE);
					}
				}

			});
		}

		// Returning true consumes the gesture, so the bar keeps receiving the MOVE and UP events.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(0xFF595C61);
		if(mDensity < 1.5)
		{
			mPaint.setTextSize(15);
		}
		else if(mDensity < 2.0)
		{
			mPaint.setTextSize(20);
		}
		else
		{
			mPaint.setTextSize(25);
		}
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setAntiAlias(true);

		final int viewWidth = this.getWidth();
		// The last 10 pixels are left unused. A 550 px view gives (550-10)/27 = 20 px per letter;
		// a view shorter than 37 px still gets 1 px rows, as onTouchEvent divides by this.
		mAlphaHeight = Math.max(1, (this.getHeight()-10) / mAlphas.length);

		for (int i = 0; i < mAlphas.length; i++) {
			final String alphaStr = String.valueOf(mAlphas[i]);

			// Centres the letter horizontally; viewWidth / 2 is integer division before half the
			// text width is subtracted.
			final float xPos = viewWidth / 2 - mPaint.measureText(alphaStr)
					/ 2;
			// The baseline sits at the bottom of row i, so with 20 px rows 'A' (i = 1) is drawn at
			// y = 40.
			final float yPos = mAlphaHeight * i + mAlphaHeight;
			canvas.drawText(alphaStr, xPos, yPos, mPaint);
		}
	}
}
