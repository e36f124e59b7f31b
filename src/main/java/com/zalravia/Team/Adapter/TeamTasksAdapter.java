/*
 * Feeds an expandable list with tasks split into an in-progress group and a finished group.
 * update() rebuilds the groups from a flat task vector; the groups start empty, so nothing shows
 * until it runs. The list then asks the count and view methods for what to draw, and rows and
 * headers are reused through holders kept in each view's tag. isFinishedGroup picks the header
 * text and colour and decides whether a row shows its countdown, relying on update having put
 * in-progress tasks first.
 */
package com.zalravia.Team.Adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Vector;

public class TeamTasksAdapter  extends BaseExpandableListAdapter {
	
	Activity mActivity;
	Vector<Vector<TeamNote>> mGroups;
	LayoutInflater mInflater;
	/**
	 * Screen density read in the constructor, used to turn padding sizes from dp into pixels; at
	 * density 2.0, 8 becomes 16 pixels.
	 */
	float mDensity;
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TeamTasksAdapter(Activity act) {
		mActivity = act;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroups = new Vector();
		
		DisplayMetrics dm = new DisplayMetrics(); 
        Display display = mActivity.getWindowManager().getDefaultDisplay(); 
        display.getMetrics(dm);
        mDensity = dm.density;
	}
	
	
	/**
	 * A group is added only if it received a task, so there are zero, one or two groups, none
	 * empty, with in-progress before finished; any status other than "finished" counts as in
	 * progress.
	 */
	public void update(Vector<TeamNote> tasks){
		
		mGroups.clear();
		
		Vector<TeamNote> inTasks = null;
		Vector<TeamNote> finishedTasks = null;
		
		for (TeamNote task: tasks) {
			if (task.taskStatus.equals("finished")) {
				if (finishedTasks == null) {
					finishedTasks = new Vector();
				}
				finishedTasks.add(task);
			} else {
				if (inTasks == null) {
					inTasks = new Vector();
				}
				inTasks.add(task);
			}
		}

		if (inTasks != null) mGroups.add(inTasks);
		if (finishedTasks != null) mGroups.add(finishedTasks);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The note id serves as the child id, though hasStableIds reports false.
		return mGroups.get(groupPosition).get(childPosition).noteId;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		ChildViewHolder holder;
		
		// A row is inflated only when no recycled view is offered; otherwise the holder in its tag
		// gives the same widgets without another findViewById.
		if (v == null) {
			holder = new ChildViewHolder();
			v = mInflater.inflate(R.layout.team_listchild_task, null);
			
			holder.title = (TextView) v.findViewById(R.id.teamtasks_child_title);
			holder.creator = (TextView) v.findViewById(R.id.teamtasks_child_cretor);
			holder.userStatus = (ImageView) v.findViewById(R.id.teamtasks_child_userstatus);
			holder.timer =  (TextView) v.findViewById(R.id.teamtasks_child_timer);
			
			v.setTag(holder);
		} else {
			holder = (ChildViewHolder) v.getTag();
		}
		
		TeamNote note = (TeamNote) getChild(groupPosition, childPosition);
		
		holder.title.setText(note.title);
		
		TeamTaskMember me = note.getTaskMember(TeamSettings.getInstance().userId);
		// No icon is shown when the current user is not a member of the task or has an empty
		// status.
		if (me == null || me.status.length() <= 0) {
			holder.userStatus.setVisibility(View.INVISIBLE);
		} else {
			holder.userStatus.setVisibility(View.VISIBLE);
			if (me.status.equals("finished")) {
				holder.userStatus.setImageResource(R.drawable.taskuserstatus_finish);
			} else if (me.status.equals("unFinished")) {
				holder.userStatus.setImageResource(R.drawable.taskuserstatus_in);
			} else if (me.status.equals("notStarted")) {
				holder.userStatus.setImageResource(R.drawable.taskuserstatus_notstart);
			}
		}
		
		holder.creator.setText(mActivity.getString(R.string.tasklistitem_cretor, note.userName));
		
		
		// Finished tasks hide the countdown; the expiry is multiplied by 1000 to match the
		// millisecond clock passed with it.
		if (isFinishedGroup(groupPosition)) {
			holder.timer.setVisibility(View.INVISIBLE);
		} else {
			holder.timer.setVisibility(View.VISIBLE);
			holder.timer.setText(TeamUtils.getTimer(mActivity, note.taskExpires * 1000, System.currentTimeMillis()));
		}
		
		// The last child of a group gets bottom padding as well
		if (childPosition == mGroups.get(groupPosition).size() - 1) {
			// Sides get 8 dp and the top 6 dp, so at density 1.5 that is 12 and 9 pixels.
			v.setPadding((int)(8 * mDensity), (int)(6 * mDensity),  (int)(8 * mDensity), (int)(6 * mDensity));
		} else {
			v.setPadding((int)(8 * mDensity), (int)(6 * mDensity),  (int)(8 * mDensity), 0);
		}
		
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).size();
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
		// The position works as the group id because there are at most two groups in a fixed
		// order.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		GroupViewHolder holder;
		
		if (v == null) {
			holder = new GroupViewHolder();
			v = mInflater.inflate(R.layout.team_listgroup_task, null);
			holder.groupName = (TextView) v.findViewById(R.id.tasklistgroup_title);
			holder.divide = (TextView) v.findViewById(R.id.tasklistgroup_divide);
			v.setTag(holder);
		} else {
			holder = (GroupViewHolder) v.getTag();
		}
		
		// Both branches set the text and the colour of title and divider, so a recycled header is
		// fully repainted.
		if (isFinishedGroup(groupPosition)) {
			holder.groupName.setText(R.string.teamtasks_finished);
			holder.groupName.setBackgroundColor(0xff8b8b8b);
			holder.divide.setBackgroundColor(0xff8b8b8b);
		} else {
			holder.groupName.setText(R.string.teamtasks_unfinished);
			holder.groupName.setBackgroundColor(0xfff38268);
			holder.divide.setBackgroundColor(0xfff38268);
		}
		
		return v;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class ChildViewHolder {
		TextView title;
		TextView creator;
		ImageView userStatus;
		TextView timer;

	}
	
	private class GroupViewHolder {
        public TextView groupName;
        public TextView divide;
        
	}
	
	// With two groups the second one holds the finished tasks; with one, check its first task
	private boolean isFinishedGroup(int groupPosition) {
		if (getGroupCount() == 2) {
			if (groupPosition == 0)
				return false;
			else
				return true;
		} else {
			// Groups are never empty after update, so reading the first task stays in range.
			return mGroups.get(groupPosition).get(0).taskStatus.equals("finished");
		}
	}

}
