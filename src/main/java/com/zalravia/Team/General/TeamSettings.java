/*
 * Keeps one process-wide settings object, created lazily by getInstance, whose public fields hold
 * the login session, push ids and UI choices and mirror the private SharedPreferences file named
 * by PREFS. appContext must be set before any read or write. Until then prefs() gives null, so
 * savePref, readPref, readListType and addWord do nothing, and getSearchWords gives an empty
 * array. readPref loads every field that savePref can write. Search words are stored apart from
 * the fields, as one newline-joined string under their own key.
 */
package com.zalravia.Team.General;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalravia.Team.Activity.TeamActBase;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's settings and session, kept in SharedPreferences. Fields are read directly; a change
 * lasts only once savePref has run.
 */
public class TeamSettings {
	private static final String PREFS = "TeamSettings";
	private static final String TRIAL_MOBILE = "13300000000";
	/**
	 * Caps the stored search words, counting the newly added word.
	 */
	private static final int MAX_WORDS = 10;

	public static String appRevision = "1.0";

	/**
	 * Created on the first getInstance call, which is synchronized so that two threads cannot each
	 * create one.
	 */
	private static TeamSettings singleton = null;

	public Context appContext;
	public String clientToken = "";
	public String accessToken = "";
	public String mobile = "";
	public String password = "";
	public long userId;
	public int loginStatus;
	public String pushChannelId = "";
	public String pushUserId = "";
	public String pushAccessToken = "";
	public int appStartCount;
	public String taskListType = "myInvolved";
	public String nationCode = "86";
	/**
	 * A CopyOnWriteArrayList can be iterated while other code adds or removes entries, without a
	 * ConcurrentModificationException; the list is never saved to preferences.
	 */
	public CopyOnWriteArrayList<TeamActBase> acts = new CopyOnWriteArrayList<TeamActBase>();

	public static synchronized TeamSettings getInstance() {
		if (singleton == null)
			singleton = new TeamSettings();
		return singleton;
	}

	private SharedPreferences prefs() {
		return appContext == null ? null : appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Saves the session fields; with all, also the user id, push ids and the task list type. */
	public synchronized void savePref(boolean all) {
		SharedPreferences sp = prefs();
		if (sp == null)
			return;
		SharedPreferences.Editor e = sp.edit();
		e.putString("clientToken", clientToken);
		e.putString("accessToken", accessToken);
		e.putString("mobile", mobile);
		e.putString("password", password);
		e.putInt("loginStatus", loginStatus);
		e.putInt("appStartCount", appStartCount);
		e.putString("nationCode", nationCode);
		if (all) {
			e.putLong("userId", userId);
			e.putString("pushChannelId", pushChannelId);
			e.putString("pushUserId", pushUserId);
			e.putString("pushAccessToken", pushAccessToken);
			e.putString("taskListType", taskListType);
		}
		// commit writes synchronously, so the caller waits until the preferences file is written.
		e.commit();
	}

	public synchronized void readPref() {
		SharedPreferences sp = prefs();
		if (sp == null)
			return;
		clientToken = sp.getString("clientToken", "");
		accessToken = sp.getString("accessToken", "");
		mobile = sp.getString("mobile", "");
		password = sp.getString("password", "");
		loginStatus = sp.getInt("loginStatus", 0);
		appStartCount = sp.getInt("appStartCount", 0);
		nationCode = sp.getString("nationCode", "86");
		// userId and the push ids are read here, but savePref(false) does not write them, so they
		// hold whatever the last savePref(true) stored.
		userId = sp.getLong("userId", 0);
		pushChannelId = sp.getString("pushChannelId", "");
		pushUserId = sp.getString("pushUserId", "");
		pushAccessToken = sp.getString("pushAccessToken", "");
		readListType();
	}

	/** Drops an unsaved change of the task list type. */
	public synchronized void readListType() {
		SharedPreferences sp = prefs();
		if (sp != null)
			taskListType = sp.getString("taskListType", "myInvolved");
	}

	public boolean isTrial() {
		return TRIAL_MOBILE.equals(mobile);
	}

	/** The search words, most recent first; never null. */
	public String[] getSearchWords() {
		SharedPreferences sp = prefs();
		String words = sp == null ? "" : sp.getString("searchWords", "");
		// An empty stored string gives no words, because split would turn it into one empty word.
		return words.length() == 0 ? new String[0] : words.split("\n");
	}

	/** Puts the word first, drops an older copy of it, keeps the list short and saves it. */
	public synchronized void addWord(String word) {
		SharedPreferences sp = prefs();
		if (sp == null || word == null || word.trim().length() == 0)
			return;
		Vector<String> list = new Vector<String>();
		list.add(word.trim());
		for (String w : getSearchWords()) {
			// Skips any older copy of the trimmed word and stops at MAX_WORDS; for example, adding
			// c to a, b, c stores c, a, b.
			if (!w.equals(word.trim()) && list.size() < MAX_WORDS)
				list.add(w);
		}
		StringBuilder sb = new StringBuilder();
		// Puts a newline between words and none before the first, which matches the split in
		// getSearchWords.
		for (String w : list)
			sb.append(sb.length() == 0 ? "" : "\n").append(w);
		sp.edit().putString("searchWords", sb.toString()).commit();
	}
}
