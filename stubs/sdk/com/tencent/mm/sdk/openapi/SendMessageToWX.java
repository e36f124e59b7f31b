// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	/**
	 * Shares a message from this app to a chat or to the timeline.
	 */
	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;

		public int scene = WXSceneSession;

		@Override
		public int getType() {
			return 2;
		}
	}
}
