// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK.
package com.tencent.mm.sdk.openapi;

/**
 * App data shared to WeChat. WeChat hands extInfo back to the app when the item is opened.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
}
