/*
 * Holds every SQL statement for the local team store as string constants, with `?` placeholders
 * that callers fill in order. It covers CREATE TABLE for eight tables and the selects, inserts,
 * updates and deletes run against them. Notes and tasks share the Note table and are told apart by
 * its `type` column. Replies are Note rows whose `replyId` names another note, and top-level rows
 * have `replyId` 0. Tables link only through matching `teamId`, `userId` and `noteId` values,
 * since no table declares a key or constraint.
 */
package com.zalravia.Team.Database;

public class TeamSqlString {
	
	/**
	 * Columns from `lastRefreshTime` on carry defaults, so a statement that leaves them out still
	 * stores 0 or an empty string instead of breaking NOT NULL.
	 */
	public static final String TEAM_CREATE_TABLE = 
		"CREATE TABLE `Team`" +
		"(" +
			"`teamId` LONG NOT NULL," +
			"`name` TEXT(32) NOT NULL," +
			"`createTime` LONG NOT NULL," +
			"`maxSpace` LONG NOT NULL," +
			"`usedSpace` LONG NOT NULL," +
			"`lastRefreshTime` LONG NOT NULL DEFAULT 0," +
			"`teamNewsNum` INTEGER NOT NULL DEFAULT 0," +
			"`combo` TEXT(32) NOT NULL DEFAULT ''," +
			"`comboExpires` LONG NOT NULL DEFAULT 0," +
			"`maxMember` INTEGER NOT NULL DEFAULT 0," +
			"`logoUrl` TEXT(500) NOT NULL DEFAULT ''" +
		")";

	/**
	 * USER_INSERT leaves out `lastGetAts` and `newAtNum`, so a new user starts at 0 for both. Of
	 * the statements here, only USER_UPDATE_LASTGETATS writes them.
	 */
	public static final String USER_CREATE_TABLE = 
		"CREATE TABLE `User`" +
		"(" +
			"`userId` LONG NOT NULL," +
			"`mobile` TEXT(20) NOT NULL," +
			"`password` TEXT(32) NOT NULL," +
			"`realName` TEXT(32) NOT NULL," +
			"`createTime` LONG NOT NULL," +
			"`avatarUrl` TEXT(500) NOT NULL DEFAULT ''," +
			"`lastGetAts` LONG NOT NULL DEFAULT 0," +
			"`newAtNum` INTEGER NOT NULL DEFAULT 0" +
		")";

	/**
	 * Links a user to a team through `teamId` and `userId`. It also keeps its own `mobile`, so the
	 * by-mobile lookups and deletes work without touching User.
	 */
	public static final String CREATE_MEMBER_TABLE = 
		"CREATE TABLE `Member`" +
		"(" +
			"`memberId` LONG NOT NULL," +
			"`teamId` LONG NOT NULL," +
			"`userId` LONG NOT NULL," +
			"`mobile` TEXT(20) NOT NULL," +
			"`status` TEXT(20) NOT NULL," +
			"`createTime` LONG NOT NULL" +
		")";

	/**
	 * Each row names both its team and its note. ATTACHMENT_INSERT fills all ten columns in this
	 * order.
	 */
	public static final String CREATE_ATTACHMENT_TABLE = 
		"CREATE TABLE `Attachment`" +
		"(" +
			"`attachmentId` LONG NOT NULL," +
			"`teamId` LONG NOT NULL," +
			"`noteId` LONG NOT NULL," +
			"`name` TEXT(100) NOT NULL," +
			"`bucket` TEXT(20) NOT NULL," +
			"`path` TEXT(100) NOT NULL," +
			"`size` INTEGER NOT NULL," +
			"`status` TEXT(20) NOT NULL," +
			"`createTime` LONG NOT NULL," +
			"`updateTime` LONG NOT NULL" +
		")";

