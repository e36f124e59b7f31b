// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	/**
	 * Lets the sender match a later response to its request.
	 */
	public String transaction;

	/**
	 * 3 = get message from WeChat, 4 = show message from WeChat (see WXEntryActivity.onReq).
	 */
	public abstract int getType();
}
