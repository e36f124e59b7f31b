/*
 * Main screen after login: it lists the user's teams in an expandable list, shows the cached
 * newAtNum count as a badge, and fetches teams and notifications from the server. onCreate sends
 * users with no valid login to the splash screen, registers three responders and, on a fresh start
 * only, starts NetGetNotifications and NetGetTeams. respondNetGetTeams redraws from TeamCache
 * through configView. respondNetGetNotifications acts on each notification by its type.
 * mSelectedTeamId carries a requested team from the launch intent or onNewIntent to configView,
 * which opens that team once and then resets the field.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.Adapter.TeamTeamsAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNotification;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.Data.TeamUser;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.View.PullToRefreshExpandableListView;

import java.util.Vector;

public class TeamHomeAct extends TeamActBase implements View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	private PullToRefreshExpandableListView mListview;
	TextView mNotificationCount;
	private TeamTeamsAdapter mAdapter = null;
	
	private ProgressDialog mProgress = null;
	/**
	 * Time in milliseconds of the last first Back press. Zero means none, so the first press after
	 * a reset always shows the exit hint.
	 */
	private long mLastClickBackTime = 0;
	/**
	 * Id of the team to open after the list loads; 0 means none. It is set from intent extras or
	 * from the NetGetTeams input and cleared in configView.
	 */
	private long mSelectedTeamId = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
	
		TeamSettings settings = TeamSettings.getInstance();
		// A negative login status or a non-positive user id sends the user to the splash screen
		// with the original intent attached; the return skips all setup of this screen.
		if(settings.loginStatus < 0 || settings.userId <= 0) {
	    	Bundle b = new Bundle();
			b.putParcelable("android.intent.extra.INTENT", getIntent());
			runActivity("TeamSplashAct", b);
	    	finish();
	    	return;
	    }
		
		// A status of 0 is raised to 1 and saved by savePref at the end of onCreate.
		if (settings.loginStatus == 0) {
			settings.loginStatus = 1;
		}

		// The window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.team_home);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setTitle("");
		
		TNAction.regResponder(TeamActionType.NetGetTeams, this, "respondNetGetTeams");
		TNAction.regResponder(TeamActionType.NetGetNotifications, this, "respondNetGetNotifications");
		TNAction.regResponder(TeamActionType.HandleInvite, this, "respondHandleInvite");
		
		Bundle b = getIntent().getExtras();
		// Target "team" defers opening the team to configView through mSelectedTeamId;
		// "notification" starts the notification center at once.
		if (b != null && b.containsKey("Target")) {
			String target = b.getString("Target");
			if (target.equals("team")) {
				mSelectedTeamId = b.getLong("teamId", 0);
			} else if (target.equals("notification")) {
				runActivity("TeamNotificationCenterAct", null);
			}
		}
		
		init();
		
		setSupportProgressBarIndeterminateVisibility(false);
		// Requests run only when savedInstanceState is null, so recreating the screen does not
		// refetch. "needBindingPushServer" lets the notification responder bind push.
		if(savedInstanceState == null) {
			setSupportProgressBarIndeterminateVisibility(true);
			TNAction.runActionAsync(TeamActionType.NetGetNotifications, "needBindingPushServer");
			TNAction.runActionAsync(TeamActionType.NetGetTeams);
		}
		
		if(savedInstanceState == null) {
			// The count is checked before it is incremented: at 10 or 15 the comment dialog shows,
			// so it appears on exactly two starts. For example, count 10 shows the dialog and
			// becomes 11.
			if (settings.appStartCount == 10 || settings.appStartCount == 15) {
				TeamUtilsDialog.showAppCommentDialog(this);
			}
			settings.appStartCount++;
		}
		
		settings.savePref(false);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		if (intent.hasExtra("Target")) {
			String target = intent.getStringExtra("Target");
			if (target.equals("team")) {
				mSelectedTeamId = intent.getLongExtra("teamId", 0);
			} else if (target.equals("notification")) {
				runActivity("TeamNotificationCenterAct", null);
			}
		}
		
		setSupportProgressBarIndeterminateVisibility(true);
		TNAction.runActionAsync(TeamActionType.NetGetTeams, mSelectedTeamId);
		TNAction.runActionAsync(TeamActionType.NetGetNotifications, "noBinding");
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		if(mProgress != null)
			mProgress.dismiss();
		super.onDestroy();
	}

	private void init() {
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		findViewById(R.id.teamhome_createteam).setOnClickListener(this);
		
		mListview = (PullToRefreshExpandableListView) findViewById(R.id.teamhome_teamlist);
		mAdapter = new TeamTeamsAdapter(this);
		mListview.setAdapter(mAdapter);
		mListview.setOnGroupClickListener(this);
		mListview.setOnChildClickListener(this);
		TeamUiUtils.addListHelpInfoFootView(this, mListview, getString(R.string.listfootview_title_teamlist), getString(R.string.listfootview_info_teamlist));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home_optionsmenu, menu);
		
		// The notification item uses a custom action view, so its clicks arrive in onClick rather
		// than onOptionsItemSelected.
		View v = menu.findItem(R.id.homemenu_notification).getActionView();
		mNotificationCount = (TextView) v.findViewById(R.id.notification_count);
		
		v.setOnClickListener(this);
		// Fills the badge now in case configView ran before the menu existed.
		updateNewAtNum();
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.homemenu_setting:
			runActivity("TeamSettingAct", null);
			break;
			
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		// Resetting here means a Back press after returning to this screen shows the hint again
		// instead of exiting.
		mLastClickBackTime = 0;
		super.onResume();
	}
	
	@Override
	protected void configView() {
		TeamCache cache = TeamCache.update(this);
		mAdapter.update(cache.teams);
		updateNewAtNum();
		
		mAdapter.notifyDataSetChanged();
		// Group 0 is expanded on every redraw; onGroupClick consumes group clicks, so groups do
		// not toggle.
		mListview.expandGroup(0);
		if (mSelectedTeamId > 0) {
			Bundle bundle = new Bundle();
			TeamTeam team = TeamCache.getInstance().getTeam(mSelectedTeamId);
			// If the team is not in the cache, nothing opens, but the id is still cleared so no
			// later redraw tries again.
			if (team != null) {
				bundle.putString( "teamName", team.teamName);
				bundle.putLong("Current_TeamId", mSelectedTeamId);
				runActivity("TeamTeamAct", bundle);
			}
			mSelectedTeamId = 0;
		}
	}

	private void updateNewAtNum() {
		// The count exists only after the options menu is built, which can come before or after
		// configView.
		if (mNotificationCount != null) {
			TeamUser user = TeamCache.user();
			// For example, newAtNum 3 shows "3". Zero, a negative count or no user hides the
			// badge, and INVISIBLE keeps its layout space.
			if(user != null && user.newAtNum > 0) {
				mNotificationCount.setVisibility(View.VISIBLE);
				mNotificationCount.setText("" + user.newAtNum);
			} else {
				mNotificationCount.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Two Back presses within 5 seconds exit. A first press at t=0 shows a toast and is
		// consumed, a second at t=3 s falls through to default handling, and a press at t=6 s
		// shows the toast again. Key repeats from a held key go straight to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			long currTime = System.currentTimeMillis();
			 if ((currTime - mLastClickBackTime) > 5*1000) {
				 TeamUiUtils.showToast(this, R.string.click_back_again_exit);
				 mLastClickBackTime = currTime;
				 return true;
			 }
		 }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notification_btn:
			runActivity("TeamNotificationCenterAct", null);
			break;
			
		case R.id.teamhome_createteam:
			runActivity("TeamCreateTeamAct", null);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		Bundle bundle = new Bundle();
		// The adapter's child id is passed on as the team id.
		bundle.putLong("Current_TeamId", id);
		bundle.putString( "teamName", ((TeamTeam) mAdapter.getChild(groupPosition, childPosition)).teamName);
		runActivity("TeamTeamAct", bundle);
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return true;
	}

	@SuppressWarnings("unchecked")
	public void respondNetGetTeams(TNAction aAction) {
		setSupportProgressBarIndeterminateVisibility(false);
		// The spinner is cleared even in the background, but the list is redrawn only while the
		// screen is in front.
		if (!isInFront) {
			return ;
		}
		if (!TeamHandleError.handleError(aAction, this)) {
			// Only the call from onNewIntent passes an input, the team id; other requests pass
			// none. It is restored here because configView reads and clears it.
			if (aAction.inputs.size() > 0) {
				mSelectedTeamId = (Long) aAction.inputs.get(0);
			}
			configView();
			
			// The ids of all teams cached after the refresh are sent with the user id to
			// ClearWasteData.
			Vector<Long> teamIds = new Vector<Long>();
			for(TeamTeam tm : TeamCache.teams()) {
				teamIds.add(tm.teamId);
			}
			TNAction.runActionAsync(TeamActionType.ClearWasteData, TeamSettings.getInstance().userId, teamIds);
		}
	}
	
	public void respondNetGetNotifications(TNAction aAction) {
		// Input 0 is the mode string given when the request was started.
		String type = (String)aAction.inputs.get(0);
		if (!isInFront) {
			return ;
		}
		Log.d(TAG, "respondNetGetNotifications");
		if (aAction.result == TNAction.TNActionResult.Finished) {
			@SuppressWarnings("unchecked")
			Vector<TeamNotification> notis = (Vector<TeamNotification>)aAction.outputs.get(0);
			// Each notification is handled by type, and unknown types are ignored. A
			// pushAccessToken notification binds only in the mode used by onCreate.
			for(TeamNotification noti : notis) {
				if (noti.type.equals("invite")) {
					// The runner names handleInviteCallback, which shows the progress dialog that
					// respondHandleInvite later hides before refetching teams.
					TeamUtilsDialog.alertHandleInvite(this, noti, new TNAction.TNRunner(this,"handleInviteCallback"));
				} else if (noti.type.equals("pushAccessToken")) {
					if (type.equals("needBindingPushServer")) {
						bindChannel(noti.pushAccessToken);
					}
				} else if (noti.type.equals("androidUpgrade")) {
					handleUpgrade(noti);
				} else if (noti.type.equals("feedback")) {
					TeamUiUtils.alert(this, R.string.alert_feedback_reply, noti.feedbackContent);
				}
			}
		}
	}
	
	public void respondHandleInvite(TNAction aAction) {
		mProgress.hide();

		if (!TeamHandleError.handleError(aAction, this)) {
			TNAction.runActionAsync(TeamActionType.NetGetTeams);
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	public void handleInviteCallback() {
		mProgress.show();
	}
	
	private void bindChannel(String pushAccessToken) {
		// Push: 第一步，百度推送绑定
		TeamSettings settings = TeamSettings.getInstance();
		// The token is saved to settings before the push service is started with it.
		settings.pushAccessToken = pushAccessToken;
		settings.savePref(true);
		
		PushManager.startWork(this, 1, settings.pushAccessToken);
		PushSettings.enableDebugMode(getApplicationContext(), false);
	}

	private void handleUpgrade(TeamNotification noti) {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.d(TAG, info.versionCode + "," + info.versionName);
			// Versions are compared as floats parsed from versionName. With installed "1.2",
			// upgradeVersion 1.5 and upgradeMinVersion 1.3 give a forced update; a minimum of 1.0
			// gives an optional one; upgradeVersion 1.2 or lower only logs.
			if(noti.upgradeVersion > Float.valueOf(info.versionName)) {
				if(noti.upgradeMinVersion > Float.valueOf(info.versionName)) {
					TeamUtilsDialog.alertForcedUpdateSoftware(this, noti.upgradeDesc, String.valueOf(noti.upgradeVersion));
				} else {
					TeamUtilsDialog.alertUpdateSoftware(this, noti.upgradeDesc, String.valueOf(noti.upgradeVersion));
				}
			} else {
				Log.d(TAG, "UpdateSoftware: Is the latest version");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
