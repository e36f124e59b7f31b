/*
 * Runs the account actions through `TNAction.runAction` against the test server, then checks each
 * action's result, its first output and the state left behind in `TeamSettings` and the user
 * cache. Almost every test starts from `loginNewUser`, which registers and logs in a new mobile
 * with the given password. On failure the first output holds a `TeamErrorCode`, and for
 * `GetFeedbacks` it holds the fetched list.
 */
package com.zalravia.Team.HttpService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TNAction.TNActionResult;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamFeedback;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.TeamTestCase;

import java.util.Vector;

import org.junit.Test;

/** The account jobs, run through the app's own services against the stand-in server. */
public class TeamHttpUserServiceTest extends TeamTestCase {

	private static TNAction run(TeamActionType type, Object... inputs) {
		return TNAction.runAction(type, inputs);
	}

	@Test
	public void registerThenLogin() {
		String mobile = loginNewUser("secret1");
		TeamSettings settings = TeamSettings.getInstance();
		// After login the access token is 32 characters long and `loginStatus` is 1.
		assertEquals(32, settings.accessToken.length());
		assertEquals(1, settings.loginStatus);
		assertEquals(mobile, TeamCacheUtils.getUser(settings.userId).mobile);
	}

	@Test
	public void registeredMobileAndWrongPasswordFail() {
		String mobile = loginNewUser("secret1");
		// Registering the same mobile again reports it as already registered.
		TNAction again = run(TeamActionType.Register, mobile, hash("other"));
		assertEquals(TeamErrorCode.Regist_MobileRegisted, again.outputs.get(0));
		TNAction wrong = run(TeamActionType.Login, mobile, hash("wrong"), "UserLogin");
		assertEquals(TNActionResult.Failed, wrong.result);
		assertEquals(TeamErrorCode.Login_PasswordWrong, wrong.outputs.get(0));
	}

	@Test
	public void forgotPasswordSetsANewOne() {
		String mobile = loginNewUser("secret1");
		assertEquals(TNActionResult.Finished, run(TeamActionType.GetSMSCode, mobile, "forgotPassword").result);
		// The wrong code is picked so that it can never equal the real one: "111111" if the real
		// code is "000000", and otherwise "000000".
		TNAction badCode = run(TeamActionType.ResetPassword, mobile, "000000".equals(server.lastSmsCode(mobile)) ? "111111" : "000000", hash("new1"));
		assertEquals(TeamErrorCode.Code_Error, badCode.outputs.get(0));
		assertEquals(TNActionResult.Finished, run(TeamActionType.ResetPassword, mobile, server.lastSmsCode(mobile), hash("new1")).result);
		assertEquals(TNActionResult.Finished, run(TeamActionType.Login, mobile, hash("new1"), "UserLogin").result);
	}

	@Test
	public void unknownTokensAreRepairedAndTheRequestGoesThrough() {
		loginNewUser("secret1");
		TeamSettings settings = TeamSettings.getInstance();
		// The tokens are well-formed but unknown to the server, yet the action still finishes, and
		// both tokens are replaced with the access token kept at 32 characters.
		String stale = "0123456789abcdef0123456789abcdef";
		settings.clientToken = stale;
		settings.accessToken = stale;
		TNAction a = run(TeamActionType.SetUserInfo, "Renamed", settings.userId);
		assertEquals(TNActionResult.Finished, a.result);
		assertNotEquals(stale, settings.clientToken);
		assertEquals(32, settings.accessToken.length());
		assertNotEquals(stale, settings.accessToken);
		assertEquals("Renamed", TeamCacheUtils.getUser(settings.userId).realName);
	}

	@Test
	public void changedPasswordIsUsedForTheNextSilentLogin() {
		loginNewUser("secret1");
		TeamSettings settings = TeamSettings.getInstance();
		assertEquals(TeamErrorCode.ChangePassword_OldPasswordWrong,
				run(TeamActionType.ChangePassword, hash("nope"), hash("secret2")).outputs.get(0));
		assertEquals(TNActionResult.Finished, run(TeamActionType.ChangePassword, hash("secret1"), hash("secret2")).result);
		assertEquals(hash("secret2"), settings.password);
		// Clearing the access token forces a silent login that uses the stored password. A new
		// 32-character token therefore shows that the changed hash was used.
		settings.accessToken = "";
		assertEquals(TNActionResult.Finished, run(TeamActionType.NewFeedback, "after the change").result);
		assertEquals(32, settings.accessToken.length());
	}

	@Test
	public void feedbackIsSentAndListed() {
		loginNewUser("secret1");
		assertEquals(TNActionResult.Finished, run(TeamActionType.NewFeedback, "Please add dark mode").result);
		@SuppressWarnings("unchecked")
		Vector<TeamFeedback> list = (Vector<TeamFeedback>) run(TeamActionType.GetFeedbacks, 9999999999L, 20).outputs.get(0);
		assertEquals(1, list.size());
		assertEquals("Please add dark mode", list.get(0).content);
		assertTrue(list.get(0).createTime > 0);
	}
}
