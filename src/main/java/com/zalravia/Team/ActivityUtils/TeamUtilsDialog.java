/*
 * Builds and shows the app's alert dialogs. Each public method wires DialogInterface click
 * listeners to actions, then packs the listeners, the context, text resources and an optional
 * custom view into a JSON object with TeamJsonUtils.makeJSON. It hands that object to
 * TeamUiUtils.alertDialog to build the dialog. Button presses run an asynchronous TNAction, start
 * another activity or share through TeamWXManager, usually followed by an optional TNRunner
 * callback. startIntent and startIntentForResult check that an intent resolves before launching
 * it, and setDialogCancelable uses reflection so a confirm button can leave its dialog open.
 */
package com.zalravia.Team.ActivityUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Activity.TeamActBase;
import com.zalravia.Team.Activity.TeamInviteContactsAct;
import com.zalravia.Team.Activity.TeamTeamInfoAct;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNotification;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamUtilsDialog {
	/**
	 * Returns true at once when TeamUtils.isNetWork reports a connection. Otherwise it returns
	 * false after showing either a dialog that offers to open system settings (alert true) or a
	 * toast (alert false), so callers can bail out with a single if.
	 */
	public static boolean alertCheckNetWork(final Context context, boolean alert){
		if(TeamUtils.isNetWork(context))
			return true;
		
		if(alert){
			// check setting
			OnClickListener posBtnClickListener = new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = null;  
					// API levels above 10 use the ACTION_SETTINGS intent; older releases instead
					// target the settings app's component explicitly with a VIEW action.
					if(Build.VERSION.SDK_INT>10 ){
						intent = new Intent(Settings.ACTION_SETTINGS);
                    }else{
                    	intent = new Intent();
                        ComponentName comp = new ComponentName("com.android.settings", 
                                "com.android.settings.Settings");  
                        intent.setComponent(comp);  
                        intent.setAction("android.intent.action.VIEW");  
                    }
					
					context.startActivity(intent);
				}
			};
			
			
			JSONObject jsonData = TeamJsonUtils.makeJSON(
							"CONTEXT",  context,
							"MESSAGE",  R.string.alert_NoNetWork,
							"POS_BTN_CLICK", posBtnClickListener,
		                    "POS_BTN",  R.string.alert_Setting,
		                    "NEG_BTN",  R.string.alert_Cancel
		                    );
		        
			TeamUiUtils.alertDialog(jsonData).show();
		}else {
			TeamUiUtils.showToast(context, R.string.toast_NoNetWork);
		}
		
		return false;
	}
	
	/**
	 * Join and Refuse both send a HandleInvite action with the notification's extra passed through
	 * Integer.valueOf and the word "join" or "refuse", then run the callback. The Ignore button
	 * has no listener, so it only closes the dialog, sends nothing and skips the callback.
	 */
	public static void alertHandleInvite(final Activity act, final TeamNotification noti, final TNAction.TNRunner callback){
		OnClickListener posBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 加入
				TNAction.runActionAsync(TeamActionType.HandleInvite, Integer.valueOf(noti.extra), "join");
				if (callback != null) {
					callback.run();
				}
			}
		};
		
		OnClickListener neuBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 拒绝
				TNAction.runActionAsync(TeamActionType.HandleInvite, Integer.valueOf(noti.extra), "refuse");
				if (callback != null) {
					callback.run();
				}
			}
		};
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT",   act,
				"TITLE",  R.string.alert_Handle_Invite,
				"MESSAGE",   noti.msg,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_Join,
				"NEU_BTN_CLICK", neuBtnClickListener,
				"NEU_BTN", R.string.alert_Refuse,
				"NEG_BTN",  R.string.alert_Ignore
			);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	/**
	 * Inflates the update-info layout and puts the release notes in its text view, which becomes
	 * the dialog body. OK opens the download page in a browser and Cancel only dismisses.
	 */
	public static void alertUpdateSoftware(final Activity act, String updateInfo, String versionName) {
		LayoutInflater layoutInflater=(LayoutInflater)act.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.team_updatesoftware_info, null);
		OnClickListener posBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String DOWNLOAD_URL = "http://www.teamnotes.example/d";
				TeamUiUtils.browserOpenUrl(act, DOWNLOAD_URL);
			}
		};
		
		// With versionName "2.1" and updateInfo "Bug fixes", the text is "V2.1版新特性:", a blank
		// line, "Bug fixes", a blank line, then the localized prompt.
		String msg = "V"+versionName+"版新特性:\n\n" + updateInfo + "\n\n" + act.getString(R.string.alert_updateSoftware_msg);
		TextView textInfo = (TextView) v.findViewById(R.id.team_updatesoftware_info);
		textInfo.setText(msg);
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT",   act,
				"TITLE",  R.string.alert_updateSoftware_title,
				"VIEW", v,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_OK,
				"NEG_BTN",  R.string.alert_Cancel
				// 更新到最新版本
			);
		TeamUiUtils.alertDialog(jsonData).show();

	}

	/**
	 * Uses the same layout and text as alertUpdateSoftware, but both buttons finish the calling
	 * activity and the dialog cannot be dismissed any other way.
	 */
	public static void alertForcedUpdateSoftware(final Activity act, String updateInfo, String versionName) {
		LayoutInflater layoutInflater=(LayoutInflater)act.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.team_updatesoftware_info, null);
		OnClickListener posBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String DOWNLOAD_URL = "http://www.teamnotes.example/d";
				TeamUiUtils.browserOpenUrl(act, DOWNLOAD_URL);
				act.finish();
			}
		};
		OnClickListener negBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				act.finish();
			}
		};
		
		String msg = "V"+versionName+"版新特性:\n\n" + updateInfo + "\n\n" + act.getString(R.string.alert_forcedUpdateSoftware_msg);
		TextView textInfo = (TextView) v.findViewById(R.id.team_updatesoftware_info);
		textInfo.setText(msg);
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT",   act,
				"TITLE",  R.string.alert_updateSoftware_title,
				"VIEW", v,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_OK,
				"NEG_BTN",  R.string.alert_Cancel,
				"NEG_BTN_CLICK", negBtnClickListener
		);
		AlertDialog ad = TeamUiUtils.alertDialog(jsonData);
		// setCancelable(false) is applied before show, so the back key and outside touches do not
		// dismiss the dialog; only its two buttons close it.
		ad.setCancelable(false);
		ad.show();
	}

	public static void alertSelectInvateTarget(final Activity act, final TNAction.TNRunner runner, final String myName, final TeamMember member, final String teamName) {
		OnClickListener posBtnClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// A mobile that fails this pattern opens an SMS composer with the team-name
				// invitation. A matching one becomes the sole TeamContact and goes to
				// TeamInviteContactsAct with the team id (stored under both "teamId" and
				// "Current_TeamId") and the team name.
				if (!TeamUtils.checkRegex("^((13[0-9])|(15[^4,\\D])|(14[57])|(18[^4,\\D]))\\d{8}$", member.mobile)) {
					TeamUiUtils.sendSMSToMobile(act, member.mobile, act.getString(R.string.alert_smsinvite_content, teamName));
				} else {
					ArrayList<TeamContact> contacts = new ArrayList<TeamContact>();
					TeamContact c = new TeamContact();
					c.name = member.userName;
					c.phoneNumber = member.mobile;
					contacts.add(c);
					
					Bundle b = new Bundle();
					b.putSerializable("contacts", contacts);
					b.putLong("teamId", member.teamId);
					b.putLong("Current_TeamId", member.teamId);
					b.putString("teamName", teamName);
					
					Intent i = new Intent(act, TeamInviteContactsAct.class);
					i.putExtras(b);
					act.startActivity(i);
				}
			}
		};
		OnClickListener neuBtnClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = act.getString(R.string.invite_wx_content, myName, teamName, member.mobile);
				String title = act.getString(R.string.invite_wx_title);
				// Passing true selects the chat-session scene, so sendTextReq skips its
				// timeline-support check.
				new TeamWXManager(act).sendTextReq(text, title, true);
			}
		};
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT",   act,
				"MESSAGE",    R.string.invateagain_select_target,
				"POS_BTN_CLICK", posBtnClick,
				"POS_BTN", R.string.invateagain_select_target_sms,
				"NEU_BTN_CLICK", neuBtnClick,
				"NEU_BTN", R.string.invateagain_select_target_wx
				);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	/**
	 * OK runs actionType asynchronously with params passed through unchanged, then runs the
	 * callback; Cancel does nothing. title and msg are forwarded to the JSON exactly as given.
	 */
	public static void alertRunAction(final Activity act, final TNAction.TNRunner callback, final TeamActionType actionType, Object title, Object msg, final Object... params){
		OnClickListener posBtnClickListener = new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TNAction.runActionAsync(actionType, params);
				if(callback != null)
					callback.run();
			}
		};
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT",      act,
	            "MESSAGE",      msg,
	            "POS_BTN_CLICK",posBtnClickListener,
	            "POS_BTN",      R.string.alert_OK,
	            "NEG_BTN",      R.string.alert_Cancel
				);
		
		// The title key is added only when title is non-null, so a null title gives a dialog
		// without a TITLE entry.
		if(title != null){
			TeamJsonUtils.putToJson(jsonData, "TITLE", title);
		}
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	/**
	 * Shows a confirmation dialog whose OK button only runs the callback, when one is given.
	 */
	public static void alertRunner(final Context context, Object str, final TNAction.TNRunner callback){
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(callback != null)
					callback.run();
			}
		};
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT", context,
				"MESSAGE", str,
				"POS_BTN_CLICK", clickListener,
				"POS_BTN", R.string.alert_OK,
				"NEG_BTN", R.string.alert_Cancel
				);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	public static void alertDeleteTeam(final Activity act, final TNAction.TNRunner callback, final long teamId) {
		LayoutInflater layoutInflater=(LayoutInflater)act.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.team_dialog_deleteteam, null);
		
		final TextView code = (TextView) v.findViewById(R.id.team_dialog_verifcode);
		// (int)(Math.random()*10000) lies in 0..9999 and is not zero-padded; a random value of
		// 0.0042 shows "42", so the user must type "42", not "0042".
		code.setText(String.valueOf((int)(Math.random()*10000)));
		Button refresh = (Button) v.findViewById(R.id.team_dialog_refresh);
		final EditText input = (EditText) v.findViewById(R.id.team_dialog_input_verifcode);
		
		// Refresh overwrites the same TextView, and OK reads that view at click time, so only the
		// latest code shown is accepted.
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				code.setText(String.valueOf((int)(Math.random()*10000)));
			}
		});
		
		OnClickListener posBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inCode = input.getText().toString().trim();
				String oldCode = code.getText().toString();
				
				// The input is trimmed but then compared by exact string equality. A match deletes
				// the team and runs the callback; a mismatch shows a toast.
				if (inCode.equals(oldCode)) {
					TNAction.runActionAsync(TeamActionType.DeleteTeam, teamId);
					// close dialog
					setDialogCancelable(dialog, true);
					
					if (callback != null)
						callback.run();
				} else {
					TeamUiUtils.showToast(act, R.string.alert_DeleteTeam_CodeError);
					// block dialog
					setDialogCancelable(dialog, false);
				}
			}
		};
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT",   act,
				"TITLE",  R.string.alert_DeleteTeam,
				"VIEW", v,
				"MESSAGE", R.string.alert_DeleteTeam_Msg,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_OK,
				"NEG_BTN",  R.string.alert_Cancel
			);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	/**
	 * Asks PackageManager for activities that match the intent with MATCH_DEFAULT_ONLY. If there
	 * is at least one, it starts the intent for requestCode; otherwise it shows the msgId alert
	 * instead of attempting a launch that has no handler.
	 */
	public static void startIntentForResult(Activity act, final Intent intent, int msgId, final int requestCode) {
		PackageManager pack = act.getPackageManager();
		List<ResolveInfo> activities = pack.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		if (activities.size() > 0) {
			act.startActivityForResult(intent, requestCode);
		}else{
			TeamUiUtils.alert(act, msgId);
		}
	}
	
	/**
	 * Applies the same resolve check as startIntentForResult, but uses a plain startActivity.
	 */
	public static void startIntent(Activity act, final Intent intent, int msgId) {
		PackageManager pack = act.getPackageManager();
		List<ResolveInfo> activities = pack.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		if (activities.size() > 0) {
			act.startActivity(intent);
		} else {
			TeamUiUtils.alert(act, msgId);
		}
	}
		
