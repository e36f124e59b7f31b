/*
 * Drives the team screen opened from the home list. Its news list pages back from the newest
 * event, 20 to a page, and the tab bar and pager stay in step. The menu starts the team info and
 * search screens with the team id, and an unknown team id closes the screen. open() builds the
 * screen from a team id and name, news() and item() read the news list's first group, save()
 * stores a note through the action layer, and tap() clicks a news row or its more area and returns
 * the intent that click started.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTeamNews;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A team opened from the home list; page 0 is the team news. */
public class TeamTeamActTest extends TeamTestCase {

	/**
	 * The intent carries the team id and the name shown as the action bar title.
	 */
	private static TeamTeamAct open(long teamId, String name) {
		Intent i = new Intent().putExtra("Current_TeamId", teamId).putExtra("teamName", name);
		TeamTeamAct act = Robolectric.buildActivity(TeamTeamAct.class, i).setup().get();
		waitForActions();
		return act;
	}

	private static ExpandableListView news(TeamTeamAct act) {
		return (ExpandableListView) act.findViewById(R.id.teamnews_teamnewslist);
	}

	private static TeamTeamNews item(ExpandableListView list, int child) {
		// Reads children of group 0, the single month group these tests produce.
		return (TeamTeamNews) list.getExpandableListAdapter().getChild(0, child);
	}

	@Test
	public void newsPagesBackUntilNoMoreAndRefreshesOnPull() {
		loginNewUser("pw1234");
		long teamId = createTeam("Gamma");
		// 19 invites plus the remove and the team creation make 21 news events.
		String[] mobiles = new String[19];
		for (int i = 0; i < mobiles.length; i++)
			mobiles[i] = newMobile();
		invite(teamId, mobiles);
		TNAction.runAction(TeamActionType.Remove, teamId, mobiles[0], "");

		TeamTeamAct act = open(teamId, "Gamma");
		assertEquals("Gamma", act.getSupportActionBar().getTitle());
		ExpandableListView list = news(act);
		ExpandableListAdapter months = list.getExpandableListAdapter();
		assertEquals(1, months.getGroupCount());
		// The first load shows 20 of them, newest first, so the remove leads.
		assertEquals(20, months.getChildrenCount(0));
		assertEquals("remove", item(list, 0).event);
		clickMore(list);
		// The more footer loads the last one, the createTeam event at index 20; a further click
		// only toasts that there is no more.
		assertEquals(21, months.getChildrenCount(0));
		assertEquals("createTeam", item(list, 20).event);
		clickMore(list);
		assertEquals(act.getString(R.string.alert_NoMore_TeamNews), ShadowToast.getTextOfLatestToast());

		String late = newMobile();
		invite(teamId, late);
		// Pulling reloads from the newest end: back to one page of 20, headed by the late invite.
		pullToRefresh(list);
		assertEquals(20, months.getChildrenCount(0));
		assertEquals(late, item(list, 0).target);
	}

	@Test
	public void tabsFollowThePagesAndTheMenuOpensInfoAndSearch() {
		loginNewUser("pw1234");
		long teamId = createTeam("Zeta");
		TeamTeamAct act = open(teamId, "Zeta");
		ViewPager pager = (ViewPager) act.findViewById(R.id.teamhome_viewpager);
		act.findViewById(R.id.teamhome_tabbar_page2).performClick();
		// The tab bar moves the pager, and moving the pager checks the matching tab.
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		waitForActions();
		assertTrue(((RadioButton) act.findViewById(R.id.teamhome_tabbar_page3)).isChecked());

		shadowOf(act).clickMenuItem(R.id.team_notesmenu_aboutteam);
		Intent info = shadowOf(act).getNextStartedActivity();
		assertEquals(TeamTeamInfoAct.class.getName(), info.getComponent().getClassName());
		assertEquals(teamId, info.getLongExtra("Current_TeamId", 0));
		shadowOf(act).clickMenuItem(R.id.team_notesmenu_search);
		Intent search = shadowOf(act).getNextStartedActivity();
		assertEquals(TeamSearchAct.class.getName(), search.getComponent().getClassName());
		assertEquals(teamId, search.getLongExtra("Current_TeamId", 0));
	}

	@Test
	public void screenClosesForATeamNotInTheList() {
		loginNewUser("pw1234");
		createTeam("Kappa");
		// With an id this user has no team under, the screen finishes itself.
		assertTrue(open(42L, "Gone").isFinishing());
	}

	private static TeamNote save(TeamNote note, String title) {
		note.title = title;
		note.content = "Text of " + title;
		// Saves through NetSaveNote with the "newNote" and "plainText" arguments and returns the
		// saved note, with its noteId, from the first output.
		return (TeamNote) TNAction.runAction(TeamActionType.NetSaveNote, note, "newNote", "plainText").outputs.get(0);
	}

	private static Intent tap(TeamTeamAct act, String event, boolean history) {
		ExpandableListView list = news(act);
		ExpandableListAdapter rows = list.getExpandableListAdapter();
		int child = 0;
		// Rows run newest first, so the first match is the newest event of that kind: "createNote"
		// finds Memo rather than Plan.
		while (!item(list, child).event.equals(event))
			child++;
		// The row view is built from the adapter; with history set its more area is clicked,
		// otherwise the row is clicked at its flat list position.
		View row = rows.getChildView(0, child, false, null, list);
		if (history)
			row.findViewById(R.id.teamnewsbig_morelayout).performClick();
		else
			list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void newsItemsOpenWhatTheyAreAbout() {
		loginNewUser("pw1234");
		long teamId = createTeam("Delta");
		TeamNote plan = save(TeamNote.newNote(teamId), "Plan");
		save(TeamNote.newReplyNote(teamId, plan.noteId), "");
		TeamNote memo = save(TeamNote.newNote(teamId), "Memo");
		invite(teamId, newMobile());
		TeamTeamAct act = open(teamId, "Delta");

		Intent note = tap(act, "createNote", false);
		assertEquals("com.zalravia.Team.Activity.TeamNoteViewAct", note.getComponent().getClassName());
		// The createNote row opens the note view for Memo, the later of the two notes, in "note"
		// mode.
		assertEquals(memo.noteId, note.getLongExtra("noteId", 0));
		assertEquals("note", note.getStringExtra("viewType"));
		assertEquals(teamId, note.getLongExtra("Current_TeamId", 0));

		Intent reply = tap(act, "reply", false);
		assertEquals("com.zalravia.Team.Activity.TeamNoteViewAct", reply.getComponent().getClassName());
		// A reply row opens the note it replied to, Plan, in "reply" mode.
		assertEquals(plan.noteId, reply.getLongExtra("noteId", 0));
		assertEquals("reply", reply.getStringExtra("viewType"));

		Intent history = tap(act, "reply", true);
		// The more area of that row opens the note's history with its title and type.
		assertEquals(TeamNoteNewsAct.class.getName(), history.getComponent().getClassName());
		assertEquals(plan.noteId, history.getLongExtra("noteId", 0));
		assertEquals("Plan", history.getStringExtra("noteTitle"));
		assertEquals("note", history.getStringExtra("noteType"));
		assertEquals(teamId, history.getLongExtra("Current_TeamId", 0));

		Intent info = tap(act, "invite", false);
		// An invite row opens the team info screen for the team.
		assertEquals(TeamTeamInfoAct.class.getName(), info.getComponent().getClassName());
		assertEquals(teamId, info.getLongExtra("Current_TeamId", 0));
	}
}
