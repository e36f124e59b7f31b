/*
 * Shows a feedback thread in a pull-to-refresh list and sends new feedback typed into an edit box.
 * Fetches and sends run as asynchronous TNAction actions, and their results come back to
 * respondGetFeedbacks and respondNewFeedback, which are registered by method name in onCreate. A
 * request that starts from 9999999999L replaces mFeedbacks. A footer request that starts from the
 * last item's createTime appends to it. The adapter reads the mFeedbacks field on every call, so
 * configView only has to notify it after the field is replaced or extended.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Action.TeamActionUtils;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamFeedback;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;
import com.zalravia.Team.View.PullToRefreshListView;

import java.util.Vector;

public class TeamFeedBackAct extends TeamActBase implements View.OnClickListener,
		PullToRefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {
	
	PullToRefreshListView mListView;
	
	TeamFeedBacksAdapter mAdapter = null;
	Vector<TeamFeedback> mFeedbacks;
	
	EditText mEditText;
	
	ProgressDialog mProgress = null;
	
	private class FeedbackViewHolder {
	    TextView name;
	    TextView date;
	    TextView content;
	}
	
	/**
	 * Recycles rows through FeedbackViewHolder, so the three findViewById lookups run only when a
	 * row is first inflated.
	 */
	private class TeamFeedBacksAdapter extends BaseAdapter {
		@Override
		public int getCount() {
	        return mFeedbacks.size();
		}

		@Override
		public Object getItem(int position) {
	        return mFeedbacks.get(position);
		}

		@Override
		public long getItemId(int position) {
	        return mFeedbacks.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FeedbackViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new FeedbackViewHolder();
				LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.team_feedback_child, null);
				viewHolder.name = (TextView)convertView.findViewById(R.id.feedback_child_name);
				viewHolder.date = (TextView)convertView.findViewById(R.id.feedback_child_time);
				viewHolder.content = (TextView)convertView.findViewById(R.id.feedback_child_content);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (FeedbackViewHolder)convertView.getTag();
			}
			
			TeamFeedback fb = mFeedbacks.get(position);
			// Rows with status "feedbackNew" or "feedbackReaded" are labelled with the current
			// user's real name; any other status is labelled with the app name.
			if (fb.status.equals("feedbackNew") || fb.status.equals("feedbackReaded")) {
				viewHolder.name.setText(TeamCache.user().realName);
			} else {
				viewHolder.name.setText(R.string.app_name);
			}
			viewHolder.date.setText(TeamUtils.formatDateToDay(fb.createTime));
			viewHolder.content.setText(fb.content);
		    return convertView;
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//set theme before setContentView
		setTheme(R.style.Theme_Styled);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_feedback);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		init();

		TNAction.regResponder(TeamActionType.NewFeedback, this, "respondNewFeedback");
		TNAction.regResponder(TeamActionType.GetFeedbacks, this, "respondGetFeedbacks");
		
		// Every creation starts the first fetch; a restored instance keeps no list of its own.
		mListView.refreshing();
		TNAction.runActionAsync(TeamActionType.GetFeedbacks, 9999999999L, 20);
	}

	private void init() {
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		mListView = (PullToRefreshListView)findViewById(R.id.feedback_list);
		findViewById(R.id.feedback_send).setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.feedback_edittext);
		
		mListView.setOnRefreshListener(this);
		TeamUiUtils.addListMoreItem(this, mListView);
		mListView.findViewById(R.id.listview_moreitem_layout).setBackgroundColor(0xFFF0F0F0);
		mListView.setOnItemClickListener(this);
		
		mFeedbacks = new Vector<TeamFeedback>();
		mAdapter = new TeamFeedBacksAdapter();
		mListView.setAdapter(mAdapter);
	}

	
	@Override
	protected void configView() {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		// The dialog created in init is dismissed here so its window does not outlive the
		// activity.
		mProgress.dismiss();
        super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_send:
			send();
			break;

		case R.id.feedback_edittext:
			v.setFocusable(true);
			v.requestFocus();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// the "load more" footer row reports id -1
		if ( id == -1 ) {
			View progress = v.findViewById(R.id.listview_moreitem_progress);
			if (progress != null) {
				// The isRunning check stops a second footer tap from starting an overlapping
				// fetch; that tap shows a toast instead.
				if (!TeamActionUtils.isRunning(TeamActionType.GetFeedbacks)) {
					progress.setVisibility(View.VISIBLE);
					if (mFeedbacks.size() == 0) {
						TNAction.runActionAsync(TeamActionType.GetFeedbacks, 9999999999L, 20);
					} else {
						// For a list whose last item has createTime 300, this asks for the next 20
						// starting from 300, and respondGetFeedbacks appends the result because
						// the start value is not 9999999999L.
						long fromTime = mFeedbacks.get(mFeedbacks.size()-1).createTime;
						TNAction.runActionAsync(TeamActionType.GetFeedbacks, fromTime, 20);
					}
				} else {
					TeamUiUtils.showToast(TeamFeedBackAct.this, R.string.download_in);
				}
			}
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every menu item is reported as handled, but only home (up) acts, by finishing the
		// activity.
		return true;
	}
	
	@Override
	public void onRefresh() {
		TNAction.runActionAsync(TeamActionType.GetFeedbacks, 9999999999L, 20);
	}
	
	private void send() {
		String content = mEditText.getText().toString();
		// Length counts every character, including spaces: "abcd" (4) is rejected with a toast,
		// while "abcde" (5) is sent.
		if (content.length() < 5) {
			TeamUiUtils.showToast(this, R.string.alert_feedback_short);
		} else {
			mProgress.show();
			TNAction.runActionAsync(TeamActionType.NewFeedback, content);
		}
	}
	
	public void respondNewFeedback(TNAction aAction) {
		// The dialog is hidden before the error check so it does not stay up when sending fails.
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, TeamFeedBackAct.this) ) {
			return;
		}
		
		mEditText.setText("");
		TeamUiUtils.alert(TeamFeedBackAct.this, R.string.alert_newfeedback_ok);
		
		// After a successful send, the first page is fetched again so the new entry can appear,
		// and the pull header shows that a refresh is running.
		mListView.refreshing();
		TNAction.runActionAsync(TeamActionType.GetFeedbacks, 9999999999L, 20);
	}

	public void respondGetFeedbacks(TNAction aAction) {
		// Both the pull header and the footer spinner are reset before the error check, so neither
		// indicator keeps spinning after a failed fetch.
		mListView.onRefreshComplete();
		mListView.findViewById(R.id.listview_moreitem_progress).setVisibility(View.INVISIBLE);

		if (TeamHandleError.handleError(aAction, TeamFeedBackAct.this) ) {
			return;
		}
		// inputs.get(0) is the start value given to runActionAsync: 9999999999L from onCreate,
		// onRefresh or a send replaces the list, and a createTime from the footer appends to it.
		if ( (Long)aAction.inputs.get(0) == 9999999999L ) {
			// The field now refers to the action's output vector, which the adapter reads
			// directly.
			mFeedbacks = (Vector<TeamFeedback>)aAction.outputs.get(0);
		} else {
			mFeedbacks.addAll((Vector<TeamFeedback>)aAction.outputs.get(0));			
		}
		
		configView();
	}

}
