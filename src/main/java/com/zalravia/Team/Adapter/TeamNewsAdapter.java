/*
 * Shows a team's news feed as an expandable list with one group per calendar month. update splits
 * a time-ordered news vector into month groups, and the list then asks for group and child views
 * by position. Each child row changes its layout by news type, marks entries newer than the team's
 * last refresh time, and lists the avatars of past related news. A tap on that avatar strip opens
 * TeamNoteNewsAct for the linked note or reply.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravia.Team.Activity.TeamNoteNewsAct;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamTeamNews;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Calendar;
import java.util.Vector;

public class TeamNewsAdapter extends BaseExpandableListAdapter {

	/**
	 * One month bucket: time holds the value TeamUtils.getMonth returned for its first entry, and
	 * teamNews holds the entries in input order.
	 */
	private class Group {
		public long time;
		public Vector<TeamTeamNews> teamNews;
	}

	private class ChildViewHolder {
		public View titleLayout;
		public View moresLayout;
		public LinearLayout moreIconsLayout;
		public ImageView noteIcon;
		public TextView title;
		public TextView isTask;
		private ImageView userIcon;
		private TextView userName;
		public TextView event;
		public TextView time;
		public ImageView isLatest;
		public ImageView divide1;
		public View isManager;
	}

	private Activity mAct;
	private LayoutInflater mInflater;
	private Vector<Group> mGroups;

	public TeamNewsAdapter(Activity act) {
		mAct = act;
		mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroups = new Vector<Group>();
	}

	/**
	 * Builds the groups in one pass, comparing each item only with the group just before it. The
	 * input must already be sorted by time; a month that comes back after a different month starts
	 * a second group for that month. The offset is the zone's raw offset in seconds, so
	 * daylight-saving shifts are not included. For example, a +8h zone gives 28800000 ms / 1000 =
	 * 28800, which is added to the item's time in seconds before scaling to milliseconds for
	 * getMonth.
	 */
	public void update(Vector<TeamTeamNews> news) {
		long offset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
		mGroups.clear();
		Group group = null;
		for (TeamTeamNews item : news) {
			// The month key is recomputed here and again in the else branch; both expressions must
			// stay the same or items would split into the wrong groups.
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
			convertView = mInflater.inflate(R.layout.team_listchild_teamnewsbig, null);
			holder.titleLayout = convertView.findViewById(R.id.teamnewsbig_titlelayout);
			holder.moresLayout = convertView.findViewById(R.id.teamnewsbig_morelayout);
			holder.moreIconsLayout = (LinearLayout)convertView.findViewById(R.id.teamnewsbig_moreicons);
			holder.noteIcon = (ImageView) convertView.findViewById(R.id.teamnewsbig_noteicon);
			holder.title = (TextView) convertView.findViewById(R.id.teamnewsbig_title);
			holder.isTask = (TextView) convertView.findViewById(R.id.teamnewsbig_istask);
			holder.userIcon = (ImageView) convertView.findViewById(R.id.teamnewsbig_usericon);
			holder.userName = (TextView) convertView.findViewById(R.id.teamnewsbig_username);
			holder.time = (TextView) convertView.findViewById(R.id.teamnewsbig_time);
			holder.event = (TextView) convertView.findViewById(R.id.teamnewsbig_event);
			holder.isLatest = (ImageView) convertView.findViewById(R.id.teamnewsbig_usericon_islatest);
			holder.divide1 = (ImageView) convertView.findViewById(R.id.teamnewsbig_divide1);
			holder.isManager = convertView.findViewById(R.id.teamnewsbig_ismanager);

			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		final TeamTeamNews news = mGroups.get(groupPosition).teamNews.get(childPosition);

		// Visibility is set before the content so a recycled row never keeps another type's
		// layout.
		setViewsVisible(holder, news.getType());
		holder.title.setText(news.target);
		holder.userName.setText(news.userName);
		holder.event.setText(news.getEventMsg(mAct));
		holder.time.setText(TeamUtils.formatDateToDay(news.time));
		setMoreLayout(holder, news);
		// A news item counts as new when its time is later than the team's cached lastRefreshTime.
		// getTeam is asked on every bind, so the cache must hold this team.
		if(news.time > TeamCache.getInstance().getTeam(news.teamId).lastRefreshTime)
			holder.isLatest.setVisibility(View.VISIBLE);
		else
			holder.isLatest.setVisibility(View.INVISIBLE);
		
		TeamAdapterUtils.loadAvatar(news.teamId, news.userId, holder.userIcon);
		
		return convertView;
	}
	
	@SuppressWarnings("deprecation")
	private void setMoreLayout(ChildViewHolder holder, final TeamTeamNews news) {
		ImageView tempIcon;
		// Clears the icons left from the previous binding of this recycled row; without this, the
		// avatars would pile up each time the row was shown.
		holder.moreIconsLayout.removeAllViews();
		if(news.pastNews != null && news.pastNews.size() > 0) {
			for(TeamTeamNews oldNews : news.pastNews) {
				FrameLayout layout = (FrameLayout)mInflater.inflate(R.layout.usermore_icon_small_layout, null);
				tempIcon = (ImageView)layout.findViewById(R.id.usermore_icon);
				TeamAdapterUtils.loadAvatar(news.teamId, oldNews.userId, tempIcon);
				if(oldNews.time > TeamCache.getInstance().getTeam(news.teamId).lastRefreshTime)
					layout.findViewById(R.id.usermore_islatest).setVisibility(View.VISIBLE);
				else
					layout.findViewById(R.id.usermore_islatest).setVisibility(View.INVISIBLE);
				holder.moreIconsLayout.addView(layout);
			}
		}
		
		// The listener is replaced on every bind so that a tap uses this row's news and not the
		// row that was recycled.
		holder.moresLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleMoreLayoutClick(news);
			}
		});
	}

	/**
	 * The type "note" shows the title area with the note icon, and "task" shows it with the task
	 * label. Any other type collapses the title, the more area and the divider, and shows the
	 * manager view instead.
	 */
	private void setViewsVisible(ChildViewHolder holder, String type) {
		if (type.equals("note")) {
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.moresLayout.setVisibility(View.VISIBLE);
			holder.divide1.setVisibility(View.VISIBLE);
			holder.isTask.setVisibility(View.INVISIBLE);
			holder.noteIcon.setVisibility(View.VISIBLE);
			holder.isManager.setVisibility(View.INVISIBLE);
		} else if (type.equals("task")) {
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.moresLayout.setVisibility(View.VISIBLE);
			holder.divide1.setVisibility(View.VISIBLE);
			holder.isTask.setVisibility(View.VISIBLE);
			holder.noteIcon.setVisibility(View.GONE);
			holder.isManager.setVisibility(View.INVISIBLE);
		} else {
			holder.titleLayout.setVisibility(View.GONE);
			holder.moresLayout.setVisibility(View.GONE);
			holder.divide1.setVisibility(View.GONE);
			holder.isManager.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Opens the note screen for a reply id first, then a note id; a reply id of 0 with a note id
	 * of 42 sends noteId 42. If neither id is positive, the method returns and nothing opens.
	 */
	private void handleMoreLayoutClick(TeamTeamNews news) {
		Intent i = new Intent(mAct, TeamNoteNewsAct.class);
		if (news.replyId > 0) {
			i.putExtra("noteId", news.replyId);
		}
		else if (news.noteId > 0)
		{
			i.putExtra("noteId", news.noteId);
		}else {
			return;
		}
		
		i.putExtra("noteTitle", news.target);
		i.putExtra("noteType", news.getType());
		i.putExtra("Current_TeamId", news.teamId);
		
		mAct.startActivity(i);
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
	 * Group ids are just positions, which fits hasStableIds returning false; ids change whenever
	 * update rebuilds the groups.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * The header shows the month, formatted from the group key scaled by 1000, and the number of
	 * entries in that group.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.team_listgroup_transparent, null);
		}
		
		Group pGroup = mGroups.get(groupPosition);
		((TextView)convertView.findViewById(R.id.team_listitem_group_name)).setText(TeamUtils.formatDateToMonth(
				pGroup.time * 1000));
		((TextView)convertView.findViewById(R.id.team_listitem_group_count)).setText(pGroup.teamNews.size() + "");
		return convertView;
	}
}
