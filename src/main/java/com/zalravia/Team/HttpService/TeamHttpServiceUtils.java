/*
 * Helpers shared by result handlers: reading a reply's resultCode, translating business result
 * codes into TeamErrorCode values, completing an action from its child's reply, and removing a
 * team's local files and database rows.
 */
package com.zalravia.Team.HttpService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Database.TeamMemberDbHelper;
import com.zalravia.Team.Database.TeamNoteDbHelper;
import com.zalravia.Team.Database.TeamTeamDbHelper;
import com.zalravia.Team.Database.TeamTeamNewsDbHelper;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.io.File;

import org.json.JSONObject;

public class TeamHttpServiceUtils {
	/**
	 * The argument must be a JSONObject carrying resultCode. Its value is turned into text and
	 * parsed, so a code sent as a number or as a numeric string both work.
	 */
	public static int getResultCode(Object result) {
		JSONObject jso = (JSONObject) result;

		return Integer.valueOf(TeamJsonUtils.getFromJSON(jso, "resultCode").toString());
	}

	/**
	 * Zero means success and gives null. Any code not listed keeps the initial Unkown because the
	 * default branch is empty. Many codes share a value: 10006, 20083 and 20141 all give
	 * UserNotInTeam.
	 */
	public static TeamErrorCode getErrorCode(int resultCode) {
		if (resultCode == 0) {
			return null;
		}

		TeamErrorCode errorCode = TeamErrorCode.Unkown;
		switch (resultCode) {
		case 20031:
			errorCode = TeamErrorCode.Regist_MobileRegisted;
			break;
		case 20041:
			errorCode = TeamErrorCode.Login_NotRegist;
			break;
		case 20042:
			errorCode = TeamErrorCode.Login_PasswordWrong;
			break;
		case 20071:
			errorCode = TeamErrorCode.CreateTeam_Maximum;
			break;
		case 20081:
			errorCode = TeamErrorCode.Invite_TeamMemberIsFull;
			break;
		case 20082:
			errorCode = TeamErrorCode.Member_hasBeenInvited;
			break;
		case 20101:
			errorCode = TeamErrorCode.handleInvite_NotBeenInvited;
			break;
		case 20111:
			errorCode = TeamErrorCode.Remove_MobileUserNotExist;
			break;
		case 20112:
			errorCode = TeamErrorCode.Remove_CannotRemoveOwner;
			break;
		case 20271:
			errorCode = TeamErrorCode.GetSMSCode_TypeError;
			break;
		case 20272:
			errorCode = TeamErrorCode.PhoneNotRegist;
			break;
		case 20273:
			errorCode = TeamErrorCode.GetSMSCode_TooOften;
			break;
		case 20275:
			errorCode = TeamErrorCode.ChangeMobile_MobileRegisted;
			break;
		case 20281:
			errorCode = TeamErrorCode.PhoneNotRegist;
			break;
		case 20282:
			errorCode = TeamErrorCode.Code_Error;
			break;
		case 20283:
			errorCode = TeamErrorCode.Code_Invalid;
			break;
		case 20284:
			errorCode = TeamErrorCode.Code_Error;
			break;
		case 20176:
			errorCode = TeamErrorCode.UploadNote_ContentParseFaild;
			break;
		case 20162:
			errorCode = TeamErrorCode.UploadFile_FileTooLong;
			break;
		case 20172:
			errorCode = TeamErrorCode.UploadNote_TooLong;
			break;
		case 20421:
			errorCode = TeamErrorCode.Avatar_TooLong;
			break;
		case 20173:
			errorCode = TeamErrorCode.UploadNote_TitleEmpty;
			break;
		case 20174:
			errorCode = TeamErrorCode.UploadNote_IDNotExist;
			break;
		case 20177:
			errorCode = TeamErrorCode.NoteLocked;
			break;
		case 20178:
			errorCode = TeamErrorCode.TaskMemberError;
			break;
		case 20193:
			errorCode = TeamErrorCode.NoteNotExist;
			break;

		// handleResultError only intercepts 10001 to 10004, so replies with 10005 or 10006 still
		// finish and are translated here.
		case 10005:
			errorCode = TeamErrorCode.TeamNotExist;
			break;
		case 10006:
		case 20083:
		case 20141:
		case 20171:
		case 20181:
		case 20191:
		case 20381:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;

		case 20175:
		case 20163:
		case 20192:
		case 20422:
			errorCode = TeamErrorCode.Cloud_SaveFaild;
			break;

		case 20261:
			errorCode = TeamErrorCode.ChangePassword_OldPasswordWrong;
			break;
		case 20481:
			errorCode = TeamErrorCode.ChangeMobile_OldPasswordWrong;
			break;
		case 20291:
		case 20301:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;
		case 20292:
		case 20302:
			errorCode = TeamErrorCode.NoteNotExist;
			break;
		case 20303:
			errorCode = TeamErrorCode.CantDeletReply;
			break;
		case 20372:
			errorCode = TeamErrorCode.Unkown;
			break;
		case 20374:
			errorCode = TeamErrorCode.UserNotInTaskMember;
			break;
		case 20373:
			errorCode = TeamErrorCode.TaskNotExist;
			break;
		case 20391:
		case 20241:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;
		case 20392:
			errorCode = TeamErrorCode.Net_UnknownError;
			break;

		case 20393:
			errorCode = TeamErrorCode.TaskNotExist;
			break;
		case 20401:
			errorCode = TeamErrorCode.NewFeedback_ContentEmpty;
			break;
		case 20382:
			errorCode = TeamErrorCode.getTasks_ListTypeError;
			break;
		case 20394:
			errorCode = TeamErrorCode.GetTask_NoPriv;
			break;
		case 20161:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;
		case 20441:
			errorCode = TeamErrorCode.UserNotAdmin_OfAdd;
			break;
		case 20451:
			errorCode = TeamErrorCode.UserNotAdmin_OfDel;
			break;
		case 20442:
			errorCode = TeamErrorCode.TargetNotInTeam;
			break;
		case 20452:
			errorCode = TeamErrorCode.TargetNotAdnmin;
			break;
		case 20201:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;
		case 20371:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;
		case 20431:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;
		case 20484:
			errorCode = TeamErrorCode.Code_Empty;
			break;
		case 20483:
			errorCode = TeamErrorCode.Code_Invalid;
			break;
		case 20482:
			errorCode = TeamErrorCode.Code_Error;
			break;
		case 20531:
			errorCode = TeamErrorCode.UserNotInTeam;
			break;
		case 20532:
			errorCode = TeamErrorCode.CopyNoteAtt_MaxCount;
			break;
		case 20533:
			// These two codes map to the same server error that handleResultError uses for codes
			// of 90000 and above.
			errorCode = TeamErrorCode.Net_ServerError;
			break;
		case 20534:
			errorCode = TeamErrorCode.Net_ServerError;
			break;
		default:
		}
		return errorCode;
	}

