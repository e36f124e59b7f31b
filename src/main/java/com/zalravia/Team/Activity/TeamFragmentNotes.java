/*
 * Lists the notes of team mCurrentTeamId, grouped and fully expanded, with pull-to-refresh and a
 * "load more" footer. Network fetches (NetGetNotes) run asynchronously. Their response only
 * reports a count, then flags the notes change and calls configView. configView reloads mNotes
 * through the synchronous GetNoteList action, whose responder also records oldestNoteCreateTime,
 * and then pushes mNotes into the adapter. The footer uses that time as the start point of the
 * next 20-note fetch.
 */
package com.zalravia.Team.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Action.TeamActionUtils;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamNotesAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.R;
import com.zalravia.Team.View.PullToRefreshExpandableListView;

import java.util.Vector;

/**
 * Team notes shown in groups that always stay expanded. Pull-to-refresh reloads from the top. The
 * footer loads the next 20 notes from oldestNoteCreateTime.
 */
public class TeamFragmentNotes extends TeamFragmentBase implements
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
		PullToRefreshExpandableListView.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * Starts at the first-page value and is moved to the last loaded note's createTime on each
     * non-empty local reload; an empty reload leaves it unchanged.
     */
    private long oldestNoteCreateTime = 9999999999L;
	
	private View mRoot;	
	private TeamNotesAdapter mAdapter;
	private Vector<TeamNote> mNotes;
	private PullToRefreshExpandableListView mListView;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
		TNAction.regResponder(TeamActionType.NetGetNotes, this, "respondNetGetNotes");
		TNAction.regResponder(TeamActionType.GetNoteList, this, "respondGetNoteList");

        mNotes = new Vector<TeamNote>();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(TAG, "onCreateView");    
		mRoot = inflater.inflate(R.layout.team_teamnotes, container, false);
		
		mListView = (PullToRefreshExpandableListView)mRoot.findViewById(R.id.teamnotes_noteslist);
		TeamUiUtils.addListMoreItem(getActivity(), mListView);
		TeamUiUtils.addListHelpInfoFootView(getActivity(),mListView, getString(R.string.listfootview_title_teamnoteslist), getString(R.string.listfootview_info_teamnoteslist));
		mAdapter = new TeamNotesAdapter(inflater, getActivity());
		mListView.setAdapter(mAdapter);                 
		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		return mRoot;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A network fetch starts here only when createStatus is 0 or 2; with 1, the first list
		// comes only from configView.
		if (createStatus == 0 || createStatus == 2) {
			mListView.refreshing();
			TNAction.runActionAsync(TeamActionType.NetGetNotes, mCurrentTeamId, 9999999999L, 20);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void configView() {
		TeamCache.update(getActivity());
		
		// The local reload is requested before mAdapter.update so the adapter gets the list stored
		// in mNotes. It is skipped only when createStatus is 1 and the notes flag is unset.
		if( createStatus != 1 || TeamDb.isChanges(TeamDb.DB_NOTES_CHANGE)) {
			TNAction.runAction(TeamActionType.GetNoteList, mCurrentTeamId, "note");
		}
		
		mAdapter.update(mNotes);
		mAdapter.notifyDataSetChanged();
		
		// Every group is expanded after each update, because the adapter may have built new
		// groups.
		for (int i=0; i<mAdapter.getGroupCount(); ++i){
			mListView.expandGroup(i);
		}
		
		// The footer divider is hidden while there are no notes.
		if(mNotes.size() == 0) {
			mListView.findViewById(R.id.listview_moreitem_divide).setVisibility(View.INVISIBLE);
		} else {
			mListView.findViewById(R.id.listview_moreitem_divide).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onRefresh() {
		TNAction.runActionAsync(TeamActionType.NetGetNotes, mCurrentTeamId, 9999999999L, 20);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true consumes the group click, so the list does not collapse the group.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Bundle b = new Bundle();
		// The child row id supplied by the list is passed as "noteId" to TeamNoteViewAct.
		b.putLong("noteId", id);
		runActivity("TeamNoteViewAct", b);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(id == -1) {
			View progress = v.findViewById(R.id.listview_moreitem_progress);
			if( progress != null) {
				// The running check is per team, so a fetch already under way for this team shows
				// a toast instead of starting a second one.
				if( !TeamActionUtils.isRunning(TeamActionType.NetGetNotes, mCurrentTeamId)) {
					progress.setVisibility(View.VISIBLE);
					TNAction.runActionAsync(TeamActionType.NetGetNotes, mCurrentTeamId, oldestNoteCreateTime, 20);
				} else {
					TeamUiUtils.showToast(getActivity(), R.string.download_in);
				}
			}
		}
	}
	
	public void respondGetNoteList(TNAction aAction){
		// Only requests whose second input is "note", as configView sends, replace mNotes; other
		// GetNoteList results reaching this responder are ignored.
		if ( aAction.inputs.get(1).equals("note") ){
			if (TeamHandleError.handleError(aAction, getActivity()) ){
				return;
			}
			mNotes = (Vector<TeamNote>)aAction.outputs.get(0);
			if(mNotes.size() > 0) {
				oldestNoteCreateTime = mNotes.get(mNotes.size()-1).createTime;
			}
		}
	}

	public void respondNetGetNotes(TNAction aAction){
		// Views are touched only while the fragment is added. Results arriving while it is not in
		// front are dropped after that, and the local list is read again on the next resume.
		if (this.isAdded()) {
			mListView.onRefreshComplete();
			mListView.findViewById(R.id.listview_moreitem_progress).setVisibility(View.INVISIBLE);
		}
		if (!isInFront) {
			createStatus = 0;
			return;
		}
		if (TeamHandleError.handleError(aAction, getActivity()) ){
			return;
		}
		// outputs.get(0) holds the number of notes fetched; zero shows the "no more notes" toast,
		// but only while the fragment is visible.
		int noteCount = (Integer)aAction.outputs.get(0);
		if(noteCount == 0 && isVisible()) {
			TeamUiUtils.showToast(getActivity(), R.string.alert_NoMore_notes);
		}
		// The tasks page shares change flag 16 and may have taken it already: reload anyway.
		TeamDb.addChange(TeamDb.DB_NOTES_CHANGE);
		configView();
	}
}
