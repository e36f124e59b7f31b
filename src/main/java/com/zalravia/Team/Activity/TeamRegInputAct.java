/*
 * Registration screen. The user enters a mobile number and password and picks a nation code from a
 * separate activity. The mobile field is checked when it loses focus: locally against a pattern or
 * a non-empty test, and remotely with an async CheckMobile action that sets a status icon.
 * register validates the input, hashes the password and runs Register. respondRegister then chains
 * a Login with the same inputs, tagged "RegLogin". respondLogin opens the home screen only for
 * that tagged login. The chosen nation code is shared through TeamSettings, so it carries over to
 * later visits.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamKeyBoardManager;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;
import com.zalravia.Team.View.OnKeyBoardShowListener;
import com.zalravia.Team.View.TeamScrollView;

public class TeamRegInputAct extends TeamActBase implements View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, OnKeyBoardShowListener {
	private EditText mMobileEditText;
	private EditText mPasswordEditText;
	private TeamScrollView mRootScroll;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Seeded from TeamSettings in init and replaced by the picker result. Comparing it with "86"
	 * decides which mobile validation and format apply.
	 */
	private String mNationCode = null;
	private String mNationName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_register);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(
						R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		// Responders are registered by method name as a string, matching the public respond*
		// methods below.
		TNAction.regResponder(TeamActionType.CheckMobile, this, "respondCheckMobile");
		TNAction.regResponder(TeamActionType.Register, this, "respondRegister");
		TNAction.regResponder(TeamActionType.Login, this, "respondLogin");

		init();
	}
	
	private void init() {
		// One progress dialog serves both the register and the login phase; it is dismissed in
		// onDestroy.
		mProgressDialog = TeamUiUtils.progressDialog(this, R.string.register_in);
		findViewById(R.id.team_reg_regbtn).setOnClickListener(this);
		mMobileEditText = (EditText)findViewById(R.id.team_reg_mobile);
		mPasswordEditText = (EditText)findViewById(R.id.team_reg_password);
		mRootScroll = (TeamScrollView)findViewById(R.id.team_reg_scroll);
		mRootScroll.setOnKeyBoardShowListener(this);
		findViewById(R.id.team_reg_nationcode).setOnClickListener(this);
		mMobileEditText.setOnFocusChangeListener(this);
		mMobileEditText.requestFocus();
		// The keyboard is shown after a 300 ms delay on the already focused mobile field.
		TeamKeyBoardManager.delayShowKeyBoard(this, mMobileEditText, 300);
		((CheckBox)findViewById(R.id.team_reg_visiblepassword)).setOnCheckedChangeListener(this);
		mNationCode = TeamSettings.getInstance().nationCode;
		mNationName = TeamUiUtils.getNation(this, mNationCode);
	}
	
	@Override
	protected void configView() {
		((Button)findViewById(R.id.team_reg_nationcode)).setText(String.format("（%s）%s", mNationCode, mNationName));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// The request code is the picker button's view id, the same id onClick passes to
		// runActivityForResult. A cancelled pick keeps the previous code and name.
		case R.id.team_reg_nationcode:
			if(resultCode == RESULT_OK) {
				mNationCode = data.getStringExtra("code");
				mNationName = data.getStringExtra("nation");
				// Written back to TeamSettings, so the next init starts from this code.
				TeamSettings.getInstance().nationCode = mNationCode;
			}
			break;
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
			mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		else
			mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Changing the input type can move the cursor, so it is put back at the end of the text.
		mPasswordEditText.setSelection(mPasswordEditText.getText().length());
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.team_reg_nationcode:
			runActivityForResult("TeamPhoneAreaCodesAct", null, R.id.team_reg_nationcode);
			break;
		case R.id.team_reg_regbtn:
			register();
			break;
		}
	}

	public void onKeyBoardShow(boolean isShow) {
		final View v = findViewById(R.id.team_reg_nationcode);
		if(isShow) {
			// Posting defers the scroll until layout has settled, so the view scrolls to the
			// bottom of the nation button and the fields below stay above the keyboard.
			mRootScroll.post(new Runnable() {
				public void run() {
					mRootScroll.scrollTo(0, v.getBottom());
				}
			});
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId()) {
		case R.id.team_reg_mobile:
			// Validation runs only on focus loss; regaining focus resets the icon to the unchecked
			// state.
			if(!hasFocus) {
				String mobile = mMobileEditText.getText().toString();
				if(mNationCode.equals("86")) {
					// The pattern accepts 11 digits starting 13x, 15x or 18x where x is not 4, or
					// 145/147. "13812345678" passes; "15412345678" fails.
					if(!TeamUtils.checkRegex("^((13[0-9])|(15[^4,\\D])|(14[57])|(18[^4,\\D]))\\d{8}$", mobile))
						setCheckMobileOk("failed");
					else {
						// With no network the remote check is skipped and the icon stays
						// unchanged.
						if(TeamUtils.isNetWork(this)) {
							TNAction.runActionAsync(TeamActionType.CheckMobile, mobile);
						}
					}
				} else {
					// Other nation codes only require a non-empty number, with no remote check.
					if(mobile.length() == 0)
						setCheckMobileOk("failed");
				}
			} else {
				setCheckMobileOk("none");
			}
			break;
		}
	}
	
	private void setCheckMobileOk(String type) {
		Log.d(TAG, type);
		// An unknown type string leaves the icon unchanged.
		if(type.equals("failed")) {
			((ImageView)findViewById(R.id.team_reg_checkmobile)).setImageResource(R.drawable.failed16);
		} else if(type.equals("ok")) {
			((ImageView)findViewById(R.id.team_reg_checkmobile)).setImageResource(R.drawable.good16);
		} else if(type.equals("none")) {
			((ImageView)findViewById(R.id.team_reg_checkmobile)).setImageResource(R.drawable.notcheck16);
		}
	}
	
	private void register() {
		String mobile = mMobileEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		if(mNationCode.equals("86")) {
			if(!TeamUtils.checkRegex("^((13[0-9])|(15[^4,\\D])|(14[57])|(18[^4,\\D]))\\d{8}$", mobile)) {
				TeamUiUtils.alert(this, R.string.mobileWrong);
				return;
			}
		} else {
			if(mobile.length() == 0) {
				TeamUiUtils.alert(this, R.string.mobileWrong);
				return;
			}
			// Numbers outside "86" are sent with the code prefixed: code "1" and "5551234" become
			// "(1)5551234". Numbers for "86" are sent bare.
			mobile = String.format("(%s)%s", mNationCode, mobile);
		}
		
		if(password.length() == 0) {
			TeamUiUtils.alert(this, R.string.passwordBlank);
		} else if(password.length() > 20) {
			TeamUiUtils.alert(this, R.string.register_passwordLong);
		} else {
			// The password is MD5-hashed twice. This hashed value becomes Register input 1 and is
			// reused for the chained login.
			password = TeamUtils.toMd5(TeamUtils.toMd5(password));
			// The request is sent only when this network check returns true.
			if(TeamUtilsDialog.alertCheckNetWork(this, true)) {
				mProgressDialog.show();
				TNAction.runActionAsync(TeamActionType.Register, mobile, password);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		mProgressDialog.dismiss();
		super.onDestroy();
	}
	
	public void respondCheckMobile(TNAction aAction) {
		// Results that arrive while the screen is not in front are ignored, leaving the icon as it
		// was.
		if(!isInFront) return;
		if(!TeamHandleError.handleError(aAction, this)) {
			// "registered" means the number is taken and shows the failed icon, "unregistered"
			// shows the ok icon, and any other status shows an error toast.
			String status = (String) aAction.outputs.get(0);
			if(status.equals("registered")) {
				setCheckMobileOk("failed"); // mobile exists
			} else if(status.equals("unregistered")) {
				setCheckMobileOk("ok");
			} else {
				TeamUiUtils.showToast(this, R.string.alert_error);
			}
		}
	}

	public void respondRegister(TNAction aAction) {
		if(!TeamHandleError.handleError(aAction, this)) {
			TeamUiUtils.showToast(this, R.string.register_ok);
			mProgressDialog.setMessage(getString(R.string.login_in));
			// Logs in with the formatted mobile and hashed password from the Register inputs. The
			// "RegLogin" tag lets respondLogin tell this login apart; the dialog stays up with the
			// login text.
			TNAction.runActionAsync(TeamActionType.Login, aAction.inputs.get(0), aAction.inputs.get(1), "RegLogin");
		} else {
			mProgressDialog.hide();
		}
	}
	
	public void respondLogin(TNAction aAction) {
		mProgressDialog.hide();
		// The dialog is hidden first, so it closes even for a Login response that lacks the
		// "RegLogin" tag and is otherwise ignored.
		if(!aAction.inputs.get(2).equals("RegLogin")) return;

		if(!TeamHandleError.handleError(aAction, this)) {
			TeamUiUtils.showToast(this, R.string.login_ok);
			runActivity("TeamHomeAct", null, 1);
			// Finishing removes this screen, so Back from home does not return to registration.
			finish();
		}
	}
}
