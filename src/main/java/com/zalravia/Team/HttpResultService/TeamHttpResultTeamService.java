/*
 * Applies the server's responses to team requests to the local database. Each handler reads the
 * response JSON from slot 0 of the action's outputs and acts only when resultCode is 0. Request
 * parameters come from slot 2 of the inputs or from the parent action's inputs. Handlers that
 * rewrite several tables run inside a TeamDb transaction that is marked successful only after
 * every write and change flag, and always ended in finally. handleTeamNews stores one news item
 * and its author, and both handle_GetTeams and handle_GetTeamNews use it.
 */
package com.zalravia.Team.HttpResultService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.Database.TeamMemberDbHelper;
import com.zalravia.Team.Database.TeamTeamDbHelper;
import com.zalravia.Team.Database.TeamTeamNewsDbHelper;
import com.zalravia.Team.Database.TeamUserDbHelper;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamJsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamHttpResultTeamService {
	//获得网络资料本
	public static void handle_GetTeams(TNAction aAction) {
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		// The value is parsed through toString, so resultCode may arrive as either a JSON number
		// or a numeric string.
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(aOutput, "resultCode").toString());
		if (resultCode == 0)
		{
			
			// setTransactionSuccessful is reached only if the clear, every team write and the user
			// update all finish without throwing.
			TeamDb.beginTransaction();
			try {	
				JSONArray teams = (JSONArray) TeamJsonUtils.getFromJSON(aOutput, "teams");
				
				// All of the user's teams are cleared first and then re-added from the response,
				// so the stored list becomes exactly the teams in this response.
				TeamTeamDbHelper.clearTeamByUser(TeamSettings.getInstance().userId);
				for (int i = 0; i < teams.length(); i++) {
					long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(teams, i, "teamId").toString());
					
					TeamTeamDbHelper.addOrUpdateTeam((JSONObject) TeamJsonUtils.getFromJSON(teams, i), teamId);
					
					// Each returned team gets the current user recorded as a member if no such
					// local row exists.
					TeamMemberDbHelper.addMemberByTeamIfNotLocalExist(TeamSettings.getInstance().userId, teamId);
					
					JSONObject lastTeamNews = (JSONObject) TeamJsonUtils.getFromJSON(teams, i, "lastTeamNews");
					// Passing true means a last-news item that is already stored has its status
					// refreshed from this response.
					handleTeamNews(lastTeamNews, teamId, true);		
				}
				
				// The raw JSON values for lastGetAts and newAtNum are passed unconverted to the
				// helper.
				TeamUserDbHelper.updateLastGetAts(TeamJsonUtils.getFromJSON(aOutput, "lastGetAts"),TeamJsonUtils.getFromJSON(aOutput, "newAtNum"), TeamSettings.getInstance().userId);
				
				TeamDb.addChange(TeamDb.DB_USER_CHANGE); 
				TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE);
				TeamDb.setTransactionSuccessful();
			} finally {
				TeamDb.endTransaction();
			}
		}
	}	
	/**
	 * The author and the news are inserted only when teamNewsId is not stored yet; an existing
	 * entry is changed only when refreshStatus is true, and then only its status.
	 */
	public static void handleTeamNews(JSONObject teamNews, Object teamId, boolean refreshStatus){
		// teamNews must be non-null and carry teamNewsId. teamId is an Object so callers can pass
		// the raw JSON value unconverted.
		long teamNewsId = Long.valueOf(TeamJsonUtils.getFromJSON(teamNews, "teamNewsId").toString());
		
		if(!TeamTeamNewsDbHelper.isTeamNewsLocalExist(teamNewsId)){
			JSONObject userInfo = (JSONObject) TeamJsonUtils.getFromJSON(teamNews, "userInfo");
			long userId = Long.valueOf(TeamJsonUtils.getFromJSON(userInfo, "userId").toString());						
			TeamUserDbHelper.addOrUpdateUserWithOutPassword(userId,userInfo);
			TeamTeamNewsDbHelper.addTeamNews(teamNews,userId,teamId);
		}else{
			if(refreshStatus){
				TeamTeamNewsDbHelper.updateState(teamNewsId, TeamJsonUtils.getFromJSON(teamNews, "status"));
			}
		}
	}
	//群组内容
	public static void handle_GetTeamNews(TNAction aAction) {
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		JSONObject aInput = (JSONObject) aAction.inputs.get(2);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(aOutput, "resultCode").toString());
		if (resultCode == 0) {
			
			TeamDb.beginTransaction();
			try {	
				
				long fromTime = Long.valueOf(TeamJsonUtils.getFromJSON(aInput, "fromTime").toString());
				
				// When fromTime equals this sentinel, the team's news count is set to 0 and its
				// stored news is deleted before the response items are written.
				if(fromTime == 9999999999L){					
					long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(aInput, "teamId").toString());
					TeamTeamDbHelper.setTeamNewsNum(teamId, 0);
					TeamTeamNewsDbHelper.clearTeamNewsByTeam(teamId);
				}
				
				JSONArray teamNewsArray = (JSONArray) TeamJsonUtils.getFromJSON(aOutput, "teamNews");
				// The number of top-level news items, not counting pastNews, is appended to
				// outputs after the response object so the caller can read it.
				aAction.outputs.add(teamNewsArray.length());
				for(int i = 0; i < teamNewsArray.length(); i ++){
					JSONObject lastTeamNews = (JSONObject) TeamJsonUtils.getFromJSON(teamNewsArray, i);
					
					// With refreshStatus false, items already stored are left completely
					// unchanged. Each item supplies its own teamId.
					handleTeamNews(lastTeamNews, TeamJsonUtils.getFromJSON(lastTeamNews, "teamId"), false);
					
					// Nested pastNews entries are stored under the same rules. Each entry uses its
					// own teamId rather than its parent's.
					if (lastTeamNews.has("pastNews")) {
						JSONArray pastNews = (JSONArray) TeamJsonUtils.getFromJSON(lastTeamNews, "pastNews");
				
						for(int j = 0; j < pastNews.length(); j ++){
							JSONObject past = (JSONObject) TeamJsonUtils.getFromJSON(pastNews, j);
							handleTeamNews(past, TeamJsonUtils.getFromJSON(past, "teamId"), false);
						}
					}
				}				
				
				TeamDb.addChange(TeamDb.DB_TEAMNEWS_CHANGE);
				TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE); 
				TeamDb.setTransactionSuccessful();
			} finally {
				TeamDb.endTransaction();
			}
		}
	}
	//获取团队成员
	public static void handle_GetMembers(TNAction aAction) {
		JSONObject aInput = (JSONObject) aAction.inputs.get(2);
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		
		long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(aInput, "teamId").toString());
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(aOutput, "resultCode").toString());
		if (resultCode == 0) {
			TeamDb.beginTransaction();
			try {
                // The team's members are cleared first, so the stored member list is replaced by
                // the response.
                TeamMemberDbHelper.clearMemberByTeam(teamId);                                
                                                    
				JSONArray members = (JSONArray) TeamJsonUtils.getFromJSON(aOutput, "members");
				for(int i = 0; i < members.length(); i ++){
					JSONObject member = (JSONObject)  TeamJsonUtils.getFromJSON(members, i);		
					JSONObject userInfo = (JSONObject)  TeamJsonUtils.getFromJSON(member, "userInfo");
					
					// userId stays 0 when userInfo is missing or lacks userId. The member row is
					// still added with 0, but the user table is skipped.
					long userId = 0;
					if(userInfo != null && userInfo.has("userId")){
						userId = Long.valueOf(TeamJsonUtils.getFromJSON(userInfo, "userId").toString());
					}
					
					TeamMemberDbHelper.addMember(member,userId);
					
					if(userId > 0){
						TeamUserDbHelper.addOrUpdateUserWithOutPassword(userId,userInfo);
					}
				}                       
                TeamDb.addChange(TeamDb.DB_MEMBER_CHANGE);
                TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE);
                TeamDb.setTransactionSuccessful();
            } finally {
                TeamDb.endTransaction();
            }
			
		}
		
	}
	//删除团队成员
	public static void handle_Remove(TNAction aAction){
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(aOutput, "resultCode").toString());
		if (resultCode == 0) {//删除本地数据库
			JSONObject aInput = (JSONObject) aAction.inputs.get(2);
			String mobile = (String) TeamJsonUtils.getFromJSON(aInput, "mobile");
			// Deletion is keyed on the team and the mobile from the request, outside any transaction.
			TeamMemberDbHelper.deleteMemberByTeamAndMobile(Long.valueOf(TeamJsonUtils.getFromJSON(aInput, "teamId").toString()), mobile);
			TeamDb.addChange(TeamDb.DB_MEMBER_CHANGE); 
		}
	}
	//获取团队信息
	public static void handle_GetTeamInfo(TNAction aAction){
		JSONObject aOutput = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(aOutput, "resultCode").toString());
		if(resultCode == 0){
			// The team id comes from slot 0 of the parent action's inputs and must be a Long, or
			// the cast throws ClassCastException.
			long teamId = (Long) aAction.parentAction.inputs.get(0);
			JSONObject teamInfo = (JSONObject) TeamJsonUtils.getFromJSON(aOutput, "teamInfo");
			// Info for a team that is not stored locally is ignored, and no change flag is raised.
			if (TeamTeamDbHelper.isTeamLocalExist(teamId)) {
				TeamTeamDbHelper.updateTeamWithTeamInfo(teamId,
						TeamJsonUtils.getFromJSON(teamInfo, "name").toString(),
						Long.valueOf(TeamJsonUtils.getFromJSON(teamInfo, "createTime").toString()),
						Long.valueOf(TeamJsonUtils.getFromJSON(teamInfo, "maxSpace").toString()),
						Long.valueOf(TeamJsonUtils.getFromJSON(teamInfo, "usedSpace").toString()),
						TeamJsonUtils.getFromJSON(teamInfo, "combo").toString(),
						Long.valueOf(TeamJsonUtils.getFromJSON(teamInfo, "comboExpires").toString()),
						Integer.valueOf(TeamJsonUtils.getFromJSON(teamInfo, "maxMember").toString()));
				TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE);
			}
		}
	}
}
