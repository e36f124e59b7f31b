/*
 * Tests the registration screen from typing a mobile through to the home screen. leaveMobile types
 * a number and moves focus to the password field so the screen checks the number, then reads which
 * drawable the check icon was built from. register types a password and presses the register
 * button. The first test walks a free number to both success toasts and the home screen; the
 * second registers a number beforehand so the same screen can be driven into each of its refusals.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TeamRegInputActTest extends TeamTestCase {

	/** Types the mobile, leaves the field for the password and gives the check icon shown. */
	private static int leaveMobile(TeamRegInputAct act, String mobile) {
		EditText m = (EditText) act.findViewById(R.id.team_reg_mobile);
		m.setText(mobile);
		// Focus must first sit on the mobile field so the later move to the password field takes
		// focus away from it; waitForActions lets the check finish before the icon is read.
		m.requestFocus();
		act.findViewById(R.id.team_reg_password).requestFocus();
		waitForActions();
		ImageView icon = (ImageView) act.findViewById(R.id.team_reg_checkmobile);
		// The result is compared with drawable ids: good16 for a usable number, failed16 for a
		// malformed or taken one.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static void register(TeamRegInputAct act, String password) {
		typeAndClick(act, R.id.team_reg_regbtn, R.id.team_reg_password, password);
	}

	@Test
	public void freeMobileRegistersLogsInAndOpensHome() {
		TeamRegInputAct act = Robolectric.buildActivity(TeamRegInputAct.class).setup().get();
		String mobile = newMobile();
		assertEquals(R.drawable.good16, leaveMobile(act, mobile));
		// The visibility toggle switches the password field to TYPE_CLASS_TEXT, plain text with no
		// password variation.
		act.findViewById(R.id.team_reg_visiblepassword).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) act.findViewById(R.id.team_reg_password)).getInputType());
		register(act, "pw1234");
		assertTrue(ShadowToast.showedToast(act.getString(R.string.register_ok)));
		assertEquals(act.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast());
		startNext(act, TeamHomeAct.class);
		assertTrue(act.isFinishing());
	}

	@Test
	public void takenMobileAndWrongInputsShowTheirMessages() {
		String taken = newMobile();
		TNAction.runAction(TeamActionType.Register, taken, hash("pw1234"));
		TeamRegInputAct act = Robolectric.buildActivity(TeamRegInputAct.class).setup().get();
		// A five-digit number gets the failed icon and, on register, the mobileWrong alert.
		assertEquals(R.drawable.failed16, leaveMobile(act, "12345"));
		register(act, "pw1234");
		assertEquals(act.getString(R.string.mobileWrong), alertShown());

		assertEquals(R.drawable.failed16, leaveMobile(act, taken));
		register(act, "");
		assertEquals(act.getString(R.string.passwordBlank), alertShown());
		// A 21-character password is refused as too long.
		register(act, "123456789012345678901");
		assertEquals(act.getString(R.string.register_passwordLong), alertShown());
		// With valid input the taken mobile gets past the screen's own checks, and the failure
		// comes back as a toast that wraps the already-registered error message.
		register(act, "pw1234");
		assertEquals(act.getString(R.string.alert_action_failed, act.getString(R.string.errorMsg_Regist_MobileRegisted)),
				ShadowToast.getTextOfLatestToast());
	}
}
