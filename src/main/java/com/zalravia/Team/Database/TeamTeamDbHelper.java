/*
 * Keeps the local Team table in step with team data. JSON objects are unpacked field by field
 * through TeamJsonUtils.getFromJSON, and the values are written with parameterized statements on
 * the shared TeamDb instance. The upsert methods first look up the teamId and then choose INSERT
 * or UPDATE, so the existence check and the write are two separate statements. Reads return the
 * query result cast to nested Vectors of strings, with one inner Vector per row and columns in
 * SELECT order. Member rows are only read here, to find a user's teams.
 */
package com.zalravia.Team.Database;

import com.zalravia.Team.Utils.TeamJsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TeamTeamDbHelper {
	/**
	 * Values are bound in the same order as the column list, so the argument order must match it
	 * position by position.
	 */
	public static void addTeam(Object teamId, Object name, Object createTime, Object maxSpace, Object usedSpace, Object lastRefreshTime, Object teamNewsNum, Object combo, Object comboExpires, Object maxMember, Object logoUrl ) {
		String sql = "INSERT INTO `Team` (`teamId`, `name`, `createTime`, `maxSpace`, `usedSpace`, `lastRefreshTime`, `teamNewsNum`, `combo`, `comboExpires`, `maxMember`, `logoUrl` ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		TeamDb.getInstance().execSQL(sql, teamId, name, createTime, maxSpace, usedSpace, lastRefreshTime, teamNewsNum, combo, comboExpires, maxMember, logoUrl);
	}
	
	/**
	 * True when the select by teamId returns at least one row; all ten columns are fetched only to
	 * count rows.
	 */
	public static boolean isTeamLocalExist(long teamId) {
		return getTeamInfoByTeamId(teamId).size() > 0;
	}
	
	public static void updateTeam(Object teamId, Object name, Object createTime, Object maxSpace, Object usedSpace, Object lastRefreshTime, Object teamNewsNum, Object combo, Object comboExpires, Object maxMember, Object logoUrl ) {
		String sql = "UPDATE `Team` SET `name` = ?, `createTime` = ?, `maxSpace` = ?, `usedSpace` = ?, `lastRefreshTime` = ?, `teamNewsNum` = ?, `combo` = ?, `comboExpires` = ?, `maxMember` = ?, `logoUrl` = ? WHERE `teamId` = ? ";
		// teamId comes first in the signature but is bound last, because its placeholder sits in
		// the WHERE clause after the ten SET values. Updating a missing teamId changes no rows and
		// inserts nothing.
		TeamDb.getInstance().execSQL(sql, name, createTime, maxSpace, usedSpace, lastRefreshTime, teamNewsNum, combo, comboExpires, maxMember, logoUrl, teamId);
	}
	
	public static void setTeamName(long teamId, String name) {
		TeamDb.getInstance().execSQL("UPDATE `Team` SET `name` = ? WHERE `teamId` = ? ", name, teamId);
	}
	
	public static void setTeamLogo(long teamId, String logoUrl) {
		TeamDb.getInstance().execSQL("UPDATE `Team` SET `logoUrl` = ? WHERE `teamId` = ? ", logoUrl, teamId);
	}
	
	public static void addOrUpdateTeam(JSONObject team, long teamId) {
		// All eleven columns come from the JSON, so an update overwrites lastRefreshTime and
		// teamNewsNum with whatever the JSON holds for those keys. The teamId argument, not a JSON
		// key, selects the row.
		if (isTeamLocalExist(teamId))
			updateTeam(teamId, TeamJsonUtils.getFromJSON(team, "name"), TeamJsonUtils.getFromJSON(team, "createTime"), TeamJsonUtils.getFromJSON(team, "maxSpace"),TeamJsonUtils.getFromJSON(team, "usedSpace"), TeamJsonUtils.getFromJSON(team, "lastRefreshTime"), TeamJsonUtils.getFromJSON(team, "teamNewsNum"), TeamJsonUtils.getFromJSON(team, "combo"), TeamJsonUtils.getFromJSON(team, "comboExpires"), TeamJsonUtils.getFromJSON(team, "maxMember"), TeamJsonUtils.getFromJSON(team, "logoUrl"));
		else
			addTeam(teamId, TeamJsonUtils.getFromJSON(team, "name"), TeamJsonUtils.getFromJSON(team, "createTime"), TeamJsonUtils.getFromJSON(team, "maxSpace"), TeamJsonUtils.getFromJSON(team, "usedSpace"), TeamJsonUtils.getFromJSON(team, "lastRefreshTime"), TeamJsonUtils.getFromJSON(team, "teamNewsNum"), TeamJsonUtils.getFromJSON(team, "combo"), TeamJsonUtils.getFromJSON(team, "comboExpires"), TeamJsonUtils.getFromJSON(team, "maxMember"), TeamJsonUtils.getFromJSON(team, "logoUrl"));
	}
	
	public static void addOrUpdateTeamForAt(JSONObject team) {
		// teamId is read from the JSON itself and parsed through its string form, so a value that
		// is not a number makes Long.valueOf throw before any write.
		long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(team, "teamId").toString());
		// The update branch leaves lastRefreshTime and teamNewsNum untouched, while the insert
		// branch sets both to 0.
		if (isTeamLocalExist(teamId))
			TeamDb.getInstance().execSQL("UPDATE `Team` SET `name` = ?, `createTime` = ?, `maxSpace` = ?, `usedSpace` = ?, `combo` = ?, `comboExpires` = ?, `maxMember` = ?, `logoUrl` = ? WHERE `teamId` = ? ", TeamJsonUtils.getFromJSON(team, "name"), TeamJsonUtils.getFromJSON(team, "createTime"), TeamJsonUtils.getFromJSON(team, "maxSpace"), TeamJsonUtils.getFromJSON(team, "usedSpace"), TeamJsonUtils.getFromJSON(team, "combo"), TeamJsonUtils.getFromJSON(team, "comboExpires"), TeamJsonUtils.getFromJSON(team, "maxMember"), TeamJsonUtils.getFromJSON(team, "logoUrl"), teamId);
		else
			addTeam(teamId, TeamJsonUtils.getFromJSON(team, "name"), TeamJsonUtils.getFromJSON(team, "createTime"), TeamJsonUtils.getFromJSON(team, "maxSpace"), TeamJsonUtils.getFromJSON(team, "usedSpace"), 0, 0, TeamJsonUtils.getFromJSON(team, "combo"), TeamJsonUtils.getFromJSON(team, "comboExpires"), TeamJsonUtils.getFromJSON(team, "maxMember"), TeamJsonUtils.getFromJSON(team, "logoUrl"));
	}
	
	/**
	 * 刷新时，可以保证lastRefreshTime和teamNewsNum的值不被覆盖
	 * @param teamId
	 * @param name
	 * @param createTime
	 * @param maxSpace
	 * @param usedSpace
	 * @param combo
	 * @param comboExpires
	 * @param maxMember
	 */
	public static void updateTeamWithTeamInfo(long teamId, String name, long createTime, long maxSpace, long usedSpace, String combo, long comboExpires, int maxMember) {
		// logoUrl is not in the SET list either, so a refresh through this method also keeps the
		// stored logo.
		String sql = "UPDATE `Team` SET `name` = ?, `createTime` = ?, `maxSpace` = ?, `usedSpace` = ?, `combo` = ?, `comboExpires` = ?, `maxMember` = ? WHERE `teamId` = ? ";
		TeamDb.getInstance().execSQL(sql, name, createTime, maxSpace, usedSpace, combo, comboExpires, maxMember, teamId);
	}
	
	public static Vector<Vector<String>> getTeamInfoByTeamId(long teamId) {
		// Column indexes in each row are name 0, createTime 1, maxSpace 2, usedSpace 3,
		// lastRefreshTime 4, teamNewsNum 5, combo 6, comboExpires 7, maxMember 8 and logoUrl 9;
		// teamId itself is not returned.
		String sql = "SELECT `name`, `createTime`, `maxSpace`, `usedSpace`, `lastRefreshTime`, `teamNewsNum`, `combo`, `comboExpires`, `maxMember`, `logoUrl` FROM `Team`WHERE `teamId` = ?";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamId);
	}
	
	public static void deleteTeamByTeamId(long teamId) {
		String sql = "DELETE FROM `Team` WHERE `teamId` = ?";
		TeamDb.getInstance().execSQL(sql, teamId);
	}
	
	public static void clearTeamByUser(long userId) {
		// Removes every team the user has a Member row for; this statement does not touch the
		// Member rows themselves.
		String sql = "DELETE FROM `Team` WHERE `teamId` IN (SELECT `teamId` FROM `Member` WHERE `userId` = ?)";
		TeamDb.getInstance().execSQL(sql, userId);
	}
	
	public static void clearTeams() {
		TeamDb.getInstance().execSQL("DELETE FROM `Team` ");
	}
	
	public static Vector<Vector<String>> getTeamsByUser(long userId) {
		// Inner join, so a Member row whose team is absent from Team yields nothing, and two
		// memberships in one team yield two rows. Rows list the oldest team first, with memberId
		// at index 0 and teamId at index 1 ahead of the team columns.
		String sql = "SELECT `Member`.`memberId`, `Member`.`teamId`, `Team`.`name`, `Team`.`createTime`, `Team`.`maxSpace`, `Team`.`usedSpace`, `Team`.`lastRefreshTime`, `Team`.`teamNewsNum`, `Team`.`combo`, `Team`.`comboExpires`, `Team`.`maxMember`, `Team`.`logoUrl` FROM `Member`, `Team` WHERE `Member`.`teamId` = `Team`.`teamId` AND `Member`.`userId` = ? ORDER BY `Team`.`createTime` ASC";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, userId);
	}
	public static Vector<Vector<String>> getAllTeamsId() {
		String sql = "SELECT `teamId` FROM `Team`";
		// Each row holds a single column, the teamId, at index 0.
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql);
	}
	
	public static void setTeamNewsNum(long teamId, int num) {
		// Overwrites the counter outright rather than adding to it; num is bound before teamId to
		// match the placeholder order.
		String sql = "UPDATE `Team` SET `teamNewsNum` = ? WHERE `teamId` = ?";
		TeamDb.getInstance().execSQL(sql, num, teamId);
	}
}
