/*
 * Turns local database rows into TeamNote objects for two actions: listing a team's notes or
 * tasks, and collecting notifications that mention a given user. Each handler reads its inputs
 * from the action and maps helper query rows by column position. It fills author names from the
 * user table and returns the result through finished. The runners are registered in the
 * constructor, which runs once when getInstance first creates the singleton.
 */
package com.zalravia.Team.LocalService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.Data.TeamUser;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.Database.TeamNoteDbHelper;
import com.zalravia.Team.Database.TeamTaskMemberDbHelper;
import com.zalravia.Team.Database.TeamUserDbHelper;
import com.zalravia.Team.General.Log;

import java.util.Vector;

public class TeamNoteService
{
	private static final String TAG = "TeamNoteService";
	/**
	 * Volatile so the double-checked locking in getInstance never sees a half-built instance.
	 */
	private static volatile TeamNoteService singleton = null;

	/**
	 * Private so the two runners are registered through getInstance only.
	 */
	private TeamNoteService()
	{
		Log.d(TAG, "TeamNoteService()");
		TNAction.regRunner(TeamActionType.GetNoteList, this, "getNoteList");
		TNAction.regRunner(TeamActionType.getNoteAts, this, "getNoteAts");
	}

	public static TeamNoteService getInstance()
	{
		if (singleton == null)
		{
			synchronized (TeamNoteService.class)
			{
				if (singleton == null)
					singleton = new TeamNoteService();
			}
		}
		return singleton;
	}

	/**
	 * Inputs are the team id (Long) and the type string: "note" reads getTeamNotes and "task"
	 * reads getTeamTasks.
	 */
	public void getNoteList(TNAction aAction)
	{
		long teamId = (Long) aAction.inputs.get(0);
		String type = (String) aAction.inputs.get(1);

		Vector<TeamNote> notes = new Vector<TeamNote>();
		Vector<Vector<String>> data = null;
		if (type.equals("note"))
		{
			data = TeamNoteDbHelper.getTeamNotes(teamId);
		}
		else if (type.equals("task"))
		{
			data = TeamNoteDbHelper.getTeamTasks(teamId);
		}
		
		for (int i = 0; i < data.size(); i++)
		{
			TeamNote note = new TeamNote();
			note.teamId = teamId;
			note.type = type;
			note.noteId = Long.valueOf(data.get(i).get(0));
			note.userId = Long.valueOf(data.get(i).get(1));
			note.title = data.get(i).get(2);
			note.summary = data.get(i).get(3);
			note.size = Integer.valueOf(data.get(i).get(4));
			note.totalSize = Integer.valueOf(data.get(i).get(5));
			note.replyId = Long.valueOf(data.get(i).get(6));
			note.replyCount = Integer.valueOf(data.get(i).get(7));
			note.status = data.get(i).get(8);
			note.createTime = Long.valueOf(data.get(i).get(9));
			note.updateTime = Long.valueOf(data.get(i).get(10));
			note.version = Long.valueOf(data.get(i).get(11));

			// The author name is column 2 of the first user row; with no user row a fixed
			// placeholder is used.
			Vector<Vector<String>> userData = TeamUserDbHelper.getUserInfoByUserId(note.userId);
			if (userData.size() > 0)
				note.userName =	userData.get(0).get(2);
			else
				note.userName = "unKown";

			// Task rows carry extra columns: 12 is the status, 13 the expiry and 15 the remind
			// time; column 14 is only read below for paging.
			if (type.equals("task"))
			{
				note.taskStatus = data.get(i).get(12);
				note.taskExpires = Long.valueOf(data.get(i).get(13));
				note.taskRemind = Long.valueOf(data.get(i).get(15));
				
				// Members are looked up per task by note id, so a task with no member rows still
				// gets an empty, non-null list.
				Vector<Vector<String>> tms = TeamTaskMemberDbHelper.getTaskMemberByNote(note.noteId);
				note.taskMembers = new Vector<TeamTaskMember>();
				if (tms.size() > 0)
				{
					for (int j = 0; j < tms.size(); j++)
					{
						TeamTaskMember m = new TeamTaskMember();
						m.userId = Long.valueOf(tms.get(j).get(0));
						m.status = tms.get(j).get(1);
						note.taskMembers.add(m);
					}
				}
			}
			notes.add(note);
		}
		
		// The notes change flag is cleared after the read, so it covers changes made before this
		// list was built.
		TeamDb.removeChange(TeamDb.DB_NOTES_CHANGE);
		
		// This default is kept when there are no task rows or the type is "note"; otherwise column
		// 14 of the last row is passed with the list, e.g. three task rows give row 2's value.
		long olderTime = 9999999999l;
		if (type.equals("task") && data.size() > 0)
			olderTime = Long.valueOf(data.get(data.size()-1).get(14));
		
		aAction.finished(notes, olderTime);
	}

	public void getNoteAts(TNAction aAction)
	{
		// The only input is the id of the user to look for.
		long userId = (Long) aAction.inputs.get(0);

		Vector<TeamNote> ats = new Vector<TeamNote>();
		Vector<Vector<String>> data = TeamNoteDbHelper.getNotifications();
		if (data.size() > 0)
		{
			for (int i = 0; i < data.size(); i++)
			{
				// Column 8 holds the mention list, and columns 0 to 7 fill the notification.
				String atsStr = data.get(i).get(8);
				// atsStr is a comma separated list of user ids; match whole ids only
				if (("," + atsStr + ",").indexOf("," + userId + ",") >= 0)
				{
					TeamNote noti = new TeamNote();
					noti.noteId = Long.valueOf(data.get(i).get(0));
					noti.teamId = Long.valueOf(data.get(i).get(1));
					noti.userId = Long.valueOf(data.get(i).get(2));
					noti.replyId = Long.valueOf(data.get(i).get(3));
					noti.title = data.get(i).get(4);
					noti.summary = data.get(i).get(5);
					noti.createTime = Long.valueOf(data.get(i).get(6));

					Vector<Vector<String>> userData = TeamUserDbHelper.getUserInfoByUserId(noti.userId);
					if (userData.size() > 0)
						noti.userName = userData.get(0).get(2);
					else
						noti.userName = "unKown";
					noti.type = data.get(i).get(7);
					
					noti.ats = new Vector<TeamUser>();
					// Each listed id is resolved through the user cache, and ids with no cached
					// user are dropped, so ats can be shorter than the id list.
					String[] userIds = atsStr.split(",");
					for (int j = 0; j < userIds.length; j++)
					{
						long uId = Long.valueOf(userIds[j]);
						TeamUser user = TeamCacheUtils.getUser(uId);
						if (user != null)
							noti.ats.add(user);
					}
					
					ats.add(noti);
				}
				else
				{
					Log.e(TAG, "this reply not @ user noteAts:"+atsStr+" userId="+userId);
				}
			}
		}
		
		aAction.finished(ats);
	}

}
