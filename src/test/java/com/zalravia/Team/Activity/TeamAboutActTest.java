/*
 * Robolectric test of the about screen. It checks the version text, checks that the intro and
 * contact rows each open TeamIntroAct with their own content, and checks what the web and comment
 * rows do with and without an app that can handle them.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TeamAboutActTest extends TeamTestCase {

	@Test
	public void showsVersionAndOpensIntroContactAndLinks() {
		TeamAboutAct act = Robolectric.buildActivity(TeamAboutAct.class).setup().get();
		assertEquals("Version 1.0", ((TextView) act.findViewById(R.id.about_version)).getText().toString());

		act.findViewById(R.id.about_intro).performClick();
		TeamIntroAct intro = startNext(act, TeamIntroAct.class);
		assertEquals(act.getString(R.string.team_intro_info), ((TextView) intro.findViewById(R.id.teamintro_msg)).getText().toString());
		act.findViewById(R.id.about_contact).performClick();
		TeamIntroAct contact = startNext(act, TeamIntroAct.class);
		// Both rows open the same activity, so the contact one is told apart by its action bar
		// title.
		assertEquals(act.getString(R.string.team_contact_us_title), contact.getSupportActionBar().getTitle());

		// No browser: the code's own message. With one, the web site opens.
		act.findViewById(R.id.about_web).performClick();
		// No handler is registered for a VIEW intent yet, so the screen shows its own alert
		// instead of starting an activity.
		assertEquals(act.getString(R.string.alert_About_CantOpenWeb), alertShown());
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.teamnotes.example"));
		// Registering a ResolveInfo for exactly this intent makes the package manager report a
		// handler, so the next click starts it with the site's URI.
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
		act.findViewById(R.id.about_web).performClick();
		assertEquals(browser.getData(), shadowOf(act).getNextStartedActivity().getData());

		act.findViewById(R.id.about_comment).performClick();
		// No handler is registered for the comment link, so its alert is expected.
		assertEquals(act.getString(R.string.alert_About_CantOpenComment), alertShown());
	}
}
