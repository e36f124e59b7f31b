/*
 * Static helpers for hashing, hex encoding, regex matching, network and device queries,
 * client-info JSON, countdown and date text, and dip/pixel conversion. The MD5 path runs bytes →
 * MessageDigest → toHexString, and TeamFileUtils reuses toHexString. The localized date formatters
 * read the application context from the TeamSettings singleton, so that context must be set before
 * they are called. getClient combines getMetaData and getDeviceId into one JSON object.
 */
package com.zalravia.Team.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TeamUtils {
	private static final String TAG = "TeamUtils";

	public static String toMd5(String aString) {
		// getBytes uses the platform default charset, so the same text can hash differently where
		// the defaults differ.
		return toMd5(aString.getBytes());
	}

	// md5
	public static String toMd5(byte[] bytes) {
		// The result is null only if MD5 is unavailable.
		String ret = null;
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytes);
			ret = toHexString(algorithm.digest(), "");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String toHexString(byte[] bytes, String separator) {
		StringBuilder hexString = new StringBuilder();
		int l = bytes.length;
		for (int i = 0; i < l; i++) {
			// Integer.toHexString drops leading zeros, so bytes below 16 get a "0" pad: 0x0A
			// becomes "0a", then "0A" after uppercasing. The separator follows every byte
			// including the last, so {1,2} with ":" gives "01:02:".
			if ((bytes[i] & 0xFF) < 16)
				hexString.append("0");
			hexString.append(Integer.toHexString(0xFF & bytes[i])).append(separator);
		}
		return hexString.toString().toUpperCase();
	}

	public static boolean checkRegex(String aRegex, String aStr) {
		// matches requires the whole string to fit the pattern, not just a substring, and the
		// pattern is recompiled on every call.
		return Pattern.compile(aRegex).matcher(aStr).matches();
	}

	// 是否能联网
	public static boolean isNetWork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// Both a null active network and one that is not yet connected count as offline.
		if (info != null && info.isConnected()) {
			Log.i(TAG, info.getTypeName() + " " + info.getSubtypeName());
			return true;
		}
		return false;
	}

	// 获取剩余时间timer
	public static String getTimer(Context context, long targetMSeconds, long nowMSeconds) {
		String str = "";
		// A target at or before now gives the overdue text. Otherwise the coarsest unit is chosen:
		// years, then months, then days, hours and minutes, and under one minute the near-due
		// text.
		if (targetMSeconds <= nowMSeconds) {
			str = context.getString(R.string.task_overdue);
		} else {
			Calendar targetCalendar = Calendar.getInstance(Locale.CHINA);
			targetCalendar.setTimeInMillis(targetMSeconds);
			Calendar nowCalendar = Calendar.getInstance(Locale.CHINA);
			nowCalendar.setTimeInMillis(nowMSeconds);

			// These are calendar-field differences, not elapsed time, so 31 December to 1 January
			// gives yearDiff 1 and monthDiff -11.
			int yearDiff = targetCalendar.get(Calendar.YEAR) - nowCalendar.get(Calendar.YEAR);
			int monthDiff = targetCalendar.get(Calendar.MONTH) - nowCalendar.get(Calendar.MONTH);
			if (yearDiff > 1) { // 一年以上
				str = context.getString(R.string.timer_in_year, yearDiff);
			} else if (yearDiff == 1) { // 隔年
				// Across one year boundary with monthDiff ≥ 0, for example March to March of the
				// next year, the text shows 1 year.
				if (monthDiff >= 0) { // 隔年且满一年
					str = context.getString(R.string.timer_in_year, yearDiff);
				} else if (monthDiff == -11) { // 隔年两个月以内
					// Integer division truncates, so a 36-hour gap gives 1 day while 23 hours
					// falls through to hours; 86,400,000 still fits in int.
					int dayDiff = (int) ((targetMSeconds - nowMSeconds) / (1000 * 60 * 60 * 24));
					if (dayDiff > 0) {
						str = context.getString(R.string.timer_in_day, dayDiff);
					} else {
						int hourDiff = (int) ((targetMSeconds - nowMSeconds) / (1000 * 60 * 60));
						if (hourDiff >= 1) {
							str = context.getString(R.string.timer_in_hours, hourDiff);
						} else {
							int minuteDiff = (int) ((targetMSeconds - nowMSeconds) / (1000 * 60));
							if (minuteDiff >= 1) {
								str = context.getString(R.string.timer_in_min, minuteDiff);
							} else {
								str = context.getString(R.string.timer_willoverdue);
							}
						}
					}
				} else { // 隔年两个月以上
					// Other month gaps across one boundary wrap by 12, so October to February
					// gives -8 + 12 = 4 months.
					str = context.getString(R.string.timer_in_month, monthDiff + 12);
				}
			} else {
				// Within the same year, a month difference of 0 or 1 goes to the day ladder, so 1
				// January to 28 February shows 58 days.
				if (monthDiff > 1) { // 一年内两个月以上
					str = context.getString(R.string.timer_in_month, monthDiff);
				} else { // 一年内两个月以内
					int dayDiff = (int) ((targetMSeconds - nowMSeconds) / (1000 * 60 * 60 * 24));
					if (dayDiff > 0) {
						str = context.getString(R.string.timer_in_day, dayDiff);
					} else {
						int hourDiff = (int) ((targetMSeconds - nowMSeconds) / (1000 * 60 * 60));
						if (hourDiff >= 1) {
							str = context.getString(R.string.timer_in_hours, hourDiff);
						} else {
							int minuteDiff = (int) ((targetMSeconds - nowMSeconds) / (1000 * 60));
							if (minuteDiff >= 1) {
								str = context.getString(R.string.timer_in_min, minuteDiff);
							} else {
								str = context.getString(R.string.timer_willoverdue);
							}
						}
					}
				}
			}
			Log.d(TAG, "getTimer:target=" + formatTimeToDate(targetMSeconds) + " now=" + formatTimeToDate(nowMSeconds) + " timer="
					+ str);
		}
		return str;
	}

	// 格式化时间成0000年0月0日 00:00
	public static String formatTimeToDate(long milliseconds) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(milliseconds);
		// Calendar months are zero-based, hence the +1; hours and minutes are zero-padded to two
		// digits.
		return String.format("%d年%d月%d日  %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}
	
	// 格式化时间戳为昨天/今天/明天，其余为年月日
	public static String formatTimeToDay(long milliseconds) {
		long now = System.currentTimeMillis() / 1000;
		long tzOffset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
		// Adding the raw offset shifts to local time, dividing by 86400 floors to local midnight,
		// and subtracting shifts back. With an offset of 28800 s and now 100000: 128800 / 86400 *
		// 86400 = 86400, minus 28800 gives 57600. The raw offset ignores daylight saving.
		long secToday = (now + tzOffset) / 86400 * 86400 - tzOffset;
		// hours measures how far the timestamp lies before today's midnight: 0 < hours < 24 is
		// yesterday, -24 < hours ≤ 0 is today, -48 < hours ≤ -24 is tomorrow, and anything farther
		// either way becomes a full date.
		float hours = (secToday - milliseconds / 1000) / 3600f;
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(milliseconds);
		if (hours >= 24 || hours <= -48) {
			return TeamSettings.getInstance().appContext.getString(R.string.date_formatTimeToDay, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		} else if (hours > 0) {
			return TeamSettings.getInstance().appContext.getString(R.string.date_Yesterday);
		} else if (hours <= 0 && hours > -24) {
			return TeamSettings.getInstance().appContext.getString(R.string.date_Today);
		} else {
			return TeamSettings.getInstance().appContext.getString(R.string.date_Tomorrow);
		}
	}
	
	// 格式化时间戳为时间00:00 
	public static String formatTimeToTime(long milliseconds) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(milliseconds);
		return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	// 格式化接口时间戳 今天只拿时分，昨天拿昨天加时分，其余拿月日时分
	public static String formatDateToDay(long seconds) {
		long now = System.currentTimeMillis() / 1000;
		// This overload works in seconds, unlike the millisecond methods nearby, so the clock is
		// divided by 1000.
		return formatDateToDay(seconds, now);
	}

	// 格式化接口时间戳
	public static String formatDateToDay(long seconds, long now) {
		long tzOffset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
		long secToday = (now + tzOffset) / 86400 * 86400 - tzOffset;
		// Same midnight arithmetic in seconds: 0 < hours < 24 is yesterday, -24 < hours ≤ 0 is
		// today, and anything 24 hours or more away either way, tomorrow included, gets month, day
		// and time.
		float hours = (secToday - seconds) / (float) 3600;
		String formated = null;
		// Date takes milliseconds, and its getters read the fields in the default time zone.
		Date date = new Date(seconds * 1000);
		if (hours >= 24 || hours <= -24) {
			formated = TeamSettings.getInstance().appContext.getString(R.string.date_formatDateToDate, date.getMonth() + 1,
					date.getDate(), date.getHours(), date.getMinutes());
		} else {
			if (hours <= 0) {
				formated = TeamSettings.getInstance().appContext.getString(R.string.date_formatDateToToday, date.getHours(),
						date.getMinutes());
			} else {
				formated = TeamSettings.getInstance().appContext.getString(R.string.date_formatDateToYesterday,
						date.getHours(), date.getMinutes());
			}
		}
		Log.i(TAG, "milliseconds=" + seconds + "now=" + now + "tzOffset=" + tzOffset + "secToday=" + secToday + "hours="
				+ hours + "formated=" + formated);
		return formated;
	}
	
	// 通过时间戳找到该月最后一天0点的时间戳
	// 返回秒
	public static long getMonth(long milliseconds) {
		Calendar c = Calendar.getInstance(Locale.CHINA);
		c.setTimeInMillis(milliseconds);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		// Calendar is lenient by default, so day 0 of the next month rolls back to the last day of
		// this month: a February 2021 timestamp gives month index 2 and day 0, which is 28
		// February 00:00:00. set keeps the old milliseconds, and dividing by 1000 drops them.
		c.set(year, month, 0, 0, 0, 0);
		return c.getTimeInMillis() / 1000;
	}
	
	// 格式化时间戳为 年-月
	public static String formatDateToMonth(long milliseconds) {
		Calendar c = Calendar.getInstance(Locale.CHINA);
		c.setTimeInMillis(milliseconds);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		// The month is not zero-padded, so March gives "2021-3".
		return String.format("%s-%s", year, month);
	}
	
	public static JSONObject getClient(Context context) {
		// devTime is in milliseconds; the channel comes from manifest metadata and may be the
		// "unknow" fallback.
		return TeamJsonUtils.makeJSON("devKey", "YOUR_DEV_KEY", "devTime", System.currentTimeMillis(), "client", "android",
				"clientVersion", TeamSettings.appRevision, "channel", getMetaData(context, "BaiduMobAd_CHANNEL"), "device",
				Build.MODEL, "deviceId", getDeviceId(context), "platform", "Android " + Build.VERSION.RELEASE, "clientToken",
				TeamSettings.getInstance().clientToken);
	}

	public static String getMetaData(Context context, String name) {
		String value = "unknow";
		try {
			// Metadata is read from the literally named package, not from context's own package.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.zalravia.Team",
					PackageManager.GET_META_DATA);
			// A missing key makes get return null, and the resulting toString failure is caught,
			// leaving "unknow".
			value = appInfo.metaData.get(name).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A null identifier from TelephonyManager is replaced with "unkown".
		if (imei == null)
			imei = "unkown";
		return imei;
	}
	
	// dip值转像素值
	public static int dipToPx(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return dipToPx(scale, dipValue);
	}
	
	public static int dipToPx(float density, float dipValue) {
		// Adding 0.5 before the int cast rounds positive results to the nearest integer: 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dipValue * density + 0.5f);
	}

	// 像素值转dip值
	public static int pxToDip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return pxToDip(scale, pxValue);
	}
	
	public static int pxToDip(float density, float pxValue) {
		// This is the inverse with the same rounding: 5 px at density 1.5 gives 3.33 + 0.5 = 3.83,
		// which becomes 3.
		return (int) (pxValue / density + 0.5f);
	}
}
