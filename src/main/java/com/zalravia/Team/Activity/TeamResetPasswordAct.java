/*
 * Second step of a password reset. The user enters a code and the new password twice. resetPwd
 * checks the fields in a fixed order and shows the first problem inline. When all checks pass, it
 * sends ResetPassword with the mobile number from the launching intent and the double-MD5
 * password. On success a dialog appears whose OK button returns to the login screen.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamKeyBoardManager;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import org.json.JSONObject;

public class TeamResetPasswordAct extends TeamActBase implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private EditText mCode;
	private EditText mNewPwd;
	private EditText mNewPwdAgain;
	private TextView mInfo; 
	/**
	 * Read from the intent extra "mobile" after init; it is only used when the reset request is
	 * sent.
	 */
	private String mPhoneNum;
	private ProgressDialog mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_forgetpwd_steptwo);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
				R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		TNAction.regResponder(TeamActionType.ResetPassword, this, "respondResetPassword");

		init();
		mPhoneNum = getIntent().getStringExtra("mobile");
	}

	private void init() {
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		mCode = (EditText)findViewById(R.id.team_forgetpwd_code);
		mNewPwd = (EditText)findViewById(R.id.team_forgetpwd_newpwd);
		mNewPwdAgain = (EditText)findViewById(R.id.team_forgetpwd_newpwdagain);
		mInfo = (TextView)findViewById(R.id.team_forgetpwd_info);
		findViewById(R.id.team_forgetpwd_resetpwd).setOnClickListener(this);
		((CheckBox)findViewById(R.id.team_forgetpwd_checkbox)).setOnCheckedChangeListener(this);
		// The keyboard opens on the code field after a 500 ms delay.
		TeamKeyBoardManager.delayShowKeyBoard(this, mCode, 500);
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.team_forgetpwd_resetpwd:
			resetPwd();
			break;
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both password fields switch visibility together so they always match.
		if(isChecked) {
			mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT);
			mNewPwdAgain.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mNewPwdAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		// Only the focused field gets its cursor moved to the end after the type change.
		if(mNewPwd.hasFocus())
			mNewPwd.setSelection(mNewPwd.getText().length());
		else if(mNewPwdAgain.hasFocus())
			mNewPwdAgain.setSelection(mNewPwdAgain.getText().length());
	}

	@Override
	protected void configView() {
	}
	
	@Override
	protected void onDestroy() {
		mProgress.dismiss();
		super.onDestroy();
	}
	
	private void resetPwd() {
		String code = mCode.getText().toString();
		String newPwd = mNewPwd.getText().toString();
		String again = mNewPwdAgain.getText().toString();
		// Checks run in order, and the first failure focuses its field and shows its message. For
		// example, code "1234", new "abc" and again "abd" show the mismatch message with focus on
		// the first password field. Length is checked only once both entries match.
		if(code.length() == 0) {
			mCode.requestFocus();
			mInfo.setText(R.string.team_forgetpwd_inputcode);
		} else if(newPwd.length() == 0) {
			mNewPwd.requestFocus();
			mInfo.setText(R.string.alert_changepassword_newpwd_empty);
		} else if(again.length() == 0) {
			mNewPwdAgain.requestFocus();
			mInfo.setText(R.string.alert_changepassword_newagainpwd_empty);
		} else if(!newPwd.equals(again)) {
			mNewPwd.requestFocus();
			mInfo.setText(R.string.alert_changepassword_newpwd_different);
		} else if(newPwd.length() > 20) {
			mNewPwd.requestFocus();
			mInfo.setText(R.string.register_passwordLong);
		} else {
			mProgress.show();
			// The password is hashed twice with MD5 like registration, so the server stores it in
			// the same form.
			TNAction.runActionAsync(TeamActionType.ResetPassword, mPhoneNum, code, TeamUtils.toMd5(TeamUtils.toMd5(newPwd)));
		}
	}
	
	public void respondResetPassword(TNAction aAction) {
		// The progress dialog is hidden for both success and error before the result is handled.
		mProgress.hide();
		if(!TeamHandleError.handleError(aAction, this)) {
			DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(TeamResetPasswordAct.this, TeamLoginInputAct.class);
					// With CLEAR_TOP plus SINGLE_TOP, an existing login screen in the task is
					// reused and the activities above it are removed instead of a new copy being
					// stacked.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					runActivity(i);
					finish();
				}
			};
			// The dialog is described by alternating key/value pairs and has only a positive
			// button.
			JSONObject msg = TeamJsonUtils.makeJSON("CONTEXT", this, "TITLE", R.string.alert_Title, "MESSAGE",
					R.string.alert_ForgetPwd_Succeed, "POS_BTN_CLICK", posBtnClickListener,	"POS_BTN", R.string.alert_OK);		
			TeamUiUtils.alertDialog(msg).show();
		}
	}
}
