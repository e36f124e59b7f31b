/*
 * Tests the screen shown after a team is created: inviting from contacts, inviting by number,
 * opening the team or going home, and a trial account being refused invites. Each test gets the
 * screen from finishScreen. That helper creates a real team through the CreateTeam action, starts
 * the screen with the same extras the create screen passes, checks that the contacts button starts
 * disabled, and then loads the team list and waits.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen after a team is created, started as TeamCreateTeamAct starts it. */
public class TeamCreateTeamFinishActTest extends TeamTestCase {
	/**
	 * Id of the team made by the latest finishScreen call; the tests compare extras against it.
	 */
	private long teamId;

	private TeamCreateTeamFinishAct finishScreen(String name) {
		// The CreateTeam action's first output is the new team id, parsed from its string form.
		teamId = Long.valueOf(TNAction.runAction(TeamActionType.CreateTeam, name).outputs.get(0).toString());
		Intent i = new Intent().putExtra("teamId", teamId).putExtra("teamName", name);
		TeamCreateTeamFinishAct act = Robolectric.buildActivity(TeamCreateTeamFinishAct.class, i).setup().get();
		// TeamCreateTeamAct refreshes the team list as it opens this screen.
		assertFalse(act.findViewById(R.id.createteam_finish_contacts).isEnabled());
		// Runs the team list load and waits for it, so the screen has the new team before any
		// button is tapped.
		TNAction.runActionAsync(TeamActionType.NetGetTeams);
		waitForActions();
		return act;
	}

	@Test
	public void inviteFromContactsUpToTheFreePlaces() {
		loginNewUser("pw1234");
		TeamCreateTeamFinishAct act = finishScreen("Crew");
		act.findViewById(R.id.createteam_finish_contacts).performClick();
		Intent next = nextIntent(act, TeamContactsActivity.class);
		assertEquals(teamId, next.getLongExtra("teamId", 0));
		assertEquals("Crew", next.getStringExtra("teamName"));
		// The contacts screen is told how many people can still be invited; for this new team that
		// is 19.
		assertEquals(19, next.getIntExtra("inviteCount", 0));
		// The contacts screen gets the id only as teamId, not as the Current_TeamId extra that the
		// team screen reads.
		assertFalse(next.hasExtra("Current_TeamId"));
	}

	@Test
	public void inviteByNumberThenHome() {
		loginNewUser("pw1234");
		TeamCreateTeamFinishAct act = finishScreen("Crew");
		act.findViewById(R.id.createteam_finish_invite).performClick();
		TeamInviteAct invite = startNext(act, TeamInviteAct.class);
		((EditText) invite.findViewById(R.id.team_invite_name)).setText("Ann");
		((EditText) invite.findViewById(R.id.team_invite_mobile)).setText(newMobile());
		invite.findViewById(R.id.team_invite_invite).performClick();
		waitForActions();
		// A successful invite leads home, and both the invite screen and the finish screen close.
		nextIntent(invite, TeamHomeAct.class);
		assertTrue(invite.isFinishing());
		assertTrue(act.isFinishing());
	}

	@Test
	public void openTheTeamOrGoHome() {
		loginNewUser("pw1234");
		TeamCreateTeamFinishAct act = finishScreen("Crew");
		act.findViewById(R.id.createteam_finish_enter).performClick();
		Intent team = nextIntent(act, TeamTeamAct.class);
		assertEquals(teamId, team.getLongExtra("Current_TeamId", 0));
		assertEquals("Crew", team.getStringExtra("teamName"));
		assertTrue(act.isFinishing());

		// A second team gives a fresh screen for the home button, because the first screen has
		// finished.
		act = finishScreen("Crew 2");
		act.findViewById(R.id.createteam_finish_home).performClick();
		nextIntent(act, TeamHomeAct.class);
		assertTrue(act.isFinishing());
	}

	@Test
	public void trialAccountCannotInvite() {
		// Logs in with the trial account rather than a new user, so the invite button meets the
		// trial limit.
		TNAction.runAction(TeamActionType.Login, "13300000000", hash("000"), "TrialUser");
		TeamCreateTeamFinishAct act = finishScreen("Trial crew");
		act.findViewById(R.id.createteam_finish_invite).performClick();
		// An alert is shown instead of the invite screen.
		assertEquals(act.getString(R.string.alert_trial_cantaddmember),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
