/*
 * Android screen for one task note. It loads the task through the base class, shows its body in a
 * web view, and shows two status icons: one for the whole task and one for the current user.
 * Tapping an icon opens a single-choice dialog, and OK sends a SetTaskStatus action in the
 * background. Results come back to responder methods registered by name in onCreate;
 * respondSetTaskStatus reruns configView to redraw. The field mSelectItem is shared by both
 * dialogs: it is set before a dialog opens to preselect a choice, updated by item taps and read by
 * the OK button.
 */
package com.zalravia.Team.Activity;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.ActivityUtils.TeamWebUtils;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import org.json.JSONObject;

public class TeamTaskViewAct extends TeamNoteViewBase implements View.OnClickListener{
	private TeamNote mTask;
	
	/**
	 * Holds the chosen index of whichever status dialog is open. It stays -1 until a dialog first
	 * sets it.
	 */
	private int mSelectItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
				
		// Responders are found by method-name string, so renaming respondNetGetTask or
		// respondSetTaskStatus stops their results from arriving.
		TNAction.regResponder(TeamActionType.NetGetTask, this, "respondNetGetTask");
		TNAction.regResponder(TeamActionType.SetTaskStatus, this, "respondSetTaskStatus");
		// initView receives the layout that holds the views init looks up, so init must run after
		// it.
		initView(savedInstanceState, R.layout.team_taskview, R.id.team_taskview_web, R.id.team_taskview_attmenu, R.id.team_taskview_avatarmenu);
		
