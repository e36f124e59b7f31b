/*
 * Drives the forgot-password screens through Robolectric against the test server. The first test
 * follows the happy path: login screen, SMS code request, reset with the code the server recorded,
 * success dialog, and a return to login. It ends by logging in with the new password directly
 * through TNAction. The second test opens each screen on its own with the extras it reads, then
 * checks the message for each bad input.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TNAction.TNActionResult;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password: from the login screen to an SMS code, a new password, and back to the login screen. */
public class TeamForgotPasswordTest extends TeamTestCase {

	/**
	 * Types the mobile number into the phone field and presses the get-code button on the code
	 * request screen.
	 */
	private static void getCode(TeamGetSMSCodeAct act, String mobile) {
		typeAndClick(act, R.id.team_forgetpwd_getcode, R.id.team_forgetpwd_mobile, mobile);
	}

	/**
	 * Fills the code field and both password fields, then presses the reset button. The test then
	 * checks the result in the info line or an alert.
	 */
	private static void reset(TeamResetPasswordAct act, String code, String pw, String again) {
		typeAndClick(act, R.id.team_forgetpwd_resetpwd, R.id.team_forgetpwd_code, code, R.id.team_forgetpwd_newpwd, pw,
				R.id.team_forgetpwd_newpwdagain, again);
	}

	@Test
	public void codeFromTheServerSetsTheNewPasswordAndLeadsBackToLogin() {
		// The account is registered with the hashed old password, so the reset has a real user to
		// change.
		String mobile = newMobile();
		TNAction.runAction(TeamActionType.Register, mobile, hash("old123"));
		TeamLoginInputAct login = Robolectric.buildActivity(TeamLoginInputAct.class).setup().get();
		login.findViewById(R.id.team_logininput_forgetpwd).performClick();
		TeamGetSMSCodeAct ask = startNext(login, TeamGetSMSCodeAct.class);
		// The login screen opens the shared SMS code screen with the "forgotPassword" type, which
		// tells it which flow it serves.
		assertEquals("forgotPassword", ask.getIntent().getStringExtra("type"));
		getCode(ask, mobile);
		assertEquals(ask.getString(R.string.alert_GetSMSCode_OK), ShadowToast.getTextOfLatestToast());

		TeamResetPasswordAct reset = startNext(ask, TeamResetPasswordAct.class);
		// The code comes from the server's record for this mobile, so it is the one the reset
		// screen must accept.
		reset(reset, server.lastSmsCode(mobile), "new456", "new456");
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reset.getString(R.string.alert_ForgetPwd_Succeed), shadowOf(done).getMessage());
		// Pressing OK on the success dialog starts the return to login. waitForActions lets that
		// finish before the next started activity is read.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForActions();
		TeamLoginInputAct back = startNext(reset, TeamLoginInputAct.class);
		// CLEAR_TOP takes the user back to the login screen already on the stack instead of piling
		// a new one on top.
		assertTrue((back.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(reset.isFinishing());
		// The old password is not tried here: only the new hash must log in, which proves the
		// server stored the change.
		assertEquals(TNActionResult.Finished, TNAction.runAction(TeamActionType.Login, mobile, hash("new456"), "UserLogin").result);
	}

	@Test
	public void wrongInputsShowTheirMessages() {
		String mobile = newMobile();
		TNAction.runAction(TeamActionType.Register, mobile, hash("old123"));
		// The code screen reads the flow from the "type" extra, so this intent stands in for the
		// one the login screen builds.
		Intent i = new Intent().putExtra("type", "forgotPassword");
		TeamGetSMSCodeAct ask = Robolectric.buildActivity(TeamGetSMSCodeAct.class, i).setup().get();
		// Five digits is not a valid mobile here, so the check fails before any request is sent.
		getCode(ask, "12345");
		assertEquals(ask.getString(R.string.alert_ForgetPwd_MobileWrong), alertShown());
		// A fresh number that was never registered gets the server's not-registered error instead.
		getCode(ask, newMobile());
		assertEquals(ask.getString(R.string.errorMsg_GetSMSCode_PhoneNotRegist), alertShown());

		// The reset screen takes the mobile from its intent, the same way it does when the code
		// screen starts it.
		TeamResetPasswordAct reset = Robolectric.buildActivity(TeamResetPasswordAct.class, new Intent().putExtra("mobile", mobile)).setup().get();
		TextView info = (TextView) reset.findViewById(R.id.team_forgetpwd_info);
		// Local checks report in the info TextView rather than an alert: first an empty code, then
		// mismatched passwords.
		reset(reset, "", "new456", "new456");
		assertEquals(reset.getString(R.string.team_forgetpwd_inputcode), info.getText().toString());
		reset(reset, "123456", "new456", "new789");
		assertEquals(reset.getString(R.string.alert_changepassword_newpwd_different), info.getText().toString());
		// With well-formed input the request reaches the server, and a made-up code comes back as
		// a code error.
		reset(reset, "123456", "new456", "new456");
		assertEquals(reset.getString(R.string.errorMsg_CodeError), alertShown());
	}
}