	/**
	 * A non-empty `noteAts` marks a note that carries mentions. NOTE_GET_NOTIFICATIONS and
	 * NOTE_CLEAR_BY_AT select rows by that test alone.
	 */
	public static final String CREATE_NOTE_TABLE = 
		"CREATE TABLE `Note`" +
		"(" +
			"`noteId` LONG NOT NULL," +
			"`teamId` LONG NOT NULL," +
			"`userId` LONG NOT NULL," +
			"`title` TEXT(100) NOT NULL," +
			"`summary` TEXT(100) NOT NULL," +
			"`size` INTEGER NOT NULL," +
			"`totalSize` INTEGER NOT NULL," +
			"`replyId` LONG NOT NULL," +
			"`replyCount` INTEGER NOT NULL," +
			"`status` TEXT(20) NOT NULL," +
			"`createTime` LONG NOT NULL," +
			"`updateTime` LONG NOT NULL," +
			"`version` INTEGER NOT NULL," +
			"`lastEditorId` LONG NOT NULL DEFAULT 0," +
			"`type` TEXT(16) NOT NULL DEFAULT ''," +
			"`taskStatus` TEXT(32) NOT NULL DEFAULT ''," +
			"`taskExpires` LONG NOT NULL DEFAULT 0," +

			// ordering key for tasks
			"`orderTime` LONG NOT NULL DEFAULT 0," +

			"`taskRemind` LONG NOT NULL DEFAULT 0," +
			"`noteAts` TEXT(500) NOT NULL DEFAULT ''" +
		")";

	/**
	 * Unlike TeamNews, rows here have no `target`, extra or `status` columns, so NOTENEWS_INSERT
	 * takes seven values.
	 */
	public static final String CREATE_NOTENEWS_TABLE = 
		"CREATE TABLE `NoteNews`" +
		"(" +
			"`noteNewsId` LONG NOT NULL," +
			"`teamId` LONG NOT NULL," +
			"`noteId` LONG NOT NULL," +
			"`userId` LONG NOT NULL," +
			"`time` LONG NOT NULL," +
			"`event` TEXT(20) NOT NULL," +
			"`replyId` LONG NOT NULL" +
		")";

	/**
	 * Nothing stops the same (userId, noteId) pair being inserted twice; isLocalExist lets callers
	 * check first. status is numeric here, unlike the text status columns elsewhere.
	 */
	public static final String CREATE_TASKMEMBER_TABLE = 
		"CREATE TABLE `TaskMember`" +
		"(" +
			"`userId` LONG NOT NULL," +
			"`noteId` LONG NOT NULL," +
			"`status` LONG NOT NULL" +
		")";

	/**
	 * `status` splits news into groups that TEAMNEWS_PAST_SELECT_BYNOTE and
	 * TEAMNEWS_LATEST_SELECT_BYTEAM filter on. The select queries join User to add the author's
	 * `realName`.
	 */
	public static final String CREATE_TEAMNEWS_TABLE = 
		"CREATE TABLE `TeamNews`" +
		"(" +
			"`teamNewsId` LONG NOT NULL," +
			"`teamId` LONG NOT NULL," +
			"`noteId` LONG NOT NULL," +
			"`userId` LONG NOT NULL," +
			"`time` LONG NOT NULL," +
			"`event` TEXT(20) NOT NULL," +
			"`target` TEXT(100) NOT NULL," +
			"`replyId` LONG NOT NULL," +
			"`extra1` TEXT(32) NOT NULL DEFAULT ''," +
			"`extra2` TEXT(32) NOT NULL DEFAULT ''," +
			"`status` TEXT(32) NOT NULL DEFAULT ''" +
		")";

	/**
	 * Deletes every user row whose password is stored as an empty string, whatever its other
	 * fields hold.
	 */
	public static final String CLEAR_NOPASSWORD_USER = "DELETE FROM `User` WHERE `password` = ''";

	public static final String SELECT_TEAM_INFO_BY_TEAMID = 
		"SELECT `name`, `createTime`, `maxSpace`, `usedSpace`, `lastRefreshTime`," +
			" `teamNewsNum`, `combo`, `comboExpires`, `maxMember`, `logoUrl` FROM `Team`" +
		"WHERE `teamId` = ?";

