/*
 * Each tap starts an editor with a fresh item for the current team in the Serializable extra note.
 * The task button opens TeamTaskEditAct; any other click opens TeamNoteEditAct.
 */
package com.zalravia.Team.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.R;

/**
 * Page 1 of a team's screen: write a new note or a new task in the team.
 */
public class TeamFragmentNew extends TeamFragmentBase implements OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.team_fragment_new, container, false);
		v.findViewById(R.id.team_new_note).setOnClickListener(this);
		v.findViewById(R.id.team_new_task).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		if (v.getId() == R.id.team_new_task) {
			// mCurrentTeamId comes from the host screen, and runActivity also passes it on as
			// Current_TeamId when it is above 0.
			b.putSerializable("note", TeamNote.newTask(mCurrentTeamId));
			runActivity("TeamTaskEditAct", b);
		} else {
			b.putSerializable("note", TeamNote.newNote(mCurrentTeamId));
			runActivity("TeamNoteEditAct", b);
		}
	}
}
