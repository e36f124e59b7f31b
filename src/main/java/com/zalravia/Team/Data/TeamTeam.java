/*
 * Holds one team's data and member list and answers lookups over it. getMember searches
 * teamMembers by user id or mobile, getMe takes the id from TeamSettings, and getAvatarUrl uses
 * the id lookup to choose an avatar source.
 */
package com.zalravia.Team.Data;

import com.zalravia.Team.Adapter.TeamAdapterUtils;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamFileUtils;

import java.util.Vector;

public class TeamTeam {
    public long teamId;
    public String teamName;
    public long createTime;
    public int teamNewsCount;
    
    public long usedSpace;
    public long maxSpace;
    
    public Vector<TeamMember> teamMembers;
    public TeamTeamNews latestTeamNews;
    
    public long lastRefreshTime = 0;
    public int newTeamNewsNum = 0;
    public int maxMember = 0;
    
    public long comboExpires;
    public String combo;
    public String logoUrl;
    
    /**
     * Scans members in order and returns the first one with a matching id, or null; teamMembers
     * must be non-null.
     */
    public TeamMember getMember( long userId ){
        for( TeamMember m : teamMembers ){
            if( m.userId == userId )
                return m;
        }
        return null;
    }
    
    public TeamMember getMe(){
        long uid = TeamSettings.getInstance().userId;
        return getMember(uid);
    }
    
    public TeamMember getMember( String mobile ){
        for( TeamMember m : teamMembers ){
            if( m.mobile.equals(mobile) )
                return m;
        }
        return null;    
    }
    
    /**
     * Returns the bundled icon path when the member is absent, has no avatar URL or has a default
     * one; otherwise returns the local cached path if that file exists, else the remote avatarUrl.
     */
    public String getAvatarUrl( long userId ){
        String retUrl = "/android_asset/user_icon.png";
        TeamMember tm = getMember(userId);
        if( tm != null && tm.avatarUrl != null ){
            if(TeamAdapterUtils.isDefaultAvatar(tm.avatarUrl))
                return retUrl;
            retUrl = TeamNoteUtils.getAvatarPath(tm.avatarUrl);
            if( !TeamFileUtils.isFileExists(retUrl)){
                retUrl = tm.avatarUrl;
            }
        }
        return retUrl;
    }
}