	public static final String SELECT_USER_INFO_BY_USERID = 
		"SELECT `mobile`, `password`, `realName`, `createTime`, `avatarUrl`," +
			" `lastGetAts`, `newAtNum` From `User`" +
		"WHERE `userId` = ?";

	/**
	 * Uses an inner join, so a team is returned once for each Member row the user has in it. A
	 * user with no membership gets an empty result. Teams come back oldest first.
	 */
	public static final String TEAMS_GET_BYUSER = 
		"SELECT `Member`.`memberId`, `Member`.`teamId`, `Team`.`name`, `Team`.`createTime`," +
			" `Team`.`maxSpace`, `Team`.`usedSpace`, `Team`.`lastRefreshTime`, `Team`.`teamNewsNum`," +
			" `Team`.`combo`, `Team`.`comboExpires`, `Team`.`maxMember`, `Team`.`logoUrl`" +
		" FROM `Member`, `Team`" +
		" WHERE `Member`.`teamId` = `Team`.`teamId`" +
			" AND `Member`.`userId` = ?" +
		" ORDER BY `Team`.`createTime` ASC";

	public static final String TEAMS_GETID = 
		"SELECT `teamId` FROM `Team`";

	/**
	 * The subquery reads Member, so this must run before that user's Member rows are removed. With
	 * the Member rows already gone it finds no teams and deletes nothing.
	 */
	public static final String TEAM_CLEAR_BY_USER = 
		"DELETE FROM `Team` WHERE `teamId` IN (SELECT `teamId` FROM `Member` WHERE `userId` = ?)";

	public static final String MEMBER_CLEAR_BYTEAM = 
		"DELETE FROM `Member` WHERE `teamId` = ?";

	/**
	 * Tasks survive this; TASK_CLEAR_BY_TEAM removes those, and NOTE_CLEAR_WITHOUT_TYPE removes
	 * every note of the team.
	 */
	public static final String NOTE_CLEAR_BY_TEAM = 
		"DELETE FROM `Note` WHERE `teamId` = ? AND (`type` = 'note' OR `type` = '')";

	/**
	 * Has no `type` or `replyId` filter, so replies stored with the team's id go as well.
	 */
	public static final String NOTE_CLEAR_WITHOUT_TYPE = 
		"DELETE FROM `Note` WHERE `teamId` = ?";

	/**
	 * Has no WHERE clause and empties the whole Team table.
	 */
	public static final String CLEAR_TEAM = 
		"DELETE FROM `Team` ";

	public static final String SELECT_MEMBER_INFO_BY_USERID = 
		"SELECT `memberId`,`teamId`,`userId`,`mobile`,`status`,`createTime`" +
			"FROM `Member`" +
		"WHERE `userId` = ?";

	/**
	 * The schema does not stop a user from having several rows in one team, so this can return
	 * more than one row.
	 */
	public static final String SELECT_MEMBER_INFO_BY_USERANDTEAM = 
		"SELECT `memberId`, `mobile`, `status`, `createTime` FROM `Member`" +
		"WHERE `userId` = ? AND `teamId` = ?";

	/**
	 * Returns members oldest first, by `createTime`.
	 */
	public static final String SELECT_MEMBER_INFO_BY_TEAM = 
		"SELECT `memberId`, `userId`, `mobile`, `status`, `createTime` FROM `Member`" +
		"WHERE `teamId` = ? ORDER BY `createTime` ASC";

	/**
	 * A mobile is not tied to one team, so the rows can span several teams.
	 */
	public static final String SELECT_MEMBER_INFO_BY_MOBILE = 
		"SELECT `memberId`,`teamId`,`userId`,`mobile`,`status`,`createTime`" +
			"FROM `Member`" +
		"WHERE `mobile` = ?";

