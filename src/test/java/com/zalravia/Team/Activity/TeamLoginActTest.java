/*
 * Tests the welcome screen: a five-page intro pager that moves on by itself and a row of dots that
 * marks the current page. It also has buttons that open registration and login, and a trial login
 * that asks first, logs in a trial account and goes to the home screen. The pager is checked after
 * a real sleep followed by waitForActions, since the page change is timed.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TeamLoginActTest extends TeamTestCase {

	@Test
	public void pagerAdvancesAndButtonsOpenRegisterLoginAndTrial() throws Exception {
		TeamLoginAct act = Robolectric.buildActivity(TeamLoginAct.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.team_login_pager);
		// The intro has five pages.
		assertEquals(5, pager.getAdapter().getCount());
		Thread.sleep(2300); // the intro moves on to its second page after two seconds
		waitForActions();
		// After the timed move the pager is on page index 1, and dot 1 shows the current-page
		// drawable.
		assertEquals(1, pager.getCurrentItem());
		ImageView dot = (ImageView) ((ViewGroup) act.findViewById(R.id.team_login_pager_ctrl)).getChildAt(1);
		assertEquals(R.drawable.dot_cur, shadowOf(dot.getDrawable()).getCreatedFromResId());

		// Registration and login both open on top of this screen, which stays open.
		act.findViewById(R.id.team_login_regbtn).performClick();
		startNext(act, TeamRegInputAct.class);
		act.findViewById(R.id.team_login_loginbtn).performClick();
		startNext(act, TeamLoginInputAct.class);

		act.findViewById(R.id.team_login_trial).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.alert_triallogin), shadowOf(ask).getMessage());
		// Confirming the trial dialog runs the login; the test waits for it before reading the
		// toast and settings.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(TeamSettings.getInstance().isTrial());
		// The trial login stores a 32-character access token.
		assertEquals(32, TeamSettings.getInstance().accessToken.length());
		startNext(act, TeamHomeAct.class);
		// Unlike the other buttons, the trial login replaces this screen with the home screen.
		assertTrue(act.isFinishing());
	}
}
