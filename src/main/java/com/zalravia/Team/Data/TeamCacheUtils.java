/*
 * Builds data objects for users, teams, news items, members and notes from the string rows that
 * the database helper classes return, reading each column by its position. Each method runs its
 * own queries and keeps nothing between calls. getTeams calls getTeamNews for each team, and
 * getNote calls getNoteReplys when replies are wanted. getNoteReplys resolves @-mentioned users
 * from the shared TeamCache team's members before falling back to getUser. Column positions must
 * match the helpers' row layouts, and Long.valueOf or Integer.valueOf throws NumberFormatException
 * on any non-numeric column.
 */
package com.zalravia.Team.Data;

import com.zalravia.Team.Database.TeamMemberDbHelper;
import com.zalravia.Team.Database.TeamNoteDbHelper;
import com.zalravia.Team.Database.TeamTaskMemberDbHelper;
import com.zalravia.Team.Database.TeamTeamDbHelper;
import com.zalravia.Team.Database.TeamTeamNewsDbHelper;
import com.zalravia.Team.Database.TeamUserDbHelper;

import java.util.Vector;

public class TeamCacheUtils{

	/**
	 * Returns null when no row exists for userId. Otherwise only the first row is read, with
	 * columns 0 to 6 mapped in order to mobile, password, real name, create time, avatar URL,
	 * last-get time and new-at count.
	 */
	public static TeamUser getUser(long userId){
		Vector <Vector<String>> userData = TeamUserDbHelper.getUserInfoByUserId(userId);
		TeamUser u = null;
		if (userData.size()>0) {
			u = new TeamUser();
			u.userId = userId;
			u.mobile = userData.get(0).get(0);
			u.password = userData.get(0).get(1);
			u.realName = userData.get(0).get(2);
			u.createTime = Long.valueOf(userData.get(0).get(3));
			u.avatarUrl = userData.get(0).get(4);
			u.lastGetAts = Long.valueOf(userData.get(0).get(5));
			u.newAtNum = Integer.valueOf(userData.get(0).get(6));
		}
		return u;
	}
	
	/**
	 * Returns column 0 of the first row, or null when the team has no row.
	 */
	public static String getTeamName(long teamId){
		Vector <Vector<String>> teamData = TeamTeamDbHelper.getTeamInfoByTeamId(teamId);
		if (teamData.size()>0) {
			return teamData.get(0).get(0);
		}
		return null;
	}
	
	/**
	 * Team rows are read from column 1 onward, so column 0 is skipped. Each team triggers one more
	 * latest-news query, giving 1 + N queries for N teams.
	 */
	public static Vector<TeamTeam> getTeams(long userId){
		Vector <Vector<String>> teamTeamsData = TeamTeamDbHelper.getTeamsByUser(userId);
		Vector<TeamTeam> teamTeams = new Vector<TeamTeam>();
		for (int i = 0; i < teamTeamsData.size(); i++) {
			TeamTeam o = new TeamTeam();
			o.teamId = Long.valueOf(teamTeamsData.get(i).get(1));
			o.teamName = teamTeamsData.get(i).get(2);
			o.createTime = Long.valueOf(teamTeamsData.get(i).get(3));
			o.maxSpace= Long.valueOf(teamTeamsData.get(i).get(4));
			o.usedSpace = Long.valueOf(teamTeamsData.get(i).get(5));
			o.lastRefreshTime = Long.valueOf(teamTeamsData.get(i).get(6));
			o.newTeamNewsNum = Integer.valueOf(teamTeamsData.get(i).get(7));
			o.combo = teamTeamsData.get(i).get(8);
			o.comboExpires = Long.valueOf(teamTeamsData.get(i).get(9));
			o.maxMember = Integer.valueOf(teamTeamsData.get(i).get(10));
			o.logoUrl = teamTeamsData.get(i).get(11);

			// teamNewsCount is the number of rows the latest-news query returned, not every news
			// item of the team. latestTeamNews is the first of them and stays unset when there are
			// none.
			Vector<TeamTeamNews> teamNews = getTeamNews(o.teamId, -1, "latestForTeam");
			o.teamNewsCount = teamNews.size();
			if(o.teamNewsCount>0){
				o.latestTeamNews = teamNews.get(0);
			}
			teamTeams.add(o);
		}
		return teamTeams;
	}
	
