/*
 * Shows the news entries attached to one note or task in a pull-to-refresh expandable list,
 * fetched from the network twenty at a time. Network fetches run asynchronously and end in
 * respondNetGetNoteNews, which calls configView. configView reloads entries from local storage
 * through GetTeamNews, whose responder replaces mNews, then rebinds the adapter and moves the
 * paging cursor. First creation and the pull gesture request the newest page, while tapping the
 * list's "more" row requests entries older than the cursor.
 */
package com.zalravia.Team.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Action.TeamActionUtils;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamNoteNewsAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamTeamNews;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.R;
import com.zalravia.Team.View.PullToRefreshExpandableListView;

import java.util.Vector;

public class TeamNoteNewsAct extends TeamActBase implements
	PullToRefreshExpandableListView.OnRefreshListener, AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener {
	private PullToRefreshExpandableListView mListView;
	private TeamNoteNewsAdapter mAdapter;
	private Vector<TeamTeamNews> mNews;
	/**
	 * Paging cursor for older entries; it starts at the same sentinel that newest-page requests
	 * pass, and configView moves it.
	 */
	private long oldestTeamNewCreateTime = 9999999999L;
	private long mNoteId;
	private String mNoteType;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_notenews);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // responder
        TNAction.regResponder(TeamActionType.GetTeamNews, this, "respondGetTeamNews");
        TNAction.regResponder(TeamActionType.NetGetNoteNews, this, "respondNetGetNoteNews");
        
        // Must run before the request below, because it sets mListView and reads mNoteId from the
        // intent.
        init();
        // A recreated activity with saved state skips this initial fetch.
        if (savedInstanceState == null) {
    		mListView.refreshing();
    		TNAction.runActionAsync(TeamActionType.NetGetNoteNews, mCurrentTeamId, mNoteId, 9999999999L, 20);
        }
    }
    
    private void init() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mListView = (PullToRefreshExpandableListView) findViewById(R.id.notenews_newslist);
		TeamUiUtils.addListMoreItem(this, mListView);
		TeamUiUtils.addListHelpInfoFootView(this, mListView,
				getString(R.string.listfootview_title_notenewslist),
				getString(R.string.listfootview_info_notenewslist));
		
		mNews = new Vector<TeamTeamNews>();
		mAdapter = new TeamNoteNewsAdapter(this, inflater);
		mListView.setAdapter(mAdapter);
		mListView.setOnGroupClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		
		// A missing extra gives note id 0.
		mNoteId = getIntent().getLongExtra("noteId", 0);
		mNoteType = getIntent().getStringExtra("noteType");
		getSupportActionBar().setTitle(getString(R.string.actionbar_title_notenews, getIntent().getStringExtra("noteTitle")));
    }
    
    @Override
    protected void configView() {
		TeamCache.update(this);
		// Synchronous runAction, so respondGetTeamNews has already replaced mNews before the
		// adapter update below. The reload is skipped only when createStatus is 1 and the news
		// table reports no changes.
		if (createStatus != 1 || TeamDb.isChanges(TeamDb.DB_TEAMNEWS_CHANGE)) 
			TNAction.runAction(TeamActionType.GetTeamNews, mCurrentTeamId, mNoteId, "allForNote");

		mAdapter.update(mNews);
		mAdapter.notifyDataSetChanged();
		// The last item is taken as the oldest and becomes the cursor for the next page. An empty
		// list leaves the previous cursor, which starts at the newest end.
		if (mNews.size() > 0) 
			oldestTeamNewCreateTime = mNews.get(mNews.size()-1).time;
		// Every group is expanded here because onGroupClick consumes clicks, so the user cannot
		// expand groups.
		for (int i=0;i<mAdapter.getGroupCount();i++) {
			mListView.expandGroup(i);
		}
		if (mNews.size() == 0)
			mListView.findViewById(R.id.listview_moreitem_divide).setVisibility(View.INVISIBLE);
		else
			mListView.findViewById(R.id.listview_moreitem_divide).setVisibility(View.VISIBLE);
    }

	@Override
	public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.team_notenews_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(
			final com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.team_notenewsmenu_view:
			// Opens the viewer matching the note type; any other type does nothing.
			if (mNoteType.equals("note")) {
				Bundle b = new Bundle();
				b.putLong("noteId", mNoteId);
				runActivity("TeamNoteViewAct", b);
			}
			else if (mNoteType.equals("task")) {
				Bundle b = new Bundle();
				b.putLong("noteId", mNoteId);
				runActivity("TeamTaskViewAct", b);
			}
			break;
		default:
		}
		return true;
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition,
			long id) {
		// do nothing.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// An id of -1 marks the "more" row added in init.
		if (id == -1) {
			View progress = v.findViewById(R.id.listview_moreitem_progress);
			if (progress != null) {
				// Starts no second page request while one for this team is still running.
				if (!TeamActionUtils.isRunning(TeamActionType.NetGetNoteNews, mCurrentTeamId)) {
					progress.setVisibility(View.VISIBLE);
					TNAction.runActionAsync(TeamActionType.NetGetNoteNews, mCurrentTeamId, mNoteId, oldestTeamNewCreateTime, 20);
				}
				else {
					TeamUiUtils.showToast(this, R.string.download_in);
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		TNAction.runActionAsync(TeamActionType.NetGetNoteNews, mCurrentTeamId, mNoteId, 9999999999L, 20);	
	}
	
	//-- data response
	public void respondGetTeamNews(TNAction aAction) {
		Log.d(TAG, "respondGetTeamNews: type=" + aAction.inputs.get(2));
		// Only "allForNote" results replace the list; other GetTeamNews results are ignored here.
		if (aAction.inputs.get(2).equals("allForNote"))
			mNews = (Vector<TeamTeamNews>) aAction.outputs.get(0);
	}
	
    public void respondNetGetNoteNews(TNAction aAction){
    	// Both indicators are cleared before error handling, so they stop even when the request
    	// failed.
    	mListView.onRefreshComplete();
    	mListView.findViewById(R.id.listview_moreitem_progress).setVisibility(View.INVISIBLE);
    	if (TeamHandleError.handleError(aAction, this)) 
    		return;
    	
    	int newsCount = (Integer) aAction.outputs.get(0);
    	// Zero new entries means nothing older was found; the list is still rebuilt below.
    	if (newsCount == 0) {
    		TeamUiUtils.showToast(this, R.string.alert_NoMore_TeamNews);
    	}
    	
    	configView();
    }
}