//	反射用法打开关闭对话框
	public static void setDialogCancelable(DialogInterface dialog, boolean cancelable){
		// Writes the flag into a private field named mShowing that is declared in the superclass
		// of the dialog's runtime class. If that field is absent or access is refused, the
		// exception is printed and the dialog is left unchanged.
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
			field.setAccessible( true );
			
			field.set(dialog, cancelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The Go button opens this package's market details page through startIntent, so the alert is
	 * shown when nothing handles the market URI.
	 */
	public static void showAppCommentDialog(final Activity act) {
		OnClickListener pbtn_Click = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+act.getPackageName()));
				startIntent(act, intent, R.string.alert_About_CantOpenComment);
				
				// appStartCount is set to 16 and persisted with savePref(false) once the user has
				// chosen to comment.
				TeamSettings.getInstance().appStartCount = 16;
				TeamSettings.getInstance().savePref(false);
			}
		};
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT", act,
				"TITLE",   R.string.alert_Title,
				"MESSAGE", R.string.alert_AppComment_Msg,
				"POS_BTN", R.string.alert_AppComment_Go,
				"POS_BTN_CLICK", pbtn_Click,
				"NEG_BTN", R.string.alert_CommentApp_cancel
				);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	/**
	 * Both buttons share the same web page with the same texts and the logo decoded on each click.
	 * The positive button posts to the timeline (false) and the neutral button to a chat session
	 * (true); there is no negative button.
	 */
	public static void alertShareAppToWx(final Activity act) {
		OnClickListener pbtn_Click = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new TeamWXManager(act).sendWebToWx(
						act.getString(R.string.sharetowx_title),
						act.getString(R.string.sharetowx_url),
						act.getString(R.string.sharetowx_content),
						BitmapFactory.decodeResource(act.getResources(), R.drawable.logo), false);
			}
		};
		
		OnClickListener nbtn_Click = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new TeamWXManager(act).sendWebToWx(
						act.getString(R.string.sharetowx_title),
						act.getString(R.string.sharetowx_url),
						act.getString(R.string.sharetowx_content),
						BitmapFactory.decodeResource(act.getResources(), R.drawable.logo), true);
			}
		};
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT", act,
				"TITLE",   R.string.alert_Title,
				"MESSAGE", R.string.alert_ShareToWx,
				"POS_BTN", R.string.alert_ShareToWx_Timeline,
				"POS_BTN_CLICK", pbtn_Click,
				"NEU_BTN", R.string.alert_ShareToWx_Session,
				"NEU_BTN_CLICK", nbtn_Click
				);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	public static void showInviteResultDialog(final Activity act, final boolean isNewTeam, ArrayList<TeamContact> contacts, int successCount, int faildCount){
		
		OnClickListener posBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isNewTeam) {
					Intent i = new Intent();
					i.setClass(act, TeamTeamInfoAct.class);
					// CLEAR_TOP together with SINGLE_TOP reuses an existing TeamTeamInfoAct in the
					// task and removes activities above it. Current_TeamId is copied from this
					// activity's extras only when present.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Bundle data = act.getIntent().getExtras();
					if(data != null && data.containsKey("Current_TeamId")){
						i.putExtra("Current_TeamId", data.getLong("Current_TeamId"));
					}
					act.startActivity(i);
				} else {
					((TeamActBase)act).runActivity("TeamHomeAct", null);
				}
				// The result screen is finished in both branches, so back navigation does not
				// return to it.
				act.finish();
			}
		};
		String msg = act.getString(R.string.alert_invite_finishcount, successCount);
		msg += act.getString(R.string.alert_invite_failedcount, faildCount);
		// Only contacts whose status is not "success" are listed, each as name, phone and status
		// text separated by two spaces. For example, statuses "success", "invited" and "full" add
		// two lines below the counts.
		for(TeamContact c : contacts){
			if(!c.status.equals("success")){
				msg += "\n" + c.name + "  " + c.phoneNumber + "  " + getStatusString(act, c.status);
			}
		}
		
		JSONObject jsonData = TeamJsonUtils.makeJSON(
				"CONTEXT",	act,
				"TITLE",		R.string.alert_Title,
				"MESSAGE",	msg,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN",	R.string.alert_OK
				);
		TeamUiUtils.alertDialog(jsonData).show();
	}
	
	/**
	 * Maps "invited" and "full" to their localized strings; any other status is returned
	 * unchanged.
	 */
	private static String getStatusString(Context context, String status){
		if(status.equals("invited")) {
    		status = context.getString(R.string.invite_status_invited);
    	} else if(status.equals("full")) {
    		status = context.getString(R.string.invite_status_full);
    	}
		return status;
	}
}
