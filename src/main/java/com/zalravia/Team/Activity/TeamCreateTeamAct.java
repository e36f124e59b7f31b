/*
 * Lets the user name and create a new team, with a six-page swipeable help pager beneath the text
 * field. The button calls createTeam, which trims the name, requires 2 to 20 characters and runs
 * CreateTeam asynchronously behind a progress dialog. respondCreateTeam confirms with a toast,
 * starts a NetGetTeams refresh and opens TeamCreateTeamFinishAct with the new team's id and name
 * before finishing. The dot indicator in pageCtrl follows the pager through onPageSelected.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.R;
import com.zalravia.Team.View.PageController;

import java.util.Vector;

public class TeamCreateTeamAct extends TeamActBase implements OnClickListener, OnPageChangeListener {
	
	private EditText mEditText;
	private ViewPager mViewPager;
	private LinearLayout pageCtrl;
	private Vector<View> views;
	/**
	 * Created in init(); onDestroy dismisses it without a null check, so init must run from
	 * onCreate.
	 */
	private ProgressDialog mProgress = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_edittext);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        TNAction.regResponder(TeamActionType.CreateTeam, this, "respondCreateTeam");
        
        init();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
			finish();
			break;
		}
		// Home finishes the activity and still passes the item on to the base class.
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onDestroy() {
    	mProgress.dismiss();
		super.onDestroy();
	}
    
    private void init() {
    	mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
    	// The scaled density read here sizes the page indicator below.
    	DisplayMetrics metric = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metric);
    	
    	findViewById(R.id.team_edittext_button).setOnClickListener(this);
    	mEditText = (EditText)findViewById(R.id.team_edittext_edittext);
    	mEditText.setHint(R.string.hint_createteam);
    	mViewPager = (ViewPager)findViewById(R.id.team_edittext_pager);
    	pageCtrl = (LinearLayout)findViewById(R.id.team_edittext_pager_ctrl);
    	mViewPager.setOnPageChangeListener(this);
    	
    	// help pages shown in the pager
		addPagers();
		mViewPager.setAdapter(new HelpPagerAdapter());
		// The count of 6 has to match the number of pages addPagers builds, or the dots and pages
		// drift apart.
		PageController.setCount(pageCtrl, 6, metric.scaledDensity, 1);
		PageController.setCurrent(pageCtrl, 0, 1);
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		PageController.setCurrent(pageCtrl, position, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_edittext_button:
			createTeam();
			break;
		}
	}
	
	private void addPagers() {
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new Vector<View>();
		View page;
		TextView info;
		// Builds a fixed six pages, each with its own image and caption chosen by index; the
		// Vector keeps them for the adapter to reuse.
		for(int i=0; i<6; i++){
			page = inflater.inflate(R.layout.team_helppager_item, null);
			info = (TextView)page.findViewById(R.id.team_helppageritem_info);
			if(i==0) {
				((ImageView)page.findViewById(R.id.team_helppageritem_img)).setImageResource(R.drawable.team_help_img1);
				info.setText(R.string.helpimg_info1);
			} else if(i==1) {
				((ImageView)page.findViewById(R.id.team_helppageritem_img)).setImageResource(R.drawable.team_help_img2);
				info.setText(R.string.helpimg_info2);
			} else if(i==2) {
				((ImageView)page.findViewById(R.id.team_helppageritem_img)).setImageResource(R.drawable.team_help_img3);
				info.setText(R.string.helpimg_info3);
			} else if(i==3) {
				((ImageView)page.findViewById(R.id.team_helppageritem_img)).setImageResource(R.drawable.team_help_img4);
				info.setText(R.string.helpimg_info4);
			} else if(i==4) {
				((ImageView)page.findViewById(R.id.team_helppageritem_img)).setImageResource(R.drawable.team_help_img5);
				info.setText(R.string.helpimg_info5);
			} else if(i==5) {
				((ImageView)page.findViewById(R.id.team_helppageritem_img)).setImageResource(R.drawable.team_help_img6);
				info.setText(R.string.helpimg_info6);
			}
			views.add(page);
		}
	}
	
	private void createTeam() {
		String content = mEditText.getText().toString().trim();
		// Length is measured after trimming, in UTF-16 chars: "  A " becomes "A" with length 1 and
		// is rejected, a 20-char name passes and a 21-char name is rejected.
		if(content.length()<2 || content.length()>20) {
			TeamUiUtils.alert(this, R.string.createteam_namewrong);
		} else {
			mProgress.show();
			TNAction.runActionAsync(TeamActionType.CreateTeam, content);
		}
	}
	
	public void respondCreateTeam(TNAction aAction) {
		mProgress.hide();
		if (!TeamHandleError.handleError(aAction, this)) {
			TeamUiUtils.showToast(this, R.string.createteam_ok);
			
			Bundle bundle = new Bundle();
			// The first output is read through its string form as the new team id, so a
			// non-numeric value throws NumberFormatException; the name is the trimmed input that
			// createTeam passed to the action.
			bundle.putLong("teamId", Long.valueOf(aAction.outputs.get(0).toString()));
			bundle.putString("teamName", aAction.inputs.get(0).toString());
			// Refreshes the team list without waiting, since no responder for it is registered
			// here.
			TNAction.runActionAsync(TeamActionType.NetGetTeams);
			
			runActivity("TeamCreateTeamFinishAct", bundle);
			
			finish();
		}
	}
	
	/**
	 * Serves the prebuilt pages; each page view is its own key object, so isViewFromObject
	 * compares identity.
	 */
	private class HelpPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
		@Override 
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removal must happen, because the same view instance is added again in
			// instantiateItem and a view that still has a parent cannot be added a second time.
			container.removeView(views.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
	}
}
