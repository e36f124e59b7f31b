/*
 * Hosts a rich-text editor for notes, tasks and replies. The body lives in a bundled HTML page
 * inside a WebView, while the title and a plain-text overlay stay as native EditTexts. initNote
 * takes the TeamNote from the launching Intent, and onCreate locks an existing note on the server
 * before loading the page; onPageFinished then pushes the note into it. The page calls back
 * through JSInterface, which forwards each request as a numbered message to mHandler so dialogs,
 * pickers and activity launches run on the UI thread. Saving, leaving and switching to the simple
 * editor all start by asking the page for its content with getAll; the callback with that content
 * then drives saveNote, the exit confirm or the hand-off.
 */
package com.zalravia.Team.Activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamDatePickerDialog;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamKeyBoardManager;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.ActivityUtils.TeamWebUtils;
import com.zalravia.Team.Data.TeamAttUtils;
import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.Data.TeamUser;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click listener for the toolbar buttons and as focus listener for the title field; the
 * main shared state is mNote, which both native and web callbacks read and change.
 */
public class TeamNoteWebEditAct extends TeamActBase implements View.OnClickListener, View.OnFocusChangeListener {
    private EditText mTitleEdit, mContentEdit;
    private View mEditLayout;
    private ScrollView mRoot;

    private ProgressDialog mProgress;
    
    private WebView mWebView;
    /**
     * Attachment last clicked in the page; callJavaAttClick sets it and the view/delete context
     * menu items act on it.
     */
    private TeamAttachment mCurrAtt;
    /**
     * Output URI created in startCamera; onActivityResult reads the photo path from it because the
     * camera result may come back with a null data Intent.
     */
    private Uri mCameraUri = null;
    
    private String mType = ""; // New/Edit/Copy
    private TeamNote mNote;
    
