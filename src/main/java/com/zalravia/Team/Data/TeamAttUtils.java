/*
 * Maps attachment file extensions to numeric type codes and MIME types through two tables that a
 * static block fills once, and shrinks image files by decoding them at a reduced sample size.
 * getAttType and getMimeType both lowercase the suffix from TeamFileUtils.getAttSuffix, so the
 * lookups ignore case, and getMimeType falls back on the numeric range of the type when the
 * extension is unknown. Both bitmap methods first read only the image bounds and then decode a
 * subsampled bitmap, so a picture larger than the target is not loaded at full size.
 */
package com.zalravia.Team.Data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.zalravia.Team.Utils.TeamFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Attachment types by file extension: 10001-19999 images, 20001-29999 audio, 4xxxx documents, 0
 * for any other file.
 */
public class TeamAttUtils {
	/**
	 * Keys are lowercase extensions with a leading dot, and add fills both tables together, so
	 * types and mimes hold the same keys.
	 */
	private static final Hashtable<String, Integer> types = new Hashtable<String, Integer>();
	private static final Hashtable<String, String> mimes = new Hashtable<String, String>();

	private static void add(String ext, int type, String mime) {
		types.put(ext, type);
		mimes.put(ext, mime);
	}

	static {
		add(".jpg", 10001, "image/jpeg");
		add(".jpeg", 10002, "image/jpeg");
		add(".png", 10003, "image/png");
		add(".gif", 10004, "image/gif");
		add(".bmp", 10005, "image/bmp");
		add(".mp3", 20001, "audio/mpeg");
		add(".wav", 20002, "audio/x-wav");
		add(".amr", 20003, "audio/amr");
		add(".m4a", 20004, "audio/mp4");
		add(".pdf", 40001, "application/pdf");
		add(".txt", 40002, "text/plain");
		add(".doc", 40003, "application/msword");
		add(".ppt", 40005, "application/vnd.ms-powerpoint");
		add(".xls", 40009, "application/vnd.ms-excel");
		add(".docx", 40010, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		add(".pptx", 40011, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		add(".xlsx", 40012, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	}

	public static int getAttType(String fileName) {
		Integer type = types.get(TeamFileUtils.getAttSuffix(fileName).toLowerCase(Locale.ENGLISH));
		return type == null ? 0 : type;
	}

	/** By the extension of pathOrName, else by the type's family, else any type. */
	public static String getMimeType(int type, String pathOrName) {
		String mime = mimes.get(TeamFileUtils.getAttSuffix(pathOrName).toLowerCase(Locale.ENGLISH));
		if (mime != null)
			return mime;
		if (type > 10000 && type < 20000)
			return "image/*";
		if (type > 20000 && type < 30000)
			return "audio/*";
		return "*/*";
	}

	/** A w x h thumbnail of the image file, or null. */
	public static Bitmap makeThumbnailBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		opts.inJustDecodeBounds = false;
		// The sample size is the smaller of the width and height ratios, so the decoded bitmap
		// stays at least as large as the thumbnail on both sides; for example, 4000x3000 for
		// 200x200 gives min(20, 15) = 15.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null)
			return null;
		// OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the decoded bitmap once the cropped
		// copy is made, so the caller gets only the result.
		return ThumbnailUtils.extractThumbnail(bmp, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** Writes the picture to outPath as a smaller JPEG; false if that fails. */
	public static boolean compressionPicture(File src, String outPath) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(src.getPath(), opts);
			int longest = Math.max(opts.outWidth, opts.outHeight);
			if (longest <= 0)
				return false;
			opts.inJustDecodeBounds = false;
			// Subsamples so that the longest side lands near 1280 pixels: a 4000-pixel side gives
			// 4000 / 1280 = 3, and any side up to 2559 gives 1, which means full size.
			opts.inSampleSize = Math.max(1, longest / 1280);
			Bitmap bmp = BitmapFactory.decodeFile(src.getPath(), opts);
			if (bmp == null)
				return false;
			File out = new File(outPath);
			// Creates the missing parent folders so that FileOutputStream can open a path in a new
			// directory.
			out.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(out);
			boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			bmp.recycle();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
