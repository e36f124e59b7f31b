/*
 * Android screen for creating, copying, editing or replying with a team task. It fills a TeamNote
 * from the launching intent, lets the user edit the title, content, expiry and reminder times,
 * task members and attachments, and sends the result through an asynchronous NetSaveNote action.
 * initNote picks the note, configView copies its fields into the views, and saveInput copies the
 * title and content back before a save, a hand-off to the web editor or a state save. Existing
 * notes are locked on open, and respondLockNote offers to close the screen when a different user
 * is editing. Camera, gallery, file and member results come back through onActivityResult, while
 * the date and time listeners change mNote directly; taskExpires and taskRemind are kept in
 * seconds.
 */
package com.zalravia.Team.Activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamDatePickerDialog;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.Adapter.TeamTaskMembersAdapter;
import com.zalravia.Team.Data.TeamAttUtils;
import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;
import com.zalravia.Team.View.OnKeyBoardShowListener;
import com.zalravia.Team.View.TNLinearLayout;
import com.zalravia.Team.View.TeamGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class TeamTaskEditAct extends TeamActBase implements View.OnFocusChangeListener ,View.OnClickListener ,OnKeyBoardShowListener{

	/**
	 * Content Uri created just before the camera starts, read back in onActivityResult, and kept
	 * across recreation through the saved instance state.
	 */
	private Uri mCameraUri = null;
	private TeamNote mNote;
	private EditText mTitleView;
	private EditText mContentView;
	private Button mExpiresDateBtn;
	private Button mExpiresTimeBtn;
	private Button mRemindDateBtn;
	private Button mRemindTimeBtn;
	private TeamGridView mTaskMembers;
    private LinearLayout mAttsLayout;
    private LinearLayout mMembersLayout;
    private View mButtonToolBar;
    /**
     * Attachment whose icon was tapped last; it is the target of the attachment context menu's
     * view and delete items.
     */
    private TeamAttachment mCurrAtt;
    private ProgressDialog mProgress;
	/**
	 * Set by initNote to "New", "Edit" or "Copy"; only "Copy" is checked later, to pick the toast
	 * shown after a new note is saved.
	 */
	private String mType = "";
	private TeamTaskMembersAdapter mAdapter;
	/**
	 * Scaled density of the display, used to turn the thumbnail margins into pixels.
	 */
	private float mScale;
    /**
     * Wall-clock millis of the last accepted remind-time pick. Only the remind-time listener
     * writes it, but all four picker listeners drop a callback that comes within 500 ms of it.
     */
    private long onTimeSetTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		   setTheme(R.style.Theme_Styled);
		   super.onCreate(savedInstanceState);
		   
           setContentView(R.layout.team_taskedit);    
           getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
           setSupportProgressBarIndeterminateVisibility(false);
           
           // The strings name the public respond methods further down, so keep them in step if
           // those methods are renamed.
           TNAction.regResponder(TeamActionType.NetSaveNote, this, "respondNetSaveNote");
           TNAction.regResponder(TeamActionType.LockNote, this, "respondLockNote");
    	
           initView();
           initNote();
           // initNote has already called toFinish when no note could be found, so nothing below
           // may touch mNote.
           if (mNote == null) return;
           
           // Only saved notes have a positive id, so new and copied notes are never locked.
           if(mNote.noteId > 0) {
        	   TNAction.runActionAsync(TeamActionType.LockNote, mNote.teamId, mNote.noteId,"lock");
           }
           
           if(mNote.noteId == 0) {//new note
 		    	if(mNote.type.equals("note")) {
 		    		getSupportActionBar().setTitle(R.string.new_note);
 		    	}else if(mNote.type.equals("task")) {
 		    		getSupportActionBar().setTitle(R.string.new_task);
 		    	}
 		    }else {
 		    	if(mNote.type.equals("note")) {
 		    		getSupportActionBar().setTitle(R.string.edit_note);
 		    	}else if(mNote.type.equals("task")) {
 		    		getSupportActionBar().setTitle(R.string.edit_task);
 		    	}
 		    }
	}

	/**
	 * Binds the views and listeners, creates the save progress dialog and the member grid adapter,
	 * and sets the content box's first minimum height with the keyboard assumed hidden.
	 */
	private void initView() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScale  = metric.scaledDensity;
		mProgress = TeamUiUtils.progressDialog(this, R.string.savetask_in);
		mContentView = (EditText) findViewById(R.id.team_taskedit_content);
		mTitleView = (EditText) findViewById(R.id.team_taskedit_title);
		mExpiresDateBtn = (Button) findViewById(R.id.team_taskedit_expires_date);
		mExpiresTimeBtn = (Button) findViewById(R.id.team_taskedit_expires_time);
		mRemindDateBtn = (Button) findViewById(R.id.team_taskedit_remind_date);
		mRemindTimeBtn = (Button) findViewById(R.id.team_taskedit_remind_time);
		mTaskMembers = (TeamGridView) findViewById(R.id.team_taskedit_members);
		mAttsLayout = (LinearLayout) findViewById(R.id.team_taskedit_attslayout);
		mButtonToolBar = findViewById(R.id.team_taskedit_buttontoobar);
		mMembersLayout = (LinearLayout) findViewById(R.id.team_taskedit_members_layout);
		
		findViewById(R.id.team_taskedit_camera).setOnClickListener(this);
		findViewById(R.id.team_taskedit_photo).setOnClickListener(this);
		findViewById(R.id.team_taskedit_insertcurrenttime).setOnClickListener(this);
		findViewById(R.id.team_taskedit_file).setOnClickListener(this);
		findViewById(R.id.team_taskedit_towebedit).setOnClickListener(this);

		mExpiresDateBtn.setOnClickListener(this);
		mExpiresTimeBtn.setOnClickListener(this);
		mRemindDateBtn.setOnClickListener(this);
		mRemindTimeBtn.setOnClickListener(this);
		mMembersLayout.setOnClickListener(this);
		
		((TNLinearLayout)findViewById(R.id.team_taskedit_layout)).setOnKeyBoardShowListener(this);
		
		// The adapter starts empty; configView later fills it from mNote.taskMembers.
		mAdapter = new TeamTaskMembersAdapter(this,mCurrentTeamId);
		mTaskMembers.setAdapter(mAdapter);
		mTitleView.setOnFocusChangeListener(this);
		mTitleView.requestFocus();

		mContentView.setOnFocusChangeListener(this);
		registerForContextMenu(findViewById(R.id.team_taskedit_attmenu));
		setContentViewMinLines(false);

		// The grid takes every touch itself and returns true, so its items never get their own
		// clicks, and the whole grid acts as one button that opens the member picker.
		mTaskMembers.setOnTouchListener(new View.OnTouchListener() {
			long actionStartTime = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					mMembersLayout.setBackgroundResource(R.drawable.whitebtn_selecotr);

					break;
				case MotionEvent.ACTION_DOWN:
					mMembersLayout.setBackgroundResource(R.drawable.btn_default_pressed);

					actionStartTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					// For example, a 120 ms press opens the picker and a 450 ms press only
					// restores the background; ACTION_MOVE is ignored.
					long pressDuration = System.currentTimeMillis() - actionStartTime;
					mMembersLayout.setBackgroundResource(R.drawable.whitebtn_selecotr);

					// a short touch counts as a click
					if (pressDuration < 300) {
						clickMembers();
						break;
					}

				}

				return true;
			}
		});
	}
	/**
	 * Chooses the note from whichever extra is present, checked in this order: "note" holds a
	 * serialized new note, "NoteForEdit" a cached note id to edit, and "CopyNote" a cached note id
	 * to copy.
	 */
	private void initNote() {
		Intent i = getIntent();
		if (i.hasExtra("note")) {// new
			mType = "New";
			mNote = (TeamNote) i.getSerializableExtra("note");
		} else if (i.hasExtra("NoteForEdit")) {// edit
			mType = "Edit";
			long noteId = i.getLongExtra("NoteForEdit", 0);
			mNote = TeamCacheUtils.getNote(noteId, false);
			mNote.decodeContent();
			mNote.decodeAtt(true);
		} else if (i.hasExtra("CopyNote")) {// copy
			mType = "Copy";
			long noteId = i.getLongExtra("CopyNote", 0);
			mNote = TeamCacheUtils.getNote(noteId, false);
			// resetToNewNote runs before decoding, so the copy is saved later as a new note.
			mNote.resetToNewNote(); // reinit status
			mNote.decodeContent();
			mNote.decodeAtt(true);

			// A copy starts with no members, is due 24 hours from now and reminds one hour
			// earlier. For example, now = 1,000,000 s gives taskExpires = 1,086,400 and taskRemind
			// = 1,082,800.
			mNote.teamId = i.getLongExtra("Current_TeamId", 0);
			mNote.taskMembers = new Vector<TeamTaskMember>();
			mNote.taskExpires = System.currentTimeMillis() / 1000 + 24 * 60
					* 60L;
			mNote.taskRemind = mNote.taskExpires - 60 * 60L;

		}

		// No matching extra leaves mNote null, and the activity then closes.
		if (mNote == null) {
			toFinish();
			return;
		}
		
		// Replies have no title of their own; saveInput clears it to "".
		if(mNote.replyId > 0 ) {
			mTitleView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sizes the content box to fill the screen below the fixed parts. For example, a display
	 * height of 800 px, a dipToPx result of 390 and a line height of 30 give (800 - 0 - 390 - 0) /
	 * 30 + 2 = 15 lines, or (800 - 280 - 390) / 30 + 2 = 6 when the keyboard flag is set.
	 */
	private void setContentViewMinLines(boolean keyboardIsShowing) {
		int attViewHeight = 0;
		
		int keyboardHeight = 0 ;
		if(keyboardIsShowing) {
			keyboardHeight = 280;
		}
		
		int minLines = (getWindowManager().getDefaultDisplay().getHeight() - keyboardHeight - TeamUtils.dipToPx(this, 260.0F) - attViewHeight)/ mContentView.getLineHeight() +2;
		mContentView.setMinLines(minLines);
		Log.d(TAG,"setMinLines:" + minLines);
		
	}

	/**
	 * Copies the title and content fields into mNote. It must run before encoding, serializing or
	 * saving, or recent typing is lost.
	 */
	private void saveInput() {
		if (mNote.replyId == 0) {
			String title = mTitleView.getText().toString().trim();
			if (!title.equals(mNote.title)) {
				mNote.title = title;
			}
			if (mNote.title.length() == 0) {//如果用户不输入标题,以"未命名"为标题
				
				// goBack treats this placeholder like an empty title when it decides whether to
				// confirm leaving.
				mNote.title = "未命名";
				mTitleView.setText(mNote.title);
			}
		} else {
			mNote.title = "";
		}
		mNote.content = mContentView.getText().toString();
	}
	/**
	 * Rebuilds one icon per attachment, in list order, each time it is called, so a removal in
	 * mNote.atts only appears after this runs.
	 */
	private void refreshAttsView() {
		mAttsLayout.removeAllViews();
		for (final TeamAttachment att : mNote.atts) {
            ImageView attView = new ImageView(this);
            setAttView(attView,att);
            mAttsLayout.addView(attView);
        }
		
		mAttsLayout.setGravity(Gravity.CENTER);

	}
	
	/**
	 * Picks the icon from the attachment's numeric type. Only the range between 10000 and 20000
	 * (both ends excluded) gets a real thumbnail and margins, and any type not listed gets the
	 * unknown icon. The width is a fixed 100 px.
	 */
	private void setAttView(ImageView attView ,final TeamAttachment att) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (att.type > 10000 && att.type < 20000) {
        	Bitmap thumbnail = TeamAttUtils.makeThumbnailBitmap(att.path, 100, 73);
        	if(thumbnail != null) {
        		attView.setImageBitmap(thumbnail);
        	}else {
        		// When no thumbnail can be made, the image is loaded from the path itself.
        		attView.setImageURI(Uri.parse(att.path));
        	}
            // At a scale of 2.0 this gives 4 px left and right and 8 px top and bottom.
            layoutParams.setMargins((int)(2*mScale), (int)(4*mScale), (int)(2*mScale), (int)(4*mScale));
        } else if (att.type > 20000 && att.type < 30000) {
        	attView.setImageResource(R.drawable.ic_audio);
        } else if (att.type == 40001) {
        	attView.setImageResource(R.drawable.ic_pdf);
        } else if (att.type == 40002) {
        	attView.setImageResource(R.drawable.ic_txt);
        } else if (att.type == 40003 || att.type == 40010) {
        	attView.setImageResource(R.drawable.ic_word);
        } else if (att.type == 40005 || att.type == 40011) {
        	attView.setImageResource(R.drawable.ic_ppt);
        } else if (att.type == 40009 || att.type == 40012) {
        	attView.setImageResource(R.drawable.ic_excel);
        } else {
        	attView.setImageResource(R.drawable.ic_unknown);
        }
        attView.setLayoutParams(layoutParams);
        attView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrAtt = att;
				openContextMenu(findViewById(R.id.team_taskedit_attmenu));	
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing here stops the progress dialog from outliving its activity window.
		mProgress.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void configView() {
		TeamCache.update(this);
		// When createStatus is 1, the typed text is saved into mNote first, so the setText calls
		// below put back what the user typed and not older note values.
		if (createStatus == 1) {
			saveInput();
		}
		refreshAttsView();
		mTitleView.setText(mNote.title);
		mContentView.setText(mNote.content);
		// setText moves the caret to the start, so the focused field's caret goes back to its end.
		if(mTitleView.hasFocus()) {
			mTitleView.setSelection(mNote.title.length());
		}else if(mContentView.hasFocus()) {
			mContentView.setSelection(mNote.content.length());
		}
		mExpiresDateBtn.setText(TeamUtils.formatTimeToDay(mNote.taskExpires * 1000));
		mExpiresTimeBtn.setText(TeamUtils.formatTimeToTime(mNote.taskExpires * 1000));
		mRemindDateBtn.setText(TeamUtils.formatTimeToDay(mNote.taskRemind * 1000));
		mRemindTimeBtn.setText(TeamUtils.formatTimeToTime(mNote.taskRemind * 1000));

		mAdapter.update(mNote.taskMembers);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onKeyBoardShow(boolean isShow) {
		// The toolbar only shows while the keyboard is up and the content box has focus;
		// onFocusChange also toggles it when the focus moves.
		if(isShow && mContentView.hasFocus()) {
			mButtonToolBar.setVisibility(View.VISIBLE);
		}else {
			mButtonToolBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult:" + resultCode + " data:" + data);
		// A camera result may come with null data, because the photo goes to the EXTRA_OUTPUT Uri,
		// so only that request code is accepted without data.
		if (resultCode == Activity.RESULT_OK && (data != null || requestCode == R.id.team_taskedit_camera )  ) {
			if (requestCode == R.id.team_taskedit_camera) {
                addAtt(getPath(mCameraUri ),false);
            }else if (requestCode == R.id.team_taskedit_photo) {
            	addAtt(getPath(data.getData()),false);
            }else if(requestCode == R.id.team_taskedit_members_layout) {
            	// Rebuilds the member list from the ids that came back. Walking team.teamMembers
            	// on the outside keeps the team's order and drops ids that are not in the team.
            	mNote.taskMembers.clear();
            	ArrayList<Long> selects = (ArrayList<Long>) data.getSerializableExtra("members");
            	TeamTeam team =  TeamCache.getInstance().getTeam(mNote.teamId);
            	for (TeamMember tm : team.teamMembers) {
        			for (long userId : selects) {
						if(tm.userId == userId) {
							TeamTaskMember taskMember = new TeamTaskMember();
							taskMember.userId = userId;
							taskMember.name = tm.userName;
							taskMember.noteId = mNote.noteId;
			            	mNote.taskMembers.add(taskMember);
						}
					}
        		}
            	
            	
            }else if(requestCode == R.id.team_taskedit_file) {
            	addAtt(data.getStringExtra("SelectedFile"),false);
            }
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// saveInput runs first, so the serialized note carries the current text.
		saveInput();
		outState.putSerializable("NOTE", mNote);
		outState.putParcelable("CAMERA_URI", mCameraUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the saved note replaces the one initNote loaded from the
		// intent.
		mNote = (TeamNote) savedInstanceState.getSerializable("NOTE");
		mCameraUri = savedInstanceState.getParcelable("CAMERA_URI");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_taskedit_expires_date:
			setExpiresDate();
			break;
		case R.id.team_taskedit_expires_time:
			setExpiresTime();
			break;
		case R.id.team_taskedit_remind_date:
			setRemindDate();
			break;
		case R.id.team_taskedit_remind_time:
			setRemindTime();
			break;
		case R.id.team_taskedit_members_layout:
			clickMembers();
			break;
		case R.id.team_taskedit_camera:
			startCamera();
			break;
		case R.id.team_taskedit_photo:
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            TeamUtilsDialog.startIntentForResult(this, i, R.string.alert_noteedit_noimage ,R.id.team_taskedit_photo);
			break;
		case R.id.team_taskedit_insertcurrenttime:
			if(mContentView.hasFocus()){
				TeamUiUtils.insertCurrentTime(mContentView);
			}else if(mTitleView.hasFocus()){
				TeamUiUtils.insertCurrentTime(mTitleView);
			}
			break;
		case R.id.team_taskedit_file:
			runActivityForResult("TeamFileExplorAct", null, R.id.team_taskedit_file);
			break;
		// Hands the note to the web editor already encoded, then shows a toast and closes this
		// screen; the lock taken in onCreate is not released on this path.
		case R.id.team_taskedit_towebedit:
			Bundle b = new Bundle();
			saveInput();
			mNote.encodeContent(false);
			mNote.encodeAtt();
			b.putSerializable("note", mNote);
			b.putString("anim_in", "right");
			runActivity("TeamNoteWebEditAct", b);
			TeamUiUtils.showToast(this, R.string.alert_towebedit);
			toFinish();
			break;
		default:
				break;
		}
	}

	/**
	 * Starts the member picker with two lists: the ids now assigned, and every team member id
	 * above zero. The result comes back under the members layout's request code.
	 */
	private void clickMembers() {
		Bundle b = new Bundle();
		ArrayList<Long> selects = new ArrayList<Long>();
    	ArrayList<Long> bases = new ArrayList<Long>();
    	for (TeamTaskMember tm : mNote.taskMembers) {
			selects.add(tm.userId);
		}
    	TeamTeam team =  TeamCache.getInstance().getTeam(mNote.teamId);
		for (TeamMember tm : team.teamMembers) {
			if(tm.userId >0)
			bases.add(tm.userId);
		}
    	b.putSerializable("selects", selects);
    	b.putSerializable("bases", bases);
    	b.putString("type", "SelectTaskMember");
		runActivityForResult("TeamSelectMemberAct", b,R.id.team_taskedit_members_layout);
	}

	/**
	 * Changing the date keeps the current time of day. The reminder moves to one hour before
	 * expiry, and both its buttons are relabelled to match.
	 */
	private void setExpiresDate() {
		// The dialog opens on the current expiry date.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(mNote.taskExpires * 1000);
		TeamDatePickerDialog dpDialog = new TeamDatePickerDialog(
				this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						long t = System.currentTimeMillis();
						// Compares against the last accepted remind-time pick, not against the
						// last date pick.
						if(t-onTimeSetTime < 500) { //500毫秒内的重复回调忽略
							            		Log.e(TAG, "onDateSet is second:"+t+"-"+onTimeSetTime+"="+(t-onTimeSetTime));
						}else {
							Log.d(TAG, "onDateSet: year=" + year +" month=" + monthOfYear + " day=" + dayOfMonth);
							Calendar calendar = Calendar.getInstance(Locale.CHINA);
							calendar.setTimeInMillis(mNote.taskExpires * 1000);
							calendar.set(year,monthOfYear,dayOfMonth);
							mNote.taskExpires = calendar.getTimeInMillis()/1000;
							mExpiresDateBtn.setText(TeamUtils.formatTimeToDay(mNote.taskExpires * 1000));
							// The reminder is always reset to exactly one hour before expiry. For
							// example, an expiry at 00:30 puts the reminder at 23:30 on the day
							// before, which is why the remind date button is relabelled as well.
							mNote.taskRemind = mNote.taskExpires - 3600;
							mRemindDateBtn.setText(TeamUtils.formatTimeToDay((mNote.taskExpires - 3600) * 1000));
							mRemindTimeBtn.setText(TeamUtils.formatTimeToTime(mNote.taskRemind * 1000));
						}
						
					}
				}, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		try {
			if (Build.VERSION.SDK_INT > 10) { //Android 3.0引入了setMaxDate/setMinDate 这两个方法
				DatePicker dp = dpDialog.getDatePicker();
				// The earliest date the picker offers is one hour before now, and the latest is
				// midnight at the start of 31 December 2030.
				dp.setMinDate(System.currentTimeMillis() - 3600*1000);
				Calendar max = Calendar.getInstance(Locale.CHINA);
				max.set(2030, Calendar.DECEMBER, 31, 0, 0, 0);
				dp.setMaxDate(max.getTimeInMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The title shows the date the dialog opens on. DAY_OF_WEEK runs from 1 (Sunday) to 7, so
		// subtracting 1 indexes the weeks array from 0.
		String date = getString(R.string.date_weeke_format, calendar
				.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar
				.get(Calendar.DAY_OF_MONTH), getResources().getTextArray(
				R.array.weeks)[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		dpDialog.setTitle(date);
		dpDialog.show();
	}
	
	/**
	 * Changes the hour and minute of the expiry, keeps its date, and moves the reminder to one
	 * hour before, as setExpiresDate does.
	 */
	private void setExpiresTime() {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(mNote.taskExpires * 1000);
		TimePickerDialog tp = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {

						long t = System.currentTimeMillis();
						if(t-onTimeSetTime < 500) { //500毫秒内的重复回调忽略
							Log.e(TAG, "onDateSet is second:"+t+"-"+onTimeSetTime+"="+(t-onTimeSetTime));
						}else {
							Log.d(TAG, "onTimeSet: hour=" + hourOfDay + " minute=" + minute);
							Calendar cal = Calendar.getInstance(Locale.CHINA);
							cal.setTimeInMillis(mNote.taskExpires * 1000);
							// set(year, month, date, hour, minute) leaves seconds and millis
							// alone, so the seconds of the old expiry are kept; dividing by 1000
							// then drops the millis.
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),hourOfDay,minute);
							mNote.taskExpires = cal.getTimeInMillis()/1000;
							mExpiresTimeBtn.setText(TeamUtils.formatTimeToTime(mNote.taskExpires * 1000));
							mNote.taskRemind = mNote.taskExpires - 3600;
							mRemindTimeBtn.setText(TeamUtils.formatTimeToTime((mNote.taskExpires - 3600) * 1000));
							mRemindDateBtn.setText(TeamUtils.formatTimeToDay(mNote.taskRemind * 1000));
						}
						
					}
				}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);
		tp.show();
	}
	
	/**
	 * Changes only the reminder's date and keeps its time of day. Expiry is not touched, and the
	 * order of remind and expiry is only checked in saveNote.
	 */
	private void setRemindDate() {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(mNote.taskRemind * 1000);
		TeamDatePickerDialog dpDialog = new TeamDatePickerDialog(
				this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						long t = System.currentTimeMillis();
						if(t-onTimeSetTime < 500) { //500毫秒内的重复回调忽略
							            		Log.e(TAG, "onDateSet is second:"+t+"-"+onTimeSetTime+"="+(t-onTimeSetTime));

						}else {
							
							Log.d(TAG, "onDateSet: year=" + year +" month=" + monthOfYear + " day=" + dayOfMonth);
							Calendar calendar = Calendar.getInstance(Locale.CHINA);
							calendar.setTimeInMillis(mNote.taskRemind * 1000);
							calendar.set(year,monthOfYear,dayOfMonth);
							mNote.taskRemind = calendar.getTimeInMillis()/1000;
							mRemindDateBtn.setText(TeamUtils.formatTimeToDay(mNote.taskRemind * 1000));
						}
						
					}
				}, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		// Uses the same allowed date range as the expiry picker.
		try {
			if (Build.VERSION.SDK_INT > 10) { //Android 3.0引入了setMaxDate/setMinDate 这两个方法
				DatePicker dp = dpDialog.getDatePicker();
				dp.setMinDate(System.currentTimeMillis() - 3600*1000);
				Calendar max = Calendar.getInstance(Locale.CHINA);
				max.set(2030, Calendar.DECEMBER, 31, 0, 0, 0);
				dp.setMaxDate(max.getTimeInMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String date = getString(R.string.date_weeke_format, calendar
				.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar
				.get(Calendar.DAY_OF_MONTH), getResources().getTextArray(
				R.array.weeks)[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		dpDialog.setTitle(date);
		dpDialog.show();
	}
	
	/**
	 * Changes only the reminder's hour and minute and keeps its date.
	 */
	private void setRemindTime() {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTimeInMillis(mNote.taskRemind * 1000);
		TimePickerDialog tp = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {

						long t = System.currentTimeMillis();
						if(t-onTimeSetTime < 500) { //500毫秒内的重复回调忽略
			            		Log.e(TAG, "onTimeSet is second:"+t+"-"+onTimeSetTime+"="+(t-onTimeSetTime));

						}else {
							// This is the only write to onTimeSetTime, so for the next 500 ms
							// every picker listener ignores its callback.
							onTimeSetTime = t;
							Log.d(TAG, "onTimeSet: hour=" + hourOfDay + " minute=" + minute);
							Calendar cal = Calendar.getInstance(Locale.CHINA);
							cal.setTimeInMillis(mNote.taskRemind * 1000);
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),hourOfDay,minute);
							mNote.taskRemind = cal.getTimeInMillis()/1000;
							mRemindTimeBtn.setText(TeamUtils.formatTimeToTime(mNote.taskRemind * 1000));
							
						}
						
						
						
					}
				}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);
		tp.show();
	}
	
	/**
	 * Checks the reminder, copies the input in, requires at least one member, then encodes the
	 * content and starts the asynchronous save. The answer comes back in respondNetSaveNote.
	 */
	private void saveNote() {
		// Both reminder checks only show a toast; the save carries on either way.
		if(mNote.taskRemind < System.currentTimeMillis()/1000 ) {
			TeamUiUtils.showToast(this, R.string.alert_remindtime_wrong);
		}else if (mNote.taskRemind > mNote.taskExpires){
			TeamUiUtils.showToast(this, R.string.alert_remind_after_expires);
		}

		saveInput();

		// The save stops here with no members, before the progress dialog is shown.
		if (mNote.taskMembers.size() == 0) {
			TeamUiUtils.alert(this, R.string.alert_savetask_member_empty);
			return;
		}

		mNote.encodeContent(false);
		mProgress.show();

		// A reply wins over an edit. For example, replyId 5 with noteId 12 gives "replyNote",
		// replyId 0 with noteId 12 gives "editNote", and both at 0 give "newNote".
		String type = "newNote";
		if (mNote.replyId > 0) {
			type = "replyNote";
		} else if (mNote.noteId > 0) {
			type = "editNote";
		}

		// respondNetSaveNote reads this type back as inputs index 1.
		TNAction.runActionAsync(TeamActionType.NetSaveNote, mNote, type,"plainText");

	}
	
	/**
	 * Inserts an empty MediaStore image row so the camera has a Uri to write into. Any failure
	 * ends in an alert, and no camera is launched.
	 */
	private void startCamera() {
		try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "image");
            mCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri );
            TeamUtilsDialog.startIntentForResult(this, intent, R.string.alert_noteedit_nocamera ,R.id.team_taskedit_camera);
        } catch (IllegalArgumentException e) {
        	TeamUiUtils.alert(this, R.string.errorMsg_Sdcard_IOException);
        } catch (Exception e) {
        	TeamUiUtils.alert(this, R.string.alert_noteedit_nocamera);
        }
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The cast is sound because only the title and content EditTexts use this listener.
		Log.i(TAG, "onFocusChange" + v + hasFocus + ((EditText)v).getSelectionStart());
		switch(v.getId()) {
		case R.id.team_taskedit_title:
			// When the title loses focus, surrounding spaces are trimmed. The caret is first
			// pulled back inside the trimmed length; for example, "abc  " with the caret at 5
			// moves to 3 before the text becomes "abc".
			if(!hasFocus) {
				String title = ((EditText)v).getText().toString(); 
				String trimTitle = title.trim();
				if(!title.equals(trimTitle)){
					if(( (EditText)v).getSelectionStart()>trimTitle.length()) {
						((EditText)v).setSelection(trimTitle.length());

					}
					
					((EditText)v).setText(trimTitle);
				}
			}
			break;
		case R.id.team_taskedit_content:
			if(hasFocus) {
				mButtonToolBar.setVisibility(View.VISIBLE);
			}else {
				mButtonToolBar.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first back press is handled; repeats from a held key go to the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		goBack();
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.team_taskedit_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()){
       case android.R.id.home:
    	   goBack();
    	   break;
       case R.id.team_menu_taskedit_save:
    	   saveNote();
    	   break;
       }
       
       return true;
    }
	
	/**
	 * For a saved note, the user confirms, and then the LockNote "unlock" action runs before the
	 * screen closes. For a new note, a confirmation is asked only when something was entered:
	 * non-blank content, any attachment, or a title that is neither blank nor the placeholder.
	 */
	private void goBack(){
    	if( mNote.noteId >0) {
    		TeamUtilsDialog.alertRunAction(this, new TNAction.TNRunner(this,"toFinish"), TeamActionType.LockNote, null, R.string.alert_editnote_cancel, mNote.teamId, mNote.noteId,"unlock");
    	}else {
    		String title = mTitleView.getText().toString().trim();
    		if (!mContentView.getText().toString().trim().equals("") || mNote.atts.size() != 0 || (!title.equals("") && !title.equals("未命名"))) {
    			TeamUtilsDialog.alertRunner(this, R.string.alert_editnote_cancel,new TNAction.TNRunner(this,"toFinish") );
    		}else {
    			toFinish();
    		}
        }
    }
	
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.team_attmenu_view: {
                if (mCurrAtt != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    // The file opens through ACTION_VIEW with a MIME type chosen from the
                    // attachment type and path; the given alert shows if nothing can handle it.
                    intent.setDataAndType(Uri.fromFile(new File(mCurrAtt.path)), TeamAttUtils.getMimeType(mCurrAtt.type,mCurrAtt.path));
                    TeamUtilsDialog.startIntent(this, intent, R.string.alert_NoteView_CantOpenAttMsg);
                }

                break;
            }
            case R.id.team_attmenu_delete: {
                mNote.atts.remove(mCurrAtt);
                // configView redraws the attachment row, and when createStatus is 1 it also saves
                // the typed text first.
                configView();
                break;
            }
        }
        return super.onContextItemSelected(item);
    }
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
            case R.id.team_taskedit_attmenu: {
                getMenuInflater().inflate(R.menu.team_attmenu, menu);
                break;
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
	
	/**
	 * Turns a content Uri into a file path through the MediaStore DATA column. When the query
	 * returns no cursor it falls back to the Uri's own path, and any exception gives null, which
	 * addAtt rejects.
	 */
	private String getPath(Uri uri) {
        String path = null ;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null,null);
             
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }else {
                path = uri.getPath();
            }
                
            
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        
        return path;
    }
	
	/**
	 * Adds a file as an attachment after checking the path, the attachment count and the file
	 * size; the delete argument is not read. For example, 200 attachments still accept one more,
	 * while 201 refuse.
	 */
	private void addAtt(String path , boolean delete) {
        if (path == null) {
            Log.e(TAG, "addAtt path is NULL");
            return;
        }
        
        Log.i(TAG, "srcpath: " + path);

        if (mNote.atts.size() > 200) {
            TeamUiUtils.alert(this, R.string.alert_att_toomuch);
			return;
        }

        File file = new File(path);
        // File.length() is 0 for a missing file as well as an empty one, so both get the
        // empty-file alert.
        if (file.length() <= 0 ) {
            TeamUiUtils.alert(this, R.string.alert_att_isempty);
			return;
        }

		// The limit is 20 × 1024 × 1024 = 20,971,520 bytes; a file of exactly that size is still
		// accepted.
		if (file.length() > 20 * 1024 * 1024) {
			TeamUiUtils.alert(this, R.string.alert_att_toobig);
			return;
		}
		// The attachment row is not redrawn here; that happens on the next configView.
		mNote.atts.add(TeamAttachment.newAtt(path));
    }
	
	  /*---------- NetSaveNote ----------*/
    public void respondNetSaveNote(TNAction aAction){
		// The progress dialog is hidden before error handling, so it also goes away when the save
		// fails.
		mProgress.hide();
    	if (TeamHandleError.handleError(aAction, this))
    		return;
    	// outputs index 0 is the saved note, and its teamId and replyId drive the refreshes below.
    	TeamNote note = (TeamNote) aAction.outputs.get(0);
    	String type = (String)aAction.inputs.get(1);
    	if(type.equals("replyNote")) {
    		TeamUiUtils.showToast(this, R.string.replynote_ok);
    		TNAction.runActionAsync(TeamActionType.NetGetReplys, note.teamId,note.replyId,9999999999L,100);
    	}else if(type.equals("editNote")) {
    		TeamUiUtils.showToast(this, R.string.saveTask_ok);
    	}else if(type.equals("newNote")) {
    		if (mType.equals("Copy"))	
    			TeamUiUtils.showToast(this, R.string.copytask_ok);
    		else
    			TeamUiUtils.showToast(this, R.string.saveTask_ok);
    	}
    	// Every successful save, of any type, refreshes the team news and then closes the screen.
    	TNAction.runActionAsync(TeamActionType.NetGetTeamNews, note.teamId,9999999999L,20);
    	toFinish();
    }
    
    /*---------- LockNote ----------*/
    public void respondLockNote(TNAction aAction){
        if (TeamHandleError.handleError(aAction, this))
            return;
        // The lock response reports "editing" together with the user id and name at output indexes
        // 1 and 2. The screen is only closed, after an alert naming that user, when the id is not
        // the current user's.
        if(aAction.outputs.get(0).toString().equals("editing")){
        	long userId = Long.valueOf(aAction.outputs.get(1).toString());
        	if(userId != TeamSettings.getInstance().userId){
        		String userName = aAction.outputs.get(2).toString();
        		TeamUiUtils.alertRunner(this, getString(R.string.team_taskview_statusinfo, userName), new TNAction.TNRunner(this,"toFinish"));
        	}
        }
    }
    
    /**
     * Public so TNRunner can call it by the name "toFinish" from the confirmation dialogs.
     */
    public void toFinish() {
    	finish();
    }
}
