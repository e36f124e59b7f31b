/*
 * Tests the file picker started from the task editor. It covers walking into and out of folders,
 * attaching a chosen file, backing out with no choice, the up button cancelling, the folder the
 * picker opens in next, and the refusal when external storage is missing. attach runs the picker
 * as a started activity and hands its result back to the paused editor by hand.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TeamFileExplorActTest extends TeamTestCase {

	/** Taps the row that shows the name. */
	private static void tap(TeamFileExplorAct files, String name) {
		// Rows are matched by their text, and an unknown name throws so that a wrong row name
		// fails the test at once.
		ListView list = (ListView) files.findViewById(R.id.fileexplor_list);
		for (int k = 0; k < list.getCount(); k++)
			if (list.getItemAtPosition(k).equals(name)) {
				shadowOf(list).performItemClick(k);
				return;
			}
		throw new AssertionError("no row " + name);
	}

	/** Opens the file picker from the editor and hands back what it ends with. */
	private static void attach(ActivityController<TeamTaskEditAct> c, String... rows) {
		c.get().findViewById(R.id.team_taskedit_file).performClick();
		// The editor is paused while the picker is in front, and resumed only after the result is
		// delivered.
		c.pause();
		TeamFileExplorAct files = startNext(c.get(), TeamFileExplorAct.class);
		for (String row : rows)
			tap(files, row);
		// With no rows to tap, back is pressed so the picker finishes without a file.
		if (rows.length == 0)
			files.onBackPressed();
		assertTrue(files.isFinishing());
		// The picker's result code and intent are passed to the editor by hand, with the picker's
		// own intent as the request.
		shadowOf(c.get()).receiveResult(files.getIntent(), shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		c.resume();
	}

	@Test
	public void fileChosenInStorageIsAttachedToTheTask() throws Exception {
		long teamId = newUserWithTeam();
		File doc = new File(Environment.getExternalStorageDirectory(), "Docs/plan.txt");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), "the plan".getBytes());
		ActivityController<TeamTaskEditAct> c = openEditor(TeamTaskEditAct.class, "note", TeamNote.newTask(teamId), teamId);
		ViewGroup thumbs = (ViewGroup) c.get().findViewById(R.id.team_taskedit_attslayout);

		// Folder rows end in "/". The walk goes into Docs, back up with "..", into Docs again,
		// then picks the file.
		attach(c, "Docs/", "..", "Docs/", "plan.txt");
		assertEquals(1, thumbs.getChildCount());
		// Backing out adds nothing, so there is still one attachment.
		attach(c);
		assertEquals(1, thumbs.getChildCount());
		c.get().findViewById(R.id.team_taskedit_members_layout).performClick();
		pickAllMembers(c);
		select(c.get(), R.id.team_menu_taskedit_save);
		assertEquals("plan.txt", newestNote(teamId, "task").atts.get(0).name);

		c.get().findViewById(R.id.team_taskedit_file).performClick();
		TeamFileExplorAct files = startNext(c.get(), TeamFileExplorAct.class);
		// The picker now shows the storage root, which is the parent of Docs.
		assertEquals(doc.getParentFile().getParent(), ((TextView) files.findViewById(R.id.fileexplor_path)).getText().toString());
		// Home in the action bar cancels the picker.
		files.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(files, 0, android.R.id.home, 0, 0, null));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(files).getResultCode());
		assertTrue(files.isFinishing());

		// With storage removed, the picker closes at once and a toast reports that there is no
		// card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		c.get().findViewById(R.id.team_taskedit_file).performClick();
		assertTrue(startNext(c.get(), TeamFileExplorAct.class).isFinishing());
		assertEquals(c.get().getString(R.string.alert_NoSDCard), ShadowToast.getTextOfLatestToast());
	}
}
