package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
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
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamTaskViewAct extends TeamActBase implements View.OnClickListener{
	private WebView mWebView;
	private TeamNote mTask;
	private TeamMember mCurrentMember;
	private ProgressDialog mProgress;

	private String mViewType;
	private TeamAttachment mCurrAtt;
	
	private int mSelectItem = -1;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) { //open att
				mWebView.post(new Runnable() {
					
					@Override
					public void run() {
						openContextMenu(findViewById(R.id.team_taskview_attmenu));						
					}
				});
				
			} else if (msg.what == 2) { //format image
				TeamWebUtils.setWebViewAtt(mWebView, (JSONObject)msg.obj, TeamCache.currentNote());

			} else if (msg.what == 3) { //format atts
				TeamWebUtils.setWebViewAtts(mWebView, (JSONArray)msg.obj, TeamCache.currentNote());

			} else if (msg.what == 4) { //member avatar menu
				mWebView.post(new Runnable() { 
					@Override
					public void run() {
						openContextMenu(findViewById(R.id.team_taskview_avatarmenu));						
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.team_taskview);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);
		
		TNAction.regResponder(TeamActionType.NetGetTask, this, "respondNetGetTask");
		TNAction.regResponder(TeamActionType.NetGetReplys, this, "respondNetGetReplys");
		TNAction.regResponder(TeamActionType.DownloadFile, this, "respondDownloadFile");
		TNAction.regResponder(TeamActionType.NetDeleteNote, this, "respondNetDeleteNote");
		TNAction.regResponder(TeamActionType.SetTaskStatus, this, "respondSetTaskStatus");
		TNAction.regResponder(TeamActionType.LockNote, this, "respondLockNote");
		
		if (savedInstanceState == null) {
			mViewType = getIntent().getStringExtra("viewType");
		}
		
		init();
	}
	
	private void init() {
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		
		registerForContextMenu(findViewById(R.id.team_taskview_attmenu));
		registerForContextMenu(findViewById(R.id.team_taskview_avatarmenu));
		
		findViewById(R.id.team_taskview_reply).setOnClickListener(this);
		findViewById(R.id.team_taskview_taskstatus).setOnClickListener(this);
		findViewById(R.id.team_taskview_userstatus).setOnClickListener(this);
		findViewById(R.id.team_taskview_status).setOnClickListener(this);
		findViewById(R.id.team_taskview_unlock).setOnClickListener(this);
		
		// configure webview
		mWebView = (WebView) findViewById(R.id.team_taskview_web);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JSInterface(), "webHandle");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				TeamWebUtils.setWebViewContent(view, TeamCache.currentNote(), "view", TeamUiUtils.getLanguage(TeamTaskViewAct.this));
			}
			
			@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading:" + url);
				super.shouldOverrideUrlLoading(view, url);
				if (url.startsWith("http:") || url.startsWith("https:")) {
					return false;
				}

				// Otherwise allow the OS to handle it
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				TeamUtilsDialog.startIntent(TeamTaskViewAct.this, intent, R.string.alert_NoteView_CantOpenMsg);
				return true;
			}
		});
		mWebView.loadUrl("file:///android_asset/noteview4.html");
	}
	
	@Override
	protected void onDestroy() {
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	protected void configView() {
		TeamCache.update(this);
		mTask = TeamCache.currentNote();
		
		if (mTask.noteId == 0) {
			mTask.noteId = getIntent().getLongExtra("noteId", 0);
			mTask.teamId = mCurrentTeamId;
			mTask.content = null;
		}
		
		getSupportActionBar().setTitle(mTask.title);
		
		if (mTask.lastEditor != null) {
			Log.i(TAG, "status=" + mTask.status + " editorId:" + mTask.lastEditor.userId + " == suerId:" + TeamSettings.getInstance().userId);
			if (mTask.status.equals("editing") && mTask.lastEditor.userId != 0) {
				this.findViewById(R.id.team_taskview_status).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.team_taskview_statusinfo)).setText(getString(R.string.team_taskview_statusinfo, mTask.lastEditor.realName));
				if (mTask.lastEditor.userId == TeamSettings.getInstance().userId) {
					findViewById(R.id.team_taskview_unlock).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.team_taskview_unlock).setVisibility(View.INVISIBLE);					
				}
			} else {
				this.findViewById(R.id.team_taskview_status).setVisibility(View.GONE);				
			}
		}

		if (createStatus == 0 || mTask == null || (mTask.content == null && !TeamActionUtils.isRunningNetAction(mTask.noteId, "getTask"))) { 
			TNAction.runActionAsync(TeamActionType.NetGetTask, mTask.teamId, mTask.noteId);
			setSupportProgressBarIndeterminateVisibility(true);
		}

		if (createStatus == 0) {
			TNAction.runActionAsync(TeamActionType.NetGetReplys, mTask.teamId, mTask.noteId, (long)9999999999.0, 100);
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		setTaskStatus();
		
		TeamWebUtils.setWebViewContent(mWebView, TeamCache.currentNote(), "view", TeamUiUtils.getLanguage(this));
	}
	
	private void setTaskStatus() {
		ImageView taskStatus = (ImageView)findViewById(R.id.team_taskview_taskstatus);
		ImageView userStatus = (ImageView)findViewById(R.id.team_taskview_userstatus);
		int imgId = -1;
		
		if (mTask.taskStatus  != null) {
			taskStatus.setImageResource(getTaskStatusImage(mTask.taskStatus));
		}
		
		TeamTaskMember me = null;
		if (mTask.taskMembers != null) {
			me = mTask.getTaskMember(TeamSettings.getInstance().userId);
		}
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

	public void showInnerHTML() {
		mWebView.loadUrl("javascript:window.webHandle.log('<head>'+"
				+ "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	}
	
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		{
			if (!mTask.isComplete()) {
				TeamUiUtils.showToast(this, R.string.alert_TaskEdit_NotComplete);
				break;
			}
			
			if (mTask.status.equals("editing") && mTask.lastEditor.userId != TeamSettings.getInstance().userId) {
				TeamUiUtils.alert(this, getString(R.string.team_taskview_statusinfo,mTask.lastEditor.realName));
				break;
			}
			Bundle b = new Bundle();
			b.putLong("NoteForEdit", mTask.noteId);
			if (TeamNoteUtils.isRichText(mTask.content) || !mTask.isAttDowloaded()) {
				runActivity("TeamNoteWebEditAct", b);
			} else {
				runActivity("TeamTaskEditAct", b);
			}
			break;
		}
		case R.id.team_menu_noteview_delete:
			deleteNote();
			break;
		case R.id.team_menu_noteview_tasknews:
			Bundle b = new Bundle();
			b.putLong("noteId", mTask.noteId);
			b.putString("noteTitle", mTask.title);
			b.putString("noteType", mTask.type);
			runActivity("TeamNoteNewsAct", b);
			break;
		case R.id.team_menu_noteview_copytask:
			runActivity("TeamCopyNoteAct", null);
			break;
		case R.id.team_menu_noteview_towx:
			if (!mTask.isComplete()) {
				TeamUiUtils.showToast(this, R.string.alert_NoteEdit_NotComplete);
				break;
			}
			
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
	
	public void deleteNote() {
		TeamTeam team = TeamCache.getInstance().getTeam(mTask.teamId);
		TeamMember me = team.getMember(TeamSettings.getInstance().userId);
		if ( me != null && me.isManager()) {
			TeamUtilsDialog.alertRunAction(this, new TNAction.TNRunner(this, "callBack"), TeamActionType.NetDeleteNote, null, R.string.alert_DeleteTask, mTask.teamId, mTask.noteId);
		} else {
			TeamUiUtils.alert(this, R.string.alert_DeleteTask_NotOwner);
		}
	}

	/*---------------------------------------------------------------------------------------------------------------------*/
	/*--------------------------------------------------------Menus and Alerts---------------------------------------------*/
	/*---------------------------------------------------------------------------------------------------------------------*/

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {		
		case R.id.team_menu_avatar_tel:
			TeamUiUtils.callToMobile(TeamTaskViewAct.this, mCurrentMember.mobile);
			break;
		case R.id.team_menu_avatar_sms:
			TeamUiUtils.sendSMSToMobile(TeamTaskViewAct.this, mCurrentMember.mobile, "");
			break;
		case R.id.team_menu_avatar_wx:
			TeamWXManager wx = new TeamWXManager(this);
			wx.openWxApp();
			break;
		case R.id.team_noteview_openatt_menu_view:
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
		return super.onContextItemSelected(item);
	}
	
	private void saveAttDialog() { 
		if (!TeamFileUtils.hasExternalStorage()) {
			TeamUiUtils.alert(this, R.string.alert_NoSDCard);
			return;
		}

		DialogInterface.OnClickListener pbtn_Click =  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try { 
					TeamFileUtils.copyFile(mCurrAtt.path, Environment.getExternalStorageDirectory().getPath() + "/Team" + "/" + mCurrAtt.name); 
					TeamUiUtils.showToast(TeamTaskViewAct.this, R.string.alert_NoteView_AttSaved);
				} catch (Exception e) {     
					e.printStackTrace();
				}		
			}
		};	
		String hint = String.format(getString(R.string.alert_NoteView_SaveAttHint), "/Team/"+mCurrAtt.name);
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT", TeamTaskViewAct.this,
				"TITLE", R.string.alert_Title,
				"MESSAGE", hint,				
				"POS_BTN", R.string.alert_Save,
				"POS_BTN_CLICK", pbtn_Click,
				"NEG_BTN", R.string.alert_Cancel);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
		switch (v.getId()) {
		case R.id.team_taskview_attmenu:
			getMenuInflater().inflate(R.menu.team_noteview_openatt, menu);
			break;
			
		case R.id.team_taskview_avatarmenu:
			getMenuInflater().inflate(R.menu.team_menu_avatarmenu, menu);
			break;
				
		}
		super.onCreateContextMenu(menu, v, menuInfo);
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
			if (mTask.lastEditor.userId != TeamSettings.getInstance().userId) {
				TeamUiUtils.alert(this, getString(R.string.alert_NoteView_NoteLocked, mTask.lastEditor.realName));
			}
			break;
		case R.id.team_taskview_unlock:
			mProgress.show();
			TNAction.runActionAsync(TeamActionType.LockNote, mTask.teamId, mTask.noteId, "unlock", "UpdateDB");
			break;
		case R.id.team_taskview_reply:
			Bundle b = new Bundle();
			TeamNote reply = TeamNote.newReplyTask(mTask.teamId, mTask.noteId);
			b.putSerializable("note", reply);
			b.putString("title", getString(R.string.actionbar_title_reply, TeamCache.currentNote().title));
			runActivity("TeamNoteEditAct", b);
			break;
		}
		
	}

	private void changeTaskStatus() { 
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
				if (!mTask.taskStatus.equals(selectedStatus)) {
					mProgress.show();
					TNAction.runActionAsync(TeamActionType.SetTaskStatus, mTask.teamId, mTask.noteId, "task", selectedStatus);
				}
			}
		};		
		
		final String[] items = { getString(R.string.task_status_finished), getString(R.string.task_status_unFinished) };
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
		final TeamTaskMember me = mTask.getTaskMember(TeamSettings.getInstance().userId);
		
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

	public void callBack() {
		mProgress.show();
	}
	
	public void respondNetGetTask(TNAction action) {
		setSupportProgressBarIndeterminateVisibility(false);
		
		if (TeamHandleError.handleError(action, this) == false) {
			configView();
			
			if (mViewType != null && mViewType.equals("reply")) {
				TeamWebUtils.scrollToReply(mWebView);
				mViewType = null;
			}
			
		} else {
			TeamErrorCode errorCode = (TeamErrorCode) action.outputs.get(0);
			if (errorCode==TeamErrorCode.TaskNotExist) {
				finish();
			}
		}
	}
	
	public void respondDownloadFile(TNAction aAction) {
		TeamAttachment att = (TeamAttachment)aAction.inputs.get(1);
		JSONObject attData = (JSONObject)aAction.inputs.get(2);
		
		if (TeamHandleError.handleError(aAction, this) == false) { 
			String path = (String)aAction.outputs.get(0);
			File f = new File(path);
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
			TeamCache.update(this);
			mTask = TeamCache.currentNote();
			TeamWebUtils.setWebViewReplys(mWebView, mTask.replys);
		}
	}
	
	public void respondNetDeleteNote(TNAction aAction) {
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, this) == false) {
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mTask.teamId, (long)9999999999.0, 20, TeamSettings.getInstance().taskListType);
			TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mTask.teamId, (long)9999999999.0, 20);
			TeamUiUtils.showToast(this, R.string.alert_DeleteTask_Ok);
			finish();
		}
	}
	
	public void respondSetTaskStatus(TNAction aAction) {
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, this) == false) {
			configView();
			TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mTask.teamId, (long)9999999999.0, 20);
		}
	}
	
	public void respondLockNote(TNAction aAction) {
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
    	
    	public void callJavaAttClick(String data) {
			Log.d(TAG, "callJavaAttClick: "+data);

    		JSONObject attData = TeamJsonUtils.stringToJsonObject(data);
    		String id = TeamJsonUtils.getFromJSON(attData, "tn-id").toString();
    		String state = TeamJsonUtils.getFromJSON(attData, "state").toString();
    		long attId = Long.valueOf(id);
    		TeamAttachment att = mTask.getAtt(attId, true);
    		if (att == null) {
    			Log.e(TAG, "att not exist!!!");
    		} else {
    			mCurrAtt = att;
    			if (state.equals("init")) {
    				TeamJsonUtils.putToJson(attData, "state", "downloading");
    				Message msg = new Message();
    				msg.what = 2;
    				msg.obj = attData;
    				mHandler.sendMessage(msg);    				
    				TNAction.runActionAsync(TeamActionType.DownloadFile, mTask.teamId, att, attData);
    				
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
    		if (id > 0) {
    			TeamTeam team = TeamCache.getInstance().getTeam(mTask.teamId);
				TeamMember member = team.getMember(id);
				if (member != null) {
					mCurrentMember = member;
					mHandler.sendEmptyMessage(4);
				}
			}
			
		}
    }
}
