/*
 * Checks the area code picker as opened from the registration and login screens. pick opens it
 * from a button, first cancels with the home item and feeds that result back to the caller, then
 * picks a row and feeds that result back. It checks that the caller's button shows the code and
 * nation, and that the code is stored in TeamSettings. A second test checks that the Chinese list
 * names each nation only once.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class TeamPhoneAreaCodesActTest extends TeamTestCase {

	/** Opens the picker from the button, cancels it once, then picks the row; gives the code picked. */
	private static String pick(ActivityController<? extends TeamActBase> caller, int buttonId, int row) {
		Activity act = caller.get();
		act.findViewById(buttonId).performClick();
		// The caller is paused while the picker covers it, and resumed only after both results
		// have been delivered.
		caller.pause();
		TeamPhoneAreaCodesAct picker = startNext(act, TeamPhoneAreaCodesAct.class);
		ShadowActivity shadow = shadowOf(picker);
		// The home item must give RESULT_CANCELED. That result is passed to the caller, which must
		// leave its button and the stored code unchanged.
		picker.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
		shadowOf(act).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());

		shadowOf((ListView) picker.findViewById(R.id.team_phoneareacode_list)).performItemClick(row);
		Intent picked = shadow.getResultIntent();
		// The picked row's intent carries "code" and "nation". The caller shows them as the code
		// in full-width brackets followed by the nation.
		shadowOf(act).receiveResult(picker.getIntent(), shadow.getResultCode(), picked);
		caller.resume();
		String code = picked.getStringExtra("code");
		assertEquals(String.format("（%s）%s", code, picked.getStringExtra("nation")),
				((Button) act.findViewById(buttonId)).getText().toString());
		assertEquals(code, TeamSettings.getInstance().nationCode);
		return code;
	}

	@Test
	public void pickedCodeIsShownAndUsedForTheNumber() {
		ActivityController<TeamRegInputAct> reg = Robolectric.buildActivity(TeamRegInputAct.class).setup();
		// Before any pick, the button starts with the default code in full-width brackets. Those
		// are its first four characters.
		assertEquals("（86）", ((Button) reg.get().findViewById(R.id.team_reg_nationcode)).getText().toString().substring(0, 4));
		assertEquals("853", pick(reg, R.id.team_reg_nationcode, 2));

		ActivityController<TeamLoginInputAct> c = Robolectric.buildActivity(TeamLoginInputAct.class).setup();
		// The first three characters of a fresh number are dropped, and the rest is registered
		// under the picked code as "(852)" plus the number.
		String number = newMobile().substring(3);
		assertEquals("852", pick(c, R.id.team_logininput_selectnation, 1));
		TNAction.runAction(TeamActionType.Register, "(852)" + number, hash("pw1234"));
		// Only the bare number is typed. The stored mobile gains the picked code as a prefix,
		// which shows the pick is used for the login.
		typeAndClick(c.get(), R.id.team_logininput_loginbtn, R.id.team_logininput_mobile, number, R.id.team_logininput_password, "pw1234");
		assertEquals("(852)" + number, TeamSettings.getInstance().mobile);
		startNext(c.get(), TeamHomeAct.class);
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseListNamesEachNationOnce() {
		ListView list = (ListView) Robolectric.buildActivity(TeamPhoneAreaCodesAct.class).setup().get().findViewById(R.id.team_phoneareacode_list);
		Set<Object> names = new HashSet<Object>();
		// Every row's NAME goes into a set, so a name that appears twice makes the set smaller
		// than the row count.
		for (int i = 0; i < list.getCount(); i++)
			names.add(((JSONObject) list.getItemAtPosition(i)).opt("NAME"));
		assertEquals(list.getCount(), names.size());
	}
}
