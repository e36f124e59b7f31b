/*
 * Lists the failure reasons as enum constants in rough groups: network and token failures, storage
 * and file errors, the catch-all Unkown, and then errors of registration, login, teams,
 * invitations, SMS codes, notes, tasks and admin rights. A constant's name can reach the user, so
 * renaming one changes visible text. Reordering the constants changes their ordinal values.
 */
package com.zalravia.Team.General;

/**
 * Why an action failed. The name is shown when no message is mapped to the code.
 */
public enum TeamErrorCode {
	Net_Unreachable, Net_Timeout, Net_UnknownError, Net_ParamsError, Net_ServerError,
	ClientToken_Invalid, UserToken_Invalid,
	Sdcard_NoSpace, Sdcard_IOException, UploadFile_FileMissing,
	Unkown,
	Regist_MobileRegisted, Login_NotRegist, Login_PasswordWrong, CreateTeam_Maximum,
	Invite_TeamMemberIsFull, Member_hasBeenInvited, handleInvite_NotBeenInvited,
	Remove_MobileUserNotExist, Remove_CannotRemoveOwner, GetSMSCode_TypeError, PhoneNotRegist,
	GetSMSCode_TooOften, ChangeMobile_MobileRegisted, Code_Error, Code_Invalid, Code_Empty,
	UploadNote_ContentParseFaild, UploadFile_FileTooLong, UploadNote_TooLong, Avatar_TooLong,
	UploadNote_TitleEmpty, UploadNote_IDNotExist, NoteLocked, TaskMemberError, NoteNotExist,
	TeamNotExist, UserNotInTeam, Cloud_SaveFaild, ChangePassword_OldPasswordWrong,
	ChangeMobile_OldPasswordWrong, CantDeletReply, UserNotInTaskMember, TaskNotExist,
	NewFeedback_ContentEmpty, getTasks_ListTypeError, GetTask_NoPriv, UserNotAdmin_OfAdd,
	UserNotAdmin_OfDel, TargetNotInTeam, TargetNotAdnmin, CopyNoteAtt_MaxCount
}
