package com.zalravia.Team.Action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalravia.Team.Action.TNAction.TNActionResult;
import com.zalravia.Team.Activity.TeamHomeAct;
import com.zalravia.Team.Activity.TeamLoginInputAct;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules of running actions that every job rests on. */
public class TNActionTest extends TeamTestCase {

	@Test
	public void failuresReachTheActionWithTheirCode() {
		loginNewUser("pw1234");
		// A runner that fails with no code reports Unkown.
		assertEquals(TeamErrorCode.Unkown, TNAction.runAction(TeamActionType.GetTeamNews, 1L, 0L, "bogus").outputs.get(0));
		// A failed request fails the action that sent it with the request's code.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		TNAction a = TNAction.runAction(TeamActionType.NewFeedback, "offline feedback");
		assertEquals(TNActionResult.Failed, a.result);
		assertEquals(TeamErrorCode.Net_Unreachable, a.outputs.get(0));
	}

	@Test
	public void aStalePasswordEndsTheTokenRepairOnTheLoginScreen() {
		loginNewUser("pw1234");
		TeamSettings settings = TeamSettings.getInstance();
		// changed on another phone; the token has since been rejected
		settings.password = hash("old");
		settings.accessToken = "0123456789abcdef0123456789abcdef";
		TeamHomeAct home = Robolectric.buildActivity(TeamHomeAct.class).setup().get();
		waitForActions();
		nextIntent(home, TeamLoginInputAct.class);
		assertEquals(home.getString(R.string.alert_action_failed, home.getString(R.string.errorMsg_Login_PasswordWrong)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSilentLoginOfATokenRepairReachesNoScreen() {
		loginNewUser("pw1234");
		// The login screen's responder reads a third input that the repair's login lacks.
		TeamLoginInputAct screen = Robolectric.buildActivity(TeamLoginInputAct.class).setup().get();
		TeamSettings.getInstance().accessToken = "";
		TNAction a = TNAction.runActionAsync(TeamActionType.NewFeedback, "after a repair");
		waitForActions();
		assertEquals(TNActionResult.Finished, a.result);
		assertEquals(32, TeamSettings.getInstance().accessToken.length());
		assertFalse(screen.isFinishing());
	}
}
