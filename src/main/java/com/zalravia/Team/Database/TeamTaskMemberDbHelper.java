/*
 * Wraps the TaskMember statements in static calls on the TeamDb singleton; the table links users
 * to task notes with a numeric status. The two query methods cast execSQL's result to rows of
 * string columns, and isLocalExist builds on getTaskMemberByUserId.
 */
package com.zalravia.Team.Database;

import java.util.Vector;

/**
 * taskMember <=> TaskMember, database: TaskMember
 */
public class TeamTaskMemberDbHelper {

	public static void addTaskMember(Object userId, Object noteId, Object status) {
		TeamDb.getInstance().execSQL(TeamSqlString.TASKMEMBER_INSERT, userId, noteId, status);
	}

	public static void updateTaskMember(Object userId, Object noteId, Object status) {
		// The arguments are reordered to status, userId, noteId to match TASKMEMBER_UPDATE's
		// placeholders.
		TeamDb.getInstance().execSQL(TeamSqlString.TASKMEMBER_UPDATE, status, userId, noteId);
	}

	public static void clearTaskMemberByTask(long noteId) {
		TeamDb.getInstance().execSQL(TeamSqlString.TASKMEMBER_CLEAR_BYNOTE, noteId);
	}

	public static Vector<Vector<String>> getTaskMemberByUserId(Object userId, Object noteId) {
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(
				TeamSqlString.TASKMEMBER_GET_BYUSERID, userId, noteId);
	}

	public static Vector<Vector<String>> getTaskMemberByNote(Object noteId) {
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(
				TeamSqlString.TASKMEMBER_GET_BYNOTE, noteId);
	}

	/**
	 * Returns true when at least one row exists for the pair, and duplicate rows still give true.
	 */
	public static boolean isLocalExist(long userId, long noteId) {
		return getTaskMemberByUserId(userId, noteId).size() > 0 ;
	}
}
