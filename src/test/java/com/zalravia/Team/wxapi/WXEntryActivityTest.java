/*
 * Tests how WXEntryActivity answers intents built by the stub WXAPIFactory, which keeps every
 * accepted request in sentReqs. A viewer shares a task or note from its menu, the test turns the
 * recorded message into the intent WeChat would send when it is opened, and the entry activity
 * must finish and start the matching viewer. Other tests check that a response intent starts
 * nothing and what opens with and without a login.
 */
package com.zalravia.Team.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.zalravia.Team.Activity.TeamHomeAct;
import com.zalravia.Team.Activity.TeamNoteViewAct;
import com.zalravia.Team.Activity.TeamSplashAct;
import com.zalravia.Team.Activity.TeamTaskViewAct;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WXEntryActivityTest extends TeamTestCase {

	/** Shares from the viewer's menu; gives the request WeChat sends when that message is opened. */
	private static Intent shareAndOpen(Activity viewer, int shareItem) {
		// Counting first makes the check below prove the menu tap added exactly one request.
		int before = WXAPIFactory.sentReqs.size();
		select(viewer, shareItem);
		assertEquals(before + 1, WXAPIFactory.sentReqs.size());
		WXAPIFactory.SentReq sent = WXAPIFactory.sentReqs.lastElement();
		// The message carries a WXAppExtendObject, so the shared extInfo becomes the ext info of
		// the intent built below.
		WXMediaMessage m = ((SendMessageToWX.Req) sent.req).message;
		return WXAPIFactory.buildShowMessageIntent(viewer.getPackageName(), sent.appId, m.title, m.description,
				((WXAppExtendObject) m.mediaObject).extInfo);
	}

	private static WXEntryActivity entry(Intent fromWx) {
		// setup() runs create, start and resume; in every case the entry must already be
		// finishing.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWx).setup().get();
		assertTrue(entry.isFinishing());
		return entry;
	}

	private static String opened(Intent fromWx) {
		// Throws a NullPointerException if the entry started nothing.
		return shadowOf(entry(fromWx)).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aSharedTaskOrNoteOpensInItsViewer() {
		long teamId = newUserWithTeam();
		long taskId = saveNote(TeamNote.newTask(teamId), "Paint", "<p>walls</p>", TeamSettings.getInstance().userId);
		long noteId = saveNote(TeamNote.newNote(teamId), "Minutes", "<p>We met</p>");
		// sentReqs and registeredAppIds are static and outlive each test, so they are cleared
		// before these shares.
		WXAPIFactory.reset();
		// The stub's sendReq refuses an app id that was never registered, so the shares below
		// depend on what this creation registers.
		Robolectric.buildActivity(TeamSplashAct.class).create().destroy();
		Intent task = shareAndOpen(openTaskView(teamId, taskId), R.id.team_menu_noteview_towx);
		TeamNoteViewAct noteView = openEditor(TeamNoteViewAct.class, "noteId", noteId, teamId).get();
		Intent note = shareAndOpen(noteView, R.id.team_menu_noteview_wx);

		// The task share must come back as a TeamTaskViewAct with the same noteId and
		// Current_TeamId extras the lists use.
		TeamTaskViewAct taskView = startNext(entry(task), TeamTaskViewAct.class);
		assertEquals(taskId, taskView.getIntent().getLongExtra("noteId", 0));
		assertEquals(teamId, taskView.getIntent().getLongExtra("Current_TeamId", 0));
		assertEquals(noteId, startNext(entry(note), TeamNoteViewAct.class).getIntent().getLongExtra("noteId", 0));
	}

	@Test
	public void weChatsAnswerToAShareClosesTheEntry() {
		long teamId = newUserWithTeam();
		long noteId = saveNote(TeamNote.newNote(teamId), "Minutes", "<p>We met</p>");
		Robolectric.buildActivity(TeamSplashAct.class).create().destroy();
		TeamNoteViewAct noteView = openEditor(TeamNoteViewAct.class, "noteId", noteId, teamId).get();
		select(noteView, R.id.team_menu_noteview_wx);
		// This intent carries EXTRA_RESP, so handleIntent calls onResp rather than onReq.
		WXEntryActivity entry = entry(WXAPIFactory.buildRespIntent(noteView.getPackageName(), WXAPIFactory.sentReqs.lastElement()));
		assertNull(shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void withoutALoginTheSplashOpensAndOtherRequestsOpenHome() {
		// handleIntent returns false unless the intent's app id matches the api's own, so the
		// built intents use the app's APP_ID.
		String pkg = RuntimeEnvironment.getApplication().getPackageName(), id = TeamWXManager.APP_ID;
		assertEquals(TeamSplashAct.class.getName(), opened(WXAPIFactory.buildShowMessageIntent(pkg, id, "T", "",
				"{\"teamId\":\"1\",\"noteId\":\"2\",\"nType\":\"task\"}")));
		loginNewUser("pw");
		// With a login, a show message without nType, one whose ext info is not JSON, and a plain
		// type 3 request must each open home.
		for (Intent other : new Intent[] {
				WXAPIFactory.buildShowMessageIntent(pkg, id, "T", "", "{\"teamId\":\"1\",\"noteId\":\"2\"}"),
				WXAPIFactory.buildShowMessageIntent(pkg, id, "T", "", "not json"),
				WXAPIFactory.buildReqIntent(pkg, id, 3) })
			assertEquals(TeamHomeAct.class.getName(), opened(other));
	}
}
