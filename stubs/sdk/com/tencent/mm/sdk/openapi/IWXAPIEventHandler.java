// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	public void onReq(BaseReq req);

	public void onResp(BaseResp resp);
}
