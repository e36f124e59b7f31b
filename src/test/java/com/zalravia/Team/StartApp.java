package com.zalravia.Team;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalravia.Team.Activity.TeamLoginAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher, as a fresh install, against the stand-in server; follows the
 * screens it opens by itself and prints the one it reaches with the texts it shows.
 * Run alone: mvn -q test -Dtest=StartApp
 */
public class StartApp extends TeamTestCase {

	@Test
	public void startFromLauncher() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		while (next != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(cls, next).setup().get();
			waitForActions();
			Thread.sleep(1200); // the splash screen waits a second before it moves on
			waitForActions();
			next = shadowOf(screen).getNextStartedActivity();
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(screen.getWindow().getDecorView(), texts);
		System.out.println("Screen reached: " + screen.getClass().getSimpleName() + "\nIt shows:" + texts);
		assertEquals(TeamLoginAct.class, screen.getClass());
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
