/*
 * Runs note, task, attachment and search requests against a server for the action framework. One
 * lazily created instance registers each of its fourteen runner methods for one TeamActionType.
 * Each runner reads positional values from aAction.inputs and builds a JSON parameter object. It
 * then runs a child OpenUrl action, reads the child's outputs and calls finished or failed on the
 * parent action. Attachment upload and download place files at a per-team path built from the
 * file's md5 and name, and netSaveNote nests UploadFile actions before saving. lockNote and
 * setTaskStatus change the local database only after the server reports success.
 */
package com.zalravia.Team.HttpService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Database.TeamNoteDbHelper;
import com.zalravia.Team.Database.TeamTaskMemberDbHelper;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamHttpNoteService {

	private static final String TAG = "TeamHttpNoteService";
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so a thread that skips the
	 * lock still sees a fully constructed instance.
	 */
	private static volatile TeamHttpNoteService singleton = null;

	/**
	 * The first null test avoids taking the lock once the instance exists. The second test, inside
	 * the lock, stops two racing threads from each constructing an instance and registering every
	 * runner twice.
	 */
	public static TeamHttpNoteService getInstance() {
		if (singleton == null) {
			synchronized (TeamHttpNoteService.class) {
				if (singleton == null) {
					singleton = new TeamHttpNoteService();
				}
			}
		}
		return singleton;
	}

	/**
	 * Each regRunner call binds an action type to a method of this instance given by name. The
	 * strings must stay identical to the method names below, or that action type loses its runner.
	 */
	private TeamHttpNoteService() {
		Log.d(TAG, "TeamHttpNoteService()");
		// When initialized, it is bound to action mechanism
		TNAction.regRunner(TeamActionType.DownloadFile, this, "downloadFile");
		TNAction.regRunner(TeamActionType.UploadFile, this, "uploadFile");
		TNAction.regRunner(TeamActionType.NetSaveNote, this, "netSaveNote");
		TNAction.regRunner(TeamActionType.NetGetNotes, this, "netGetNotes");
		TNAction.regRunner(TeamActionType.NetGetNote, this, "netGetNote");
		TNAction.regRunner(TeamActionType.NetGetReplys, this, "netGetReplys");
		TNAction
				.regRunner(TeamActionType.NetGetNoteNews, this, "netGetNoteNews");
		TNAction.regRunner(TeamActionType.NetDeleteNote, this, "netDeleteNote");
		TNAction.regRunner(TeamActionType.LockNote, this, "lockNote");
		TNAction.regRunner(TeamActionType.NetGetTasks, this, "netGetTasks");
		TNAction.regRunner(TeamActionType.NetGetTask, this, "netGetTask");
		TNAction
				.regRunner(TeamActionType.SetTaskStatus, this, "setTaskStatus");
		TNAction.regRunner(TeamActionType.NetSearch, this, "netSearch");
		TNAction.regRunner(TeamActionType.NetCopyNoteAtt, this,
				"netCopyNoteAtt");
	}

	/**
	 * Uploads the file at inputs 1 for the team in inputs 0, failing with FileMissing before any
	 * request if it does not exist. On resultCode 0 the file is stored at the attachment path
	 * built from teamId, the returned md5 and the file name. The server results and that new path
	 * become outputs 0 and 1.
	 */
	public void uploadFile(TNAction aAction) {
		// inputs: 0.teamId 1.path
		// outputs: 0.results 1.path
		long teamId = (Long) aAction.inputs.get(0);
		String path = (String) aAction.inputs.get(1);
		File f = new File(path);
		if (!f.exists()) {
			aAction.failed(TeamErrorCode.UploadFile_FileMissing);
			return;
		}
		String fileName = f.getName();

		// upload file
		JSONObject params = null;
		try {
			// The file name is URL-encoded before it is sent, while the local path goes in
			// unchanged. UTF-8 is always supported by Java, so the catch is not reached in
			// practice.
			params = TeamJsonUtils.makeJSON("teamId", teamId, "fileName",
					URLEncoder.encode(fileName, "UTF-8"), "filePath", path);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aAction.runChildAction(TeamActionType.OpenUrl, "UPLOAD", "uploadFile",
				params);

		// The child's first output is a JSON object whose resultCode is read through its string
		// form, so the value must print as a plain integer.
		JSONObject results = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(results,
				"resultCode").toString());
		if (resultCode == 0) {
			String md5 = TeamJsonUtils.getFromJSON(results, "md5").toString();
			// null when there is no space on sdcard
			String newPath = TeamNoteUtils.getAttPath(teamId, md5, fileName);
			if(newPath == null){
				aAction.failed(TeamErrorCode.Sdcard_NoSpace);
				return;
			}
			try {
				// Files under the shared tmp/ folder are moved, so no temporary copy is left
				// behind. Any other file is copied, so the caller's original stays where it was.
				if (path.startsWith(TeamFileUtils.getTeamFileParentPath()
						+ "tmp/")) {
					TeamFileUtils.moveFile(path, newPath);
				} else { // copy when f is not in tmp
					TeamFileUtils.copyFile(path, newPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				aAction.failed(TeamErrorCode.Sdcard_IOException);
				return;
			}

			// netSaveNote reads name, md5, size and tn-sign from this results object, so those
			// keys must be kept.
			aAction.finished(results, newPath);
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	/**
	 * The target path is worked out before any request, so when there is no space on the card
	 * nothing is sent. The target path and the attachment id go to the OpenUrl child as extra
	 * inputs after the params. On success the path itself is the only output.
	 */
	public void downloadFile(TNAction aAction) {
		// inputs: 0.teamId 1.att
		// outputs: 0.path
		long teamId = (Long) aAction.inputs.get(0);
		TeamAttachment att = (TeamAttachment) aAction.inputs.get(1);
		String newPath = TeamNoteUtils.getAttPath(teamId, att.md5, att.name);
		if(newPath == null){
			aAction.failed(TeamErrorCode.Sdcard_NoSpace);
		} else {
			JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "md5",
					att.md5);
			aAction.runChildAction(TeamActionType.OpenUrl, "POST", "downloadFile",
					params, newPath, att.attId);

			int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs
					.get(0));
			if (resultCode == 0) {
				aAction.finished(newPath);
			} else {
				aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
			}
		}
	}

	/**
	 * Input 1 is not read here, only inputs 0 and 2. Attachments are uploaded first so their md5
	 * and signature exist before the note content that refers to them is encoded and saved.
	 */
	public void netSaveNote(TNAction aAction) {
		// inputs: 0.note 2.contentType eg.markdown/richText
		// outputs: 0.note
		TeamNote note = (TeamNote) aAction.inputs.get(0);
		String contentType = (String) aAction.inputs.get(2);

		// upload attachment
		if (note.atts != null) {
			for (TeamAttachment a : note.atts) {
				// Only attachments with uploadFlag 0 are sent. The flag is set to 1 right after
				// the child runs, so a later save of the same note does not upload them again.
				if (a.uploadFlag == 0) {
					aAction.runChildAction(TeamActionType.UploadFile,
							note.teamId, a.path);

					a.uploadFlag = 1;
					JSONObject results = (JSONObject) aAction.childAction.outputs
							.get(0);
					a.name = TeamJsonUtils.getFromJSON(results, "name")
							.toString();
					a.md5 = TeamJsonUtils.getFromJSON(results, "md5")
							.toString();
					a.size = Long.valueOf(TeamJsonUtils.getFromJSON(results,
							"size").toString());
					a.sign = TeamJsonUtils.getFromJSON(results, "tn-sign")
							.toString();
				}
			}
		}// end upload attachment

		// contentType must not be null, because equals is called on it. Rich text gets each
		// attachment's data set on the note one by one, and every other content type goes through
		// encodeAtt.
		if (contentType.equals("richText")) {
			if (note.atts != null) {
				for (TeamAttachment a : note.atts) {
					note.setAttData(a);
				}
			}
		} else {
			note.encodeAtt();
		}

		JSONObject params = null;
		// Only the types "note" and "task" build request params. A task additionally sends its
		// members, expiry and remind values.
		if (note.type.equals("note")) {
			params = TeamJsonUtils.makeJSON("teamId", note.teamId, "noteId",
					note.noteId, "replyId", note.replyId, "title", note.title,
					"content", note.content);
		} else if (note.type.equals("task")) {
			params = TeamJsonUtils.makeJSON("teamId", note.teamId, "noteId",
					note.noteId, "replyId", note.replyId, "title", note.title,
					"content", note.content, "nType", note.type, "taskMembers",
					note.formatTaskMembersToString(), "taskExpires",
					note.taskExpires, "taskRemind", note.taskRemind);
		}

		// A positive replyId marks the note as a reply, and only replies carry the atTargets id
		// list.
		if (note.replyId > 0) {
			TeamJsonUtils.putToJson(params, "atTargets", note.formatAtsToIds());
		}
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "saveNote", params);

		JSONObject results = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(results,
				"resultCode").toString());
		if (resultCode == 0) {
			// The local content file is deleted while noteId still holds the pre-save id. The id
			// is then replaced with the one the server returns, so reversing these two steps would
			// delete under the wrong id.
			TeamNoteUtils.deleteNoteContentFile(note.noteId, note.teamId);
			note.noteId = Long.valueOf(TeamJsonUtils.getFromJSON(results,
					"noteId").toString());
			aAction.finished(note);
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	/**
	 * Pages notes from fromTime in steps of pageSize. The child's second output is passed on
	 * unchanged as the list of notes.
	 */
	public void netGetNotes(TNAction aAction) {
		// inputs: 0.teamId 1.fromTime 2.pageSize
		// outputs 0.notes
		long teamId = (Long) aAction.inputs.get(0);
		long fromTime = (Long) aAction.inputs.get(1);
		// pageSize must arrive as a boxed Integer and the ids and times as boxed Long. Any other
		// box type makes these casts throw ClassCastException.
		int pageSize = ((Integer) aAction.inputs.get(2)).intValue();
		JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "fromTime",
				fromTime, "pageSize", pageSize);
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getNotes", params);

		JSONObject results = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(results,
				"resultCode").toString());
		if (resultCode == 0) {
			aAction.finished(aAction.childAction.outputs.get(1));
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	public void netGetTasks(TNAction aAction) {
		// inputs: 0.teamId 1.fromTime 2.pageSize 3.listType 4.targetId
		// outputs 0.tasks
		long teamId = (Long) aAction.inputs.get(0);
		long fromTime = (Long) aAction.inputs.get(1);
		int pageSize = ((Integer) aAction.inputs.get(2)).intValue();
		String listType = (String) aAction.inputs.get(3);
		JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "fromTime",
				fromTime, "pageSize", pageSize, "listType", listType);
		// Input 4 is read only for the oneInvolved list type, so callers using other list types
		// may pass just four inputs.
		if (listType.equals("oneInvolved")) {
			TeamJsonUtils.putToJson(params, "targetUserId", aAction.inputs.get(4));
		}

		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getTasks", params);

		JSONObject results = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(results,
				"resultCode").toString());
		if (resultCode == 0) {
			aAction.finished(aAction.childAction.outputs.get(1));
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	/**
	 * noteId is also passed to the child as an extra input. Finishing or failing the parent is
	 * left to TeamHttpServiceUtils.handleResult.
	 */
	public void netGetNote(TNAction aAction) {
		// inputs: 0.teamId 1.noteId
		// outputs 0.note
		long teamId = (Long) aAction.inputs.get(0);
		long noteId = (Long) aAction.inputs.get(1);
		JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "noteId",
				noteId);
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getNote", params,
				noteId);

		TeamHttpServiceUtils.handleResult(aAction);
	}

	public void netGetTask(TNAction aAction) {
		// inputs: 0.teamId 1.noteId
		// outputs 0.note
		long teamId = (Long) aAction.inputs.get(0);
		long noteId = (Long) aAction.inputs.get(1);
		JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "noteId",
				noteId);

		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getTask", params,
				noteId);

		TeamHttpServiceUtils.handleResult(aAction);
	}

	public void netGetReplys(TNAction aAction) {
		// inputs: 0.teamId 1.noteId 2.fromTime 3.pageSize
		// outputs 0.replys
		long teamId = (Long) aAction.inputs.get(0);
		long noteId = (Long) aAction.inputs.get(1);
		long fromTime = (Long) aAction.inputs.get(2);
		int pageSize = ((Integer) aAction.inputs.get(3)).intValue();
		JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "noteId",
				noteId, "fromTime", fromTime, "pageSize", pageSize);
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getReplys", params);

		TeamHttpServiceUtils.handleResult(aAction);
	}

	/**
	 * Same inputs and request shape as netGetReplys, but on success the child's second output is
	 * forwarded directly after the result code check.
	 */
	public void netGetNoteNews(TNAction aAction) {
		// inputs: 0.teamId 1.noteId 2.fromTime 3.pageSize
		long teamId = (Long) aAction.inputs.get(0);
		long noteId = (Long) aAction.inputs.get(1);
		long fromTime = (Long) aAction.inputs.get(2);
		int pageSize = ((Integer) aAction.inputs.get(3)).intValue();
		JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "noteId",
				noteId, "fromTime", fromTime, "pageSize", pageSize);
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getNoteNews",
				params);

		int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs
				.get(0));
		if (resultCode == 0) {
			aAction.finished(aAction.childAction.outputs.get(1));
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	/**
	 * Inputs 0 and 1 are put into the request as they are, with no cast, so their type is whatever
	 * the caller passed.
	 */
	public void netDeleteNote(TNAction aAction) {
		JSONObject params = TeamJsonUtils.makeJSON("teamId", aAction.inputs.get(0),
				"noteId", aAction.inputs.get(1));
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "deleteNote",
				params);

		TeamHttpServiceUtils.handleResult(aAction);
	}

	/**
	 * Inputs are 0 teamId, 1 noteId, 2 lockType and an optional 3. Outputs are status,
	 * lastEditorId and username, taken from the body object of the response.
	 */
	public void lockNote(TNAction aAction) {
		JSONObject params = TeamJsonUtils.makeJSON("teamId", aAction.inputs.get(0),
				"noteId", aAction.inputs.get(1), "lockType",
				aAction.inputs.get(2));
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "lockNote", params);

		JSONObject results = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(results,
				"resultCode").toString());
		if (resultCode == 0) {
			JSONObject body = (JSONObject) TeamJsonUtils.getFromJSON(results,
					"body");
			// The size check makes input 3 optional. When it equals UpdateDB, the local editor
			// info is set to normal with the returned lastEditorId, and input 1 must then be a
			// Long for the cast.
			if (aAction.inputs.size() > 3
					&& aAction.inputs.get(3).equals("UpdateDB")) { // need update
																	// db
				TeamNoteDbHelper.updateEditorInfo((Long) aAction.inputs.get(1),
						"normal", TeamJsonUtils.getFromJSON(body,
								"lastEditorId"));
			}
			aAction.finished(TeamJsonUtils.getFromJSON(body, "status"),
					TeamJsonUtils.getFromJSON(body, "lastEditorId"),
					TeamJsonUtils.getFromJSON(body, "username"));
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	/**
	 * Inputs are 0 teamId, 1 noteId, 2 nType and 3 status, with nType sent as sType. The local
	 * database is written only after resultCode 0, so a failed request leaves it unchanged.
	 */
	public void setTaskStatus(TNAction aAction) {
		long noteId = (Long) aAction.inputs.get(1);
		String nType = (String) aAction.inputs.get(2);
		String status = (String) aAction.inputs.get(3);
		JSONObject params = TeamJsonUtils.makeJSON("teamId", aAction.inputs.get(0),
				"noteId", noteId, "sType", nType, "status", status);
		aAction.runChildAction(TeamActionType.OpenUrl, "POST",
				"setTaskStatus", params);

		JSONObject results = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(results,
				"resultCode").toString());
		if (resultCode == 0) {
			// With nType task the note's own status is stored. Any other nType updates only the
			// current user's member row for this task, using the userId from TeamSettings.
			if (nType.equals("task")) {
				TeamNoteDbHelper.updateTaskStatus(noteId, status);
			} else { // member status of the current user
				TeamTaskMemberDbHelper.updateTaskMember(
						TeamSettings.getInstance().userId, noteId, status);
			}
			aAction.finished();
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	/**
	 * Paging here uses fromIndex, not fromTime. The notes array in the response is turned into
	 * TeamNote objects by jsonDataToNotes instead of being forwarded as raw output.
	 */
	public void netSearch(TNAction aAction) {
		JSONObject params = TeamJsonUtils.makeJSON("teamId", aAction.inputs.get(0),
				"keyword", aAction.inputs.get(1), "fromIndex",
				aAction.inputs.get(2), "pageSize", aAction.inputs.get(3));

		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "search", params);

		JSONObject results = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(results,
				"resultCode").toString());
		if (resultCode == 0) {
			JSONArray notesJson = (JSONArray) TeamJsonUtils.getFromJSON(
					results, "notes");
			Vector<TeamNote> notes = jsonDataToNotes(notesJson);

			aAction.finished(notes);
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	/**
	 * Asks the server to copy the listed attachments from teamId to toTeamId, identified by md5.
	 * After success, copies of any local files are also placed in the target team's attachment
	 * folder.
	 */
	public void netCopyNoteAtt(TNAction aAction) {
		// inputs: 0.noteId 1.teamId 2.toTeamId 3.atts
		long teamId = (Long) aAction.inputs.get(1);
		long toTeamId = (Long) aAction.inputs.get(2);

		@SuppressWarnings("unchecked")
		Vector<TeamAttachment> atts = (Vector<TeamAttachment>) aAction.inputs
				.get(3);
		// Every md5 is followed by a semicolon. For two attachments with md5 a and b the result is
		// a;b;, and an empty vector gives an empty string.
		String md5s = "";
		for (TeamAttachment att : atts) {
			md5s += att.md5 + ";";
		}
		JSONObject params = TeamJsonUtils.makeJSON("noteId", aAction.inputs.get(0),
				"teamId", teamId, "toTeamId", toTeamId, "md5", md5s);
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "copyNoteAtt",
				params);

		int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs
				.get(0));
		if (resultCode == 0) {
			// copy existing local attachment files into the target team's
			// attachment folder
			for (TeamAttachment a : atts) {
				// Attachments without a local file are skipped and produce no error. The server
				// call already succeeded, so only the local copy is missing for them.
				if (a.path != null && a.path.length() > 0
						&& new File(a.path).exists()) {
					try {
						String newPath = TeamNoteUtils.getAttPath(toTeamId,
								a.md5, a.name, true);
						TeamFileUtils.copyFile(a.path, newPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			aAction.finished();
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
	}

	// util methods
	private Vector<TeamNote> jsonDataToNotes(JSONArray notesJson) {
		// Builds one TeamNote per array element, in array order, and an empty array gives an empty
		// vector. Numeric fields are read through toString and then valueOf, so a non-numeric
		// value throws NumberFormatException. userId and userName come from the nested userInfo
		// object, not from the element itself.
		Vector<TeamNote> notes = new Vector<TeamNote>();

		for (int i = 0; i < notesJson.length(); i++) {
			JSONObject userInfo = (JSONObject) TeamJsonUtils.getFromJSON(
					notesJson, i, "userInfo");

			TeamNote note = new TeamNote();
			note.teamId = Long.valueOf(TeamJsonUtils.getFromJSON(notesJson, i,
					"teamId").toString());
			note.noteId = Long.valueOf(TeamJsonUtils.getFromJSON(notesJson, i,
					"noteId").toString());
			note.type = TeamJsonUtils.getFromJSON(notesJson, i, "nType")
					.toString();
			note.userId = Long.valueOf(TeamJsonUtils.getFromJSON(userInfo,
					"userId").toString());
			note.title = TeamJsonUtils.getFromJSON(notesJson, i, "title")
					.toString();
			// The summary is HTML-decoded before it is stored, while the title is kept exactly as
			// received.
			note.summary = TeamNoteUtils.decodeHtml(TeamJsonUtils
					.getFromJSON(notesJson, i, "summary").toString());
			note.size = Integer.valueOf(TeamJsonUtils.getFromJSON(notesJson, i,
					"size").toString());
			note.totalSize = Integer.valueOf(TeamJsonUtils.getFromJSON(
					notesJson, i, "totalSize").toString());
			note.replyId = Long.valueOf(TeamJsonUtils.getFromJSON(notesJson, i,
					"replyId").toString());
			note.replyCount = Integer.valueOf(TeamJsonUtils.getFromJSON(
					notesJson, i, "replyCount").toString());
			note.status = TeamJsonUtils.getFromJSON(notesJson, i, "status")
					.toString();
			note.createTime = Long.valueOf(TeamJsonUtils.getFromJSON(notesJson,
					i, "createTime").toString());
			note.updateTime = Long.valueOf(TeamJsonUtils.getFromJSON(notesJson,
					i, "updateTime").toString());
			note.version = Long.valueOf(TeamJsonUtils.getFromJSON(notesJson, i,
					"version").toString());
			note.userName = TeamJsonUtils.getFromJSON(userInfo, "name")
					.toString();

			note.taskExpires = Long.valueOf(TeamJsonUtils.getFromJSON(
					notesJson, i, "taskExpires").toString());
			note.taskStatus = TeamJsonUtils.getFromJSON(notesJson, i,
					"taskStatus").toString();
			// Task members are not read from the response. Each note gets an empty vector, so
			// search results never carry a member list.
			note.taskMembers = new Vector<>();

			notes.add(note);
		}
		return notes;
	}
}
