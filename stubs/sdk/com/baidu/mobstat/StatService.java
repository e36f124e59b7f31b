// Stand-in for the Baidu mobile statistics SDK (com.baidu.mobstat), not the real SDK. Nothing is
// reported.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
