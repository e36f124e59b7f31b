/*
 * Provides what the note and task viewers share. initView loads noteview4.html into a WebView
 * whose script calls JSInterface on a background thread. Those methods post numbered messages to
 * mHandler, which redraws attachments in the page or opens one of two context menus, each anchored
 * on a view. Fetch, reply, download, delete and lock actions answer through public responders that
 * TNAction finds by name, and each responder reads the note from TeamCache.currentNote().
 * Subclasses call initView from onCreate and updateNote from configView.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Action.TeamActionUtils;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.ActivityUtils.TeamWebUtils;
import com.zalravia.Team.Data.TeamAttUtils;
import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the note and task viewers: the page noteview4.html with its webHandle calls, the
 * attachment and avatar context menus, deleting, and the responders both viewers share. The note
 * shown is TeamCache.currentNote().
 */
public class TeamNoteViewBase extends TeamActBase {
	protected WebView mWebView;
	protected TeamMember mCurrentMember;
	protected ProgressDialog mProgress;

	/**
	 * Set from the intent only on a fresh start; it stays null after a re-create.
	 */
	protected String mViewType;
	/**
	 * The attachment last tapped in the page; the view, save and send menu items act on it.
	 */
	protected TeamAttachment mCurrAtt;

	/**
	 * Ids of the views the two context menus hang on; onCreateContextMenu tells the menus apart by
	 * these ids.
	 */
	private int mAttMenuId;
	private int mAvatarMenuId;

	/**
	 * Created with the activity on the UI thread, so JSInterface calls, which arrive on another
	 * thread, reach the views through it. msg.what selects the task: 1 opens the attachment menu,
	 * 2 redraws one attachment, 3 formats the attachment list, 4 opens the avatar menu.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) { //open att
				mWebView.post(new Runnable() {
					
					@Override
					public void run() {
						openContextMenu(findViewById(mAttMenuId));						
					}
				});
				
			} else if (msg.what == 2) { //format image
				// msg.obj is the JSONObject of one attachment, which callJavaAttClick has just set
				// to downloading.
				TeamWebUtils.setWebViewAtt(mWebView, (JSONObject)msg.obj, TeamCache.currentNote());

			} else if (msg.what == 3) { //format atts
				TeamWebUtils.setWebViewAtts(mWebView, (JSONArray)msg.obj, TeamCache.currentNote());

			} else if (msg.what == 4) { //member avatar menu
				mWebView.post(new Runnable() { 
					@Override
					public void run() {
						openContextMenu(findViewById(mAvatarMenuId));						
					}
				});
			}
		}
	};

	/**
	 * Sets up the screen: its layout with the action bar, the responders both viewers share, the
	 * page and the two context menu anchors.
	 */
	protected void initView(Bundle savedInstanceState, int layoutId, int webViewId, int attMenuId, int avatarMenuId) {
		// The window feature must be requested before setContentView. It enables the action bar
		// spinner that fetches turn on and responders turn off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(layoutId);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// These responders are registered by method name, so each subclass must have them as
		// public methods taking a TNAction, or TNRunner throws IllegalArgumentException here.
		TNAction.regResponder(TeamActionType.NetGetReplys, this, "respondNetGetReplys");
		TNAction.regResponder(TeamActionType.DownloadFile, this, "respondDownloadFile");
		TNAction.regResponder(TeamActionType.NetDeleteNote, this, "respondNetDeleteNote");
		TNAction.regResponder(TeamActionType.LockNote, this, "respondLockNote");
		
		if (savedInstanceState == null) {
			mViewType = getIntent().getStringExtra("viewType");
		}
		
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		mAttMenuId = attMenuId;
		mAvatarMenuId = avatarMenuId;
		
		// The context menus on both anchors are opened in code from mHandler after a tap in the
		// page.
		registerForContextMenu(findViewById(attMenuId));
		registerForContextMenu(findViewById(avatarMenuId));
		
		// configure webview
		mWebView = (WebView) findViewById(webViewId);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The page calls back through the name webHandle. JSInterface runs on the WebView's own
		// thread, which is why it posts to mHandler.
		mWebView.addJavascriptInterface(new JSInterface(), "webHandle");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once the asset page is ready, the cached note is written into it; configView
				// writes it again after every fetch.
				TeamWebUtils.setWebViewContent(view, TeamCache.currentNote(), "view", TeamUiUtils.getLanguage(TeamNoteViewBase.this));
			}
			
