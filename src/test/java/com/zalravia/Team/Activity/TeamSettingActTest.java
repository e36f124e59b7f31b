/*
 * Tests the settings screen. Its rows start the user info, feedback and about screens, and the
 * rate and help rows alert when their link cannot be opened. The share row sends a link through
 * the WX API, either to the timeline or to a chat, and logout clears the login and starts the
 * login screen. tapRow finds a row by its title string in the current language, so the English and
 * Chinese tests see different rows.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class TeamSettingActTest extends TeamTestCase {

	/**
	 * Finds the row of the expandable settings list by its shown title, so it follows the language
	 * in effect.
	 */
	private static void tapRow(TeamSettingAct act, int titleId) {
		tapChild((ExpandableListView) act.findViewById(R.id.team_teamsetting), act.getString(titleId));
	}

	@Test
	public void rowsOpenTheirJobsInEnglishToo() {
		loginNewUser("pw1234");
		TeamSettingAct act = Robolectric.buildActivity(TeamSettingAct.class).setup().get();
		tapRow(act, R.string.setting_userinfo);
		startNext(act, TeamUserInfoAct.class);
		tapRow(act, R.string.setting_feedback);
		startNext(act, TeamFeedBackAct.class);
		tapRow(act, R.string.setting_about);
		startNext(act, TeamAboutAct.class);
		// In English there is no help row; rate asks for a market, not for the help page.
		tapRow(act, R.string.setting_comment);
		assertEquals(act.getString(R.string.alert_About_CantOpenComment), alertShown());
		// registered at start by the splash screen
		WXAPIFactory.createWXAPI(act, TeamWXManager.APP_ID, true).registerApp(TeamWXManager.APP_ID);
		// The count before the tap marks where the share request will land in sentReqs, so
		// get(sent) reads that request and no earlier one.
		int sent = WXAPIFactory.sentReqs.size();
		tapRow(act, R.string.setting_sharetowx);
		// The positive button shares to the timeline scene; the neutral button, tried next, shares
		// to a chat session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForActions();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(sent).req;
		assertEquals(act.getString(R.string.sharetowx_url), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		tapRow(act, R.string.setting_sharetowx);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitForActions();
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.sentReqs.lastElement().req).scene);
	}

	@Test
	public void helpRowOpensTheHelpPageInChinese() {
		// The zh qualifier switches resources to Chinese, where the help row exists; opening its
		// link fails here, giving alert_About_CantOpenLink.
		RuntimeEnvironment.setQualifiers("zh");
		loginNewUser("pw1234");
		TeamSettingAct act = Robolectric.buildActivity(TeamSettingAct.class).setup().get();
		tapRow(act, R.string.setting_help);
		assertEquals(act.getString(R.string.alert_About_CantOpenLink), alertShown());
	}

	@Test
	public void logoutClearsTheLoginAndOpensTheLoginScreen() {
		loginNewUser("pw1234");
		TeamSettings settings = TeamSettings.getInstance();
		TeamSettingAct act = Robolectric.buildActivity(TeamSettingAct.class).setup().get();
		act.findViewById(R.id.teamsetting_logout).performClick();
		waitForActions();
		// Logout blanks the stored password and access token and sets loginStatus to -1 on the
		// same settings instance read before the tap.
		assertEquals("", settings.password);
		assertEquals(-1, settings.loginStatus);
		assertEquals("", settings.accessToken);
		assertTrue(act.isFinishing());
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(TeamLoginAct.class.getName(), next.getComponent().getClassName());
	}
}
