/*
 * Applies the responses to client registration, login and profile changes to the TeamSettings
 * singleton and the local user table. Each handler reads the response from slot 0 of the outputs
 * and acts only when resultCode is 0. Changes to settings are persisted with savePref. Database
 * writes are announced with DB_USER_CHANGE.
 */
package com.zalravia.Team.HttpResultService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.Database.TeamUserDbHelper;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TeamHttpResultUserService {
	//获得客户端Id
	public static void handle_RegisterClient(TNAction aAction) {
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		// resultCode is cast straight to Integer here, so a string value throws ClassCastException
		// instead of being parsed.
		int resultCode = (Integer) TeamJsonUtils.getFromJSON(aOutput, "resultCode");
		if (resultCode == 0) {
			TeamSettings aSettings = TeamSettings.getInstance();
			aSettings.clientToken = (String) TeamJsonUtils.getFromJSON(aOutput, "clientToken");
			aSettings.savePref(false);
		}
	}
	//登陆
	public static void handle_Login(TNAction aAction) {
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		int resultCode = (Integer) TeamJsonUtils.getFromJSON(aOutput, "resultCode");
		if (resultCode == 0) {
			JSONObject userInfo = (JSONObject) TeamJsonUtils.getFromJSON(aOutput, "userInfo");
			long userId = Long.valueOf(TeamJsonUtils.getFromJSON(userInfo, "userId").toString());
			String userName = TeamJsonUtils.getFromJSON(userInfo, "name").toString();
			long createTime = Long.valueOf(TeamJsonUtils.getFromJSON(userInfo, "createTime").toString());
			String headPhotoUrl = TeamJsonUtils.getFromJSON(userInfo, "avatarUrl").toString();
			
			TeamSettings aSettings = TeamSettings.getInstance();
			aSettings.accessToken = (String) TeamJsonUtils.getFromJSON(aOutput, "accessToken");
			aSettings.userId = userId;
			aSettings.loginStatus = 1;
			aSettings.savePref(true);
			
			// An empty result means the user is inserted; otherwise the existing row is updated.
			// Mobile and password come from the settings, not from the response.
			Vector<Vector<String>> userRow = TeamUserDbHelper.getUserInfoByUserId(userId);
			
			if (userRow.size() <= 0) {
				TeamUserDbHelper.addUser(userId, aSettings.mobile, aSettings.password, userName, createTime, headPhotoUrl);
			} else {
				TeamUserDbHelper.updateUser(userId, aSettings.mobile, aSettings.password, userName, createTime, headPhotoUrl);
			}
			TeamDb.addChange(TeamDb.DB_USER_CHANGE);
		}
	}
	//用户信息设置
	public static void handle_SetUserInfo(TNAction aAction) {
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		// The user id is read from slot 1 of the parent action's inputs before resultCode is
		// checked, so the cast runs even on a failed response.
		long userId = (Long) aAction.parentAction.inputs.get(1);
		int resultCode = (Integer) TeamJsonUtils.getFromJSON(aOutput, "resultCode");
		if (resultCode == 0) {
			//设置本地真实姓名
			JSONObject aInput = (JSONObject) aAction.inputs.get(2);
			String userName = (String) TeamJsonUtils.getFromJSON(aInput, "userName");
			TeamUserDbHelper.setUserRealNameByUserId(userName, userId);
			TeamDb.addChange(TeamDb.DB_USER_CHANGE);
		}
	}
	
	public static void handle_ChangeMobile(TNAction aAction) {
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		// Here the user id comes from slot 3 of the parent's inputs and is cast before the result
		// check.
		long userId = (Long) aAction.parentAction.inputs.get(3);	
		int resultCode = (Integer) TeamJsonUtils.getFromJSON(aOutput, "resultCode");
		
		if (resultCode == 0) {
			//写数据库
			JSONObject aInput = (JSONObject) aAction.inputs.get(2);		
			String mobile = (String) TeamJsonUtils.getFromJSON(aInput, "mobile");
			
			// The new mobile is written to both the user table and the settings, and then saved,
			// so the two sources agree.
			TeamUserDbHelper.setMobile(mobile, userId);	
			TeamSettings.getInstance().mobile = mobile;
			TeamSettings.getInstance().savePref(false);
			TeamDb.addChange(TeamDb.DB_USER_CHANGE);
		}
	}

}
