/*
 * Lets the user tick members from a given set of user ids and returns the chosen ids to the
 * caller. onCreate copies the "bases" and "selects" id lists from the intent into Vectors.
 * configView resolves the base ids to members of the current team through TeamCache, passes them
 * with mSelects to the adapter and updates the count text. The select-all box rewrites mSelects
 * and calls configView, and the finish menu item returns the adapter's selection under "members"
 * with RESULT_OK, while home returns RESULT_CANCELED.
 */
package com.zalravia.Team.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamSelectMembersAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamTeam;
import com.zalravia.Team.R;

import java.util.ArrayList;
import java.util.Vector;

public class TeamSelectMemberAct extends TeamActBase implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Ids that may be chosen, taken from the "bases" extra.
	 */
	private Vector<Long> mBases;
	/**
	 * Ids currently chosen; handed to the adapter in configView, and its size is the count shown.
	 */
	private Vector<Long> mSelects;
	private TeamSelectMembersAdapter mAdapter;
	private TextView mCountView;
	private ListView mListView;
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teamtask_select_members);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.select_taskmember);
		
		
		// Both extras must be present, since addAll below is called on whatever these casts
		// return.
		ArrayList<Long> selects = (ArrayList<Long>)getIntent().getSerializableExtra("selects");
		ArrayList<Long> bases = (ArrayList<Long>)getIntent().getSerializableExtra("bases");
		mBases = new Vector<Long>();
		mBases.addAll(bases);
		mSelects = new Vector<Long>();
		mSelects.addAll(selects);
		// type only decides whether the help footer is added.
		type = getIntent().getStringExtra("type");
		init();
	}

	private void init(){
		mListView = (ListView)findViewById(R.id.teamtask_selectmembers_list);
		mCountView = (TextView)findViewById(R.id.teamtask_selectmembers_count);
		
		CheckBox selectall = (CheckBox)findViewById(R.id.teamtask_selectmembers_selectall);
		selectall.setOnCheckedChangeListener(this);
		
		// Checking for null first lets a missing "type" extra simply skip the footer.
		if (type != null && type.equals("SelectTaskMember")) {
			TeamUiUtils.addListHelpInfoFootView(this, mListView, R.string.listfootview_title_selecttaskmember, R.string.listfootview_info_selecttaskmember);
		}

		mAdapter = new TeamSelectMembersAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case R.id.teamtask_selectmembers_selectall:
			// Checked copies every base id in, unchecked leaves none; with 5 bases, checking sets
			// the count text to 5 and unchecking to 0.
			mSelects.clear();
			if(isChecked){
				mSelects.addAll(mBases);
			}
			configView();
			break;
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.team_taskmembers_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.team_taskmembersmenu_finish:
			Intent intent = new Intent();
			// The result is read from the adapter, not mSelects, and copied into an ArrayList so
			// it can travel in the intent as a Serializable.
			intent.putExtra("members", new ArrayList<Long>(mAdapter.getSelects()));
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
		// Returns true for every item, unknown ones included.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	protected void configView() {
		TeamCache.update(this);
		Vector<TeamMember> members = new Vector<TeamMember>();
		// The team for mCurrentTeamId is taken from the cache and used without a null check.
		TeamTeam team = TeamCache.getInstance().getTeam(mCurrentTeamId);
		for(long userId: mBases){
			TeamMember tm = team.getMember(userId);
			// Base ids with no member in the team get no row, yet the count below still includes
			// them if they are in mSelects.
			if(tm != null){
				members.add(tm);
			}
		}
		
		mAdapter.update(members, mSelects);
		mAdapter.notifyDataSetChanged();
		
		mCountView.setText(getString(R.string.selectmember_count, mSelects.size()));
	}
}
