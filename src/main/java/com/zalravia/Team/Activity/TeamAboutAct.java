/*
 * Builds the about screen and routes taps on its four rows. Two rows open TeamIntroAct with an int
 * type code, one opens the website in a browser, and one asks the platform to show this app's
 * market page. The version line is filled once in onCreate from the package manager.
 */
package com.zalravia.Team.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.R;

/**
 * About screen: the logo and version, the intro and contact texts (TeamIntroAct), the website and
 * the app's market page.
 */
public class TeamAboutAct extends TeamActBase implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the action bar and to the
		// views inflated after it.
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_about);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			// versionName comes from the installed package. If the lookup throws, the version view
			// keeps its layout text and the screen still opens.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.about_intro).setOnClickListener(this);
		findViewById(R.id.about_contact).setOnClickListener(this);
		findViewById(R.id.about_web).setOnClickListener(this);
		findViewById(R.id.about_comment).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.about_intro:
			// The type extra is 1001 for the intro row and 1002 for the contact row. runActivity
			// adds Current_TeamId only when this screen has one above 0.
			b.putInt("type", 1001);
			runActivity("TeamIntroAct", b);
			break;
		case R.id.about_contact:
			b.putInt("type", 1002);
			runActivity("TeamIntroAct", b);
			break;
		case R.id.about_web:
			TeamUiUtils.browserOpenUrl(this, "http://www.teamnotes.example");
			break;
		case R.id.about_comment:
			// Because the market: URI is built from getPackageName, the link always names the
			// package this screen runs in.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			TeamUtilsDialog.startIntent(this, intent, R.string.alert_About_CantOpenComment);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up button is acted on, but every item returns true and so counts as handled.
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
}
