/*
 * Stores and reads notes, tasks and replies as rows of the local `Note` table through TeamDb's
 * execSQL, which takes SQL text plus values bound to its placeholders in order and returns rows as
 * vectors of strings for queries. The JSONObject overloads of addNote and updateNote pull fields
 * with getFromJSON, run the summary through decodeHtml, and pass everything on to the positional
 * overloads. addOrUpdateNoteOfNoteAt calls isNoteLocalExist, which reads through getNoteSimple, to
 * choose between a partial UPDATE and a full insert. Replies live in the same table and point to
 * their parent through replyId; top-level notes and tasks carry replyId 0.
 */
package com.zalravia.Team.Database;

import static com.zalravia.Team.Utils.TeamJsonUtils.getFromJSON;

import com.zalravia.Team.Data.TeamNoteUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TeamNoteDbHelper {
	static public void addNote(Object noteId, Object teamId,
			Object userId, Object title, Object summary,
			Object size, Object totalSize, Object replyId, Object replyCount,
			Object status, Object createTime, Object updateTime, Object version, Object type,
			Object taskStatus, Object taskExpires, Object orderTime, Object taskRemind, Object noteAts) {
		// Values must follow this column order; lastEditorId sits between version and type and is
		// not a parameter.
		String sql = "INSERT INTO `Note` (`noteId`, `teamId`, `userId`, `title`, `summary`, "
			+ "`size`, `totalSize`, `replyId`, `replyCount`, `status`, `createTime`, `updateTime`, `version`, "
			+ "`lastEditorId`, `type`, `taskStatus`, `taskExpires`, `orderTime`, `taskRemind`, `noteAts` )"
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		// The literal 0 fills the lastEditorId column, so every new row starts with no last
		// editor.
		TeamDb.getInstance().execSQL(sql,
				noteId, teamId, userId, 
				title, summary, 
				size, totalSize, 
				replyId, replyCount, status, createTime, updateTime, version, 0, type, 
				taskStatus, taskExpires, orderTime, taskRemind, noteAts);
	}
	
	static public void addNote(long noteId,
			long userId, JSONObject note, String type) {
		Object taskStatus = "", taskExpires = 0, orderTime = 0;
		// replyId is read as text and parsed, so a missing or non-numeric value makes Long.valueOf
		// throw NumberFormatException before anything is written.
		long replyId = Long.valueOf(getFromJSON(note, "replyId").toString());
		
		// Only a top-level task takes its task fields from the JSON; a reply under a task (say
		// replyId 5) keeps taskStatus "" and taskExpires and orderTime 0.
		if (type.equals("task") && replyId == 0L) {
			taskStatus = getFromJSON(note, "taskStatus");
			taskExpires = getFromJSON(note, "taskExpires");
			orderTime = getFromJSON(note, "orderTime");
		}
		
		String summary = getFromJSON(note, "summary").toString();
		summary = TeamNoteUtils.decodeHtml(summary);	// 摘要编码处理
		// New rows start with taskRemind 0 and an empty noteAts, and the empty noteAts keeps them
		// out of getNotifications and clearNoteByAt.
		Object remind = 0;
		
		addNote(
				noteId, 
				getFromJSON(note, "teamId"),
				userId,
				getFromJSON(note, "title"),
				summary,
				getFromJSON(note, "size"),
				getFromJSON(note, "totalSize"),
				replyId,
				getFromJSON(note, "replyCount"),
				getFromJSON(note, "status"),
				getFromJSON(note, "createTime"),
				getFromJSON(note, "updateTime"),
				getFromJSON(note, "version"),
				type,
				taskStatus,
				taskExpires,
				orderTime,
				remind,
				"");
	}

	/**
	 * Leaves type, lastEditorId, taskRemind and noteAts untouched, so values set by
	 * setLastEditorId, setTaskRemind or setNoteAts survive a resync.
	 */
	static public void updateNote(Object teamId, Object userId,
			Object title, Object summary, Object size,
			Object totalSize, Object replyId, Object replyCount, Object status,
			Object createTime, Object updateTime, Object version,
			Object taskStatus, Object taskExpires, Object orderTime,
			Object noteId) {
		String sql = "UPDATE `Note` SET `teamId` = ?, `userId` = ?, `title` = ?, `summary` = ?, "
				+ "`size` = ?, `totalSize` = ?, `replyId` = ?, `replyCount` = ?, `status` = ?, "
				+ "`createTime` = ?, `updateTime` = ?, `version` = ?, `taskStatus` = ?, "
				+ "`taskExpires` = ?, `orderTime` = ? WHERE `noteId` = ?";
		
		TeamDb.getInstance().execSQL(sql,
				teamId, userId, title, summary,
				size, totalSize, replyId, 
				replyCount, status, createTime,
				updateTime, version, taskStatus, taskExpires, orderTime, noteId);

	}
	
	static public void updateNote(long noteId, long userId,
			JSONObject note, String nType) {
		Object taskStatus = "";
		Object taskExpires = 0;
		Object orderTime = 0;
		// The parsed value only drives the task test below; the raw JSON replyId is what gets
		// written.
		long replyId = Long.valueOf(getFromJSON(note, "replyId").toString());
		
		// Because the positional update always writes the task columns, a row that is not a
		// top-level task has them reset to "" and 0 here.
		if (nType.equals("task") && replyId == 0L) {
			taskStatus = getFromJSON(note, "taskStatus");
			taskExpires = getFromJSON(note, "taskExpires");
			orderTime = getFromJSON(note, "orderTime");
		}
		
		String summary = getFromJSON(note, "summary").toString();
		summary = TeamNoteUtils.decodeHtml(summary);	// 摘要编码处理
		
		updateNote(
				getFromJSON(note, "teamId"),
				userId,
				getFromJSON(note, "title"),
				summary,
				getFromJSON(note, "size"),
				getFromJSON(note, "totalSize"),
				getFromJSON(note, "replyId"),
				getFromJSON(note, "replyCount"),
				getFromJSON(note, "status"),
				getFromJSON(note, "createTime"),
				getFromJSON(note, "updateTime"),
				getFromJSON(note, "version"),
				taskStatus,
				taskExpires,
				orderTime,
				noteId);
	}
	
	/**
	 * Stores a mention record: updates the mention fields of a known note, or inserts a new row
	 * carrying them.
	 */
	static public void addOrUpdateNoteOfNoteAt(JSONObject noteAt) {
		long noteId = Long.valueOf(getFromJSON(noteAt, "noteId").toString());
		String targetIdsStr = "";
		String targetsTemp = getFromJSON(noteAt, "targetIds").toString();
		
		// The first and last characters of the targets text are dropped, so "[12,34]" becomes
		// "12,34"; text of two characters or fewer, such as "[]", leaves an empty string and the
		// row is then not treated as a mention.
		if (targetsTemp.length() > 2) {
			targetIdsStr = targetsTemp.substring(1, targetsTemp.length() - 1);
		}
		
		String summary = getFromJSON(noteAt, "summary").toString();
		summary = TeamNoteUtils.decodeHtml(summary);	// 摘要编码处理
		
		// An existing row has only these mention fields overwritten, keeping its size, status,
		// version and task columns.
		if (isNoteLocalExist(noteId)) {
			String sql = "UPDATE `Note` SET `teamId` = ?, `userId` = ?, `title` = ?, "
				+ "`summary` = ?, `replyId` = ?, `createTime` = ?, `type` = ?, `noteAts` = ? "
				+ "WHERE `noteId` = ?";
			
			TeamDb.getInstance().execSQL(sql, 
					getFromJSON(noteAt, "teamId"),
					getFromJSON(noteAt, "userId"),
					getFromJSON(noteAt, "title"),
					summary,
					getFromJSON(noteAt, "replyId"),
					getFromJSON(noteAt, "createTime"),
					getFromJSON(noteAt, "nType"),
					targetIdsStr,
					noteId);
			
		} else {
			// A row first seen through a mention gets zero sizes and counts, status "normal",
			// updateTime equal to createTime, version 0 and empty task fields.
			addNote(noteId,
					getFromJSON(noteAt, "teamId"),
					getFromJSON(noteAt, "userId"),
					getFromJSON(noteAt, "title"),
					summary, 0, 0,
					getFromJSON(noteAt, "replyId"),
					0,
					"normal",
					getFromJSON(noteAt, "createTime"),
					getFromJSON(noteAt, "createTime"),
					0,
					getFromJSON(noteAt, "nType"),
					"", 0, 0, 0,
					targetIdsStr);
		}
	}
	
	static public void updateTaskStatus(long taskId, String status) {
		TeamDb.getInstance().execSQL("UPDATE `Note` SET `taskStatus` = ? WHERE `noteId` = ?", status, taskId);
	}

	/**
	 * Only this method and updateEditorInfo change lastEditorId after insert.
	 */
	static public void setLastEditorId(long noteId, long lastEditorId) {
		TeamDb.getInstance().execSQL("UPDATE `Note` SET `lastEditorId` = ? WHERE `noteId` = ?", lastEditorId, noteId);
	}

	static public void updateEditorInfo(long noteId, Object status, Object lastEditorId) {
		TeamDb.getInstance().execSQL("UPDATE `Note` SET `status` = ?, `lastEditorId` = ? WHERE `noteId` = ?", status, lastEditorId, noteId);
	}

	static public void setTaskRemind(long noteId, Object remind) {
		TeamDb.getInstance().execSQL("UPDATE `Note` SET `taskRemind` = ? WHERE `noteId` = ? ", remind, noteId);
	}
	
	static public void setNoteAts(long noteId, Object targets) {
		TeamDb.getInstance().execSQL("UPDATE `Note` SET `noteAts` = ? WHERE `noteId` = ? ", targets, noteId);
	}

	/**
	 * Columns come back in the SELECT order, so callers index each row by position: teamId at 0,
	 * type at 9.
	 */
	static public Vector<Vector<String>> getNoteSimple(long noteId ) {
		String sql = "SELECT `teamId`, `userId`, `title`, `summary`, `replyId`, `status`, "
				+ "`createTime`, `version`, `lastEditorId`, `type` FROM `Note` WHERE `noteId` = ? ";
		
		// The cast assumes execSQL returns rows for a SELECT; an unknown noteId yields an empty
		// vector rather than null, as isNoteLocalExist relies on.
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, noteId);
		
	}
	
	static public Vector<Vector<String>> getNote(long noteId ) {
		String sql = "SELECT `teamId`, `userId`, `title`, `summary`, `size`, `totalSize`, `replyId`, "
				+ "`replyCount`, `status`, `createTime`, `updateTime`, `version`, "
				+ "`lastEditorId`, `type`, `taskStatus`, `taskExpires`, `taskRemind`, `noteAts` FROM `Note` WHERE `noteId` = ? ";
		
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, noteId);
		
	}
	
	static public Vector<Vector<String>> getNotes(long teamId) {
		String sql = "SELECT `noteId`, `userId`, `title`, `replyId`, `type`" + "FROM `Note` WHERE `teamId` = ?";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamId);
	}
	
	/**
	 * Top-level notes of one team, newest first; replies and tasks are excluded.
	 */
	static public Vector<Vector<String>> getTeamNotes(long teamId) {
		String sql = "SELECT `noteId`, `userId`, `title`, `summary`, `size`, `totalSize`, `replyId`, "
				+ "`replyCount`, `status`, `createTime`, `updateTime`, `version` FROM `Note` "
			+ "WHERE `teamId` = ? AND `replyId` = 0 "
			+ "AND `type` = 'note' ORDER BY `createTime` DESC";
		
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamId);
	}

	/**
	 * Top-level tasks are ordered by orderTime rather than createTime, highest first.
	 */
	static public Vector<Vector<String>> getTeamTasks(long teamId) {
		String sql = "SELECT `noteId`, `userId`, `title`, `summary`, `size`, `totalSize`, `replyId`, "
				+ "`replyCount`, `status`, `createTime`, `updateTime`, `version`, `taskStatus`, "
				+ "`taskExpires`, `orderTime`, `taskRemind` FROM `Note` "
			+ "WHERE `teamId` = ? AND `replyId` = 0 "
			+ "AND `type` = 'task' ORDER BY `orderTime` DESC";
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, teamId);
	}
	
	/**
	 * Children of one note, found by their replyId equal to the given noteId.
	 */
	static public Vector<Vector<String>> getNoteReplys(long noteId) {
		String sql = "SELECT `noteId`, `teamId`, `userId`, `summary`, `createTime`, `updateTime`, "
				+ "`noteAts` FROM `Note` WHERE `replyId` = ? ORDER BY `createTime` DESC";
		
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql, noteId);
	}
	
	/**
	 * Every row with a non-empty noteAts, across all teams, newest first.
	 */
	static public Vector<Vector<String>> getNotifications() {
		String sql = "SELECT `noteId`, `teamId`, `userId`, `replyId`, `title`, "
				+ "`summary`, `createTime`, `type`, `noteAts` FROM `Note` "
				+ "WHERE `noteAts` != '' ORDER BY `createTime` DESC";
		
		return (Vector<Vector<String>>) TeamDb.getInstance().execSQL(sql);
	}
	
	static public void deleteNote(long noteId) {
		String sql = "DELETE FROM `Note` WHERE `noteId` = ?";
		TeamDb.getInstance().execSQL(sql, noteId);
	}
	
	/**
	 * Removes plain and untyped rows of the team but keeps its tasks, which clearTaskByTeam
	 * removes separately.
	 */
	static public void clearNoteByTeam(long teamId) {
		String sql = "DELETE FROM `Note` WHERE `teamId` = ? AND "
				+ "(`type` = 'note' OR `type` = '')";
		TeamDb.getInstance().execSQL(sql, teamId);
	}
	
	static public void clearTaskByTeam(long teamId) {
		String sql = "DELETE FROM `Note` WHERE `teamId` = ? AND `type` = 'task'";
		TeamDb.getInstance().execSQL(sql, teamId);
	}
	
	/**
	 * Deletes every mention row regardless of team or type.
	 */
	static public void clearNoteByAt() {
		TeamDb.getInstance().execSQL("DELETE FROM `Note` WHERE `noteAts` != ''");
	}
	
	/**
	 * Deletes every row of the team whatever its type, unlike the two type-filtered clears above.
	 */
	static public void clearNoteWithoutType(long teamId) {
		TeamDb.getInstance().execSQL("DELETE FROM `Note` WHERE `teamId` = ?", teamId);
	}
	
	static public void clearNoteReply(long noteId) {
		String sql = "DELETE FROM `Note` WHERE `replyId` = ?";
		TeamDb.getInstance().execSQL(sql, noteId);
	}

	/**
	 * Any returned row counts as present; the row contents are not checked.
	 */
	static public boolean isNoteLocalExist(long noteId) {
		boolean bool = false;
		Vector<Vector<String>> noteInfo = getNoteSimple(noteId);
		
		if (noteInfo.size() > 0) {
			bool = true;
		}

		return bool;
	}

}
