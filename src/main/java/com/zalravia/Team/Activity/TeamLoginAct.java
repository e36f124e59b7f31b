/*
 * Drives the landing screen: a five-page swipeable introduction with a dot indicator, plus buttons
 * to register, log in or try the app as a trial user. init wires the buttons, builds the pages in
 * addPagers and hands them to LoginPagerAdapter, and onPageSelected keeps the indicator in step
 * with the pager. configView starts a one-shot timer whose task posts to mHandler, which moves off
 * the logo page after two seconds. The trial button asks for confirmation and runs the shared
 * Login action tagged "TrialUser"; respondLogin opens the home screen only for results carrying
 * that tag.
 */
package com.zalravia.Team.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;
import com.zalravia.Team.View.PageController;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The lint suppression covers mHandler, an anonymous Handler subclass that keeps a reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class TeamLoginAct extends TeamActBase implements View.OnClickListener,ViewPager.OnPageChangeListener
{
    private ProgressDialog  mProgressDialog = null;	
	private Vector<View> views;
	private LinearLayout pageCtrl;
	private ViewPager mViewPager;
	private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_login);
        
        // regist response
        TNAction.regResponder(TeamActionType.Login, this, "respondLogin");
          
        // init activity and ui        
        init();
    }

   private void init()
    {
	    mProgressDialog = TeamUiUtils.progressDialog(this, R.string.login_in);
            
        findViewById(R.id.team_login_loginbtn).setOnClickListener(this);
        findViewById(R.id.team_login_regbtn).setOnClickListener(this);
        findViewById(R.id.team_login_trial).setOnClickListener(this);
        
        
        mViewPager = (ViewPager)findViewById(R.id.team_login_pager);
        pageCtrl = (LinearLayout)findViewById(R.id.team_login_pager_ctrl);
        
        mViewPager.setOnPageChangeListener(this);
        addPagers();
        mViewPager.setAdapter(new LoginPagerAdapter());
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The indicator count of 5 must match the number of pages addPagers builds; scaledDensity
        // is passed through to PageController.
        PageController.setCount(pageCtrl,5,metric.scaledDensity);
        PageController.setCurrent(pageCtrl,0);
        // On screens at or below 160 dpi the indicator is hidden entirely.
        if(metric.densityDpi <= 160)
            pageCtrl.setVisibility(View.GONE);
    }		
    private void addPagers()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        views = new Vector<View>();
        TextView tv = null;
        TextPaint tp = null;
        ImageView iv = null;
        // All five pages are inflated up front and kept in views, so the adapter only attaches and
        // detaches these same instances.
        for(int i=0;i<5;i++)
        {
            View v = inflater.inflate(R.layout.team_login_pageritem,null);
            iv = (ImageView)v.findViewById(R.id.team_loginpageritem_img);                
            tv = (TextView)v.findViewById(R.id.team_loginpageritem_title);
            tp = tv.getPaint();
            tp.setFakeBoldText(true);
            
            // The first page shows only the logo: its title is INVISIBLE, so it still takes up its
            // space, while the info text is GONE. In every branch tv is then reassigned to the
            // info view, so one variable fills both texts.
            if(i==0)
            {
                tv.setVisibility(View.INVISIBLE);
                iv.setImageResource(R.drawable.logo_login);
                tv = (TextView)v.findViewById(R.id.team_loginpageritem_info);
                tv.setVisibility(View.GONE);
            }
            else if(i==1)
            {
                tv.setText(R.string.login_pageitem_title2);
                iv.setImageResource(R.drawable.team_loginpageiteam_img2);
                tv = (TextView)v.findViewById(R.id.team_loginpageritem_info);
                tv.setText(R.string.login_pageitem_info2);
            }
            else if(i==2)
            {
                tv.setText(R.string.login_pageitem_title3);
                iv.setImageResource(R.drawable.team_loginpageiteam_img3);
                tv = (TextView)v.findViewById(R.id.team_loginpageritem_info);
                tv.setText(R.string.login_pageitem_info3);
            }
            else if(i==3)
            {
                tv.setText(R.string.login_pageitem_title1);
                iv.setImageResource(R.drawable.team_loginpageiteam_img1);
                tv = (TextView)v.findViewById(R.id.team_loginpageritem_info);
                tv.setText(R.string.login_pageitem_info1);
            }
            else if(i==4)
            {
                tv.setText(R.string.login_pageitem_title4);
                iv.setImageResource(R.drawable.team_loginpageiteam_img4);
                tv = (TextView)v.findViewById(R.id.team_loginpageritem_info);
                tv.setText(R.string.login_pageitem_info4);
            }                            
            views.add(v);
        }		        
    }	
    @Override
    protected void onDestroy() {
        mProgressDialog.dismiss();
        // Cancelling the timer stops a pending page advance from firing after the activity is
        // gone.
        if (mTimer != null)
            mTimer.cancel();
        super.onDestroy();
    }
   
    @Override
    protected void configView()
    {
        // createStatus is a base-class field; the auto-advance timer is started only when it is 0.
        if(createStatus == 0)
        {
            startTimer();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
        case R.id.team_login_regbtn:
            runActivity("TeamRegInputAct",null);
            break;
        case R.id.team_login_loginbtn:
            runActivity("TeamLoginInputAct",null);
            break; 
        case R.id.team_login_trial:
            // The listener runs only when the user confirms the dialog; without a network
            // connection no login is started and no progress dialog is shown.
            DialogInterface.OnClickListener posBtnClickListener =  
                new DialogInterface.OnClickListener(){                      
                    public void onClick(DialogInterface dialog, int which) {        
                        if (TeamUtilsDialog.alertCheckNetWork(TeamLoginAct.this, true)) {
                            // The third input, "TrialUser", is the tag respondLogin checks to
                            // recognise this request; the password goes through the same double
                            // MD5 hashing as the normal login.
                            TNAction.runActionAsync(TeamActionType.Login, "13300000000", TeamUtils.toMd5(TeamUtils.toMd5("000")), "TrialUser");
                            mProgressDialog.show();
                        }
                    }
            };
            // makeJSON takes alternating keys and values that describe the dialog's context,
            // message, positive and negative buttons.
            JSONObject json = TeamJsonUtils.makeJSON(
                    "CONTEXT",this,
                    "MESSAGE",R.string.alert_triallogin,
                    "POS_BTN_CLICK",posBtnClickListener,
                    "POS_BTN",R.string.alert_OK,
                    "NEG_BTN",R.string.alert_Cancel);
            TeamUiUtils.alertDialog(json).show();
            break;
        }        
    }
    @Override
    public void onPageScrollStateChanged(int arg0){}
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2){}
    @Override
    public void onPageSelected(int position)
    {
        PageController.setCurrent(pageCtrl,position);
    }
    
    /**
     * isViewFromObject compares by identity because instantiateItem returns the page view itself
     * as the key object.
     */
    private class LoginPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount() {
            return views.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
    }

	/**
	 * The handler is created while the activity is constructed, so it handles messages on the main
	 * thread; this lets the timer thread move the pager without touching views off that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
    		// It always jumps to page 1, the first introduction page after the logo, whatever page
    		// is showing.
    		mViewPager.setCurrentItem(1);
    		super.handleMessage(msg);
    	}
	};
		
	/**
	 * Each call replaces mTimer with a new Timer whose single task fires once after 2000 ms; the
	 * handler does not read the message code 1.
	 */
	private void startTimer() {	
		mTimer = new Timer();
        final int WHAT = 1;
        final long DELAY = 2000;
		TimerTask task = new TimerTask()
        {
            public void run ()
            {	
            	mHandler.sendEmptyMessage(WHAT);
            }
        };

        mTimer.schedule(task, DELAY);
    }

    public void respondLogin(TNAction aAction)
    {
        mProgressDialog.hide();
        
        // Login results started by other screens are ignored here, and the size check guards
        // against a result with fewer than three inputs.
        if(aAction.inputs.size() > 2 && aAction.inputs.get(2).equals("TrialUser"))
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
                // The cleared password is written back through savePref.
                TeamSettings.getInstance().savePref(false);
            }
        }
    }	
}
