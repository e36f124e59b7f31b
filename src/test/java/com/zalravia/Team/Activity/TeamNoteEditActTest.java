/*
 * Tests the note editors. It covers saving a new note as HTML, editing it, replying to a task with
 * @mentions, and the edit lock. Attachments are also tested: missing, empty, oversized and too
 * many files. Files are made in external storage with set lengths, and gallery and camera results
 * are fed back through the shadow activity after the matching intent is made resolvable. Saves run
 * as actions, so each save click is followed by waitForActions before toasts or stored notes are
 * read.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamAttUtils;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TeamNoteEditActTest extends TeamTestCase {

	/**
	 * Sets the text of an EditText found by id on the given screen.
	 */
	private static void set(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/**
	 * Calls onKeyDown directly with a back key-down event. This reaches the editor's own back
	 * handling without dispatching the full key event.
	 */
	private static void back(Activity act) {
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Makes a file of the given size in external storage with RandomAccessFile.setLength. The size
	 * alone drives the size checks, so the bytes are never written.
	 */
	private static File write(String name, long size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
		return f;
	}

	@Test
	public void newNoteIsSavedWithThePlaceholderTitleThenEdited() {
		long teamId = newUserWithTeam();
		TeamNoteEditAct ed = openEditor(TeamNoteEditAct.class, "note", TeamNote.newNote(teamId), teamId).get();
		set(ed, R.id.team_noteedit_plaintext_content, "buy milk\nand <bread> & tea");
		ed.findViewById(R.id.team_noteedit_plaintext_save).performClick();
		waitForActions();

		assertEquals(ed.getString(R.string.savenote_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(ed.isFinishing());
		TeamNote saved = newestNote(teamId, "note");
		// A note saved with no title typed gets this fixed placeholder as its title.
		assertEquals("未命名", saved.title);
		// Each line becomes a <p> paragraph, spaces become &nbsp;, and <, > and & are escaped. For
		// example, "buy milk" becomes "<p>buy&nbsp;milk</p>".
		assertEquals("<p>buy&nbsp;milk</p><p>and&nbsp;&lt;bread&gt;&nbsp;&amp;&nbsp;tea</p>", saved.content);

		// An existing note is opened by its id under "NoteForEdit", while a new note is passed
		// whole under "note".
		TeamNoteEditAct edit = openEditor(TeamNoteEditAct.class, "NoteForEdit", saved.noteId, teamId).get();
		set(edit, R.id.team_noteedit_plaintext_title, "Shopping");
		edit.findViewById(R.id.team_noteedit_plaintext_save).performClick();
		waitForActions();
		assertEquals(edit.getString(R.string.savenote_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("Shopping", fetchNote(teamId, saved.noteId).title);
	}

	@Test
	public void replyToATaskMentionsThePickedMembers() {
		ActivityController<TeamNoteEditAct> c = replyToANewTask();
		TeamNoteEditAct ed = c.get();
		// The reply's target task id is read back from the TeamNote the editor was started with.
		long me = TeamSettings.getInstance().userId, taskId = ((TeamNote) ed.getIntent().getSerializableExtra("note")).replyId;
		assertEquals(ed.getString(R.string.actionbar_title_reply, "Paint"),
				((TextView) ed.findViewById(R.id.team_noteedit_actionbartitle)).getText().toString());

		ed.findViewById(R.id.team_noteedit_plaintext_save).performClick();
		// An empty reply is rejected with a toast before anything is sent.
		assertEquals(ed.getString(R.string.alert_reply_isempty), ShadowToast.getTextOfLatestToast());
		ed.findViewById(R.id.team_noteedit_plaintext_at).performClick();
		pickAllMembers(c);
		// The user is the team's only member, so picking all members gives a single mention.
		assertEquals("@Ann ", ((TextView) ed.findViewById(R.id.team_noteedit_plaintext_atsview)).getText().toString());
		set(ed, R.id.team_noteedit_plaintext_content, "done");
		ed.findViewById(R.id.team_noteedit_plaintext_save).performClick();
		waitForActions();

		assertEquals(ed.getString(R.string.replynote_ok), ShadowToast.getTextOfLatestToast());
		TeamNote reply = TeamCacheUtils.getNoteReplys(taskId).get(0);
		assertEquals("<p>done</p>", reply.content);
		// The mention is stored as the user's id followed by ";".
		assertEquals(me + ";", reply.formatAtsToIds());
	}

	@Test
	public void openingANoteLocksItUntilTheEditorIsLeft() {
		long teamId = newUserWithTeam();
		String owner = TeamSettings.getInstance().mobile;
		// The owner's name is set to "Ann" so the lock message seen by another member can name
		// them.
		TNAction.runAction(TeamActionType.SetUserInfo, "Ann", TeamSettings.getInstance().userId);
		long noteId = saveNote(TeamNote.newNote(teamId), "Rules", "<p>be kind</p>");
		// The note is fetched first so it is cached before the editor opens it.
		fetchNote(teamId, noteId);
		TeamNoteEditAct ed = openEditor(TeamNoteEditAct.class, "NoteForEdit", noteId, teamId).get();
		assertEquals("be kind", ((EditText) ed.findViewById(R.id.team_noteedit_plaintext_content)).getText().toString());
		// Opening a note for edit locks it on the server with status "editing".
		assertEquals("editing", fetchNote(teamId, noteId).status);

		joinNewMember(teamId);
		TeamNoteEditAct other = openEditor(TeamNoteEditAct.class, "NoteForEdit", noteId, teamId).get();
		// A second member opening the locked note gets a status alert naming the owner, and
		// confirming it closes that editor.
		assertEquals(other.getString(R.string.team_noteview_statusinfo, "Ann"), alertShown());
		pressOk();
		assertTrue(other.isFinishing());

		// The owner logs back in before leaving the editor, so the unlock on exit is done as the
		// user who holds the lock.
		logIn(owner, "pw");
		back(ed);
		assertEquals(ed.getString(R.string.alert_editnote_cancel), alertShown());
		pressOk();
		assertTrue(ed.isFinishing());
		// Confirming the cancel prompt releases the lock and returns the note to "normal".
		assertEquals("normal", fetchNote(teamId, noteId).status);

		// A new note with nothing typed closes on back without a prompt.
		TeamNoteEditAct empty = openEditor(TeamNoteEditAct.class, "note", TeamNote.newNote(teamId), teamId).get();
		back(empty);
		assertTrue(empty.isFinishing());
	}

	@Test
	public void aMissingAttachmentFailsTheSaveAndIsUploadedOnceItIsBack() throws Exception {
		long teamId = newUserWithTeam();
		TeamNoteEditAct ed = openEditor(TeamNoteEditAct.class, "note", TeamNote.newNote(teamId), teamId).get();
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		// Without a resolver for the gallery intent the photo button shows an alert instead.
		// Adding one lets the pick go through.
		shadowOf(ed.getPackageManager()).addResolveInfoForIntent(gallery, new ResolveInfo());
		File photo = write("photo.png", 2000);
		ed.findViewById(R.id.team_noteedit_plaintext_photo).performClick();
		shadowOf(ed).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The file is deleted after it is attached but before the save, so the save meets a
		// missing file.
		photo.delete();
		ed.findViewById(R.id.team_noteedit_plaintext_save).performClick();
		waitForActions();
		assertEquals(ed.getString(R.string.alert_action_failed, ed.getString(R.string.errorMsg_UploadFile_FileMissing)),
				ShadowToast.getTextOfLatestToast());
		// No log appears under "doUploadFile", so the missing file is caught before any upload
		// starts.
		assertTrue(ShadowLog.getLogsForTag("doUploadFile").isEmpty());

		// Putting the file back at the same path lets the same attachment upload on the next save.
		write("photo.png", 2000);
		ed.findViewById(R.id.team_noteedit_plaintext_save).performClick();
		waitForActions();
		assertEquals(ed.getString(R.string.savenote_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("photo.png", newestNote(teamId, "note").atts.get(0).name);
	}

	@Test
	public void attachmentsAreCheckedShownAndRemovedBeforeTheSave() throws Exception {
		long teamId = newUserWithTeam();
		ActivityController<TeamNoteEditAct> c = openEditor(TeamNoteEditAct.class, "note", TeamNote.newNote(teamId), teamId);
		TeamNoteEditAct ed = c.get();
		ViewGroup thumbs = (ViewGroup) ed.findViewById(R.id.team_noteedit_plaintext_attslayout);
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ed.findViewById(R.id.team_noteedit_plaintext_photo).performClick();
		// The gallery intent has no resolver yet, so the photo button reports that no image picker
		// is there.
		assertEquals(ed.getString(R.string.alert_noteedit_noimage), alertShown());

		shadowOf(ed.getPackageManager()).addResolveInfoForIntent(gallery, new ResolveInfo());
		// Sizes traced: 0 bytes gives the empty alert, 20 × 1024 × 1024 + 1 = 20,971,521 bytes is
		// one byte over 20 MiB and gives the too-big alert, and 2000 bytes is accepted. Only the
		// last file, 2.png, is left in cat.
		long[] sizes = { 0, 20 * 1024 * 1024 + 1, 2000 };
		int[] alerts = { R.string.alert_att_isempty, R.string.alert_att_toobig };
		File cat = null;
		for (int k = 0; k < 3; k++) {
			cat = write(k + ".png", sizes[k]);
			ed.findViewById(R.id.team_noteedit_plaintext_photo).performClick();
			shadowOf(ed).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cat)));
			if (k < 2)
				assertEquals(ed.getString(alerts[k]), alertShown());
		}
		shadowOf(ed.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
		ed.findViewById(R.id.team_noteedit_plaintext_camera).performClick();
		Intent camera = shadowOf(ed).getNextStartedActivityForResult().intent;
		// The camera is told where to write through EXTRA_OUTPUT. The file path is read from that
		// Uri's DATA column, and 3000 bytes are written there as the photo.
		Cursor shot = ed.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
		shot.moveToFirst();
		File taken = new File(shot.getString(shot.getColumnIndex(MediaStore.Images.Media.DATA)));
		taken.getParentFile().mkdirs();
		Files.write(taken.toPath(), new byte[3000]);
		shadowOf(ed).receiveResult(camera, Activity.RESULT_OK, null);
		// The thumbnail count is checked only after a pause and resume: one gallery photo plus one
		// camera photo gives two.
		c.pause().resume();
		assertEquals(2, thumbs.getChildCount());

		// The view intent has to match the Uri and MIME type the editor works out, or it would not
		// resolve.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(cat), TeamAttUtils.getMimeType(TeamAttUtils.getAttType(cat.getName()), cat.getPath()));
		shadowOf(ed.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
		// A click on a thumbnail opens its context menu, and the item is then chosen by calling
		// onContextItemSelected. Thumbnail 0 is the gallery file.
		thumbs.getChildAt(0).performClick();
		ed.onContextItemSelected(new RoboMenuItem(R.id.team_attmenu_view));
		assertEquals(Uri.fromFile(cat), shadowOf(ed).getNextStartedActivity().getData());
		thumbs.getChildAt(0).performClick();
		// Deleting thumbnail 0 leaves only the camera photo, which is the one attachment saved.
		ed.onContextItemSelected(new RoboMenuItem(R.id.team_attmenu_delete));
		assertEquals(1, thumbs.getChildCount());

		EditText content = (EditText) ed.findViewById(R.id.team_noteedit_plaintext_content);
		content.requestFocus();
		ed.findViewById(R.id.team_noteedit_plaintext_insertcurrenttime).performClick();
		// Insert-current-time puts the time inside 【 】 brackets into the focused content field.
		assertTrue(content.getText().toString().matches("【.+】"));
		ed.findViewById(R.id.team_noteedit_plaintext_save).performClick();
		waitForActions();
		TeamNote saved = newestNote(teamId, "note");
		assertEquals(1, saved.atts.size());
		assertEquals(taken.getName(), saved.atts.get(0).name);
		// substring(3, ...) skips the leading "<p>" (three characters) and stops before "</p>", so
		// the decoded first paragraph must equal the typed text.
		assertEquals(content.getText().toString(), TeamNoteUtils.decodeHtml(saved.content.substring(3, saved.content.indexOf("</p>"))));

		TeamNoteEditAct full = openEditor(TeamNoteEditAct.class, "note", TeamNote.newNote(teamId), teamId).get();
		// The loop runs 202 times, adding the same accepted file until the editor refuses with the
		// too-many alert.
		for (int k = 0; k <= 201; k++) {
			full.findViewById(R.id.team_noteedit_plaintext_photo).performClick();
			shadowOf(full).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cat)));
		}
		assertEquals(full.getString(R.string.alert_att_toomuch), alertShown());
	}

	/** Android goes from an onCreate that finished straight on to onDestroy. */
	@Test
	public void editorsOpenedWithoutANoteClose() {
		long teamId = newUserWithTeam();
		for (Class<? extends Activity> editor : Arrays.asList(TeamNoteEditAct.class, TeamNoteWebEditAct.class, TeamTaskEditAct.class)) {
			// Each editor gets only a team id with no note, and must finish during onCreate.
			// destroy is called straight after create, as the javadoc above describes.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(editor, new Intent().putExtra("Current_TeamId", teamId)).create();
			assertTrue(c.get().isFinishing());
			c.destroy();
		}
	}
}
