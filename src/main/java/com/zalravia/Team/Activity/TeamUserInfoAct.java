/*
 * Shows the signed-in user's profile, an avatar above an expandable list of name, mobile and
 * password rows, and lets the user edit each of them. onCreate registers three responder methods
 * by name for the async actions, and init wires the list and the avatar context menu. configView
 * refreshes the cache and rebuilds the rows. Tapping a row runs a TNRunner bound to changeName,
 * changeMobile or changePassword. A new avatar goes from camera or gallery to a crop activity and
 * then to an upload. Each async action started here shows the shared progress dialog, and each
 * respond method hides it before handling errors.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TNAction.TNRunner;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.ActivityUtils.TeamUtilsDialog;
import com.zalravia.Team.Adapter.TeamAdapterUtils;
import com.zalravia.Team.Adapter.TeamSettingAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamPreferenceChild;
import com.zalravia.Team.Data.TeamPreferenceGroup;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.io.File;
import java.util.Vector;

import org.json.JSONObject;

public class TeamUserInfoAct extends TeamActBase implements android.view.View.OnClickListener, OnGroupClickListener, OnChildClickListener{
	/**
	 * Full-size camera photo is written here through mCameraUri, and it is deleted once the
	 * camera-mode crop has finished.
	 */
	private static final String TEMP_AVATAR = TeamNoteUtils.getTmpPath("avatar.jpg");
	/**
	 * The crop activity writes its output here, and this is the file that gets uploaded.
	 */
	private static final String TEMP_ZOOM_AVATAR = TeamNoteUtils.getTmpPath("zoom_avatar.jpg");
	private ExpandableListView mListview;
	private TeamSettingAdapter mAdapter;
	/**
	 * One dialog is created in init and reused by the rename, password and avatar flows, with its
	 * message reset before each show.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Set once in onCreate; the camera menu item only launches when it is non-null.
	 */
	private Uri mCameraUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_userinfo);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Responders are named as strings, so renaming respondSetUserInfo, respondChangePassword
		// or respondUploadAvatar means updating these calls too.
		TNAction.regResponder(TeamActionType.SetUserInfo, this, "respondSetUserInfo");
		TNAction.regResponder(TeamActionType.ChangePassword, this, "respondChangePassword");
		TNAction.regResponder(TeamActionType.UploadAvatar, this, "respondUploadAvatar");
		// The parent directory of the temp avatar must exist before the camera or crop activity is
		// asked to write into it.
		File f = new File(TEMP_AVATAR);
		if (!f.exists())
			f.getParentFile().mkdirs();
		// The camera gets this file URI as EXTRA_OUTPUT, and the camera-mode crop later reads from
		// the same URI.
		mCameraUri = Uri.parse("file://" + TEMP_AVATAR);
		init();
	}
	
	private void init(){
		mProgress = TeamUiUtils.progressDialog(this, R.string.in_progress);
		mListview = (ExpandableListView)findViewById(R.id.team_userinfo_list);
		findViewById(R.id.team_userinfo_editavatar).setOnClickListener(this);
		mAdapter = new TeamSettingAdapter(this);
		mListview.setAdapter(mAdapter);
		mListview.setOnChildClickListener(this);
		mListview.setOnGroupClickListener(this);
		// Registering the hidden avatar-menu view lets onClick open its context menu with
		// openContextMenu; the items come from onCreateContextMenu.
		registerForContextMenu(findViewById(R.id.team_userinfo_avatarmenu));
	}

	@Override
	protected void configView() {
		TeamCache.update(this);
		TeamAdapterUtils.loadAvatar((ImageView) findViewById(R.id.team_userinfo_avatar), TeamCache.user().avatarUrl,
				240, 240, 80, "user_avatar");
		// Rows are rebuilt from the freshly updated cache each time, so a changed name shows up
		// after respondSetUserInfo calls configView.
		mAdapter.update(getList());
		mAdapter.notifyDataSetChanged();
		expandListViewAndCancelGroupClick();
	}
	
	/**
	 * Expands every group. Because onGroupClick consumes taps, the groups then stay open.
	 */
	private void expandListViewAndCancelGroupClick(){
		int groupCount = mAdapter.getGroupCount();
		for (int i=0; i<groupCount; i++){
			mListview.expandGroup(i);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity is torn down so its window is not left
		// attached.
		mProgress.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Builds one group with three rows. In trial mode each row gets a false flag and a null
	 * runner, so onChildClick ignores taps on it. The password row always shows a fixed mask,
	 * never the real value.
	 */
	private Vector<TeamPreferenceGroup> getList(){
		Vector<TeamPreferenceGroup> groups = new Vector<TeamPreferenceGroup>();
		TeamCache cache = TeamCache.getInstance();
		TeamPreferenceGroup group;
		
		group = new TeamPreferenceGroup();
		group.title = getString(R.string.setting_userinfo);
		group.childs = new Vector<TeamPreferenceChild>();
		if (TeamSettings.getInstance().isTrial()){
			group.childs.add(new TeamPreferenceChild(R.id.userinfo_username, getString(R.string.userinfo_username), cache.user.realName, false, null));
		}else{
			group.childs.add(new TeamPreferenceChild(R.id.userinfo_username, getString(R.string.userinfo_username), cache.user.realName, true, new TNRunner(this, "changeName")));
		}
		if (TeamSettings.getInstance().isTrial()){
			group.childs.add(new TeamPreferenceChild(R.id.userinfo_mobile, getString(R.string.userinfo_mobile), cache.user.mobile, false, null));
		}else{
			group.childs.add(new TeamPreferenceChild(R.id.userinfo_mobile, getString(R.string.userinfo_mobile), cache.user.mobile, true, new TNRunner(this, "changeMobile")));
		}
		if (TeamSettings.getInstance().isTrial()){
			group.childs.add(new TeamPreferenceChild(R.id.userinfo_password, getString(R.string.userinfo_password), "******", false, null));
		}else{
			group.childs.add(new TeamPreferenceChild(R.id.userinfo_password, getString(R.string.userinfo_password), "******", true, new TNRunner(this, "changePassword")));
		}
		groups.add(group);
		
		return groups;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// A null runner (trial mode) is skipped, and the click is consumed either way.
		TeamPreferenceChild child = (TeamPreferenceChild)mAdapter.getChild(groupPosition, childPosition);
		if (child.runner != null)
			child.runner.run();
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true swallows the tap, so groups cannot be collapsed.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item; only Home has an effect, finishing the activity.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		switch (v.getId()) {
		case R.id.team_userinfo_avatarmenu:
			getMenuInflater().inflate(R.menu.team_menu_changeavatar, menu);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Menu item ids double as request codes, and onActivityResult dispatches on them.
		case R.id.team_menu_changeavatar_camera:
			if (mCameraUri != null) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
				TeamUtilsDialog.startIntentForResult(this, intent, R.string.alert_NoteView_CantOpenMsg, R.id.team_menu_changeavatar_camera);
			}
			break;
		case R.id.team_menu_changeavatar_photo:
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			TeamUtilsDialog.startIntentForResult(this, intent, R.string.alert_NoteView_CantOpenMsg, R.id.team_menu_changeavatar_photo);
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored entirely, including the super call.
		if (resultCode == RESULT_OK) {
			// The first result starts a crop, tagged with a second code that records the source.
			// For example, the camera code leads to startPhotoZoom(mCameraUri,
			// team_avatar_photozoom_camera). That code's result then leads to the upload and the
			// deletion of TEMP_AVATAR.
			if (requestCode == R.id.team_menu_changeavatar_camera)
				startPhotoZoom(mCameraUri, R.id.team_avatar_photozoom_camera);
			else if (requestCode == R.id.team_menu_changeavatar_photo)
				startPhotoZoom(data.getData(), R.id.team_avatar_photozoom_photo);
			else if (requestCode == R.id.team_avatar_photozoom_camera || requestCode == R.id.team_avatar_photozoom_photo) {
				// Avatar
				File f = new File(TEMP_ZOOM_AVATAR);
				// Uploads only if the crop really wrote a decodable bitmap, because an OK result
				// alone does not prove the file exists.
				if (f.exists() && BitmapFactory.decodeFile(TEMP_ZOOM_AVATAR) != null) {
					mProgress.setMessage(getString(R.string.uploadavatar_in));
					mProgress.show();
					TNAction.runActionAsync(TeamActionType.UploadAvatar, TEMP_ZOOM_AVATAR, TeamSettings.getInstance().userId);
				}
				// Gallery images are not copied into the temp path, so only the camera's temp file
				// is removed.
				if (requestCode == R.id.team_avatar_photozoom_camera) // delete the temp file in camera mode.
					TeamFileUtils.deleteFile(TEMP_AVATAR);
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void startPhotoZoom(Uri uri, int requestCode) {
		// Asks for a square 1:1 crop scaled to 320x320. With return-data false, the image is
		// written to TEMP_ZOOM_AVATAR instead of being carried back in the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + TEMP_ZOOM_AVATAR));
		TeamUtilsDialog.startIntentForResult(this, intent, R.string.alert_NoteView_CantOpenMsg, requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_userinfo_editavatar:
			// The edit button opens the same context menu that was registered on the avatar-menu
			// view in init.
			openContextMenu(findViewById(R.id.team_userinfo_avatarmenu));
			break;
		}
		
	}
	
	// Change Name
	public void changeName(){
		View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.team_dialog_edittext, null);
		final EditText editText = (EditText)view.findViewById(R.id.teamdialog_edittext);
		DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				String name = editText.getText().toString();
				// Accepts 2 to 20 characters. A one-character name toasts changename_nameblack, a
				// 21-character name toasts changename_namelong, and a 20-character name is sent.
				if (name.length()<2 || name.length()>20){
					int msgId=R.string.changename_nameblack;
					if (name.length() > 20)
						msgId=R.string.changename_namelong;
					TeamUiUtils.showToast(TeamUserInfoAct.this, msgId);
					TeamUtilsDialog.setDialogCancelable(dialog, false);
				}else{
					// The new name is sent with the current userId. respondSetUserInfo hides the
					// progress dialog and refreshes the rows.
					TNAction.runActionAsync(TeamActionType.SetUserInfo, name, TeamSettings.getInstance().userId);
					mProgress.setMessage(getString(R.string.in_progress));
					mProgress.show();
					TeamUtilsDialog.setDialogCancelable(dialog, true);
				}
			}
		};
		JSONObject json = TeamJsonUtils.makeJSON(
				"CONTEXT", TeamUserInfoAct.this,
				"TITLE", R.string.changeusername_title,
				"VIEW", view,
				"MESSAGE", R.string.changeusername_inputname,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_OK,
				"NEG_BTN", R.string.alert_Cancel);
		TeamUiUtils.alertDialog(json).show();
	}
	
	// Change Password
	public void changePassword(){
		View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.team_dialog_changepassword, null);
		final TextView info = (TextView)view.findViewById(R.id.team_dialog_changepassword_info);
		final EditText oldEd = (EditText)view.findViewById(R.id.team_dialog_changepassword_old);
		final EditText newEd = (EditText)view.findViewById(R.id.team_dialog_changepassword_new);
		final EditText againEd = (EditText)view.findViewById(R.id.team_dialog_changepassword_newagain);
		
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.team_dialog_changepassword_checkbox);
		// The checkbox switches all three fields between plain text and password input. Changing
		// the input type can move the cursor, so the focused field's cursor is then put back at
		// the end of its text.
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked){
					oldEd.setInputType(InputType.TYPE_CLASS_TEXT);
					newEd.setInputType(InputType.TYPE_CLASS_TEXT);
					againEd.setInputType(InputType.TYPE_CLASS_TEXT);
				}else{
					oldEd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
					newEd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
					againEd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				}
				if (oldEd.hasFocus()){
					oldEd.setSelection(oldEd.getText().length());
				}else if (newEd.hasFocus()){
					newEd.setSelection(newEd.getText().length());
				}else if (againEd.hasFocus()){
					againEd.setSelection(againEd.getText().length());
				}
			}
		});
		
		DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				String oldPwd = oldEd.getText().toString();
				String newPwd = newEd.getText().toString();
				// On failure, checkChangePasswordInputOk has already written the reason into the
				// dialog's info text.
				if (checkChangePasswordInputOk(oldEd,newEd,againEd,info)){
					mProgress.setMessage(getString(R.string.in_progress));
					mProgress.show();
					// The action gets each password run through toMd5 twice, not the typed text.
					TNAction.runActionAsync(TeamActionType.ChangePassword, TeamUtils.toMd5(TeamUtils.toMd5(oldPwd)),TeamUtils.toMd5(TeamUtils.toMd5(newPwd)));
					TeamUtilsDialog.setDialogCancelable(dialog, true);
				}else{
					TeamUtilsDialog.setDialogCancelable(dialog, false);
				}
			}
		};
		JSONObject json = TeamJsonUtils.makeJSON(
				"CONTEXT", TeamUserInfoAct.this,
				"TITLE", R.string.changepassword,
				"VIEW", view,
				"POS_BTN_CLICK", posBtnClickListener,
				"POS_BTN", R.string.alert_OK,
				"NEG_BTN", R.string.alert_Cancel);
		TeamUiUtils.alertDialog(json).show();
	}
	
	/**
	 * Checks run in a fixed order, and the first failure focuses its field, writes its message
	 * into info and returns false. Empty old, new or repeated password fail first, then a
	 * mismatch, then a new password over 20 characters. For example, new "abc" with repeat "abd"
	 * focuses the new field with the newpwd_different message. The old password has no length
	 * check.
	 */
	private boolean checkChangePasswordInputOk(EditText oldEd,EditText newEd,EditText againEd,TextView info){
		boolean ok = false;
		String oldPwd = oldEd.getText().toString();
		String newPwd = newEd.getText().toString();
		String againPwd = againEd.getText().toString();
		if (0 == oldPwd.length()){
			oldEd.requestFocus();
			info.setText(R.string.alert_changepassword_oldpwd_empty);
		}else if (0 == newPwd.length()){
			newEd.requestFocus();
			info.setText(R.string.alert_changepassword_newpwd_empty);
		}else if (0 == againPwd.length()){
			againEd.requestFocus();
			info.setText(R.string.alert_changepassword_newagainpwd_empty);
		}else if (!newPwd.equals(againPwd)){
			newEd.requestFocus();
			info.setText(R.string.alert_changepassword_newpwd_different);
		}else if ((newPwd.length() > 20)){
			newEd.requestFocus();
			info.setText(R.string.register_passwordLong);
		}else{
			ok = true;
		}
		return ok;
	}
	
	// Change Mobile
	public void changeMobile(){
		// Changing the mobile number has no dialog here; it opens TeamGetSMSCodeAct with type
		// "changeMobile".
		Bundle b = new Bundle();
		b.putString("type", "changeMobile");
		runActivity("TeamGetSMSCodeAct", b);
	}
	
	public void respondSetUserInfo(final TNAction aAction) {
		// Hiding before error handling keeps the spinner from staying up when the action fails.
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, this))
			return;
		TeamUiUtils.showToast(this, R.string.changename_ok);
		// configView reloads the cache and rebuilds the rows so the new name appears.
		configView();
	}
	
	public void respondChangePassword(final TNAction aAction){
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, this))
			return;
		// No refresh is needed because the password row only ever shows a mask.
		TeamUiUtils.showToast(this, R.string.changepassword_ok);
	}
	
	public void respondUploadAvatar(final TNAction aAction) {
		mProgress.hide();
		if (TeamHandleError.handleError(aAction, this))
			return;
		// Drops the cached image under the current avatar URL before updating the cache, so the
		// reload below does not reuse the old picture from that entry.
		TeamCache.getInstance().removeAvatar(TeamCache.user().avatarUrl);
		TeamCache.update(this);
		TeamAdapterUtils.loadAvatar((ImageView)findViewById(R.id.team_userinfo_avatar), TeamCache.user().avatarUrl, 240, 240, 80, "user_avatar");
	}
}
