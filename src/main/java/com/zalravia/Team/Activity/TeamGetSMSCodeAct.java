/*
 * Lets the user enter a mobile number and request an SMS code, either to reset a password or to
 * change the mobile number, depending on the "type" extra. onCreate registers respondGetSMSCode
 * for GetSMSCode. getCode then checks the number, shows the progress dialog and starts the action
 * asynchronously, passing the number and the type as inputs. respondGetSMSCode hides the dialog
 * and, on success, reads those two inputs back to choose the next screen and pass the number on.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamKeyBoardManager;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

public class TeamGetSMSCodeAct extends TeamActBase implements View.OnClickListener{
	private EditText mMobile;

	private ProgressDialog mProgress = null;
	/**
	 * respondGetSMSCode acts on "changeMobile" or "forgotPassword". Any other value still sends
	 * the request but opens no next screen.
	 */
	private String mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.team_forgetpwd_stepone);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The responder is named by a string, so that string must match the respondGetSMSCode
		// method name.
		TNAction.regResponder(TeamActionType.GetSMSCode, this, "respondGetSMSCode");
		mType = getIntent().getStringExtra("type");
		init();
	}
	
	private void init() {
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		
		mMobile = (EditText) findViewById(R.id.team_forgetpwd_mobile);
		
		findViewById(R.id.team_forgetpwd_getcode).setOnClickListener(this);
		TeamKeyBoardManager.delayShowKeyBoard(this, mMobile, 500);
		// Only the change-mobile flow swaps the hint and the info text; every other type keeps the
		// layout's own text.
		if (mType.equals("changeMobile")) {
			mMobile.setHint(R.string.input_newmobile);
			((TextView) findViewById(R.id.team_forgetpwd_info)).setText(R.string.team_getsmscode_info_changemobile);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_forgetpwd_getcode:
			getCode();
			
			break;

		default:
			break;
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
	
	protected void configView(){}

	private void getCode() {
		String phoneNum = mMobile.getText().toString();
		
		// Accepts exactly 11 digits: 13 plus any digit, 14 plus 5 or 7, or 15 or 18 plus any digit
		// but 4, then eight more digits. For example, 13812345678 passes and 15412345678 fails.
		if (TeamUtils.checkRegex("^((13[0-9])|(15[^4,\\D])|(14[57])|(18[^4,\\D]))\\d{8}$", phoneNum)) {
			mProgress.show();
			TNAction.runActionAsync(TeamActionType.GetSMSCode, phoneNum, mType);
		} else {
			TeamUiUtils.alert(this, R.string.alert_ForgetPwd_MobileWrong);
		}
	}
	
	public void respondGetSMSCode(TNAction aAction) {
		// hide keeps the same dialog for another attempt; onDestroy dismisses it.
		mProgress.hide();
		
		// Only a false return from handleError takes the success path.
		if(!TeamHandleError.handleError(aAction, this)){
			TeamUiUtils.showToast(this, R.string.alert_GetSMSCode_OK);
			Bundle b = new Bundle();
			// inputs holds the arguments passed to runActionAsync in getCode: index 0 is the
			// number and index 1 is the type.
			b.putString("mobile", aAction.inputs.get(0).toString());
			if (aAction.inputs.get(1).equals("changeMobile")) {
				runActivity("TeamChangeMobileAct", b);
			} else if (aAction.inputs.get(1).equals("forgotPassword")) {
				runActivity("TeamResetPasswordAct", b);
			}
		}
	}

}
