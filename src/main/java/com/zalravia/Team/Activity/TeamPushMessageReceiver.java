/*
 * Turns broadcasts from the push service into app notifications and keeps the stored push ids
 * current. A message broadcast carries JSON. When a user is logged in and the JSON's userId
 * matches the current user, handleActionMsg picks a title and a target page and posts a
 * notification that opens the home activity. A successful bind broadcast carries the channel id
 * and user id. When either differs from the values stored in TeamSettings, handleBindMsg starts an
 * async UpdatePushId action. TeamSettings is the shared state: it supplies login status, user id,
 * app context and the stored push ids.
 */
package com.zalravia.Team.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamPushMessageReceiver extends BroadcastReceiver {
	public static final String TAG = "TeamPushMessageReceiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "<<<onReceive:--------------------------------------");

		// Dispatch is by exact action string; only these three actions are handled and any other
		// broadcast is ignored.
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras().getString("message_string");
			if (message != null) {
				Log.i(TAG, "onMessage: " + message);

				// 处理推送过来的消息(构造正常Notification，跳转至APP)
				try {
					handleActionMsg(context, message);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Log.e(TAG, "onMessage:Null");
			}
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			/* handle status */
			String method = intent.getStringExtra("method");
			// The result code is read from the "error_msg" extra and defaults to 0, so a missing
			// extra is treated as success.
			int errorCode = intent.getIntExtra("error_msg", 0);
			byte[] contentBuffer = intent.getByteArrayExtra("content");
			// The content bytes are decoded with the platform default charset before being logged
			// and parsed.
			String content = new String(contentBuffer);

			Log.d(TAG, "onMessage: method : " + method);
			Log.d(TAG, "onMessage: result : " + errorCode);
			Log.d(TAG, "onMessage: content : " + content);

			// 绑定成功时处理返回的channel id和user id
			if (errorCode == 0 && "method_bind".equals(method)) {
				// 处理绑定等方法的返回数据
				handleBindMsg(content);
			}
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
			Log.e(TAG, "ACTION_RECEIVER_NOTIFICATION_CLICK");
		}
	}

	/**
	 * 处理push事件提醒过来的数据
	 * @throws JSONException 
	 */
	private void handleActionMsg(Context context, String msg) throws JSONException {
		TeamSettings theSettings = TeamSettings.getInstance();
		// Messages that arrive while loginStatus is negative are dropped before any JSON parsing.
		if (theSettings.loginStatus < 0) { // 尚未登入
			Log.e(TAG, "user not login");
			return;
		}
		
		JSONObject jsonObject = new JSONObject(msg);
		// userId is converted with toString and then parsed as a long. A push addressed to another
		// account on the same device is discarded.
		long uid = Long.valueOf(TeamJsonUtils.getFromJSON(jsonObject, "userId").toString());
		if(uid != theSettings.userId) {
			Log.e(TAG, "Is not this the user's information");
			return;
		}
		
		String alertTitle = theSettings.appContext.getString(R.string.app_name);
		// teamId stays 0 when the field is absent, and only positive ids are looked up in the
		// cache.
		long teamId = 0;
		String type = TeamJsonUtils.getFromJSON(jsonObject, "type").toString();
		int atYou = Integer.valueOf(TeamJsonUtils.getFromJSON(jsonObject, "atYou").toString());
		if (jsonObject.has("teamId")) {
			teamId = Long.valueOf(TeamJsonUtils.getFromJSON(jsonObject, "teamId").toString());
		}
		String teamTitle = null;
		if (teamId > 0) {
			teamTitle = TeamCacheUtils.getTeamName(teamId);
		}
		// A cached team name wins over the type-specific title, and the app name is the fallback.
		// For example, type "replyNote" with teamId 12 cached as "Design" gives the title
		// "Design"; with no cached name it gives notification_title_replynote.
		if (teamTitle != null) {
			alertTitle = teamTitle;
		} else if (type.equals("createNote")) { 
			alertTitle = theSettings.appContext.getString(R.string.notification_title_createnote);
		} else if (type.equals("updateNote")) { 
			alertTitle = theSettings.appContext.getString(R.string.notification_title_updatenote);
		} else if (type.equals("replyNote")) { 
			alertTitle = theSettings.appContext.getString(R.string.notification_title_replynote);
		} else if (type.equals("handleInvite")) { 
			alertTitle = theSettings.appContext.getString(R.string.notification_title_handleinvite);
		} else if (type.equals("inviteMember")) { 
			alertTitle = theSettings.appContext.getString(R.string.notification_title_invitemember);
		} else if (type.equals("removeMember")) { 		
			alertTitle = theSettings.appContext.getString(R.string.notification_title_removemember);
		} else if (type.equals("deleteTeam")) { 		
			alertTitle = theSettings.appContext.getString(R.string.notification_title_deleteteam);
		}

		// The "message" field is the notification body and is passed twice to showPushNotification
		// below.
		String alertText = TeamJsonUtils.getFromJSON(jsonObject, "message").toString();
		
		Intent viewIntent = new Intent();
		viewIntent.setClassName("com.zalravia.Team", "com.zalravia.Team.Activity.TeamHomeAct");
		// atYou == 1 sends the user to the notification page whatever the type or team. Otherwise
		// the team page is used only when a team name was found.
		if (atYou == 1) {
			viewIntent.putExtra("Target", "notification");
		} else {
			if (type.equals("deleteTeam") || teamTitle == null) { // 删除组推送或者取不到组名字，直接过去home页
				viewIntent.putExtra("Target", "home");
			} else {
				viewIntent.putExtra("Target", "team");
				// teamId is attached only for the "team" target.
				viewIntent.putExtra("teamId", teamId);
			}		
		}
		
		// 构造Notification通知
		TeamUiUtils.showPushNotification(context, viewIntent, alertText,
				alertTitle, alertText);
	}	
	
	/**
	 * 处理bindMsg(用于获取baidu push的channel id和user id)
	 */
	private void handleBindMsg(String content) {
		// These defaults are never compared, because a parse failure returns before the
		// comparison.
		String channelid = "";
		String userid = "";
		try {
			JSONObject jsonContent = new JSONObject(content);
			JSONObject params = jsonContent
					.getJSONObject("response_params");

			channelid = params.getString("channel_id");
			userid = params.getString("user_id");

		} catch (JSONException e) {
			Log.e(TAG, "Parse bind json infos error: " + e);
			return;
		}

		TeamSettings curSettings = TeamSettings.getInstance();
		Log.d(TAG, "Bind Success:\r\ncurrent={channel_id=" + channelid + ", user_id=" 
			+ userid + "}" + "\r\noriginal={channel_id=" + curSettings.pushChannelId 
			+ ", user_id=" + curSettings.pushUserId + "}");
		// An update runs only when either id changed, so repeated binds with the same ids send
		// nothing. If a stored id is null, equals returns false and the update runs.
		if(!channelid.equals(curSettings.pushChannelId) || !userid.equals(curSettings.pushUserId)) {
			TNAction.runActionAsync(TeamActionType.UpdatePushId, channelid, userid);
		}
	}
	
}
