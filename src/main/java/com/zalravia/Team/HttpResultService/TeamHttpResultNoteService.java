/*
 * Applies server replies about notes, tasks, note news and @-mentions to the local database. Each
 * public handler reads the request JSON from aAction.inputs index 2 and the reply from
 * aAction.outputs index 0. It does nothing unless the reply's resultCode is 0. Except for
 * handle_GetNote, the writes run inside one TeamDb transaction: change flags are added and the
 * transaction is marked successful only after every step completes, and endTransaction runs in
 * finally. handleNote is shared by the list and single-note handlers. It stores the creator,
 * inserts or updates the note row, then applies edit info, the content file, targets and task
 * members in that order. handle_GetNoteNews passes each news item to
 * TeamHttpResultTeamService.handleTeamNews.
 */
package com.zalravia.Team.HttpResultService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.Database.TeamNoteDbHelper;
import com.zalravia.Team.Database.TeamTaskMemberDbHelper;
import com.zalravia.Team.Database.TeamTeamDbHelper;
import com.zalravia.Team.Database.TeamTeamNewsDbHelper;
import com.zalravia.Team.Database.TeamUserDbHelper;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamHttpResultNoteService {
	private static final String TAG="TeamHttpResultNoteService";
	/**
	 * The parent action's type picks what is cleared when the request's fromTime equals
	 * 9999999999: a team's notes for NetGetNotes, a note's replies for NetGetReplys, a team's
	 * tasks for NetGetTasks. Other types clear nothing. The clear runs inside the same transaction
	 * as the inserts, so if a later step throws, setTransactionSuccessful is never reached.
	 */
	public static void handle_GetNotes(TNAction aAction) {
		Log.d(TAG,"handle_GetNotes");
		JSONObject inputs = (JSONObject) aAction.inputs.get(2);
		JSONObject outputs = (JSONObject) aAction.outputs.get(0);
		
		int resultCode=Integer.valueOf(TeamJsonUtils.getFromJSON(outputs, "resultCode").toString());
		if (resultCode == 0) {
			TeamDb.beginTransaction();
			try{
				if(aAction.parentAction.type == TeamActionType.NetGetNotes) {
					long fromTime = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "fromTime").toString());
					if(fromTime == 9999999999L){
						long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "teamId").toString());
						TeamNoteDbHelper.clearNoteByTeam(teamId);
					}
				}else if(aAction.parentAction.type == TeamActionType.NetGetReplys) {
					long fromTime = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "fromTime").toString());
					if(fromTime == 9999999999L){
						long noteId = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "noteId").toString());
						TeamNoteDbHelper.clearNoteReply(noteId);
					}
				}else if(aAction.parentAction.type == TeamActionType.NetGetTasks) {
					long fromTime = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "fromTime").toString());
					if(fromTime == 9999999999L){
						long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "teamId").toString());
						TeamNoteDbHelper.clearTaskByTeam(teamId);
					}
				}
				JSONArray notes = (JSONArray) TeamJsonUtils.getFromJSON(outputs, "notes");
				// The number of returned notes is appended to outputs after the reply object.
				aAction.outputs.add(notes.length());
				// Defaults to an empty string; for replies it is written into each reply's "title"
				// before the reply is stored.
				Object noteTitle="";
				if(outputs.has("noteTitle")){
					noteTitle=TeamJsonUtils.getFromJSON(outputs, "noteTitle");
					Log.d(TAG,"noteTitle:"+noteTitle);
				}
				for (int i = 0; i < notes.length(); i++) {
					JSONObject o = (JSONObject) TeamJsonUtils.getFromJSON(notes,i);
					if(aAction.parentAction.type == TeamActionType.NetGetReplys)
						TeamJsonUtils.putToJson(o, "title", noteTitle);
					handleNote(o,(TeamActionType)aAction.parentAction.type);
				}
				// userInfos is optional here, and each entry is stored under its own userId.
				if(outputs.has("userInfos")){
					JSONArray userInfos=(JSONArray) TeamJsonUtils.getFromJSON(outputs, "userInfos");
					for (int i = 0; i < userInfos.length(); i++) {
						JSONObject userInfo=(JSONObject) TeamJsonUtils.getFromJSON(userInfos,i);
						TeamUserDbHelper.addOrUpdateUserWithOutPassword(TeamJsonUtils.getFromJSON(userInfo, "userId"), userInfo);
					}
				}
				TeamDb.addChange(TeamDb.DB_NOTES_CHANGE);
				TeamDb.setTransactionSuccessful();
			}finally{
				TeamDb.endTransaction();
			}
		}				
	}

	/**
	 * nType is "note" unless the action type is NetGetTasks or NetGetTask, and a "nType" field in
	 * the note overrides both.
	 */
	private static void handleNote(JSONObject note,TeamActionType type) {
		long noteId = Long.valueOf(TeamJsonUtils.getFromJSON(note, "noteId").toString());
		long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(note, "teamId").toString());
		JSONObject creator= (JSONObject) TeamJsonUtils.getFromJSON(note, "userInfo");
		long userId = Long.valueOf(TeamJsonUtils.getFromJSON(creator, "userId").toString());
		String nType = "note";
		if (type == TeamActionType.NetGetTasks || type == TeamActionType.NetGetTask) 
			nType = "task";
		if (note.has("nType")) 
			nType = TeamJsonUtils.getFromJSON(note, "nType").toString();
		// handle userInfo
		Log.d(TAG,"---creator---");
		TeamUserDbHelper.addOrUpdateUserWithOutPassword(userId, creator);		
		
		// handle note
		Vector<Vector<String>> data = TeamNoteDbHelper.getNoteSimple(noteId);
		// No local row means a new note. Otherwise column 7 of the first row holds the local
		// version.
		if (data.size() == 0) {
			Log.d(TAG,"---addNote---"+nType);
			TeamNoteDbHelper.addNote(noteId, userId,note, nType);
		}else {
			int localVersion = Integer.valueOf(data.get(0).get(7));
			int serverVersion = Integer.valueOf(TeamJsonUtils.getFromJSON(note, "version").toString());
			// A newer server version deletes the cached content file before the update. With local
			// version 3 and server version 4 the file is deleted; with equal versions it is kept.
			// A newer note that carries content gets the file rewritten further down; one without
			// content is left with no file.
			if (serverVersion > localVersion) {
				TeamNoteUtils.deleteNoteContentFile(noteId, teamId);
			}
			Log.d(TAG,"---updateNote---"+nType);
			TeamNoteDbHelper.updateNote(noteId, userId,note, nType);
		}
		
		Log.d(TAG,"---editInfo---");
		if (note.has("editInfo")) {
			JSONObject editInfo = (JSONObject) TeamJsonUtils.getFromJSON(note, "editInfo");
			long lastEditorId = Long.valueOf(TeamJsonUtils.getFromJSON(editInfo, "lastEditorId").toString());
			TeamUserDbHelper.addOrUpdateUserName(lastEditorId ,TeamJsonUtils.getFromJSON(editInfo, "editorName"));
			TeamNoteDbHelper.setLastEditorId(noteId, lastEditorId);
		}
		//content
		Log.d(TAG,"---content---");
		if (note.has("content")) {
			String content=TeamJsonUtils.getFromJSON(note, "content").toString();
			TeamNoteUtils.saveNoteContentToFile(noteId, teamId, content);
		}
		// noteat
		Log.d(TAG,"---noteAts---");
		if (note.has("targetIds")) {
			String value= TeamJsonUtils.getFromJSON(note, "targetIds").toString();
			// The first and last characters are cut off, so a JSON array printed as "[1,2]" is
			// stored as "1,2". Text of length two or less, such as "[]", leaves the existing
			// targets unchanged.
			if(value.length()>2){
				value = value.substring(1, value.length()-1);
				TeamNoteDbHelper.setNoteAts(noteId,value);
			}
		}
		
		Log.d(TAG,"---task---");
		// Task members are always cleared and rebuilt. A taskMembers list takes priority, and each
		// entry also records the member's name. Otherwise a non-empty taskMemberStatus adds only
		// the signed-in user. If neither field is present, the task ends with no members.
		if (nType.equals("task")) {
			TeamTaskMemberDbHelper.clearTaskMemberByTask(noteId);
			if(note.has("taskMembers")){
				JSONArray taskMembers=(JSONArray) TeamJsonUtils.getFromJSON(note, "taskMembers");
				for (int i = 0; i < taskMembers.length(); i++) {
					Object uId=TeamJsonUtils.getFromJSON(taskMembers, i,"userId");
					TeamTaskMemberDbHelper.addTaskMember(uId, noteId,TeamJsonUtils.getFromJSON(taskMembers, i,"status"));
					TeamUserDbHelper.addOrUpdateUserName(uId, TeamJsonUtils.getFromJSON(taskMembers, i,"name"));
				}
			}
			else if (note.has("taskMemberStatus")) {
				String status=TeamJsonUtils.getFromJSON(note, "taskMemberStatus").toString();
				if(status.length()>0)
					TeamTaskMemberDbHelper.addTaskMember(TeamSettings.getInstance().userId, noteId,status);
			}
			if(note.has("taskRemind"))
				TeamNoteDbHelper.setTaskRemind(noteId,TeamJsonUtils.getFromJSON(note, "taskRemind"));
		}

	}

	/**
	 * Runs without a transaction, so each write in handleNote stands on its own.
	 */
	public static void handle_GetNote(TNAction aAction) {
		Log.d(TAG,"handle_GetNote");
		JSONObject outputs = (JSONObject) aAction.outputs.get(0);

		int resultCode=Integer.valueOf(TeamJsonUtils.getFromJSON(outputs, "resultCode").toString());
		if(resultCode == 0){
			JSONObject note=(JSONObject) TeamJsonUtils.getFromJSON(outputs, "note");
			handleNote(note,(TeamActionType) aAction.parentAction.type);
		}
	}

	/**
	 * teamId, noteId and fromTime come from the request. News for that team and note is cleared
	 * first only when fromTime equals 9999999999. Each item is stored under its own teamId with
	 * false as the last argument, and the item count is appended to outputs.
	 */
	public static void handle_GetNoteNews(TNAction aAction) {
		JSONObject outputs = (JSONObject) aAction.outputs.get(0);
		JSONObject inputs = (JSONObject) aAction.inputs.get(2);
		int resultCode=Integer.valueOf(TeamJsonUtils.getFromJSON(outputs, "resultCode").toString());
		if(resultCode == 0){
			TeamDb.beginTransaction();
			try{
				long fromTime = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "fromTime").toString());
				long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "teamId").toString());
				long noteId = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "noteId").toString());
				if(fromTime == 9999999999L){
					TeamTeamNewsDbHelper.clearTeamNewsByNote(teamId, noteId);
				}
				JSONArray teamNews = (JSONArray) TeamJsonUtils.getFromJSON(outputs, "teamNews");
				aAction.outputs.add(teamNews.length());
				for (int i = 0; i < teamNews.length(); i++) {
					TeamHttpResultTeamService.handleTeamNews(
							(JSONObject)TeamJsonUtils.getFromJSON(teamNews, i),
							TeamJsonUtils.getFromJSON(teamNews, i,"teamId"),false);
				}
				TeamDb.addChange(TeamDb.DB_TEAMNEWS_CHANGE);
				TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE);
				TeamDb.setTransactionSuccessful();
			}finally{
				TeamDb.endTransaction();
			}
		}				
	}
	
	/**
	 * fromTime is parsed before resultCode is checked. resultCode is cast directly to Integer
	 * rather than parsed from text. The ats, teamInfos and userInfos arrays are read without a has
	 * check.
	 */
	public static void handle_GetAts(TNAction aAction) {
		JSONObject outputs = (JSONObject) aAction.outputs.get(0);
		JSONObject inputs = (JSONObject) aAction.inputs.get(2);
		long fromTime = Long.valueOf(TeamJsonUtils.getFromJSON(inputs, "fromTime").toString());
		int resultCode=(Integer) TeamJsonUtils.getFromJSON(outputs, "resultCode");
		if(resultCode == 0){
			TeamDb.beginTransaction();
			try{
				if(fromTime==9999999999L){
					TeamNoteDbHelper.clearNoteByAt();
				}
				JSONArray ats=(JSONArray) TeamJsonUtils.getFromJSON(outputs, "ats");
				for (int i = 0; i < ats.length(); i++) {
					JSONObject at = (JSONObject) TeamJsonUtils.getFromJSON(ats, i);
					TeamNoteDbHelper.addOrUpdateNoteOfNoteAt(at);
				}
				JSONArray teamInfos=(JSONArray) TeamJsonUtils.getFromJSON(outputs, "teamInfos");
				for (int i = 0; i < teamInfos.length(); i++) {
					JSONObject teamInfo = (JSONObject) TeamJsonUtils.getFromJSON(teamInfos, i);
					TeamTeamDbHelper.addOrUpdateTeamForAt(teamInfo);
				}
				JSONArray userInfos=(JSONArray) TeamJsonUtils.getFromJSON(outputs, "userInfos");
				for (int i = 0; i < userInfos.length(); i++) {
					JSONObject userInfo = (JSONObject) TeamJsonUtils.getFromJSON(userInfos, i);
					TeamUserDbHelper.addOrUpdateUserWithOutPassword(TeamJsonUtils.getFromJSON(userInfo, "userId"), userInfo);
				}
				// lastGetAts is stored for the signed-in user only on the fromTime 9999999999
				// path, and only when the reply includes it.
				if(fromTime==9999999999L){
					if(outputs.has("lastGetAts"))
						TeamUserDbHelper.updateLastGetAts(TeamJsonUtils.getFromJSON(outputs, "lastGetAts"),0,TeamSettings.getInstance().userId);
				}
				TeamDb.addChange(TeamDb.DB_USER_CHANGE);
				TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE);
				TeamDb.addChange(TeamDb.DB_NOTES_CHANGE);
				TeamDb.setTransactionSuccessful();
			}finally{
				TeamDb.endTransaction();
			}
		}
		
	}
	
}
