/*
 * Tests the team search screen. search() opens it for a team through the Current_TeamId extra,
 * types a space-padded word into the action bar input, presses search and waits; open() clicks a
 * result row. The test saves two notes and a task and checks four things: a word matches title or
 * content regardless of case, and each hit opens its own view screen with the note id. A search
 * without hits shows the empty panel, and the earlier word stays among the suggestions.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TeamSearchActTest extends TeamTestCase {

	private static TeamSearchAct search(long teamId, String word) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TeamSearchAct.class).putExtra("Current_TeamId", teamId);
		TeamSearchAct act = Robolectric.buildActivity(TeamSearchAct.class, i).setup().get();
		// The input and the search button sit in the action bar's custom view, not in the
		// activity's content view.
		View bar = act.getSupportActionBar().getCustomView();
		((AutoCompleteTextView) bar.findViewById(R.id.teamsearch_input)).setText(" " + word + " ");
		// The word was padded with spaces; the later check on getSearchWords()[0] shows the screen
		// stores it trimmed.
		bar.findViewById(R.id.teamsearch_searchbtn).performClick();
		waitForActions();
		return act;
	}

	private static void open(ListView list, int position) {
		// getChildAt(position) is the item's row only while the list shows its first row at the
		// top, which holds for these two-row results.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void findsNotesAndTasksKeepsTheWordAndOpensAHit() {
		mountSdcard();
		loginNewUser("pw");
		long teamId = createTeam("Crew");
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
		long note = saveNote(TeamNote.newNote(teamId), "Budget 2026", "<p>numbers</p>");
		saveNote(TeamNote.newNote(teamId), "Lunch", "<p>pizza</p>");
		long task = saveNote(TeamNote.newTask(teamId), "Review", "<p>check the budget</p>", TeamSettings.getInstance().userId);

		TeamSearchAct act = search(teamId, "budget");
		ListView list = (ListView) act.findViewById(R.id.search_listview);
		// Matching ignores case: the note titled "Budget 2026" and the task whose content says
		// "check the budget" both match, and "Lunch" does not.
		assertEquals(2, list.getCount());
		assertEquals("budget", TeamSettings.getInstance().getSearchWords()[0]);
		// The task comes first and the note second; each row opens the view screen for its own
		// kind with the noteId extra.
		open(list, 0);
		assertEquals(task, startNext(act, TeamTaskViewAct.class).getIntent().getLongExtra("noteId", 0));
		open(list, 1);
		assertEquals(note, startNext(act, TeamNoteViewAct.class).getIntent().getLongExtra("noteId", 0));

		act = search(teamId, "holiday");
		// A search with no hits hides the list and shows the empty-result info panel instead.
		assertEquals(View.GONE, act.findViewById(R.id.search_listview).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.searchinfo_layout).getVisibility());
		assertEquals(act.getString(R.string.searchviewinfo_empty_title), ((TextView) act.findViewById(R.id.searchinfo_title)).getText().toString());
		// The earlier word "budget" is still offered by the input's suggestion adapter, at
		// position 1.
		assertEquals("budget", ((AutoCompleteTextView) act.getSupportActionBar().getCustomView().findViewById(R.id.teamsearch_input)).getAdapter().getItem(1));
	}
}
