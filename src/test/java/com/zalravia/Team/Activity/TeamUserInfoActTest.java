/*
 * Tests the user-info activity under Robolectric by logging in, opening the activity, tapping rows
 * of its expandable list and then working the dialogs or follow-up activities that open. After
 * each step the tests check toasts, dialog text, list rows, the cached user and `TeamSettings`.
 * Every test logs in before `open()`, and `ok` waits for queued actions so that their results are
 * in place before any assertion. The helpers at the top find views and dialogs, so each test reads
 * as a sequence of user steps.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamPreferenceChild;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class TeamUserInfoActTest extends TeamTestCase {

	private static ExpandableListView list(Activity act) {
		return (ExpandableListView) act.findViewById(R.id.team_userinfo_list);
	}

	private static TeamUserInfoAct open() {
		return Robolectric.buildActivity(TeamUserInfoAct.class).setup().get();
	}

	/**
	 * Reads the child at `row` of group 0. Row 0 holds the user's name and row 1 the mobile, as
	 * the tests below check.
	 */
	private static String rowContent(Activity act, int row) {
		return ((TeamPreferenceChild) list(act).getExpandableListAdapter().getChild(0, row)).content;
	}

	/**
	 * Returns whatever dialog `ShadowAlertDialog` saw last, so if the tap opens no dialog this may
	 * be an earlier one or null.
	 */
	private static AlertDialog tapRow(Activity act, int titleId) {
		tapChild(list(act), act.getString(titleId));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The wait after the click lets asynchronous actions finish their toasts and cache updates
	 * before the caller asserts.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForActions();
	}

	/**
	 * There are two overloads because views in a dialog are not in the activity's view tree, so
	 * each one searches its own container.
	 */
	private static void text(Activity act, int id, String value) {
		((EditText) act.findViewById(id)).setText(value);
	}

	private static void text(AlertDialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	@Test
	public void nameIsCheckedThenChanged() {
		loginNewUser("pw1234");
		TeamUserInfoAct act = open();
		AlertDialog dialog = tapRow(act, R.string.userinfo_username);
		text(dialog, R.id.teamdialog_edittext, "A");
		ok(dialog);
		// A one-letter name is rejected with a toast and the dialog stays open, so the same dialog
		// is edited and confirmed again.
		assertEquals(act.getString(R.string.changename_nameblack), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		text(dialog, R.id.teamdialog_edittext, "Alice Wong");
		ok(dialog);
		assertEquals(act.getString(R.string.changename_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("Alice Wong", rowContent(act, 0));
		// The new name must reach both the visible row 0 and the cached user record.
		assertEquals("Alice Wong", TeamCacheUtils.getUser(TeamSettings.getInstance().userId).realName);
	}

	@Test
	public void passwordIsCheckedThenChanged() {
		String mobile = loginNewUser("pw1234");
		TeamUserInfoAct act = open();
		AlertDialog dialog = tapRow(act, R.string.userinfo_password);
		text(dialog, R.id.team_dialog_changepassword_old, "wrong1");
		text(dialog, R.id.team_dialog_changepassword_new, "new123");
		text(dialog, R.id.team_dialog_changepassword_newagain, "new124");
		ok(dialog);
		// A mismatch between the two new-password fields is reported in the dialog's own info
		// line.
		assertEquals(act.getString(R.string.alert_changepassword_newpwd_different),
				((TextView) dialog.findViewById(R.id.team_dialog_changepassword_info)).getText().toString());
		text(dialog, R.id.team_dialog_changepassword_newagain, "new123");
		ok(dialog);
		// Once the new values match, the wrong old password is reported in an alert.
		assertEquals(act.getString(R.string.errorMsg_ChangePassword_OldPasswordWrong), alertShown());

		// The dialog is reopened for the try with the correct old password.
		dialog = tapRow(act, R.string.userinfo_password);
		text(dialog, R.id.team_dialog_changepassword_old, "pw1234");
		text(dialog, R.id.team_dialog_changepassword_new, "new123");
		text(dialog, R.id.team_dialog_changepassword_newagain, "new123");
		ok(dialog);
		assertEquals(act.getString(R.string.changepassword_ok), ShadowToast.getTextOfLatestToast());
		// A fresh login with the new hash proves that the server stored the change.
		assertEquals(TNAction.TNActionResult.Finished, TNAction.runAction(TeamActionType.Login, mobile, hash("new123"), "UserLogin").result);
	}

	/**
	 * Writes an 8×8 JPEG at quality 90 and creates any missing parent folders, so the crop and
	 * upload steps get a real file.
	 */
	private static File image(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/**
	 * Clicks the edit-avatar view, picks an item from the chooser (0 opens the camera and 1 opens
	 * the gallery in the test below) and returns the activity that was started for a result.
	 */
	private static IntentForResult chooseAvatarSource(TeamUserInfoAct act, int item) {
		act.findViewById(R.id.team_userinfo_editavatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(act).getNextStartedActivityForResult();
	}

	@Test
	public void avatarIsTakenOrPickedThenCroppedAndUploaded() throws Exception {
		loginNewUser("pw1234");
		long me = TeamSettings.getInstance().userId;
		TeamUserInfoAct act = open();
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		// The shadow package manager resolves nothing by default, so the camera, gallery and each
		// crop intent get a `ResolveInfo` registered for them.
		pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), new ResolveInfo());
		String crop = "com.android.camera.action.CROP";

		// A picked photo goes to the crop screen as it is.
		Uri picked = Uri.fromFile(image(new File(act.getCacheDir(), "picked.jpg")));
		pm.addResolveInfoForIntent(new Intent(crop).setDataAndType(picked, "image/*"), new ResolveInfo());
		IntentForResult pick = chooseAvatarSource(act, 1);
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The crop screen gets the picked uri unchanged.
		assertEquals(picked, shadowOf(act).getNextStartedActivityForResult().intent.getData());

		// A camera shot is cropped, uploaded and becomes the avatar; the shot is deleted. (Robolectric
		// has no media provider to turn the file uri into a content uri, as Android does below 30.)
		act.getApplicationInfo().targetSdkVersion = 30;
		IntentForResult shot = chooseAvatarSource(act, 0);
		// The camera intent carries the file uri it should write to, and the test writes the image
		// there itself.
		Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		pm.addResolveInfoForIntent(new Intent(crop).setDataAndType(photo, "image/*"), new ResolveInfo());
		image(new File(photo.getPath()));
		// The result comes back with no data, so the activity must rely on the output uri it
		// chose.
		shadowOf(act).receiveResult(shot.intent, Activity.RESULT_OK, null);
		IntentForResult cropped = shadowOf(act).getNextStartedActivityForResult();
		image(new File(((Uri) cropped.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(act).receiveResult(cropped.intent, Activity.RESULT_OK, null);
		// After the upload, the avatar url points at the test server, the file is saved under
		// `getAvatarPath` and the camera shot has been removed.
		waitForActions();
		String url = TeamCacheUtils.getUser(me).avatarUrl;
		assertTrue(url, url.startsWith(server.baseUrl()));
		assertTrue(new File(TeamNoteUtils.getAvatarPath(url)).exists());
		assertFalse(new File(photo.getPath()).exists());
	}

	@Test
	public void mobileIsChangedWithTheCodeSentToIt() {
		loginNewUser("pw1234");
		TeamUserInfoAct act = open();
		tapChild(list(act), act.getString(R.string.userinfo_mobile));
		// `startNext` takes the activity that `act` just launched.
		TeamGetSMSCodeAct getCode = startNext(act, TeamGetSMSCodeAct.class);
		String mobile = newMobile();
		text(getCode, R.id.team_forgetpwd_mobile, mobile);
		getCode.findViewById(R.id.team_forgetpwd_getcode).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.alert_GetSMSCode_OK), ShadowToast.getTextOfLatestToast());
		TeamChangeMobileAct change = startNext(getCode, TeamChangeMobileAct.class);

		// Pressing reset with no code shows the input-code hint, and the latest toast is still the
		// earlier code-sent one.
		change.findViewById(R.id.team_forgetpwd_resetpwd).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.team_forgetpwd_inputcode),
				((TextView) change.findViewById(R.id.team_forgetpwd_info)).getText().toString());
		assertEquals(act.getString(R.string.alert_GetSMSCode_OK), ShadowToast.getTextOfLatestToast());
		// The real code is read from the server. The newpwd field holds the account password, and
		// "wrong1" is rejected with a wrapped failure toast.
		text(change, R.id.team_forgetpwd_code, server.lastSmsCode(mobile));
		text(change, R.id.team_forgetpwd_newpwd, "wrong1");
		change.findViewById(R.id.team_forgetpwd_resetpwd).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.alert_action_failed, act.getString(R.string.errorMsg_ChangeMobile_OldPasswordWrong)),
				ShadowToast.getTextOfLatestToast());
		text(change, R.id.team_forgetpwd_newpwd, "pw1234");
		change.findViewById(R.id.team_forgetpwd_resetpwd).performClick();
		waitForActions();
		// On success the screen finishes, and a newly started info screen and the settings both
		// show the new mobile.
		assertTrue(change.isFinishing());
		assertEquals(mobile, rowContent(startNext(change, TeamUserInfoAct.class), 1));
		assertEquals(mobile, TeamSettings.getInstance().mobile);
	}

	@Test
	public void trialAccountSeesItsRowsWithoutActions() {
		// Logs in with a fixed trial number and no registration.
		TNAction.runAction(TeamActionType.Login, "13300000000", hash("000"), "UserLogin");
		TeamUserInfoAct act = open();
		assertEquals("13300000000", rowContent(act, 1));
		for (int title : new int[] { R.string.userinfo_username, R.string.userinfo_mobile, R.string.userinfo_password })
			tapChild(list(act), act.getString(title));
		// Tapping each action row opens no dialog and starts no activity.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
