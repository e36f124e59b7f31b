/*
 * Activity that shows four team pages in a ViewPager, kept in step with a tab bar of four radio
 * buttons. Checking a button moves the pager, and a page change checks the matching button and
 * recolors the labels. On create it registers respondNetSaveNote as the responder for the network
 * save-note action, and on destroy it unregisters. When a new item is saved, it jumps to the tasks
 * or notes page and refreshes it. Menu items open team info or search, forwarding the
 * Current_TeamId extra when present.
 */
package com.zalravia.Team.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;

public class TeamTeamAct extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "TeamTeamAct";
	TeamTabsPagerAdapter mAdapter;
	ViewPager mViewPager;
	RadioButton mRadioButton0;
	RadioButton mRadioButton1;
	RadioButton mRadioButton2;
	RadioButton mRadioButton3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate:" + savedInstanceState);
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_teamhome);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.toolbar_bg)); // toolbar background
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

		// The responder is named by a string, so it must match the public method
		// respondNetSaveNote below; the compiler will not catch a rename.
		TNAction.regResponder(TeamActionType.NetSaveNote, this,
				"respondNetSaveNote");

		init();
	}

	// bind views, set up the pager and register listeners
	private void init() {
		mViewPager = (ViewPager) findViewById(R.id.teamhome_viewpager);
		mRadioButton0 = (RadioButton) findViewById(R.id.teamhome_tabbar_page0);
		mRadioButton1 = (RadioButton) findViewById(R.id.teamhome_tabbar_page1);
		mRadioButton2 = (RadioButton) findViewById(R.id.teamhome_tabbar_page2);
		mRadioButton3 = (RadioButton) findViewById(R.id.teamhome_tabbar_page3);
		mAdapter = new TeamTabsPagerAdapter();
		mViewPager.setAdapter(mAdapter);

		// The two listeners call each other through setCurrentItem and setChecked, so the
		// current-item guards in onCheckedChanged stop repeated page switches.
		mViewPager.setOnPageChangeListener(TeamTeamAct.this);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.teamhome_tabbar_radiogroup);
		radioGroup.setOnCheckedChangeListener(TeamTeamAct.this);
		mViewPager.setCurrentItem(0);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// The exit animation is set here so it pairs with the slide-in set in onCreate when the
		// activity leaves the screen.
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		TeamSettings.getInstance().readListType();
		// Stops TNAction from delivering further save-note responses to this destroyed activity.
		TNAction.unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.team_menu_notes, menu);
		return true;
	}

	/**
	 * Fixed four-page adapter whose positions map to the tab buttons and to the page numbers used
	 * in onCheckedChanged, onPageSelected and respondNetSaveNote.
	 */
	private class TeamTabsPagerAdapter extends FragmentPagerAdapter {

		public TeamTabsPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int i) {
			TeamFragmentBase fragment = null;
			// Positions outside 0 to 3 would return null, but getCount limits the pager to those
			// four.
			switch (i) {
			case 0:
				fragment = new TeamFragmentTeamNews();
				break;
			case 1:
				fragment = new TeamFragmentNew();
				break;
			case 2:
				fragment = new TeamFragmentTasks();
				break;
			case 3:
				fragment = new TeamFragmentNotes();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

		/**
		 * The empty body skips the base class detach, so pages that scroll out of view keep their
		 * fragments in the fragment manager, and respondNetSaveNote can still find the tasks
		 * fragment by tag.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each case changes the page only if it differs from the current one. Otherwise the
		// setChecked call in onPageSelected would cause a redundant setCurrentItem.
		switch (checkedId) {
		case R.id.teamhome_tabbar_page0:
			if (mViewPager.getCurrentItem() != 0)
				mViewPager.setCurrentItem(0);
			break;
		case R.id.teamhome_tabbar_page1:
			if (mViewPager.getCurrentItem() != 1)
				mViewPager.setCurrentItem(1);
			break;
		case R.id.teamhome_tabbar_page2:
			if (mViewPager.getCurrentItem() != 2)
				mViewPager.setCurrentItem(2);
			break;
		case R.id.teamhome_tabbar_page3:
			if (mViewPager.getCurrentItem() != 3)
				mViewPager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * For example, position 2 checks button 2, paints it opaque white and paints the other three
	 * the gray 0xFF8E8E8E.
	 */
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			mRadioButton0.setChecked(true);
			mRadioButton0.setTextColor(0xFFFFFFFF);
			mRadioButton1.setTextColor(0xFF8E8E8E);
			mRadioButton2.setTextColor(0xFF8E8E8E);
			mRadioButton3.setTextColor(0xFF8E8E8E);
			break;
		case 1:
			mRadioButton1.setChecked(true);
			mRadioButton1.setTextColor(0xFFFFFFFF);
			mRadioButton0.setTextColor(0xFF8E8E8E);
			mRadioButton2.setTextColor(0xFF8E8E8E);
			mRadioButton3.setTextColor(0xFF8E8E8E);
			break;
		case 2:
			mRadioButton2.setChecked(true);
			mRadioButton2.setTextColor(0xFFFFFFFF);
			mRadioButton0.setTextColor(0xFF8E8E8E);
			mRadioButton1.setTextColor(0xFF8E8E8E);
			mRadioButton3.setTextColor(0xFF8E8E8E);
			break;
		case 3:
			mRadioButton3.setChecked(true);
			mRadioButton3.setTextColor(0xFFFFFFFF);
			mRadioButton0.setTextColor(0xFF8E8E8E);
			mRadioButton1.setTextColor(0xFF8E8E8E);
			mRadioButton2.setTextColor(0xFF8E8E8E);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up arrow just closes this activity.
		case android.R.id.home:
			finish();
			break;
		case R.id.team_notesmenu_aboutteam:
			Intent intentTeamInfo = new Intent(TeamTeamAct.this,
					TeamTeamInfoAct.class);
			// The team id is forwarded only when the launching intent carried it; otherwise the
			// target activity gets no Current_TeamId extra.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null && bundle.containsKey("Current_TeamId"))
				intentTeamInfo.putExtra("Current_TeamId", bundle.getLong(
						"Current_TeamId", 0));
			startActivity(intentTeamInfo);
			break;
		case R.id.team_notesmenu_search:
			Intent intentSearch = new Intent(TeamTeamAct.this,
					TeamSearchAct.class);
			Bundle bundle2 = this.getIntent().getExtras();
			if (bundle2 != null && bundle2.containsKey("Current_TeamId"))
				intentSearch.putExtra("Current_TeamId", bundle2.getLong(
						"Current_TeamId", 0));
			startActivity(intentSearch);
		}

		// Every item, handled or not, also goes to the superclass, whose return value becomes the
		// result.
		return super.onOptionsItemSelected(item);
	}

	public void respondNetSaveNote(TNAction aAction) {
		Log.d(TAG, "respondNetSaveNote");
		// Only finished actions are handled. inputs[0] is the saved TeamNote and inputs[1] a
		// marker string, and only "newNote" saves lead to any change here.
		if (aAction.result == TNAction.TNActionResult.Finished) {
			TeamNote note = (TeamNote) aAction.inputs.get(0);
			if (aAction.inputs.get(1).equals("newNote")) {
				if (note.type.equals("task") ) {
					if (mViewPager.getCurrentItem() != 2) {
						mViewPager.setCurrentItem(2);
					}
					// FragmentPagerAdapter tags its fragments "android:switcher:<pager
					// id>:<position>", so this finds the tasks fragment at position 2.
					String tag = "android:switcher:" + mViewPager.getId()
							+ ":2";
					// A failed lookup or cast is printed and ignored, leaving the pager on the
					// tasks page without a refresh.
					try {
						TeamFragmentTasks tasksFragment = (TeamFragmentTasks) this
								.getSupportFragmentManager().findFragmentByTag(
										tag);
						if ( tasksFragment != null) {
							if (aAction.inputs.get(1)
									.equals("newNote")) {
								// Switches the task list to the "myCreated" view before the
								// reload, so the new task appears in the list the user lands on.
								TeamSettings.getInstance().taskListType = "myCreated";
							}
							tasksFragment.invalidateListType(note.teamId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (note.type.equals("note")){
					if ( mViewPager.getCurrentItem() != 3 ) {
						mViewPager.setCurrentItem(3);
					}
					// New notes do not touch the notes fragment directly; an asynchronous
					// NetGetNotes for the note's team is started instead, with page size 20.
					TNAction.runActionAsync(TeamActionType.NetGetNotes,
							note.teamId, 9999999999L, 20);
				} 
			}
		}
	}
}
