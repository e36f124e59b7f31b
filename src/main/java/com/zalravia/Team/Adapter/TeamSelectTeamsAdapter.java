/*
 * Shows teams in a grid with a logo, a name, and a check mark on the one selected team, which is
 * tracked by team id in mSelected. setSelected only records the id. getSelectedTeam scans the
 * current list for that id, so it returns null when no team in the list has it.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamSelectTeamsAdapter extends BaseAdapter {

	Activity mAct;
	Vector<TeamTeam> mTeams;
	/**
	 * -1 means nothing is selected, as long as no team has id -1.
	 */
	long mSelected = -1;

	public TeamSelectTeamsAdapter(Activity act) {
		mAct = act;
		mTeams = new Vector<TeamTeam>();
	}

	public void update(Vector<TeamTeam> teams) {
		mTeams = teams;
	}

	public void setSelected(long id) {
		mSelected = id;
	}

	public TeamTeam getSelectedTeam() {
		TeamTeam ret = null;
		for (TeamTeam team : mTeams) {
			if (team.teamId == mSelected) {
				ret = team;
				break;
			}
		}
		return ret;
	}

	@Override
	public int getCount() {
		return mTeams.size();
	}

	@Override
	public Object getItem(int position) {
		return mTeams.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mTeams.get(position).teamId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridTeamViewHolder holder;
		if (convertView == null) {
			holder = new GridTeamViewHolder();
			convertView = mAct.getLayoutInflater().inflate(R.layout.team_griditem_team, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.team_griditem_teamicon);
			holder.check = (ImageView) convertView.findViewById(R.id.team_griditem_check);
			holder.name = (TextView) convertView.findViewById(R.id.team_griditem_teamname);
			convertView.setTag(holder);
		} else {
			holder = (GridTeamViewHolder) convertView.getTag();
		}

		TeamTeam team = (TeamTeam) getItem(position);

		// Loads the logo from logoUrl through the shared helper, with the same fixed size
		// arguments the settings avatar uses.
		TeamAdapterUtils.loadAvatar(holder.icon, team.logoUrl, 84, 84, 30, "team_logo");

		// The check shows only when the ids match. setSelected does not refresh the grid, so the
		// caller must do that for the mark to move.
		if (mSelected == team.teamId)
			holder.check.setVisibility(View.VISIBLE);
		else
			holder.check.setVisibility(View.INVISIBLE);

		holder.name.setText(team.teamName);
		return convertView;
	}

	private class GridTeamViewHolder {
		ImageView icon;
		ImageView check;
		TextView name;
	}

}
