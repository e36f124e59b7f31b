/*
 * Tests the home screen. It lists teams with their latest news, drops local data for teams the
 * user has left, and shows the invite, upgrade and feedback dialogs when it opens. The menu, bell
 * and double-back exit are also checked. Each test logs in users through the shared test case,
 * shapes server state, then builds TeamHomeAct and calls waitForActions so background actions
 * finish before assertions. The ClearWasteData result reaches this class through a responder
 * registered by method name.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Database.TeamMemberDbHelper;
import com.zalravia.Team.Database.TeamTeamNewsDbHelper;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TeamHomeActTest extends TeamTestCase {
	/**
	 * Holds the last ClearWasteData action passed to the responder. It stays null until the home
	 * screen runs that action.
	 */
	private TNAction clearWaste;

	/**
	 * TNAction.regResponder is given this method's name as a string, so the method must stay
	 * public and keep this exact name.
	 */
	public void respondClearWasteData(TNAction aAction) {
		clearWaste = aAction;
	}

	/**
	 * Builds the home screen through its whole start-up, then waits for the actions it starts so
	 * the list and dialogs are ready.
	 */
	private static TeamHomeAct home() {
		TeamHomeAct home = Robolectric.buildActivity(TeamHomeAct.class).setup().get();
		waitForActions();
		return home;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTeamsWithTheirNewsAndClearsTeamsLeft() {
		// Two users are made in turn. The owner logs in last, so the owner creates "Alpha",
		// invites the member, and becomes the current user again after the member joins.
		String member = loginNewUser("pw1234");
		String owner = loginNewUser("pw1234");
		long teamId = createTeam("Alpha");
		invite(teamId, member);
		logIn(member, "pw1234");
		TNAction.runAction(TeamActionType.HandleInvite, teamId, "join");
		logIn(owner, "pw1234");
		long userId = TeamSettings.getInstance().userId;
		// A team the user has left still has local rows.
		TeamMemberDbHelper.addMemberByTeamIfNotLocalExist(userId, 42L);
		TeamTeamNewsDbHelper.addTeamNews(1L, 42L, 0L, userId, 1L, "createTeam", "Old", 0L, "", "", "latest");
		// Registered before the home screen opens, because the home screen starts ClearWasteData
		// during its start-up.
		TNAction.regResponder(TeamActionType.ClearWasteData, this, "respondClearWasteData");

		TeamHomeAct home = home();
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.teamhome_teamlist);
		// Only Alpha is listed in group 0; team 42 has local rows but is not shown.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals("Alpha", text(row, R.id.team_teamlistitem_child_teamname));
		// The latest news line is the joining member's mobile plus the join event text, and the
		// unread count is 1.
		assertEquals(member + " " + home.getString(R.string.eventmsg_Join), text(row, R.id.team_teamlistitem_child_latestteamnews));
		assertEquals("1", text(row, R.id.team_teamlistitem_child_newteamnewsnum));

		assertEquals(TNAction.TNActionResult.Finished, clearWaste.result);
		// After ClearWasteData the user is a member of one team only, and team 42 has no news
		// left.
		assertEquals(1, TeamMemberDbHelper.getTeamsForMember(userId).size());
		assertEquals(0, TeamCacheUtils.getTeamNews(42L, -1L, "latestForTeam").size());

		// The flat position is worked out from the packed child position (group 0, child 0), and
		// the team id is passed as the row id.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), teamId);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(TeamTeamAct.class.getName(), next.getComponent().getClassName());
		assertEquals(teamId, next.getLongExtra("Current_TeamId", 0));
		assertEquals("Alpha", next.getStringExtra("teamName"));
	}

	@Test
	public void invitationJoinedFromItsDialogAddsTheTeam() {
		String member = loginNewUser("pw1234");
		// The second new user becomes the current user and creates "Beta" to invite the first one.
		loginNewUser("pw1234");
		invite(createTeam("Beta"), member);
		logIn(member, "pw1234");

		TeamHomeAct home = home();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The invitation dialog names the team, and its positive button joins it.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Beta"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Joining runs as an action, so the list is read only after it has finished.
		waitForActions();
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.teamhome_teamlist);
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals("Beta", text(row, R.id.team_teamlistitem_child_teamname));
	}

	@Test
	public void upgradeAndFeedbackReplyShowTheirDialogs() {
		loginNewUser("pw1234");
		// A feedback reply and an upgrade to 99.0 (minimum "0") are both waiting for this user
		// when the home screen opens.
		server.addFeedbackReply(TeamSettings.getInstance().userId, "Fixed now");
		server.setUpgrade("99.0", "0", "Faster sync");
		try {
			home();
		} finally {
			server.setUpgrade(null, null, null);
		}
		// The feedback reply is the latest dialog, and the upgrade dialog is the first one shown,
		// so both are found in this order.
		AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reply.getContext().getString(R.string.alert_feedback_reply), shadowOf(reply).getTitle().toString());
		assertEquals("Fixed now", shadowOf(reply).getMessage().toString());
		AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(text(shadowOf(update).getView(), R.id.team_updatesoftware_info).contains("Faster sync"));
		assertTrue(update.isShowing());
	}

	@Test
	public void upgradeIsForcedBelowTheMinimumAndSkippedWhenCurrent() {
		loginNewUser("pw1234");
		// The test expects no upgrade dialog for version "1.0".
		server.setUpgrade("1.0", "0", "Same");
		try {
			ActivityController<TeamHomeAct> home = Robolectric.buildActivity(TeamHomeAct.class).setup();
			waitForActions();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// A minimum of 98.0 sets a floor the app does not reach, so the offer becomes forced.
			// A new intent makes the screen check again.
			server.setUpgrade("99.0", "98.0", "Must have");
			home.newIntent(new Intent());
			waitForActions();
			AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
			// Turning down a forced upgrade closes the home screen.
			forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			waitForActions();
			assertTrue(home.get().isFinishing());
		} finally {
			server.setUpgrade(null, null, null);
		}
	}

	@Test
	public void settingsBellAndBackTwice() {
		loginNewUser("pw1234");
		TeamHomeAct home = home();
		shadowOf(home).clickMenuItem(R.id.homemenu_setting);
		assertEquals(TeamSettingAct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Settings is reached through clickMenuItem. The bell is an action view, so the menu is
		// built by hand to reach its view and click it.
		Menu menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		menu.findItem(R.id.homemenu_notification).getActionView().performClick();
		assertEquals(TeamNotificationCenterAct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The first back press only shows the press-again toast and keeps the screen open; the
		// second one finishes it.
		pressBack(home);
		assertEquals(home.getString(R.string.click_back_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		pressBack(home);
		assertTrue(home.isFinishing());
	}

	/**
	 * Sends both the down and the up event, as a real key press does, through dispatchKeyEvent.
	 */
	private static void pressBack(TeamHomeAct home) {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
