// Stand-in for the Baidu mobile statistics SDK (com.baidu.mobstat), not the real SDK. Nothing is
// reported; it only counts the calls.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static int resumeCount = 0;
	public static int pauseCount = 0;

	public static void onResume(Context context) {
		resumeCount++;
	}

	public static void onPause(Context context) {
		pauseCount++;
	}
}