	public static final String SELECT_MEMBER_INFO_BY_MEMBERID = 
		"SELECT `teamId`,`userId`,`mobile`,`status`,`createTime`" +
			"FROM `Member`" +
		"WHERE `memberId` = ?";

	/**
	 * Parameter order is status, then teamId, then userId.
	 */
	public static final String UPDATE_MEMBER_STATUS_BY_USER = 
		"UPDATE `Member` SET `status` = ? WHERE `teamId` = ? AND `userId` = ? ";

	/**
	 * `mobile` is not unique in the schema, so callers may get several users back.
	 */
	public static final String SELECT_USER_INFO_BY_MOBILE = 
		"SELECT `userId`, `password`, `realName`, `createTime`, `avatarUrl` From `User`" +
		"WHERE `mobile` = ?";

	/**
	 * Team names are not unique, so this and the next query can match several teams.
	 */
	public static final String SELECT_TEAMID_BY_NAME = 
		"SELECT `teamId` FROM `Team` WHERE `name` = ?" ;

	public static final String SELECT_TEAM_INFO_BY_NAME = 
		"SELECT `teamId`, `createTime`, `maxSpace`, `usedSpace`" +
		"FROM `Team`" +
		"WHERE `name` = ?" ;

	public static final String DELETE_MEMBER_BY_MEMBERID = 
		"DELETE FROM `Member` WHERE `memberId` = ?" ;

	/**
	 * Removes that mobile's membership in every team at once.
	 */
	public static final String DELETE_MEMBER_BY_MOBILE = 
		"DELETE FROM `Member` WHERE `mobile` = ?" ;

	public static final String DELETE_TEAM_BY_TEAMID = 
		"DELETE FROM `Team` WHERE `teamId` = ?" ;

	public static final String DELETE_USER_BY_USERID = 
		"DELETE FROM `User` WHERE `userId` = ?" ;

	public static final String TEAM_INSERT =
		"INSERT INTO `Team` "
			+ "(`teamId`, `name`, `createTime`, `maxSpace`, `usedSpace`, `lastRefreshTime`, `teamNewsNum`, `combo`, `comboExpires`, `maxMember`, `logoUrl` )"
			+ " VALUES "
			+ "(?, ?, ?, ?, ?, ?, ?, ?)" ;
	
	/**
	 * Overwrites every column except `teamId`, which is bound last as the eleventh parameter.
	 */
	public static final String TEAM_UPDATE =
		"UPDATE `Team` SET "
			+ "`name` = ?, `createTime` = ?, `maxSpace` = ?, `usedSpace` = ?, `lastRefreshTime` = ?," 
			+ " `teamNewsNum` = ?, `combo` = ?, `comboExpires` = ?, `maxMember` = ?, `logoUrl` = ?"
			+ " WHERE `teamId` = ? ";

	public static final String TEAM_SETNAME =
		"UPDATE `Team` SET `name` = ? WHERE `teamId` = ? ";

	public static final String TEAM_SETLOGO =
		"UPDATE `Team` SET `logoUrl` = ? WHERE `teamId` = ? ";

	/**
	 * Leaves `lastRefreshTime` and `teamNewsNum` untouched, so a refresh of the team's info does
	 * not reset its news counter.
	 */
	public static final String TEAM_UPDATE_INFO =
		"UPDATE `Team` SET "
			+ "`name` = ?, `createTime` = ?, `maxSpace` = ?, `usedSpace` = ?, "
			+ "`combo` = ?, `comboExpires` = ?, `maxMember` = ?, `logoUrl` = ?"
			+ " WHERE `teamId` = ? ";

	/**
	 * Same as TEAM_UPDATE_INFO, but it also leaves `logoUrl` as it was. It takes eight parameters,
	 * with teamId last.
	 */
	public static final String TEAM_UPDATE_WITH_TEAMINFO =
		"UPDATE `Team` SET "
			+ "`name` = ?, `createTime` = ?, `maxSpace` = ?, `usedSpace` = ?, "
			+ "`combo` = ?, `comboExpires` = ?, `maxMember` = ?"
			+ " WHERE `teamId` = ? ";

