/*
 * Tests picking task members from the task editor: select-all and the single checkboxes update the
 * count, the finish item returns the picked ids, and the home item cancels. open() taps the
 * editor's members row and pauses the editor before taking the started picker. The picker's result
 * is passed back by hand with receiveResult and then resume, the steps the framework takes between
 * the two screens.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class TeamSelectMemberActTest extends TeamTestCase {

	/**
	 * Taps the members row of the task editor, pauses the editor as leaving it would, and returns
	 * the picker that tap started.
	 */
	private static TeamSelectMemberAct open(ActivityController<TeamTaskEditAct> c) {
		c.get().findViewById(R.id.team_taskedit_members_layout).performClick();
		c.pause();
		return startNext(c.get(), TeamSelectMemberAct.class);
	}

	@Test
	public void thePickedMemberReachesTheTaskEditor() {
		long teamId = newUserWithTeam();
		long boss = TeamSettings.getInstance().userId;
		joinNewMember(teamId);
		ActivityController<TeamTaskEditAct> c = openEditor(TeamTaskEditAct.class, "note", TeamNote.newTask(teamId), teamId);
		TeamSelectMemberAct picker = open(c);
		TextView count = (TextView) picker.findViewById(R.id.teamtask_selectmembers_count);
		picker.findViewById(R.id.teamtask_selectmembers_selectall).performClick();
		// Select-all on a team of two shows a count of 2; a second tap clears everything, showing
		// 0.
		assertEquals(picker.getString(R.string.selectmember_count, 2), count.getText().toString());
		picker.findViewById(R.id.teamtask_selectmembers_selectall).performClick();
		assertEquals(picker.getString(R.string.selectmember_count, 0), count.getText().toString());
		ListView list = (ListView) picker.findViewById(R.id.teamtask_selectmembers_list);
		// The loop stops before footer rows, so getItemAtPosition only yields TeamMember objects;
		// only the boss's own checkbox is clicked, which brings the count to 1.
		for (int k = 0; k < list.getAdapter().getCount() - list.getFooterViewsCount(); k++)
			if (((TeamMember) list.getItemAtPosition(k)).userId == boss)
				list.getChildAt(k).findViewById(R.id.team_taskmember_item_selected).performClick();
		assertEquals(picker.getString(R.string.selectmember_count, 1), count.getText().toString());
		select(picker, R.id.team_taskmembersmenu_finish);

		// The finish item returns the picked user ids as an ArrayList<Long> under "members".
		assertEquals(new ArrayList<Long>(Arrays.asList(boss)), shadowOf(picker).getResultIntent().getSerializableExtra("members"));
		// The result is handed to the paused editor, then resume lets it show the one chosen
		// member in its grid.
		shadowOf(c.get()).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		c.resume();
		assertEquals(1, ((GridView) c.get().findViewById(R.id.team_taskedit_members)).getAdapter().getCount());
		picker = open(c);
		// The home item is built directly so the up action can be sent without a real action bar;
		// it leaves the result cancelled.
		picker.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(picker, 0, android.R.id.home, 0, 0, null));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