	/**
	 * type picks the query: "latestForTeam" ignores noteId, while "pastForNote" and "allForNote"
	 * use it. Any other type returns null rather than an empty vector, so callers must check, and
	 * a null type throws NullPointerException.
	 */
	public static Vector<TeamTeamNews> getTeamNews(long teamId, long noteId, String type){
		Vector <Vector<String>> teamNewsData = null;
		if (type.equals("latestForTeam")) {
			teamNewsData = TeamTeamNewsDbHelper.getLatestTeamNewsByTeam(teamId, "latest");
		} else if (type.equals("pastForNote")) {
			teamNewsData = TeamTeamNewsDbHelper.getPastTeamNewsByNote(teamId, noteId, "past");
		} else if (type.equals("allForNote")) {
			teamNewsData = TeamTeamNewsDbHelper.getTeamNewsByNote(teamId, noteId);
		} else {
			return null;
		}
		Vector<TeamTeamNews> teamNews = new Vector<TeamTeamNews>();
		for (int i = 0; i < teamNewsData.size(); i++) {
			TeamTeamNews o = new TeamTeamNews();
			o.teamNewsId = Long.valueOf(teamNewsData.get(i).get(0));
			// teamId is copied from the argument, not read from a column.
			o.teamId = teamId;
			o.noteId = Long.valueOf(teamNewsData.get(i).get(1));
			o.userId = Long.valueOf(teamNewsData.get(i).get(2));
			o.time = Long.valueOf(teamNewsData.get(i).get(3));
			o.event = teamNewsData.get(i).get(4);
			o.target = teamNewsData.get(i).get(5);
			o.replyId = Long.valueOf(teamNewsData.get(i).get(6));
			o.userName = teamNewsData.get(i).get(7);
			o.extra1 = teamNewsData.get(i).get(8);
			o.extra2 = teamNewsData.get(i).get(9);
			o.status = teamNewsData.get(i).get(10);
	
			teamNews.add(o);
			// For "pastForNote" the loop stops after adding index 2, so at most three items are
			// returned; for example, five rows yield only indices 0, 1 and 2.
			if (i==2 && type.equals("pastForNote")) { //only fetch 3 news
				break;
			}
		}
		return teamNews;
	}
	
	/**
	 * Each member costs one extra user query. A member with no user row gets its mobile as
	 * userName and leaves avatarUrl null.
	 */
	public static Vector<TeamMember> getTeamMembers(long teamId){
		Vector <Vector<String>> membersData = TeamMemberDbHelper.getMemberByTeam(teamId);
		Vector<TeamMember> members = new Vector<TeamMember>();
		for (int i = 0; i < membersData.size(); i++) {
			TeamMember mb = new TeamMember();
			mb.teamId = teamId;
			mb.memberId = Long.valueOf(membersData.get(i).get(0));
			mb.userId = Long.valueOf(membersData.get(i).get(1));
			mb.mobile = membersData.get(i).get(2);
			mb.status = membersData.get(i).get(3);
			mb.createTime = Long.valueOf(membersData.get(i).get(4));
	
			Vector <Vector<String>> userData = TeamUserDbHelper.getUserInfoByUserId(mb.userId);
			if (userData.size()>0) {
				mb.userName = userData.get(0).get(2);
				mb.avatarUrl = userData.get(0).get(4);
			} else {
				mb.userName = mb.mobile;
			}
			
			members.add(mb);
		}
		
		return members;
	}
	
