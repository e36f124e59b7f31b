/*
 * Builds the note viewer on top of TeamNoteViewBase. onCreate registers the NetGetNote responder
 * and lets initView set up the page and the shared responders. configView runs on each resume,
 * takes the cached note, updates the lock banner and writes the note into the page. Menu items and
 * buttons hand off to the base's edit, delete, lock and history helpers, or start the copy, reply
 * and TeamWXManager share paths.
 */
package com.zalravia.Team.Activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.ActivityUtils.TeamWebUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.R;

/**
 * Shows a note with its replies; viewType "reply" scrolls to the replies. The counterpart of
 * TeamTaskViewAct, without the task status.
 */
public class TeamNoteViewAct extends TeamNoteViewBase implements View.OnClickListener {
	private TeamNote mNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);

		// Only NetGetNote is registered here; initView adds the reply, download, delete and lock
		// responders that both viewers use.
		TNAction.regResponder(TeamActionType.NetGetNote, this, "respondNetGetNote");
		initView(savedInstanceState, R.layout.team_noteview, R.id.team_noteview_webview, R.id.team_noteview_attmenu, R.id.team_noteview_avatarmenu);
		findViewById(R.id.team_noteview_reply).setOnClickListener(this);
		findViewById(R.id.team_noteview_status).setOnClickListener(this);
		findViewById(R.id.team_noteview_unlock).setOnClickListener(this);
	}

	@Override
	protected void configView() {
		// updateNote starts the NetGetNote fetch on a fresh create, or while the content is
		// missing and no getNote request for this note is already under way.
		mNote = updateNote(TeamActionType.NetGetNote, "getNote");
		showLockStatus(R.id.team_noteview_status, R.id.team_noteview_statusinfo_text, R.id.team_noteview_unlock, R.string.team_noteview_statusinfo);

		// Writes the cached note into the page on every resume. onPageFinished in the base writes
		// it again once the page has loaded.
		TeamWebUtils.setWebViewContent(mWebView, mNote, "view", TeamUiUtils.getLanguage(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.team_noteview_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.team_menu_noteview_edit:
			// TeamNoteEditAct is passed as the plain editor; editNote picks the rich editor
			// instead when the content or attachments need it.
			editNote(R.string.alert_NoteEdit_NotComplete, R.string.team_noteview_statusinfo, "TeamNoteEditAct");
			break;
		case R.id.team_menu_noteview_copy:
			runActivity("TeamCopyNoteAct", null);
			break;
		case R.id.team_menu_noteview_delete:
			deleteNote();
			break;
		case R.id.team_menu_noteview_news:
			showNoteNews();
			break;
		case R.id.team_menu_noteview_wx:
			// The share reads the title and summary, so a note that is not yet complete is refused
			// with a toast.
			if (!mNote.isComplete()) {
				TeamUiUtils.showToast(this, R.string.alert_NoteEdit_NotComplete);
				break;
			}
			new TeamWXManager(this).sendAppDataReq(BitmapFactory.decodeResource(getResources(), R.drawable.note_icon),
					mNote.title, mNote.summary.trim(), mNote.teamId, mNote.noteId, mNote.type);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_noteview_status:
			alertLocked();
			break;
		case R.id.team_noteview_unlock:
			unlock();
			break;
		case R.id.team_noteview_reply:
			Bundle b = new Bundle();
			// A reply is a new note tied to this note's team and id. The title extra carries this
			// note's title into the reply screen.
			b.putSerializable("note", TeamNote.newReplyNote(mNote.teamId, mNote.noteId));
			b.putString("title", getString(R.string.actionbar_title_reply, mNote.title));
			runActivity("TeamNoteEditAct", b);
			break;
		}
	}

	public void respondNetGetNote(TNAction action) {
		// NoteNotExist is the one failure code that makes respondGetNote close this screen; any
		// other failure leaves it open.
		respondGetNote(action, TeamErrorCode.NoteNotExist);
	}

	/**
	 * initView registers this method by name, and TNRunner finds it with getMethod on this class,
	 * so it must stay public and take a TNAction.
	 */
	public void respondNetDeleteNote(TNAction aAction) {
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, this) == false) {
			// After a delete, the team's note list and news are fetched again with the same two
			// trailing inputs, so the lists no longer hold the deleted note.
			TNAction.runActionAsync(TeamActionType.NetGetNotes, mNote.teamId, 9999999999L, 20);
			TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mNote.teamId, 9999999999L, 20);
			TeamUiUtils.showToast(this, R.string.alert_DeleteTask_Ok);
			finish();
		}
	}
}
