// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK.
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {

	/**
	 * Sent by WeChat when the user opens an item this app shared, so the app shows it.
	 */
	public static class Req extends BaseReq {

		public WXMediaMessage message;

		@Override
		public int getType() {
			return 4;
		}
	}
}
