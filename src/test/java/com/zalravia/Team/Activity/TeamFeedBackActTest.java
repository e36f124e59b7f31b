/*
 * Tests the feedback thread screen against the test server. The screen is opened from the settings
 * list. The tests cover paging in older rows through the last list row, pull to refresh, the
 * minimum length of new feedback, and keeping the thread when the screen is recreated. row and
 * rows read the adapter past the header views, so the refresh header and any footer are not
 * counted.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TeamFeedBackActTest extends TeamTestCase {

	/** Opened from the settings, which load the user the thread is shown for. */
	private static TeamFeedBackAct open() {
		TeamSettingAct settings = Robolectric.buildActivity(TeamSettingAct.class).setup().get();
		tapChild((ExpandableListView) settings.findViewById(R.id.team_teamsetting), settings.getString(R.string.setting_feedback));
		return startNext(settings, TeamFeedBackAct.class);
	}

	/** Name and content of the row at that place in the thread (0 = newest). */
	private static String row(TeamFeedBackAct act, int i) {
		ListView list = (ListView) act.findViewById(R.id.feedback_list);
		// Adapter positions include the headers, so the index is offset by their count. A null
		// convertView makes getView build a fresh row.
		android.view.View v = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
		return ((TextView) v.findViewById(R.id.feedback_child_name)).getText() + ": "
				+ ((TextView) v.findViewById(R.id.feedback_child_content)).getText();
	}

	private static int rows(TeamFeedBackAct act) {
		ListView list = (ListView) act.findViewById(R.id.feedback_list);
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void threadWithRepliesIsReadRefreshedAndLoadedFurther() {
		String mobile = loginNewUser("pw1234");
		long me = TeamSettings.getInstance().userId;
		TNAction.runAction(TeamActionType.NewFeedback, "Please add dark mode");
		// Twenty replies plus the user's own feedback make 21 entries. The first page shows 20,
		// newest first, so the original message waits for the next page.
		for (int i = 1; i <= 20; i++)
			server.addFeedbackReply(me, "Reply " + i);
		TeamFeedBackAct act = open();
		assertEquals(20, rows(act));
		// Replies are shown under the name "Team".
		assertEquals("Team: Reply 20", row(act, 0));

		ListView list = (ListView) act.findViewById(R.id.feedback_list);
		// The last position is the row that loads more. Clicking it through performItemClick
		// fetches the next page.
		int more = list.getCount() - 1;
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(more, null, list), more, adapter.getItemId(more));
		waitForActions();
		assertEquals(21, rows(act));
		// The user's own message is the oldest, so it lands at the bottom, shown under the user's
		// mobile number.
		assertEquals(mobile + ": Please add dark mode", row(act, 20));

		server.addFeedbackReply(me, "Reply 21");
		pullToRefresh(list);
		// A refresh reloads only the first page: 20 rows again, with the new reply on top.
		assertEquals(20, rows(act));
		assertEquals("Team: Reply 21", row(act, 0));
	}

	@Test
	public void shortFeedbackIsRefusedAndAGoodOneIsSentAndListed() {
		String mobile = loginNewUser("pw1234");
		TeamFeedBackAct act = open();
		EditText edit = (EditText) act.findViewById(R.id.feedback_edittext);
		// "ok" is too short, so a toast is shown and nothing is sent.
		edit.setText("ok");
		act.findViewById(R.id.feedback_send).performClick();
		assertEquals(act.getString(R.string.alert_feedback_short), ShadowToast.getTextOfLatestToast());
		waitForActions();
		assertEquals(0, rows(act));

		edit.setText("Please add dark mode");
		act.findViewById(R.id.feedback_send).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.alert_newfeedback_ok), alertShown());
		// A sent message clears the box and appears on top of the thread.
		assertEquals("", edit.getText().toString());
		assertEquals(mobile + ": Please add dark mode", row(act, 0));
	}

	@Test
	public void threadIsShownAgainWhenTheScreenIsRecreated() {
		loginNewUser("pw1234");
		TNAction.runAction(TeamActionType.NewFeedback, "Please add dark mode");
		TeamSettingAct settings = Robolectric.buildActivity(TeamSettingAct.class).setup().get();
		tapChild((ExpandableListView) settings.findViewById(R.id.team_teamsetting), settings.getString(R.string.setting_feedback));
		ActivityController<TeamFeedBackAct> c = buildNext(settings, TeamFeedBackAct.class);
		assertEquals(1, rows(c.get()));
		// After recreation the thread is loaded again, still with its one row once actions finish.
		c.recreate();
		waitForActions();
		assertEquals(1, rows(c.get()));
	}
}
