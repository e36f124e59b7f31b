/*
 * Shows a team's recent activity feed in a pull-to-refresh expandable list and opens the note,
 * task or team screen that each entry refers to. On first creation it starts three async actions
 * together: news from the local database, the member list, and the first page of news from the
 * server. The server responders call configView, which sets the title and reloads local news only
 * when the team-news change flag is set. respondGetTeamNews replaces the adapter data and moves
 * the paging cursor to the last entry's time, which the "more" item then sends.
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
import com.zalravia.Team.Adapter.TeamNewsAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.Data.TeamTeamNews;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.R;
import com.zalravia.Team.View.PullToRefreshExpandableListView;

import java.util.Vector;

public class TeamFragmentTeamNews extends TeamFragmentBase implements 
	ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, PullToRefreshExpandableListView.OnRefreshListener, AdapterView.OnItemClickListener {
	
	private View mRoot;
	private PullToRefreshExpandableListView mListView;
	private TeamNewsAdapter mAdapter;
	private Vector<TeamTeamNews> mNews;
	/**
	 * Only respondGetTeamNews moves this cursor, and only when the local result is not empty. The
	 * "more" item sends it as the starting point for the next page.
	 */
	private long oldestTeamNewCreateTime = 9999999999l;		// oldest TeamNew's create time

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TNAction.regResponder(TeamActionType.NetGetTeamNews, this, "respondNetGetTeamNews");
		TNAction.regResponder(TeamActionType.NetGetMembers, this, "respondNetGetMembers");
		TNAction.regResponder(TeamActionType.GetTeamNews, this, "respondGetTeamNews");
		mNews = new Vector<TeamTeamNews>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		// Unlike the tasks page, this view is inflated against the container without attaching it.
		mRoot = inflater.inflate(R.layout.team_teamnews, container, false);
		mListView = (PullToRefreshExpandableListView)mRoot.findViewById(R.id.teamnews_teamnewslist);
		TeamUiUtils.addListMoreItem(getActivity(), mListView);
		TeamUiUtils.addListHelpInfoFootView(
				getActivity(), 
				mListView, 
				getString(R.string.listfootview_title_teamnewslist), 
				getString(R.string.listfootview_info_teamnewslist));
		mListView.findViewById(R.id.listview_moreitem_divide).setVisibility(View.INVISIBLE);
		mListView.findViewById(R.id.listfootview_divide).setVisibility(View.GONE);
		mListView.findViewById(R.id.expandblelistview_head).setBackgroundResource(R.color.task_bg);
		mAdapter = new TeamNewsAdapter(getActivity());
		// The adapter starts on the empty vector from onCreate until respondGetTeamNews supplies
		// the stored news.
		mAdapter.update(mNews);
		mListView.setAdapter(mAdapter);
		mListView.setOnGroupClickListener(this);
		mListView.setOnChildClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When createStatus is 1, no load is started here.
		if (createStatus != 1) {
			mListView.refreshing();
			// 本地库获取本小组的最近同事圈
			TNAction.runActionAsync(TeamActionType.GetTeamNews, mCurrentTeamId, -1L, "latestForTeam");
			// 获取本小组的联络人
			TNAction.runActionAsync(TeamActionType.NetGetMembers, mCurrentTeamId);
			// server端刷新团队最近动态
			TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mCurrentTeamId, 9999999999l, 20);
			
		}
	}
	
    @Override
	protected void configView() {
		TeamCache.update(getActivity());
		TeamTeam team = TeamCache.getInstance().getTeam(mCurrentTeamId);
		// Without a cached team the page cannot show anything, so the host activity is closed.
		if(team == null){
			getActivity().finish();
		}else{
			getSherlockActivity().getSupportActionBar().setTitle(team.teamName);
			// Local news is read again only when the team-news change flag is set. A server answer
			// that stored nothing new therefore just re-expands the groups.
			if(TeamDb.isChanges(TeamDb.DB_TEAMNEWS_CHANGE)){
				TNAction.runActionAsync(TeamActionType.GetTeamNews, mCurrentTeamId, -1L, "latestForTeam");				
			}
			// Groups stay expanded because onGroupClick consumes group clicks.
			for(int i=0; i<mAdapter.getGroupCount(); i++){
				mListView.expandGroup(i);
			}
		}
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		TeamTeamNews news=(TeamTeamNews)mAdapter.getChild(groupPosition, childPosition);
		/*
		 * 跳转函数的实现
		 */
		if(news.event.equals("createNote") || news.event.equals("updateNote")) {
			Bundle b=new Bundle();
			b.putLong("noteId", news.noteId);
			b.putString("viewType", "note");
			runActivity("TeamNoteViewAct", b);
		} else if (news.event.equals("reply")) {
			Bundle b=new Bundle();
			b.putLong("noteId", news.replyId);
			b.putString("viewType", "reply");
			runActivity("TeamNoteViewAct", b);
		} else if(news.event.equals("createTask") || news.event.equals("updateTask") || news.event.equals("updateTaskStatus") || news.event.equals("updateTaskMemberStatus")) {
			Bundle b=new Bundle();
			b.putLong("noteId", news.noteId);
			b.putString("viewType", "note");
			runActivity("TeamTaskViewAct", b); //jumpto task view, NOT task list
		} else if (news.event.equals("replyTask")) {
			Bundle b=new Bundle();
			b.putLong("noteId", news.replyId);
			b.putString("viewType", "reply");
			runActivity("TeamTaskViewAct", b);
		} else if (news.event.equals("invite") || news.event.equals("join") || news.event.equals("refuse") || news.event.equals("remove")) {
			runActivity("TeamTeamInfoAct", null);
		} else if (news.event.equals("deleteNote")) {
			TeamUiUtils.showToast(getActivity(), R.string.alert_note_deleted);
		} else if (news.event.equals("deleteTask")) {
			TeamUiUtils.showToast(getActivity(), R.string.alert_task_deleted);
		}
		
		return true;
	}

	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(id == -1 ){
			View progress = v.findViewById(R.id.listview_moreitem_progress);
			if(progress != null){
				// Stops a second page request while a NetGetTeamNews for this team is still
				// running.
				if(!TeamActionUtils.isRunning(TeamActionType.NetGetTeamNews, mCurrentTeamId)){
					progress.setVisibility(View.VISIBLE);
					TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mCurrentTeamId, oldestTeamNewCreateTime, 20);
				}else{
					TeamUiUtils.showToast(getActivity(), R.string.download_in);
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		TNAction.runActionAsync(TeamActionType.NetGetTeamNews, mCurrentTeamId, 9999999999l, 20);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void respondNetGetTeamNews(TNAction aAction) {
		// The spinners are cleared whenever the fragment is attached, even if the result is then
		// ignored.
		if(isAdded()){
			mListView.onRefreshComplete();
			mListView.findViewById(R.id.listview_moreitem_progress).setVisibility(View.INVISIBLE);
		}
		if (!isInFront) return;
		if (TeamHandleError.handleError(aAction, getActivity())) return;
		
		// Output 0 is the number of entries the server returned. Zero on a visible page means
		// there is nothing older to load.
		int newsCount = (Integer)aAction.outputs.get(0);
		if(newsCount == 0 && isVisible()){	// 屏幕上已经没有更多的
			TeamUiUtils.showToast(getActivity(), R.string.alert_NoMore_TeamNews);
		}
		configView();
	}
	
	/**
	 * A member refresh only redraws through configView. It does not reload the news itself.
	 */
	public void respondNetGetMembers(TNAction aAction) {
		if (!isInFront) return;
		if (TeamHandleError.handleError(aAction, getActivity())) return;
		configView();
	}
	
	public void respondGetTeamNews(TNAction aAction) {
		Log.i(TAG, "respondGetTeamNews: type=" + aAction.inputs.get(2));
		// GetTeamNews may also answer other request kinds, so only "latestForTeam" replies with no
		// error replace the list.
		if (aAction.inputs.get(2).equals("latestForTeam") && !TeamHandleError.handleError(aAction, getActivity())) {
			mNews = (Vector<TeamTeamNews>)aAction.outputs.get(0);
			mAdapter.update(mNews);
			if(mNews.size() > 0){
				// For example, with three entries whose last time is 500, the next "more" request
				// asks the server for entries from 500 onward.
				oldestTeamNewCreateTime = mNews.get(mNews.size() - 1).time;
			}
			mAdapter.notifyDataSetChanged();
			for(int i=0; i<mAdapter.getGroupCount(); i++){
				mListView.expandGroup(i);
			}
		}
	}

}
