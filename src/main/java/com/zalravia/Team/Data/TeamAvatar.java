/*
 * Holds one cached bitmap with the url, width, height and round value TeamCache matches on.
 */
package com.zalravia.Team.Data;

import android.graphics.Bitmap;

public class TeamAvatar {
	public int width;
	public int height;
	public int round;
	public Bitmap avatar;
	public String url;
	
	public TeamAvatar(int w, int h, int r, String url, Bitmap a) {
		avatar = a;
		width = w;
		height = h;
		round = r;
		this.url = url;
	}
}
