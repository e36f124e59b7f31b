/*
 * Maintains the local User table: inserts and updates from JSON or from single values, lookups by
 * userId or by mobile, and the per-user lastGetAts and newAtNum values. Users added from member
 * data get an empty password, which marks them for removal by clearNoPasswordUser; rows with a
 * non-empty password survive that clear. The JSON upsert also records DB_MEMBER_CHANGE through
 * TeamDb.addChange after its write. Lookups return rows with columns in SELECT order, and
 * getAvatar depends on that order.
 */
package com.zalravia.Team.Database;

import android.util.Log;

import com.zalravia.Team.Utils.TeamJsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TeamUserDbHelper {
	private static final String TAG = "TeamUserDbHelper";
	
	public static void addUser(Object userId, Object mobile, Object password, Object realName, Object createTime, Object avatarUrl) {
		String sql = "INSERT INTO `User` (`userId`, `mobile`, `password`, `realName`, `createTime`, `avatarUrl`) VALUES (?, ?, ?, ?, ?, ?)";
		TeamDb.getInstance().execSQL(sql, userId, mobile, password, realName, createTime, avatarUrl);
	}
	
	public static void updateUser(Object userId, Object mobile, Object password, Object realName, Object createTime, Object avatarUrl) {
		TeamDb.getInstance().execSQL("UPDATE `User` SET `mobile` = ?, `password` = ?, `realName` = ?, `createTime` = ?, `avatarUrl` = ? WHERE `userId` = ? ", mobile, password, realName, createTime, avatarUrl, userId);
	}
	
	public static void updateMemberUser(Object userId, Object mobile, Object realName, Object createTime, Object avatarUrl) {
		// Unlike updateUser, this leaves the password column as stored, so an existing row keeps
		// its password when member data arrives.
		TeamDb.getInstance().execSQL("UPDATE `User` SET `mobile` = ?, `realName` = ?, `createTime` = ?, `avatarUrl` = ? WHERE `userId` = ? ", mobile, realName, createTime, avatarUrl, userId);
	}

	public static void setAvatar(Object userId, Object avatarUrl) {
		TeamDb.getInstance().execSQL("UPDATE `User` SET `avatarUrl` = ? WHERE `userId` = ? ", avatarUrl, userId);
	}
	
	public static String getAvatar(Object userId) {
		Vector<Vector<String>> data = getUserInfoByUserId(userId);
		// avatarUrl is at index 4 of getUserInfoByUserId's columns (mobile 0, password 1, realName
		// 2, createTime 3, avatarUrl 4). With no matching row the result is null.
		return data.size() > 0 ? data.get(0).get(4) : null;
	}
	
	public static boolean isUserLocalExist(Object userId) {
		return getUserInfoByUserId(userId).size() > 0;
	}
	
	public static void setUserRealNameByUserId(String realName, Object userId) {
		String sql = "UPDATE `User` SET `realName` = ? WHERE `userId` = ? ";
		TeamDb.getInstance().execSQL(sql, realName, userId);
	}
	
	public static void setMobile(String mobile, Object userId) {
		String sql = "UPDATE `User` SET `mobile` = ? WHERE `userId` = ? ";
		TeamDb.getInstance().execSQL(sql, mobile, userId);
	}
	
	public static void setUserRealNameByUserMobile(String realName, String mobile) {
		// Matches by mobile, so every row sharing that number gets the new name.
		String sql = "UPDATE `User` SET `realName` = ? WHERE `mobile` = ? ";
		TeamDb.getInstance().execSQL(sql, realName, mobile);
	}

	public static Vector<Vector<String>> getUserInfoByUserId(Object userId) {
		// lastGetAts at index 5 and newAtNum at index 6 are the values written by
		// updateLastGetAts.
		String sql = "SELECT `mobile`, `password`, `realName`, `createTime`, `avatarUrl`, `lastGetAts`, `newAtNum` From `User`"
				+ "WHERE `userId` = ?";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, userId);
	}
	
	public static Vector<Vector<String>> getUserInfoByMobile(String mobile) {
		// Here userId is returned at index 0, in place of mobile.
		String sql = "SELECT `userId`, `password`, `realName`, `createTime`, `avatarUrl` From `User`WHERE `mobile` = ?";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, mobile);
	}
	
	public static void deleteUserByUserId(Object userId) {
		String sql = "DELETE FROM `User` WHERE `userId` = ?";
		TeamDb.getInstance().execSQL(sql, userId);
	}
	
	public static void clearNoPasswordUser() {
		// Removes rows inserted with an empty password, which includes those created by
		// addOrUpdateUserWithOutPassword and addOrUpdateUserName.
		TeamDb.getInstance().execSQL("DELETE FROM `User` WHERE `password` = ''");
	}
	
	public static void addOrUpdateUserWithOutPassword(Object userId, JSONObject user) {
		// A missing avatarUrl key is logged and stored as an empty string rather than skipped, so
		// an update also clears a previously stored avatar.
		String avatarUrl = "";
		if (user.has("avatarUrl"))
			avatarUrl = TeamJsonUtils.getFromJSON(user, "avatarUrl").toString();
		else
			Log.e(TAG, "Result User No avatarUrl");
		Vector<Vector<String>> data = getUserInfoByUserId(userId);
		// In both branches the JSON key name fills the realName column.
		if (data.size() > 0)
			updateMemberUser(userId, TeamJsonUtils.getFromJSON(user, "mobile"), TeamJsonUtils.getFromJSON(user, "name"),TeamJsonUtils.getFromJSON(user, "createTime"),avatarUrl);
		else {
			addUser(userId, TeamJsonUtils.getFromJSON(user, "mobile"), "", TeamJsonUtils.getFromJSON(user, "name"),TeamJsonUtils.getFromJSON(user, "createTime"),avatarUrl);	
		}
		// Recorded after either branch, whether a row was inserted or updated.
		TeamDb.addChange(TeamDb.DB_MEMBER_CHANGE);
		
	}
	
	public static void addOrUpdateUserName(Object userId, Object name) {

		// The update path calls toString on name, so name must be non-null there. The insert path
		// stores mobile and createTime as 0, and an empty password and avatar.
		if (isUserLocalExist(userId))
			setUserRealNameByUserId(name.toString(), userId);
		else
			addUser(userId, 0, "", name, 0, "");
	}
	
	public static void updateLastGetAts(Object lastGetAts, Object newAtNum,Object userId) {
		// Both values are set together, and newAtNum is overwritten, not added to.
		TeamDb.getInstance().execSQL("UPDATE `User` SET `lastGetAts` = ?, `newAtNum` = ? WHERE `userId` = ?", lastGetAts, newAtNum, userId);
	}
}
