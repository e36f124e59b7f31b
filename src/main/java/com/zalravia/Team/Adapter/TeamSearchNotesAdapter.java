/*
 * Shows search results in which each TeamNote is either a note or a task. One row layout holds
 * both a note block and a task block, and the block that does not apply is hidden. getView
 * recycles rows through a holder, sets the top divider by position, and dispatches on the note's
 * type to setNote or setTask. Each of those sets the visibility of both blocks before filling its
 * own. Task rows also read the current user's id from TeamSettings to show that user's own status
 * on the task.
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

import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Vector;

public class TeamSearchNotesAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private Vector<TeamNote> mNotes;

	public TeamSearchNotesAdapter(Activity act) {
		this.mActivity = act;
		mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNotes = new Vector<TeamNote>();
	}

	/**
	 * Clears the old vector in place, then keeps the given one by reference without copying it, so
	 * anyone still holding the old vector sees it emptied.
	 */
	public void update(Vector<TeamNote> allNotes) {
		mNotes.clear();
		mNotes = allNotes;
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is noteId, while the notification list uses replyId.
		return mNotes.get(position).noteId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.team_listitem_searchnotes, null);
			holder.divide = convertView.findViewById(R.id.team_listitem_searchnotes_divide);
			holder.noteLayout = convertView.findViewById(R.id.team_listitem_searchnotes_note);
			holder.noteIcon = (ImageView) convertView.findViewById(R.id.team_notelist_child_icon);
			holder.noteTitle = (TextView) convertView.findViewById(R.id.team_notelist_child_title);
			holder.noteDate = (TextView) convertView.findViewById(R.id.team_notelist_child_date);
			holder.noteContent = (TextView) convertView.findViewById(R.id.team_notelist_child_content);
			holder.noteCreator = (TextView) convertView.findViewById(R.id.team_notelist_child_creator);
			holder.noteReplyCount = (TextView) convertView.findViewById(R.id.team_notelist_child_replycount);
			// The inner dividers of both blocks are hidden once, at inflate time. The row-level
			// divide view, set on each bind below, is the only separator.
			convertView.findViewById(R.id.team_notelist_child_divide).setVisibility(View.GONE);
			holder.taskLayout = convertView.findViewById(R.id.team_listitem_searchnotes_task);
			holder.taskTitle = (TextView) convertView.findViewById(R.id.teamtasks_child_title);
			holder.taskCreator = (TextView) convertView.findViewById(R.id.teamtasks_child_cretor);
			holder.taskUserStatus = (ImageView) convertView.findViewById(R.id.teamtasks_child_userstatus);
			holder.taskTimer = (TextView) convertView.findViewById(R.id.teamtasks_child_timer);
			convertView.findViewById(R.id.teamtasks_child_divide).setVisibility(View.GONE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The first row hides its top divider so the list does not open with a line. INVISIBLE
		// keeps every row the same height.
		if (position == 0)
			holder.divide.setVisibility(View.INVISIBLE);
		else
			holder.divide.setVisibility(View.VISIBLE);

		TeamNote note = (TeamNote) getItem(position);

		// Only the exact type "note" uses the note block; every other value is drawn as a task.
		if (note.type.equals("note"))
			setNote(note, holder, position);
		else
			setTask(note, holder, position);

		return convertView;
	}

	private class ViewHolder {
		View divide;
		View noteLayout;
		View taskLayout;

		ImageView noteIcon;
		TextView noteTitle;
		TextView noteDate;
		TextView noteContent;
		TextView noteCreator;
		TextView noteReplyCount;

		TextView taskTitle;
		TextView taskCreator;
		ImageView taskUserStatus;
		TextView taskTimer;
	}

	private void setNote(TeamNote note, ViewHolder holder, int position) {
		// Both blocks' visibility is set on each call because a recycled row may last have shown a
		// task.
		holder.taskLayout.setVisibility(View.GONE);
		holder.noteLayout.setVisibility(View.VISIBLE);

		holder.noteIcon.setImageResource(R.drawable.note_icon);
		holder.noteTitle.setText(note.title);
		holder.noteDate.setText(TeamUtils.formatDateToDay(note.createTime));
		holder.noteContent.setText(note.summary);
		holder.noteCreator.setText(mActivity.getString(R.string.note_creator, note.userName));
		// replyCount is passed as the format argument of note_replycount, so a note with 5 replies
		// fills that string with 5.
		holder.noteReplyCount.setText(mActivity.getString(R.string.note_replycount, note.replyCount));
	}

	private void setTask(TeamNote task, ViewHolder holder, int position) {
		holder.noteLayout.setVisibility(View.GONE);
		holder.taskLayout.setVisibility(View.VISIBLE);

		holder.taskTitle.setText(task.title);
		holder.taskCreator.setText(mActivity.getString(R.string.tasklistitem_cretor, task.userName));

		// Looks up the viewing user's own entry in the task. If there is no entry or its status is
		// empty, the status icon is hidden.
		TeamTaskMember tm = task.getTaskMember(TeamSettings.getInstance().userId);
		if ((tm != null) && (tm.status.length() > 0)) {
			holder.taskUserStatus.setVisibility(View.VISIBLE);
			// Maps the three known status strings to their matching icons.
			if (tm.status.equals("finished"))
				holder.taskUserStatus.setImageResource(R.drawable.taskuserstatus_finish);
			else if (tm.status.equals("unFinished"))
				holder.taskUserStatus.setImageResource(R.drawable.taskuserstatus_in);
			else if (tm.status.equals("notStarted"))
				holder.taskUserStatus.setImageResource(R.drawable.taskuserstatus_notstart);
		} else {
			holder.taskUserStatus.setVisibility(View.INVISIBLE);
		}

		// taskExpires is multiplied by 1000L, treating it as seconds, so a stored 120 becomes
		// 120000 ms to compare with currentTimeMillis. The L keeps the product in long range.
		if (task.taskStatus.equals("finished"))
			holder.taskTimer.setText(R.string.taskstatus_finish);
		else
			holder.taskTimer.setText(TeamUtils.getTimer(mActivity, task.taskExpires * 1000L, System.currentTimeMillis()));
	}

}