	public static final String TEAM_SET_TEAMNEWSNUM =
		"UPDATE `Team` SET `teamNewsNum` = ? WHERE `teamId` = ?";

	/**
	 * Writes the refresh time and the news count in one statement, so the two values can't be left
	 * out of step.
	 */
	public static final String TEAM_SET_TEAMNEWSNUM_AND_LASTREFRESHTIME =
		"UPDATE `Team` SET `lastRefreshTime` = ?, `teamNewsNum` = ? WHERE `teamId` = ?";

	/**
	 * Fills six columns; `lastGetAts` and `newAtNum` take their 0 defaults.
	 */
	public static final String USER_INSERT =
		"INSERT INTO `User` " 
			+ "(`userId`, `mobile`, `password`, `realName`, `createTime`, `avatarUrl`)" 
			+ " VALUES"
			+ " (?, ?, ?, ?, ?, ?)" ;		

	public static final String USER_UPDATE =
		"UPDATE `User` SET " 
			+ "`mobile` = ?, `password` = ?, `realName` = ?, `createTime` = ?, `avatarUrl` = ?" 
			+ " WHERE `userId` = ? ";		

	/**
	 * Same shape as USER_UPDATE minus `password`, so the stored password survives the update.
	 */
	public static final String USER_UPDATE_MEMBERUSER =
		"UPDATE `User` SET " 
			+ "`mobile` = ?, `realName` = ?, `createTime` = ?, `avatarUrl` = ?" 
			+ " WHERE `userId` = ? ";		

	public static final String USER_SET_AVATAR =
		"UPDATE `User` SET `avatarUrl` = ? WHERE `userId` = ? ";

	public static final String USER_SET_MOBILE =
		"UPDATE `User` SET `mobile` = ? WHERE `userId` = ? ";

	public static final String USER_SET_REALNAME =
		"UPDATE `User` SET `realName` = ? WHERE `userId` = ? ";

	/**
	 * Renames every user row that shares the given mobile.
	 */
	public static final String USER_SET_REALNAME_BY_MOBILE =
		"UPDATE `User` SET `realName` = ? WHERE `mobile` = ? ";

	/**
	 * Sets the time mentions were last fetched together with the unread count, for example 0 after
	 * the user has read them.
	 */
	public static final String USER_UPDATE_LASTGETATS =
		"UPDATE `User` SET `lastGetAts` = ?, `newAtNum` = ? WHERE `userId` = ?" ;

	public static final String MEMBER_INSERT =
		"INSERT INTO `Member`" 
			+ "(`memberId`, `teamId`, `userId`, `mobile`, `status`, `createTime` )"
			+ "VALUES"
			+ "(?, ?, ?, ?, ?, ?)";

	/**
	 * Rewrites every column but `memberId`, which is bound last.
	 */
	public static final String MEMBER_UPDATE =
		"UPDATE `Member` SET "
		+ "`teamId` = ?, `userId` = ?, `mobile` = ?, `status` = ?, `createTime` = ?"
		+ " WHERE `memberId` = ?";
	
	public static final String ATTACHMENT_INSERT =
		"INSERT INTO `Attachment`(`attachmentId`, `teamId`, `noteId`, `name` ,`bucket`, `path`, " +
		     "`size`, `status`, `createTime`, `updateTime`)" +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Returns every Note column except `noteId`, which is the key, and `orderTime`.
	 */
	public static final String NOTE_GET = 
		"SELECT `teamId`, `userId`, `title`, `summary`, `size`, `totalSize`, "
			+ "`replyId`, `replyCount`, `status`, `createTime`, `updateTime`, `version`," 
			+ " `lastEditorId`, `type`, `taskStatus`, `taskExpires`, `taskRemind`, `noteAts`" 
		+ " FROM `Note` WHERE `noteId` = ? ";

