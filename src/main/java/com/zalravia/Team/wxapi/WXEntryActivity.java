/*
 * Entry activity that the WX API calls back into. onCreate and onNewIntent hand the incoming
 * intent to IWXAPI.handleIntent, which dispatches to onReq or onResp. A request to show a shared
 * message is checked against the stored login state. Its extInfo JSON is then parsed for a team
 * id, a note id and a type, and the matching task or note view is launched, while other requests
 * open the home screen. Every request and response path ends by finishing this activity.
 */
package com.zalravia.Team.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;

import org.json.JSONObject;

//微信分享打开目标的代码
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
	
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank);
		
		api = WXAPIFactory.createWXAPI(this, TeamWXManager.APP_ID, true);
        api.handleIntent(getIntent(), this);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent in step with the latest delivery when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
    		case 3: // get message from wx
    			Log.i(TAG, "onReq:command get message from wx");
    			runActivity("TeamHomeAct", null);
                finish();
    			break;
    		case 4: // show message from wx
    			Log.i(TAG, "onReq:command get message from wx");
    			// There is no finish here because goToShowMsg finishes on each of its paths.
    			goToShowMsg((ShowMessageFromWX.Req) req);
    			break;
    		default:
    		    Log.i(TAG, "onReq:unkwon");
    		    runActivity("TeamHomeAct", null);
                finish();
    			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
	    Log.i(TAG, "onResp");
	    finish();
	}
	
	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		TeamSettings settings = TeamSettings.getInstance();
	    // Opening a shared item needs a login status of 0 or more, a mobile of at least 6
	    // characters and a password of exactly 32 characters; otherwise the splash screen opens.
	    if(settings.loginStatus >= 0 && settings.mobile.length() >= 6 && settings.password.length() == 32)
		{
    		try{
        		WXMediaMessage wxMsg = showReq.message;		
        		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
        		Log.i(TAG, "extInfo: " + obj.extInfo);
        		JSONObject data = new JSONObject(obj.extInfo);
        		
        		// A missing key falls back to the home screen, and the return still runs the
        		// finally block, so the activity finishes.
        		if(!data.has("noteId") || !data.has("teamId") || !data.has("nType")) {
        		    runActivity("TeamHomeAct", null);
        		    return;
        		}
        		
        		// Values are read as strings and then parsed, so a non-numeric id throws and the
        		// catch below opens the home screen.
        		long teamId = Long.valueOf(TeamJsonUtils.getFromJSON(data, "teamId").toString());
        		long noteId = Long.valueOf(TeamJsonUtils.getFromJSON(data, "noteId").toString());
        		String nType = TeamJsonUtils.getFromJSON(data, "nType").toString();
        		
        		Bundle b = new Bundle();
        		b.putLong("Current_TeamId", teamId);
        		b.putLong("noteId", noteId);
        		
        		settings.loginStatus = 1;
        		// An nType other than "task" or "note" starts nothing, and the activity just
        		// finishes.
        		if(nType.equals("task"))
        		{
        		    runActivity("TeamTaskViewAct", b);
        		}
        		else if(nType.equals("note"))
        		{
        		    runActivity("TeamNoteViewAct", b);
        		}
    		}catch(Exception e) {
    		    e.printStackTrace();
    		    runActivity("TeamHomeAct", null);
    		}
    		finally {
    		    finish();
            }
		}
		else
		{
		    runActivity("TeamSplashAct", null);
			finish();
		}
	}
	
	public void runActivity(String aActName, Bundle aBundle)
	{
        Intent i=new Intent();
        // The intent names the class explicitly, so aActName must be a simple class name in the
        // com.zalravia.Team.Activity package.
        i.setClassName("com.zalravia.Team", "com.zalravia.Team.Activity."+aActName);
        if(aBundle!=null)
        {
            i.putExtras(aBundle);
        }
        this.startActivity(i);
    }
}
