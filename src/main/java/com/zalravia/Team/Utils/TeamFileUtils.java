/*
 * Static helpers for files the app keeps on device storage: building paths under the app's
 * external-storage folder, hashing, copying, moving, deleting, reading and writing text, and
 * reporting free space. moveFile is built on copyFile, and both copyFile overloads funnel into one
 * buffered stream loop. fileToMd5 passes its digest to TeamUtils.toHexString. createNomedia
 * depends on hasExternalStorage and getTeamFileParentPath. No state is shared beyond the log tag.
 */
package com.zalravia.Team.Utils;

import android.os.Environment;
import android.os.StatFs;

import com.zalravia.Team.General.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class TeamFileUtils {
	private static final String TAG = "TeamFileUtils";

	public static String getTeamFileParentPath() {
		// The path ends in a slash, so callers append a bare file name, as createNomedia does with
		// ".nomedia".
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalravia.Team/";
	}

	// Hex digest
	public static String fileToMd5(String sFile) {
		// Returns null when the file cannot be opened or read, since every exception is caught and
		// only printed. Reading in 5 KB chunks keeps large files out of memory; on success the
		// result is 32 uppercase hex characters with no separator.
		String ret = null;
		MessageDigest algorithm = null;
		// The stream is closed however the read ends.
		try (InputStream inBuff = new BufferedInputStream(new FileInputStream(sFile))) {
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			byte[] b = new byte[1024 * 5];
			int len = 0;
			while ((len = inBuff.read(b)) != -1) {
				algorithm.update(b, 0, len);
			}
			ret = TeamUtils.toHexString(algorithm.digest(), "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// get suffix like .jpg .txt, include '.'
	public static String getAttSuffix(String fileName) {
		// lastIndexOf picks the final dot, so "a.tar.gz" yields ".gz"; a name with no dot yields
		// "" and a name ending in a dot yields ".".
		int dot = fileName.lastIndexOf(".");
		if (dot < 0)
			return "";
		return fileName.substring(dot, fileName.length());
	}

	// 返回byte
	public static long availableSpace(String type) {
		File dir = null;
		if (type.equals("sdcard")) {
			// For "sdcard", an unmounted card returns 0 before StatFs is touched.
			if (!hasExternalStorage())
				return 0;
			dir = Environment.getExternalStorageDirectory();
		} else if (type.equals("data")) {
			dir = Environment.getDataDirectory();
		}
		Log.d(TAG, "dir=" + dir);
		StatFs sf = new StatFs(dir.getPath());
		// The block size is widened to long before multiplying, so 4096-byte blocks times
		// 1,000,000 blocks (about 4 GB) does not overflow int.
		long lAvailableSpace = (long) sf.getBlockSize() * sf.getAvailableBlocks();
		Log.d(TAG, "availableSpace=" + lAvailableSpace);
		return lAvailableSpace;
	}

	// 存储卡是否存在
	public static boolean hasExternalStorage() {
		// Only the MEDIA_MOUNTED state counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY
		// and returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	public static void createNomedia() {
		Log.d(TAG, "createNomedia");
		try {
			// Returns early when storage is unmounted or the marker already exists, so repeated
			// calls change nothing.
			if (!TeamFileUtils.hasExternalStorage())
				return;
			File f = new File(TeamFileUtils.getTeamFileParentPath() + ".nomedia");
			if (f.exists())
				return;
			// The app folder is created first because createNewFile fails when the parent
			// directory is missing.
			f.getParentFile().mkdirs();
			boolean res = f.createNewFile();
			if (!res) {
				Log.i(TAG, "create .nomedia failed. " + f);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// delete file or dir (include child)
	public static void recursionDeleteDir(File pathFile) {
		// Children are deleted before their directory because File.delete only removes empty
		// directories; the result of each delete is not checked.
		if (pathFile.isDirectory()) {
			for (File childFile : pathFile.listFiles()) {
				recursionDeleteDir(childFile);
			}
		}
		pathFile.delete();
	}

	public static void moveFile(String oldPath, String newPath) throws Exception {
		Log.d(TAG, "move file:" + oldPath + " -> " + newPath);
		File file = new File(oldPath);
		// A missing source does nothing. The source is deleted only after copyFile returns without
		// throwing, so a failed copy leaves the original in place.
		if (file.exists()) {
			copyFile(oldPath, newPath);
			file.delete();
		}
	}

	// copy file
	// if targetFile exists, it will be replaced.
	public static void copyFile(String oldPath, String newPath) throws Exception {
		Log.d(TAG, "copy file:" + oldPath + " -> " + newPath);
		// The opened stream is handed to the stream overload, which closes it.
		FileInputStream sStream = new FileInputStream(oldPath);
		copyFile(sStream, newPath);
	}

	public static void copyFile(InputStream sStream, String newPath) throws Exception {
		InputStream inBuff = new BufferedInputStream(sStream);
		OutputStream outBuff = null;
		try {
			File outFile = new File(newPath);
			// Missing parent folders are created before the output is opened; an existing target
			// is truncated by FileOutputStream, which is how it gets replaced.
			if (!outFile.exists()) {
				new File(outFile.getParent()).mkdirs();
				outFile.createNewFile();
			}
			outBuff = new BufferedOutputStream(new FileOutputStream(outFile));

			byte[] b = new byte[1024 * 4];
			int len = 0;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			// Buffered bytes are flushed before the finally block closes both streams.
			outBuff.flush();
		} finally {
			// Runs on failure too. Also closes the caller's stream.
			inBuff.close();
			if (outBuff != null)
				outBuff.close();
		}
	}

	// 写入文本到txt
	public static void writeTextToFile(String outPath, String data, boolean append) throws IOException {
		FileWriter fw = null;
		try {
			File outFile = new File(outPath);
			// Only parent folders are created here; FileWriter creates the file itself, and append
			// chooses between adding to the content and replacing it.
			if (!outFile.exists())
				outFile.getParentFile().mkdirs();

			fw = new FileWriter(outPath, append);
			fw.write(data, 0, data.length());
			fw.flush();
			// The writer is closed here on success and again in finally; closing an already closed
			// FileWriter does nothing.
			fw.close();
		} finally {
			if (fw != null)
				fw.close();
		}
	}

	// 读出txt文本数据
	public static String readTextFile(String filePath) throws FileNotFoundException, IOException {
		File f = new File(filePath);
		// A missing file returns null instead of throwing.
		if (!f.exists())
			return null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
			StringBuffer sb = new StringBuffer();
			String temp;
			// readLine strips line terminators and none are added back, so lines "ab" and "cd"
			// come back as "abcd".
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
			br.close();
			return sb.toString();
		} finally {
			if (br != null)
				br.close();
		}
	}

	public static void deleteFile(String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	public static boolean isFileExists(String path) {
		File f = new File(path);
		return f.exists();
	}

	// 递归删除文件和目录
	public static void recursionDelDirectory(File myFile) {
		// Deletes in the same depth-first order as recursionDeleteDir, but logs each path at error
		// level before deleting it.
		if (myFile.isDirectory()) {
			for (File f : myFile.listFiles()) {
				recursionDelDirectory(f);
			}
		}
		Log.e(TAG, "del:" + myFile.getAbsolutePath());
		myFile.delete();
	}
}
