/*
 * Runs the rich-text note editor with a test playing the page's side: a test calls the bridge
 * object that the editor registered as "webHandle", and the editor's replies are read back as the
 * last URL the WebView loaded. A save takes two steps. The editor first sends getAll('save'), and
 * nothing is stored until the test answers through pageGives. Stored notes are then read back with
 * newestNote or the reply cache. The tests cover a note, a task with members, expiry and reminder,
 * a reply with mentions, a switch to and from the plain editor, and a scroll request made off the
 * main thread.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Under Robolectric the page runs no script, so the tests call the bridge as noteview4.html does
 * and read the script the editor hands to the page.
 */
public class TeamNoteWebEditActTest extends TeamTestCase {

	/**
	 * Both the bridge lookup and the script reading find the editor's WebView by this id.
	 */
	private static WebView webView(TeamNoteWebEditAct web) {
		return (WebView) web.findViewById(R.id.team_notewebedit_webview);
	}

	/** What the page would call: webHandle.callJavaGetAll with its title and content. */
	private static void pageGives(TeamNoteWebEditAct web, String content, String type) {
		// The JSON is built by plain concatenation with an empty title, so content must not hold
		// an unescaped double quote or backslash. The type decides what the editor does with the
		// answer: "save" stores the note, and "check" tests whether the plain editor can take the
		// content.
		page(web).callJavaGetAll("{\"title\":\"\",\"content\":\"" + content + "\"}", type);
		waitForActions();
	}

	private static TeamNoteWebEditAct.JSInterface page(TeamNoteWebEditAct web) {
		// The cast fails at once if the editor registers any other type under "webHandle".
		return (TeamNoteWebEditAct.JSInterface) shadowOf(webView(web)).getJavascriptInterface("webHandle");
	}

	private static String script(TeamNoteWebEditAct web) {
		// The editor calls the page through loadUrl("javascript:..."), so this gives the latest
		// command sent, or the asset page before any command.
		return shadowOf(webView(web)).getLastLoadedUrl();
	}

