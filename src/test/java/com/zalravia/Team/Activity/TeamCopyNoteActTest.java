/*
 * Tests copying a task from its view screen through TeamCopyNoteAct into the task editor. One copy
 * stays in the same team, and one goes to another team with a file attachment. The copy helper
 * drives the whole flow (menu, optional team pick, finish, member pick, save) and checks the
 * prefilled title and the confirmation toast. Each test then checks only what was stored.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TeamCopyNoteActTest extends TeamTestCase {

	/** Copies the task from its view: into another team when one is given. Gives the editor. */
	private static ActivityController<TeamTaskEditAct> copy(long teamId, long taskId, long toTeamId) {
		TeamTaskViewAct view = openTaskView(teamId, taskId);
		select(view, R.id.team_menu_noteview_copytask);
		TeamCopyNoteAct copy = startNext(view, TeamCopyNoteAct.class);
		// A target id of 0 or less skips the team choice, so the copy stays in the source team.
		if (toTeamId > 0) {
			copy.findViewById(R.id.team_copynote_otherteam).performClick();
			GridView teams = (GridView) copy.findViewById(R.id.team_copynote_teams);
			// The target team is found in the grid by its item id, not by a position.
			for (int k = 0; k < teams.getCount(); k++)
				if (teams.getItemIdAtPosition(k) == toTeamId)
					shadowOf(teams).performItemClick(k);
		}
		select(copy, R.id.team_menu_finish);
		ActivityController<TeamTaskEditAct> c = buildNext(copy, TeamTaskEditAct.class);
		// The editor opens with the title already prefixed, before anything is saved.
		assertEquals("复制任务:Paint", ((EditText) c.get().findViewById(R.id.team_taskedit_title)).getText().toString());
		// Members are picked through the members row before the save.
		c.get().findViewById(R.id.team_taskedit_members_layout).performClick();
		pickAllMembers(c);
		select(c.get(), R.id.team_menu_taskedit_save);
		assertEquals(c.get().getString(R.string.copytask_ok), ShadowToast.getTextOfLatestToast());
		return c;
	}

	@Test
	public void taskIsCopiedIntoThisTeam() {
		long teamId = newUserWithTeam();
		long taskId = saveNote(TeamNote.newTask(teamId), "Paint", "<p>walls</p>", TeamSettings.getInstance().userId);
		// A target of 0 keeps the copy in this team.
		copy(teamId, taskId, 0);

		// newestNote gives the team's latest task, which is the copy and not the original.
		TeamNote copied = newestNote(teamId, "task");
		assertEquals("复制任务:Paint", copied.title);
		assertEquals("<p>walls</p>", copied.content);
	}

	@Test
	public void taskIsCopiedIntoAnotherTeamWithItsAttachment() throws Exception {
		long home = newUserWithTeam();
		long work = createTeam("Work");
		// The attachment is a real file on external storage, so the copy has something to carry
		// over.
		File plan = new File(Environment.getExternalStorageDirectory(), "plan.txt");
		Files.write(plan.toPath(), "the plan".getBytes());
		TeamNote task = TeamNote.newTask(home);
		task.atts.add(TeamAttachment.newAtt(plan.getPath()));
		long taskId = saveNote(task, "Paint", "<p>walls</p>", TeamSettings.getInstance().userId);
		ActivityController<TeamTaskEditAct> c = copy(home, taskId, work);
		// The editor shows one attachment row, taken from the original task.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.team_taskedit_attslayout)).getChildCount());

		TeamNote copied = newestNote(work, "task");
		assertEquals("复制任务:Paint", copied.title);
		assertEquals("plan.txt", copied.atts.get(0).name);
		// The home team's newest task is still the original, so the copy went only to the other
		// team.
		assertEquals(taskId, newestNote(home, "task").noteId);
	}
}
