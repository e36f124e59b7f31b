/*
 * Shows the settings screen as an expandable list with a logout button in its footer. configView
 * rebuilds the entries from getList, each a TeamPreferenceChild keyed by a view id, then expands
 * every group. onChildClick dispatches on that id to open other screens, a help page, the app's
 * store listing or a share dialog, while group clicks are consumed so the group stays open. Logout
 * starts the async Logout action, clears the saved password, sets login status to -1, saves and
 * opens the login screen.
 */
package com.zalravia.Team.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.Adapter.TeamSettingAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamPreferenceChild;
import com.zalravia.Team.Data.TeamPreferenceGroup;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamSettingAct extends TeamActBase implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, View.OnClickListener {
	private TeamSettingAdapter mAdapter;
	private ExpandableListView mListview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);

        setContentView(R.layout.team_teamsetting);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		init();
	}

	private void init(){
		mListview = (ExpandableListView)findViewById(R.id.team_teamsetting);
		// Inflated with no parent and added as a non-selectable footer, so it is not treated as a
		// list entry and only its logout button reacts, through onClick.
		View foot = getLayoutInflater().inflate(R.layout.team_teamsetting_logout, null);
		mListview.addFooterView(foot, null, false);
		// Looked up through the list because the footer lives inside it.
		mListview.findViewById(R.id.teamsetting_logout).setOnClickListener(this);
		mAdapter = new TeamSettingAdapter(this);
		mListview.setAdapter(mAdapter);

		mListview.setOnChildClickListener(this);
		mListview.setOnGroupClickListener(this);
	}

	@Override
	protected void configView() {
		// The cache is refreshed and the entries rebuilt on each configView.
		TeamCache.update(this);
		mAdapter.update(getList());
		mAdapter.notifyDataSetChanged();
		// Expanding must come after the adapter has its groups, or there is nothing to expand.
		expandListViewAndCancelGroupClick();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.teamsetting_logout:
			logout();
			break;
		}
	}

	/**
	 * Only expands; group clicks are cancelled separately by onGroupClick returning true.
	 */
	private void expandListViewAndCancelGroupClick(){
		int groups = mAdapter.getGroupCount();
		for (int i=0; i<groups; i++) {
			mListview.expandGroup(i);
		}
	}

	private Vector<TeamPreferenceGroup> getList(){
		Vector<TeamPreferenceGroup> groups = new Vector<TeamPreferenceGroup>();
		TeamPreferenceGroup group0 = new TeamPreferenceGroup();
		group0.childs = new Vector<TeamPreferenceChild>();
		// onChildClick compares its id argument against these R.id values, so each entry's first
		// argument decides what tapping it does.
		group0.childs.add(new TeamPreferenceChild(R.id.setting_userinfo, getString(R.string.setting_userinfo), "",true,null));
		group0.childs.add(new TeamPreferenceChild(R.id.setting_feedback, getString(R.string.setting_feedback), "",true,null));
		group0.childs.add(new TeamPreferenceChild(R.id.setting_about, getString(R.string.setting_about), "",true,null));
		// The help entry is left out when the language is "en".
		if (!TeamUiUtils.getLanguage(this).equals("en")) {
			group0.childs.add(new TeamPreferenceChild(R.id.setting_help, getString(R.string.setting_help), "",true,null));
		}
		group0.childs.add(new TeamPreferenceChild(R.id.setting_comment, getString(R.string.setting_comment), "",true,null));
		group0.childs.add(new TeamPreferenceChild(R.id.setting_sharetowx, getString(R.string.setting_sharetowx), "",true,null));
		groups.add(group0);
		return groups;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Entries are matched by the ids given in getList, since the help entry is left out in
		// English.
		if (id == R.id.setting_userinfo){
			runActivity("TeamUserInfoAct",null);
		}else if (id == R.id.setting_feedback){
			runActivity("TeamFeedBackAct",null);
		}else if (id == R.id.setting_about){
			runActivity("TeamAboutAct",null);
		}else if (id == R.id.setting_help){
			// startIntent receives the string shown when no app can open the link.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help-site.example/static/html/androidHelp.html"));
			TeamUtilsDialog.startIntent(this, intent, R.string.alert_About_CantOpenLink);
		}else if (id == R.id.setting_comment){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A market URI built from this app's package name points at its own store listing.
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			TeamUtilsDialog.startIntent(this, intent, R.string.alert_About_CantOpenComment);
		}else if (id == R.id.setting_sharetowx){
			TeamUtilsDialog.alertShareAppToWx(this);
		}
		// Every child click is reported as handled, even one matching no id.
		return true;
	}
	
	/**
	 * Returning true consumes the click, so the groups expanded in configView cannot collapse.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// group onclick cancel
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		
		// Always true, whatever the item.
		return true;
	}
	
	private void logout(){
		// No responder is registered here; local login state is cleared at once, whatever the
		// action's result.
		TNAction.runActionAsync(TeamActionType.Logout);

		TeamSettings settings = TeamSettings.getInstance();
		// An empty password fails the 32-character check in TeamSplashAct.login, so the next start
		// goes to the login screen instead of logging in automatically.
		settings.password = "";
		settings.loginStatus = -1;
		settings.savePref(false);
		runActivity("TeamLoginAct", null, 1);
		finish();
	}

}
