package com.zalravia.Team.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;

/**
 * The next steps for a team just created: invite from the contacts or by number, open the team, or
 * go home. It is started with teamId and teamName but without Current_TeamId, so the invite
 * screens go home when they are done.
 */
public class TeamCreateTeamFinishAct extends TeamActBase implements OnClickListener {
	private long mTeamId;
	private String mTeamName;
	private TeamTeam mTeam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_createteam_finish);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The team list that TeamCreateTeamAct refreshes brings the new team with its maxMember.
		TNAction.regResponder(TeamActionType.NetGetTeams, this, "respondNetGetTeams");

		mTeamId = getIntent().getLongExtra("teamId", 0);
		mTeamName = getIntent().getStringExtra("teamName");
		getSupportActionBar().setTitle(mTeamName);

		findViewById(R.id.createteam_finish_contacts).setOnClickListener(this);
		findViewById(R.id.createteam_finish_invite).setOnClickListener(this);
		findViewById(R.id.createteam_finish_enter).setOnClickListener(this);
		findViewById(R.id.createteam_finish_home).setOnClickListener(this);
	}

	@Override
	protected void configView() {
		mTeam = TeamCache.update(this).getTeam(mTeamId);
		// Contacts are picked up to the free places, known once the team is in the list.
		findViewById(R.id.createteam_finish_contacts).setEnabled(mTeam != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.createteam_finish_contacts:
		case R.id.createteam_finish_invite:
			if (TeamSettings.getInstance().isTrial()) {
				TeamUiUtils.alert(this, R.string.alert_trial_cantaddmember);
				break;
			}
			b.putLong("teamId", mTeamId);
			b.putString("teamName", mTeamName);
			if (v.getId() == R.id.createteam_finish_contacts) {
				b.putInt("inviteCount", mTeam.maxMember - mTeam.teamMembers.size());
				runActivity("TeamContactsActivity", b);
			} else {
				b.putBoolean("backToHome", true);
				runActivity("TeamInviteAct", b);
			}
			break;

		case R.id.createteam_finish_enter:
			b.putLong("Current_TeamId", mTeamId);
			b.putString("teamName", mTeamName);
			runActivity("TeamTeamAct", b);
			finish();
			break;

		case R.id.createteam_finish_home:
			runActivity("TeamHomeAct", null);
			finish();
			break;
		}
	}

	public void respondNetGetTeams(TNAction aAction) {
		if (isInFront) {
			configView();
		}
	}
}
