/*
 * Shows a team's members as grid cells, each with an avatar, a name, a status badge and a delete
 * badge. The caller fills it through update and toggles delete mode with setDelete, then has to
 * refresh the view itself. Cells are recycled through a holder stored in the view's tag. Every
 * branch of getView sets all four child views, so a reused cell never keeps the previous entry's
 * state.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamMembersAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Vector<TeamMember> mMembers;
	private Activity mAct;
	/**
	 * Delete mode: when true, getView shows the delete badge on every ordinary member except the
	 * signed-in user and owners.
	 */
	private boolean isDelete;

	public TeamMembersAdapter(Activity act) {
		mInflater = null;
		mMembers = new Vector<TeamMember>();
		isDelete = false;
		mAct = act;
		
		mInflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Copies the given entries into the adapter's own vector, so later changes to the caller's
	 * vector do not reach the grid. It does not notify the view, so callers still need
	 * notifyDataSetChanged for the grid to redraw.
	 */
	public void update(Vector<TeamMember> vector){
		mMembers.clear();
		mMembers.addAll(vector);
	}
	
	public void setDelete(boolean delete) {
		isDelete = delete;
	}

	/**
	 * Returns the internal vector itself, so any change a caller makes to it changes what the
	 * adapter shows.
	 */
	public Vector<TeamMember> getMembers(){return mMembers;}
	public boolean isDelete() {return isDelete;}
	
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
		// The row id is the member id, which is negative for the two fixed entries handled in
		// getView.
		return mMembers.get(position).memberId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MembersViewHolder holder = null;
		if (convertView == null) {
			holder = new MembersViewHolder();
			convertView = mInflater.inflate(R.layout.team_griditem_member, null);
			
			holder.icon = (ImageView) convertView.findViewById(R.id.memberitem_icon);
			holder.delete = (ImageView) convertView.findViewById(R.id.memberitem_delete);
			holder.status = (ImageView) convertView.findViewById(R.id.memberitem_status);
			holder.name = (TextView) convertView.findViewById(R.id.memberitem_username);
			
			convertView.setTag(holder);
		} else {
			holder = (MembersViewHolder)convertView.getTag();
		}
		
		TeamMember member = mMembers.get(position);

		// Entries with id -1001 or -1002 draw only a fixed image (the invitemember or deletemember
		// drawable), with both badges hidden and the name blanked.
		if (member.memberId == -1001) {
			holder.icon.setImageResource(R.drawable.invitemember_normal);
			holder.delete.setVisibility(View.INVISIBLE);
			holder.status.setVisibility(View.INVISIBLE);
			holder.name.setText("");
		} else if (member.memberId == -1002) {
			holder.icon.setImageResource(R.drawable.deletemember_normal);
			holder.delete.setVisibility(View.INVISIBLE);
			holder.status.setVisibility(View.INVISIBLE);
			holder.name.setText("");
		} else {
			holder.name.setText(member.userName);
			
			// Comparing against the user id in TeamSettings keeps the signed-in user's own cell
			// from ever showing the delete badge, even in delete mode.
			if (isDelete && member.userId != TeamSettings.getInstance().userId) {
				holder.delete.setVisibility(View.VISIBLE);
			} else {
				holder.delete.setVisibility(View.INVISIBLE);
			}
			
			// This runs after the delete decision and overrides it, so an owner never shows the
			// delete badge. An owner in delete mode ends with the creator badge visible and the
			// delete badge hidden.
			if (member.status.equals("owner")) {
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageResource(R.drawable.member_creator);
				holder.delete.setVisibility(View.INVISIBLE);
			} else if (member.status.equals("invite")) {
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageResource(R.drawable.member_unjoin);
			}
			else{
				holder.status.setVisibility(View.INVISIBLE);
			}
			
			// Without an avatar URL the built-in user icon is shown; otherwise TeamAdapterUtils
			// loads the image by team and user id into the recycled view.
			if (member.avatarUrl == null) {
				holder.icon.setImageResource(R.drawable.user_icon);
			} else {
				TeamAdapterUtils.loadAvatar(member.teamId, member.userId, holder.icon);
			}
		}
		return convertView;
	}
	
	private class MembersViewHolder {
		public ImageView icon;
		public ImageView delete;
		public ImageView status;
		public TextView name;
	}
}
