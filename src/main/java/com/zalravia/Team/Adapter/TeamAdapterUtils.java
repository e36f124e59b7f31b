/*
 * Puts avatar and team-logo images on ImageViews, trying the shared TeamCache first and starting a
 * TeamAsyncLoaderThumbnail task when the bitmap is not cached. Null or empty URLs and the fixed
 * default-image URLs never start a load; they get a bundled drawable instead.
 */
package com.zalravia.Team.Adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.R;

public class TeamAdapterUtils {
	private static final String TAG = "TeamAdapterUtils";

	/**
	 * Looks up the member's avatar URL in the cache. With no URL it shows user_icon; otherwise it
	 * loads the image at 84x84 with round 30 as a user avatar.
	 */
	public static void loadAvatar(long teamId, long userId, ImageView view) {
		String avatarUrl = TeamCache.getInstance().getAvatarUrl(teamId, userId);
		if (avatarUrl != null) {
			loadAvatar(view, avatarUrl, 84, 84, 30, "user_avatar");
		} else {
			view.setImageResource(R.drawable.user_icon);
		}
	}

	/**
	 * The cache is keyed by URL together with width, height and round, so the same URL at another
	 * size is a separate entry. The type "team_logo" picks the logo default; any other type picks
	 * the avatar default.
	 */
	public static void loadAvatar(ImageView view, String url, int width,int height, int round, String type) {
		if (url == null || url.equals("") || isDefaultAvatar(url)
				|| isDefaultTeamLogo(url)) {
			if (type.equals("team_logo")) {
				view.setImageResource(R.drawable.teamlogo_default);
			} else {
				view.setImageResource(R.drawable.avatar_default);
			}
			return;
		}
		Bitmap bitmap = TeamCache.getInstance().getAvatar(url, width, height,round);
		Log.d(TAG, "loadAvatar=" + bitmap + " url=" + url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			// From API 11 the task runs on the shared thread pool, so several images load in
			// parallel; older releases use execute. The arguments must stay in the order view,
			// url, width, height, round, type, because that is the order the task reads them.
			if (Build.VERSION.SDK_INT >= 11) {
				new TeamAsyncLoaderThumbnail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						view, url, width, height, round,type);
			} else {
				new TeamAsyncLoaderThumbnail().execute(view, url, width, height,
						round,type);
			}
		}
	}

	/**
	 * True only for an exact match with one of three fixed default-avatar URLs; any other host or
	 * an added query string does not match.
	 */
	public static boolean isDefaultAvatar(String url) {
		return (url.equals("http://www.teamapp.example/static/img/defaultAvatar.png")
				|| url.equals("http://test.teamapp.example/static/img/defaultAvatar.png")
				|| url.equals("http://dev.teamapp.example/static/img/defaultAvatar.png"));
	}

	public static boolean isDefaultTeamLogo(String url) {
		return (url.equals("http://www.teamapp.example/static/img/defaultLogo.png")
				|| url.equals("http://test.teamapp.example/static/img/defaultLogo.png")
				|| url.equals("http://dev.teamapp.example/static/img/defaultLogo.png"));
	}
	
}
