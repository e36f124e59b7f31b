// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), not the real SDK. It plays the
// WeChat app on this machine: it remembers registered app ids, keeps every request it accepts
// in sentReqs, and builds the intents WeChat would send when it opens the app or answers a
// request the app sent.
package com.tencent.mm.sdk.openapi;

import java.util.Vector;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	/**
	 * How a request travels in an Intent from WeChat to the app.
	 */
	public static final String EXTRA_APP_ID = "wxstub_app_id";
	public static final String EXTRA_TYPE = "wxstub_type";
	public static final String EXTRA_TRANSACTION = "wxstub_transaction";
	public static final String EXTRA_TITLE = "wxstub_title";
	public static final String EXTRA_DESCRIPTION = "wxstub_description";
	public static final String EXTRA_EXT_INFO = "wxstub_ext_info";
	public static final String EXTRA_RESP = "wxstub_resp";

	/**
	 * A request WeChat accepted, with the app id of the api that sent it.
	 */
	public static class SentReq {
		public final String appId;
		public final BaseReq req;

		SentReq(String appId, BaseReq req) {
			this.appId = appId;
			this.req = req;
		}
	}

	public static final Vector<String> registeredAppIds = new Vector<String>();
	public static final Vector<SentReq> sentReqs = new Vector<SentReq>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StubWXAPI(appId);
	}

	/**
	 * Forgets registrations and sent requests, as after reinstalling WeChat.
	 */
	public static void reset() {
		registeredAppIds.clear();
		sentReqs.clear();
	}

	/**
	 * The intent WeChat sends to packageName's wxapi.WXEntryActivity with a request of the given
	 * type for appId.
	 */
	public static Intent buildReqIntent(String packageName, String appId, int type) {
		Intent i = new Intent();
		i.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
		i.putExtra(EXTRA_APP_ID, appId);
		i.putExtra(EXTRA_TYPE, type);
		i.putExtra(EXTRA_TRANSACTION, String.valueOf(System.currentTimeMillis()));
		return i;
	}

	/**
	 * The intent WeChat sends when the user opens an app data item shared by the app (type 4,
	 * show message). extInfo is the WXAppExtendObject.extInfo that was shared.
	 */
	public static Intent buildShowMessageIntent(String packageName, String appId, String title,
			String description, String extInfo) {
		Intent i = buildReqIntent(packageName, appId, 4);
		i.putExtra(EXTRA_TITLE, title);
		i.putExtra(EXTRA_DESCRIPTION, description);
		i.putExtra(EXTRA_EXT_INFO, extInfo);
		return i;
	}

	/**
	 * The intent WeChat sends back to packageName's wxapi.WXEntryActivity when it has handled a
	 * request it accepted, such as a share.
	 */
	public static Intent buildRespIntent(String packageName, SentReq sent) {
		Intent i = buildReqIntent(packageName, sent.appId, sent.req.getType());
		i.putExtra(EXTRA_TRANSACTION, sent.req.transaction);
		i.putExtra(EXTRA_RESP, true);
		return i;
	}

	private static class StubWXAPI implements IWXAPI {

		private final String mAppId;

		StubWXAPI(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null)
				return false;
			if (!registeredAppIds.contains(appId))
				registeredAppIds.add(appId);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)
					|| mAppId == null || !mAppId.equals(intent.getStringExtra(EXTRA_APP_ID)))
				return false;

			if (intent.getBooleanExtra(EXTRA_RESP, false)) {
				BaseResp resp = new BaseResp() {
				};
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResp(resp);
				return true;
			}
			final int type = intent.getIntExtra(EXTRA_TYPE, 0);
			BaseReq req;
			if (type == 4) {
				WXAppExtendObject obj = new WXAppExtendObject();
				obj.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
				ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
				show.message = new WXMediaMessage(obj);
				show.message.title = intent.getStringExtra(EXTRA_TITLE);
				show.message.description = intent.getStringExtra(EXTRA_DESCRIPTION);
				req = show;
			} else {
				req = new BaseReq() {
					@Override
					public int getType() {
						return type;
					}
				};
			}
			req.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onReq(req);
			return true;
		}

		@Override
		public boolean openWXApp() {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			return 0x21020101;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null || !registeredAppIds.contains(mAppId))
				return false;
			sentReqs.add(new SentReq(mAppId, req));
			return true;
		}
	}
}
