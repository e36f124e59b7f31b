// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK. It has only the
// members the app calls; WXAPIFactory plays the WeChat app on this machine.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	/**
	 * Registers the app id with WeChat. Until then sendReq refuses requests for that id.
	 */
	public boolean registerApp(String appId);

	/**
	 * Hands the request or response carried by an intent from WeChat to the handler. Returns false
	 * when the intent carries neither or one for another app id.
	 */
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	public boolean openWXApp();

	public boolean isWXAppInstalled();

	public int getWXAppSupportAPI();

	/**
	 * Returns true when WeChat took the request.
	 */
	public boolean sendReq(BaseReq req);
}
