/*
 * Lists team members with checkboxes for choosing users, and keeps the chosen user ids in a vector
 * that callers read back with getSelects. update may seed that vector. Each checkbox click adds or
 * removes the row's userId and rewrites the count label. That label is looked up in the activity
 * during construction, so the activity's layout must already be set at that point.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamSelectMembersAdapter extends BaseAdapter {

	private static final String TAG = "TeamSelectMembersAdapter";
	private LayoutInflater mInflater = null;
	private Vector<TeamMember> mMembers;
	/**
	 * Holds userIds, while getItemId returns memberId, so the two kinds of id must not be mixed.
	 */
	private Vector<Long> mSelects;
	private Activity mAct;
	private TextView mCountView;

	public TeamSelectMembersAdapter(Activity act) {
		this.mAct = act;
		mInflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCountView = (TextView) act.findViewById(R.id.teamtask_selectmembers_count);
		mSelects = new Vector<Long>();
		mMembers = new Vector<TeamMember>();
	}

	public void update(Vector<TeamMember> allMembers, Vector<Long> selects) {
		this.mMembers = allMembers;
		// A null selects keeps the current selection instead of clearing it.
		if (selects != null)
			this.mSelects = selects;
	}

	public Vector<Long> getSelects() {
		return mSelects;
	}

	@Override
	public int getCount() {
		return mMembers.size();
	}

	@Override
	public Object getItem(int position) {
		return mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mMembers.get(position).memberId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TeamSelectMembersViewHolder holder;
		if (convertView == null) {
			holder = new TeamSelectMembersViewHolder();
			convertView = mInflater.inflate(R.layout.team_listitem_taskmember, null);
			holder.name = (TextView) convertView.findViewById(R.id.team_taskmember_item_name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.team_taskmember_item_selected);
			holder.divide = (ImageView) convertView.findViewById(R.id.team_taskmember_item_divide);
			holder.userIcon = (ImageView) convertView.findViewById(R.id.team_taskmember_item_usericon);
			convertView.setTag(holder);
		} else {
			holder = (TeamSelectMembersViewHolder) convertView.getTag();
		}

		TeamMember member = mMembers.get(position);

		if (position == 0)
			holder.divide.setVisibility(View.INVISIBLE);
		else
			holder.divide.setVisibility(View.VISIBLE);

		TeamAdapterUtils.loadAvatar(member.teamId, member.userId, holder.userIcon);

		holder.name.setText(member.userName);
		// The checked state is recomputed from mSelects on each bind because a recycled checkbox
		// still carries the previous row's state.
		boolean selected = false;
		for (long userId : mSelects) {
			if (userId == member.userId)
				selected = true;
		}
		holder.checkBox.setChecked(selected);

		// A new listener is attached on every bind, replacing the one for the row's previous
		// member. onClick runs after the checkbox has toggled, so isChecked gives the new state.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				Log.d(TAG, "onClick: CheckedChange=" + cb.isChecked() + " name:" + member.userName);

				if (cb.isChecked()) {
					boolean added = false;
					for (long id : mSelects) {
						if (id == member.userId)
							added = true;
					}
					// A user already in the vector is not added a second time.
					if (!added)
						mSelects.add(member.userId);
				} else {
					// Scans from the end and stops at the first match. The long id is boxed, so
					// remove(Object) deletes that value rather than treating it as an index.
					for (int i = mSelects.size() - 1; i >= 0; --i) {
						long id = mSelects.get(i);
						if (id == member.userId) {
							mSelects.remove(id);
							break;
						}
					}
				}
				// The label shows the size after each click; for example, 3 selected plus one
				// newly checked shows 4.
				mCountView.setText(mAct.getString(R.string.selectmember_count, mSelects.size()));
			}
		});

		return convertView;
	}

	private class TeamSelectMembersViewHolder {
		public ImageView divide;
		public ImageView userIcon;
		public TextView name;
		public CheckBox checkBox;
	}

}
