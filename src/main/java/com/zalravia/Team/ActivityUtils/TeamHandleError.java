/*
 * Turns a failed action into feedback for the user: a static table maps each error code to a
 * string resource, and handleError picks the message and then chooses one response. The choices
 * are returning to the login screen, returning to the home screen, a blocking alert, or a long
 * toast. The login path clears the password and login status in the shared settings singleton,
 * then finishes every activity that the singleton lists.
 */
package com.zalravia.Team.ActivityUtils;

import android.app.Activity;
import android.content.Intent;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Activity.TeamActBase;
import com.zalravia.Team.Activity.TeamHomeAct;
import com.zalravia.Team.Activity.TeamLoginInputAct;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;

import java.util.Hashtable;

public class TeamHandleError {
	/**
	 * Filled once when the class loads. Codes not listed here still get a message, because
	 * handleError falls back to the enum's own name.
	 */
	private static Hashtable<TeamErrorCode, Integer> errorMsgMap = new Hashtable<TeamErrorCode, Integer>();
	
	static {
		//网络相关
		errorMsgMap.put(TeamErrorCode.Net_Unreachable, R.string.errorMsg_Net_Unreachable);
		errorMsgMap.put(TeamErrorCode.Net_Timeout, R.string.errorMsg_Net_Timeout);
		errorMsgMap.put(TeamErrorCode.Net_UnknownError, R.string.errorMsg_Net_UnknownError);
		//注册相关
		errorMsgMap.put(TeamErrorCode.Regist_MobileRegisted, R.string.errorMsg_Regist_MobileRegisted);
		//登录
		errorMsgMap.put(TeamErrorCode.Login_NotRegist, R.string.errorMsg_Login_NotRegist);
		errorMsgMap.put(TeamErrorCode.Login_PasswordWrong, R.string.errorMsg_Login_PasswordWrong);
		//创建团队
		errorMsgMap.put(TeamErrorCode.CreateTeam_Maximum, R.string.errorMsg_CreateTeam_Maximum);
		//handleInvite
		errorMsgMap.put(TeamErrorCode.handleInvite_NotBeenInvited, R.string.errorMsg_handleInvite_NotBeenInvited);
		//删除团队成员
		errorMsgMap.put(TeamErrorCode.Remove_CannotRemoveOwner, R.string.errorMsg_Remove_CannotRemoveOwner);
		errorMsgMap.put(TeamErrorCode.Remove_MobileUserNotExist, R.string.errorMsg_Remove_MobileUserNotExist);
		//邀请团队成员
		errorMsgMap.put(TeamErrorCode.Invite_TeamMemberIsFull, R.string.errorMsg_Invite_TeamMemberIsFull);
		//其他错误
		errorMsgMap.put(TeamErrorCode.Sdcard_NoSpace, R.string.errorMsg_Sdcard_NoSpace);
		errorMsgMap.put(TeamErrorCode.Cloud_SaveFaild, R.string.errorMsg_Cloud_SaveFaild);
		errorMsgMap.put(TeamErrorCode.UploadFile_FileMissing, R.string.errorMsg_UploadFile_FileMissing);
		errorMsgMap.put(TeamErrorCode.UserNotInTeam, R.string.errorMsg_UserNotInTeam);
		errorMsgMap.put(TeamErrorCode.UploadFile_FileTooLong, R.string.errorMsg_UploadFile_FileTooLong);
		errorMsgMap.put(TeamErrorCode.Sdcard_IOException, R.string.errorMsg_Sdcard_IOException);
		errorMsgMap.put(TeamErrorCode.UploadNote_TooLong, R.string.errorMsg_UploadNote_TooLong);
		errorMsgMap.put(TeamErrorCode.UploadNote_TitleEmpty, R.string.errorMsg_UploadNote_TitleEmpty);
		errorMsgMap.put(TeamErrorCode.UploadNote_IDNotExist, R.string.errorMsg_UploadNote_IDNotExist);
		errorMsgMap.put(TeamErrorCode.UploadNote_ContentParseFaild, R.string.errorMsg_UploadNote_ContentParseFaild);
		errorMsgMap.put(TeamErrorCode.NoteLocked, R.string.errorMsg_NoteLocked);
		errorMsgMap.put(TeamErrorCode.NoteNotExist, R.string.errorMsg_NoteNotExist);
		errorMsgMap.put(TeamErrorCode.Member_hasBeenInvited, R.string.errorMsg_Member_hasBeenInvited);
		//修改密码
		errorMsgMap.put(TeamErrorCode.ChangePassword_OldPasswordWrong, R.string.errorMsg_ChangePassword_OldPasswordWrong);
		//发送验证码
		errorMsgMap.put(TeamErrorCode.PhoneNotRegist, R.string.errorMsg_GetSMSCode_PhoneNotRegist);
		errorMsgMap.put(TeamErrorCode.GetSMSCode_TooOften, R.string.errorMsg_GetSMSCode_TooOften);
		errorMsgMap.put(TeamErrorCode.Code_Error, R.string.errorMsg_CodeError);
		errorMsgMap.put(TeamErrorCode.Code_Invalid, R.string.errorMsg_CodeInvalid);
		//任务相关
		errorMsgMap.put(TeamErrorCode.TaskNotExist, R.string.errorMsg_TaskNotExist);
		// TaskMemberError has no text of its own and shows the same text as TaskNotExist.
		errorMsgMap.put(TeamErrorCode.TaskMemberError, R.string.errorMsg_TaskNotExist);
		errorMsgMap.put(TeamErrorCode.UserNotInTaskMember, R.string.errorMsg_UserNotInTaskMember);
		errorMsgMap.put(TeamErrorCode.UserNotAdmin_OfAdd, R.string.errorMsg_UserNotAdmin_OfAdd);
		errorMsgMap.put(TeamErrorCode.UserNotAdmin_OfDel, R.string.errorMsg_UserNotAdmin_OfDel);
		errorMsgMap.put(TeamErrorCode.TargetNotInTeam, R.string.errorMsg_TargetNotInTeam);
		errorMsgMap.put(TeamErrorCode.TargetNotAdnmin, R.string.errorMsg_TargetNotAdnmin);
		errorMsgMap.put(TeamErrorCode.TeamNotExist, R.string.errorMsg_TeamNotExist);
		//修改手机号
		errorMsgMap.put(TeamErrorCode.ChangeMobile_MobileRegisted, R.string.errorMsg_ChangeMobile_MobileRegisted);
		errorMsgMap.put(TeamErrorCode.ChangeMobile_OldPasswordWrong, R.string.errorMsg_ChangeMobile_OldPasswordWrong);
		errorMsgMap.put(TeamErrorCode.CopyNoteAtt_MaxCount, R.string.errorMsg_CopyNoteAtt_MaxCount);
		errorMsgMap.put(TeamErrorCode.GetTask_NoPriv, R.string.errorMsg_GetTask_NoPriv);
	}
	
