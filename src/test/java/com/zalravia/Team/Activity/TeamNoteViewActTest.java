/*
 * Tests the note viewer. It shows a note and its replies in a WebView, and its menu can edit,
 * copy, show history, share to WeChat, unlock and delete. Attachments are downloaded, then opened,
 * sent or saved. Two tests cover reading a note from cache when storage is low and when one
 * attachment element fails to parse. The @Before method mounts the SD card, logs in, creates a
 * team, loads its members and saves one note, whose ids every test uses. view() opens the viewer
 * the way the notes list does and waits for its load actions.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class TeamNoteViewActTest extends TeamTestCase {
	private long teamId;
	private long noteId;

	@Before
	public void aNote() {
		mountSdcard();
		loginNewUser("pw");
		teamId = createTeam("Crew");
		// The member list is loaded before the note is saved, since the viewer and lock checks
		// look up members.
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
		noteId = saveNote(TeamNote.newNote(teamId), "Minutes", "<p>We met</p>");
	}

	/** The viewer as the notes list opens it. */
	private TeamNoteViewAct view() {
		// Passes the note id and team id, the two extras the viewer is opened with.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TeamNoteViewAct.class)
				.putExtra("noteId", noteId).putExtra("Current_TeamId", teamId);
		TeamNoteViewAct act = Robolectric.buildActivity(TeamNoteViewAct.class, i).setup().get();
		waitForActions();
		return act;
	}

	@Test
	public void showsTheNoteWithItsRepliesAndStartsAReply() {
		saveNote(TeamNote.newReplyNote(teamId, noteId), "", "<p>Agreed</p>");
		TeamNoteViewAct act = view();
		assertEquals("Minutes", act.getSupportActionBar().getTitle());
		WebView web = (WebView) act.findViewById(R.id.team_noteview_webview);
		// The page-finished callback is raised by hand with the asset page. The viewer then pushes
		// the replies into the page through a javascript: URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/noteview4.html");
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("javascript:setReplys(") && page.contains("Agreed"));

		act.findViewById(R.id.team_noteview_reply).performClick();
		// The reply editor gets a new "note"-type TeamNote whose replyId is this note, and a
		// "Reply: " title.
		Intent editor = nextIntent(act, TeamNoteEditAct.class);
		TeamNote reply = (TeamNote) editor.getSerializableExtra("note");
		assertEquals(noteId, reply.replyId);
		assertEquals("note", reply.type);
		assertEquals("Reply: Minutes", editor.getStringExtra("title"));
	}

	@Test
	public void menuEditsCopiesShowsHistoryAndSharesToWeChat() {
		TeamNoteViewAct act = view();
		select(act, R.id.team_menu_noteview_edit);
		assertEquals(noteId, nextIntent(act, TeamNoteEditAct.class).getLongExtra("NoteForEdit", 0));
		select(act, R.id.team_menu_noteview_copy);
		nextIntent(act, TeamCopyNoteAct.class);
		select(act, R.id.team_menu_noteview_news);
		assertEquals("note", nextIntent(act, TeamNoteNewsAct.class).getStringExtra("noteType"));

		// The app is registered with the WeChat API first, which the share needs.
		WXAPIFactory.createWXAPI(act, TeamWXManager.APP_ID, true).registerApp(TeamWXManager.APP_ID);
		select(act, R.id.team_menu_noteview_wx);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentReqs.lastElement().req;
		assertEquals("Minutes", sent.message.title);
		// The shared message carries the team id, note id and note type as JSON in extInfo, so the
		// note can be found when the share is opened.
		assertEquals("{\"teamId\":\"" + teamId + "\",\"noteId\":\"" + noteId + "\",\"nType\":\"note\"}",
				((WXAppExtendObject) sent.message.mediaObject).extInfo);
	}

	@Test
	public void releasesMyLockAndDeletes() {
		// The current user locks the note, so the viewer shows the status bar with an unlock
		// button.
		TNAction.runAction(TeamActionType.LockNote, teamId, noteId, "lock");
		TeamNoteViewAct act = view();
		assertEquals(View.VISIBLE, act.findViewById(R.id.team_noteview_status).getVisibility());
		act.findViewById(R.id.team_noteview_unlock).performClick();
		waitForActions();
		assertEquals(View.GONE, act.findViewById(R.id.team_noteview_status).getVisibility());

		select(act, R.id.team_menu_noteview_delete);
		// Delete asks first. Confirming it removes the note on the server and closes the viewer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForActions();
		assertTrue(act.isFinishing());
		// Fetching the note afterwards returns NoteNotExist as the first output.
		assertEquals(TeamErrorCode.NoteNotExist, TNAction.runAction(TeamActionType.NetGetNote, teamId, noteId).outputs.get(0));
	}

	@Test
	public void downloadsAnAttachmentThenOpensSavesAndSendsIt() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
		Files.write(file.toPath(), "the plan".getBytes());
		TeamNote note = TeamNote.newNote(teamId);
		// The attachment is made from a real file so it carries an md5 for the local path and for
		// the page's JSON.
		TeamAttachment att = TeamAttachment.newAtt(file.getPath());
		note.atts.add(att);
		noteId = saveNote(note, "With a file", "<p>see the file</p>");
		String local = TeamNoteUtils.getAttPath(teamId, att.md5, att.name);
		// The local copy is deleted so the viewer has to download the file before it can open it.
		new File(local).delete();

		// A fake app gets VIEW and SEND filters for text/plain with the DEFAULT category, so the
		// open and send intents for plan.txt resolve.
		ComponentName app = new ComponentName("org.example.files", "org.example.files.Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		for (String action : new String[] { Intent.ACTION_VIEW, Intent.ACTION_SEND }) {
			IntentFilter filter = new IntentFilter(action, "text/plain");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(app, filter);
		}

		TeamNoteViewAct act = view();
		WebView web = (WebView) act.findViewById(R.id.team_noteview_webview);
		// The page calls back into Java through the interface registered as "webHandle". The test
		// calls it directly with the JSON a click would send.
		TeamNoteViewBase.JSInterface page = (TeamNoteViewBase.JSInterface) shadowOf(web).getJavascriptInterface("webHandle");
		String json = "{\"tn-id\":\"" + att.attId + "\",\"tn-md5\":\"" + att.md5 + "\",\"tn-name\":\"plan.txt\",\"state\":\"%s\"}";
		// State "init" means the file is not there yet. The click downloads it, and the page is
		// updated to "normal".
		page.callJavaAttClick(String.format(json, "init"));
		waitForActions();
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("normal"));
		assertEquals("the plan", read(local));

		// State "normal" means the file is on hand, so the click offers a context menu to view,
		// send or save it.
		page.callJavaAttClick(String.format(json, "normal"));
		waitForActions();
		act.onContextItemSelected(new RoboMenuItem(R.id.team_noteview_openatt_menu_view));
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(local)), open.getData());
		act.onContextItemSelected(new RoboMenuItem(R.id.team_noteview_openatt_menu_send));
		Intent send = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent streams a file with the same contents as the download.
		assertEquals("the plan", read(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		act.onContextItemSelected(new RoboMenuItem(R.id.team_noteview_openatt_menu_save));
		// Saving asks first, then copies the file into the Team folder in external storage.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.alert_NoteView_AttSaved), ShadowToast.getTextOfLatestToast());
		assertEquals("the plan", read(Environment.getExternalStorageDirectory() + "/Team/plan.txt"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void readsTheSavedNoteWhenSpaceIsLow() {
		// The note is fetched first so its content is in the local cache.
		fetchNote(teamId, noteId);
		// External storage is shown with 1,048,576 blocks, one of them free. The cached note must
		// still be readable.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1, 1);
		assertEquals("<p>We met</p>", TeamCacheUtils.getNote(noteId, false).content);
	}

	@Test
	public void readsTheNoteWhenOneAttachmentElementDoesNotParse() {
		fetchNote(teamId, noteId);
		// Each element holds the attachment's JSON in its tn-value attribute, and %s is the file
		// name.
		String att = "<tn-media tn-value='{\"tn-id\": \"7\", \"tn-sign\": \"s\", \"tn-size\": 3, \"tn-md5\": \"M\", \"tn-name\": \"%s\"}' ></tn-media>";
		// The first name holds an unescaped double quote, so that element's JSON does not parse.
		// The second element is well formed.
		TeamNoteUtils.saveNoteContentToFile(noteId, teamId, "<p>We met</p>" + String.format(att, "5\" disk.txt") + String.format(att, "plan.txt"));
		TeamNote note = TeamCacheUtils.getNote(noteId, false);
		// The element that does not parse is skipped while the other is kept, so only plan.txt
		// remains.
		assertEquals(1, note.atts.size());
		assertEquals("plan.txt", note.atts.get(0).name);
	}
}