    /**
     * Time in milliseconds of the last accepted date or time pick, shared by all four picker
     * listeners, which ignore any callback arriving within 500 ms of the previous one.
     */
    private long onTimeSetTime = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_notewebedit);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The responder methods are given as strings, so these names must stay in step with
        // respondNetSaveNote and respondLockNote below.
        TNAction.regResponder(TeamActionType.NetSaveNote, this, "respondNetSaveNote");
        TNAction.regResponder(TeamActionType.LockNote, this, "respondLockNote");
        
        initView();
        initNote();
        // initNote has already called finish when no note could be found; stop before anything
        // else reads mNote.
        if (mNote == null) return;
        
        // Only notes already on the server (positive id) are locked; the answer arrives in
        // respondLockNote, and goBack sends the matching unlock.
        if (mNote.noteId > 0) // lock an existing note
            TNAction.runActionAsync(TeamActionType.LockNote, mNote.teamId, mNote.noteId, "lock");
        
        // A new reply hides the title field and may take its bar title from the Intent; other new
        // items and edits use fixed strings by type, and any other type leaves the bar title
        // unchanged.
        if (mNote.noteId == 0) {
            if (mNote.replyId > 0) {
                mTitleEdit.setVisibility(View.GONE);
                if (getIntent().hasExtra("title"))
                    getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            }
            else if (mNote.type.equals("note"))
                getSupportActionBar().setTitle(R.string.new_note);
            else if (mNote.type.equals("task"))
                getSupportActionBar().setTitle(R.string.new_task);
        } else {
            if (mNote.type.equals("note"))
                getSupportActionBar().setTitle(R.string.edit_note);
            else if (mNote.type.equals("task"))
                getSupportActionBar().setTitle(R.string.edit_task);
        }
        
        // Loading the bundled page triggers onPageFinished, which fills it with the note content.
        mWebView.loadUrl("file:///android_asset/noteview4.html");
        
        // Top-level tasks get a grey background and an 8 dp margin on the title; at a density of
        // 2.0 that is 16 pixels left, top and right, and none at the bottom.
        if (mNote.type.equals("task")&&mNote.replyId==0) {
            mRoot.setBackgroundColor(0xfff0f0f0);            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            DisplayMetrics dm = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(dm);  
            params.setMargins((int)(8*dm.density), (int)(8*dm.density), (int)(8*dm.density), 0); 
            mTitleEdit.setLayoutParams(params);
        }
        
    }
    
    /**
     * Binds views and listeners and sets up the WebView; it runs before initNote, so mNote is
     * still null here and is only read later, in onPageFinished.
     */
    private void initView() {
        // Created once here and reused by saveNote; onDestroy dismisses it.
        mProgress = TeamUiUtils.progressDialog(this, R.string.savenote_in);
        
        mRoot = (ScrollView)findViewById(R.id.team_notewebedit_viewlayout);
        mEditLayout = findViewById(R.id.team_notewebedit_editlayout);
        mTitleEdit = (EditText)findViewById(R.id.team_notewebedit_title);
        mContentEdit = (EditText)findViewById(R.id.team_notewebedit_edittext);
        mTitleEdit.setOnFocusChangeListener(this);
        
        findViewById(R.id.team_notewebedit_cancel).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_ok).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_photo).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_camera).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_inertcurrenttime).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_file).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_checkbox).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_table).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_tosimpleedit).setOnClickListener(this);
        findViewById(R.id.team_notewebedit_atsview).setOnClickListener(this);
        
        mWebView = (WebView)findViewById(R.id.team_notewebedit_webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // JavaScript must be on both for the page's editor and for the webHandle bridge, which
        // exposes JSInterface to the page under that name.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JSInterface(), "webHandle");        
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A new reply (no id yet, but a parent) fills the page in reply mode; every other
                // case, new notes included, uses edit mode.
                if (mNote.noteId == 0 && mNote.replyId > 0) {
                    TeamWebUtils.setWebViewContent(view, mNote, "reply", TeamUiUtils.getLanguage(TeamNoteWebEditAct.this));
                } else {
                    TeamWebUtils.setWebViewContent(view, mNote, "edit", TeamUiUtils.getLanguage(TeamNoteWebEditAct.this));
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The attachment menu view is not tapped directly; mHandler opens its context menu when
        // the page reports an attachment click.
        registerForContextMenu(findViewById(R.id.team_notewebedit_attmenu));        
    }
    
    /**
     * Picks the note from one of three extras, checked in this order: a ready TeamNote for a new
     * item, an id to edit from the cache, or an id to copy.
     */
    private void initNote() {
        Intent i = getIntent();

        // get editnote
        if (i.hasExtra("note")) {
            mType = "New";
            mNote = (TeamNote) i.getSerializableExtra("note");
        }
        else if (i.hasExtra("NoteForEdit")) {
            mType = "Edit";
            long noteId = i.getLongExtra("NoteForEdit", 0);
            mNote = TeamCacheUtils.getNote(noteId, false);
        } 
        else if (i.hasExtra("CopyNote")) {
            mType = "Copy";
            long noteId = i.getLongExtra("CopyNote", 0);
            mNote = TeamCacheUtils.getNote(noteId, false);
            // A copy becomes a new note in the team given by Current_TeamId; for tasks the members
            // are dropped and the times moved forward.
            mNote.resetToNewNote();
            mNote.teamId = i.getLongExtra("Current_TeamId", 0);
            if (mNote.type.equals("task")) {
                mNote.taskMembers.clear();
                // Times are in seconds: expiry one day from now and reminder one hour before it,
                // so with now at 1,000,000 s the expiry is 1,086,400 and the reminder 1,082,800.
                mNote.taskExpires = (System.currentTimeMillis())/1000+86400;
                mNote.taskRemind = mNote.taskExpires - 3600;
            }
        }
        if (mNote == null) {
            toFinish();
            return;
        }
        // An empty new body becomes a single non-breaking-space entity; the exit path in mHandler
        // compares against this exact string to leave without asking.
        if (mNote.noteId == 0 && mNote.content.length() == 0) {
            mNote.content = "&nbsp;";
        }
    }
    
    @Override
    protected void onDestroy() {
        mProgress.dismiss();
        super.onDestroy();
    }
    
    @Override
    protected void configView() {
        // Refresh hook from TeamActBase, which also supplies createStatus.
        TeamCache.update(this);
        
        // When createStatus is 1 the typed title is first copied into mNote, so the setText below
        // writes the user's text back instead of an older value.
        if(createStatus == 1) saveInput(); 

        // set view
        mTitleEdit.setText(mNote.title);
        // With createStatus 0 the cursor is placed at the end of the title.
        if(createStatus == 0) mTitleEdit.setSelection(mNote.title.length());
        refreshAtsView();
    }
    
    /**
     * Trims the typed title into mNote; an empty result is replaced by the fixed default title,
     * which is also shown in the field. The exit check in mHandler treats that default the same as
     * an empty title.
     */
    private void saveInput() {
        // save input
        String title = mTitleEdit.getText().toString().trim();
        if (!title.equals(mNote.title)) {
            mNote.title = title;
        }
        
        if (mNote.title.length() == 0) {
            mNote.title = "未命名";
            mTitleEdit.setText(mNote.title);
        }
    }
    
    private void refreshAtsView() {
        TextView atsView = (TextView)findViewById(R.id.team_notewebedit_atsview);
        // The @-mention line shows only for replies that have at least one selected user.
        if (mNote.replyId > 0 && mNote.ats!=null && mNote.ats.size()>0) {
            atsView.setVisibility(View.VISIBLE);
            atsView.setText(mNote.formatAtsToMsg());
        } else {
            atsView.setVisibility(View.GONE);
        }
    }

    public void onFocusChange(View view, boolean hasFocus) {
        // Leaving the title field closes the plain-text overlay.
        if (!hasFocus) {
            // hide
            if (view.getId() == R.id.team_notewebedit_title)
                showEditLayout(false);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult:"+resultCode+" data:"+data);
        // Cancelled or failed results are ignored; only the camera request may arrive without a
        // data Intent, since its image was written to mCameraUri.
        if (resultCode != RESULT_OK) {
            return;
        }        
        if (data == null && requestCode != R.id.team_notewebedit_camera) {
            return;
        }
        
        if (requestCode == R.id.team_notewebedit_camera) {
           addAtt(getPath(mCameraUri), false);
        } else if (requestCode == R.id.team_notewebedit_photo) {
            addAtt(getPath(data.getData()), false);
        } else if (requestCode == R.id.team_gettaskmembers) {
            // Rebuilds the task members from the selected ids by walking the team roster. Ids not
            // in the roster are dropped, and the list follows roster order, not selection order.
            // The page is then refreshed with the new list.
            mNote.taskMembers.clear();
            ArrayList<Long> selects = (ArrayList<Long>) data.getSerializableExtra("members");
            TeamTeam team = TeamCache.getInstance().getTeam(mNote.teamId);
            for (TeamMember tm : team.teamMembers) {
                for (long userId : selects) {
                    if (tm.userId == userId) {
                        TeamTaskMember taskMember = new TeamTaskMember();
                        taskMember.userId = userId;
                        taskMember.name = tm.userName;
                        taskMember.noteId = mNote.noteId;
                        mNote.taskMembers.add(taskMember);
                    }
                }
            }
            TeamWebUtils.setTaskMembers(mWebView, mNote.teamId, mNote.taskMembers, true);
        } else if (requestCode == R.id.team_notewebedit_file) {
            addAtt(data.getStringExtra("SelectedFile"), false);
        } else if (requestCode == R.id.team_menu_teamwebedit_at) {
            // Same matching as for task members, but fills the @-mention users with copied name,
            // avatar and mobile; the page is not updated here.
            mNote.ats.clear();
            ArrayList<Long> selects = (ArrayList<Long>) data.getSerializableExtra("members");
            TeamTeam team = TeamCache.getInstance().getTeam(mNote.teamId);
            for (TeamMember tm : team.teamMembers) {
                for (long userId : selects) {
                    if (tm.userId == userId) {
                        TeamUser us = new TeamUser();
                        us.userId = tm.userId;
                        us.realName = tm.userName;
                        us.avatarUrl = tm.avatarUrl;
                        us.mobile = tm.mobile;
                        mNote.ats.add(us);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.team_attmenu_view:
            if (mCurrAtt != null) {
                // A null path means the attachment file is not on the device yet, so nothing is
                // opened.
                if (mCurrAtt.path == null) {
                    TeamUiUtils.alert(this, R.string.alert_att_notDownload);
                    break;
                }
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The MIME type is derived from the attachment's type and path so the system can
                // choose an app to view it.
                intent.setDataAndType(Uri.fromFile(new File(mCurrAtt.path)), 
                        TeamAttUtils.getMimeType(mCurrAtt.type, mCurrAtt.path));
                TeamUtilsDialog.startIntent(this, intent, R.string.alert_NoteView_CantOpenAttMsg);
            }
            break;
        case R.id.team_attmenu_delete:
            // Removes the attachment from both the note and the page, keeping the two in step.
            mNote.atts.remove(mCurrAtt);
            TeamWebUtils.deleteAtt(mWebView, mCurrAtt);
            break;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
        case R.id.team_notewebedit_attmenu:
            getMenuInflater().inflate(R.menu.team_attmenu, menu);
            break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.team_menu_notewebedit, menu);
        // Replies get an extra, always-visible @ item whose id matches the request code used by
        // toAt and onActivityResult.
        if (mNote.replyId > 0) {
            com.actionbarsherlock.view.MenuItem item = menu.add(0, R.id.team_menu_teamwebedit_at, 0, "@");
            item.setIcon(R.drawable.icon_at);
            item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            // Up and Save do not act directly: they ask the page's getAll for its content, and
            // callJavaGetAll continues with the type passed here.
            mWebView.loadUrl(String.format("javascript:getAll('%s')", "exit"));
            break;
        case R.id.team_menu_teamwebedit_at:
            toAt();
            break;
        case R.id.teammenu_teamwebedit_save:
            mWebView.loadUrl(String.format("javascript:getAll('%s')", "save"));
            break;
        }
        return true;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.team_notewebedit_cancel:
            showEditLayout(false);
            break;
        case R.id.team_notewebedit_ok:
            // The overlay's plain text is inserted into the page before the overlay closes.
            TeamWebUtils.insertText(mWebView, mContentEdit.getText().toString());
            showEditLayout(false);
            break;
        case R.id.team_notewebedit_tosimpleedit:
            // Switching to the simple editor also goes through getAll, with type check, so the
            // latest content is read first.
            mWebView.loadUrl(String.format("javascript:getAll('%s')", "check"));
            break;
        case R.id.team_notewebedit_camera:
            startCamera();
            break;
        case R.id.team_notewebedit_photo:
        {
            // Any image picker may answer; onActivityResult turns its content URI into a file
            // path.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            TeamUtilsDialog.startIntentForResult(this, i, R.string.alert_noteedit_noimage, R.id.team_notewebedit_photo);
            break;
        }
        case R.id.team_notewebedit_inertcurrenttime:
            // The time goes into whichever text field has focus, preferring the visible overlay;
            // if neither has focus nothing is inserted.
            if (mEditLayout.getVisibility() == View.VISIBLE && mContentEdit.hasFocus())
                TeamUiUtils.insertCurrentTime(mContentEdit);
            else if (mTitleEdit.hasFocus())
                TeamUiUtils.insertCurrentTime(mTitleEdit);
            break;
        case R.id.team_notewebedit_checkbox:
            // The to-do checkbox is inserted first, then any pending overlay text, and the overlay
            // is closed.
            TeamWebUtils.insertTodo(mWebView);
            if (mEditLayout.getVisibility() == View.VISIBLE && mContentEdit.hasFocus()) {
                TeamWebUtils.insertText(mWebView, mContentEdit.getText().toString());
            }
            showEditLayout(false);
            break;
        case R.id.team_notewebedit_table:
            alertInsertTable();
            break;
        case R.id.team_notewebedit_file:
            // The file browser returns the chosen path in the SelectedFile extra.
            runActivityForResult("TeamFileExplorAct",null, R.id.team_notewebedit_file);
            break;
        default:
            break;
        }
    }
    
    /**
     * Asks for row and column counts and inserts a table of that size into the page.
     */
    private void alertInsertTable() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.team_dialog_insertable, null);
        final EditText rowET = (EditText)view.findViewById(R.id.dialog_insertable_row);
        final EditText colET = (EditText)view.findViewById(R.id.dialog_insertable_col);
        
        DialogInterface.OnClickListener postBtn = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int row = Integer.valueOf(rowET.getText().toString());
                    int col = Integer.valueOf(colET.getText().toString());
                    // Both counts must lie between 1 and 100: 3 by 4 is inserted, while 0 or 101
                    // gives an error toast and the dialog is marked not cancelable.
                    if (row > 0 && row <= 100 && col > 0 && col <= 100) {
                        TeamWebUtils.insertTable(mWebView, row, col);
                        TeamUtilsDialog.setDialogCancelable(dialog, true);
                    } else {
                        TeamUtilsDialog.setDialogCancelable(dialog, false);
                        TeamUiUtils.showToast(TeamNoteWebEditAct.this, R.string.alert_inserttable_error);
                    }
                    // After either outcome, pending overlay text is flushed into the page and the
                    // overlay is closed.
                    if (mEditLayout.getVisibility() == View.VISIBLE && mContentEdit.hasFocus()) {
                        TeamWebUtils.insertText(mWebView, mContentEdit.getText().toString());                
                    }
                    showEditLayout(false);  
                } catch (Exception e) {
                    // Empty or non-numeric input makes Integer.valueOf throw and lands here.
                    TeamUtilsDialog.setDialogCancelable(dialog, false);
                    TeamUiUtils.showToast(TeamNoteWebEditAct.this, R.string.alert_error);
                }
            }
        };
        
        // The dialog is described as key/value pairs handed to TeamUiUtils.alertDialog.
        JSONObject json = TeamJsonUtils.makeJSON("CONTEXT",this, 
                           "TITLE",R.string.alert_title_insertable,
                           "VIEW",view, 
                           "POS_BTN_CLICK",postBtn,
                           "POS_BTN",R.string.alert_insert,
                           "NEG_BTN",R.string.alert_Cancel);
        
        TeamUiUtils.alertDialog(json).show();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // A first back press on a note or task runs the same getAll exit flow as Up; replies and
        // repeated presses get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mNote.replyId == 0) {
            mWebView.loadUrl(String.format("javascript:getAll('%s')", "exit"));
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    private void goBack() {
        // After confirmation, an existing note is unlocked on the server and then the activity
        // finishes; a new one just finishes.
        if (mNote.noteId > 0) {
            TeamUtilsDialog.alertRunAction(this, 
                    new TNAction.TNRunner(this,"toFinish"), 
                    TeamActionType.LockNote, 
                    null,
                    R.string.alert_editnote_cancel, 
                    mNote.teamId, 
                    mNote.noteId, 
                    "unlock");
        } else {
            TeamUtilsDialog.alertRunner(this, R.string.alert_editnote_cancel, new TNAction.TNRunner(this,"toFinish"));
        }
    } 
    
    /**
     * Opens the member picker for @-mentions, with the current mentions preselected.
     */
    private void toAt() {
        Bundle b = new Bundle();
        ArrayList<Long> selects = new ArrayList<Long>();
        ArrayList<Long> bases = new ArrayList<Long>();
        for (TeamUser u : mNote.ats)
            selects.add(u.userId);
        // For tasks the choices come from the task members of TeamCache.currentNote(), not from
        // mNote; for other types they come from the whole team. Entries with a user id of zero or
        // less are left out.
        if (mNote.type.equals("task")) {
            for (TeamTaskMember tm : TeamCache.currentNote().taskMembers) {
                if (tm.userId > 0)
                    bases.add(tm.userId);
            }
        }
        else {
            TeamTeam team = TeamCache.getInstance().getTeam(mNote.teamId);
            for (TeamMember tm : team.teamMembers) {
                if (tm.userId > 0)
                    bases.add(tm.userId);
            }
        }
        
        b.putSerializable("selects", selects);
        b.putSerializable("bases", bases);
        b.putString("type", "SelectAts");
        runActivityForResult("TeamSelectMemberAct", b, R.id.team_menu_teamwebedit_at);
    }
        

    /**
     * Opens a date picker on the task expiry and replaces only its date part.
     */
    private void setExpiresDate() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTimeInMillis(mNote.taskExpires * 1000);
        TeamDatePickerDialog dpDialog = new TeamDatePickerDialog(
                this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                long t = System.currentTimeMillis();
                // Drops a callback that arrives within 500 ms of the last accepted pick, so one
                // choice is applied once.
                if(t - onTimeSetTime < 500) return;
                onTimeSetTime = t;
                Log.d(TAG, "onDateSet1: year=" +year+" month="+monthOfYear+" day="+dayOfMonth);
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                calendar.setTimeInMillis(mNote.taskExpires * 1000);
                // Hour, minute and second are kept from the old expiry, so a 09:15:20 value stays
                // 09:15:20 on the new day; the result is stored in seconds and pushed to the page.
                calendar.set(year, monthOfYear, dayOfMonth);
                mNote.taskExpires = calendar.getTimeInMillis()/1000;
                TeamWebUtils.setTaskExpires(mWebView, mNote.taskExpires);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        
        try {
            // DatePickerDialog.getDatePicker exists only from API 11, hence the version check; the
            // allowed range runs from one hour before now to the end of the year fixed in code.
            if (Build.VERSION.SDK_INT > 10) {
                DatePicker dp = dpDialog.getDatePicker();
                dp.setMinDate(System.currentTimeMillis() - 3600000);
                Calendar max = Calendar.getInstance(Locale.CHINA);
                max.set(2030, Calendar.DECEMBER, 31, 0, 0, 0);
                dp.setMaxDate(max.getTimeInMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The title shows the starting date with its weekday; DAY_OF_WEEK is 1 for Sunday, which
        // maps to index 0 of the weeks array.
        String date = getString(R.string.date_weeke_format, 
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, 
                calendar.get(Calendar.DAY_OF_MONTH), 
                getResources().getTextArray(R.array.weeks)[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        dpDialog.setTitle(date);
        dpDialog.show();
    }
    
    /**
     * Opens a 24-hour time picker on the expiry and replaces only the hour and minute.
     */
    private void setExpiresTime() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTimeInMillis(mNote.taskExpires * 1000);
        TimePickerDialog tp = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        long t = System.currentTimeMillis();
                        if(t - onTimeSetTime < 500) return;
                        onTimeSetTime = t;
                        Log.d(TAG, "onTimeSet: hour=" +hourOfDay+" minute="+minute);
                        Calendar calendar = Calendar.getInstance(Locale.CHINA);
                        calendar.setTimeInMillis(mNote.taskExpires * 1000);
                        // Year, month and day are read back from the old value, so picking 14:30
                        // on a 09:15:20 expiry gives 14:30:20 on the same day.
                        calendar.set(calendar.get(Calendar.YEAR), 
                                calendar.get(Calendar.MONTH), 
                                calendar.get(Calendar.DAY_OF_MONTH),
                                hourOfDay, 
                                minute);
                        mNote.taskExpires = calendar.getTimeInMillis()/1000;
                        TeamWebUtils.setTaskExpires(mWebView, mNote.taskExpires);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        tp.show();
    }
    
    /**
     * Reminder counterpart of setExpiresDate; it shares the debounce field with the other pickers.
     */
    private void setRemindDate() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTimeInMillis(mNote.taskRemind * 1000);
        TeamDatePickerDialog dpDialog = new TeamDatePickerDialog(
                this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                long t = System.currentTimeMillis();
                if(t - onTimeSetTime < 500) return;
                onTimeSetTime = t;
                Log.d(TAG, "onDateSet: year=" +year+" month="+monthOfYear+" day="+dayOfMonth);
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                calendar.setTimeInMillis(mNote.taskRemind * 1000);
                calendar.set(year, monthOfYear, dayOfMonth);
                mNote.taskRemind = calendar.getTimeInMillis()/1000;
                TeamWebUtils.setTaskRemind(mWebView, mNote.taskRemind);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        
        try {
            if (Build.VERSION.SDK_INT > 10) {
                DatePicker dp = dpDialog.getDatePicker();
                dp.setMinDate(System.currentTimeMillis() - 3600000);
                Calendar max = Calendar.getInstance(Locale.CHINA);
                max.set(2030, Calendar.DECEMBER, 31, 0, 0, 0);
                dp.setMaxDate(max.getTimeInMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        String date = getString(R.string.date_weeke_format, 
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, 
        calendar.get(Calendar.DAY_OF_MONTH), 
        getResources().getTextArray(R.array.weeks)[calendar.get(Calendar.DAY_OF_WEEK) - 1]);        
        dpDialog.setTitle(date);
        dpDialog.show();
    }
    
    /**
     * Reminder counterpart of setExpiresTime, keeping the date and seconds.
     */
    private void setRemindTime() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTimeInMillis(mNote.taskRemind * 1000);
        TimePickerDialog tp = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        long t = System.currentTimeMillis();
                        if(t - onTimeSetTime < 500) return;
                        onTimeSetTime = t;
                        Log.d(TAG, "onTimeSet: hour=" +hourOfDay+" minute="+minute);
                        Calendar calendar = Calendar.getInstance(Locale.CHINA);
                        calendar.setTimeInMillis(mNote.taskRemind * 1000);
                        calendar.set(calendar.get(Calendar.YEAR), //year
                                         calendar.get(Calendar.MONTH), //month
                                         calendar.get(Calendar.DAY_OF_MONTH), //day
                                         hourOfDay, //hour
                                         minute);
                        mNote.taskRemind = calendar.getTimeInMillis()/1000;
                        TeamWebUtils.setTaskRemind(mWebView, mNote.taskRemind);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        tp.show();
    }
    
    /**
     * Methods the page calls through the webHandle bridge. WebView runs these off the UI thread,
     * so each hands its work to mHandler as a message code instead of touching views.
     */
    final class JSInterface {
        public void callJavaGetAll(String data, String type) {       
            Log.d(TAG, "callJavaGetAll note:"+data +" type:"+type);
            JSONObject noteData = TeamJsonUtils.stringToJsonObject(data);
            
            // save stores the content and asks mHandler to save; exit passes the content in the
            // message for the unchanged-note check; check stores it and asks for the simple-editor
            // switch. Other types are ignored.
            if (type.equals("save")) {
                mNote.content = TeamJsonUtils.getFromJSON(noteData, "content").toString();
                mHandler.sendEmptyMessage(5);   //save
            }
            else if (type.equals("exit")) {
                Message msg = new Message();
                msg.what = 1009;
                msg.obj = TeamJsonUtils.getFromJSON(noteData, "content").toString();
                mHandler.sendMessage(msg);
            } 
            else if (type.equals("check")) {
                Message msg = new Message();
                msg.what = 1010;
                mNote.content = TeamJsonUtils.getFromJSON(noteData, "content").toString();
                mHandler.sendMessage(msg); //simpletext edit
            }
        }
        
        public void callJavaAttClick(String clickAtt) {            
            Log.d(TAG, "callJavaAttClick clickAtt:"+clickAtt);
            JSONObject attData = TeamJsonUtils.stringToJsonObject(clickAtt);
            // The page sends the attachment id as a tn-id string, which is parsed to a long and
            // looked up in mNote.
            String id = TeamJsonUtils.getFromJSON(attData, "tn-id").toString();
            long attId = Long.valueOf(id).longValue();
            
            mCurrAtt = mNote.getAtt(attId,false);
            
            if (mCurrAtt == null) {
                Log.e(TAG, "att not exist!!!");
            } else {
                Message msg = new Message();
                msg.what = 1001;
                // Code 1001 opens the attachment context menu.
                msg.arg1 = 1;
                mHandler.sendMessage(msg);
            }
        }
        
        public void callJavaFormatAttDiv(String atts) {
            Log.d(TAG, "callJavaFormatAttDiv atts:"+atts);
            // A null or empty list sends no message.
            if (atts == null) return; 
            JSONArray data = TeamJsonUtils.stringToJsonArray(atts);
            if (data != null && data.length() > 0) { //data is not null            
                Message msg = new Message();
                msg.what = 3;
                msg.obj = data;
                mHandler.sendMessage(msg);
            } 
        }
        
        public void callJavaEditText(String content) {
            Log.d(TAG, "callJavaEditText content:"+content);
            Message msg = new Message();
            // Code 4 opens the plain-text overlay filled with the given text.
            msg.what = 4;
            msg.obj = content;
            mHandler.sendMessage(msg);
        }
        
        public void callJavaClickTaskMembers() {
            Log.d(TAG, "callJavaClickTaskMembers");
            mHandler.sendEmptyMessage(6);
        }
        
        public void callJavaClickExpireDate() {
            Log.d(TAG, "callJavaClickExpireDate");
            mHandler.sendEmptyMessage(7);
        }
        
        public void callJavaClickExpireTime() {
            Log.d(TAG, "callJavaClickExpireTime");
            mHandler.sendEmptyMessage(8);
        }
        
        public void callJavaClickRemindDate() {
            Log.d(TAG, "callJavaClickRemindDate");
            mHandler.sendEmptyMessage(1011);
        }
        
        public void callJavaClickRemindTime() {
            Log.d(TAG, "callJavaClickRemindTime");
            mHandler.sendEmptyMessage(1012);
        }
        
        public void callJavaScrollTo(String top) {
            Log.d(TAG, "callJavaScrollTo="+top+" title height="+mTitleEdit.getHeight());
            Message msg = new Message();
            msg.what = 1013;
            // The offset arrives as a string and is parsed here; code 1013 scrolls by it.
            msg.arg1 = Integer.valueOf(top);
            mHandler.sendMessage(msg);
        }
        
        public void log(String msg) {
            Log.e("info", msg);
        }
    }
    
    /**
     * Runs page requests on the UI thread. The codes are 1001 attachment menu, 3 attachment list,
     * 4 overlay, 5 save, 6 task members, 7 and 8 expiry date and time, 1009 exit, 1010 simple
     * editor, 1011 and 1012 reminder date and time, 1013 scroll.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                openContextMenu(findViewById(R.id.team_notewebedit_attmenu));
            } else if (msg.what == 3) {
                TeamWebUtils.setWebViewAtts(mWebView, (JSONArray)msg.obj, mNote);                
            } else if (msg.what == 4) {
                showEditLayout(true);
                mContentEdit.setText((String)msg.obj);
                // The cursor goes to the end of the text.
                mContentEdit.setSelection(((String)msg.obj).length());
            } else if (msg.what == 5) {
                saveNote();
            } else if(msg.what == 6) {
                Bundle b = new Bundle();
                ArrayList<Long> selects = new ArrayList<Long>();
                ArrayList<Long> bases = new ArrayList<Long>();
                // Current members are preselected and every team member with a positive id is
                // offered; the result comes back under team_gettaskmembers.
                for (TeamTaskMember tm : mNote.taskMembers)
                    selects.add(tm.userId);
                TeamTeam team = TeamCache.getInstance().getTeam(mNote.teamId); 
                for (TeamMember tm : team.teamMembers) {
                    if (tm.userId > 0)
                        bases.add(tm.userId);
                }            
                    
                b.putSerializable("selects", selects);
                b.putSerializable("bases", bases);
                b.putString("type", "SelectTaskMember");
                runActivityForResult("TeamSelectMemberAct",b,R.id.team_gettaskmembers);
            } else if(msg.what == 7) {
                setExpiresDate();
            } else if(msg.what == 8) {
                setExpiresTime();
            } else if(msg.what == 1009) {
                String title = mTitleEdit.getText().toString().trim();
                // A new note whose page still holds only the initial placeholder body, and whose
                // title is empty or the default, closes without asking; anything else goes through
                // the goBack confirm.
                if (mNote.noteId == 0 && msg.obj.equals("&nbsp;") && 
                        (title.length()==0 || title.equals("未命名"))) {
                    toFinish();
                } else {
                    goBack();
                }
            } else if (msg.what == 1010) {
                // The rich-text test runs on a throwaway copy, so mNote is not decoded when the
                // switch is refused.
                TeamNote note = new TeamNote();
                note.content = new String(mNote.content);
                note.decodeContent();
                note.decodeAtt(true);
                if (TeamNoteUtils.isRichText(note.content)) {
                    TeamUiUtils.alert(TeamNoteWebEditAct.this, R.string.alert_cant_open_simpleedit);
                } else {
                    saveInput();
                    Bundle b = new Bundle();
                    // mNote is decoded and its attachment string removed before it is passed on.
                    mNote.decodeContent();
                    mNote.deleteAttStr();
                    b.putSerializable("note", mNote);
                    b.putString("anim_in", "left");
                    // Notes and replies open the simple note editor, with new replies also passing
                    // the current bar title; top-level tasks open the task editor. This activity
                    // then finishes.
                    if (mNote.type.equals("note") || mNote.replyId > 0) {
                        if (mNote.noteId == 0 && mNote.replyId > 0)
                            b.putString("title", getSupportActionBar().getTitle().toString());
                        runActivity("TeamNoteEditAct",b); //simple edit
                    } else {
                        runActivity("TeamTaskEditAct",b);
                    }
                    TeamUiUtils.showToast(TeamNoteWebEditAct.this, R.string.alert_tosimpleedit);
                    toFinish();
                }
                note.atts.clear();
            } else if(msg.what == 1011) {
                setRemindDate();
            } else if(msg.what == 1012) {
                setRemindTime();
            } else if(msg.what == 1013) {
                // The title field's height is added to the offset from the page before mRoot is
                // scrolled.
                mRoot.scrollTo(0, msg.arg1 + mTitleEdit.getHeight());
            }
        }
    };
    
    /**
     * Changes state only when the overlay is not already in the requested state. The action bar is
     * hidden while the overlay is up; when it closes, the keyboard is hidden and the bar shown
     * again.
     */
    private void showEditLayout(boolean isShow) {
        if(isShow && mEditLayout.getVisibility() != View.VISIBLE) {
            mEditLayout.setVisibility(View.VISIBLE);
            mContentEdit.requestFocus();
            getSupportActionBar().hide();
        } else if(!isShow && mEditLayout.getVisibility() != View.GONE) {
            mEditLayout.setVisibility(View.GONE);
            TeamKeyBoardManager.hideKeyboard(this, mContentEdit);
            getSupportActionBar().show();
        }
    }
    
    /**
     * Inserts an empty MediaStore image row and passes its URI as EXTRA_OUTPUT, so the camera
     * writes there and onActivityResult reads mCameraUri. An IllegalArgumentException is reported
     * as a storage error, and any other failure as no camera.
     */
    private void startCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "image");
            mCameraUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
            TeamUtilsDialog.startIntentForResult(this, intent,R.string.alert_noteedit_nocamera, R.id.team_notewebedit_camera);
        } catch (IllegalArgumentException e) {
            TeamUiUtils.alert(this, R.string.errorMsg_Sdcard_IOException);
        } catch (Exception e) {
            TeamUiUtils.alert(this, R.string.alert_noteedit_nocamera);
        }
    }
    
    /**
     * Checks a local file and adds it to both mNote and the page; a null path is only logged.
     */
    private void addAtt(String path, boolean delete) {
        if(path == null) {
            Log.e(TAG, "addAtt path is NULL");
        } else {
            Log.i(TAG, "srcpath: "+path);
            // The test is size greater than 200, so a note that already holds 200 still takes one
            // more.
            if (mNote.atts.size() > 200) {
                TeamUiUtils.alert(this, R.string.alert_att_toomuch);
            } else {
                File file = new File(path);
                // File.length is 0 both for a missing file and an empty one, so both get the same
                // alert; the upper limit is 20 MiB, that is 20,971,520 bytes.
                if (file.length() <= 0) { // file not exist or file is empty
                    TeamUiUtils.alert(this, R.string.alert_att_isempty);
                } else if (file.length() > 20*1024*1024) { // 20M
                    TeamUiUtils.alert(this, R.string.alert_att_toobig);
                } else {
                    TeamAttachment att = TeamAttachment.newAtt(path);
                    mNote.atts.add(att);
                    TeamWebUtils.insertAtt(mWebView, att);
                }
            }
        }
    }
    
    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, falling back to
     * the URI's own path when the query returns no cursor. Any exception yields null, which addAtt
     * logs and ignores.
     */
    private String getPath(Uri uri) {
        String ret = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            if (cursor != null) { // DATA is the path
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read.
                cursor.moveToFirst();
                ret = cursor.getString(column_index);
            } else { // path is uri.getPath()
                ret = uri.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Validates, encodes and sends the note; respondNetSaveNote handles the answer.
     */
    private void saveNote() {
        saveInput();
        // For top-level tasks, a reminder in the past or after the expiry only shows a toast;
        // saving still goes on.
        if (mNote.type.equals("task") && mNote.replyId == 0) {
            if (mNote.taskRemind < System.currentTimeMillis() / 1000)
                TeamUiUtils.showToast(this, R.string.alert_remindtime_wrong);
            else if (mNote.taskRemind > mNote.taskExpires)
                TeamUiUtils.showToast(this, R.string.alert_remind_after_expires);
        }
        // A reply needs body text or an attachment, and a top-level task needs at least one
        // member; otherwise nothing is sent.
        if (mNote.replyId > 0 && mNote.content.length() == 0 && mNote.atts.size() == 0) {
            TeamUiUtils.showToast(this, R.string.alert_reply_isempty);   
        } else if (mNote.type.equals("task") && mNote.replyId==0 && mNote.taskMembers.size() == 0) {
            TeamUiUtils.alert(this, R.string.alert_savetask_member_empty);
        } else {
            mNote.encodeContent(true);
            if (mNote.noteId > 0)
                mProgress.setMessage(getString(R.string.savenote_in));
            else if (mNote.replyId > 0)
                mProgress.setMessage(getString(R.string.savereply_in));
            else
                mProgress.setMessage(getString(R.string.in_progress));
            mProgress.show();
            
            // The action type uses this order of checks: reply first, then existing note, else
            // new. respondNetSaveNote reads it back as input 1.
            String type = "newNote";
            if (mNote.replyId > 0)
                type = "replyNote";
            else if (mNote.noteId > 0)
                type = "editNote";
            TNAction.runActionAsync(TeamActionType.NetSaveNote, mNote, type, "richText");
        }
    }
    
    public void respondNetSaveNote(TNAction aAction) {
        // The progress dialog is hidden first; if the activity is no longer in front, nothing else
        // runs.
        mProgress.hide();
        if (!isInFront)
            return;
        if (TeamHandleError.handleError(aAction, this))
            return;
        // The saved note comes back as output 0, and the save type is input 1, the second argument
        // passed in saveNote.
        TeamNote note = (TeamNote)aAction.outputs.get(0);
        String type = (String)aAction.inputs.get(1);
        if (type.equals("replyNote")) {
            TeamUiUtils.showToast(this, R.string.replynote_ok);
            // After a reply, the parent's reply list is refreshed.
            TNAction.runActionAsync(TeamActionType.NetGetReplys, note.teamId, note.replyId, 9999999999L, 100);
        }
        else if (type.equals("editNote"))
            TeamUiUtils.showToast(this, R.string.savenote_ok);
        else if (type.equals("newNote")) {
            // New items pick a toast by type and by whether this was a copy.
            if (note.type.equals("task")) {
                if (mType.equals("Copy"))
                    TeamUiUtils.showToast(this, R.string.copytask_ok);
                else
                    TeamUiUtils.showToast(this, R.string.saveTask_ok);
            } else {
                if (mType.equals("Copy"))
                    TeamUiUtils.showToast(this, R.string.copynote_ok);
                else
                    TeamUiUtils.showToast(this, R.string.savenote_ok);
            }
        }
        // Every successful save refreshes the team news list before the activity closes.
        TNAction.runActionAsync(TeamActionType.NetGetTeamNews, note.teamId, 9999999999L, 20);
        toFinish();
    }
    
    public void respondLockNote(TNAction aAction) {
        if (TeamHandleError.handleError(aAction, this))
            return;
        // When the server reports the note as being edited by another user, an alert names that
        // user and closes the editor once it is acknowledged. A lock held by the current user, or
        // any other status, lets editing go on.
        if (aAction.outputs.get(0).toString().equals("editing")) {
            long userId = Long.valueOf(aAction.outputs.get(1).toString());
            if (userId != TeamSettings.getInstance().userId) {
                String userName = aAction.outputs.get(2).toString();            
                TeamUiUtils.alertRunner(this, getString(R.string.team_noteview_statusinfo, userName),
                        new TNAction.TNRunner(this,"toFinish"));
            }
        }
    }
    
    /**
     * Referenced by name in the TNRunner objects above, so the name must stay in step with those
     * strings.
     */
    public void toFinish() {
        finish();
    }
}
