/*
 * Copies the current note, either within its own team or into another team. Two checkboxes act as
 * a pair, and choosing another team slides in a grid of teams taken from TeamCache. The finish
 * menu item first checks the note is complete, then either opens an editor directly with the note
 * id under "CopyNote" or, for a different target team, runs NetCopyNoteAtt asynchronously and
 * opens the editor from respondNetCopyNoteAtt. The editor is TeamNoteWebEditAct for rich text or
 * attachments not yet downloaded, otherwise TeamTaskEditAct for tasks and TeamNoteEditAct for the
 * rest.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamSelectTeamsAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.R;
import com.zalravia.Team.View.TeamGridView;

public class TeamCopyNoteAct extends TeamActBase implements
		OnCheckedChangeListener, OnItemClickListener {
	
	private ProgressDialog mProgress;
	private CheckBox mCurrentCB, mOtherCB;
	private View mTeamsLayout;
	private TeamGridView mGridView;
	private TeamSelectTeamsAdapter mAdapter;
	private TeamTeam mSelectTeam;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_copynote);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The callback is looked up by this method name, so respondNetCopyNoteAtt must keep its
		// name and stay public.
		TNAction.regResponder(TeamActionType.NetCopyNoteAtt, this, "respondNetCopyNoteAtt");
		
		init();
    }
    
    private void init() {
    	mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
    	
    	mCurrentCB = (CheckBox)findViewById(R.id.team_copynote_currentteam);
    	mOtherCB = (CheckBox)findViewById(R.id.team_copynote_otherteam);
    	mTeamsLayout = findViewById(R.id.team_copynote_teamslayout);
    	mGridView = (TeamGridView)findViewById(R.id.team_copynote_teams);
    	
    	mCurrentCB.setOnCheckedChangeListener(this);
    	mOtherCB.setOnCheckedChangeListener(this);
    	mAdapter = new TeamSelectTeamsAdapter(this);
    	mGridView.setAdapter(mAdapter);
    	mGridView.setOnItemClickListener(this);
    }
    
    @Override
	protected void configView() {
    	TeamCache.update(this);
    	mAdapter.update(TeamCache.getInstance().teams);
    	mAdapter.notifyDataSetChanged();
	}
    
    @Override
    protected void onDestroy() {
    	// mProgress is created in init(), which onCreate always calls, so it is set here.
    	mProgress.dismiss();
    	super.onDestroy();
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter selects by the row id, not by position.
		mAdapter.setSelected(id);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.team_menu_finish, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
			finish();
        	break;
        case R.id.team_menu_finish:
        	// The note being copied comes from the cache, not from the intent.
        	TeamNote note = TeamCache.currentNote();
			if(!note.isComplete()) {
				TeamUiUtils.showToast(this, R.string.alert_NoteEdit_NotComplete);
				break;
			} else if (mOtherCB.isChecked()) {
				mSelectTeam = mAdapter.getSelectedTeam();
				if(mSelectTeam==null) {
					TeamUiUtils.alert(this, R.string.alert_copynote_targetempty);
					break;
				}
				// 拷贝笔记
				if(mSelectTeam.teamId!=note.teamId) {
					// A different target team needs a server-side copy: the note id, source team,
					// target team and attachments go to the action, and the method returns here so
					// the activity stays open until respondNetCopyNoteAtt.
					mProgress.show();
					TNAction.runActionAsync(TeamActionType.NetCopyNoteAtt, note.noteId, note.teamId, mSelectTeam.teamId, note.atts);
					return true;
				} else {
					// Picking the note's own team in the grid acts like the current-team path; the
					// condition here is the negated form of the one used there, so both choose the
					// same editor.
					Bundle bundle = new Bundle();
					bundle.putLong("CopyNote", note.noteId);
					if(TeamNoteUtils.isRichText(note.content) || !note.isAttDownloaded()){
						runActivity("TeamNoteWebEditAct", bundle);
					} else {
						// 跳转到编辑页面
						if (note.type.equals("task")){
							runActivity("TeamTaskEditAct", bundle);
						} else {
							runActivity("TeamNoteEditAct", bundle);
						}
					}
					finish();
					break;
				}
			} else if(mCurrentCB.isChecked()) {
				Bundle bundle = new Bundle();
				bundle.putLong("CopyNote", note.noteId);
				if (!TeamNoteUtils.isRichText(note.content) && note.isAttDownloaded()){
					if (note.type.equals("task")) {
						runActivity("TeamTaskEditAct", bundle);
					} else {
						runActivity("TeamNoteEditAct", bundle);
					}
				} else {
					runActivity("TeamNoteWebEditAct", bundle);
				}
				finish();
			}
            break;
        }
        return true;
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// setChecked on the partner box re-enters this listener for that box, but CompoundButton
		// only notifies on a real change, so it stops after one bounce. Example: checking "other"
		// unchecks "current", whose callback tries to check "other", which is already checked, so
		// no further call follows.
		if (buttonView.getId() == R.id.team_copynote_otherteam) {
			if (isChecked) {
				mCurrentCB.setChecked(false);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.pull_in_from_right);
				mTeamsLayout.startAnimation(animation);
				// The team grid becomes visible together with the slide-in animation and is hidden
				// again with the slide-out one.
				mTeamsLayout.setVisibility(View.VISIBLE);
			} else {
				mCurrentCB.setChecked(true);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.push_out_to_right);
				mTeamsLayout.startAnimation(animation);
				mTeamsLayout.setVisibility(View.INVISIBLE);
			}
		} else if (buttonView.getId() == R.id.team_copynote_currentteam) {
			if (isChecked) {
				mOtherCB.setChecked(false);
			} else {
				mOtherCB.setChecked(true);
			}
		}
	}
	
	public void respondNetCopyNoteAtt(TNAction aAction) {
		mProgress.hide();
		// Only when handleError reports false is the copy taken as done and the editor opened;
		// otherwise the user stays here.
		if (!TeamHandleError.handleError(aAction, this)) {
			TeamNote note = TeamCache.currentNote();
			Bundle bundle = new Bundle();
			bundle.putLong("CopyNote", note.noteId);
			// mSelectTeam was set in onOptionsItemSelected before the action started, and its id
			// is handed on as "Current_TeamId".
			bundle.putLong("Current_TeamId", mSelectTeam.teamId);
			Log.d(TAG, "copy note:"+note.teamId+"->"+mSelectTeam.teamId);
			if (!TeamNoteUtils.isRichText(note.content) && note.isAttDownloaded()){
				if (note.type.equals("task")) {
					runActivity("TeamTaskEditAct", bundle);
				} else {
					runActivity("TeamNoteEditAct", bundle);
				}
			} else {
				runActivity("TeamNoteWebEditAct", bundle);
			}
			finish();
		}
	}
	
}
