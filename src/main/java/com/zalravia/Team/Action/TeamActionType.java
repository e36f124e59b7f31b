/*
 * Holds the keys under which TNAction files runners and responders. Each constant is a single
 * instance, so the identity test in TeamActionUtils.isRunning (type != type) matches actions of
 * the same type.
 */
package com.zalravia.Team.Action;

/**
 * The action types; each has one runner, registered by the service that handles it.
 */
public enum TeamActionType {
	/**
	 * OpenUrl actions carry the request command at input 1 and the note id at input 3, which are
	 * the slots TeamActionUtils.isRunningNetAction reads.
	 */
	Test, OpenUrl,
	RegisterClient, CheckMobile, Register, Login, Logout, ChangePassword, ChangeMobile, SetUserInfo,
	NetGetNotifications, UpdatePushId, GetSMSCode, ResetPassword, NewFeedback, GetFeedbacks,
	UploadAvatar, DownloadAvatar, GetAvatar, NetGetAts, GetContacts,
	CreateTeam, DeleteTeam, SetTeamInfo, Invite, HandleInvite, NetGetTeams, NetGetTeamNews,
	NetGetMembers, Remove, GetTeamInfo, AddAdmin, DelAdmin, UploadLogo,
	GetTeamNews, ClearTeamData, ClearWasteData,
	DownloadFile, UploadFile, NetSaveNote, NetGetNotes, NetGetNote, NetGetReplys, NetGetNoteNews,
	NetDeleteNote, LockNote, NetGetTasks, NetGetTask, SetTaskStatus, NetSearch, NetCopyNoteAtt,
	GetNoteList, getNoteAts
}
