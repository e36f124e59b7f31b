/*
 * Runs team-level actions against the local store: building team news with each item's earlier
 * news attached, and removing a team's local data. clearWasteData compares the teams stored for a
 * user with a list of ids to keep. It runs ClearTeamData as a child action for each stored team
 * that is not in that list. clearTeamData deletes that team's members, news, task members, notes
 * and files inside one database transaction.
 */
package com.zalravia.Team.LocalService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamTeamNews;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.Database.TeamMemberDbHelper;
import com.zalravia.Team.Database.TeamNoteDbHelper;
import com.zalravia.Team.Database.TeamTaskMemberDbHelper;
import com.zalravia.Team.Database.TeamTeamNewsDbHelper;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.Utils.TeamFileUtils;

import java.io.File;
import java.util.Vector;

public class TeamTeamService
{
	private final static String TAG = "TeamTeamService";
	private static volatile TeamTeamService singleton = null;
	public TeamTeamService()
	{
		Log.d(TAG, "TeamTeamService()");
		TNAction.regRunner(TeamActionType.GetTeamNews, this, "getTeamNews");
		TNAction.regRunner(TeamActionType.ClearTeamData, this, "clearTeamData");
		TNAction.regRunner(TeamActionType.ClearWasteData, this, "clearWasteData");
	}

	public static TeamTeamService getInstance()
	{
		if (singleton == null)
		{
			synchronized (TeamTeamService.class)
			{
				if (singleton == null)
					singleton = new TeamTeamService();
			}
		}
		return singleton;
	}

	/**
	 * Inputs are the team id, the note id and a type string passed straight to the cache lookup; a
	 * null result fails the action.
	 */
	public void getTeamNews(TNAction aAction)
	{
		long teamId = (Long) aAction.inputs.get(0);
		long noteId = (Long) aAction.inputs.get(1);
		String type = (String) aAction.inputs.get(2);
		Vector<TeamTeamNews> teamNews = TeamCacheUtils.getTeamNews(teamId, noteId, type);
		if (teamNews != null)
		{
			for (TeamTeamNews news : teamNews)
			{
				// Past news is keyed by the reply id when it is positive, otherwise by the note
				// id; items with neither keep no past news.
				if (news.replyId > 0)
					news.pastNews = TeamCacheUtils.getTeamNews(teamId, news.replyId, "pastForNote");
				else if (news.noteId > 0)
					news.pastNews = TeamCacheUtils.getTeamNews(teamId, news.noteId, "pastForNote");
			}
			
			TeamDb.removeChange(TeamDb.DB_TEAMNEWS_CHANGE);
			aAction.finished(teamNews);
		}
		else
			aAction.failed();
	}
	
	public void clearWasteData(TNAction aAction)
	{
		long userId = (Long) aAction.inputs.get(0);
		// These are the team ids to keep; every other team stored for the user is cleared.
		Vector<Long> tIds = (Vector<Long>) aAction.inputs.get(1);
		
		Vector<Vector<String>> memberTeamIds = TeamMemberDbHelper.getTeamsForMember(userId);
		for (int i = 0; i < memberTeamIds.size(); i++)
		{
			long teamId = Long.valueOf(memberTeamIds.get(i).get(0));
			boolean isWaste = true;
			// teamId is a primitive long, so comparing it with each Long unboxes the Long and
			// compares values, not references.
			for (int j = 0; j < tIds.size(); j++)
			{
				if (teamId == tIds.get(j))
				{
					isWaste = false;
					break;
				}
			}
			Log.e(TAG, "is waste data:"+isWaste+" teamId="+teamId);
			if (isWaste)
			{
				aAction.runChildAction(TeamActionType.ClearTeamData, teamId);
			}
		}
		aAction.finished();
	}

	public void clearTeamData(TNAction aAction)
	{
		long teamId = (Long) aAction.inputs.get(0);
		try
		{
			TeamDb.beginTransaction();
			Log.d(TAG, "clear table : Member");
			TeamMemberDbHelper.clearMemberByTeam(teamId);
			
			Log.d(TAG, "clear table : TeamNews");
			TeamTeamNewsDbHelper.clearTeamNewsByTeam(teamId);
			
			// Notes are read before clearNoteWithoutType runs, because their rows are needed to
			// find which tasks have members to delete.
			Vector<Vector<String>> notes = TeamNoteDbHelper.getNotes(teamId);
			Log.d(TAG, "clear table : TaskMember");
			for (int i = 0; i < notes.size(); i++)
			{
				long noteId = Long.valueOf(notes.get(i).get(0));
				long replyId = Long.valueOf(notes.get(i).get(3));
				// Only top-level tasks (reply id 0) have their member rows cleared here; column 4
				// is the type and column 3 the reply id.
				if (notes.get(i).get(4).equals("task") && replyId == 0) // clear all task member
				{
					TeamTaskMemberDbHelper.clearTaskMemberByTask(noteId);
				}
			}
			Log.d(TAG, "clear table : Note");
			TeamNoteDbHelper.clearNoteWithoutType(teamId);
			
			Log.d(TAG, "clear File : att and note");
			// Attachments and note files live under a folder named by the team id, which is
			// deleted recursively.
			String teamPath = TeamFileUtils.getTeamFileParentPath() + teamId + "/";
			File teamDir = new File(teamPath);
			if (teamDir.exists())
				TeamFileUtils.recursionDelDirectory(teamDir);
			
			// This is reached only if every delete, including the file deletion, finished without
			// throwing; otherwise endTransaction in finally ends the transaction without this
			// mark.
			TeamDb.setTransactionSuccessful();
		}
		finally
		{
			TeamDb.endTransaction();
		}
		aAction.finished();
	}

}
