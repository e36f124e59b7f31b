/*
 * Checks the team screen's pages for a new note or task, the tasks list and the notes list, using
 * data saved through the app's actions. Before each test, aTeam logs in a new user, creates one
 * team and fetches its members. open then builds TeamTeamAct with the team's name and id and
 * clicks the wanted tab. Tests save notes and tasks, wait, and compare the ids in an expandable
 * list with the ids expected, while saving happens with the screen shown, paused or behind another
 * filter.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Database.TeamUserDbHelper;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Pages 1 to 3 of a team's screen: new note or task, the tasks list and the notes list. */
public class TeamNotesTasksListsTest extends TeamTestCase {
	/**
	 * Mobile number of the team's creator, used to log back in after another member has been
	 * logged in.
	 */
	private String owner;
	private long teamId;
	/**
	 * Holds the creator's id. It is read right after aTeam's login, so it keeps the creator's id
	 * when a test later logs in someone else.
	 */
	private long me;

	@Before
	public void aTeam() {
		mountSdcard();
		owner = loginNewUser("pw");
		teamId = createTeam("Crew");
		// The member list is fetched so the tasks page can show one filter button per member,
		// whose view id is the member's user id.
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
		me = TeamSettings.getInstance().userId;
	}

	/** The team's screen as the home screen opens it, on the given page. */
	private ActivityController<TeamTeamAct> open(int tab) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TeamTeamAct.class)
				.putExtra("teamName", "Crew").putExtra("Current_TeamId", teamId);
		ActivityController<TeamTeamAct> c = Robolectric.buildActivity(TeamTeamAct.class, i).setup();
		waitForActions();
		// The tab is clicked only after setup has run and pending work has finished, so the page
		// it shows is built.
		c.get().findViewById(tab).performClick();
		waitForActions();
		return c;
	}

	/** Taps the first row of the first group of an expandable list. */
	private static void tapFirstChild(ExpandableListView list) {
		// Child (0,0) is turned into a flat list position. Subtracting the first visible position
		// gives the index among the attached child views, which performItemClick needs along with
		// the position and id.
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	private static TeamNote editorNote(TeamTeamAct act, Class<?> editor) {
		// This is the intent the team screen started last. The check that it targets the expected
		// editor comes before its note is handed back.
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(editor.getName(), next.getComponent().getClassName());
		return (TeamNote) next.getSerializableExtra("note");
	}

	@Test
	public void pageOneWritesANewTaskOrNoteAndShowsItsList() {
		TeamTeamAct act = open(R.id.teamhome_tabbar_page1).get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.teamhome_viewpager);
		act.findViewById(R.id.team_new_task).performClick();
		// The task is saved with the current user as its member. The screen then moves to pager
		// item 2 and the tasks list type becomes "myCreated", with only this task listed.
		long task = saveNote(editorNote(act, TeamTaskEditAct.class), "Plan", "<p>Plan it</p>", me);
		waitForActions();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("myCreated", TeamSettings.getInstance().taskListType);
		assertEquals(Arrays.asList(task), childIds((ExpandableListView) act.findViewById(R.id.teamtasks_list)));

		act.findViewById(R.id.teamhome_tabbar_page1).performClick();
		act.findViewById(R.id.team_new_note).performClick();
		long note = saveNote(editorNote(act, TeamNoteEditAct.class), "Minutes", "<p>We met</p>");
		waitForActions();
		// A saved note moves the pager to item 3, the notes list.
		assertEquals(3, pager.getCurrentItem());
		assertEquals(Arrays.asList(note), childIds((ExpandableListView) act.findViewById(R.id.teamnotes_noteslist)));
	}

	@Test
	public void aNoteSavedWhileTheTeamScreenIsBehindIsListedWhenItComesBack() {
		ActivityController<TeamTeamAct> c = open(R.id.teamhome_tabbar_page3);
		TeamTeamAct act = c.get();
		act.findViewById(R.id.teamhome_tabbar_page1).performClick();
		act.findViewById(R.id.team_new_note).performClick();
		// The pause puts the team screen behind the editor, so the note must be picked up when the
		// screen resumes and not while it is hidden.
		c.pause();
		long note = saveNote(editorNote(act, TeamNoteEditAct.class), "Minutes", "<p>We met</p>");
		waitForActions();
		c.resume();
		waitForActions();
		assertEquals(Arrays.asList(note), childIds((ExpandableListView) act.findViewById(R.id.teamnotes_noteslist)));
	}

	@Test
	public void notesListPagesRefreshesAndOpensANote() {
		long newest = 0;
		// 21 notes make the first page show 20 of them. "More" loads the 21st, a second "more"
		// only toasts that there are no more, and a refresh goes back to 20. The newest note is
		// the first child.
		for (int i = 0; i < 21; i++)
			newest = saveNote(TeamNote.newNote(teamId), "Note " + i, "<p>text</p>");
		TeamTeamAct act = open(R.id.teamhome_tabbar_page3).get();
		ExpandableListView list = (ExpandableListView) act.findViewById(R.id.teamnotes_noteslist);
		assertEquals(20, childIds(list).size());
		clickMore(list);
		assertEquals(21, childIds(list).size());
		clickMore(list);
		assertEquals(act.getString(R.string.alert_NoMore_notes), ShadowToast.getTextOfLatestToast());
		pullToRefresh(list);
		assertEquals(20, childIds(list).size());
		tapFirstChild(list);
		assertEquals(newest, startNext(act, TeamNoteViewAct.class).getIntent().getLongExtra("noteId", 0));
	}

	@Test
	public void tasksListFiltersAndKeepsTheFilterRightAfterANewTask() {
		// After joinNewMember the new member is the one logged in. The task saved next comes from
		// the member and names the creator as its member.
		joinNewMember(teamId);
		long memberId = TeamSettings.getInstance().userId;
		long fromMember = saveNote(TeamNote.newTask(teamId), "From member", "<p>x</p>", me);
		logIn(owner, "pw");
		TNAction.runAction(TeamActionType.NetGetTeams);
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
		// Back as the creator, the teams and members are fetched again before saving a task that
		// names the member.
		long forMember = saveNote(TeamNote.newTask(teamId), "For member", "<p>x</p>", memberId);

		TeamTeamAct act = open(R.id.teamhome_tabbar_page2).get();
		ExpandableListView list = (ExpandableListView) act.findViewById(R.id.teamtasks_list);
		// The default filter shows only the task naming the creator. "Created" shows the creator's
		// own task, and "all" shows both.
		assertEquals(Arrays.asList(fromMember), childIds(list));
		act.findViewById(R.id.teamtasks_created).performClick();
		waitForActions();
		assertEquals(Arrays.asList(forMember), childIds(list));
		act.findViewById(R.id.teamtasks_all).performClick();
		waitForActions();
		assertEquals(2, childIds(list).size());
		// The member button's view id is the member's user id cast to int. Tapping the creator's
		// button leaves only the task that names the creator.
		act.findViewById((int) me).performClick();
		waitForActions();
		assertEquals(Arrays.asList(fromMember), childIds(list));

		// A task saved while the list is open makes it hold two rows. After forMember is deleted
		// on the server and the list is refreshed, only this new task remains and the member
		// buttons are hidden.
		long newTask = saveNote(TeamNote.newTask(teamId), "Another", "<p>x</p>", memberId);
		waitForActions();
		assertEquals(2, childIds(list).size());
		TNAction.runAction(TeamActionType.NetDeleteNote, teamId, forMember);
		pullToRefresh(list);
		assertEquals(Arrays.asList(newTask), childIds(list));
		assertEquals(View.GONE, act.findViewById(R.id.teamtasks_members_scrollview).getVisibility());
		tapFirstChild(list);
		startNext(act, TeamTaskViewAct.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void listsAndReadsANoteWhoseAuthorHasNoUserRow() {
		long note = saveNote(TeamNote.newNote(teamId), "Minutes", "<p>We met</p>");
		// The notes are fetched with a large upper bound and a page size of 20, so the note is
		// cached before its author's user row is deleted.
		TNAction.runAction(TeamActionType.NetGetNotes, teamId, 9999999999L, 20);
		TeamUserDbHelper.deleteUserByUserId(me);
		TNAction list = TNAction.runAction(TeamActionType.GetNoteList, teamId, "note");
		assertEquals(note, ((Vector<TeamNote>) list.outputs.get(0)).get(0).noteId);
		assertEquals("Minutes", TeamCacheUtils.getNote(note, true).title);
	}
}