	/**
	 * Must be called only after a child action has finished with a reply JSONObject as its first
	 * output. On success the action finishes with no outputs; otherwise it fails with the
	 * translated code.
	 */
	public static void handleResult(TNAction aAction) {
		int resultCode = getResultCode(aAction.childAction.outputs.get(0));
		if (resultCode == 0) {
			aAction.finished();
		} else {
			aAction.failed(getErrorCode(resultCode));
		}
	}

	public static void clearTeamData(long teamId) {
		// The path is plain string concatenation, so teamId 42 gives the parent path followed by
		// "42".
		String path = TeamFileUtils.getTeamFileParentPath() + teamId;
		File f = new File(path);
		deleteFile(f);

		// The local files go first, then notes, team news and members, and the team's own row is
		// deleted last.
		TeamNoteDbHelper.clearNoteByTeam(teamId);
		TeamTeamNewsDbHelper.clearTeamNewsByTeam(teamId);
		TeamMemberDbHelper.clearMemberByTeam(teamId);

		TeamTeamDbHelper.deleteTeamByTeamId(teamId);

	}

	private static void deleteFile(File file) {
		// Children are deleted depth first because File.delete does not remove a directory that
		// still has entries. For a path that does not exist, isDirectory is false and the delete
		// call simply returns false.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();
	}
}
