package com.zalravia.Team.ActivityUtils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view.
 */
public class TeamKeyBoardManager {

	/**
	 * Called while a screen is being built, before the view is shown, so the focus and the
	 * keyboard request wait delay milliseconds on the UI thread.
	 */
	public static void delayShowKeyBoard(final Context context, final View v, int delay) {
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		}, delay);
	}

	public static void hideKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
