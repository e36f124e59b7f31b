/*
 * Feeds an expandable list of phone contacts for inviting to a team: each group is a run of
 * contacts sharing a sort key, and each child is a contact row with a checkbox. Checked contacts
 * are collected in mSelects, capped at maxInviteCount, and returned by getSelects. A contact whose
 * phone number equals the mobile of a team member shows an invited mark instead of a checkbox. The
 * team members are read in the constructor. update must be called with sorted contacts before the
 * list shows anything.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamContactsAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater = null;
	private Activity mAct;
	private Vector<TeamContactsGroup> mGroups;
	private Vector<TeamContact> mSelects;
	/**
	 * Team members read at construction and used only for the invited check.
	 */
	private Vector<TeamMember> mMembers;
	/**
	 * Upper bound on the size of mSelects, enforced when a checkbox is ticked.
	 */
	private int maxInviteCount;

	public TeamContactsAdapter(Activity context, int max, long teamId) {
		mAct = context;
		this.mInflater = (LayoutInflater) mAct
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroups = new Vector<TeamContactsGroup>();
		mSelects = new Vector<TeamContact>();
		this.maxInviteCount = max;
		mMembers = TeamCacheUtils.getTeamMembers(teamId);
	}

	/**
	 * Groups consecutive runs of equal sortKey, so contacts must be sorted by it. Example: keys
	 * A,A,B,A give three groups A(2), B(1), A(1). Selections are kept across updates.
	 */
	public void update(Vector<TeamContact> contacts) {
		mGroups.clear();
		TeamContactsGroup group = null;
		for (TeamContact data : contacts) {
			// A new group starts at the first contact, and again whenever a key differs from the
			// previous contact's key.
			if (group == null || !data.sortKey.equals(group.sortKey)) {
				group = new TeamContactsGroup();
				group.childs = new Vector<TeamContact>();
				group.childs.add(data);
				group.sortKey = data.sortKey;
				group.childSize = 1;
				mGroups.add(group);
			} else {
				group.childs.add(data);
				group.childSize++;
			}
		}
	}

	public Vector<TeamContact> getSelects() {
		return mSelects;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).childs.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Rows are recycled, so every bind resets visibility, check state and the click listener from
	 * the current contact instead of keeping the previous row's values.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.team_listitem_contacts,
					null);
			holder.name = (TextView) convertView
					.findViewById(R.id.team_contactsiteam_name);
			holder.phoneNumber = (TextView) convertView
					.findViewById(R.id.team_contactsiteam_phone);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.team_contactsiteam_selected);
			holder.divide = (ImageView) convertView
					.findViewById(R.id.team_contactsiteam_divide);
			holder.invited = (ImageView) convertView
					.findViewById(R.id.team_contactsiteam_invited);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		final TeamContact contact = (TeamContact) getChild(groupPosition,
				childPosition);
		holder.name.setText(contact.name);
		holder.phoneNumber.setText(contact.phoneNumber);
		// Invited contacts hide the checkbox with INVISIBLE, which keeps its space in the row, and
		// show the invited mark.
		if(isInvited(contact.phoneNumber)){
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.invited.setVisibility(View.VISIBLE);
		}else{
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.invited.setVisibility(View.INVISIBLE);
		}
		
		// The check state comes from mSelects, matched with equals, so it survives scrolling and
		// calls to update.
		if (isAdded(contact)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		// A tick beyond the cap is undone: with a maximum of 3 and three already selected, a
		// fourth tick unchecks the box and shows the limit toast. Unticking removes the first
		// equal entry.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				if (cb.isChecked()) {
					if (mSelects.size() < maxInviteCount) {
						mSelects.add(contact);
					} else {
						cb.setChecked(false);
						TeamUiUtils.showToast(mAct, R.string.alert_invite_max);
					}
				} else {
					mSelects.remove(contact);
				}
			}

		});

		// The divider is hidden above the first child of each group.
		if (childPosition == 0) {
			holder.divide.setVisibility(View.INVISIBLE);
		} else {
			holder.divide.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private boolean isAdded(TeamContact contact) {
		for (TeamContact tContact : mSelects) {
			if (tContact.equals(contact)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isInvited(String mobile){
		for(TeamMember member:mMembers){
			if(member.mobile.equals(mobile)){
				return true;
			}
		}
		return false;
	}

	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).childs.size();
	}

	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.team_listitem_group, null);
		}

		final TeamContactsGroup group = mGroups.get(groupPosition);
		TextView tv = (TextView) convertView
				.findViewById(R.id.team_listitem_group_name);
		tv.setText(group.sortKey);
		tv = (TextView) convertView.findViewById(R.id.team_listitem_group_count);
		// Shows the count that update stored, which matches childs.size().
		tv.setText("" + group.childSize);
		return convertView;

	}

	/**
	 * Ids are positions, and update can change them when it regroups, so they are not stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * update keeps childSize equal to childs.size().
	 */
	private class TeamContactsGroup {
		Vector<TeamContact> childs;
		String sortKey;
		int childSize;
	}

	private class ChildViewHolder {
		TextView name;
		TextView phoneNumber;
		CheckBox checkBox;
		ImageView divide;
		ImageView invited;
	}

	/**
	 * sortKey is a character code compared with the first character of each group key; for
	 * example, 'B' returns the index of the first group whose key starts with B, and -1 is
	 * returned when no group matches. Every group key must be non-empty.
	 */
	public int getGroupPositionForSortKey(int sortKey) {
		for (int i = 0; i < mGroups.size(); i++) {
			char first = mGroups.get(i).sortKey.charAt(0);
			if (first == sortKey) {
				return i;
			}
		}
		return -1;
	}
}