	public static final String NOTE_GETSIMPLE_BY_NOTEID = 
		"SELECT `teamId`, `userId`, `title`, `summary`, `replyId`, `status`, `createTime`, `version`," 
			+ " `lastEditorId`, `type`" 
		+ " FROM `Note` WHERE `noteId` = ? ";

	/**
	 * Lists a note's direct replies, newest first.
	 */
	public static final String NOTE_GET_BY_REPLY =
		"SELECT `noteId`, `teamId`, `userId`, `summary`, `createTime`, `updateTime`, `noteAts`" 
		+ " FROM `Note` WHERE `replyId` = ? ORDER BY `createTime` DESC";

	/**
	 * Has no team filter, so mentions from every team come back in one list, newest first.
	 */
	public static final String NOTE_GET_NOTIFICATIONS =
		"SELECT `noteId`, `teamId`, `userId`, `replyId`, `title`, `summary`, `createTime`, `type`, `noteAts`"
		+ " FROM `Note` WHERE `noteAts` != '' ORDER BY `createTime` DESC";

	public static final String NOTE_GET_BY_TEAM = 
		"SELECT `noteId`, `userId`, `title`, `replyId`, `type`" +
		"FROM `Note` WHERE `teamId` = ?" ;

	public static final String NOTE_INSERT =
		"INSERT INTO `Note` "
			+ "(`noteId`, `teamId`, `userId`, `title`, `summary`, `size`, `totalSize`, "
			+ "`replyId`, `replyCount`, `status`, `createTime`, `updateTime`, `version`," 
			+ " `lastEditorId`, `type`, `taskStatus`, `taskExpires`, `orderTime`, `taskRemind`, `noteAts`"
			+ " )"
			+ "VALUES" 
			+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Leaves `lastEditorId`, `type`, `taskRemind` and `noteAts` untouched. Those columns have
	 * their own setters below. It takes sixteen parameters, with noteId last.
	 */
	public static final String NOTE_UPDATE =
		"UPDATE `Note` SET " 
			+ "`teamId` = ?, `userId` = ?, `title` = ?, `summary` = ?, `size` = ?, `totalSize` = ?," 
			+ " `replyId` = ?, `replyCount` = ?, `status` = ?, `createTime` = ?,"
			+ " `updateTime` = ?, `version` = ?, `taskStatus` = ?, `taskExpires` = ?, `orderTime` = ?"
			+ " WHERE `noteId` = ?";

	/**
	 * Writes only the fields a mention row needs. Size, version and the task columns keep their
	 * stored values.
	 */
	public static final String NOTE_UPDATE_FORAT =
		"UPDATE `Note` SET " 
			+ "`teamId` = ?, `userId` = ?, `title` = ?, `summary` = ?,"
			+ " `replyId` = ?, `createTime` = ?,"
			+ " `type` = ?, `noteAts` = ?"
			+ " WHERE `noteId` = ?";

	public static final String NOTE_UPDATE_TASKSTATUS =
		"UPDATE `Note` SET `taskStatus` = ? WHERE `noteId` = ?";

	/**
	 * Sets status and last editor together, so a note's editing status always names who set it.
	 */
	public static final String NOTE_UPDATE_EDITORINFO =
		"UPDATE `Note` SET `status` = ?, `lastEditorId` = ? WHERE `noteId` = ?";

	public static final String NOTE_SET_LASTEDITORID =
		"UPDATE `Note` SET `lastEditorId` = ? WHERE `noteId` = ?";

	public static final String NOTE_DELETE = "DELETE FROM `Note` WHERE `noteId` = ?";

	/**
	 * Removes only direct replies. A row whose `replyId` points at one of those replies stays.
	 */
	public static final String NOTE_CLEAR_BY_REPLY = "DELETE FROM `Note` WHERE `replyId` = ?";

	/**
	 * Has no team filter and removes every mentioning note across all teams.
	 */
	public static final String NOTE_CLEAR_BY_AT = "DELETE FROM `Note` WHERE `noteAts` != ''";

