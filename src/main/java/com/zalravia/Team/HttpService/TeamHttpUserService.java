/*
 * Maps user-account action types to handler methods that build a JSON request from the action's
 * inputs, send it through an OpenUrl child action, and finish or fail the parent action from the
 * response's resultCode. The single instance registers every handler with TNAction in its
 * constructor, so registration happens once, on the first getInstance call. Most handlers leave
 * reading the response to TeamHttpServiceUtils.handleResult, while notifications, feedback and
 * avatar uploads are parsed here. Login, password change, logout and push-id updates also write
 * into the shared TeamSettings and save it. The avatar handlers share a local file path derived
 * from the avatar url: getAvatar runs DownloadAvatar as a child when that file is absent, and
 * uploadAvatar moves its temporary file to the path for the url the server returns.
 */
package com.zalravia.Team.HttpService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Adapter.TeamAdapterUtils;
import com.zalravia.Team.Data.TeamFeedback;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamNotification;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.Database.TeamUserDbHelper;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Http.TeamHttpHelper;
import com.zalravia.Team.Http.TeamHttpUtils;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamImageUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.io.File;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class TeamHttpUserService {
    static final private String TAG = "TeamHttpUserService";
    
    /**
     * Volatile is needed for the double-checked locking below, so that another thread never sees a
     * reference to a partly built instance.
     */
    static private volatile TeamHttpUserService singleton = null;
    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from each creating an instance and registering the handlers twice.
     */
    static public TeamHttpUserService getInstance() {
        if (singleton == null) {
            synchronized (TeamHttpUserService.class) {
                if (singleton == null) {
                	singleton = new TeamHttpUserService();
                }
            }
        }
        return singleton;
    }
    
    /**
     * Each string passed here is the name of a handler method below, so renaming a handler means
     * changing its string here as well.
     */
    private TeamHttpUserService() {
    	Log.d(TAG, "TeamHttpUserService()");
    	TNAction.regRunner(TeamActionType.Test, this, "test");
    	TNAction.regRunner(TeamActionType.RegisterClient, this, "registerClient");
    	TNAction.regRunner(TeamActionType.CheckMobile, this, "checkMobile");
    	TNAction.regRunner(TeamActionType.Register, this, "register");
    	TNAction.regRunner(TeamActionType.Login, this, "login");
    	TNAction.regRunner(TeamActionType.ChangePassword, this, "changePassword");
    	TNAction.regRunner(TeamActionType.ChangeMobile, this, "changeMobile");
    	TNAction.regRunner(TeamActionType.NetGetNotifications, this, "getNotification");
    	TNAction.regRunner(TeamActionType.SetUserInfo, this, "setUserInfo");
    	TNAction.regRunner(TeamActionType.Logout, this, "logout");
    	TNAction.regRunner(TeamActionType.UpdatePushId, this, "updatePushId");
    	TNAction.regRunner(TeamActionType.GetSMSCode, this, "getSMSCode");
    	TNAction.regRunner(TeamActionType.ResetPassword, this, "resetPassword");
    	TNAction.regRunner(TeamActionType.NewFeedback, this, "newFeedback");
    	TNAction.regRunner(TeamActionType.GetFeedbacks, this, "getFeedbacks");
    	TNAction.regRunner(TeamActionType.UploadAvatar, this, "uploadAvatar");
    	TNAction.regRunner(TeamActionType.DownloadAvatar, this, "downloadAvatar");
    	TNAction.regRunner(TeamActionType.GetAvatar, this, "getAvatar");
    	TNAction.regRunner(TeamActionType.NetGetAts, this, "netGetAts");
    }
        
    /**
     * Sends the client description from TeamUtils.getClient. The action finishes when resultCode
     * is 20012 or when getErrorCode maps the code to null, and otherwise fails with the mapped
     * error code.
     */
    public void registerClient(TNAction aAction) {
    	JSONObject params = TeamUtils.getClient(TeamSettings.getInstance().appContext);
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "registerClient", params);
    	int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(
    			(JSONObject)aAction.childAction.outputs.get(0), "resultCode").toString());
    	TeamErrorCode errorCode = TeamHttpServiceUtils.getErrorCode(resultCode);
    	if (resultCode == 20012 || errorCode == null)
    		aAction.finished();
    	else
    		aAction.failed(errorCode);
    }
    
    /**
     * Finishes with the response's mobileType value as it is, without checking resultCode first.
     */
    public void checkMobile(TNAction aAction) {
    	String mobile = (String)aAction.inputs.get(0);
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"mobile", mobile);
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "checkMobile", params);
    	JSONObject result = (JSONObject)aAction.childAction.outputs.get(0);
		aAction.finished(TeamJsonUtils.getFromJSON(result, "mobileType"));
    }

    /**
     * The vcode is the MD5 of the mobile number with the password appended, so mobile "123" and
     * password "abc" hash the string "123abc".
     */
    public void register(TNAction aAction) {
    	String mobile = (String)aAction.inputs.get(0);
    	String password = (String)aAction.inputs.get(1);
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"mobile", mobile,
    			"password", password,
    			"vcode", TeamUtils.toMd5(mobile+password));
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "register", params);
    	TeamHttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * The credentials are written to the settings and saved before the request is sent, so they
     * stay stored even when the login itself fails; readPref then reloads the settings before the
     * request is built.
     */
    public void login(TNAction aAction) {
    	TeamSettings settings = TeamSettings.getInstance();
    	settings.mobile = (String)aAction.inputs.get(0);
        settings.password = (String)aAction.inputs.get(1);
        settings.savePref(false);
        settings.readPref();
        
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"mobile", settings.mobile,
    			"password", settings.password);
    	
    	// Push ids are sent only when both are non-empty; if either one is empty, neither is
    	// added.
    	if (settings.pushChannelId.length()!=0 && settings.pushUserId.length()!=0) {
    		TeamJsonUtils.putToJson(params, "pushUserId", settings.pushUserId);
    		TeamJsonUtils.putToJson(params, "pushChannelId", settings.pushChannelId);
    	}
    	
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "login", params);
    	TeamHttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * Sends a request with no parameters. Each array element becomes one TeamNotification whose
     * fields depend on its type, and an element of an unrecognised type is still added with only
     * its type set.
     */
    public void getNotification(TNAction aAction) {
		aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getNotification");
		JSONObject outputs = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(outputs, "resultCode").toString());
		if (resultCode == 0) {
			JSONArray data = (JSONArray)TeamJsonUtils.getFromJSON(outputs, "notifications");
			Vector<TeamNotification> notifications = new Vector<TeamNotification>();
			for (int i = 0; i < data.length(); i++) {
				TeamNotification noti = new TeamNotification();
				noti.type = TeamJsonUtils.getFromJSON(data, i, "type").toString();
				if (noti.type.equals("invite")) {
					noti.extra = TeamJsonUtils.getFromJSON(data, i, "extra").toString();
					noti.msg = TeamJsonUtils.getFromJSON(data, i, "message").toString();
				} else if (noti.type.equals("pushAccessToken")) {
					noti.pushAccessToken = TeamJsonUtils.getFromJSON(data, i, "value").toString();
				} else if (noti.type.equals("androidUpgrade")) {
					// Versions are parsed as floats, so "2.1" becomes 2.1f; a value that is not
					// numeric throws NumberFormatException out of the handler.
					noti.upgradeVersion = Float.valueOf(TeamJsonUtils.getFromJSON(data, i, "version").toString());
					noti.upgradeDesc = TeamJsonUtils.getFromJSON(data, i, "desc").toString();
					noti.upgradeMinVersion = Float.valueOf(TeamJsonUtils.getFromJSON(data, i, "minimumVersion").toString());
				} else if (noti.type.equals("feedback")) {
					noti.feedbackId = Long.valueOf(TeamJsonUtils.getFromJSON(data, i, "feedbackId").toString());
					noti.feedbackContent = TeamJsonUtils.getFromJSON(data, i, "content").toString();
					noti.feedbackCreateTime = Long.valueOf(TeamJsonUtils.getFromJSON(data, i, "createTime").toString());
				}
				notifications.add(noti);
			}
			aAction.finished(notifications);
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
    }
    
	public void setUserInfo(TNAction aAction) {
		String userName = (String) aAction.inputs.get(0);
		JSONObject params = TeamJsonUtils.makeJSON("userName", userName);
		aAction.runChildAction(TeamActionType.OpenUrl, "POST",
				"setUserInfo", params);
		TeamHttpServiceUtils.handleResult(aAction);
    }
	
	public void changePassword(TNAction aAction) {
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"oldPassword", aAction.inputs.get(0),
    			"newPassword", aAction.inputs.get(1));
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "changePassword", params);
    	// The check below relies on handleResult having set aAction.result.
    	TeamHttpServiceUtils.handleResult(aAction);
    	// The new password is stored, so a later silent login does not send the old one.
    	if (aAction.result == TNAction.TNActionResult.Finished) {
    		TeamSettings.getInstance().password = (String) aAction.inputs.get(1);
    		TeamSettings.getInstance().savePref(false);
    	}
    }
    
    public void changeMobile(TNAction aAction) {
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"mobile", aAction.inputs.get(0),
    			"smscode", aAction.inputs.get(1),
    			"oldPassword", aAction.inputs.get(2));
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "changeMobile", params);
    	TeamHttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * Uses a detached runAction rather than a child action, so the server's answer is never read:
     * the access token is cleared and saved, and the action finishes, whatever the request
     * returns.
     */
    public void logout(TNAction aAction) {
    	TNAction.runAction(TeamActionType.OpenUrl, "POST", "logout");
    	TeamSettings settings = TeamSettings.getInstance();
    	settings.accessToken = "";
    	settings.savePref(true);
    	aAction.finished();
    }
    
    public void updatePushId(TNAction aAction) {    	
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"pushChannelId", aAction.inputs.get(0),
    			"pushUserId", aAction.inputs.get(1));
    	
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "updatePushId", params);
    	
    	// The new push ids are saved locally without reading the server result, and the action
    	// finishes once the request has been answered.
    	TeamSettings settings = TeamSettings.getInstance();
    	settings.pushChannelId = aAction.inputs.get(0).toString();
    	settings.pushUserId = aAction.inputs.get(1).toString();
    	settings.savePref(true);
    	aAction.finished();
    }
    
    /**
     * The vtype input is passed to the server unchanged; this handler does not check it.
     */
    public void getSMSCode(TNAction aAction) {
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"mobile", aAction.inputs.get(0),
    			"vtype", aAction.inputs.get(1));
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getSMSCode", params);
    	TeamHttpServiceUtils.handleResult(aAction);
    }  

    public void resetPassword(TNAction aAction) {
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"mobile", aAction.inputs.get(0),
    			"smscode", aAction.inputs.get(1),
    			"newPassword", aAction.inputs.get(2));
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "resetPassword", params);
    	TeamHttpServiceUtils.handleResult(aAction);
    }
    
    public void newFeedback(TNAction aAction) {
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"content", aAction.inputs.get(0));
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "newFeedback", params);
    	TeamHttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * The endpoint is "getFeedback" and the array key is "feedback", both singular, unlike the
     * method name. Each element becomes a TeamFeedback whose id and createTime are parsed as
     * longs.
     */
    public void getFeedbacks(TNAction aAction) {
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"fromTime", aAction.inputs.get(0),
    			"pageSize", aAction.inputs.get(1));
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getFeedback", params);
		JSONObject outputs = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(outputs, "resultCode").toString());
		if (resultCode == 0) {
			JSONArray data = (JSONArray)TeamJsonUtils.getFromJSON(outputs, "feedback");
			Vector<TeamFeedback>feedbacks = new Vector<TeamFeedback>();
			for (int i = 0; i < data.length(); i++) {
				TeamFeedback fb = new TeamFeedback();
				fb.id = Long.valueOf(TeamJsonUtils.getFromJSON(data, i, "feedbackId").toString());
				fb.content = TeamJsonUtils.getFromJSON(data, i, "content").toString();
				fb.createTime = Long.valueOf(TeamJsonUtils.getFromJSON(data, i, "createTime").toString());
				fb.status = TeamJsonUtils.getFromJSON(data, i, "status").toString();
				feedbacks.add(fb);
			}
			aAction.finished(feedbacks);
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
    }
    
    /**
     * Expects five inputs in order: url, width, height, corner radius (all but the url are
     * Integer), and a type string. The result is the image scaled to width by height and given
     * rounded corners.
     */
    public void getAvatar(TNAction aAction) {
    	String url = (String)aAction.inputs.get(0);
    	int width = (Integer)aAction.inputs.get(1);
    	int height = (Integer)aAction.inputs.get(2);
    	int round = (Integer)aAction.inputs.get(3);
    	String type = (String)aAction.inputs.get(4);
    	
    	// A null, empty or default url uses a bundled drawable instead of a file. In this branch
    	// type must be non-null, because equals is called on it, and "team_logo" selects the team
    	// logo.
    	if (url == null || url.length()==0 || TeamAdapterUtils.isDefaultAvatar(url)) {
    		Drawable d;
    		if(type.equals("team_logo"))
    			d = TeamSettings.getInstance().appContext.getResources().getDrawable(R.drawable.teamlogo_default);
    		else
    			d = TeamSettings.getInstance().appContext.getResources().getDrawable(R.drawable.avatar_default);
    		Bitmap avatar = TeamImageUtils.drawableToBitmap(d);
    		Bitmap scaledAvatar = TeamImageUtils.PicZoom(avatar, width, height);
    		Bitmap output = TeamImageUtils.toRoundCorner(scaledAvatar, round);
    		// Both intermediate bitmaps are recycled once output is built, so only output is
    		// handed on.
    		avatar.recycle();
    		scaledAvatar.recycle();
    		aAction.finished(output);
        	return;
    	}
    	
    	String avatarPath = TeamNoteUtils.getAvatarPath(url);
    	File f = new File(avatarPath);
    	
    	// Missing files are downloaded synchronously as a child action before decoding. A failed
    	// download fails this action with the download's code.
    	if (!f.exists()) {
    		aAction.runChildAction(TeamActionType.DownloadAvatar, url);
    	}
    	try {
    		// BitmapFactory.decodeFile returns null when the file cannot be decoded; the later
    		// recycle call on null then throws, and the catch turns that into Sdcard_IOException.
    		Bitmap avatar = BitmapFactory.decodeFile(avatarPath);
    		Bitmap scaledAvatar = TeamImageUtils.PicZoom(avatar, width, height);
    		Bitmap output = TeamImageUtils.toRoundCorner(scaledAvatar, round);
    		avatar.recycle();
    		scaledAvatar.recycle();
    		aAction.finished(output);
    	} catch (Exception e) {
    		e.printStackTrace();
    		aAction.failed(TeamErrorCode.Sdcard_IOException);
    	}
    }
        
    /**
     * Inputs are the temporary image path and the user id, which must be a boxed Long. The request
     * uses the "UPLOAD" method, with the file path as its parameter.
     */
    public void uploadAvatar(TNAction aAction) {
    	String tmpPath = (String)aAction.inputs.get(0);
    	long userId = (Long)aAction.inputs.get(1);
    	
    	JSONObject params = TeamJsonUtils.makeJSON("filePath", tmpPath);
    	aAction.runChildAction(TeamActionType.OpenUrl, "UPLOAD", "uploadAvatar", params);
    	
    	JSONObject outputs = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(outputs, "resultCode").toString());
		
		if (resultCode == 0) {
			String avatarUrl = TeamJsonUtils.getFromJSON(outputs, "avatarUrl").toString();
			
			// Records the new url in the user table, marks the user table as changed, and moves
			// the temporary file to the cache path for that url, so getAvatar finds it without
			// downloading. An exception here is only printed, and the action still finishes.
			try {
				TeamUserDbHelper.setAvatar(userId, avatarUrl);
				TeamDb.addChange(TeamDb.DB_USER_CHANGE);
				
				TeamFileUtils.moveFile(tmpPath, TeamNoteUtils.getAvatarPath(avatarUrl));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			aAction.finished();
		} else {
			aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
		}
    }
    
    /**
     * Downloads the avatar into the path TeamNoteUtils.getAvatarPath derives from the url. An
     * existing file counts as done, so repeated calls do not fetch it again.
     */
    public void downloadAvatar(TNAction aAction) {
    	String url = (String)aAction.inputs.get(0);
    	
    	String path = TeamNoteUtils.getAvatarPath(url);
    	File f = new File(path);
    	
    	if (f.exists()) {
            aAction.finished();
            return;
		}
    	
    	TeamHttpHelper httpHelper = new TeamHttpHelper(TeamSettings.getInstance().appContext);
    	HttpEntity entity = null;
		// Any exception while opening the url fails the action with Net_Unreachable, before any
		// file is written.
		try {
			entity = httpHelper.tryOpenUrl("GET", url, null);
		} catch (Exception e) {
			e.printStackTrace();
			aAction.failed(TeamErrorCode.Net_Unreachable);
			return;
		}
    	
    	JSONObject result = 
    		TeamHttpUtils.readEntityToFile(entity, TeamNoteUtils.getAvatarPath(url));
    	
    	// A null result from readEntityToFile is treated like a connection failure; otherwise the
    	// resultCode it reports decides between finishing and failing.
    	if (result == null) {
    		aAction.failed(TeamErrorCode.Net_Unreachable);
    		return;
    	}
    	
    	int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(result, "resultCode").toString());
        if (resultCode != 0) {
        	aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        } else {
        	aAction.finished();
        }
    }
    
    /**
     * The inputs must be a boxed Long and a boxed Integer; any other boxed type throws
     * ClassCastException at these casts.
     */
    public void netGetAts(TNAction aAction) {
    	long fromTime = (Long)aAction.inputs.get(0);
    	int pageSize = (Integer)aAction.inputs.get(1);
    	JSONObject params = TeamJsonUtils.makeJSON(
    			"fromTime", fromTime,
    			"pageSize", pageSize);
    	aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getAts", params);
    	TeamHttpServiceUtils.handleResult(aAction);    	
    }
    
    // For test
    public void test(TNAction aAction) {
    	// Blocks the running thread for five seconds between two log lines and then finishes. An
    	// interruption is only printed, and the action still finishes.
    	Log.e("info", "run in test:" + aAction.inputs.get(0));
    	try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	Log.e("info", "end test:" + aAction.inputs.get(0));
    	aAction.finished();
    }

}
