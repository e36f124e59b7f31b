// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK. The app only
// receives responses in IWXAPIEventHandler.onResp and reads nothing from them.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

	/**
	 * The transaction of the request this answers.
	 */
	public String transaction;
}
