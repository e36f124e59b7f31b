/*
 * Lets the user pick contacts to invite to a team. onCreate reads teamId, teamName and inviteCount
 * from the launching intent. If teamId is not positive it closes at once; otherwise it builds the
 * expandable list and alphabet bar and starts an asynchronous GetContacts action.
 * respondGetContacts hands the returned contacts to the adapter and calls configView, which
 * refreshes the list and expands its groups. The invite menu item passes the adapter's selected
 * contacts, with the team id and name, to TeamInviteContactsAct.
 */
package com.zalravia.Team.Activity;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamContactsAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.R;
import com.zalravia.Team.View.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.Vector;

public class TeamContactsActivity extends TeamActBase implements OnGroupClickListener {
	
	private TeamContactsAdapter mAdapter;
	private ExpandableListView mListView;
	private QuickAlphabeticBar mAlphaBar;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	
	private long teamId;
	private String teamName;
	private int inviteCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.team_contacts);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.select_contacts);
		
		// Registers respondGetContacts by name as the callback for GetContacts before the action
		// is started below, so the method must stay public under exactly this name.
		TNAction.regResponder(TeamActionType.GetContacts, this, "respondGetContacts");
		
		teamId = getIntent().getLongExtra("teamId", 0);
		teamName = getIntent().getStringExtra("teamName");
		inviteCount = getIntent().getIntExtra("inviteCount", 0);
		// A missing "teamId" extra defaults to 0 and lands here, so the activity finishes without
		// init(), leaving mAdapter, mListView, mWindowManager and mDialogText null.
		if(teamId<=0) {
			finish();
		} else {
			init();
			setSupportProgressBarIndeterminateVisibility(true);
			TNAction.runActionAsync(TeamActionType.GetContacts);
		}
	}
	
	private void init() {
		mListView = (ExpandableListView)findViewById(R.id.team_contacts_list);
		mAlphaBar = (QuickAlphabeticBar)findViewById(R.id.team_contacts_alphabar);
		mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		mListView.setOnGroupClickListener(this);
		mAdapter = new TeamContactsAdapter(this, inviteCount, teamId);
		mListView.setAdapter(mAdapter);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The bar gets the list, its adapter and the screen density read just above.
		mAlphaBar.setListView(mListView, mAdapter, dm.density);
		// The letter popup is inflated with no parent and added below as its own window over the
		// activity; it starts invisible, and the not-focusable and not-touchable flags let touches
		// fall through to the list underneath.
		mDialogText = (TextView)LayoutInflater.from(this).inflate(R.layout.quickalphabeticbar_dialogtext, null);
		mDialogText.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// This added view has to be removed again in onDestroy, or the window manager keeps
		// holding it after the activity is gone.
		mWindowManager.addView(mDialogText, lp);
		mAlphaBar.setTextView(mDialogText);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.team_contacts_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.team_contacts_menu_invite:
			Vector<TeamContact> contacts = mAdapter.getSelects();
			// An empty selection only shows a toast and stays on this screen.
			if(contacts.size()==0) {
				TeamUiUtils.showToast(this, R.string.alert_invite_isempty);
			} else {
				Bundle bundle = new Bundle();
				// The selection is copied into an ArrayList before it goes into the bundle as a
				// Serializable extra.
				bundle.putSerializable("contacts", new ArrayList<TeamContact>(contacts));
				bundle.putLong("teamId", teamId);
				bundle.putString("teamName", teamName);
				runActivity("TeamInviteContactsAct", bundle);
			}
			break;
		}
		return true;
	}

	/**
	 * Returning true marks the click as handled, so tapping a group header no longer collapses or
	 * expands it; with configView expanding every group, all groups stay open.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// we don't need group click event.
		return true;
	}

	@Override
	protected void configView() {
		TeamCache.update(this);
		mAdapter.notifyDataSetChanged();
		// Run after every data change, since the group count can change with the new contacts.
		for(int i=0; i<mAdapter.getGroupCount(); i++){
			mListView.expandGroup(i);
		}
	}
	
	@Override
	protected void onDestroy() {
		// the dialog text is only added when init() ran
		if (mWindowManager != null && mDialogText != null) {
			mWindowManager.removeView(mDialogText);
		}
		super.onDestroy();
	}

	public void respondGetContacts(TNAction aAction) {
		// Turns off the spinner switched on in onCreate before the request started.
		setSupportProgressBarIndeterminateVisibility(false);
		// The first output is cast unchecked to a Vector of contacts; any other type fails here
		// with a ClassCastException.
		Vector<TeamContact> contacts = (Vector<TeamContact>)aAction.outputs.get(0);
		mAdapter.update(contacts);
		configView();
	}
	
}
