/*
 * Holds app-wide state in one lazily created instance: the logged-in user, their teams with
 * members, the note opened by the current screen, and a list of avatar bitmaps. update(act)
 * reloads user, teams and members from the database only when missing or flagged as changed, and
 * takes the current note from the activity's intent. Team and member lookups search the cached
 * teams, so update must run first.
 */
package com.zalravia.Team.Data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.zalravia.Team.Adapter.TeamAdapterUtils;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamImageUtils;

import java.util.Vector;

public class TeamCache {
	
	private static final String TAG = "TeamCache";
	
	public TeamUser user;
	public Vector<TeamTeam> teams;
	public TeamNote currentNote;
	
	public Vector<TeamAvatar> avatars;
	
	/**
	 * volatile lets the unlocked null check in getInstance see a fully built instance; the second
	 * check inside the lock stops two threads from both creating one.
	 */
	private static volatile TeamCache singleton = null;
	private TeamCache() {
		Log.d(TAG, "TeamCache()");
		avatars = new Vector<TeamAvatar>();
	}
	
	public static TeamCache getInstance(){
		if (singleton == null) {
			synchronized (TeamCache.class) {
				if (singleton == null) {
					singleton = new TeamCache();
				}
			}
		}
		return singleton;
	}
	
	public static TeamUser user(){
		return getInstance().user;
	}
	
	public static Vector<TeamTeam> teams(){
		return getInstance().teams;
	}
	
	public static TeamNote currentNote(){
		return getInstance().currentNote;
	}
	
	public static TeamCache update(Activity act) {
		Log.i(TAG, "TeamCache update:" + act.getClass().getName());
		TeamCache cache = TeamCache.getInstance();
		
		TeamSettings ts = TeamSettings.getInstance();
		// With a login status of zero or less, only the current note is refreshed.
		if (ts.loginStatus > 0) {
			// A flag is cleared before the read, so a change written during the read sets it again
			// and the next update reads once more.
			if (cache.user == null || TeamDb.isChanges(TeamDb.DB_USER_CHANGE)) {
				TeamDb.removeChange(TeamDb.DB_USER_CHANGE);
				cache.user = TeamCacheUtils.getUser(ts.userId);
			}
			if (cache.teams == null || TeamDb.isChanges(TeamDb.DB_TEAMS_CHANGE)) {
				TeamDb.removeChange(TeamDb.DB_TEAMS_CHANGE);
				cache.teams = TeamCacheUtils.getTeams(ts.userId);
			}
			// When flag 8 is set, every team reloads its members.
			boolean membersChanged = TeamDb.isChanges(TeamDb.DB_MEMBER_CHANGE);
			TeamDb.removeChange(TeamDb.DB_MEMBER_CHANGE);
			for (TeamTeam team: cache.teams) {
				if (team.teamMembers == null || membersChanged) {
					team.teamMembers = TeamCacheUtils.getTeamMembers(team.teamId);
				}
			}
		}
		// A noteId extra always reloads the note; a screen without one keeps the previous
		// currentNote.
		Bundle b = act.getIntent().getExtras();
		if (b != null && b.containsKey("noteId")) {
			long noteId = b.getLong("noteId");
			cache.currentNote = TeamCacheUtils.getNote(noteId, true);
		}
		return cache;
	}
	
	public TeamTeam getTeam(long teamId) {
		if (teamId <= 0)
			return null;
		
		for (TeamTeam team: teams) {
			if (teamId == team.teamId)
				return team;
		}
		return null;
	}
	
	public TeamMember getMember(long teamId, long userId) {
		TeamTeam team = getTeam(teamId);
		
		if (team == null || team.teamMembers == null)
			return null;
		
		for (TeamMember m: team.teamMembers) {
			if (m.userId == userId)
				return m;
		}
		
		return null;
	}
	
	public void setAvatar(Bitmap a, int w, int h, int round, String url){
		// At most one matching entry is dropped, and the loop stops right away, as continuing the
		// for-each after a removal would throw ConcurrentModificationException.
		for (TeamAvatar ta: avatars) {
			if (ta.url.equals(url) && ta.width == w && ta.height == h && ta.round == round) {
				avatars.remove(ta);
				break;
			}
		}
		avatars.add(new TeamAvatar(w, h, round, url, a));
	}
	
	public Bitmap getAvatar(String url, int w, int h, int round){
		for (TeamAvatar ta: avatars) {
			if (ta.url.equals(url) && ta.width == w && ta.height == h && ta.round == round)
				return ta.avatar;
		}
		
		return null;
	}
	
	public Drawable getAvatarDrawable(Context context, String url, int w, int h){
		
        // Unlike getAvatar this matches on url alone and scales the first hit to w by h; a null or
        // unknown url falls back to the bundled user icon.
        if (url != null) {
            for (TeamAvatar ta: avatars) {
                if (ta.url.equals(url)){
                	Bitmap b = TeamImageUtils.PicZoom(ta.avatar, w, h);
                	return new BitmapDrawable(context.getResources(), b);
                }
            }
        }
        
        Bitmap b0 =  BitmapFactory.decodeResource(context.getResources(), R.drawable.user_icon);
        Bitmap b = TeamImageUtils.PicZoom(b0, w, h);
        return new BitmapDrawable(context.getResources(), b);
	}
	
	public void removeAvatar(String url){
		// Walk backwards so removing entries doesn't skip any
		for (int i = avatars.size(); i > 0; i--) {
			TeamAvatar ta = avatars.get(i-1);
			if (ta.url.equals(url)) {
				avatars.remove(ta);
			}
		}
		
	}
	
	public String getAvatarPath(long teamId, long userId){
		String url = getAvatarUrl(teamId, userId);
		
		// A non-empty, non-default url gives its local file when that exists and the url itself
		// otherwise; anything else gives the icon in the assets folder.
		if (url != null && !url.equals("") && !TeamAdapterUtils.isDefaultAvatar(url)) {
			String path = TeamNoteUtils.getAvatarPath(url);
			if (TeamFileUtils.isFileExists(path)){
				return path;
			}else{
				return url;
			}
		}
		return "/android_asset/"+"user_icon.png";
	}
	
	public String getAvatarUrl(long teamId, long userId){
		// Team membership is tried first; someone outside the team, or a team not cached, falls
		// back to a user lookup by id.
		TeamMember tm = getMember(teamId, userId);
		if (tm != null) {
			return tm.avatarUrl;
		} else {
			TeamUser user = TeamCacheUtils.getUser(userId);
			if (user != null) 
				return user.avatarUrl;
			else
				return null;
		}
	}
}