			@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading:" + url);
				super.shouldOverrideUrlLoading(view, url);
				// http and https links load inside the WebView. Any other scheme, such as tel: or
				// mailto:, goes to the system as ACTION_VIEW.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					return false;
				}

				// Otherwise allow the OS to handle it
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				TeamUtilsDialog.startIntent(TeamNoteViewBase.this, intent, R.string.alert_NoteView_CantOpenMsg);
				return true;
			}
		});
		mWebView.loadUrl("file:///android_asset/noteview4.html");
	}
	
	@Override
	protected void onDestroy() {
		// mProgress is created in initView; dismissing it here keeps the dialog from outliving the
		// window.
		mProgress.dismiss();
		super.onDestroy();
	}

	/**
	 * Takes the note of the "noteId" extra from the cache and titles the screen with it. A new
	 * start fetches it with getType (request cmd) and its replies; later it is fetched only while
	 * its content is missing.
	 */
	protected TeamNote updateNote(TeamActionType getType, String cmd) {
		TeamCache.update(this);
		TeamNote note = TeamCache.currentNote();
		
		// A noteId of 0 means the cached note is not set up yet. It takes the id from the intent
		// and the current team, and its null content marks it as not loaded.
		if (note.noteId == 0) {
			note.noteId = getIntent().getLongExtra("noteId", 0);
			note.teamId = mCurrentTeamId;
			note.content = null;
		}
		
		getSupportActionBar().setTitle(note.title);

		// A fresh create (createStatus 0) always fetches. Otherwise the note is fetched only while
		// its content is null and no OpenUrl request with cmd for this note is running. For
		// example, on a resume during a load, createStatus is 1 and isRunningNetAction returns
		// true, so no second request goes out.
		if (createStatus == 0 || note == null || (note.content == null && !TeamActionUtils.isRunningNetAction(note.noteId, cmd))) { 
			// The inputs are team id and then note id; the spinner stays on until the responder of
			// getType turns it off.
			TNAction.runActionAsync(getType, note.teamId, note.noteId);
			setSupportProgressBarIndeterminateVisibility(true);
		}

		// Replies are fetched only on a fresh create; respondNetGetReplys draws them into the
		// page.
		if (createStatus == 0) {
			TNAction.runActionAsync(TeamActionType.NetGetReplys, note.teamId, note.noteId, 9999999999L, 100);
			setSupportProgressBarIndeterminateVisibility(true);
		}
		return note;
	}

	/** Shows the lock banner while someone edits the note, with unlock for the holder only. */
	protected void showLockStatus(int statusId, int infoId, int unlockId, int infoStringId) {
		TeamNote note = TeamCache.currentNote();
		// With no lastEditor, the banner's visibility is left as it was.
		if (note.lastEditor != null) {
			Log.i(TAG, "status=" + note.status + " editorId:" + note.lastEditor.userId + " == suerId:" + TeamSettings.getInstance().userId);
			// The banner shows only for status editing with a user id other than 0. The lock
			// holder sees unlock; for others unlock is INVISIBLE, so it still takes up its space
			// in the layout.
			if (note.status.equals("editing") && note.lastEditor.userId != 0) {
				this.findViewById(statusId).setVisibility(View.VISIBLE);
				((TextView)findViewById(infoId)).setText(getString(infoStringId, note.lastEditor.realName));
				if (note.lastEditor.userId == TeamSettings.getInstance().userId) {
					findViewById(unlockId).setVisibility(View.VISIBLE);
				} else {
					findViewById(unlockId).setVisibility(View.INVISIBLE);					
				}
			} else {
				this.findViewById(statusId).setVisibility(View.GONE);				
			}
		}
	}

	/** A tap on the lock banner names the one who holds the lock. */
	protected void alertLocked() {
		TeamNote note = TeamCache.currentNote();
		// The lock holder gets no alert, since the banner offers them unlock instead.
		if (note.lastEditor.userId != TeamSettings.getInstance().userId) {
			TeamUiUtils.alert(this, getString(R.string.alert_NoteView_NoteLocked, note.lastEditor.realName));
		}
	}

	protected void unlock() {
		mProgress.show();
		// The unlock and UpdateDB strings are inputs 2 and 3 of LockNote. respondLockNote hides
		// the dialog and redraws.
		TNAction.runActionAsync(TeamActionType.LockNote, TeamCache.currentNote().teamId, TeamCache.currentNote().noteId, "unlock", "UpdateDB");
	}

	/**
	 * Opens the editor unless the note is still loading or someone else holds its lock: the rich
	 * editor for rich text or attachments not downloaded, plainEditor otherwise.
	 */
	protected void editNote(int notCompleteId, int lockedId, String plainEditor) {
		TeamNote note = TeamCache.currentNote();
		// A note that is not complete gets the notCompleteId toast and no editor.
		if (!note.isComplete()) {
			TeamUiUtils.showToast(this, notCompleteId);
			return;
		}
		
		// Only a lock held by another user blocks editing; a user's own lock lets them back into
		// the editor.
		if (note.status.equals("editing") && note.lastEditor.userId != TeamSettings.getInstance().userId) {
			TeamUiUtils.alert(this, getString(lockedId,note.lastEditor.realName));
			return;
		}
		Bundle b = new Bundle();
		b.putLong("NoteForEdit", note.noteId);
		// For example, plain content with every attachment downloaded opens plainEditor. The same
		// content with one attachment not yet downloaded opens TeamNoteWebEditAct.
		if (TeamNoteUtils.isRichText(note.content) || !note.isAttDownloaded()) {
			runActivity("TeamNoteWebEditAct", b);
		} else {
			runActivity(plainEditor, b);
		}
	}

	public void deleteNote() {
		TeamNote note = TeamCache.currentNote();
		TeamTeam team = TeamCache.getInstance().getTeam(note.teamId);
		// Only a member whose isManager is true may delete. A user who is not found in the team
		// gets the not-owner alert.
		TeamMember me = team.getMember(TeamSettings.getInstance().userId);
		if ( me != null && me.isManager()) {
			// The TNRunner on showProgress lets alertRunAction show mProgress;
			// respondNetDeleteNote hides it when the delete ends.
			TeamUtilsDialog.alertRunAction(this, new TNAction.TNRunner(this, "showProgress"), TeamActionType.NetDeleteNote, null, R.string.alert_DeleteTask, note.teamId, note.noteId);
		} else {
			TeamUiUtils.alert(this, R.string.alert_DeleteTask_NotOwner);
		}
	}

	/** Opens the history of the note or task shown. */
	protected void showNoteNews() {
		TeamNote note = TeamCache.currentNote();
		Bundle b = new Bundle();
		b.putLong("noteId", note.noteId);
		b.putString("noteTitle", note.title);
		b.putString("noteType", note.type);
		runActivity("TeamNoteNewsAct", b);
	}

	/*---------------------------------------------------------------------------------------------------------------------*/
	/*--------------------------------------------------------Menus and Alerts---------------------------------------------*/
	/*---------------------------------------------------------------------------------------------------------------------*/

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {		
		case R.id.team_menu_avatar_tel:
			// callAvatarClick sets mCurrentMember before it asks for the avatar menu.
			TeamUiUtils.callToMobile(TeamNoteViewBase.this, mCurrentMember.mobile);
			break;
		case R.id.team_menu_avatar_sms:
			TeamUiUtils.sendSMSToMobile(TeamNoteViewBase.this, mCurrentMember.mobile, "");
			break;
		case R.id.team_menu_avatar_wx:
			TeamWXManager wx = new TeamWXManager(this);
			wx.openWxApp();
			break;
		case R.id.team_noteview_openatt_menu_view:
			// mCurrAtt.path is the local file that respondDownloadFile stored once the download
			// existed on disk.
			if (mCurrAtt != null ) {
				Intent intent = new Intent();  
				intent.setAction(android.content.Intent.ACTION_VIEW);    
				intent.setDataAndType(Uri.fromFile(new File(mCurrAtt.path)), TeamAttUtils.getMimeType(mCurrAtt.type, mCurrAtt.path)); 
				TeamUtilsDialog.startIntent(this, intent, R.string.alert_NoteView_CantOpenAttMsg);  
			}
			break;
		case R.id.team_noteview_openatt_menu_save:
			saveAttDialog();
			break;
		case R.id.team_noteview_openatt_menu_send:
			try {
				// The attachment is copied to a temporary path under its own name, and the send
				// intent points at that copy. If the copy throws, the error is logged and nothing
				// is sent.
				String temp = TeamNoteUtils.getTmpPath(mCurrAtt.name);
				TeamFileUtils.copyFile(mCurrAtt.path, temp);
				Intent intent = new Intent();  
				intent.setAction(Intent.ACTION_SEND);    
				intent.setType(TeamAttUtils.getMimeType(mCurrAtt.type,mCurrAtt.name));
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(temp)));
				TeamUtilsDialog.startIntent(this, intent, R.string.alert_NoteView_CantSendAttMsg);  
			} catch (Exception e) { 
				e.printStackTrace();
			}			
			break;
		}
		// Every item is also passed to the superclass, and its result is what this method returns.
		return super.onContextItemSelected(item);
	}
	
	private void saveAttDialog() { 
		if (!TeamFileUtils.hasExternalStorage()) {
			TeamUiUtils.alert(this, R.string.alert_NoSDCard);
			return;
		}

		DialogInterface.OnClickListener saveClickListener =  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try { 
					// The file is copied to Team under the storage root with the attachment's
					// name. The toast follows only a copy that did not throw; failures are only
					// logged.
					TeamFileUtils.copyFile(mCurrAtt.path, Environment.getExternalStorageDirectory().getPath() + "/Team" + "/" + mCurrAtt.name); 
					TeamUiUtils.showToast(TeamNoteViewBase.this, R.string.alert_NoteView_AttSaved);
				} catch (Exception e) {     
					e.printStackTrace();
				}		
			}
		};	
		// The hint shows the target path relative to the storage root: /Team/ followed by the
		// name.
		String hint = String.format(getString(R.string.alert_NoteView_SaveAttHint), "/Team/"+mCurrAtt.name);
		// makeJSON takes alternating keys and values, which alertDialog reads to build the dialog.
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT", TeamNoteViewBase.this,
				"TITLE", R.string.alert_Title,
				"MESSAGE", hint,				
				"POS_BTN", R.string.alert_Save,
				"POS_BTN_CLICK", saveClickListener,
				"NEG_BTN", R.string.alert_Cancel);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
		if (v.getId() == mAttMenuId) {
			getMenuInflater().inflate(R.menu.team_noteview_openatt, menu);
		} else if (v.getId() == mAvatarMenuId) {
			getMenuInflater().inflate(R.menu.team_menu_avatarmenu, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/*---------------------------------------------------------------------------------------------------------------------*/
	/*---------------------------------------------- -Responders--------------------------------------------------------*/
	/*---------------------------------------------------------------------------------------------------------------------*/

	public void showProgress() {
		mProgress.show();
	}
	
	/** Redraws after the note or task is fetched; closes when the server says it is gone. */
	protected void respondGetNote(TNAction action, TeamErrorCode notExist) {
		setSupportProgressBarIndeterminateVisibility(false);
		
		if (TeamHandleError.handleError(action, this) == false) {
			configView();
			
			// The scroll happens once; clearing mViewType keeps later redraws from jumping back to
			// the replies.
			if (mViewType != null && mViewType.equals("reply")) {
				TeamWebUtils.scrollToReply(mWebView);
				mViewType = null;
			}
			
		} else {
			// On failure, outputs[0] is always a non-null TeamErrorCode, because TNAction.failed
			// puts Unkown there when none is given.
			TeamErrorCode errorCode = (TeamErrorCode) action.outputs.get(0);
			if (errorCode==notExist) {
				finish();
			}
		}
	}
	
	public void respondDownloadFile(TNAction aAction) {
		// Inputs 1 and 2 are the attachment and its page JSON, in the order callJavaAttClick
		// passed them.
		TeamAttachment att = (TeamAttachment)aAction.inputs.get(1);
		JSONObject attData = (JSONObject)aAction.inputs.get(2);
		
		if (TeamHandleError.handleError(aAction, this) == false) { 
			String path = (String)aAction.outputs.get(0);
			File f = new File(path);
			// A download counts only if the returned path exists. Otherwise the attachment loses
			// its path and the page shows state init again, so another tap restarts the download.
			if (f.exists()) {
				att.path = path;
				TeamJsonUtils.putToJson(attData, "state", "normal");
				TeamWebUtils.setWebViewAtt(mWebView, attData, TeamCache.currentNote());
				return;
			}
		}
		att.path = null;
		TeamJsonUtils.putToJson(attData, "state", "init");
		TeamWebUtils.setWebViewAtt(mWebView, attData, TeamCache.currentNote());
	}

	public void respondNetGetReplys(TNAction aAction) {
		setSupportProgressBarIndeterminateVisibility(false);
		if (TeamHandleError.handleError(aAction, this) == false) {
			// The cache is refreshed before currentNote().replys is read, so the page gets the
			// fetched replies.
			TeamCache.update(this);
			TeamWebUtils.setWebViewReplys(mWebView, TeamCache.currentNote().replys);
		}
	}
	
	public void respondLockNote(TNAction aAction) {
		// Nothing happens while the screen is not in front; configView runs again on resume.
		if (isInFront) {
			mProgress.hide();
			if (TeamHandleError.handleError(aAction, this) == false) {
				configView();
			}
		}
	}
	
	/*---------------------------------------------------------------------------------------------------------------------*/
	/*----------------------------------------------------JSInterface------------------------------------------------------*/
	/*---------------------------------------------------------------------------------------------------------------------*/
    final class JSInterface {	    	
		public void log(String msg)	{
			Log.e("info", msg);
		}
    	
    	/**
    	 * Called by page script on the WebView's thread, so it changes the page only by posting to
    	 * mHandler.
    	 */
    	public void callJavaAttClick(String data) {
			Log.d(TAG, "callJavaAttClick: "+data);

    		JSONObject attData = TeamJsonUtils.stringToJsonObject(data);
    		String id = TeamJsonUtils.getFromJSON(attData, "tn-id").toString();
    		String state = TeamJsonUtils.getFromJSON(attData, "state").toString();
    		// tn-id must hold a decimal long, or Long.valueOf throws NumberFormatException.
    		long attId = Long.valueOf(id);
    		TeamAttachment att = TeamCache.currentNote().getAtt(attId, true);
    		if (att == null) {
    			Log.e(TAG, "att not exist!!!");
    		} else {
    			mCurrAtt = att;
    			// init means the attachment is not downloaded: the page shows downloading and
    			// DownloadFile starts. normal opens the attachment menu. Any other state does
    			// nothing.
    			if (state.equals("init")) {
    				TeamJsonUtils.putToJson(attData, "state", "downloading");
    				Message msg = new Message();
    				msg.what = 2;
    				msg.obj = attData;
    				mHandler.sendMessage(msg);    				
    				TNAction.runActionAsync(TeamActionType.DownloadFile, TeamCache.currentNote().teamId, att, attData);
    				
    			} else if (state.equals("normal")) {
    				Message msg = new Message();
    				msg.what = 1;
    				msg.arg1 = 1;
    				mHandler.sendMessage(msg);    				
    			}
    		}
    	}
    	
		public void callJavaFormatAttDiv(String atts){
			Log.d(TAG, "callJavaFormatAttDiv atts:"+atts);
			if ( atts == null ) {
				return;
			}
			
			JSONArray data = TeamJsonUtils.stringToJsonArray(atts);
			// A list that is empty or cannot be parsed posts nothing.
			if ( data != null  && data.length() > 0 ) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = data;
				mHandler.sendMessage(msg);
			}	
		}

		public void callAvatarClick(String userId) {
			Log.d(TAG, "callAvatarClick: userId="+userId);
    		long id = Long.valueOf(userId);
    		// Ids of 0 or below, and users who are not members of the note's team, are ignored.
    		if (id > 0) {
    			TeamTeam team = TeamCache.getInstance().getTeam(TeamCache.currentNote().teamId);
				TeamMember member = team.getMember(id);
				if (member != null) {
					mCurrentMember = member;
					mHandler.sendEmptyMessage(4);
				}
			}
			
		}
    }
}
