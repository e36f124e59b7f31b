/*
 * Wraps the Member table in static methods that build fixed SQL with ? placeholders and run it
 * through TeamDb.getInstance().execSQL, so TeamDb must already exist. Reads return rows as vectors
 * of strings in each query's column order. Writes return nothing. addMemberByTeamIfNotLocalExist
 * pairs a lookup by user and team with the insert of a placeholder row.
 */
package com.zalravia.Team.Database;

import com.zalravia.Team.Utils.TeamJsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TeamMemberDbHelper 
{
	//增加，团队成员
	public static void addMember(
			Object memberId, Object teamId, Object userId, Object mobile, Object status, Object createTime) {
		// The column list must follow the order of the arguments below, because TeamDb's insert
		// pairs backtick names with values by position.
		String sql = "INSERT INTO `Member`" +
				"(`memberId`, `teamId`, `userId`, `mobile`, `status`, `createTime` )" +
				"VALUES(?, ?, ?, ?, ?, ?)";
		TeamDb.getInstance().execSQL(sql, memberId, teamId, userId, mobile, status, createTime);          
	}

	//更新，团队成员
	public static void updateMember(
			Object memberId, Object teamId, Object userId, Object mobile, Object status, Object createTime) {
		String sql = "UPDATE `Member` SET " +
				"`teamId` = ?, `userId` = ?, `mobile` = ?, `status` = ?, `createTime` = ? " +
				"WHERE `memberId` = ?";
		// memberId goes last to fill the WHERE placeholder; every row with that memberId has its
		// other fields overwritten, and no match changes nothing.
		TeamDb.getInstance().execSQL(sql, teamId, userId, mobile, status, createTime, memberId);
	}

	//按，团队成员号，查看团队成员信息
	public static Vector<Vector<String>> getMemberInfoByMemberId(long memberId) {
		String sql = "SELECT " +
				"`teamId`," +
				"`userId`," +
				"`mobile`," +
				"`status`," +
				"`createTime`" +
				"FROM `Member`" +
				"WHERE `memberId` = ?";
		// The cast holds because execSQL returns select's Vector for SQL that starts with SELECT.
		return (Vector<Vector<String>>)TeamDb.getInstance().execSQL(sql, memberId);
	}

	//按，手机码，查看团队成员信息
	public static Vector<Vector<String>> getMemberInfoByMobile(String mobile) {
		String sql = "SELECT " +
				"`memberId`," +
				"`teamId`," +
				"`userId`," +
				"`mobile`," +
				"`status`," +
				"`createTime`" +
				"FROM `Member`" +
				"WHERE `mobile` = ?";
		return (Vector<Vector<String>>)TeamDb.getInstance().execSQL(sql, mobile);
	}
	
	//按，用户号，查看团队成员信息
	public static Vector<Vector<String>> getMemberInfoByUserId(long userId) {
		String sql = "SELECT " +
				"`memberId`," +
				"`teamId`," +
				"`userId`," +
				"`mobile`," +
				"`status`," +
				"`createTime`" +
				"FROM `Member`" +
				"WHERE `userId` = ?";
		return (Vector<Vector<String>>)TeamDb.getInstance().execSQL(sql, userId);
	}

	//按，团队号，查看团队成员，按照创建时间排序
	public static Vector<Vector<String>> getMemberByTeam(long teamId) {
		String sql = "SELECT " +
				"`memberId`, `userId`, `mobile`, `status`, `createTime` " +
				"FROM `Member`" +
				"WHERE `teamId` = ? " +
				"ORDER BY `createTime` ASC";
		// Rows come oldest first, by createTime.
		return (Vector<Vector<String>>)TeamDb.getInstance().execSQL(sql, teamId);
	}

	//按，用户号，团队号，查看团队成员信息
	public static Vector<Vector<String>> getMemberInfoByUserAndTeam(long userId, long teamId) {
		String sql = "SELECT " +
				"`memberId`, `mobile`, `status`, `createTime` " +
				"FROM `Member`" +
				"WHERE `userId` = ? AND `teamId` = ?";
		return (Vector<Vector<String>>)TeamDb.getInstance().execSQL(sql, userId, teamId);
	}

	//按，用户号，查看所在团队
	public static Vector<Vector<String>> getTeamsForMember(long userId) {
		// GROUP BY gives each teamId once, even when the user has several member rows in one team.
		String sql = "SELECT `teamId` FROM `Member` WHERE `userId` = ? GROUP BY `teamId`";
		return (Vector<Vector<String>>)TeamDb.getInstance().execSQL(sql, userId);       
	}

	//按，用户号，修改团队成员状态
	public static void updateMemberStatusByUserId(String status, long teamId, long userId) {
		// Changes the status on every row for that user in that team.
		String sql = "UPDATE `Member` SET `status` = ? WHERE `teamId` = ? AND `userId` = ? ";
		TeamDb.getInstance().execSQL(sql, status, teamId, userId);
	} 

	//按，团队成员号，删除团队成员
	public static void deleteMemberByMemberId(long memberId) {
		String sql = "DELETE FROM `Member` WHERE `memberId` = ?";
		TeamDb.getInstance().execSQL(sql, memberId);
	}
	
	//按，手机码，删除团队成员
	public static void deleteMemberByMobile(String mobile) {
		String sql = "DELETE FROM `Member` WHERE `mobile` = ?";
		// Removes rows with this mobile from every team.
		TeamDb.getInstance().execSQL(sql, mobile);
	}

	//按，团队号和手机码，删除团队成员
	public static void deleteMemberByTeamAndMobile(long teamId, String mobile) {
		String sql = "DELETE FROM `Member` WHERE `teamId` = ? AND `mobile` = ?";
		TeamDb.getInstance().execSQL(sql, teamId, mobile);
	}

	//团队成员，是否本地存在
	public static boolean isMemberLocalExist(long teamId, long userId) {
		// Arguments are swapped to fit the called method's (userId, teamId) order; any matching
		// row counts as present.
		Vector<Vector<String>> d = getMemberInfoByUserAndTeam(userId, teamId);
		if (d.size() > 0)
			return true;
		else
			return false;
	}                

	//按，团队号，删除团队成员
	public static void clearMemberByTeam(long teamId) {
		String sql = "DELETE FROM `Member` WHERE `teamId` = ?";
		TeamDb.getInstance().execSQL(sql, teamId);
	}

	//增加，团队成员
	public static void addMember(JSONObject member, long userId) {
		// The userId argument is stored in place of any userId in the JSON; the other fields come
		// from the named keys.
		addMember(TeamJsonUtils.getFromJSON(member, "memberId"),
				TeamJsonUtils.getFromJSON(member, "teamId"),
				userId,
				TeamJsonUtils.getFromJSON(member, "mobile"),
				TeamJsonUtils.getFromJSON(member, "status"),
				TeamJsonUtils.getFromJSON(member, "createTime"));
	}
	
	//按，团队号，增加，团队成员(本地不存在情况下)
	public static void addMemberByTeamIfNotLocalExist(long userId, long teamId) {
		// The placeholder row has memberId 0, an empty mobile and status, and createTime 0, so
		// later lookups by user and team find it.
		if (!isMemberLocalExist(teamId, userId))
			addMember(0, teamId, userId, "", "", 0);
	}        
}
