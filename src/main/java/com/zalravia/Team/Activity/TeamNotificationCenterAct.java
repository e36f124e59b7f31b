/*
 * Shows the signed-in user's notification list with pull-to-refresh and paging at the bottom of
 * the list. Every network load goes through NetGetAts and ends in respondNetGetAts, which resets
 * the loading UI and, unless an error was handled, calls configView. configView runs getNoteAts,
 * whose responder respondGetNoteAts pushes notes into the adapter and records the createTime
 * cursor for the next page. mLoading is shared by the refresh, paging and response paths so that
 * paging does not start while another load is still pending.
 */
package com.zalravia.Team.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamNotiAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.View.PullToRefreshListView;

import java.util.Vector;

public class TeamNotificationCenterAct extends TeamActBase
        implements PullToRefreshListView.OnRefreshListener,
        AdapterView.OnItemClickListener, PullToRefreshListView.OnLastItemVisibleListener {
    private PullToRefreshListView mListView;
    private TeamNotiAdapter mAdapter;
    /**
     * Cursor for the next page. It starts at the same value that refresh sends and is replaced by
     * the createTime of the last note each time getNoteAts responds.
     */
    private long lastNoteAtTime = 9999999999L;
    /**
     * "More" footer row, visible only while a page beyond the first is loading.
     */
    private View mFooter;
    /**
     * Set when a NetGetAts request starts and cleared only in respondNetGetAts, so paging cannot
     * stack a second request on top of one already running.
     */
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.team_notificationcenter);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
                R.drawable.toolbar_bg));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Responders are registered before any request is started, so the first NetGetAts reply
        // already has a handler.
        TNAction.regResponder(TeamActionType.getNoteAts, this,
                "respondGetNoteAts");
        TNAction.regResponder(TeamActionType.NetGetAts, this, "respondNetGetAts");

        initView();

        // The initial load runs only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            mListView.refreshing();
            mLoading = true;

            TNAction.runActionAsync(TeamActionType.NetGetAts, 9999999999L, 20);
        }

    }

    private void initView() {
        mListView = (PullToRefreshListView) this.findViewById(R.id.team_notificationcenter_list);
        mListView.setOnLastItemVisibleListener(this);
        mListView.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);

        mFooter = getLayoutInflater().inflate(R.layout.footerview_more, null);
        // Added with isSelectable false, so the footer row cannot be clicked.
        mListView.addFooterView(mFooter, null, false);

        TeamUiUtils.addListHelpInfoFootView(this, mListView, R.string.listfootview_title_notifications, R.string.listfootview_info_notifications);

        mFooter.setVisibility(View.GONE);

        mAdapter = new TeamNotiAdapter(this);

        mListView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void configView() {
        // The cache is updated before getNoteAts runs, and respondGetNoteAts reads
        // TeamCache.user().lastGetAts from it.
        TeamCache.update(this);

        TNAction.runAction(TeamActionType.getNoteAts,TeamSettings.getInstance().userId);

        mAdapter.notifyDataSetChanged();
    }

    public void onLastItemVisible() {
        Log.d(TeamNotificationCenterAct.TAG, "onLastItemVisible: loding="
                + mLoading);
        // While a refresh or another page is loading, reaching the end of the list does nothing.
        // Otherwise pull-to-refresh is switched off until respondNetGetAts turns it back on.
        if (!mLoading) {
            mListView.setRefreshable(false);

            mLoading = true;
            mFooter.setVisibility(View.VISIBLE);
            TNAction.runActionAsync(TeamActionType.NetGetAts, lastNoteAtTime, 20);
        }
    }

    public void onRefresh() {
        mLoading = true;
        // A refresh starts from the same fixed value as the first load, not from lastNoteAtTime.
        TNAction.runActionAsync(TeamActionType.NetGetAts, 9999999999L, 20);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows with an id of 0 or less are ignored, so clicks on the header and footer rows are
        // skipped.
        if (id > 0) {
            // the list's header row shifts positions by one
            TeamNote noti = (TeamNote) mAdapter.getItem(position - 1);
            Bundle b = new Bundle();
            b.putLong("noteId", noti.replyId);
            b.putLong("Current_TeamId", noti.teamId);
            // Notes of type "task" open the task view; every other type opens the note view. Both
            // get the reply id and the team id.
            if(noti.type.equals("task")){
                runActivity("TeamTaskViewAct", b);
            }else{
                runActivity("TeamNoteViewAct", b);
            }

        }

    }

    @SuppressWarnings("unchecked")
    public void respondGetNoteAts(TNAction aAction) {
        Vector<TeamNote> noteAts = (Vector<TeamNote>) aAction.outputs.get(0);
        mAdapter.update(noteAts,TeamCache.user().lastGetAts);
        // On an empty result the cursor keeps its old value, so the next page request repeats the
        // same starting point.
        if (noteAts.size() > 0) {
            lastNoteAtTime = noteAts.get(noteAts.size() - 1).createTime;
        }
    }

    public void respondNetGetAts(TNAction aAction) {
        // The loading state is reset before the error check, so the list does not stay stuck in
        // refresh or paging mode when the request fails.
        mLoading = false;
        mListView.setRefreshable(true);
        mListView.onRefreshComplete();
        mFooter.setVisibility(View.GONE);

        if (TeamHandleError.handleError(aAction, this)) {
            return;
        } else {
            configView();
        }
    }
}
