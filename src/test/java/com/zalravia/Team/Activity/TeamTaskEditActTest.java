/*
 * Tests the task editor for a new task and for one opened from its view. Saving needs at least one
 * member, and picking an expiry date sets the reminder one hour earlier. Edited text is saved back
 * as HTML paragraphs, and the reminder buttons show what is stored. Dialogs opened by the buttons
 * are answered through the latest shown dialog, and saved tasks are read back with newestNote or
 * fetchNote.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TeamTaskEditActTest extends TeamTestCase {

	@Test
	public void newTaskIsSavedWithItsMembersExpiryAndTheReminderShown() {
		long teamId = newUserWithTeam();
		long me = TeamSettings.getInstance().userId;
		ActivityController<TeamTaskEditAct> c = openEditor(TeamTaskEditAct.class, "note", TeamNote.newTask(teamId), teamId);
		TeamTaskEditAct ed = c.get();
		((EditText) ed.findViewById(R.id.team_taskedit_title)).setText("Ship");
		// Saving with a title but no members is refused with alert_savetask_member_empty.
		select(ed, R.id.team_menu_taskedit_save);
		assertEquals(ed.getString(R.string.alert_savetask_member_empty), alertShown());

		ed.findViewById(R.id.team_taskedit_members_layout).performClick();
		pickAllMembers(c);
		// Picking all members of this team gives a single tile, so the team holds just the
		// logged-in user.
		assertEquals(1, ((GridView) ed.findViewById(R.id.team_taskedit_members)).getAdapter().getCount());
		ed.findViewById(R.id.team_taskedit_expires_date).performClick();
		// The day is taken five days ahead in a China-locale calendar and set on the date dialog
		// the expiry button opened.
		Calendar day = Calendar.getInstance(Locale.CHINA);
		day.add(Calendar.DATE, 5);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		pressOk();
		// The reminder button's text is read before saving so it can be compared with the stored
		// reminder.
		String remindShown = ((Button) ed.findViewById(R.id.team_taskedit_remind_date)).getText().toString();
		select(ed, R.id.team_menu_taskedit_save);

		assertEquals(ed.getString(R.string.saveTask_ok), ShadowToast.getTextOfLatestToast());
		TeamNote saved = newestNote(teamId, "task");
		assertEquals("Ship", saved.title);
		assertEquals(me, saved.taskMembers.get(0).userId);
		Calendar expires = Calendar.getInstance(Locale.CHINA);
		// Stored times are in seconds, so they are multiplied by 1000 for milliseconds.
		expires.setTimeInMillis(saved.taskExpires * 1000);
		assertEquals(day.get(Calendar.DAY_OF_YEAR), expires.get(Calendar.DAY_OF_YEAR));
		// With no reminder chosen, the reminder is saved 3600 seconds, one hour, before the
		// expiry.
		assertEquals(saved.taskExpires - 3600, saved.taskRemind);
		assertEquals(remindShown, TeamUtils.formatTimeToDay(saved.taskRemind * 1000));
	}

	@Test
	public void taskOpenedFromItsViewIsEditedAndSaved() {
		long teamId = newUserWithTeam();
		long me = TeamSettings.getInstance().userId;
		long taskId = saveNote(TeamNote.newTask(teamId), "Paint", "<p>walls</p><p>and doors</p>", me);
		TeamTaskViewAct view = openTaskView(teamId, taskId);
		select(view, R.id.team_menu_noteview_edit);
		TeamTaskEditAct ed = startNext(view, TeamTaskEditAct.class);
		EditText content = (EditText) ed.findViewById(R.id.team_taskedit_content);
		// The editor shows the HTML content as plain text, one line per paragraph.
		assertEquals("walls\nand doors", content.getText().toString());
		((EditText) ed.findViewById(R.id.team_taskedit_title)).setText("Paint twice");
		content.append("\nand fences");
		select(ed, R.id.team_menu_taskedit_save);

		assertEquals(ed.getString(R.string.saveTask_ok), ShadowToast.getTextOfLatestToast());
		TeamNote saved = fetchNote(teamId, taskId);
		assertEquals("Paint twice", saved.title);
		// On save each line becomes a <p> paragraph again and its spaces become &nbsp;, so the
		// appended line is a third paragraph.
		assertEquals("<p>walls</p><p>and&nbsp;doors</p><p>and&nbsp;fences</p>", saved.content);
		assertEquals(me, saved.taskMembers.get(0).userId);
	}

	@Test
	public void reminderButtonsShowTheReminderSavedAfterTheExpiryDateIsSet() throws Exception {
		long teamId = newUserWithTeam();
		ActivityController<TeamTaskEditAct> c = openEditor(TeamTaskEditAct.class, "note", TeamNote.newTask(teamId), teamId);
		TeamTaskEditAct ed = c.get();
		ed.findViewById(R.id.team_taskedit_members_layout).performClick();
		pickAllMembers(c);
		// The reminder time is set before any expiry date is picked.
		ed.findViewById(R.id.team_taskedit_remind_time).performClick();
		// half an hour off the minute of the expiry, which was made just now
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, (Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60);
		pressOk();
		Thread.sleep(600); // the date picker ignores a call within 500 ms of the time picker
		// OK on the date dialog, left unchanged, sets the expiry; the reminder buttons must then
		// show the reminder that gets saved.
		ed.findViewById(R.id.team_taskedit_expires_date).performClick();
		pressOk();
		String shown = ((Button) ed.findViewById(R.id.team_taskedit_remind_date)).getText() + " "
				+ ((Button) ed.findViewById(R.id.team_taskedit_remind_time)).getText();
		select(ed, R.id.team_menu_taskedit_save);

		long remind = newestNote(teamId, "task").taskRemind * 1000;
		// The reminder's date and time are compared as the screen formats them, joined by one
		// space as the test read them.
		assertEquals(TeamUtils.formatTimeToDay(remind) + " " + TeamUtils.formatTimeToTime(remind), shown);
	}
}
