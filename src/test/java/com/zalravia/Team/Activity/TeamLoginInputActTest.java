/*
 * Tests the mobile-and-password login screen. A good login must store the mobile, open home and
 * keep the password hash and both tokens out of the log. Bad input shows a matching message, and a
 * wrong password clears the stored password. Each check builds a fresh screen through loginAs,
 * which fills both fields and presses login.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TeamLoginInputActTest extends TeamTestCase {

	private static TeamLoginInputAct loginAs(String mobile, String password) {
		TeamLoginInputAct act = Robolectric.buildActivity(TeamLoginInputAct.class).setup().get();
		typeAndClick(act, R.id.team_logininput_loginbtn, R.id.team_logininput_mobile, mobile, R.id.team_logininput_password, password);
		return act;
	}

	@Test
	public void logsInAndOpensHome() {
		String mobile = newMobile();
		// The password is hashed for registration, and login is given the plain text, so the
		// screen must hash it the same way.
		TNAction.runAction(TeamActionType.Register, mobile, hash("pw1234"));
		TeamLoginInputAct act = loginAs(mobile, "pw1234");
		assertEquals(act.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(mobile, TeamSettings.getInstance().mobile);
		startNext(act, TeamHomeAct.class);
		assertTrue(act.isFinishing());
		// The three values are joined with "|" into a regex alternation, and (?s) lets the dot
		// match across lines. A log message holding any one of them fails the test and names its
		// tag.
		String secrets = hash("pw1234") + "|" + TeamSettings.getInstance().accessToken + "|" + TeamSettings.getInstance().clientToken;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.tag + ": " + item.msg, item.msg.matches("(?s).*(" + secrets + ").*"));
	}

	@Test
	public void wrongInputsShowTheirMessagesAndAWrongPasswordIsCleared() {
		String mobile = newMobile();
		TNAction.runAction(TeamActionType.Register, mobile, hash("pw1234"));
		// Five digits fails the mobile check before the password is looked at.
		TeamLoginInputAct act = loginAs("12345", "pw1234");
		assertEquals(act.getString(R.string.mobileWrong), alertShown());
		act = loginAs(mobile, "");
		assertEquals(act.getString(R.string.passwordBlank), alertShown());

		// A wrong password reaches the server and fails there. The toast wraps the server error in
		// the generic action-failed text.
		act = loginAs(mobile, "wrong");
		assertEquals(act.getString(R.string.alert_action_failed, act.getString(R.string.errorMsg_Login_PasswordWrong)),
				ShadowToast.getTextOfLatestToast());
		assertEquals("", TeamSettings.getInstance().password);
	}
}
