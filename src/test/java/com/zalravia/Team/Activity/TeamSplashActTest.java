/*
 * Checks that the splash screen logs in from stored credentials: a registered mobile and its
 * hashed password are saved in TeamSettings with clientToken emptied, and after startup both
 * tokens hold 32 characters and the home screen is started.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TeamSplashActTest extends TeamTestCase {

	@Test
	public void storedLoginLogsInAndOpensHome() {
		String mobile = newMobile();
		TNAction.runAction(TeamActionType.Register, mobile, hash("pw1234"));
		TeamSettings settings = TeamSettings.getInstance();
		// Emptying clientToken first means its 32-character length afterwards was set during the
		// splash login.
		settings.clientToken = "";
		settings.mobile = mobile;
		settings.password = hash("pw1234");
		settings.savePref(true);

		TeamSplashAct splash = Robolectric.buildActivity(TeamSplashAct.class).setup().get();
		waitForActions();
		assertEquals(32, settings.clientToken.length());
		assertEquals(32, settings.accessToken.length());
		startNext(splash, TeamHomeAct.class);
	}
}
