/*
 * Shows a team's tasks in a pull-to-refresh expandable list, filtered by the list type kept in
 * TeamSettings ("myInvolved", "myCreated" or "all") and, under "all", optionally by one member
 * picked from a radio strip. onCreate registers the responders, onCreateView builds the views, and
 * onActivityCreated starts the first NetGetTasks fetch. Network fetches run asynchronously.
 * respondNetGetTasks marks notes as changed and calls configView, which runs GetNoteList.
 * respondGetNoteList then stores the task vector and the paging cursor that the "more" item uses
 * for the next page.
 */
package com.zalravia.Team.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Action.TeamActionUtils;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamTasksAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.View.PullToRefreshExpandableListView;

import java.util.Vector;

public class TeamFragmentTasks extends TeamFragmentBase implements PullToRefreshExpandableListView.OnRefreshListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	
	PullToRefreshExpandableListView mListView;
	TeamTasksAdapter mAdapter;
	Vector<TeamNote> mTasks;
	TeamTeam mTeam;
	Button mAcceptTasksBtn= null;
	Button mCreatedTasksBtn= null;
	Button mAllTasksBtn= null;
	HorizontalScrollView mMembersScrollView= null;
	RadioGroup mMemberRadioGroup;
	/**
	 * Zero means no member filter. A positive value comes from a radio button id and switches
	 * fetches to "oneInvolved" with this id as an extra argument.
	 */
	long mTargetUserId = 0;		// 选择查看的联络人ID
	
	/**
	 * Paging cursor for the "more" item. It starts at the same value that first-page fetches pass,
	 * and only respondGetNoteList replaces it, with output 1.
	 */
	private long oldestTaskOrderTime = 9999999999l;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TNAction.regResponder(TeamActionType.GetNoteList, this, "respondGetNoteList");
		TNAction.regResponder(TeamActionType.NetGetTasks, this, "respondNetGetTasks");
		mTasks = new Vector<TeamNote>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Also runs when createStatus is 0, which respondNetGetTasks sets when a result arrives
		// while the fragment is not in front.
		if(createStatus == 0 || createStatus == 2){
			
			// if the user cannot manage the team and list type is "all", change list type to "myInvolved"
			TeamCache.update(getActivity());
			TeamTeam team = TeamCache.getInstance().getTeam(mCurrentTeamId);
			TeamMember me = team.getMe();
			// A missing member record counts as a non-manager, so a saved "all" choice is dropped
			// and persisted as "myInvolved" before the first fetch.
			if((me == null || !me.isManager()) && TeamSettings.getInstance().taskListType.equals("all")){
				TeamSettings.getInstance().taskListType = "myInvolved";
				TeamSettings.getInstance().savePref(true);
				setBottomBtnColor();
				membersViewChange();
			}
			// Shows the pull spinner. respondNetGetTasks clears it when the fetch answers.
			mListView.refreshing();
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, 9999999999l, 20, TeamSettings.getInstance().taskListType);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		View root = null;
		// Inflated without a parent, so the layout's root layout parameters are not applied from
		// the container.
		root = inflater.inflate(R.layout.team_tasks, null);
		
		mListView = (PullToRefreshExpandableListView)root.findViewById(R.id.teamtasks_list);
		mAcceptTasksBtn = (Button)root.findViewById(R.id.teamtasks_accept);
		mCreatedTasksBtn = (Button)root.findViewById(R.id.teamtasks_created);
		mAllTasksBtn = (Button)root.findViewById(R.id.teamtasks_all);
		
		mMembersScrollView = (HorizontalScrollView)root.findViewById(R.id.teamtasks_members_scrollview);
		mMemberRadioGroup = (RadioGroup)root.findViewById(R.id.teamtasks_members_radiogroup);
		mMemberRadioGroup.setOnCheckedChangeListener(this);
		
		// Styles the tab buttons and builds the member strip from the saved list type before any
		// data arrives. membersViewChange falls back to the cache when mTeam is still null.
		setBottomBtnColor();
		membersViewChange();

		// onItemClick looks for this item's progress view on clicks whose id is -1 and uses them
		// to load the next page.
		TeamUiUtils.addListMoreItem(getActivity(), mListView);
		TeamUiUtils.addListHelpInfoFootView(
				getActivity(), 
				mListView, 
				getString(R.string.listfootview_title_tasks), 
				getString(R.string.listfootview_info_tasks));
		
		mListView.findViewById(R.id.listfootview_layout).setBackgroundResource(R.color.task_bg);
		mListView.findViewById(R.id.expandblelistview_head).setBackgroundResource(R.color.task_bg);
		mListView.findViewById(R.id.listview_moreitem_divide).setVisibility(View.GONE);
		
		mListView.setOnGroupClickListener(this);
		mListView.setOnChildClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		
		mAcceptTasksBtn.setOnClickListener(this);
		mCreatedTasksBtn.setOnClickListener(this);
		mAllTasksBtn.setOnClickListener(this);
		
		mAdapter = new TeamTasksAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		
		return root;
	}
	
	/**
	 * Resets the member filter and refetches the first page for the given team rather than
	 * mCurrentTeamId.
	 */
	public void invalidateListType(long teamId){
		Log.d(TAG, "invalidateView");
		mTargetUserId = 0;
		setBottomBtnColor();
		membersViewChange();
		mListView.refreshing();
		TNAction.runActionAsync(TeamActionType.NetGetTasks, teamId, 9999999999l, 20, TeamSettings.getInstance().taskListType);
	}
	
	@Override
	protected void configView() {
		TeamCache.update(getActivity());
		mTeam = TeamCache.getInstance().getTeam(mCurrentTeamId);
		
		// The local list is read again unless createStatus is 1 and no notes change is pending.
		// The adapter update below relies on respondGetNoteList having replaced mTasks by then.
		if(createStatus != 1 || TeamDb.isChanges(TeamDb.DB_NOTES_CHANGE)){
			TNAction.runAction(TeamActionType.GetNoteList, mCurrentTeamId, "task");
		}
		
		mAdapter.update(mTasks);
		mAdapter.notifyDataSetChanged();
		
		// Every group is expanded because onGroupClick consumes group clicks, so the user can
		// never open or close one.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
		TeamMember me = mTeam.getMe();
		// Only managers see the "all" tab and its divider, which matches the downgrade in
		// onActivityCreated.
		if(me != null && me.isManager()){
			mAllTasksBtn.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.teamtasks_all_divide).setVisibility(View.VISIBLE);
		}else{
			mAllTasksBtn.setVisibility(View.GONE);
			getActivity().findViewById(R.id.teamtasks_all_divide).setVisibility(View.GONE);
		}
	}
	
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		Bundle b = new Bundle();
		// The adapter's child id is passed on as the note id.
		b.putLong("noteId", id);
		runActivity("TeamTaskViewAct", b);
		return true;
	}

	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(id == -1 ){
			View progress = v.findViewById(R.id.listview_moreitem_progress);
			if(progress != null){
				// Blocks a second page request while a NetGetTasks for this team is still running
				// and tells the user with a toast instead.
				if(!TeamActionUtils.isRunning(TeamActionType.NetGetTasks, mCurrentTeamId)){
					progress.setVisibility(View.VISIBLE);
					
					if(mTargetUserId > 0){
						TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, oldestTaskOrderTime, 20, "oneInvolved", mTargetUserId);
					}else{
						TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, oldestTaskOrderTime, 20, TeamSettings.getInstance().taskListType);
					}
				}else{
					TeamUiUtils.showToast(getActivity(), R.string.download_in);
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		// Same filter choice as the "more" item, but the fetch always starts from the first page.
		if(mTargetUserId > 0){
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, 9999999999l, 20, "oneInvolved", mTargetUserId);
		}else{
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, 9999999999l, 20, TeamSettings.getInstance().taskListType);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.teamtasks_accept:
			onListTypeChange("myInvolved");
			break;
		case R.id.teamtasks_created:
			onListTypeChange("myCreated");
			break;
		case R.id.teamtasks_all:
			onListTypeChange("all");
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d(TAG, "onCheckedChanged: checkedId=" + checkedId + " createStatus=" + createStatus);
		// Check events are ignored unless createStatus is 1. Adding the pre-checked "all members"
		// button in membersViewChange can report id 1 here.
		if(createStatus != 1) return ;
		// id 1 is the "all members" item
		if(checkedId == 1){
			mTargetUserId = 0;
			// Turning stack-from-bottom on, when it is off, and then off again makes the list lay
			// out again from its start, so the new result shows from the top.
			if(!mListView.isStackFromBottom()){
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
			mListView.refreshing();
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, 9999999999l, 20, TeamSettings.getInstance().taskListType);
		}else{
			if(mTeam == null){
				mTeam = TeamCache.getInstance().getTeam(mCurrentTeamId);
			}
			// An id that does not resolve to a team member is dropped without changing the filter
			// or fetching.
			if(mTeam.getMember(checkedId) == null) return ;
			mTargetUserId = checkedId;
			if(!mListView.isStackFromBottom()){
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
			mListView.refreshing();
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, 9999999999l, 20, "oneInvolved", mTargetUserId);
		}
		
	}
	
	private void onListTypeChange(String newType){
		TeamSettings settings = TeamSettings.getInstance();
		// Picking the type that is already active does nothing. Otherwise the member filter is
		// cleared, the choice is persisted, and the options menu is rebuilt.
		if(!settings.taskListType.equals(newType)){
			mTargetUserId = 0;
			settings.taskListType = newType;
			settings.savePref(true);
			getSherlockActivity().invalidateOptionsMenu();
			setBottomBtnColor();
			membersViewChange();
			if(!mListView.isStackFromBottom()){
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
			mListView.refreshing();
			TNAction.runActionAsync(TeamActionType.NetGetTasks, mCurrentTeamId, 9999999999l, 20, TeamSettings.getInstance().taskListType);
		}
	}
	
	private void setBottomBtnColor(){
		// The active tab gets white text and the others grey. A type outside the three known
		// strings leaves the colours as they were.
		if(TeamSettings.getInstance().taskListType.equals("myInvolved")){
			mAcceptTasksBtn.setTextColor(Color.WHITE);
			mCreatedTasksBtn.setTextColor(0xff8e8e8e);
			mAllTasksBtn.setTextColor(0xff8e8e8e);
		}else if(TeamSettings.getInstance().taskListType.equals("myCreated")){
			mAcceptTasksBtn.setTextColor(0xff8e8e8e);
			mCreatedTasksBtn.setTextColor(Color.WHITE);
			mAllTasksBtn.setTextColor(0xff8e8e8e);
		}else if(TeamSettings.getInstance().taskListType.equals("all")){
			mAcceptTasksBtn.setTextColor(0xff8e8e8e);
			mCreatedTasksBtn.setTextColor(0xff8e8e8e);
			mAllTasksBtn.setTextColor(Color.WHITE);
		}
	}
	
	private void membersViewChange(){
		// The strip is rebuilt from scratch each time, starting with the synthetic entry. It lists
		// only members whose memberId and userId are both positive.
		if(TeamSettings.getInstance().taskListType.equals("all")){
			mMemberRadioGroup.removeAllViews();
			mMembersScrollView.setVisibility(View.VISIBLE);
			
			// "all members" item uses id 1
			TeamMember m = new TeamMember();
			m.userId = 1;
			m.memberId = 1;
			m.userName = getString(R.string.membertasks_all);
			mMemberRadioGroup.addView(getMemberView(m));
			
			if(mTeam == null){
				mTeam = TeamCache.getInstance().getTeam(mCurrentTeamId);
			}
			for(TeamMember member: mTeam.teamMembers ){
				if(member.memberId > 0 && member.userId > 0){
					mMemberRadioGroup.addView(getMemberView(member));
				}
			}
			
		}else{
			mMembersScrollView.setVisibility(View.GONE);
		}
	}
	
	private View getMemberView(TeamMember member){
		RadioButton child = (RadioButton)LayoutInflater.from(getActivity()).inflate(R.layout.teamtasks_memberitem, null);
		child.setText(member.userName);
		// The radio id is the userId cast to int, and onCheckedChanged reads it back as
		// mTargetUserId.
		child.setId((int)member.userId);
		child.setCompoundDrawablesWithIntrinsicBounds(
				null, 
				TeamCache.getInstance().getAvatarDrawable(
						getActivity(),
						member.avatarUrl, 
						64, 
						64), 
				null,
				null );
		//默认选择所有静态设置选中
		if(member.userId == 1){
			child.setChecked(true);
		}
		return child;
	}
	
	public void respondGetNoteList(TNAction aAction) {
		// GetNoteList also serves other note kinds, so only the reply to a "task" request with no
		// error replaces the list and the cursor.
		if(aAction.inputs.get(1).equals("task") && !TeamHandleError.handleError(aAction, getActivity())){
			mTasks = (Vector<TeamNote>)aAction.outputs.get(0);
			// 更新最旧同事圈的创建时间
			oldestTaskOrderTime = (Long)aAction.outputs.get(1);
		}
	}
	
	public void respondNetGetTasks(TNAction aAction) {
		// Spinners are reset whenever the fragment is attached, even when the result is then
		// ignored; an ignored result has the local list read again on the next resume.
		if(isAdded()){
			mListView.onRefreshComplete();
			mListView.findViewById(R.id.listview_moreitem_progress).setVisibility(View.INVISIBLE);
		}
		if (!isInFront) {
			createStatus = 0;
			return;
		}
		if (TeamHandleError.handleError(aAction, getActivity())) return;
		
		// Output 0 is the number of tasks the server returned. Zero on a visible page means the
		// end of the list was reached.
		int taskCount = (Integer)aAction.outputs.get(0);
		if(taskCount == 0 && isVisible()){	// 屏幕上已经没有更多的
			TeamUiUtils.showToast(getActivity(), R.string.alert_NoMore_tasks);
		}
		// Redraws from the local list, which configView reloads. The notes page shares change
		// flag 16 and may have taken it already.
		TeamDb.addChange(TeamDb.DB_NOTES_CHANGE);
		configView();
	}

}
