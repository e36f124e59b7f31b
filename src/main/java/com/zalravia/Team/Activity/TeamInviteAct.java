/*
 * Invites one person to a team by name and mobile number. The nation code starts from settings and
 * can be changed in TeamPhoneAreaCodesAct, whose result is also written back to settings. invite
 * checks the number by nation and the name by length, then starts the Invite action with the team
 * id, a one-contact list and the name. respondInvite refreshes the member list and then either
 * leaves or explains why the contact failed, and toFinish decides whether to go to the home screen
 * or just finish.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.ArrayList;

public class TeamInviteAct extends TeamActBase implements View.OnClickListener{
	
	private EditText mMobileEditText;
	private EditText mNameEditText;
	private String mTeamName;
	private ProgressDialog mProgress = null;
	private long teamId;

	private String mNationCode = null;
	private String mNationName = null;
	/**
	 * Read from the intent; when true, toFinish opens the home screen instead of finishing.
	 */
	private boolean backToHome = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_invite_contacts);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TNAction.regResponder(TeamActionType.Invite, this, "respondInvite");
		
		teamId = getIntent().getLongExtra("teamId", 0);
		mTeamName = getIntent().getStringExtra("teamName");
		backToHome = getIntent().getBooleanExtra("backToHome", false);
		
		init();
	}

	private void init() {
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		mNameEditText = (EditText) findViewById(R.id.team_invite_name);
		mMobileEditText = (EditText) findViewById(R.id.team_invite_mobile);
		
		findViewById(R.id.team_invite_invite).setOnClickListener(this);
		findViewById(R.id.team_invite_nation).setOnClickListener(this);
		
		// The contacts section is hidden and the next step label is renumbered to 2, leaving
		// manual entry only.
		findViewById(R.id.team_invite_contactslayout).setVisibility(View.GONE);
		((TextView) findViewById(R.id.team_invite_step3)).setText("2");
		
		mNationCode = TeamSettings.getInstance().nationCode;
		mNationName = TeamUiUtils.getNation(this, mNationCode);
		((TextView)findViewById(R.id.team_invite_smscontent)).setText(getString(R.string.invite_sms_content, mTeamName));
	}
	
	@Override
	protected void configView(){
		TeamCache.update(this);
		
		((Button)findViewById(R.id.team_invite_nation)).setText(String.format("（%s）%s", mNationCode, mNationName));
		// A realName equal to the user's mobile counts as no real name and leaves the field empty.
		if (!TeamCache.user().realName.equals(TeamCache.user().mobile)) {
			mNameEditText.setText(TeamCache.user().realName);
		} else {
			mNameEditText.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_invite_nation:
			runActivityForResult("TeamPhoneAreaCodesAct", null, R.id.team_invite_nation);
			break;
			
		case R.id.team_invite_invite:
			invite();
			break;

		default:
			break;
		}
	}

	private void invite() {
		String mobile = mMobileEditText.getText().toString();
		String name = mNameEditText.getText().toString();
		// Code "86" requires the same 11-digit pattern as the SMS code screen. Other codes only
		// need a non-empty number, which is then prefixed: code 44 with 12345 becomes "(44)12345".
		if (mNationCode.equals("86")) {
			if (!TeamUtils.checkRegex("^((13[0-9])|(15[^4,\\D])|(14[57])|(18[^4,\\D]))\\d{8}$", mobile)) {
				TeamUiUtils.alert(this, R.string.mobileWrong);
				return;
			}
		} else {
			if (mobile.length() == 0) {
				TeamUiUtils.alert(this, R.string.mobileWrong);
				return;
			}
			mobile = String.format("(%s)%s", mNationCode, mobile);
		}
		
		if (name.length() == 0) {
			TeamUiUtils.showToast(this, R.string.alert_invite_nameempty);
			return;
		}
		// Names of 1 to 11 characters pass; 12 or more are rejected.
		if (name.length() > 11) {
			TeamUiUtils.showToast(this, R.string.alert_tooLong);
			return;
		}
		
		TeamContact contact = new TeamContact();
		contact.phoneNumber = mobile;
		contact.name = name;
		
		// When the network check fails, nothing is sent and the progress dialog stays hidden.
		if (TeamUtilsDialog.alertCheckNetWork(this, true)) {
			mProgress.show();
			ArrayList<TeamContact> contacts = new ArrayList<TeamContact>();
			contacts.add(contact);
			// The list holds one entry, so respondInvite reads that contact's status at index 0.
			TNAction.runActionAsync(TeamActionType.Invite, teamId, contacts, name);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The request code reuses the nation button's view id. The picked code also replaces the
		// one in settings; other results go to the base class.
		if(requestCode == R.id.team_invite_nation && resultCode == RESULT_OK) {
			mNationCode = data.getStringExtra("code");
			mNationName = data.getStringExtra("nation");
			TeamSettings.getInstance().nationCode = mNationCode;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}
	
	protected void onDestroy() {
		mProgress.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Called directly and also by name through the TNRunner built in respondInvite.
	 */
	public void toFinish() {
		if (backToHome) {
			runActivity("TeamHomeAct", null, 1);
		} else {
			finish();
		}
	}
	
	public void respondInvite(TNAction aAction) {
		// The dialog is hidden before the isInFront check so it does not stay shown while the
		// screen is in the background.
		mProgress.hide();
		
		if (!isInFront) {
			return;
		}

		if(!TeamHandleError.handleError(aAction, this)){
			// [TEAM] 刷新成员列表
			TNAction.runActionAsync(TeamActionType.NetGetMembers, teamId);
			
			// Output index 2 is read as the failure count and index 0 as the contact list. Zero
			// failures shows a toast and leaves.
			int failedCount = (Integer) aAction.outputs.get(2);
			if (failedCount == 0) {
				TeamUiUtils.showToast(this, R.string.alert_invite_ok);
				toFinish();
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<TeamContact> contacts = (ArrayList<TeamContact>) aAction.outputs.get(0);
				int msg = R.string.alert_invite_faild_invited;
				// Status "full" selects the full-team message; any other status keeps the
				// already-invited one. Either dialog gets a runner that calls toFinish.
				if (contacts.get(0).status.equals("full")) {
					msg = R.string.alert_invite_faild_full;
				}
				TeamUtilsDialog.alertRunner(this, msg, new TNAction.TNRunner(this, "toFinish"));
			}
		}
	}
}