	/**
	 * Returns only top-level rows whose type is exactly 'note', newest first. Rows with an empty
	 * type are left out, although NOTE_CLEAR_BY_TEAM treats them as notes.
	 */
	public static final String NOTE_SELECT_BY_TEAMID = 
		"SELECT `noteId`, `userId`, `title`, `summary`, `size`, `totalSize`," 
			+ " `replyId`, `replyCount`, `status`, `createTime`, `updateTime`, `version`" 
		+ " FROM `Note` WHERE `teamId` = ? AND `replyId` = 0 AND `type` = 'note' ORDER BY `createTime` DESC";

	public static final String NOTE_SET_NOTEATS =
		"UPDATE `Note` SET `noteAts` = ? WHERE `noteId` = ? ";
	
	public static final String NOTE_SET_TASKREMIND =
		"UPDATE `Note` SET `taskRemind` = ? WHERE `noteId` = ? ";

	public static final String TASKMEMBER_INSERT =
		"INSERT INTO `TaskMember`(`userId`, `noteId`, `status`)VALUES(?, ?, ?)";

	/**
	 * Binds status first, then userId and noteId, which matches the order updateTaskMember passes.
	 */
	public static final String TASKMEMBER_UPDATE =
		"UPDATE `TaskMember` SET `status` = ? WHERE `userId` = ? AND `noteId` = ? ";

	/**
	 * Has no WHERE clause and empties the whole TaskMember table.
	 */
	public static final String TASKMEMBER_CLEAR = "DELETE FROM `TaskMember`";
	public static final String TASKMEMBER_CLEAR_BYNOTE = "DELETE FROM `TaskMember` WHERE `noteId` = ?";

	public static final String TASKMEMBER_GET_BYNOTE = 
		"SELECT `userId`, `status` FROM `TaskMember` WHERE `noteId` = ?" ;

	/**
	 * Filters on both userId and noteId despite its name, so it returns the rows for one user on
	 * one task.
	 */
	public static final String TASKMEMBER_GET_BYUSERID = 
		"SELECT `noteId`, `status` FROM `TaskMember` WHERE `userId` = ? AND `noteId` = ?" ;


	public static final String NOTENEWS_INSERT =
		"INSERT INTO `NoteNews`" +
				"(`noteNewsId`, `teamId`, `noteId`, `userId`, `time`, `event`, `replyId`)" +
				"VALUES" +
				"(?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Takes eleven values, one per column, in the order listed.
	 */
	public static final String TEAMNEWS_INSERT =
		"INSERT INTO `TeamNews`"
			+ "(`teamNewsId`, `teamId`, `noteId`, `userId`, `time`," 
			+ " `event`, `target`, `replyId`, `extra1`, `extra2`, `status`"
			+ " )"
			+ "VALUES" 
			+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Passing the same id for the second and third parameters returns news about the note and
	 * about its replies, newest first. For example, with teamId 5 and id 42 it matches rows where
	 * `noteId` is 42 or `replyId` is 42. The inner join drops news whose user has no User row.
	 */
	public static final String TEAMNEWS_SELECT_BYNOTE =
		"SELECT `TeamNews`.`teamNewsId`, `TeamNews`.`noteId`, `TeamNews`.`userId`, `TeamNews`.`time`," 
			+ " `TeamNews`.`event`, `TeamNews`.`target`, `TeamNews`.`replyId`, `User`.`realName`," 
			+ " `TeamNews`.`extra1`, `TeamNews`.`extra2`, `TeamNews`.`status`"
		+ " FROM `TeamNews`, `User` WHERE `User`.`userId` = `TeamNews`.`userId`" 
			+ " AND `TeamNews`.`teamId` = ? AND (`TeamNews`.`noteId` = ? OR `TeamNews`.`replyId` = ?)" 
			+ " ORDER BY `TeamNews`.`time` DESC";

