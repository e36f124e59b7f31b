/*
 * Stores and queries team news entries in the local TeamNews table through the shared TeamDb
 * instance. Incoming JSON news is flattened into an eleven-column INSERT, with the team and user
 * supplied by the caller. Queries match a note either by an entry's noteId or by its replyId, join
 * User to add the author's realName, and list the newest time first. The status column narrows the
 * filtered queries, and updateState changes it for a single entry.
 */
package com.zalravia.Team.Database;

import com.zalravia.Team.Utils.TeamJsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TeamTeamNewsDbHelper {
	public static void addTeamNews(Object teamNewsId, Object teamId, Object noteId, Object userId, Object time, Object event, Object target, Object replyId, Object extra1, Object extra2, Object status) {
		String sql = "INSERT INTO `TeamNews`(`teamNewsId`, `teamId`, `noteId`, `userId`, `time`, `event`, `target`, `replyId`, `extra1`, `extra2`, `status` )VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		TeamDb.getInstance().execSQL(sql, teamNewsId, teamId, noteId, userId, time, event, target, replyId, extra1, extra2, status);
	} 
	
	/**
	 * teamId and userId come from the arguments, not from the JSON, so the stored entry belongs to
	 * the caller's team and user; every other column is read by key from the JSON.
	 */
	public static void addTeamNews(JSONObject news, Object userId, Object teamId) {
		addTeamNews(TeamJsonUtils.getFromJSON(news, "teamNewsId"), teamId, TeamJsonUtils.getFromJSON(news, "noteId"), userId, TeamJsonUtils.getFromJSON(news, "time"),TeamJsonUtils.getFromJSON(news, "event"), TeamJsonUtils.getFromJSON(news, "target"), TeamJsonUtils.getFromJSON(news, "replyId"), TeamJsonUtils.getFromJSON(news, "extra1"), TeamJsonUtils.getFromJSON(news, "extra2"), TeamJsonUtils.getFromJSON(news, "status"));
	} 
	
	/**
	 * True when at least one row has this teamNewsId; it only reads and never inserts.
	 */
	public static boolean isTeamNewsLocalExist(long teamNewsId) {
		return getTeamNewsById(teamNewsId).size() > 0;
	}
	
	public static Vector<Vector<String>> getTeamNewsById(long teamNewsId) {
		// The result omits teamNewsId and status; teamId is at index 0 and extra2 at index 8.
		String sql = "SELECT `teamId`, `noteId`, `userId`, `time`,`event`, `target`, `replyId`, `extra1`, `extra2` FROM `TeamNews` WHERE `teamNewsId` = ?";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamNewsId);
	}

	public static void deleteTeamNews(long teamNewsId) {
		TeamDb.getInstance().execSQL("DELETE FROM `TeamNews` WHERE `teamNewsId` = ?", teamNewsId);
	}
	
	public static void clearTeamNewsByTeam(long teamId) {
		TeamDb.getInstance().execSQL("DELETE FROM `TeamNews` WHERE `teamId` = ?", teamId);
	}
	
	public static void clearTeamNewsByNote(long teamId, long noteId) {
		// noteId is bound twice, once for each placeholder, so both entries about the note and
		// entries replying to it are removed, but only within the given team.
		TeamDb.getInstance().execSQL("DELETE FROM `TeamNews` WHERE `teamId` = ? AND (`noteId` = ? OR `replyId` = ?)", teamId, noteId, noteId);
	}
	
	public static void updateState(long newsId, Object status) {
		TeamDb.getInstance().execSQL("UPDATE `TeamNews` SET `status` = ? WHERE `teamNewsId` = ? ", status, newsId);
	}
	
	public static Vector<Vector<String>> getLatestTeamNewsByTeam(long teamId, String status) {
		// Inner join with User, so an entry whose userId has no User row is not returned. Each row
		// has teamNewsId at index 0, realName at index 7 and status at index 10.
		String sql = "SELECT `TeamNews`.`teamNewsId`, `TeamNews`.`noteId`, `TeamNews`.`userId`, `TeamNews`.`time`, `TeamNews`.`event`, `TeamNews`.`target`, `TeamNews`.`replyId`, `User`.`realName`, `TeamNews`.`extra1`, `TeamNews`.`extra2`, `TeamNews`.`status` FROM `TeamNews`, `User` WHERE `User`.`userId` = `TeamNews`.`userId` AND `TeamNews`.`teamId` = ? AND `TeamNews`.`status` = ? ORDER BY `TeamNews`.`time` DESC";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamId, status);
	}
	
	public static Vector<Vector<String>> getPastTeamNewsByNote(long teamId, long noteId, String status) {
		// Same columns and order as getLatestTeamNewsByTeam, narrowed to one note by noteId or
		// replyId, with noteId bound twice before status.
		String sql = "SELECT `TeamNews`.`teamNewsId`, `TeamNews`.`noteId`, `TeamNews`.`userId`, `TeamNews`.`time`, `TeamNews`.`event`, `TeamNews`.`target`, `TeamNews`.`replyId`, `User`.`realName`, `TeamNews`.`extra1`, `TeamNews`.`extra2`, `TeamNews`.`status` FROM `TeamNews`, `User` WHERE `User`.`userId` = `TeamNews`.`userId` AND `TeamNews`.`teamId` = ? AND (`TeamNews`.`noteId` = ? OR `TeamNews`.`replyId` = ?) AND `TeamNews`.`status` = ? ORDER BY `TeamNews`.`time` DESC";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamId, noteId, noteId, status);
	}
	
	public static Vector<Vector<String>> getTeamNewsByNote(long teamId, long noteId) {
		// Same as getPastTeamNewsByNote without the status filter, so entries of every status for
		// the note are returned.
		String sql = "SELECT `TeamNews`.`teamNewsId`, `TeamNews`.`noteId`, `TeamNews`.`userId`, `TeamNews`.`time`, `TeamNews`.`event`, `TeamNews`.`target`, `TeamNews`.`replyId`, `User`.`realName`, `TeamNews`.`extra1`, `TeamNews`.`extra2`, `TeamNews`.`status` FROM `TeamNews`, `User` WHERE `User`.`userId` = `TeamNews`.`userId` AND `TeamNews`.`teamId` = ? AND (`TeamNews`.`noteId` = ? OR `TeamNews`.`replyId` = ?) ORDER BY `TeamNews`.`time` DESC";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamId, noteId, noteId);
	}

}
