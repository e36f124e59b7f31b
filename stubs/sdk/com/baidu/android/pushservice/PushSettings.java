// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), not the real SDK. There is no
// debug output to turn on.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

	public static void enableDebugMode(Context context, boolean enable) {
	}
}
