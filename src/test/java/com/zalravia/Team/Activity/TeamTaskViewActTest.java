/*
 * Tests the task view screen on a task assigned to the logged-in user. aTaskOfMine creates it
 * afresh before each test, in a new team whose members were fetched. view() opens the screen with
 * the task and team ids, and choose() answers list dialogs. The tests cover replies in the web
 * page, status changes, locking by the owner and as another member, deleting, and the copy, share
 * and history menu items. Two more cover a member with no user row and an offline open with no
 * local copy.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Database.TeamNoteDbHelper;
import com.zalravia.Team.Database.TeamUserDbHelper;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TeamTaskViewActTest extends TeamTestCase {
	/**
	 * Set in aTaskOfMine before each test: the team, the logged-in user's id and the task assigned
	 * to that user.
	 */
	private long teamId;
	private long me;
	private long taskId;

	@Before
	public void aTaskOfMine() {
		mountSdcard();
		loginNewUser("pw");
		teamId = createTeam("Crew");
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
		me = TeamSettings.getInstance().userId;
		taskId = saveNote(TeamNote.newTask(teamId), "Ship it", "<p>Pack the boxes</p>", me);
	}

	/**
	 * Opens the task view for taskId in teamId and waits for its loading actions.
	 */
	private TeamTaskViewAct view() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TeamTaskViewAct.class)
				.putExtra("noteId", taskId).putExtra("Current_TeamId", teamId);
		TeamTaskViewAct act = Robolectric.buildActivity(TeamTaskViewAct.class, i).setup().get();
		waitForActions();
		return act;
	}

	/**
	 * Picks a row of the latest list dialog, then confirms it with the positive button.
	 */
	private static void choose(int item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForActions();
	}

	@Test
	public void showsTheTaskWithItsReplies() {
		saveNote(TeamNote.newReplyTask(teamId, taskId), "", "<p>Boxes are here</p>");
		TeamTaskViewAct act = view();
		assertEquals("Ship it", act.getSupportActionBar().getTitle());
		String page = shadowOf((WebView) act.findViewById(R.id.team_taskview_web)).getLastLoadedUrl();
		// Replies reach the web view through a javascript:setReplys( URL whose text includes the
		// reply body.
		assertTrue(page, page.startsWith("javascript:setReplys(") && page.contains("Boxes are here"));
	}

	@Test
	public void changesTheTaskStatusAndMyOwn() {
		TeamTaskViewAct act = view();
		act.findViewById(R.id.team_taskview_taskstatus).performClick();
		// Item 0 of the task status dialog and item 2 of the user status dialog both give
		// "finished", in the cached note and in this user's member entry.
		choose(0);
		act.findViewById(R.id.team_taskview_userstatus).performClick();
		choose(2);
		TeamNote task = TeamCacheUtils.getNote(taskId, false);
		assertEquals("finished", task.taskStatus);
		assertEquals("finished", task.getTaskMember(me).status);
		// The switch icon changes to switch_finish once the task is finished.
		assertEquals(R.drawable.switch_finish, shadowOf(((ImageView) act.findViewById(R.id.team_taskview_taskstatus)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsMyLockAndReleasesIt() {
		// The lock is taken as the current user, so the banner shows with the unlock control.
		TNAction.runAction(TeamActionType.LockNote, teamId, taskId, "lock");
		TeamTaskViewAct act = view();
		View banner = act.findViewById(R.id.team_taskview_status);
		assertEquals(View.VISIBLE, banner.getVisibility());
		act.findViewById(R.id.team_taskview_unlock).performClick();
		waitForActions();
		assertEquals(View.GONE, banner.getVisibility());
		// Releasing it hides the banner and puts the cached note back to "normal".
		assertEquals("normal", TeamCacheUtils.getNote(taskId, false).status);
	}

	@Test
	public void aMemberSeesWhoHoldsTheLockAndMayNotDelete() {
		TNAction.runAction(TeamActionType.LockNote, teamId, taskId, "lock");
		// The lock holder's real name is read from the cache before the other member joins and is
		// expected in the locked alert.
		String owner = TeamCacheUtils.getUser(me).realName;
		joinNewMember(teamId);
		TeamTaskViewAct act = view();
		// For the other member the unlock control is INVISIBLE, and tapping the banner names the
		// holder instead.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.team_taskview_unlock).getVisibility());
		act.findViewById(R.id.team_taskview_status).performClick();
		assertEquals(act.getString(R.string.alert_NoteView_NoteLocked, owner), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		select(act, R.id.team_menu_noteview_delete);
		// That member's delete is refused with alert_DeleteTask_NotOwner.
		assertEquals(act.getString(R.string.alert_DeleteTask_NotOwner), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aManagerDeletesTheTask() {
		TeamTaskViewAct act = view();
		select(act, R.id.team_menu_noteview_delete);
		// Confirming the delete dialog removes the task; fetching it afterwards yields
		// TeamErrorCode.TaskNotExist as the action's first output.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.alert_DeleteTask_Ok), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
		assertEquals(TeamErrorCode.TaskNotExist, TNAction.runAction(TeamActionType.NetGetTask, teamId, taskId).outputs.get(0));
	}

	@Test
	public void menuCopiesSharesAndOpensTheHistoryWhichPagesFromTheNewestEnd() {
		TeamTaskViewAct act = view();
		select(act, R.id.team_menu_noteview_copytask);
		assertEquals(TeamCopyNoteAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// The WX app is registered first so the share item can send a request, whose message title
		// is the task title.
		WXAPIFactory.createWXAPI(act, TeamWXManager.APP_ID, true).registerApp(TeamWXManager.APP_ID);
		select(act, R.id.team_menu_noteview_towx);
		assertEquals("Ship it", ((SendMessageToWX.Req) WXAPIFactory.sentReqs.lastElement().req).message.title);

		select(act, R.id.team_menu_noteview_tasknews);
		// The history screen is built from the intent the menu item started.
		Intent history = shadowOf(act).getNextStartedActivity();
		// restored with nothing stored yet: only the footer loads the history
		TeamNoteNewsAct restored = Robolectric.buildActivity(TeamNoteNewsAct.class, history).setup(new Bundle()).get();
		ExpandableListView list = (ExpandableListView) restored.findViewById(R.id.notenews_newslist);
		clickMore(list);
		// One click on the more footer loads a single entry for this task.
		assertEquals(1, childIds(list).size());
		assertEquals("History: Ship it", restored.getSupportActionBar().getTitle());
		select(restored, R.id.team_notenewsmenu_view);
		// The history's view item opens this same task again.
		assertEquals(taskId, startNext(restored, TeamTaskViewAct.class).getIntent().getLongExtra("noteId", 0));
	}

	@Test
	public void readsATaskWhoseMemberHasNoUserRow() {
		joinNewMember(teamId);
		long task = saveNote(TeamNote.newTask(teamId), "Fix", "<p>x</p>", me);
		fetchNote(teamId, task);
		// The member's user row is deleted after the note is fetched; the cached note still yields
		// that member's id.
		TeamUserDbHelper.deleteUserByUserId(me);
		assertEquals(me, TeamCacheUtils.getNote(task, false).taskMembers.get(0).userId);
	}

	/** Opened offline, as from a push, on a phone that keeps no copy of the task: its status is unknown. */
	@Test
	public void taskStatusOfATaskNotLoadedIsNotOffered() {
		// With the local note deleted and the active network set to null, the view has nowhere to
		// load the task from.
		TeamNoteDbHelper.deleteNote(taskId);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TeamTaskViewAct act = view();
		act.findViewById(R.id.team_taskview_taskstatus).performClick();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
