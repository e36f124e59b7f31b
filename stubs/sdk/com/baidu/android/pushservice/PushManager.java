// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), not the real SDK. It answers
// startWork as the push service would, with a successful bind broadcast to the app.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

public class PushManager {

	/**
	 * Sends the app's receiver the RECEIVE broadcast for "method_bind" with error 0 and content
	 * {"response_params":{"channel_id":..,"user_id":..}}. The ids are decimal numbers derived from
	 * the package name and the api key, so the same app and key always bind to the same ids.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		String pkg = context.getPackageName();
		String seed = pkg + "/" + apiKey;
		String channelId = String.valueOf(seed.hashCode() & 0xffffffffL);
		String userId = String.valueOf(("user/" + seed).hashCode() & 0xffffffffL);
		String content = "{\"response_params\":{\"channel_id\":\"" + channelId
				+ "\",\"user_id\":\"" + userId + "\"}}";

		Intent i = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		i.setPackage(pkg);
		i.putExtra("method", "method_bind");
		i.putExtra("error_msg", 0);
		i.putExtra("content", content.getBytes());
		context.sendBroadcast(i);
	}
}
