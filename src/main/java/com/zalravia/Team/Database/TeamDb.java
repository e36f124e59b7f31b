/*
 * Keeps one shared SQLite database for the app's users, teams, notes, members, attachments and
 * news. It creates eight tables on first open and alters older schemas one version at a time on
 * upgrade. getInstance(Context) must run before the no-argument getInstance and the static
 * transaction and change-flag methods, since they all use the shared instance. Helper classes pass
 * SQL with ? placeholders to execSQL, which turns every argument into a string and routes the
 * statement by its first word to a cursor read, a ContentValues insert or a plain execute. A bit
 * field of change flags lets callers mark, test and clear which kinds of data have changed.
 */
package com.zalravia.Team.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamFileUtils;

import java.util.Vector;

public class TeamDb extends SQLiteOpenHelper{
	private static final String         TAG = "TeamDatabase";
	private static final String         DB_NAME = "Team.db";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, with the stored
	 * version as oldVer.
	 */
	private static final int            DB_VER = 8;
	/**
	 * Set by getInstance(Context); the no-argument getInstance and every static method here read
	 * it, so they need that call to have run first.
	 */
	private static TeamDb               singleton;

	/**
	 * Each flag is a distinct power of two, so several can share changeBits; addChange and
	 * removeChange expect one flag per call.
	 */
	public static final int  DB_USER_CHANGE = 1;
	public static final int  DB_TEAMS_CHANGE = 2;      //新团队
	public static final int  DB_TEAMNEWS_CHANGE = 4;   //新动态
	public static final int  DB_MEMBER_CHANGE = 8;     //新成员
	public static final int  DB_NOTES_CHANGE = 16;     //新笔记

	/**
	 * Bit set of the DB_*_CHANGE flags now raised; it starts at 0 and lives only in memory.
	 */
	private int changeBits;
	private SQLiteDatabase mDb = null;

	public TeamDb(Context context) {
		super(context, DB_NAME, null, DB_VER);
		Log.d(TAG, "TeamDb()");
		
		// Opening the writable database here makes the framework run onCreate or onUpgrade during
		// construction, and every later query reuses mDb.
		mDb = getWritableDatabase();
	}
	
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static TeamDb getInstance(Context context){
		if (singleton == null) {
			synchronized (TeamDb.class) {
				if (singleton == null) 
					singleton = new TeamDb(context);
			}
		}
		
		return singleton;
	}
	
	public static TeamDb getInstance(){
		return singleton;
	}

