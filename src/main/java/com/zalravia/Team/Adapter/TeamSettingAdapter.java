/*
 * Backs an expandable settings list whose groups are TeamPreferenceGroup entries and whose rows
 * are their childs. Each row shows a title, a value and an optional arrow. Group headers are blank
 * spacers, so all visible content comes from getChildView, which recycles rows through a holder.
 * The row whose id equals R.id.setting_userinfo also shows the current user's avatar, read from
 * TeamCache.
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

import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamPreferenceChild;
import com.zalravia.Team.Data.TeamPreferenceGroup;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamSettingAdapter extends BaseExpandableListAdapter {

	private Activity mAct;
	private LayoutInflater mInflater = null;
	private Vector<TeamPreferenceGroup> mGroups;

	public TeamSettingAdapter(Activity act) {
		this.mAct = act;
		mInflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroups = new Vector<TeamPreferenceGroup>();
	}

	public void update(Vector<TeamPreferenceGroup> groups) {
		this.mGroups = groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).childs.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child's id is its own id field. getChildView compares it with resource ids such as
		// R.id.setting_userinfo to pick out special rows.
		return mGroups.get(groupPosition).childs.get(childPosition).id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.team_listchild_setting, null);
			holder.rightArrow = (ImageView) convertView.findViewById(R.id.team_settinglistitem_child_arrow);
			holder.leftTextView = (TextView) convertView.findViewById(R.id.team_settinglistitem_child_left_textview);
			holder.rightTextView = (TextView) convertView.findViewById(R.id.team_settinglistitem_child_right_textview);
			holder.divide = (ImageView) convertView.findViewById(R.id.team_settinglistitem_child_divide);
			holder.icon = (ImageView) convertView.findViewById(R.id.team_settinglistitem_child_icon);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		TeamPreferenceChild child = mGroups.get(groupPosition).childs.get(childPosition);
		holder.leftTextView.setText(child.title);
		holder.rightTextView.setText(child.content);

		// INVISIBLE rather than GONE keeps the arrow's space reserved when the arrow is hidden.
		if (child.showArrow) {
			holder.rightArrow.setVisibility(View.VISIBLE);
		} else {
			holder.rightArrow.setVisibility(View.INVISIBLE);
		}

		// childPosition counts from 0 within each group, so the first row of every group hides its
		// divider.
		if (childPosition == 0)
			holder.divide.setVisibility(View.INVISIBLE);
		else
			holder.divide.setVisibility(View.VISIBLE);

		// Only this row shows the icon. All other rows set it GONE, so a recycled avatar row does
		// not carry its image into another row.
		if (child.id == R.id.setting_userinfo) {
			holder.icon.setVisibility(View.VISIBLE);
			TeamAdapterUtils.loadAvatar(holder.icon, TeamCache.user().avatarUrl, 84, 84, 30, "user_avatar");
		}

		else {
			holder.icon.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).childs.size();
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
		// The group id is just the position. Because hasStableIds returns false, the list does not
		// expect ids to stay the same across updates.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The header is inflated once and never bound to data because it carries no content.
			// Its divider is hidden at inflate time.
			convertView = mInflater.inflate(R.layout.team_listgroup_transparent, null);
			convertView.findViewById(R.id.team_listitem_group_divide).setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row accepts taps.
		return true;
	}

	private class ChildViewHolder {
		public ImageView icon;
		public ImageView rightArrow;
		public ImageView divide;
		public TextView leftTextView;
		public TextView rightTextView;
	}

}
