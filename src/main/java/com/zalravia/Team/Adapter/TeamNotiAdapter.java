/*
 * Fills a list with one row per TeamNote notification: the sender's avatar and name, the day it
 * was created, the team label, a content line with a gray mention prefix, and a task or note
 * caption. The caller passes a new vector and a cutoff time through update. getView then marks as
 * new every row whose createTime is at or after that cutoff. Rows are recycled through a holder
 * kept in the view tag, so every field is set again on each bind.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Vector;

public class TeamNotiAdapter extends BaseAdapter {

	private Vector<TeamNote> mNotis;
	private Activity mAct;
	/**
	 * Cutoff compared with each note's createTime. It stays 0 until update runs, so before then
	 * every note with a non-negative time shows the new marker.
	 */
	private long latestGetAtsTime = 0;

	public TeamNotiAdapter(Activity act) {
		this.mAct = act;
		mNotis = new Vector<TeamNote>();
	}

	/**
	 * Keeps the given vector by reference rather than copying it. It does not call
	 * notifyDataSetChanged, so the caller must refresh the list.
	 */
	public void update(Vector<TeamNote> notis, long latestGetAtsTime) {
		this.mNotis = notis;
		this.latestGetAtsTime = latestGetAtsTime;
	}

	@Override
	public int getCount() {
		return mNotis.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotis.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the note's replyId, not its position.
		return mNotis.get(position).replyId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotiViewHolder holder;
		if (convertView == null) {
			holder = new NotiViewHolder();
			convertView = mAct.getLayoutInflater().inflate(R.layout.team_listitem_notification, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.team_notification_avatar);
			holder.isLast = (ImageView) convertView.findViewById(R.id.team_notification_islast);
			holder.name = (TextView) convertView.findViewById(R.id.team_notification_name);
			holder.date = (TextView) convertView.findViewById(R.id.team_notification_date);
			holder.team = (TextView) convertView.findViewById(R.id.team_notification_team);
			holder.content = (TextView) convertView.findViewById(R.id.team_notification_content);
			holder.note = (TextView) convertView.findViewById(R.id.team_notification_note);
			convertView.setTag(holder);
		} else {
			holder = (NotiViewHolder) convertView.getTag();
		}

		TeamNote noti = (TeamNote) getItem(position);

		TeamAdapterUtils.loadAvatar(noti.teamId, noti.userId, holder.avatar);
		// With a cutoff of 1000, a note created at 1000 shows the marker and one created at 999
		// hides it. INVISIBLE keeps the marker's space reserved either way.
		if (noti.createTime >= latestGetAtsTime)
			holder.isLast.setVisibility(View.VISIBLE);
		else
			holder.isLast.setVisibility(View.INVISIBLE);
		holder.name.setText(noti.userName);
		holder.date.setText(TeamUtils.formatDateToDay(noti.createTime));

		// Prefers the cached team, formatted through notification_team. Otherwise it looks up the
		// name alone, and clears the text when neither is found so a recycled row never keeps an
		// earlier team.
		TeamTeam team = TeamCache.getInstance().getTeam(noti.teamId);
		if (team != null) {
			holder.team.setText(mAct.getString(R.string.notification_team, team.teamName));
		}
		else {
			String name = TeamCacheUtils.getTeamName(noti.teamId);
			if (name != null)
				holder.team.setText(name);
			else
				holder.team.setText("");
		}

		String s = noti.formatAtsToMsg();
		// The mention text is wrapped in a gray font tag and joined to the summary before
		// Html.fromHtml, so any markup in the summary is rendered too.
		String gray = "<font color=#AAAAAA>" + s + "</font>";
		holder.content.setText(Html.fromHtml(gray + noti.summary));

		// Only the exact type "task" gets the task caption; every other type gets the note
		// caption. type must not be null here.
		if (noti.type.equals("task"))
			holder.note.setText(mAct.getString(R.string.notification_task, noti.title));
		else
			holder.note.setText(mAct.getString(R.string.notification_note, noti.title));

		return convertView;
	}

	private class NotiViewHolder {
		ImageView avatar;
		ImageView isLast;
		TextView name;
		TextView team;
		TextView date;
		TextView content;
		TextView note;
	}

}
