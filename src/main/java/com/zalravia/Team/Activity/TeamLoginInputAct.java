/*
 * Collects a country code, mobile number and password, and logs the user in. init restores the
 * saved number and country from TeamSettings and focuses the right field. configView shows the
 * country on its button, and onActivityResult replaces it when the country picker returns. login
 * checks the input, prefixes numbers outside code 86 with their code, hashes the password twice
 * and starts the Login action tagged "UserLogin"; respondLogin checks that tag before moving to
 * the home screen.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamKeyBoardManager;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;
import com.zalravia.Team.View.OnKeyBoardShowListener;
import com.zalravia.Team.View.TeamScrollView;

public class TeamLoginInputAct extends TeamActBase implements View.OnClickListener, OnKeyBoardShowListener
{
    private ProgressDialog mProgressDialog = null;
    private EditText    mMobileEditText;
    private EditText    mPasswordEditText;
    private String      mNationCode = null;
    private String      mNationName = null;
    private TeamScrollView mRootScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_logininput);
        
        // set action bar
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
        bar.setDisplayHomeAsUpEnabled(true);
        
        // regist response
        TNAction.regResponder(TeamActionType.Login, this, "respondLogin");
          
        // init activity and ui        
        init();
    }
    
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
            case android.R.id.home:
                
                finish();
                
            break;
        }
    	return super.onOptionsItemSelected(item);
    }
    private void init()
    {
        mProgressDialog = TeamUiUtils.progressDialog(this, R.string.login_in);
        
        findViewById(R.id.team_logininput_loginbtn).setOnClickListener(this);
        findViewById(R.id.team_logininput_forgetpwd).setOnClickListener(this);
        findViewById(R.id.team_logininput_selectnation).setOnClickListener(this);
        mRootScroll = (TeamScrollView)findViewById(R.id.team_logininput_scroll);
        mRootScroll.setOnKeyBoardShowListener(this);
        mMobileEditText = (EditText)findViewById(R.id.team_logininput_mobile);
        mPasswordEditText = (EditText)findViewById(R.id.team_logininput_password);
        
        String mobile = TeamSettings.getInstance().mobile;
        // Saved numbers from other countries carry a "(code)" prefix, and everything up to and
        // including the ")" is stripped, so "(44)12345" shows as "12345".
        if(mobile.indexOf(")")>=0)
        {
            mobile = mobile.substring(mobile.indexOf(")")+1);
        }
        mMobileEditText.setText(mobile);
        // A known number moves focus and the delayed keyboard to the password field; otherwise the
        // keyboard opens on the mobile field, in both cases after 300 ms.
        if(mobile.length() > 0)
        {
            mPasswordEditText.requestFocus();
            TeamKeyBoardManager.delayShowKeyBoard(this,mPasswordEditText,300);
        }
        else
        {
            TeamKeyBoardManager.delayShowKeyBoard(this,mMobileEditText,300);
        }
        
        mNationCode = TeamSettings.getInstance().nationCode;
        mNationName = TeamUiUtils.getNation(this, mNationCode);
    }
    /**
     * The button text uses full-width parentheses, so code 86 gives "（86）" followed by the nation
     * name.
     */
    @Override
    protected void configView()
    {
       ((Button)findViewById(R.id.team_logininput_selectnation)).setText(String.format("（%s）%s",mNationCode,mNationName));
    }
    @Override
    protected void onDestroy() {
        mProgressDialog.dismiss();
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // The picker is started with the button's view id as request code, so the same id picks
        // out its result; a cancelled pick leaves the current country unchanged.
        if(requestCode == R.id.team_logininput_selectnation && resultCode == RESULT_OK) {
            mNationCode = data.getStringExtra("code");
            mNationName = data.getStringExtra("nation");   
            TeamSettings.getInstance().nationCode = mNationCode;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
        case R.id.team_logininput_selectnation:
            runActivityForResult("TeamPhoneAreaCodesAct",null,R.id.team_logininput_selectnation);
            break;
        case R.id.team_logininput_loginbtn:
            login();
            break; 
        case R.id.team_logininput_forgetpwd:
            Bundle b = new Bundle();
            b.putString("type","forgotPassword");
            runActivity("TeamGetSMSCodeAct",b);
            break;
        }        
    }

    @Override
    public void onKeyBoardShow(boolean isShow) {
        if(isShow) {
            final View v = findViewById(R.id.team_logininput_selectnation);
            // The scroll is posted to run after the current work on the UI thread; it scrolls to
            // the country button's bottom edge, which brings the fields below it into view.
            mRootScroll.post(new Runnable(){
                @Override
                public void run() {
                    mRootScroll.scrollTo(0,v.getBottom());
                }});
        }
    }
    private void login()
    {
        String mobile = mMobileEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        // For code 86 the number must have 11 digits and start with 13x, 145, 147, 15x or 18x,
        // where x is any digit but 4; "15412345678" is rejected.
        if(mNationCode.equals("86")) {
            String MOBILE = "^((13[0-9])|(15[^4,\\D])|(14[57])|(18[^4,\\D]))\\d{8}$";
            if(!TeamUtils.checkRegex(MOBILE,mobile)) {
                TeamUiUtils.alert(this, R.string.mobileWrong);
                return;
            }
        } else {
            if(mobile.length() == 0) {
                TeamUiUtils.alert(this, R.string.mobileWrong);
                return;                    
            } 
            // Other countries accept any non-empty number and send it as "(code)number": code 44
            // and "12345" become "(44)12345", the form that init strips again.
            mobile = String.format("(%s)%s",mNationCode,mobile);
        }
        if(password.length() == 0) {
            TeamUiUtils.alert(this, R.string.passwordBlank);
            return;
        }
        // The password is MD5-hashed twice before sending, the same transform the trial login
        // applies.
        password= TeamUtils.toMd5(TeamUtils.toMd5(password));
        if (!TeamUtilsDialog.alertCheckNetWork(this, true))
            return;
        
        mProgressDialog.show();
        TNAction.runActionAsync(TeamActionType.Login,mobile,password,"UserLogin");
    }

    public void respondLogin(TNAction aAction)
    {
        mProgressDialog.hide();
        
        // Only results tagged "UserLogin" by login() are handled, so login results started from
        // other screens pass through untouched.
        if(aAction.inputs.get(2).equals("UserLogin"))
        {
            if (!TeamHandleError.handleError(aAction, this))
            {
                TeamUiUtils.showToast(this, R.string.login_ok);
                runActivity("TeamHomeAct",null,1);
                finish();
           }
            else {
                // error, clear password
                TeamSettings.getInstance().password = "";
                TeamSettings.getInstance().savePref(false);
            }
        }
    }	
}