	/**
	 * Same as TEAMNEWS_SELECT_BYNOTE plus a fourth parameter that must equal the row's `status`.
	 */
	public static final String TEAMNEWS_PAST_SELECT_BYNOTE =
		"SELECT `TeamNews`.`teamNewsId`, `TeamNews`.`noteId`, `TeamNews`.`userId`, `TeamNews`.`time`," 
			+ " `TeamNews`.`event`, `TeamNews`.`target`, `TeamNews`.`replyId`, `User`.`realName`," 
			+ " `TeamNews`.`extra1`, `TeamNews`.`extra2`, `TeamNews`.`status`"
		+ " FROM `TeamNews`, `User` WHERE `User`.`userId` = `TeamNews`.`userId`" 
			+ " AND `TeamNews`.`teamId` = ? AND (`TeamNews`.`noteId` = ? OR `TeamNews`.`replyId` = ?)"
			+ " AND `TeamNews`.`status` = ?"
			+ " ORDER BY `TeamNews`.`time` DESC";

	/**
	 * Covers the whole team rather than one note, filtered by teamId and then status.
	 */
	public static final String TEAMNEWS_LATEST_SELECT_BYTEAM =
		"SELECT `TeamNews`.`teamNewsId`, `TeamNews`.`noteId`, `TeamNews`.`userId`, `TeamNews`.`time`," 
			+ " `TeamNews`.`event`, `TeamNews`.`target`, `TeamNews`.`replyId`, `User`.`realName`," 
			+ " `TeamNews`.`extra1`, `TeamNews`.`extra2`, `TeamNews`.`status`"
		+ " FROM `TeamNews`, `User` WHERE `User`.`userId` = `TeamNews`.`userId`" 
			+ " AND `TeamNews`.`teamId` = ?"
			+ " AND `TeamNews`.`status` = ?"
			+ " ORDER BY `TeamNews`.`time` DESC";

	/**
	 * Returns a single news row without its `status` column.
	 */
	public static final String TEAMNEWS_SELECT =
		"SELECT `teamId`, `noteId`, `userId`, `time`," +
		       "`event`, `target`, `replyId`, `extra1`, `extra2` FROM `TeamNews`" +
			   " WHERE `teamNewsId` = ?";

	/**
	 * Uses the same noteId-or-replyId test as TEAMNEWS_SELECT_BYNOTE, so passing the same id twice
	 * also deletes the news about the note's replies.
	 */
	public static final String TEAMNEWS_CLEAR_BY_NOTE =
		"DELETE FROM `TeamNews` WHERE `teamId` = ? AND (`noteId` = ? OR `replyId` = ?)";

	public static final String TEAMNEWS_CLEAR_BY_TEAM = "DELETE FROM `TeamNews` WHERE `teamId` = ?";
	public static final String TEAMNEWS_DELETE = "DELETE FROM `TeamNews` WHERE `teamNewsId` = ?";

	public static final String TEAMNEWS_UPDATESTATUS = 
		"UPDATE `TeamNews` SET `status` = ? WHERE `teamNewsId` = ? " ;


	/**
	 * Returns top-level tasks with the largest `orderTime` first. The task columns are included,
	 * but `lastEditorId` and `noteAts` are not.
	 */
	public static final String TASK_SELECT_BY_TEAMID = 
		"SELECT `noteId`, `userId`, `title`, `summary`, `size`, `totalSize`, `replyId`, `replyCount`," 
			+ " `status`, `createTime`, `updateTime`, `version`," 
			+ " `taskStatus`, `taskExpires`, `orderTime`, `taskRemind`"
		+ " FROM `Note` WHERE `teamId` = ? AND `replyId` = 0 AND `type` = 'task' ORDER BY `orderTime` DESC";

	/**
	 * Only rows typed 'task' are deleted. Notes and untyped rows stay.
	 */
	public static final String TASK_CLEAR_BY_TEAM = 
		"DELETE FROM `Note` WHERE `teamId` = ? AND `type` = 'task'" ;
	
}
