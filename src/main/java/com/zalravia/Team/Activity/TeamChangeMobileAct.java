/*
 * Collects the SMS code and the current password, then sends a ChangeMobile action off the UI
 * thread. respondChangeMobile handles the answer; TNAction calls it on the UI thread because
 * onCreate registers it as a responder. The progress dialog is shown just before the send and
 * hidden in the responder, and onDestroy dismisses it. The target number arrives from the previous
 * step as the mobile extra.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamKeyBoardManager;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

/**
 * Second step of changing the mobile number: the SMS code sent to the new number and the current
 * password. On success the profile opens again and shows the new number.
 */
public class TeamChangeMobileAct extends TeamActBase implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private EditText mCode;
	private EditText mPwd;
	private TextView mInfo;
	/**
	 * The new number from the mobile extra; it goes out as input 0 of ChangeMobile.
	 */
	private String mMobile;
	private ProgressDialog mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_forgetpwd_steptwo);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The responder stays registered for the whole life of the activity. TeamActBase.onDestroy
		// removes it through TNAction.unregister, so an answer that ends after that no longer
		// reaches this screen.
		TNAction.regResponder(TeamActionType.ChangeMobile, this, "respondChangeMobile");

		init();
		mMobile = getIntent().getStringExtra("mobile");
	}

	private void init() {
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		mCode = (EditText)findViewById(R.id.team_forgetpwd_code);
		mPwd = (EditText)findViewById(R.id.team_forgetpwd_newpwd);
		// The team_forgetpwd_steptwo layout is reused here: its new-password field takes the
		// current password, and the repeat field is hidden.
		mPwd.setHint(R.string.hint_password_old);
		findViewById(R.id.team_forgetpwd_newpwdagain).setVisibility(View.GONE);
		mInfo = (TextView)findViewById(R.id.team_forgetpwd_info);
		findViewById(R.id.team_forgetpwd_resetpwd).setOnClickListener(this);
		((CheckBox)findViewById(R.id.team_forgetpwd_checkbox)).setOnCheckedChangeListener(this);
		TeamKeyBoardManager.delayShowKeyBoard(this, mCode, 500);
	}

	/** The confirm button is the only view listened to. */
	public void onClick(View v) {
		changeMobile();
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked shows the password as plain text; unchecked restores the password variation.
		if(isChecked)
			mPwd.setInputType(InputType.TYPE_CLASS_TEXT);
		else
			mPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Puts the cursor back at the end of the text after the input type changes.
		mPwd.setSelection(mPwd.getText().length());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		// init, which onCreate always calls, creates mProgress, so it exists by the time the
		// screen is destroyed.
		mProgress.dismiss();
		super.onDestroy();
	}

	private void changeMobile() {
		// Only an empty code is caught locally; the password is sent whatever its length.
		String code = mCode.getText().toString();
		// The server answers an empty code with Code_Empty, which has no message of its own.
		if(code.length() == 0) {
			mCode.requestFocus();
			mInfo.setText(R.string.team_forgetpwd_inputcode);
		} else {
			// The password leaves the device as toMd5 applied twice, never as plain text. The
			// inputs go in the order new number, code, hashed password, user id.
			mProgress.show();
			// handle_ChangeMobile reads the user id (a Long) at index 3.
			TNAction.runActionAsync(TeamActionType.ChangeMobile, mMobile, code,
					TeamUtils.toMd5(TeamUtils.toMd5(mPwd.getText().toString())), TeamSettings.getInstance().userId);
		}
	}

	/**
	 * A false result from handleError is taken as success. Any other outcome leaves this screen
	 * open with the dialog hidden.
	 */
	public void respondChangeMobile(TNAction aAction) {
		mProgress.hide();
		if(!TeamHandleError.handleError(aAction, this)) {
			Intent i = new Intent(this, TeamUserInfoAct.class);
			// With CLEAR_TOP and SINGLE_TOP, a TeamUserInfoAct already in the task is reused and
			// the screens above it close. If there is none, a new one starts.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			runActivity(i);
			finish();
		}
	}
}
