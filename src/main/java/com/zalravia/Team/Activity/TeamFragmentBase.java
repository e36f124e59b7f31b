/*
 * Gives the pages of a team screen the same lifecycle hooks as the screens themselves. isInFront
 * is true between onResume and onPause, which lets responders skip redraws for a hidden page. The
 * responders a page registers with itself as target are dropped on destroy.
 */
package com.zalravia.Team.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalravia.Team.Action.TNAction;

/**
 * Base of the pages of a team's screen, with the same configView and createStatus rules as
 * TeamActBase. The team comes from the host screen's Current_TeamId.
 */
public class TeamFragmentBase extends SherlockFragment {
	/**
	 * Unlike the static TAG in TeamActBase, this field holds the simple name of each instance's
	 * own subclass.
	 */
	protected String TAG = getClass().getSimpleName();

	protected int createStatus;
	protected boolean isInFront;
	protected long mCurrentTeamId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createStatus = (savedInstanceState == null) ? 0 : 2;
		// Read from the host activity's intent, so every page of one screen shares the same team;
		// the value is 0 when the extra is missing.
		mCurrentTeamId = getActivity().getIntent().getLongExtra("Current_TeamId", 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		configView();
		createStatus = 1;
	}

	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
	}

	@Override
	public void onDestroy() {
		// Removes every responder whose target is this fragment, so TNAction stops calling into a
		// destroyed page.
		TNAction.unregister(this);
		super.onDestroy();
	}

	protected void configView() {
	}

	public void runActivity(String name, Bundle bundle) {
		Intent i = new Intent();
		i.setClassName(getActivity(), "com.zalravia.Team.Activity." + name);
		if (bundle != null)
			i.putExtras(bundle);
		// A Current_TeamId already in the bundle wins; otherwise the page's team is passed on when
		// it is above 0.
		if (mCurrentTeamId > 0 && !i.hasExtra("Current_TeamId"))
			i.putExtra("Current_TeamId", mCurrentTeamId);
		startActivity(i);
	}
}
