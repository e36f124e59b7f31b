/*
 * Checks how the app handles push messages. push sends a broadcast with the push service's message
 * action and a JSON payload, then returns every notification posted so far. tap fires a
 * notification's content intent and returns the screen that was started. A home screen built from
 * that intent then shows which screen it opens next. One test checks that binding to push is
 * reported to the server, which keeps the ids across logout and login.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TeamPushMessageReceiverTest extends TeamTestCase {

	/** The push service hands the app a message for the user; gives the notifications shown. */
	private static List<Notification> push(long userId, int atYou, long teamId, String type) {
		Application app = RuntimeEnvironment.getApplication();
		// The payload is built by concatenation. userId picks the recipient, atYou and teamId pick
		// the target, and type and message set the text.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
				.putExtra("message_string", "{\"userId\":" + userId + ",\"type\":\"" + type + "\",\"atYou\":" + atYou
						+ ",\"teamId\":" + teamId + ",\"message\":\"Bob wrote\"}"));
		waitForActions();
		// The list gathers every notification posted so far, so callers pick the entry they want
		// by index.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Taps the notification, which goes away; gives the screen it starts. */
	private static Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void homeBindsToPushAndTheServerKeepsTheIdsWhichLoginSends() {
		String mobile = loginNewUser("pw");
		// The push key is set only while home is set up. The finally block clears it even if setup
		// fails.
		server.setPushApiKey("push-key");
		try {
			Robolectric.buildActivity(TeamHomeAct.class).setup();
			waitForActions();
		} finally {
			server.setPushApiKey(null);
		}
		TeamSettings settings = TeamSettings.getInstance();
		assertEquals("push-key", settings.pushAccessToken);
		assertFalse(settings.pushChannelId.isEmpty());
		// The server keeps the pair as "channel/user" for the mobile. After logout it holds "/",
		// and the next login reports the same ids again.
		String ids = settings.pushChannelId + "/" + settings.pushUserId;
		assertEquals(ids, server.pushIds(mobile));

		TNAction.runAction(TeamActionType.Logout);
		// bound again to the same ids: nothing to report
		PushManager.startWork(RuntimeEnvironment.getApplication(), 1, "push-key");
		waitForActions();
		assertEquals("/", server.pushIds(mobile));
		logIn(mobile, "pw");
		assertEquals(ids, server.pushIds(mobile));
	}

	@Test
	public void aMessageBecomesANotificationThatOpensItsTeamOrTheNotificationCentre() throws Exception {
		loginNewUser("pw");
		long teamId = createTeam("Alpha"), me = TeamSettings.getInstance().userId;
		// A message for another user id, here me + 1, raises no notification.
		assertEquals(0, push(me + 1, 0, teamId, "createNote").size());
		Notification n = push(me, 0, teamId, "createNote").get(0);
		assertEquals("Alpha", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Bob wrote", n.extras.getString(Notification.EXTRA_TEXT));
		TeamHomeAct home = Robolectric.buildActivity(TeamHomeAct.class, tap(n)).setup().get();
		waitForActions();
		// Home, started from the tapped intent, opens the team screen for the message's team.
		assertEquals(teamId, startNext(home, TeamTeamAct.class).getIntent().getLongExtra("Current_TeamId", 0));

		// A message with atYou set to 1 and teamId 0 gets the reply-note title, and tapping it
		// opens the notification centre.
		n = push(me, 1, 0, "replyNote").get(0);
		assertEquals(home.getString(R.string.notification_title_replynote), n.extras.getString(Notification.EXTRA_TITLE));
		home = Robolectric.buildActivity(TeamHomeAct.class, tap(n)).setup().get();
		startNext(home, TeamNotificationCenterAct.class);
	}

	@Test
	public void theLaterOfTwoMessagesInOneSecondOpensItsOwnTarget() throws Exception {
		loginNewUser("pw");
		long teamId = createTeam("Alpha"), me = TeamSettings.getInstance().userId;
		// The test waits until the first half of a second, so both pushes land within one second.
		// The later notification must still open its own target, the centre, and not the team.
		while (System.currentTimeMillis() % 1000 > 500) // both within one second
			Thread.sleep(10);
		push(me, 0, teamId, "createNote");
		List<Notification> shown = push(me, 1, 0, "replyNote");
		TeamHomeAct home = Robolectric.buildActivity(TeamHomeAct.class, tap(shown.get(shown.size() - 1))).setup().get();
		startNext(home, TeamNotificationCenterAct.class);
	}

	@Test
	public void theTappedTeamOpensAlsoAfterHomeLogsInThroughTheSplash() throws Exception {
		loginNewUser("pw");
		long teamId = createTeam("Alpha");
		Notification n = push(TeamSettings.getInstance().userId, 0, teamId, "updateNote").get(0);
		// the stored login is kept, but the app holds the user as logged out
		TeamSettings.getInstance().loginStatus = -1;
		// Because loginStatus is -1, home only gets as far as create and starts the splash screen.
		// The splash starts home again, and that new home must still open the tapped team.
		TeamHomeAct bounced = Robolectric.buildActivity(TeamHomeAct.class, tap(n)).create().get();
		TeamHomeAct home = startNext(startNext(bounced, TeamSplashAct.class), TeamHomeAct.class);
		assertEquals(teamId, startNext(home, TeamTeamAct.class).getIntent().getLongExtra("Current_TeamId", 0));
	}
}
