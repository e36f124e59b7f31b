/*
 * Plain-text note editor that loads a note from intent extras (new, edit or copy) or from saved
 * state, edits its title, content, attachments and @-mentions, then saves it through the
 * asynchronous NetSaveNote action. onCreate registers responders for the save and lock actions,
 * and for a note with a positive ID it asks for a lock; respondLockNote closes the editor when the
 * server reports another user editing. saveInput copies the text fields into mNote before every
 * save, state save or hand-off, while configView writes mNote back into the views. Results from
 * the camera, gallery, file explorer and member picker return through onActivityResult, keyed by
 * the view IDs used as request codes.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.Data.TeamAttUtils;
import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.Data.TeamUser;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own click, title-focus and content-text listener, so onClick, onFocusChange and
 * afterTextChanged below are wired to the views in initView.
 */
public class TeamNoteEditAct extends TeamActBase implements View.OnFocusChangeListener, TextWatcher, View.OnClickListener {
    private EditText mTitleView;
    private EditText mContentView;
    private LinearLayout mAttsLayout;

    private TeamNote mNote;

    /**
     * MediaStore entry the camera writes into; it is kept in the instance state so the result can
     * still be found if the activity is recreated while the camera app runs.
     */
    private Uri mCameraUri = null;
    /**
     * Screen scaledDensity, used to turn thumbnail margins into pixels; at 2.0 the 2 and 4 margins
     * become 4 and 8 pixels.
     */
    private float mScale;
    /**
     * Attachment whose thumbnail was tapped last; the context menu actions apply to it.
     */
    private TeamAttachment mCurrAtt;
    /**
     * Only the "Copy" value is read, to pick the success toast in respondNetSaveNote.
     */
    private String mType = "";//用于区分是编辑，新建还是复制笔记

    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_noteedit_plaintext);
        // The strings name the respond methods below, so renaming either method must also change
        // it here.
        TNAction.regResponder(TeamActionType.NetSaveNote, this, "respondNetSaveNote");
        TNAction.regResponder(TeamActionType.LockNote, this, "respondLockNote");

        initView();
        initNote();
        // initNote has already called toFinish when no note was found; returning here skips the
        // lock request on a null note.
        if( mNote == null ) return;

        // Only notes that already have a server ID are locked; the matching "unlock" is sent from
        // the back-key dialog in onKeyDown.
        if( mNote.noteId>0 ) {
            TNAction.runActionAsync(TeamActionType.LockNote, mNote.teamId, mNote.noteId, "lock");
        }
    }

    private void initView() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        mScale = metric.scaledDensity;

        // One dialog is built here and reused for every save, then dismissed in onDestroy.
        mProgress = TeamUiUtils.progressDialog(this, R.string.savenote_in);

        mContentView = (EditText) findViewById(R.id.team_noteedit_plaintext_content);
        mTitleView = (EditText) findViewById(R.id.team_noteedit_plaintext_title);
        mAttsLayout = (LinearLayout) findViewById(R.id.team_noteedit_plaintext_attslayout);
        findViewById(R.id.team_noteedit_plaintext_save).setOnClickListener(this);
        findViewById(R.id.team_noteedit_plaintext_camera).setOnClickListener(this);
        findViewById(R.id.team_noteedit_plaintext_photo).setOnClickListener(this);
        findViewById(R.id.team_noteedit_plaintext_insertcurrenttime).setOnClickListener(this);
        findViewById(R.id.team_noteedit_plaintext_file).setOnClickListener(this);
        findViewById(R.id.team_noteedit_plaintext_towebedit).setOnClickListener(this);
        findViewById(R.id.team_noteedit_plaintext_atsview).setOnClickListener(this);

        mTitleView.setOnFocusChangeListener(this);
        mContentView.addTextChangedListener(this);
        mContentView.requestFocus();

        // The attmenu view serves only as the anchor for the attachment menu; thumbnails open it
        // with openContextMenu instead of a long press.
        registerForContextMenu(this.findViewById(R.id.team_noteedit_plaintext_attmenu));

    }

    private void initNote() {
        Intent i = getIntent();
        // Extras are checked in this order, so if several are present the first one wins; with
        // none, mNote stays null and the activity finishes. On recreation this still runs from the
        // intent, and onRestoreInstanceState replaces mNote afterwards.
        if( i.hasExtra("note") ) {
            mType = "New";
            mNote = (TeamNote) i.getSerializableExtra("note");
        } else if( i.hasExtra("NoteForEdit") ) {
            mType = "Edit";
            long noteId = i.getLongExtra("NoteForEdit", 0);
            mNote = TeamCacheUtils.getNote(noteId, false);
            mNote.decodeContent();
            mNote.decodeAtt(true);
        } else if( i.hasExtra("CopyNote") ) {
            mType = "Copy";
            long noteId = i.getLongExtra("CopyNote", 0);
            mNote = TeamCacheUtils.getNote(noteId, false);
            mNote.resetToNewNote();
            mNote.decodeContent();
            mNote.decodeAtt(true);
            // A copy is placed in the team given by Current_TeamId, which becomes 0 when that
            // extra is missing.
            mNote.teamId = i.getLongExtra("Current_TeamId", 0); //复制笔记到其它笔记本上。
        }
        if( mNote == null ) {
            toFinish();
            return;
        }
        
        // A positive replyId puts the screen in reply mode: the title is hidden, the @ button is
        // shown, and the action bar shows the "title" passed in the intent.
        if( mNote.replyId>0 ) {
            mTitleView.setVisibility(View.INVISIBLE);
        	View at = findViewById(R.id.team_noteedit_plaintext_at);
        	at.setVisibility(View.VISIBLE);
            findViewById(R.id.team_noteedit_plaintext_at_divide).setVisibility(View.VISIBLE);
        	at.setOnClickListener(this);
            TextView actionbarTitle=(TextView) findViewById(R.id.team_noteedit_actionbartitle);
            actionbarTitle.setVisibility(View.VISIBLE);
            actionbarTitle.setText(getIntent().getStringExtra("title"));
            mContentView.setHint(R.string.reply_content_hint);
        }
    }

    /**
     * Replies always get an empty title. A regular note gets the trimmed title, and an empty one
     * is replaced by the default name, which is also written back to the view. Content is stored
     * untrimmed.
     */
    private void saveInput() {
        if(mNote.replyId==0){
            String title = mTitleView.getText().toString().trim();
            if(!title.equals(mNote.title)){
                mNote.title = title;
            }
            if( mNote.title.length()==0 ) {
                mNote.title="未命名";
                mTitleView.setText(mNote.title);
            }
        }else{
            mNote.title = "";
        }
        mNote.content = mContentView.getText().toString();
    }

    private void initContentView() {
        //调整Content框的大小
        int attViewHeight = 0;//这个数值应该被计算出来的
        if (mNote.atts!=null && mNote.atts.size()>0){
            attViewHeight = 123;//这个数值应该被计算出来的
        }
        // Example: a 1280-pixel screen, 90 dp converted to 180 pixels, attachments present (123)
        // and a 40-pixel line height give (1280-180-123)/40 = 24, plus 2, so 26 minimum lines.
        mContentView.setMinLines((getWindowManager().getDefaultDisplay().getHeight()-TeamUtils.dipToPx(this, 90)-attViewHeight)/mContentView.getLineHeight()+2);
    }

    private void refreshAttsView() {
        // Old thumbnails are cleared first so repeated configView calls don't stack duplicates.
        mAttsLayout.removeAllViews();
        for(TeamAttachment att:mNote.atts){
            ImageView attView = new ImageView(this);
            setAttView(attView, att);
            mAttsLayout.addView(attView);
        }
        mAttsLayout.setGravity(Gravity.CENTER);
    }

    private void refreshAtsView() {
        TextView atsView = (TextView) findViewById(R.id.team_noteedit_plaintext_atsview);
        // The mention row shows only for replies with at least one mention; otherwise it is
        // removed from the layout.
        if (mNote.replyId > 0 && mNote.ats!=null && mNote.ats.size() > 0) {
            atsView.setVisibility(View.VISIBLE);
            atsView.setText(mNote.formatAtsToMsg());
        } else {
            atsView.setVisibility(View.GONE);
        }
    }

    private void setAttView(ImageView attView, final TeamAttachment att) {
        // Each thumbnail is 100 pixels wide and as tall as its content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The ranges are open at both ends, so a type of exactly 10000 or 20000 falls through to
        // the unknown icon. Only image types get a 100x73 thumbnail and margins; all other types
        // get a fixed icon and no margins.
        if (att.type>10000 && att.type<20000) {
            Bitmap thumbnail = TeamAttUtils.makeThumbnailBitmap(att.path, 100, 73);
            if (thumbnail != null) {
                attView.setImageBitmap(thumbnail);
            } else {
                //没有图像
                attView.setImageURI(Uri.parse(att.path));
            }
            layoutParams.setMargins((int) (2 * mScale), (int) (4 * mScale), (int) (2 * mScale), (int) (4 * mScale));
        } else if (att.type>20000 && att.type<30000) {
            //mp3
            attView.setImageResource(R.drawable.ic_audio);
        } else if (att.type==40001) {
            //pdf
            attView.setImageResource(R.drawable.ic_pdf);
        } else if (att.type==40002) {
            //txt
            attView.setImageResource(R.drawable.ic_txt);
        } else if (att.type==40003 || att.type==40010) {
            //word
            attView.setImageResource(R.drawable.ic_word);
        } else if (att.type==40005 || att.type==40011) {
            //ppt
            attView.setImageResource(R.drawable.ic_ppt);
        } else if (att.type==40009 || att.type==40012) {
            //excel
            attView.setImageResource(R.drawable.ic_excel);
        } else {
            //unknow type
            attView.setImageResource(R.drawable.ic_unknown);
        }
        attView.setLayoutParams(layoutParams);
        // The tapped attachment is stored before the menu opens, because onContextItemSelected has
        // no other way to know which one was chosen.
        attView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCurrAtt = att;
                openContextMenu(findViewById(R.id.team_noteedit_plaintext_attmenu));
            }
        });
    }

    @Override
    protected void onDestroy() {
    	// Dismissing here keeps the dialog window from outliving the activity.
    	mProgress.dismiss();
        super.onDestroy();
    }

    @Override
    protected void configView() {
        TeamCache.update(this);
        // When the base class's createStatus is 1, the views' current text is first copied into
        // mNote, so the setText calls below restore it instead of overwriting it.
        if( createStatus == 1 ) {
            saveInput();
        }
        refreshAttsView();
        initContentView();
        refreshAtsView();

        mTitleView.setText(mNote.title);
        mContentView.setText(mNote.content);

        // After the text is reset, the caret is put at the end of whichever field has focus.
        if (mTitleView.hasFocus()) {
            mTitleView.setSelection(mNote.title.length());
        } else if (mContentView.hasFocus()) {
            mContentView.setSelection(mNote.content.length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult:"+resultCode+" data:"+data);

        // The camera writes to mCameraUri and may return no data, so only that request is allowed
        // a null intent; every other request needs data.
        if (resultCode == RESULT_OK && (data != null || requestCode == R.id.team_noteedit_plaintext_camera)) {
            if (requestCode == R.id.team_noteedit_plaintext_camera) {
                // The camera and gallery URIs are turned into file paths through MediaStore; a
                // null path is logged and ignored by addAtt.
                addAtt(getPath(mCameraUri), false);
            } else if (requestCode == R.id.team_noteedit_plaintext_photo) {
                addAtt(getPath(data.getData()), false);
            } else  if( requestCode==R.id.team_noteedit_plaintext_file ) {
            	addAtt(data.getStringExtra("SelectedFile"), false);
            } else if( requestCode==R.id.team_noteedit_plaintext_at ) {
            	// Mentions are rebuilt from scratch: team members are scanned in order and each
            	// one whose ID was selected is copied in. The list follows team order, IDs not in
            	// the team are dropped, and an ID selected twice is added twice.
            	mNote.ats.clear();
                @SuppressWarnings("unchecked")
            	ArrayList<Long> selects = (ArrayList)data.getSerializableExtra("members");
            	TeamTeam team = TeamCache.getInstance().getTeam(mNote.teamId);
            	for(TeamMember tm:team.teamMembers){
                    for(long userId : selects){
                    	if( tm.userId==userId ){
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pending edits are copied into mNote before it is serialized, so typed text survives
        // recreation.
        saveInput();
        outState.putSerializable("NOTE", mNote);
        outState.putParcelable("CAMERA_URI", mCameraUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored note replaces the one initNote loaded from the intent during onCreate.
        mNote = (TeamNote) savedInstanceState.getSerializable("NOTE");
        mCameraUri = (Uri) savedInstanceState.getParcelable("CAMERA_URI");
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // The mention summary and the @ button both open the member picker.
        case R.id.team_noteedit_plaintext_atsview:
            toAt();
            break;
    	case R.id.team_noteedit_plaintext_at:
    		toAt();
    		break;
        case R.id.team_noteedit_plaintext_save:
        	saveNote();
            break;
        case R.id.team_noteedit_plaintext_camera:
            startCamera();
            break;
        case R.id.team_noteedit_plaintext_photo: {
            // The gallery picker returns through onActivityResult with the photo button's ID as
            // the request code.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            TeamUtilsDialog.startIntentForResult(
                    this, i, R.string.alert_noteedit_noimage,
                    R.id.team_noteedit_plaintext_photo);
            break;
        }
        case R.id.team_noteedit_plaintext_insertcurrenttime:
            if (mContentView.hasFocus()) {
                // The time goes into whichever field has focus; if neither has focus, nothing is
                // inserted.
                TeamUiUtils.insertCurrentTime(mContentView);
            } else if (mTitleView.hasFocus()) {
                TeamUiUtils.insertCurrentTime(mTitleView);
            }
            break;
        case R.id.team_noteedit_plaintext_file:
            runActivityForResult("TeamFileExplorAct", null, R.id.team_noteedit_plaintext_file);
            break;

        case R.id.team_noteedit_plaintext_towebedit: {
            Bundle b = new Bundle();
            // Content and attachments are encoded before the note is handed to the web editor, and
            // this editor then finishes, so the web editor takes over the note.
            saveInput();
            mNote.encodeContent(false);
            mNote.encodeAtt();
            b.putSerializable("note", mNote);
            // A new reply has no title field of its own, so the heading shown in the action bar is
            // passed along.
            if( mNote.noteId==0 && mNote.replyId>0){
                b.putString("title",((TextView)findViewById(R.id.team_noteedit_actionbartitle)).getText().toString());
            }
            b.putString("anim_in", "right");
            runActivity("TeamNoteWebEditAct", b);

            TeamUiUtils.showToast(this, R.string.alert_towebedit);

            toFinish();
            break;
        }

        default:
            break;
        }
    }

    private void saveNote() {
        saveInput();
        // A reply is refused only when its content has length 0 and it has no attachments. Regular
        // notes are never refused here.
        if( mNote.replyId>0 && mNote.content.length()==0 && mNote.atts.size()==0 ){
            TeamUiUtils.showToast(this, R.string.alert_reply_isempty);
            return;
        }
        mNote.encodeContent(false);
        
        // The progress text is chosen in this order: existing note, then reply, then anything
        // else.
        if( mNote.noteId>0 ) {
        	mProgress.setMessage(getString(R.string.savenote_in));
        } else if( mNote.replyId>0 ) {
        	mProgress.setMessage(getString(R.string.savereply_in));
        } else {
        	mProgress.setMessage(getString(R.string.in_progress));
        }

        mProgress.show();
        // The type string comes back as inputs.get(1) in respondNetSaveNote. replyId is checked
        // first, so a reply that also has a positive noteId is still sent as "replyNote".
        String type = "newNote";
        if( mNote.replyId>0 ) type="replyNote";
        else if( mNote.noteId>0 ) type="editNote";
        TNAction.runActionAsync(TeamActionType.NetSaveNote, mNote, type, "plainText");
    }

    private void toAt() {
    	Bundle b = new Bundle();
    	// selects holds the IDs already mentioned, and bases holds the candidates with positive
    	// user IDs. Task notes draw candidates from the cached current note's task members, all
    	// other notes from the team's members.
    	ArrayList<Long> selects = new ArrayList<Long>();
    	ArrayList<Long> bases = new ArrayList<Long>();
    	for(TeamUser u: mNote.ats){
    		selects.add(u.userId);
    	}
        if( mNote.type.equals("task") ) {
            //TaskMember
            for(TeamTaskMember tm:TeamCache.currentNote().taskMembers){
                if(tm.userId>0) bases.add(tm.userId);
            }
        } else {
            //TeamMember
            TeamTeam team = TeamCache.getInstance().getTeam(mNote.teamId);
            for(TeamMember tm:team.teamMembers){
                if(tm.userId>0) bases.add(tm.userId);
            }
        }
        b.putSerializable("selects", selects);
        b.putSerializable("bases", bases);
        b.putString("type", "SelectAts");
        runActivityForResult("TeamSelectMemberAct", b, R.id.team_noteedit_plaintext_at);
    }

    private void startCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "image");
            // The MediaStore insert creates the target entry the camera writes into. Any exception
            // ends here in an alert without starting the camera, and mCameraUri may already have
            // been set.
            mCameraUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The camera is told to write the full-size image to this URI instead of returning a
            // thumbnail in the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
            TeamUtilsDialog.startIntentForResult(
                    this, intent, R.string.alert_noteedit_nocamera,
                    R.id.team_noteedit_plaintext_camera);
        } catch (IllegalArgumentException e) {
            TeamUiUtils.alert(this, R.string.errorMsg_Sdcard_IOException);
        } catch (Exception e) {
            TeamUiUtils.alert(this, R.string.alert_noteedit_nocamera);
        }
    }


    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(TAG, "onFocusChange"+v+hasFocus+((EditText)v).getSelectionStart());
        // When the title loses focus, surrounding spaces are removed. The caret is first clamped
        // to the trimmed length: for "  abc " with the caret at 6, the trimmed length is 3, so the
        // caret moves to 3 before the text is replaced.
        if (v.getId() == R.id.team_noteedit_plaintext_title && !hasFocus) {
            String title = ((EditText) v).getText().toString();
            String trimTitle = title.trim();
            if (!title.equals(trimTitle)) {
                if (((EditText) v).getSelectionStart() > trimTitle.length()) {
                    ((EditText) v).setSelection(trimTitle.length());
                }
                ((EditText) v).setText(trimTitle);
            }
        }
    }


    public void afterTextChanged(Editable s) {
        // The count shown is the raw character count of the content, spaces and newlines included.
        String content = mContentView.getText().toString();
        ((TextView) findViewById(R.id.noteedit_wordcount)).setText(
                String.format(getString(R.string.noteedit_content_lenth), content.length()));
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, so holding the key doesn't open several dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // For an existing note, the confirmation dialog gets a LockNote "unlock" action for
            // this note and a runner that finishes the activity.
            if( mNote.noteId>0 ){
        		//编辑旧笔记，提示用户产生的变化
            	TeamUtilsDialog.alertRunAction(this, new TNAction.TNRunner(this,"toFinish"), TeamActionType.LockNote, null, R.string.alert_editnote_cancel, mNote.teamId, mNote.noteId, "unlock");
            }else{
            	//新建笔记，输入内容为空，退出编辑不提示
            	String title = mTitleView.getText().toString().trim();
            	// A new note with blank content, no attachments and a title that is empty or the
            	// default name closes without asking.
            	if( mContentView.getText().toString().trim().equals("") && mNote.atts.size()==0 && (title.equals("") || title.equals("未命名")))
            	{
                    toFinish();
                    return true;
            	}
                TeamUtilsDialog.alertRunner(this, R.string.alert_editnote_cancel, new TNAction.TNRunner(this, "toFinish"));
            }
            // Back is consumed in every branch, so the activity closes only through toFinish.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.team_attmenu_view: {
                // mCurrAtt is null until a thumbnail has been tapped.
                if (mCurrAtt != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(mCurrAtt.path)), TeamAttUtils.getMimeType(mCurrAtt.type, mCurrAtt.path));
                    TeamUtilsDialog.startIntent(this, intent, R.string.alert_NoteView_CantOpenAttMsg);
                }
                break;
            }
        	case R.id.team_attmenu_delete: {
            	// configView runs after the removal to rebuild the thumbnails and re-size the
            	// content box.
            	mNote.atts.remove(mCurrAtt);
                configView();
                break;
        	}
        }
        return super.onContextItemSelected(item);
    }


    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
        case R.id.team_noteedit_plaintext_attmenu:
            getMenuInflater().inflate(R.menu.team_attmenu, menu);
            break;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }


    private String getPath(Uri uri) {
        String path = null;
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            // The DATA column holds the file path. With no cursor, the URI's own path is used. Any
            // exception is printed and leaves the path null.
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read.
                cursor.moveToFirst();
                path = cursor.getString(columnIndex);
            } else {
                path = uri.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    private void addAtt(String path, boolean delete) {
        if (path == null) {
            Log.e(TAG, "addAtt path is NULL");
            return;
        }
        Log.i(TAG, "srcpath: "+path);
        // The check runs before adding, so a note with 200 attachments can take one more (201);
        // after that, every further file is refused.
        if(mNote.atts.size()>200){
            TeamUiUtils.alert(this, R.string.alert_att_toomuch);
        }else{
            File file = new File(path);
            // Empty or missing files (length 0) are rejected, and so is anything over 20*1024*1024
            // = 20971520 bytes; exactly that size is accepted.
            if( file.length()<=0 ) {
                TeamUiUtils.alert(this, R.string.alert_att_isempty);
            } else if( file.length()>(20*1024*1024) ){
                TeamUiUtils.alert(this, R.string.alert_att_toobig);
            } else {
                mNote.atts.add(TeamAttachment.newAtt(path));
            }
        }
    }


    // BEGIN, action thread processer
    public void respondNetSaveNote(TNAction aAction) {
    	// The dialog is hidden whether the save succeeded or failed.
    	mProgress.hide();
        // handleError returns false when the action succeeded; on an error the editor stays open
        // with its input.
        if (TeamHandleError.handleError(aAction, this) == false) {
            TeamNote note = (TeamNote) aAction.outputs.get(0);    
            String type = (String)aAction.inputs.get(1);
            if( type.equals("replyNote") ){
            	TeamUiUtils.showToast(this, R.string.replynote_ok);
                // After a reply, the reply list of the parent note (note.replyId) is refreshed.
                TNAction.runActionAsync(TeamActionType.NetGetReplys, note.teamId, note.replyId, 9999999999L, 100);
            } else if( type.equals("editNote") ){
            	TeamUiUtils.showToast(this, R.string.savenote_ok);
            } else if( type.equals("newNote") ){
                if(mType.equals("Copy")){
                    TeamUiUtils.showToast(this, R.string.copynote_ok);
                }else{
                    TeamUiUtils.showToast(this, R.string.savenote_ok);
                }
            }
            // Team news is refreshed after every successful save type, then the editor closes.
            TNAction.runActionAsync(TeamActionType.NetGetTeamNews,note.teamId, 9999999999L, 20);//刷新动态
            toFinish();
        }
    }

    public void respondLockNote(TNAction aAction) {
        if (TeamHandleError.handleError(aAction, this) == false) {
        	// A lock response carries a status, then a user ID and a user name; only an "editing"
        	// status from a different user closes the editor, after an alert.
        	String type = aAction.outputs.get(0).toString();
        	if( type.equals("editing") ){
        		long userId = Long.valueOf(aAction.outputs.get(1).toString());
        		if( userId != TeamSettings.getInstance().userId  ){
        			String userName = aAction.outputs.get(2).toString();
        			TeamUiUtils.alertRunner(this, getString(R.string.team_noteview_statusinfo, userName), new TNAction.TNRunner(this, "toFinish"));
        		}
        	}
        }
    }
    // END, action thread processer

    public void toFinish() {
    	// toFinish is public because TNRunner invokes it by name from dialogs and lock responses.
    	finish();
    }


}
