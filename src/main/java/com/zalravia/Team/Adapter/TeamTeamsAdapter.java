/*
 * Shows the user's teams as one expandable group. update() stores the given vector itself as the
 * only group, so later edits to that vector appear at the next redraw; before the first update the
 * list has no groups. Each team row shows the logo, name, a line for the latest team news with its
 * day, and a badge with the count of new news, while the header shows a label and the team count.
 * Row and header views are reused through holders kept in their tags.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Vector;

public class TeamTeamsAdapter extends BaseExpandableListAdapter {

    private LayoutInflater layoutInflater = null;
	private Activity mAct = null;
	private Vector<Vector<TeamTeam>> mGroups = null;

	public TeamTeamsAdapter(Activity act) {
		mAct = act;
		mGroups = new Vector<Vector<TeamTeam>>();
		layoutInflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Clearing before adding keeps exactly one group however often this runs.
	 */
	public void update(Vector<TeamTeam> teams){
		
		mGroups.clear();
		mGroups.add(teams);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The team id serves as the child id, though stable ids are reported as off.
		return mGroups.get(groupPosition).get(childPosition).teamId;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		ChildViewHolder holder;
		
		if (view == null) {
			holder = new ChildViewHolder();
			view = layoutInflater.inflate(R.layout.team_listchild_team, null);
			holder.teamIcon = (ImageView) view.findViewById(R.id.team_teamlistitem_child_teamicon);
			holder.teamName = (TextView) view.findViewById(R.id.team_teamlistitem_child_teamname);
			holder.latestTeamNews = (TextView) view.findViewById(R.id.team_teamlistitem_child_latestteamnews);
			holder.latestTeamNewsTime =  (TextView) view.findViewById(R.id.team_teamlistitem_child_latestteamnewstime);
			holder.newTeamNewsNum = (TextView) view.findViewById(R.id.team_teamlistitem_child_newteamnewsnum);
			holder.divide = (ImageView) view.findViewById(R.id.team_teamlistitem_child_divide);
			view.setTag(holder);
		} else {
			holder = (ChildViewHolder) view.getTag();
		}
		
		TeamTeam team = (TeamTeam) getChild(groupPosition, childPosition);
		
		holder.teamName.setText(team.teamName);
		TeamAdapterUtils.loadAvatar(holder.teamIcon, team.logoUrl, 84, 84, 30, "team_logo");
		
		if (team.latestTeamNews != null) {

		    holder.latestTeamNewsTime.setText(TeamUtils.formatDateToDay(team.latestTeamNews.time));
			String latestEvents = team.latestTeamNews.event;
			String userName = team.latestTeamNews.userName;
			String events = TeamUiUtils.eventToEventMsg(mAct, team.latestTeamNews);
			// For every event except "remove", the message is prefixed by the user's name and a
			// space.
			if (!latestEvents.equals("remove")) {
				events = userName + " " + events;
			}
			holder.latestTeamNews.setText(events);
			
			// The badge caps at two digits: 7 shows "7", 150 shows "99+", and zero or less hides
			// it.
			if (team.newTeamNewsNum > 0) {
				holder.newTeamNewsNum.setVisibility(View.VISIBLE);
				if (team.newTeamNewsNum > 99) {
					holder.newTeamNewsNum.setText("99+");
				} else {
					holder.newTeamNewsNum.setText("" + team.newTeamNewsNum);
				}
			} else {
				holder.newTeamNewsNum.setVisibility(View.INVISIBLE);
			}
			
		} else {
			// All three fields are reset because a recycled row may still show another team's
			// news.
			holder.latestTeamNewsTime.setText("");
			holder.latestTeamNews.setText("");
			holder.newTeamNewsNum.setVisibility(View.INVISIBLE);
		}
		
		// Only the first row hides its divider; every later row shows one.
		if (childPosition == 0) {
            holder.divide.setVisibility(View.INVISIBLE);
        } else {
            holder.divide.setVisibility(View.VISIBLE);
        }
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;
        GroupViewHolder holder;
        
        if (view == null) {
            holder = new GroupViewHolder();
            // Headers inflate a different layout from rows and keep their two text views in a
            // GroupViewHolder.
            view = layoutInflater.inflate(R.layout.team_listitem_group, null);
            holder.groupName = (TextView) view.findViewById(R.id.team_listitem_group_name);
            holder.count = (TextView) view.findViewById(R.id.team_listitem_group_count);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        
        holder.groupName.setText(R.string.teamteams_teams);
        // The count is the size of this group, which is the vector last passed to update.
        holder.count.setText("" + mGroups.get(groupPosition).size());
        
        return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private class ChildViewHolder {
		public ImageView teamIcon;
		public TextView teamName;
		public TextView latestTeamNews;
		public TextView latestTeamNewsTime;
		public TextView newTeamNewsNum;
		public ImageView divide;
	}
	
	private class GroupViewHolder {
        public TextView groupName;
        public TextView count;
    }

}
