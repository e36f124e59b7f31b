/*
 * Static, stateless bitmap conversions. A drawable is rasterized into a new ARGB_8888 bitmap, a
 * bitmap is scaled with filtering or clipped to rounded corners, and a bitmap is encoded as JPEG
 * bytes.
 */
package com.zalravia.Team.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers. Each returns a new bitmap and leaves its input alone.
 */
public class TeamImageUtils {

	public static Bitmap drawableToBitmap(Drawable d) {
		// A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
		// each side is clamped to at least 1.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// A drawable paints into its bounds, so they are set to the whole bitmap before draw.
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bmp;
	}

	public static Bitmap PicZoom(Bitmap src, int w, int h) {
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	public static Bitmap toRoundCorner(Bitmap src, int radiusPx) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
		// where the mask is opaque, so corners outside the radius stay transparent.
		canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return out;
	}

	/** A JPEG small enough for a share thumbnail. */
	public static byte[] bitmapToByteArray(Bitmap b) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality is 85 of 100. JPEG has no alpha channel.
		b.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		return bos.toByteArray();
	}
}