	/**
	 * Never returns null: when no row exists, the result is TeamNote.newNote(0), with noteId and
	 * teamId both 0. Column 12 is the last editor id, column 13 the type, and columns 14 to 16 are
	 * read only for tasks.
	 */
	public static TeamNote getNote(long noteId, boolean needReply){
		TeamNote note = TeamNote.newNote(0);
		 Vector <Vector<String>> noteData = TeamNoteDbHelper.getNote(noteId);
		if(noteData.size()==0){
			return note;
		}
		note.noteId = noteId;
		note.teamId = Long.valueOf(noteData.get(0).get(0));
		note.userId = Long.valueOf(noteData.get(0).get(1));
		note.title = noteData.get(0).get(2);
		note.summary = noteData.get(0).get(3);
		note.size = Integer.valueOf(noteData.get(0).get(4));
		note.totalSize = Integer.valueOf(noteData.get(0).get(5));
		note.replyId = Long.valueOf(noteData.get(0).get(6));
		note.replyCount = Integer.valueOf(noteData.get(0).get(7));
		note.status = noteData.get(0).get(8);
		note.createTime = Long.valueOf(noteData.get(0).get(9));
		note.updateTime = Long.valueOf(noteData.get(0).get(10));
		note.version = Long.valueOf(noteData.get(0).get(11));
		note.lastEditor = new TeamUser();
		note.lastEditor.userId = Long.valueOf(noteData.get(0).get(12));
		
		Vector <Vector<String>> userData = TeamUserDbHelper.getUserInfoByUserId(note.userId); //userId -> userName
		if (userData.size()>0)
			note.userName = userData.get(0).get(2);
		// A lastEditor id of 0 or less skips the lookup, and one with no user row is not filled
		// in; both leave only userId set.
		if(note.lastEditor.userId>0){
			userData = TeamUserDbHelper.getUserInfoByUserId(note.lastEditor.userId);
			if (userData.size()>0) {
				note.lastEditor.mobile = userData.get(0).get(0);
				note.lastEditor.realName = userData.get(0).get(2);
			}
		}
		// equals is called on column 13, so a null type column throws NullPointerException.
		note.type = noteData.get(0).get(13);
		if(note.type.equals("task")){
			note.taskStatus = noteData.get(0).get(14);
			note.taskExpires = Long.valueOf(noteData.get(0).get(15));
			note.taskRemind = Long.valueOf(noteData.get(0).get(16));
			
			// taskMembers gets a fresh vector only for tasks; for other types it keeps whatever
			// newNote left, which is null.
			Vector <Vector<String>> tmData = TeamTaskMemberDbHelper.getTaskMemberByNote(note.noteId);
			note.taskMembers = new Vector<TeamTaskMember>();
			if (tmData.size()>0) {
				for (int j = 0; j < tmData.size(); j++) {
					TeamTaskMember m = new TeamTaskMember();
					m.userId = Long.valueOf(tmData.get(j).get(0));
					m.status=tmData.get(j).get(1);
					// If no user row exists, the task member's name stays null.
					userData = TeamUserDbHelper.getUserInfoByUserId(m.userId);
					if (userData.size()>0)
						m.name = userData.get(0).get(2);
					note.taskMembers.add(m);
				}
			}
		}
		
		// Content is read before decodeAtt because decodeAtt scans content for tn-media elements.
		// With false, it fills atts and leaves the markup in content.
		note.content = TeamNoteUtils.readNoteFileToString(noteId, note.teamId);
		if(needReply) {
			note.replys = getNoteReplys(noteId);
		}
		note.decodeAtt(false);
		
		return note;
	}
	
	/**
	 * Returns an empty vector when there are no replies. The cached team is looked up once, from
	 * the first row's team id in column 1, and that team is used for every row.
	 */
	public static Vector <TeamNote> getNoteReplys(long noteId){
		Vector <TeamNote> replys = new Vector<TeamNote>();
		Vector <Vector<String>> noteData = TeamNoteDbHelper.getNoteReplys(noteId);
		if(noteData.size()==0){
			return replys;
		}
		TeamCache cache = TeamCache.getInstance();
		TeamTeam team = cache.getTeam(Long.valueOf(noteData.get(0).get(1)));
		for (int i = 0; i < noteData.size(); i++) {
			TeamNote note = new TeamNote();
			note.noteId = Long.valueOf(noteData.get(i).get(0));
			note.teamId = Long.valueOf(noteData.get(i).get(1));
			note.userId = Long.valueOf(noteData.get(i).get(2));
			note.summary = noteData.get(i).get(3);
			note.createTime = Long.valueOf(noteData.get(i).get(4));
			note.updateTime = Long.valueOf(noteData.get(i).get(5));
			Vector <Vector<String>> userData = TeamUserDbHelper.getUserInfoByUserId(note.userId); //userId -> userName
			if (userData.size()>0)
				note.userName = userData.get(0).get(2);
			// Replies are always typed "note", and their title, version and lastEditor are not
			// filled.
			note.type = "note";
			
			//get content
			note.content = TeamNoteUtils.readNoteFileToString(note.noteId, note.teamId);
			//get att
			note.decodeAtt(false);
			
			//Ats
			note.ats = new Vector<TeamUser>();
			// Column 6 holds comma-separated user ids, and empty pieces are skipped. For example,
			// "12,,34," yields ids 12 and 34, since split drops trailing empties and the middle
			// empty piece fails the length check.
			String atsStr = noteData.get(i).get(6);
			String[] userIds = atsStr.split(",");
			for(int j=0;j<userIds.length;j++){		//get the notes Ats Info
				TeamUser user = null;
				if(userIds[j].length()!=0){
					long userId = Long.valueOf(userIds[j]);
					// A mentioned id is first matched against the cached team's members, copying
					// name, avatar and mobile. If no member matches, or the team or its member
					// list is null, getUser queries the database, and an id with no user row is
					// dropped.
					if(team!=null && team.teamMembers!=null){
						for(TeamMember mem: team.teamMembers){
							if(userId==mem.userId){
								user = new TeamUser();
								user.userId = mem.userId;
								user.realName = mem.userName;	
								user.avatarUrl = mem.avatarUrl;
								user.mobile = mem.mobile;
								break;
							}
						}
						if(user==null){
							user = getUser(userId);
						}
					}else{
						user = getUser(userId);
					}
					if(user!=null)
						note.ats.add(user);
				}
			}
			
			replys.add(note);
		}
		return replys;
	}
	
}
