/*
 * Tests team creation. A valid name is trimmed, stored among the user's cached teams, and passed
 * with the new id to TeamCreateTeamFinishAct. Names outside 2 to 20 characters are refused with an
 * alert and create nothing.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TeamCreateTeamActTest extends TeamTestCase {

	/**
	 * Types the name, taps create and waits for queued actions, so the screen has reacted before
	 * it is returned.
	 */
	private static TeamCreateTeamAct create(String name) {
		TeamCreateTeamAct act = Robolectric.buildActivity(TeamCreateTeamAct.class).setup().get();
		((EditText) act.findViewById(R.id.team_edittext_edittext)).setText(name);
		act.findViewById(R.id.team_edittext_button).performClick();
		waitForActions();
		return act;
	}

	@Test
	public void createsTheTeamAndOpensItsNextSteps() {
		loginNewUser("pw1234");
		// Surrounding spaces are trimmed, so "  Team One " is stored as "Team One".
		TeamCreateTeamAct act = create("  Team One ");
		assertEquals(act.getString(R.string.createteam_ok), ShadowToast.getTextOfLatestToast());
		Vector<TeamTeam> teams = TeamCacheUtils.getTeams(TeamSettings.getInstance().userId);
		assertEquals("Team One", teams.get(0).teamName);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(TeamCreateTeamFinishAct.class.getName(), next.getComponent().getClassName());
		assertEquals(teams.get(0).teamId, next.getLongExtra("teamId", 0));
		assertEquals("Team One", next.getStringExtra("teamName"));
		// The create screen closes once it has started the next one.
		assertTrue(act.isFinishing());
	}

	@Test
	public void nameOf2To20CharactersOnly() {
		loginNewUser("pw1234");
		// " a " trims to 1 character, one under the minimum. The second name has 21 characters,
		// one over the maximum.
		for (String name : new String[] { " a ", "abcdefghijklmnopqrstu" }) {
			TeamCreateTeamAct act = create(name);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(act.getString(R.string.createteam_namewrong), shadowOf(alert).getMessage().toString());
			// A refused name starts no screen.
			assertEquals(null, shadowOf(act).getNextStartedActivity());
		}
		// Neither refused name stored a team.
		assertEquals(0, TeamCacheUtils.getTeams(TeamSettings.getInstance().userId).size());
	}
}
