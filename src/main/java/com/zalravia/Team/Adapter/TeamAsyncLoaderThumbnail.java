/*
 * Loads one avatar or logo bitmap off the UI thread by running the GetAvatar action, then shows it
 * in the ImageView and stores it in TeamCache. doInBackground saves its six arguments into fields,
 * which onPostExecute reads afterwards.
 */
package com.zalravia.Team.Adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.R;

public class TeamAsyncLoaderThumbnail extends
		AsyncTask<Object, Integer, Object> {
	private ImageView mView;
	private String mUrl = null;
	private String type;
	private int round;
	private int height;
	private int width;

	@Override
	protected TNAction doInBackground(Object... params) {
		mView = (ImageView) params[0];
		mUrl = (String) params[1];
		width = (Integer) params[2];
		height = (Integer) params[3];
		round = (Integer) params[4];
		type = (String) params[5];
		return TNAction.runAction(TeamActionType.GetAvatar, mUrl,
				width,height, round,type);
	}

	/**
	 * The cache is checked again first; on a hit, the action result is not used. A finished
	 * action's first output is cached under the same URL, size and round key, so later
	 * TeamAdapterUtils.loadAvatar calls find it. On failure, a team logo gets the logo default and
	 * any other type gets user_icon.
	 */
	@Override
	protected void onPostExecute(final Object input) {
		Bitmap bitmap = TeamCache.getInstance().getAvatar(mUrl, width, height,round);
		if (bitmap != null) {
			mView.setImageBitmap(bitmap);
		} else {
			if (input != null && ((TNAction) input).result == TNAction.TNActionResult.Finished) {
				final TNAction act = (TNAction) input;
				final Bitmap bmp = (Bitmap) act.outputs.get(0);
				TeamCache.getInstance().setAvatar(bmp, width, height, round,mUrl);
				mView.post(new Runnable() {
					@Override
					public void run() {
						mView.setImageBitmap(bmp);
					}
				});
			} else {
				if (type.equals("team_logo")) {
					mView.setImageResource(R.drawable.teamlogo_default);
				} else {
					mView.setImageResource(R.drawable.user_icon);
				}
			}
		}
	}
}