		init();
	}
	
	private void init() {
		findViewById(R.id.team_taskview_reply).setOnClickListener(this);
		findViewById(R.id.team_taskview_taskstatus).setOnClickListener(this);
		findViewById(R.id.team_taskview_userstatus).setOnClickListener(this);
		findViewById(R.id.team_taskview_status).setOnClickListener(this);
		findViewById(R.id.team_taskview_unlock).setOnClickListener(this);
	}
	
	@Override
	protected void configView() {
		// updateNote supplies the note that every other method reads through mTask. configView
		// runs again after each successful status change, which refreshes mTask and the icons.
		mTask = updateNote(TeamActionType.NetGetTask, "getTask");
		showLockStatus(R.id.team_taskview_status, R.id.team_taskview_statusinfo, R.id.team_taskview_unlock, R.string.team_taskview_statusinfo);

		setTaskStatus();
		
		TeamWebUtils.setWebViewContent(mWebView, TeamCache.currentNote(), "view", TeamUiUtils.getLanguage(this));
	}
	
	private void setTaskStatus() {
		ImageView taskStatus = (ImageView)findViewById(R.id.team_taskview_taskstatus);
		ImageView userStatus = (ImageView)findViewById(R.id.team_taskview_userstatus);
		int imgId = -1;
		
		// With no task status the task icon is left unchanged, and changeTaskStatus ignores clicks
		// in that case.
		if (mTask.taskStatus  != null) {
			taskStatus.setImageResource(getTaskStatusImage(mTask.taskStatus));
		}
		
		TeamTaskMember me = null;
		if (mTask.taskMembers != null) {
			me = mTask.getTaskMember(TeamSettings.getInstance().userId);
		}
		// The user icon and its title are shown only if the user is a task member and the status
		// maps to a drawable. Otherwise getTaskStatusImage returns -1, and the code falls through
		// to hide both.
		if (me != null) {
			imgId = getTaskStatusImage(me.status);
			if (imgId > 0) {
				userStatus.setVisibility(View.VISIBLE);
				findViewById(R.id.team_taskview_userstatu_title).setVisibility(View.VISIBLE);
				userStatus.setImageResource(imgId);
				return;
			}
		}
		userStatus.setVisibility(View.INVISIBLE);
		findViewById(R.id.team_taskview_userstatu_title).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Maps the three known status strings to drawables and returns -1 for any other value, so
	 * callers can test imgId > 0. For example, "notStarted" gives switch_notstart.
	 */
	private int getTaskStatusImage(String status) {
		Log.d(TAG, "getTaskStatusImage:" + status);
		int imgId = -1;
		if (status.equals("finished")) {
			imgId = R.drawable.switch_finish;
		} else if (status.equals("unFinished")) {
			imgId = R.drawable.switch_in;
		} else if (status.equals("notStarted")) {
			imgId = R.drawable.switch_notstart;
		}
		return imgId;
	}

	/**
	 * Runs JavaScript that passes the page's current html, wrapped in head tags, to
	 * window.webHandle.log.
	 */
	public void showInnerHTML() {
		mWebView.loadUrl("javascript:window.webHandle.log('<head>'+"
				+ "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	}
	
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every action sits under one "more" submenu, which is always shown in the action bar with
		// its text.
		SubMenu moreMenu = menu.addSubMenu(0,R.id.team_menu_noteview_more,0, getString(R.string.menu_noteview_more));
		moreMenu.setIcon(R.drawable.team_more);
		moreMenu.add(0, R.id.team_menu_noteview_edit, 0, R.string.menu_noteview_edit).setIcon(R.drawable.ic_menu_edit);
		moreMenu.add(0, R.id.team_menu_noteview_copytask, 0, R.string.menu_noteview_copytask).setIcon(R.drawable.ic_menu_copy);
		moreMenu.add(0, R.id.team_menu_noteview_delete, 0, R.string.menu_noteview_delete).setIcon(R.drawable.ic_menu_delete);
		moreMenu.add(0, R.id.team_menu_noteview_tasknews, 0, R.string.menu_noteview_tasknews).setIcon(R.drawable.ic_menu_news);
		moreMenu.add(0, R.id.team_menu_noteview_towx, 0, R.string.menu_noteview_wx).setIcon(R.drawable.ic_menu_share);
		moreMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.team_menu_noteview_edit:
			editNote(R.string.alert_TaskEdit_NotComplete, R.string.team_taskview_statusinfo, "TeamTaskEditAct");
			break;
		case R.id.team_menu_noteview_delete:
			deleteNote();
			break;
		case R.id.team_menu_noteview_tasknews:
			showNoteNews();
			break;
		case R.id.team_menu_noteview_copytask:
			runActivity("TeamCopyNoteAct", null);
			break;
		case R.id.team_menu_noteview_towx:
			// Sharing requires a complete task; otherwise the user only gets a toast.
			if (!mTask.isComplete()) {
				TeamUiUtils.showToast(this, R.string.alert_NoteEdit_NotComplete);
				break;
			}
			
			// taskExpires is multiplied by 1000L to give milliseconds. The long literal keeps the
			// product from overflowing int: 1,500,000,000 seconds times 1000 is far beyond the int
			// range.
			String timer = getString(R.string.tasklistitem_expirationtime, TeamUtils.getTimer(this, mTask.taskExpires*1000L, System.currentTimeMillis()));
			TeamWXManager wx = new TeamWXManager(this);
			wx.sendAppDataReq(BitmapFactory.decodeResource(getResources(), R.drawable.shareto_wx_task),
					mTask.title, timer + "\n" + mTask.summary.trim(), mTask.teamId, mTask.noteId, mTask.type);
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_taskview_taskstatus:
			changeTaskStatus();
			break;
		case R.id.team_taskview_userstatus:
			changeUserTaskStatus();
			break;
		case R.id.team_taskview_status:
			alertLocked();
			break;
		case R.id.team_taskview_unlock:
			unlock();
			break;
		case R.id.team_taskview_reply:
			Bundle b = new Bundle();
			// A reply is a new note linked to this task's team and note ids. It goes to the edit
			// screen in the bundle, with a title built from the cached current note.
			TeamNote reply = TeamNote.newReplyTask(mTask.teamId, mTask.noteId);
			b.putSerializable("note", reply);
			b.putString("title", getString(R.string.actionbar_title_reply, TeamCache.currentNote().title));
			runActivity("TeamNoteEditAct", b);
			break;
		}
		
	}

	private void changeTaskStatus() { 
		if (mTask.taskStatus == null) return; // not loaded yet, as setTaskStatus shows no icon then
		// A finished task preselects item 0. Any other status preselects item 1, including
		// notStarted, which has no item in this dialog.
		if (mTask.taskStatus.equals("finished")) {
			mSelectItem = 0;
		} else {
			mSelectItem = 1;
		}
		
		DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				mSelectItem = which;
			}
		};	
	   
		DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String selectedStatus;
				if (mSelectItem == 0) {
					selectedStatus = "finished";
				} else {
					selectedStatus = "unFinished";
				}
				// The action is sent, and the progress shown, only if the choice differs from the
				// current status. Confirming the same status just closes the dialog. The "task"
				// argument applies the change to the whole task.
				if (!mTask.taskStatus.equals(selectedStatus)) {
					mProgress.show();
					TNAction.runActionAsync(TeamActionType.SetTaskStatus, mTask.teamId, mTask.noteId, "task", selectedStatus);
				}
			}
		};		
		
		final String[] items = { getString(R.string.task_status_finished), getString(R.string.task_status_unFinished) };
		// makeJSON takes key/value pairs, which alertSingleChoiceDialog reads to build the dialog.
		JSONObject json = TeamJsonUtils.makeJSON(
				"CONTEXT", this,
				"TITLE", R.string.alert_changeTaskStatus,
				"ITEMS", items,
				"CHECKED_ITEM", mSelectItem,
				"ITEM_CLICK", itemClickListener,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_OK, "NEG_BTN", R.string.alert_Cancel);
		TeamUiUtils.alertSingleChoiceDialog(json).show();
	}
	
	private void changeUserTaskStatus() {
		// me is dereferenced without a check. The icon that leads here is only visible when
		// setTaskStatus found this user as a member, and invisible views receive no clicks.
		final TeamTaskMember me = mTask.getTaskMember(TeamSettings.getInstance().userId);
		
		// Items are ordered notStarted, unFinished, finished as indices 0 to 2. Any other status
		// leaves mSelectItem as the last dialog left it.
		if (me.status.equals("notStarted")) {
			mSelectItem = 0;
		} else if (me.status.equals("unFinished")) {
			mSelectItem = 1;
		} else if (me.status.equals("finished")) {
			mSelectItem = 2;
		}
		
		DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				mSelectItem = which;
			}
		};	
	   
		DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String selectedStatus;
				if (mSelectItem == 0) {
					selectedStatus = "notStarted";
				} else if (mSelectItem == 1) {
					selectedStatus = "unFinished";
				} else {
					selectedStatus = "finished";
				}
				
				if (!me.status.equals(selectedStatus)) {
					mProgress.show();
					// The "me" argument applies the change to the current user's membership status
					// rather than to the task.
					TNAction.runActionAsync(TeamActionType.SetTaskStatus, mTask.teamId, mTask.noteId, "me", selectedStatus);
				}
			}
		};		
		
		final String[] items = { getString(R.string.task_status_notStarted), getString(R.string.task_status_unFinished), getString(R.string.task_status_finished) }; 
		// set default item
		JSONObject json = TeamJsonUtils.makeJSON(
				"CONTEXT", this,
				"TITLE", R.string.alert_changeUserTaskStatus,
				"ITEMS", items,
				"CHECKED_ITEM", mSelectItem,
				"ITEM_CLICK", itemClickListener,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_OK, "NEG_BTN", R.string.alert_Cancel);
		TeamUiUtils.alertSingleChoiceDialog(json).show();
	}
	
	/*---------------------------------------------------------------------------------------------------------------------*/
	/*---------------------------------------------- -Responders--------------------------------------------------------*/
	/*---------------------------------------------------------------------------------------------------------------------*/

	public void respondNetGetTask(TNAction action) {
		// Shared note-loading handling, with TaskNotExist passed as the code for a missing task.
		respondGetNote(action, TeamErrorCode.TaskNotExist);
	}
	
	public void respondNetDeleteNote(TNAction aAction) {
		mProgress.hide();
		// handleError returns false when the action succeeded. The team's task list and news are
		// then requested again before the screen closes.
		if (TeamHandleError.handleError(aAction, this) == false) {
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mTask.teamId, 9999999999L, 20, TeamSettings.getInstance().taskListType);
			TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mTask.teamId, 9999999999L, 20);
			TeamUiUtils.showToast(this, R.string.alert_DeleteTask_Ok);
			finish();
		}
	}
	
	public void respondSetTaskStatus(TNAction aAction) {
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, this) == false) {
			// Re-reading the task redraws both icons with the new status. Team news is requested
			// again because the change affects it.
			configView();
			TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mTask.teamId, 9999999999L, 20);
		}
	}
	
}
