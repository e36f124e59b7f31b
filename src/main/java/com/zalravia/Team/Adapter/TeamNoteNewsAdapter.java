/*
 * Lists the news entries for a single note, grouped by calendar month, in an expandable list.
 * update buckets a time-ordered vector into month groups. Child rows show the user's avatar, name,
 * day and event text, mark entries newer than the team's last refresh, and hide the divider above
 * the first entry of each month.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamTeamNews;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Calendar;
import java.util.Vector;

public class TeamNoteNewsAdapter extends BaseExpandableListAdapter {

	private class Group {
		public long time;
		public Vector<TeamTeamNews> teamNews;
	}
	
	private class ChildViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView time;
		public TextView event;
		public ImageView isLatest;
		public ImageView divide;
	}

	private Activity mAct;
	private LayoutInflater mInflater;
	private Vector<Group> mGroups;

	/**
	 * The inflater is supplied by the caller instead of being fetched from the activity; the
	 * activity is used only to build event messages.
	 */
	public TeamNoteNewsAdapter(Activity act, LayoutInflater inflater) {
		mAct = act;
		mGroups = new Vector<Group>();
		mInflater = inflater;
	}

	/**
	 * Same month bucketing as the team news list: items are compared only with the preceding
	 * group, so input must be sorted by time. The raw zone offset in seconds is added before the
	 * value is scaled to milliseconds for getMonth.
	 */
	public void update(Vector<TeamTeamNews> news) {
		long offset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
		mGroups.clear();
		Group group = null;
		for (TeamTeamNews item : news) {
			if (group != null && group.time == TeamUtils.getMonth((item.time + offset) * 1000)) {
				group.teamNews.add(item);
			} else {
				group = new Group();
				group.teamNews = new Vector<TeamTeamNews>();
				group.teamNews.add(item);
				group.time = TeamUtils.getMonth((item.time + offset) * 1000);
				mGroups.add(group);
			}
		}
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).teamNews.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).teamNews.get(childPosition).teamNewsId;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.team_listchild_teamnews, null);
			
			holder.icon = (ImageView) convertView.findViewById(R.id.teamnews_child_icon);
			holder.name = (TextView) convertView.findViewById(R.id.teamnews_child_name);
			holder.time = (TextView) convertView.findViewById(R.id.teamnews_child_time);
			holder.event = (TextView) convertView.findViewById(R.id.teamnews_child_event);
			holder.isLatest = (ImageView) convertView.findViewById(R.id.teamnews_child_latest);
			holder.divide = (ImageView) convertView.findViewById(R.id.teamnews_child_divide);
			
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		TeamTeamNews teamnews = mGroups.get(groupPosition).teamNews.get(childPosition);
		holder.name.setText(teamnews.userName);
		holder.time.setText(TeamUtils.formatDateToDay(teamnews.time));
		holder.event.setText(teamnews.getEventMsg(mAct));
		// Entries with a time later than the team's cached lastRefreshTime show the "latest"
		// marker; all others hide it explicitly, so recycled rows do not keep the marker.
		if(teamnews.time > TeamCache.getInstance().getTeam(teamnews.teamId).lastRefreshTime)
			holder.isLatest.setVisibility(View.VISIBLE);
		else
			holder.isLatest.setVisibility(View.INVISIBLE);
		
		// The first child of each group has no divider above it, because the group header already
		// separates it; both branches are set because the row may be recycled.
		if (childPosition == 0) {
			holder.divide.setVisibility(View.INVISIBLE);
		} else {
			holder.divide.setVisibility(View.VISIBLE);
		}
		
		TeamAdapterUtils.loadAvatar(teamnews.teamId, teamnews.userId, holder.icon);
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).teamNews.size();
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	/**
	 * The group position serves as the id, so ids are valid only until the next update.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.team_listitem_group, null);
		}
		
		Group pGroup = mGroups.get(groupPosition);
		((TextView)convertView.findViewById(R.id.team_listitem_group_name)).setText(TeamUtils.formatDateToMonth(
				pGroup.time * 1000));
		((TextView)convertView.findViewById(R.id.team_listitem_group_count)).setText(pGroup.teamNews.size() + "");
		return convertView;
	}
}
