/*
 * Shows a task's members in a grid as an avatar and a name. The team id fixed at construction is
 * combined with each member's userId to load avatars, so one adapter instance serves the members
 * of a single team. update swaps in a new member vector by reference.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamTaskMembersAdapter extends BaseAdapter {

	Activity mAct;
	Vector<TeamTaskMember> mTaskMembers;
	/**
	 * Fixed for the adapter's whole life and used for every avatar lookup, paired with each row's
	 * userId.
	 */
	long mTeamId;

	public TeamTaskMembersAdapter(Activity act, long teamId) {
		mAct = act;
		mTaskMembers = new Vector<TeamTaskMember>();
		this.mTeamId = teamId;
	}

	public void update(Vector<TeamTaskMember> taskMembers) {
		this.mTaskMembers = taskMembers;
	}

	@Override
	public int getCount() {
		return mTaskMembers.size();
	}

	@Override
	public Object getItem(int position) {
		return mTaskMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the member's userId.
		return mTaskMembers.get(position).userId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TeamTaskMemberViewHolder holder;
		if (convertView == null) {
			holder = new TeamTaskMemberViewHolder();
			convertView = mAct.getLayoutInflater().inflate(R.layout.team_griditem_taskmember, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.team_griditem_taskmember_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.team_griditem_taskmember_name);
			convertView.setTag(holder);
		} else {
			holder = (TeamTaskMemberViewHolder) convertView.getTag();
		}

		TeamTaskMember tm = (TeamTaskMember) getItem(position);

		// Loads the avatar by team id and user id through the shared helper, which draws the
		// result into the holder's view.
		TeamAdapterUtils.loadAvatar(mTeamId, tm.userId, holder.avatar);

		holder.name.setText(tm.name);

		return convertView;
	}

	private class TeamTaskMemberViewHolder {
		public ImageView avatar;
		public TextView name;
	}
}
