// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), not the real SDK.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

	public static boolean debugMode = false;

	public static void enableDebugMode(Context context, boolean enable) {
		debugMode = enable;
	}
}
