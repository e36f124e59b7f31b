/*
 * Shows one of two fixed text pages, chosen by the integer "type" extra: 1001 sets the intro text
 * and title, and 1002 sets the contact text and title, with web and email links made clickable.
 */
package com.zalravia.Team.Activity;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.R;

public class TeamIntroAct extends TeamActBase{
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_intro);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		type = getIntent().getIntExtra("type", 0);
		setInfo();
	}
	
	private void setInfo() {
		// Any other type, including the default 0, leaves the layout's text and title unchanged.
		if (type == 1001) {
			((TextView) findViewById(R.id.teamintro_msg)).setText(R.string.team_intro_info);
			getSupportActionBar().setTitle(R.string.team_intro_title);
		} else if (type == 1002) {
			((TextView) findViewById(R.id.teamintro_msg)).setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			((TextView) findViewById(R.id.teamintro_msg)).setText(R.string.team_contact_us_info);
			getSupportActionBar().setTitle(R.string.team_contact_us_title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so Up finishes the screen and other items are consumed
		// without action.
		return true;
	}
}
