/*
 * Decides at start-up whether to open the home screen or the login screen. configView, for
 * createStatus 0 or 2, first registers the client when online and clientToken is not 32
 * characters, and respondRegisterClient then calls login. login schedules the login screen after
 * one second when saved credentials are unusable, opens home directly when both tokens are 32
 * characters, and otherwise starts an "AutoLogin" login whose response opens home or the login
 * screen. Extras from a forwarded intent travel on to the home screen and to the delayed login
 * screen.
 */
package com.zalravia.Team.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TeamSplashAct extends TeamActBase {

	private Timer mTimer;
	private TimerTask mTimerTask;
	private Bundle extraBundle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-action-bar theme is set before super.onCreate so it applies to the layout.
		setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.team_teamsplash);
		
		// Responders are given by method name as strings, so respondLogin and
		// respondRegisterClient must keep these names.
		TNAction.regResponder(TeamActionType.Login,this, "respondLogin");
        TNAction.regResponder(TeamActionType.RegisterClient,this, "respondRegisterClient");

        // The extras of a forwarded intent become extraBundle and are passed on to the next
        // screen. The intent is removed from this intent so it is not read again.
        if (getIntent().hasExtra(Intent.EXTRA_INTENT)) {
			extraBundle = ((Intent) getIntent().getExtras().get(Intent.EXTRA_INTENT)).getExtras();
			getIntent().removeExtra(Intent.EXTRA_INTENT);
		}
        
		// 向微信注册
		WXAPIFactory.createWXAPI(getApplicationContext(), TeamWXManager.APP_ID, true).registerApp(TeamWXManager.APP_ID);
	}

	@Override
	protected void configView() {
		// Only these two createStatus values start the flow; any other leaves the splash shown.
		if (createStatus == 0 || createStatus == 2){
			TeamSettings settings = TeamSettings.getInstance();
			// Offline with a missing token skips registration; login then fails the token check
			// and tries an auto login.
			if (TeamUtils.isNetWork(this) && settings.clientToken.length() != 32){
				TNAction.runActionAsync(TeamActionType.RegisterClient);
			}else{
				login();
			}
		}
	}
	
	private void login(){
		TeamSettings settings = TeamSettings.getInstance();
		// A mobile of 5 characters such as "12345", or a password not exactly 32 characters, goes
		// to the login screen after the delay.
		if (settings.mobile.length() < 6 || settings.password.length() != 32){
			startTimer();
			return;
		}

		// With both tokens present no request is sent: the status is set to 1 and saved before
		// home opens.
		if (settings.clientToken.length() == 32 && settings.accessToken.length() == 32){
			settings.loginStatus = 1;
			settings.savePref(false);
			
			runActivity("TeamHomeAct", extraBundle);
			finish();
		}else{
			// The "AutoLogin" tag is the third input, which respondLogin reads to recognise this
			// request.
			TNAction.runActionAsync(TeamActionType.Login, settings.mobile, settings.password,"AutoLogin");
		}
	}

	public void respondLogin(TNAction aAction){
		// Login responses without that tag at index 2 are ignored here.
		Object autoLogin = aAction.inputs.get(2);
		if (autoLogin.equals("AutoLogin")){
			if (!TeamHandleError.handleError(aAction, this)){
				runActivity("TeamHomeAct", extraBundle);
				finish();
			}else{
				// After an auto login error the login screen opens without extraBundle.
				runActivity("TeamLoginAct", null);
				finish();
			}
		}
	}
	
	public void respondRegisterClient(TNAction aAction){
		// Runs whatever the registration outcome; login checks the tokens again itself.
		login();
	}

	private void startTimer() {
		// An earlier timer is cancelled so at most one delayed switch is pending.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer's thread, so it only posts a message and lets
				// mHandler switch screens.
				mHandler.sendEmptyMessage(1);
			}
		};
		// Runs once, 1000 ms from now.
		mTimer.schedule(mTimerTask, 1000);
	}

	@Override
	protected void onDestroy() {
		// A screen left during the delay opens no login screen.
		if (mTimer != null)
			mTimer.cancel();
		// Also drops a message already posted by the timer but not yet handled.
		mHandler.removeMessages(1);
		super.onDestroy();
	}
	
	/**
	 * Created with the activity, so it handles messages on the thread that built it; any message
	 * opens the login screen and ends the splash.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			runActivity("TeamLoginAct", extraBundle);
			finish();
			super.handleMessage(msg);
		}
	};
}
