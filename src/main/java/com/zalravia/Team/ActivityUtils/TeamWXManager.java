/*
 * Wraps the WeChat SDK's IWXAPI to send text, app data and web pages. Each instance creates its
 * own API handle in the constructor. The send methods first call the alertCheck methods, which
 * show an alert and return false when WeChat is missing or, for timeline posts, unsupported. They
 * then place a WXMediaMessage in a SendMessageToWX.Req and return the result of sendReq.
 */
package com.zalravia.Team.ActivityUtils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamImageUtils;

public class TeamWXManager {

	//weixin IWXAPI
    public static final String APP_ID = "YOUR_WX_APP_ID";
	private IWXAPI mWxApi;
	private Context mContext;

	public TeamWXManager(Context context){
		this.mContext = context;
		mWxApi =WXAPIFactory.createWXAPI(mContext, APP_ID, true);
	}
	
	/**
	 * Opens WeChat only when it is installed; otherwise the user sees the not-installed alert.
	 */
	public void openWxApp(){
		if(alertCheckWxAppInstalled()){
			mWxApi.openWXApp();
		}
	}
	
	public boolean alertCheckWxAppInstalled(){
		if(isWXAppInstalled()){
			return true;
		}else{
			TeamUiUtils.alert(mContext, R.string.alert_ShareToWx_WXNotInstalled);
			return false;
		}
	}
	
	public boolean alertCheckTimelineSupported(){
		if(isTimelineSupported()){
			return true;
		}else{
			TeamUiUtils.alert(mContext, R.string.alert_ShareToWx_TimelineNotSupported);
			return false;
		}
	}
    
	public boolean isWXAppInstalled(){
		return mWxApi.isWXAppInstalled();
	}
	
	public boolean isTimelineSupported(){
    	// The timeline is treated as supported only when the reported API level is strictly
    	// greater than this constant.
    	return mWxApi.getWXAppSupportAPI() > 0x21020001;
    }
	
	public boolean sendTextReq(String text, String description, boolean shareToSession){
		// The checks short-circuit. The install check comes first, and the timeline check runs
		// only when shareToSession is false, so a session share never shows the timeline alert.
		if(!(alertCheckWxAppInstalled() && (shareToSession || alertCheckTimelineSupported()))){
			return false;
		}
		
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = description;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene =shareToSession? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		return mWxApi.sendReq(req);
	}
	
	public boolean sendAppDataReq(Bitmap thumb, String title, String description, long teamId, long noteId, String nType){
		if(!alertCheckWxAppInstalled())
			return false;
		
		WXAppExtendObject appdata = new WXAppExtendObject();
		// The JSON is built by concatenation with every value quoted; teamId 7, noteId 42 and
		// nType "a" give {"teamId":"7","noteId":"42","nType":"a"}.
		appdata.extInfo = "{\"teamId\":\"" + teamId + "\",\"noteId\":\"" + noteId + "\",\"nType\":\"" + nType + "\"}";
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.description = description;
		msg.mediaObject = appdata;
		if(thumb != null)
			msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		// App data is always sent to a chat session, so no timeline check is needed.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		
		return mWxApi.sendReq(req);
	}
	
	public boolean sendWebToWx(String title, String url, String description, Bitmap thumb, boolean shareToSession) {
		if(!(alertCheckWxAppInstalled() && (shareToSession || alertCheckTimelineSupported()))){
			return false;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		if(thumb != null){
			// The thumbnail is stored as bytes produced by TeamImageUtils.bitmapToByteArray; a
			// null thumb leaves thumbData unset.
			msg.thumbData = TeamImageUtils.bitmapToByteArray(thumb);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = shareToSession? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		return mWxApi.sendReq(req);
	}
	
	
	private String buildTransaction(final String type) {
		// The type is prefixed to the current milliseconds, so "webpage" at 12345 ms gives
		// "webpage12345"; a null type gives the bare number.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