	//创建，建表
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		// Runs only when no database exists yet; every column that onUpgrade adds also appears
		// here, so a fresh install gets the full schema without any upgrade step.
		db.execSQL("CREATE TABLE `User`(" +
				"`userId` LONG NOT NULL," +
				"`mobile` TEXT(20) NOT NULL," +
				"`password` TEXT(32) NOT NULL," +
				"`realName` TEXT(32) NOT NULL," +
				"`createTime` LONG NOT NULL," +
				"`avatarUrl` TEXT(500) NOT NULL DEFAULT ''," +
				"`lastGetAts` LONG NOT NULL DEFAULT 0," +
				"`newAtNum` INTEGER NOT NULL DEFAULT 0" +
				")");
		db.execSQL("CREATE TABLE `Team`(" +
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
				")");
		db.execSQL("CREATE TABLE `Note`(" +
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
				"`orderTime` LONG NOT NULL DEFAULT 0," +
				"`taskRemind` LONG NOT NULL DEFAULT 0," +
				"`noteAts` TEXT(500) NOT NULL DEFAULT ''" +
				")");
		db.execSQL("CREATE TABLE `Member`(" +
				"`memberId` LONG NOT NULL," +
				"`teamId` LONG NOT NULL," +
				"`userId` LONG NOT NULL," +
				"`mobile` TEXT(20) NOT NULL," +
				"`status` TEXT(20) NOT NULL," +
				"`createTime` LONG NOT NULL" +
				")");
		db.execSQL("CREATE TABLE `Attachment`(" +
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
				")");
		db.execSQL("CREATE TABLE `NoteNews`(" +
				"`noteNewsId` LONG NOT NULL," +
				"`teamId` LONG NOT NULL," +
				"`noteId` LONG NOT NULL," +
				"`userId` LONG NOT NULL," +
				"`time` LONG NOT NULL," +
				"`event` TEXT(20) NOT NULL," +
				"`replyId` LONG NOT NULL" +
				")");
		db.execSQL("CREATE TABLE `TeamNews`(" +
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
				")");
		db.execSQL("CREATE TABLE `TaskMember`(" +
				"`userId` LONG NOT NULL," +
				"`noteId` LONG NOT NULL," +
				"`status` LONG NOT NULL" +
				")");
		TeamFileUtils.createNomedia();     
	}

	//升级
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.d(TAG, "onUpgrade oldVer:"+oldVer+" newVer:"+newVer);
		try {
			// Any version rise empties the saved clientToken and stores the settings before the
			// schema steps run.
			if (newVer > oldVer) {
				TeamSettings settings = TeamSettings.getInstance();
				settings.clientToken = "";
				settings.savePref(false);
			}
			// Each step moves the schema up one version and bumps oldVer so the next block
			// matches, chaining the steps: from 5 to 8, the 5, 6 and 7 blocks run in that order
			// and blocks 1 to 4 are skipped.
			if (oldVer == 1 && newVer > 1){
				db.execSQL("ALTER TABLE `Team` ADD `lastRefreshTime` LONG NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `Team` ADD `teamNewsNum` INTEGER NOT NULL DEFAULT 0");
				oldVer = 2;
			}
			if (oldVer == 2 && newVer > 2){
				db.execSQL("ALTER TABLE `Note` ADD `lastEditorId` LONG NOT NULL DEFAULT 0");
				oldVer = 3;
			}
			if (oldVer == 3 && newVer > 3){
				// TaskMember first appears at version 4, so this step creates the table rather
				// than altering it.
				db.execSQL("CREATE TABLE `TaskMember`(" +
                        "`userId` LONG NOT NULL," +
                        "`noteId` LONG NOT NULL," +
                        "`status` LONG NOT NULL" +
                        ")");
				db.execSQL("ALTER TABLE `Team` ADD `combo` TEXT(32) NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `Team` ADD `comboExpires` LONG NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `Team` ADD `maxMember` INTEGER NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `Note` ADD `type` TEXT(16) NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `Note` ADD `taskStatus` TEXT(16) NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `Note` ADD `taskExpires` LONG NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `Note` ADD `orderTime` LONG NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `TeamNews` ADD `extra1` TEXT(32) NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `TeamNews` ADD `extra2` TEXT(32) NOT NULL DEFAULT ''");
				oldVer = 4;
			}
			if (oldVer == 4 && newVer > 4){
				db.execSQL("ALTER TABLE `User` ADD `avatarUrl` TEXT(500) NOT NULL DEFAULT ''");
				oldVer = 5;
			}
			if (oldVer == 5 && newVer > 5){
				db.execSQL("ALTER TABLE `TeamNews` ADD `status` TEXT(32) NOT NULL DEFAULT ''");
				oldVer = 6;
			}
			if (oldVer == 6 && newVer > 6){
				db.execSQL("ALTER TABLE `Team` ADD `logoUrl` TEXT(500) NOT NULL DEFAULT ''");
				oldVer = 7;
			}
			if (oldVer == 7 && newVer > 7) {
				db.execSQL("ALTER TABLE `Note` ADD `taskRemind` LONG NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `Note` ADD `noteAts` TEXT(500) NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE `User` ADD `lastGetAts` LONG NOT NULL DEFAULT 0");
				db.execSQL("ALTER TABLE `User` ADD `newAtNum` INTEGER NOT NULL DEFAULT 0");
			}
		} catch(SQLiteException e) {
			// A SQLiteException leaves the try block, so the steps after the failing one are
			// skipped, and the error is only printed, not passed back to the caller that opened
			// the database.
			e.printStackTrace();
		}
	}

	//插入
	private long insert(String sql, String[] param)
	{
		// Takes the table and column names from the SQL text: the first backtick pair is the
		// table, and each later pair is the next column, matched to param by position. For
		// addMember's INSERT INTO `Member`(`memberId`, ...), the first pair gives `Member` and the
		// next six give the columns for param[0] to param[5]. Names keep their backticks, which
		// SQLite reads as quoted identifiers, and the ? placeholders are not used.
		ContentValues cv = new ContentValues();
		int first = sql.indexOf("`");
		int last = sql.indexOf("`", first + 1);
		String tableName = sql.substring(first, last + 1);
		for (int i = 0; i < param.length; ++i) {
			first = sql.indexOf("`", last + 1);
			last = sql.indexOf("`", first + 1);
			cv.put(sql.substring(first, last + 1), param[i]);
		}
		// insertOrThrow throws on failure instead of returning -1; on success it returns the new
		// row id.
		return mDb.insertOrThrow(tableName, null, cv);
	}

	//查询
	private Vector<Vector<String>> select(String sql, String[] param) {
		// Each row becomes a Vector of strings in the SELECT's column order; with no rows the
		// outer Vector is empty, not null.
		Cursor cursor = mDb.rawQuery(sql, param);
		Vector<Vector<String>> allData = new Vector<Vector<String>>();
		while(cursor.moveToNext()) {
			Vector<String> rowData = new Vector<String>();
			for (int i = 0; i < cursor.getColumnCount(); i++ ) {
				String value = cursor.getString(i);
				// A SQL NULL is stored as "0", so callers cannot tell a NULL from a stored 0.
				if (value != null) {
					rowData.add(value);
				} else {
					rowData.add("0");
				}
			}
			allData.add(rowData);
		}
		cursor.close();
		Log.d(TAG, allData.size() + " rows");
		return allData;
	}

	//删除，修改
	private void execute(String sql, String[] param)
	{
		// Handles UPDATE, DELETE and any other statement that starts with neither SELECT nor
		// INSERT, and returns nothing.
		mDb.execSQL(sql, param);
	}       

	//执行操作
	public Object execSQL(String sql, Object... param) {
		String[] params = new String[param.length];
		for (int i = 0; i < param.length; ++i) {
			// String.valueOf turns each argument into text, so the long 5 becomes "5" and a null
			// becomes "null".
			params[i] = String.valueOf(param[i]);
		}
		printSql(sql, params);
		Object result = null;
		// The match is on the exact, case-sensitive prefix, so the keyword must be uppercase with
		// no leading space, or the statement goes to execute. SELECT returns
		// Vector<Vector<String>>, INSERT returns a Long row id, and anything else returns null.
		if (sql.startsWith("SELECT")) {
			result = select(sql, params);
		} else if (sql.startsWith("INSERT")) {
			result = insert(sql, params);
		} else {      
			execute(sql, params);
		}
		return result;
	}

	//事务，开始递交
	public static void beginTransaction() {
		// Calls go in pairs: beginTransaction, then setTransactionSuccessful if every step worked,
		// then endTransaction, which commits only when marked successful and otherwise rolls back.
		getInstance().mDb.beginTransaction();
	}

	//事务，设置为成功
	public static void setTransactionSuccessful() {
		getInstance().mDb.setTransactionSuccessful();
	}

	//事务，执行-结束递交
	public static void endTransaction() {
		getInstance().mDb.endTransaction();
	}       

	//数据库更新，是否有改变标志
	public static boolean isChanges(int aChange) {
		// True if any bit of aChange is set.
		return (getInstance().changeBits & aChange) != 0;
	}

	//数据库更新，改变标志添加
	public static void addChange(int aChange) {  
		// Adds the bit only when it is absent, so a repeat call cannot carry into another flag:
		// with changeBits 1, addChange(2) gives 3, and a second addChange(2) leaves 3.
		if ((getInstance().changeBits & aChange) == 0)    
			getInstance().changeBits += aChange;
	}

	//数据库更新，去掉改变标志
	public static void removeChange(int aChange) {
		// Subtracts only when the bit is set, so removing an absent flag changes nothing: with
		// changeBits 3, removeChange(2) gives 1, and a second call leaves 1.
		if ((getInstance().changeBits & aChange) != 0) 
			getInstance().changeBits -= aChange;
	}       

	//打印，SQL
	private void printSql(String sql, String[] param) {
		// The values are left out: they hold the stored password and tokens.
		Log.d(TAG, sql + "\r\n" + param.length + " params");
	}       
}
