/*
 * Checks the notification centre's list of mentions of the current user. teamWithAnotherMember
 * makes a two-member team and, logged in as the other member, saves a note and a task. mention
 * then saves replies from that member that name us in ats. The test lists the mentions, refreshes,
 * pages by scrolling to the end and opens rows, checking the count, the "new" marker and the
 * viewer each row starts.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.Data.TeamUser;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TeamNotificationCenterActTest extends TeamTestCase {
	private long team, note, task, myId;
	/**
	 * Mobile numbers of the two users, used to switch logins.
	 */
	private String me, other;

	private static long save(TeamNote n, String title, String type) {
		n.title = title;
		n.content = title;
		// NetSaveNote gives the saved note as its first output, and its server id is read from
		// there. The content repeats the title.
		return ((TeamNote) TNAction.runAction(TeamActionType.NetSaveNote, n, type, "plainText").outputs.get(0)).noteId;
	}

	/** We and another member share a team, where the other one (logged in) wrote a note and a task. */
	private void teamWithAnotherMember() {
		other = newMobile();
		// The other user is only registered here. The one logged in next, me, creates the team and
		// invites the other by phone number, and the other then logs in and joins. So the note and
		// the task are written by the other member.
		TNAction.runAction(TeamActionType.Register, other, hash("pw1234"));
		me = loginNewUser("pw1234");
		myId = TeamSettings.getInstance().userId;
		team = createTeam("Mentions");
		TeamContact contact = new TeamContact();
		contact.phoneNumber = other;
		ArrayList<TeamContact> contacts = new ArrayList<TeamContact>();
		contacts.add(contact);
		TNAction.runAction(TeamActionType.Invite, team, contacts, "Me");
		logIn(other, "pw1234");
		TNAction.runAction(TeamActionType.HandleInvite, team, "join");
		note = save(TeamNote.newNote(team), "Plan", "newNote");
		TeamNote t = TeamNote.newTask(team);
		TeamTaskMember m = new TeamTaskMember();
		// The task's one member is whoever is logged in at this point, which is the other member
		// and not us.
		m.userId = TeamSettings.getInstance().userId;
		t.taskMembers.add(m);
		task = save(t, "Ship", "newNote");
	}

	/** The other member replies to the note (or task) and mentions us. */
	private void mention(long parent, boolean toTask, String text) {
		TeamNote reply = toTask ? TeamNote.newReplyTask(team, parent) : TeamNote.newReplyNote(team, parent);
		TeamUser u = new TeamUser();
		u.userId = myId;
		reply.ats.add(u);
		save(reply, text, "replyNote");
	}

	private static ListView list(TeamNotificationCenterAct act) {
		return (ListView) act.findViewById(R.id.team_notificationcenter_list);
	}

	private static boolean isNew(TeamNotificationCenterAct act, int row) {
		// Position 0 of the adapter is one entry before the first mention, so mention row n sits
		// at adapter position n + 1. rows() subtracts that entry and the footers.
		View v = list(act).getAdapter().getView(1 + row, null, list(act));
		return v.findViewById(R.id.team_notification_islast).getVisibility() == View.VISIBLE;
	}

	private static int rows(TeamNotificationCenterAct act) {
		return list(act).getAdapter().getCount() - 1 - list(act).getFooterViewsCount();
	}

	private static Intent open(TeamNotificationCenterAct act, int row) {
		ListView l = list(act);
		l.performItemClick(l.getAdapter().getView(1 + row, null, l), 1 + row, l.getAdapter().getItemId(1 + row));
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void mentionsAreListedRefreshedPagedAndOpened() {
		teamWithAnotherMember();
		mention(task, true, "@me the task");
		// One task mention and then 20 note mentions give 21 in all. The first page shows the 20
		// newest, and its last row is still marked new.
		for (int i = 1; i <= 20; i++)
			mention(note, false, "@me " + i);
		logIn(me, "pw1234");
		TeamNotificationCenterAct act = Robolectric.buildActivity(TeamNotificationCenterAct.class).setup().get();
		waitForActions();
		assertEquals(20, rows(act));
		assertEquals(true, isNew(act, 19));

		logIn(other, "pw1234");
		mention(note, false, "@me again");
		logIn(me, "pw1234");
		pullToRefresh(list(act));
		assertEquals(20, rows(act));
		// After one more mention and a refresh, only the newest row, row 0, carries the new
		// marker.
		assertEquals(true, isNew(act, 0));
		assertEquals(false, isNew(act, 1));

		ListView l = list(act);
		// Scrolling to the end loads the next page, which brings in the older mentions and gives
		// 22 rows: 21 note replies and the task reply.
		while (l.getLastVisiblePosition() < l.getCount() - 1)
			l.scrollListBy(200);
		waitForActions();
		assertEquals(22, rows(act));

		Intent view = open(act, 0);
		assertEquals("com.zalravia.Team.Activity.TeamNoteViewAct", view.getComponent().getClassName());
		assertEquals(note, view.getLongExtra("noteId", 0));
		assertEquals(team, view.getLongExtra("Current_TeamId", 0));
		// The last row is the oldest mention, the reply to the task, so it opens the task viewer.
		view = open(act, 21);
		assertEquals(TeamTaskViewAct.class.getName(), view.getComponent().getClassName());
		assertEquals(task, view.getLongExtra("noteId", 0));
	}
}
