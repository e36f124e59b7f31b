package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TeamSplashActTest extends TeamTestCase {

	@Test
	public void withoutLoginOpensLoginScreen() throws Exception {
		TeamSplashAct splash = Robolectric.buildActivity(TeamSplashAct.class).setup().get();
		waitForActions();
		assertEquals(32, TeamSettings.getInstance().clientToken.length());
		Thread.sleep(1200); // the splash waits a second on a timer thread
		waitForActions();
		startNext(splash, TeamLoginAct.class);
	}
}