	/**
	 * Codes that get a dialog instead of a toast. TeamNotExist and UserNotInTeam are listed here,
	 * but handleError checks handleErrorBackToHome first, so those two always end in a toast.
	 */
	private static boolean isAlert(TeamErrorCode errorCode){
		if(errorCode == TeamErrorCode.ChangePassword_OldPasswordWrong || errorCode == TeamErrorCode.PhoneNotRegist
				|| errorCode == TeamErrorCode.GetSMSCode_TooOften || errorCode == TeamErrorCode.Code_Error ||
				errorCode == TeamErrorCode.Code_Invalid || errorCode == TeamErrorCode.UserNotInTeam || 
				errorCode == TeamErrorCode.UserNotAdmin_OfAdd || errorCode == TeamErrorCode.UserNotAdmin_OfDel ||
				errorCode == TeamErrorCode.TeamNotExist || errorCode == TeamErrorCode.CopyNoteAtt_MaxCount){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the caller should stop (Failed or Cancelled), and false only for Finished,
	 * so the caller can go on and use the result.
	 */
	public static boolean handleError(TNAction aAction, Activity act){
		boolean isHandled = true;
		if (aAction.result == TNAction.TNActionResult.Failed) {
			// Precondition: a Failed action must carry a TeamErrorCode as its first output, or
			// this cast throws.
			TeamErrorCode errorCode = (TeamErrorCode)aAction.outputs.get(0);
			Integer msgId = errorMsgMap.get(errorCode);
			// For example, a code missing from the table is shown by its toString name inside the
			// alert_action_failed text.
			String msg = errorCode.toString();
			if (msgId != null)
				msg = act.getString(msgId);
			
			// The navigation checks come first because they have side effects (starting
			// activities, clearing settings). The first branch that returns true wins, so at most
			// one response is shown.
			if(handleErrorBackToLogin(act, errorCode)){
				TeamUiUtils.showLongToast(act, act.getString(R.string.alert_action_failed, msg));
			}
			else if(handleErrorBackToHome(act, errorCode)){
				TeamUiUtils.showLongToast(act, act.getString(R.string.alert_action_failed, msg)); 
			}
			else if(isAlert(errorCode)){
				TeamUiUtils.alert(act, msg); 
			}
			else {
				TeamUiUtils.showLongToast(act, act.getString(R.string.alert_action_failed, msg)); 
			}
		}
		else if (aAction.result == TNAction.TNActionResult.Finished) {
			// Cancelled falls through silently and keeps isHandled true, so nothing is shown.
			isHandled = false;
		}
		else if (aAction.result == TNAction.TNActionResult.Cancelled) {
		}
		return isHandled;
	}
	
	/**
	 * 回到登陆界面
	 * @param context
	 * @param errorCode
	 */
	private static boolean handleErrorBackToLogin(final Activity context, TeamErrorCode errorCode){ 
		boolean isAct = false;
	
		// Only a wrong password sends the user back to login.
		if(errorCode == TeamErrorCode.Login_PasswordWrong){
			TeamSettings st = TeamSettings.getInstance();
			// The guard makes the reset run once: after the first failure loginStatus is -1, so a
			// second Login_PasswordWrong returns false and ends in the plain toast instead.
			if (st.loginStatus >= 0) {
				// The password is cleared and the status saved before navigating, so a restart
				// does not log in again with the bad password.
				st.password = "";
				st.loginStatus = -1;
				st.savePref(false);
				
			Intent i = new Intent(context, TeamLoginInputAct.class);
			context.startActivity(i);
			
				// Finishes each activity listed in the settings after the login screen is started,
				// so back does not return to a logged-in screen.
				for (TeamActBase act : st.acts) {
					act.finish();
				}
				isAct = true;
			}
		}
		return isAct;
	}
	
	/**
	 * 回到主界面
	 * @param context
	 * @param errorCode
	 */
	private static boolean handleErrorBackToHome(final Activity context, TeamErrorCode errorCode){ 
		boolean isAct = false;
		if(errorCode == TeamErrorCode.TeamNotExist || errorCode == TeamErrorCode.UserNotInTeam
				|| errorCode == TeamErrorCode.GetTask_NoPriv){
			Intent i = new Intent(context, TeamHomeAct.class);
			// CLEAR_TOP removes any activities above an existing home screen in the task. The
			// current activity is also finished explicitly on the next lines.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			context.startActivity(i);
			context.finish();
			// Returning true stops handleError from also raising the isAlert dialog for
			// TeamNotExist or UserNotInTeam.
			isAct = true;
		}
		return isAct;
	}
}
