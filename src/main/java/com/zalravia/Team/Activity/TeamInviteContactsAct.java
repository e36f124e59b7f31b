/*
 * Shows a confirmation screen for inviting a set of phone contacts to a team, and sends the
 * invite. onCreate reads the contacts, team id and team name from the launching intent, registers
 * respondInvite for the Invite action, then calls init to list the contacts and fill in the SMS
 * text. configView prefills the inviter name from the cached user, and onClick checks that name
 * and starts the asynchronous Invite action. respondInvite closes the progress dialog, then either
 * navigates away when every invite succeeded or shows a result dialog.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.R;

import java.util.ArrayList;

public class TeamInviteContactsAct extends TeamActBase implements View.OnClickListener
{
    private EditText    mNameEditText;
    private ProgressDialog  mProgress = null;
    private ArrayList<TeamContact>  mContacts;
    private long         teamId;
    private String      mTeamName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_invite_contacts);
        
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
        bar.setDisplayHomeAsUpEnabled(true);
        
        // regist response
        TNAction.regResponder(TeamActionType.Invite, this, "respondInvite");
        
        // The "contacts" extra must be present, because init iterates it without a null check; a
        // missing "teamId" becomes 0.
        mContacts = (ArrayList<TeamContact>)getIntent().getSerializableExtra("contacts");
        teamId = getIntent().getLongExtra("teamId",0);
        mTeamName = getIntent().getStringExtra("teamName");

        init();
    }
    
    private void init()
    {
        mProgress = TeamUiUtils.progressDialog(this,R.string.in_progress);
        
        mNameEditText = (EditText) findViewById(R.id.team_invite_name);
        findViewById(R.id.team_invite_mobile).setVisibility(View.GONE);
        findViewById(R.id.team_invite_nation).setVisibility(View.GONE);
                
        findViewById(R.id.team_invite_invite).setOnClickListener(this);
        
        // get mobiles
        String contacts = "\n";
        // Each entry is added as "name\r\r-\r\rphone" plus a newline, after one leading newline,
        // so the text starts with a blank line and the last newline is cut below; with no contacts
        // only the leading newline is removed, leaving empty text.
        for(TeamContact c : mContacts)
        {
            contacts += c.name + "\r\r-\r\r" + c.phoneNumber + "\n";
        }
        // drop the trailing line break
        contacts = contacts.substring(0, contacts.length()-1);
        ((TextView)findViewById(R.id.team_invate_contacts)).setText(contacts);
        
        // switch the sms content
        ((TextView)findViewById(R.id.team_invite_smscontent)).setText(getString(R.string.invite_sms_content,mTeamName));
    }
    
    @Override
    protected void configView()
    {
        TeamCache.update(this);  // update user data
        
        // When the cached real name equals the mobile number, it counts as no real name set, and
        // the field is left empty so the user types one.
        if (!(TeamCache.user().realName.equals(TeamCache.user().mobile))) {
            mNameEditText.setText(TeamCache.user().realName);
        } else {
            mNameEditText.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.team_invite_invite:
            {
                String name = mNameEditText.getText().toString();
                // Names must have 1 to 10 characters; an 11-character name shows the too-long
                // toast and nothing is sent.
                if (name.length() == 0) {
                    TeamUiUtils.showToast(this, R.string.alert_invite_nameempty);                 
                } else if (name.length() > 10) {
                    TeamUiUtils.showToast(this, R.string.alert_tooLong);
                } else {                    
                    mProgress.show();
                    TNAction.runActionAsync(TeamActionType.Invite, teamId, mContacts,name);
                }
            }
            break;
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
            case android.R.id.home:
                
            finish();
                
            break;
        }
		return true;
    }
    
    @Override
    protected void onDestroy() {
        mProgress.dismiss();
        super.onDestroy();
    }

    public void respondInvite(TNAction aAction)
    {
        // The dialog is hidden before the foreground check, so it does not stay up when the result
        // arrives while another screen is in front.
        mProgress.hide();
        
        if (!(isInFront))
            return;   
        
        if (TeamHandleError.handleError(aAction, this))
            return;
        
        // The member list is reloaded for every result that handleError did not treat as an error,
        // before the failure count is looked at.
        TNAction.runActionAsync(TeamActionType.NetGetMembers, this.teamId);
        
        // success
        ArrayList<TeamContact> contacts = (ArrayList<TeamContact>) aAction.outputs.get(0);
        // Output 0 holds the contacts list and output 2 the failed count; outputs 1 and 2 are both
        // handed to the result dialog.
        int failedCount = (Integer)aAction.outputs.get(2);
        
        // mCurrentTeamId comes from the base class; when it differs from the team invited to, the
        // invite counts as being for a new team.
        boolean isNewTeam = (mCurrentTeamId != teamId);   
        if ( failedCount <= 0 ) {
            TeamUiUtils.showToast(this, R.string.alert_invite_ok);
            // For the current team the existing team-info screen is brought back: CLEAR_TOP
            // removes the activities above it, and SINGLE_TOP reuses that instance instead of
            // creating another.
            if (!isNewTeam) {
                
                Intent i = new Intent();
                i.setClass(this, TeamTeamInfoAct.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                runActivity(i);
            }
            else
                runActivity("TeamHomeAct",null);
            
            finish();
        } 
        else {
            TeamUtilsDialog.showInviteResultDialog(this,
                    isNewTeam,
                    contacts,
                    (Integer) aAction.outputs.get(1),
                    (Integer) aAction.outputs.get(2));
        }
    }


   
}
