package com.zalravia.Team.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.baidu.mobstat.StatService;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.General.TeamSettings;

/**
 * Base of the app's screens. configView runs on every resume; createStatus tells why: 0 after a
 * new create, 2 after a re-create from saved state, 1 later on.
 */
public class TeamActBase extends SherlockActivity {
	protected static String TAG = "TeamActBase";

	protected int createStatus;
	protected boolean isInFront;
	protected long mCurrentTeamId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createStatus = (savedInstanceState == null) ? 0 : 2;
		mCurrentTeamId = getIntent().getLongExtra("Current_TeamId", 0);
		TeamSettings.getInstance().acts.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInFront = true;
		StatService.onResume(this);
		configView();
		createStatus = 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isInFront = false;
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		TNAction.unregister(this);
		TeamSettings.getInstance().acts.remove(this);
		super.onDestroy();
	}

	protected void configView() {
	}

	/** Starts the screen of that name in the Activity package, passing the current team on. */
	public void runActivity(String name, Bundle bundle) {
		startActivity(makeIntent(name, bundle));
	}

	/** With mode 1 the screen starts as the new root: every other screen is closed. */
	public void runActivity(String name, Bundle bundle, int mode) {
		runActivity(name, bundle);
		if (mode == 1) {
			for (TeamActBase act : TeamSettings.getInstance().acts)
				act.finish();
		}
	}

	public void runActivity(Intent i) {
		startActivity(i);
	}

	public void runActivityForResult(String name, Bundle bundle, int requestCode) {
		startActivityForResult(makeIntent(name, bundle), requestCode);
	}

	private Intent makeIntent(String name, Bundle bundle) {
		Intent i = new Intent();
		i.setClassName(this, "com.zalravia.Team.Activity." + name);
		if (bundle != null)
			i.putExtras(bundle);
		if (mCurrentTeamId > 0 && !i.hasExtra("Current_TeamId"))
			i.putExtra("Current_TeamId", mCurrentTeamId);
		return i;
	}
}
