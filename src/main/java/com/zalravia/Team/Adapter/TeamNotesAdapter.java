/*
 * Shows a team's notes in an expandable list grouped by the month of each note's creation time.
 * update builds the month groups from a vector already ordered by creation time. Child rows bind
 * the title, creation day, summary, creator and reply count, and group headers show the month and
 * the note count.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Calendar;
import java.util.Vector;

public class TeamNotesAdapter extends BaseExpandableListAdapter {
	private class Group {
		public long time;
		public Vector<TeamNote> notes;
	}

	private class NoteViewHolder {
		ImageView icon;
		TextView title;
		TextView date;
		TextView content;
		TextView creator;
		TextView replyCount;
		ImageView divide;
	}

	private LayoutInflater mInflater;
	private Activity mAct;
	private Vector<Group> mGroups;

	public TeamNotesAdapter(LayoutInflater inflater, Activity act) {
		mInflater = inflater;
		mAct = act;
		mGroups = new Vector<Group>();
	}

	/**
	 * Makes one pass that starts a new group whenever an item's month differs from the group just
	 * before it. Unsorted input therefore gives repeated month headers. The offset is the zone's
	 * raw offset converted to seconds to match createTime; it is added before the sum is
	 * multiplied by 1000.
	 */
	public void update(Vector<TeamNote> notes) {
		long offset = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
		mGroups.clear();
		Group group = null;
		for (TeamNote item : notes) {
			// The month key is built from createTime here and in the else branch; both expressions
			// must match for grouping to work.
			if (group != null && group.time == TeamUtils.getMonth((item.createTime + offset) * 1000)) {
				group.notes.add(item);
			} else {
				group = new Group();
				group.notes = new Vector<TeamNote>();
				group.notes.add(item);
				group.time = TeamUtils.getMonth((item.createTime + offset) * 1000);
				mGroups.add(group);
			}
		}
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).notes.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).notes.get(childPosition).noteId;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		NoteViewHolder holder = null;
		if (convertView == null) {
			holder = new NoteViewHolder();
			convertView = mInflater.inflate(R.layout.team_listchild_note, null);
			
			holder.icon = (ImageView) convertView.findViewById(R.id.team_notelist_child_icon);
			holder.title = (TextView) convertView.findViewById(R.id.team_notelist_child_title);
			holder.date = (TextView) convertView.findViewById(R.id.team_notelist_child_date);
			holder.content = (TextView) convertView.findViewById(R.id.team_notelist_child_content);
			holder.creator = (TextView) convertView.findViewById(R.id.team_notelist_child_creator);
			holder.replyCount = (TextView) convertView.findViewById(R.id.team_notelist_child_replycount);
			holder.divide = (ImageView) convertView.findViewById(R.id.team_notelist_child_divide);
			
			convertView.setTag(holder);
		} else {
			holder = (NoteViewHolder) convertView.getTag();
		}
		
		// Goes through getChild, so the row always binds the same note that the list reports for
		// this position.
		TeamNote note = (TeamNote) getChild(groupPosition, childPosition);
		holder.icon.setImageResource(R.drawable.note_icon);
		holder.title.setText(note.title);
		holder.date.setText(TeamUtils.formatDateToDay(note.createTime));
		holder.content.setText(note.summary);
		// The creator name and reply count are inserted into the note_creator and note_replycount
		// format strings, so the wording comes from the string resources.
		holder.creator.setText(mAct.getString(R.string.note_creator, note.userName));
		holder.replyCount.setText(mAct.getString(R.string.note_replycount, note.replyCount));
		
		// The divider is hidden only on a group's first row; both branches are set because
		// recycled rows keep their previous visibility.
		if (childPosition == 0) {
			holder.divide.setVisibility(View.INVISIBLE);
		} else {
			holder.divide.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).notes.size();
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int gp, int cp) {
		return true;
	}

	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	/**
	 * Groups use their position as id, so an id does not follow a month from one update to the
	 * next.
	 */
	public long getGroupId(int gp) {
		return gp;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.team_listitem_group, null);
		}
		
		Group g = mGroups.get(groupPosition);
		((TextView)convertView.findViewById(R.id.team_listitem_group_name)).setText(TeamUtils.formatDateToMonth(
				g.time * 1000));
		((TextView)convertView.findViewById(R.id.team_listitem_group_count)).setText(g.notes.size() + "");
		return convertView;
	}

}