	@Test
	public void richNoteIsWrittenWithTheToolsAndSaved() {
		long teamId = newUserWithTeam();
		TeamNoteWebEditAct web = openEditor(TeamNoteWebEditAct.class, "note", TeamNote.newNote(teamId), teamId).get();
		// Before the page has asked for anything, the only load is the editor's own asset page.
		assertEquals("file:///android_asset/noteview4.html", script(web));

		// The page asks the editor to edit text, and the editor shows its native edit box filled
		// with that text.
		page(web).callJavaEditText("old words");
		waitForActions();
		EditText box = (EditText) web.findViewById(R.id.team_notewebedit_edittext);
		assertEquals("old words", box.getText().toString());
		box.setText("new words");
		web.findViewById(R.id.team_notewebedit_ok).performClick();
		// OK sends the box's text back as JSON inside a single-quoted script string, escaping the
		// inner quotes. It also hides the edit layout, which the next assertion checks.
		assertEquals("javascript:setCurrentValue('{\\\"value\\\":\\\"new words\\\"}')", script(web));
		assertEquals(View.GONE, web.findViewById(R.id.team_notewebedit_editlayout).getVisibility());
		web.findViewById(R.id.team_notewebedit_checkbox).performClick();
		assertEquals("javascript:insertTodo()", script(web));
		// Two tries at a 3-column table. With "0" rows the editor shows an error toast and sends
		// nothing. With "2" rows it sends insertTable, so the last script holds rows 2 and cols 3.
		for (String rows : new String[] { "0", "2" }) {
			web.findViewById(R.id.team_notewebedit_table).performClick();
			AlertDialog table = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) table.findViewById(R.id.dialog_insertable_row)).setText(rows);
			((EditText) table.findViewById(R.id.dialog_insertable_col)).setText("3");
			pressOk();
		}
		// The error toast is still the latest one, so the valid table of 2 by 3 raised no toast of
		// its own.
		assertEquals(web.getString(R.string.alert_inserttable_error), ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:insertTable('{\\\"rows\\\":2,\\\"cols\\\":3}')", script(web));
		EditText title = (EditText) web.findViewById(R.id.team_notewebedit_title);
		// With the title focused, the current time goes into the title field, wrapped in 【 】, and
		// is not sent to the page.
		title.requestFocus();
		web.findViewById(R.id.team_notewebedit_inertcurrenttime).performClick();
		assertTrue(title.getText().toString().matches("【.+】"));

		title.setText("Rich");
		select(web, R.id.teammenu_teamwebedit_save);
		assertEquals("javascript:getAll('save')", script(web));
		pageGives(web, "<p><b>bold</b> words</p>", "save");
		assertEquals(web.getString(R.string.savenote_ok), ShadowToast.getTextOfLatestToast());
		// After a successful save the editor shows its toast and finishes.
		assertTrue(web.isFinishing());
		TeamNote saved = newestNote(teamId, "note");
		assertEquals("Rich", saved.title);
		assertTrue(saved.content, saved.content.contains("<p><b>bold</b> words</p>"));
	}

	@Test
	public void richTaskIsSavedWithItsMembersExpiryAndReminder() throws Exception {
		long teamId = newUserWithTeam();
		long me = TeamSettings.getInstance().userId;
		ActivityController<TeamNoteWebEditAct> c = openEditor(TeamNoteWebEditAct.class, "note", TeamNote.newTask(teamId), teamId);
		TeamNoteWebEditAct web = c.get();
		// A task with no members is refused with an alert before it is stored.
		pageGives(web, "<p>go</p>", "save");
		assertEquals(web.getString(R.string.alert_savetask_member_empty), alertShown());

		page(web).callJavaClickTaskMembers();
		waitForActions();
		pickAllMembers(c);
		// After the pick, the editor sends the chosen members to the page as a JSON array, with
		// the current user first.
		assertTrue(script(web).startsWith("javascript:setTaskMembers('[{\\\"userId\\\":" + me));
		page(web).callJavaClickExpireDate();
		waitForActions();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar last = Calendar.getInstance(Locale.CHINA);
		// The date picker caps its range at a fixed last day, which is read back here through
		// getMaxDate.
		last.setTimeInMillis(date.getDatePicker().getMaxDate());
		assertEquals("2030-12-31", String.format("%tF", last));
		Calendar day = Calendar.getInstance(Locale.CHINA);
		// The expiry picked is five days from today.
		day.add(Calendar.DATE, 5);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		pressOk();
		assertTrue(script(web).startsWith("javascript:setTaskExpires("));
		Thread.sleep(600);
		page(web).callJavaClickRemindTime();
		waitForActions();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picked reminder time, 9:30, must come back as "09:30" after the save.
		time.updateTime(9, 30);
		pressOk();
		assertTrue(script(web).startsWith("javascript:setTaskRemind("));
		pageGives(web, "<p>go</p>", "save");

		assertEquals(web.getString(R.string.saveTask_ok), ShadowToast.getTextOfLatestToast());
		TeamNote saved = newestNote(teamId, "task");
		assertEquals(me, saved.taskMembers.get(0).userId);
		Calendar expires = Calendar.getInstance(Locale.CHINA);
		// taskExpires and taskRemind are stored in seconds, so they are multiplied by 1000 before
		// being read as milliseconds.
		expires.setTimeInMillis(saved.taskExpires * 1000);
		assertEquals(day.get(Calendar.DAY_OF_YEAR), expires.get(Calendar.DAY_OF_YEAR));
		assertEquals("09:30", String.format("%tR", saved.taskRemind * 1000));
	}

	@Test
	public void richReplyMentionsThePickedMembers() {
		// The note of the plain reply editor has the replied-to task in its replyId.
		TeamNoteEditAct plain = replyToANewTask().get();
		long me = TeamSettings.getInstance().userId, taskId = ((TeamNote) plain.getIntent().getSerializableExtra("note")).replyId;
		((EditText) plain.findViewById(R.id.team_noteedit_plaintext_content)).setText("hi");
		// On the switch to the rich editor, the plain text "hi" is handed on as the HTML paragraph
		// "<p>hi</p>".
		plain.findViewById(R.id.team_noteedit_plaintext_towebedit).performClick();
		ActivityController<TeamNoteWebEditAct> c = buildNext(plain, TeamNoteWebEditAct.class);
		TeamNoteWebEditAct web = c.get();
		assertEquals(web.getString(R.string.actionbar_title_reply, "Paint"), web.getSupportActionBar().getTitle());
		assertEquals("<p>hi</p>", ((TeamNote) web.getIntent().getSerializableExtra("note")).content);

		// The @ menu opens the member picker. Picked members appear as "@name " in the editor's
		// own text view, not in the page.
		select(web, R.id.team_menu_teamwebedit_at);
		pickAllMembers(c);
		assertEquals("@Ann ", ((TextView) web.findViewById(R.id.team_notewebedit_atsview)).getText().toString());
		pageGives(web, "<p>hi <i>all</i></p>", "save");

		assertEquals(web.getString(R.string.replynote_ok), ShadowToast.getTextOfLatestToast());
		TeamNote reply = TeamCacheUtils.getNoteReplys(taskId).get(0);
		assertTrue(reply.content, reply.content.contains("<p>hi <i>all</i></p>"));
		// formatAtsToIds ends each mentioned id with ";", so the one mention of the user gives me
		// + ";".
		assertEquals(me + ";", reply.formatAtsToIds());
	}

	@Test
	public void switchingBetweenPlainAndRichEditorKeepsTheContent() {
		long teamId = newUserWithTeam();
		// The task content holds a "<" and a newline, to show how both survive the round trip.
		TeamTaskEditAct plain = openEditor(TeamTaskEditAct.class, "note", TeamNote.newTask(teamId), teamId).get();
		((EditText) plain.findViewById(R.id.team_taskedit_title)).setText("Ship");
		((EditText) plain.findViewById(R.id.team_taskedit_content)).setText("a<b\nc");
		// The switch shows a toast, finishes the plain editor and hands the content on as HTML.
		// For "a<b\nc" the "<" is escaped and each line becomes one paragraph, as the next
		// assertion shows.
		plain.findViewById(R.id.team_taskedit_towebedit).performClick();
		assertEquals(plain.getString(R.string.alert_towebedit), ShadowToast.getTextOfLatestToast());
		assertTrue(plain.isFinishing());
		TeamNoteWebEditAct web = startNext(plain, TeamNoteWebEditAct.class);
		String content = ((TeamNote) web.getIntent().getSerializableExtra("note")).content;
		assertEquals("<p>a&lt;b</p><p>c</p>", content);

		// Bold markup has no plain form, so "check" raises an alert. The unchanged paragraphs are
		// taken back and restored to "a<b\nc" in the plain task editor.
		pageGives(web, "<p><b>c</b></p>", "check");
		assertEquals(web.getString(R.string.alert_cant_open_simpleedit), alertShown());
		pageGives(web, content, "check");
		TeamTaskEditAct back = startNext(web, TeamTaskEditAct.class);
		assertEquals("Ship", ((EditText) back.findViewById(R.id.team_taskedit_title)).getText().toString());
		assertEquals("a<b\nc", ((EditText) back.findViewById(R.id.team_taskedit_content)).getText().toString());
	}

	/** The page calls the bridge on a thread of its own. */
	@Test
	public void pageScrollIsDoneOnTheMainThread() throws Exception {
		long teamId = newUserWithTeam();
		TeamNoteWebEditAct web = openEditor(TeamNoteWebEditAct.class, "note", TeamNote.newNote(teamId), teamId).get();
		View root = web.findViewById(R.id.team_notewebedit_viewlayout);
		// The larger minimum height gives the outer layout room to scroll.
		webView(web).setMinimumHeight(2000); // a long page
		waitForActions();
		// The one-slot array lets the listener lambda record the thread that delivered the scroll.
		Thread[] scrolledOn = new Thread[1];
		root.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolledOn[0] = Thread.currentThread());
		// The bridge is called on a thread of its own. The scroll must still reach the view on the
		// main looper's thread, which is what the first assertion checks.
		Thread bridge = new Thread(() -> page(web).callJavaScrollTo("40"));
		bridge.start();
		bridge.join();
		waitForActions();
		assertEquals(Looper.getMainLooper().getThread(), scrolledOn[0]);
		// The title sits above the web view inside the scrolled layout, so a page offset of 40
		// becomes a scroll of 40 plus the title's height.
		assertEquals(40 + web.findViewById(R.id.team_notewebedit_title).getHeight(), root.getScrollY());
	}
}
