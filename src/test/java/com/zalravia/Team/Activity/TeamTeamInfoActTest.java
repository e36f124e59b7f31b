/*
 * Covers the team info screen and the screens it starts: renaming, the member and admin grids,
 * logo upload, team deletion and inviting by number, from contacts or again. Helpers switch users
 * with one shared password, find grid tiles by member id or mobile, and pick items in the latest
 * context or options menu. Others press buttons of the latest alert dialog, and each waits for the
 * actions it starts. The Phone provider answers queries on the contacts and media store
 * authorities, and writeImage with crop answer the image and crop requests the screen sends.
 * Several tests switch between owner and member, so who is logged in decides what the screen
 * allows.
 */
package com.zalravia.Team.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamWXManager;
import com.zalravia.Team.Adapter.TeamContactsAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamMember;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Database.TeamTeamDbHelper;
import com.zalravia.Team.R;
import com.zalravia.Team.TeamTestCase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The team info screen and the screens it starts: members, admins, inviting, logo and deleting. */
public class TeamTeamInfoActTest extends TeamTestCase {
	/**
	 * The one password every user in these tests is registered and logged in with.
	 */
	private static final String PW = "pw1234";

	/** A new user who joined the teams of the owner; the owner is logged in again. */
	private static String member(String owner, long... teamIds) {
		String mobile = newMobile();
		TNAction.runAction(TeamActionType.Register, mobile, hash(PW));
		for (long teamId : teamIds)
			invite(teamId, mobile);
		logIn(mobile, PW);
		// Logged in as the new user, each invite is accepted with "join", and NetGetTeams loads
		// the joined teams before the owner logs back in.
		for (long teamId : teamIds)
			TNAction.runAction(TeamActionType.HandleInvite, teamId, "join");
		TNAction.runAction(TeamActionType.NetGetTeams);
		logIn(owner, PW);
		return mobile;
	}

	/**
	 * Mobiles of the owner and the joined member, set by teamWithMember for tests that switch
	 * between the two.
	 */
	private String owner, other;

	/** Logs in a new owner of a team "Alpha" that another new user has joined; gives the team. */
	private long teamWithMember() {
		owner = loginNewUser(PW);
		long teamId = createTeam("Alpha");
		other = member(owner, teamId);
		return teamId;
	}

	/**
	 * Opens the team info screen for that team and waits for its loading actions.
	 */
	private static TeamTeamInfoAct info(long teamId) {
		TeamTeamInfoAct act = Robolectric.buildActivity(TeamTeamInfoAct.class,
				new Intent().putExtra("Current_TeamId", teamId)).setup().get();
		waitForActions();
		return act;
	}

	/** The status of the member with that mobile in the local data, or null. */
	private static String status(long teamId, String mobile) {
		for (TeamMember m : TeamCacheUtils.getTeamMembers(teamId))
			if (m.mobile.equals(mobile))
				return m.status;
		// Null when no local member has that mobile, as after a removal.
		return null;
	}

	/**
	 * Taps (or long-presses) the tile of the member with that mobile, or of the add (-1001L) or
	 * delete (-1002L) button.
	 */
	private static void tap(Activity act, int gridId, Object key, boolean longPress) {
		GridView grid = (GridView) act.findViewById(gridId);
		for (int i = 0; i < grid.getCount(); i++) {
			TeamMember m = (TeamMember) grid.getItemAtPosition(i);
			// The key is matched with equals against both memberId and mobile, so the add and
			// delete tiles need Long keys such as -1001L: an int literal would box to Integer and
			// match nothing.
			if (key.equals(m.memberId) || key.equals(m.mobile)) {
				if (longPress)
					grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, m.memberId);
				else
					grid.performItemClick(null, i, m.memberId);
				waitForActions();
				return;
			}
		}
		// Fails with the key in the message when no tile matches.
		throw new AssertionError(key + " not shown");
	}

	/**
	 * True when any tile of that grid has that mobile.
	 */
	private static boolean shows(Activity act, int gridId, String mobile) {
		GridView grid = (GridView) act.findViewById(gridId);
		for (int i = 0; i < grid.getCount(); i++)
			if (mobile.equals(((TeamMember) grid.getItemAtPosition(i)).mobile))
				return true;
		return false;
	}

	/** Chooses an item of the context menu shown last. */
	private static void pick(int itemId) {
		// The context menu shows as an AlertDialog whose list items are the menu's MenuItems, so
		// items are found by id, not by position.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (((android.view.MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
				list.performItemClick(null, i, i);
				waitForActions();
				return;
			}
		throw new AssertionError("no menu item " + itemId);
	}

	/** Chooses an item of the activity's options menu; false when the menu does not hold it. */
	private static boolean menu(SherlockActivity act, int itemId) {
		// A fresh menu is built and filled by the activity on each call, so the result reflects
		// the user logged in at that moment.
		MenuBuilder menu = new MenuBuilder(act);
		act.onCreateOptionsMenu(menu);
		if (menu.findItem(itemId) == null)
			return false;
		act.onOptionsItemSelected(menu.findItem(itemId));
		waitForActions();
		return true;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses a button of the latest alert dialog and waits for the actions it starts.
	 */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		waitForActions();
	}

	private static String text(Activity act, int viewId) {
		return ((TextView) act.findViewById(viewId)).getText().toString();
	}

	@Test
	public void showsTheTeamItsMembersAndTheFreePlan() {
		String owner = loginNewUser(PW);
		long teamId = createTeam("Alpha");
		String guest = newMobile();
		invite(teamId, guest);
		TeamTeamInfoAct act = info(teamId);
		assertEquals("Alpha", text(act, R.id.teaminfo_name));
		assertEquals("" + teamId, text(act, R.id.teaminfo_teamid));
		// The free plan of a new team: 500 MB of storage and up to 20 members, never expiring.
		assertEquals("Storage: 500 MB", text(act, R.id.teaminfo_maxspace));
		String plan = "Plan: Free (expires: never)\nUp to 20 members and 500 MB of storage";
		assertEquals(plan, text(act, R.id.teaminfo_comboinfo));
		assertTrue(shows(act, R.id.teaminfo_managers, owner));
		assertTrue(shows(act, R.id.teaminfo_members, guest));

		act.findViewById(R.id.teaminfo_upgrade_vip).performClick();
		// The upgrade button only shows alert_upgradevip; confirming it leaves the plan text
		// unchanged.
		assertEquals(act.getString(R.string.alert_upgradevip), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(plan, text(act, R.id.teaminfo_comboinfo));
	}

	@Test
	public void managersRenameTheTeamOthersAreRefused() {
		long teamId = teamWithMember();
		TeamTeamInfoAct act = info(teamId);
		act.findViewById(R.id.teaminfo_changename).performClick();
		EditText name = (EditText) dialog().findViewById(R.id.teamdialog_edittext);
		// A one-letter name is refused with createteam_namewrong, and the same field is then
		// reused for the accepted name.
		name.setText("B");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.createteam_namewrong), ShadowToast.getTextOfLatestToast());
		name.setText("Beta");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Beta", text(act, R.id.teaminfo_name));
		// Fetching the teams again shows the new name reached the team list, not only the screen.
		TNAction.runAction(TeamActionType.NetGetTeams);
		assertEquals("Beta", TeamCacheUtils.getTeamName(teamId));

		// As the joined member, the rename button is refused with a toast.
		logIn(other, PW);
		act = info(teamId);
		act.findViewById(R.id.teaminfo_changename).performClick();
		assertEquals(act.getString(R.string.alert_ChangeTeamName_NotOwner), ShadowToast.getTextOfLatestToast());
	}

	/** The phone's own providers: its contacts (rows of number, name, sort key) and the media scan. */
	private static class Phone extends ContentProvider {
		/**
		 * Rows of number, display name and sort key, returned for every query whatever its uri or
		 * selection.
		 */
		private final String[][] contacts;

		Phone(String[]... contacts) {
			this.contacts = contacts;
			ProviderInfo info = new ProviderInfo();
			// One provider answers both the contacts and the media store authorities, each
			// registered on its own with the shadow resolver.
			info.authority = ContactsContract.AUTHORITY + ";" + MediaStore.AUTHORITY;
			attachInfo(RuntimeEnvironment.getApplication(), info);
			ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, this);
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this);
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The column names are the contacts columns for number, name and sort key.
			MatrixCursor c = new MatrixCursor(new String[] { "data1", "display_name", "sort_key" });
			for (String[] row : contacts)
				c.addRow(row);
			return c;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			// Answers a media scan call with a file Uri of the scanned path under EXTRA_STREAM.
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static String writeImage(String path) throws Exception {
		// Parent folders are made first, since the crop and camera output paths may point into
		// folders not yet created.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A 40 by 40 bitmap written as JPEG at quality 90 gives a small readable image file.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return path;
	}

	/** Answers the crop the screen started last with an image; gives the team's new logo URL. */
	private static String crop(TeamTeamInfoAct act, long teamId) throws Exception {
		Intent crop = shadowOf(act).getNextStartedActivity();
		// The crop request names its output file in EXTRA_OUTPUT; an image is written there before
		// answering OK with no data.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		writeImage(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(act).receiveResult(crop, Activity.RESULT_OK, null);
		waitForActions();
		// The cache is refreshed so the team's new logoUrl can be read.
		TeamCache.update(act);
		String logoUrl = TeamCache.getInstance().getTeam(teamId).logoUrl;
		// The URL holds /static/logo/t, the team id and an underscore, and its avatar file exists
		// locally.
		assertTrue(logoUrl, logoUrl.contains("/static/logo/t" + teamId + "_"));
		assertTrue(new File(TeamNoteUtils.getAvatarPath(logoUrl)).isFile());
		return logoUrl;
	}

	@Test
	public void logoFromAPhotoOrTheCameraIsCroppedAndUploaded() throws Exception {
		loginNewUser(PW);
		long teamId = createTeam("Alpha");
		// An empty Phone still answers the media scan, with no contacts.
		new Phone();
		TeamTeamInfoAct act = info(teamId);
		act.findViewById(R.id.teaminfo_logo).performClick();
		pick(R.id.team_menu_changeavatar_photo);
		Intent photo = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, photo.getAction());
		File picked = new File(writeImage(act.getCacheDir() + "/picked.jpg"));
		// The picked photo comes back as the result's data Uri, which leads on to a crop request.
		shadowOf(act).receiveResult(photo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		String first = crop(act, teamId);

		act.findViewById(R.id.teaminfo_logo).performClick();
		pick(R.id.team_menu_changeavatar_camera);
		Intent camera = shadowOf(act).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera request names an output path; the shot is written there and the answer
		// carries no data.
		String shot = writeImage(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		// A second upload gets a different URL, and the camera shot is deleted once cropped.
		assertNotEquals(first, crop(act, teamId));
		assertFalse(new File(shot).exists());
	}

	@Test
	public void managersRemoveAMemberFromThisTeamOnly() {
		String owner = loginNewUser(PW);
		long teamId = createTeam("Alpha");
		long otherTeamId = createTeam("Beta");
		// The member joined both teams; NetGetMembers loads the second team's members so its
		// status can be read locally.
		String gone = member(owner, teamId, otherTeamId);
		TNAction.runAction(TeamActionType.NetGetMembers, otherTeamId);
		TeamTeamInfoAct act = info(teamId);
		// The delete tile puts the members grid in delete mode, where tapping a member asks to
		// remove them.
		tap(act, R.id.teaminfo_members, -1002L, false);
		tap(act, R.id.teaminfo_members, gone, false);
		assertEquals(act.getString(R.string.alert_RemoveMember_msg, gone), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.teaminfo_removemember_ok, gone), ShadowToast.getTextOfLatestToast());
		assertFalse(shows(act, R.id.teaminfo_members, gone));
		// Removal touches this team only: the member is gone here but still "member" in the other
		// team.
		assertNull(status(teamId, gone));
		assertEquals("member", status(otherTeamId, gone));
	}

	@Test
	public void managersAddAnAdminAndRemoveHimInDeleteMode() {
		long teamId = teamWithMember();
		TeamTeamInfoAct act = info(teamId);
		tap(act, R.id.teaminfo_managers, -1001L, false);
		// The request intent is kept so it can be passed back with the picker's result.
		Intent request = shadowOf(act).peekNextStartedActivityForResult().intent;
		TeamSelectMemberAct select = startNext(act, TeamSelectMemberAct.class);
		select.findViewById(R.id.teamtask_selectmembers_selectall).performClick();
		menu(select, R.id.team_taskmembersmenu_finish);
		shadowOf(act).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		// The confirmation names the chosen member in 【 】 brackets followed by a space.
		assertEquals(act.getString(R.string.alert_AddAdmin_msg, "【" + other + "】 "), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(act, R.id.teaminfo_managers, other));
		assertEquals("manager", status(teamId, other));

		// A long press on a manager enters the managers' delete mode, also while the members' grid
		// is in its own.
		tap(act, R.id.teaminfo_members, -1002L, false);
		tap(act, R.id.teaminfo_managers, other, true);
		tap(act, R.id.teaminfo_managers, other, false);
		// In delete mode a tap on the manager asks to take back the admin role; confirming moves
		// them to the members grid, and a refetch shows status "member".
		assertEquals(act.getString(R.string.alert_DelAdmin_msg, other), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(act, R.id.teaminfo_members, other));
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
		assertEquals("member", status(teamId, other));
	}

	@Test
	public void theCreatorDeletesTheTeamAfterTypingTheCode() {
		long teamId = teamWithMember();
		logIn(other, PW);
		// The joined member's options menu holds no delete item.
		assertFalse(menu(info(teamId), R.id.team_menu_teaminfo_deleteteam));

		logIn(owner, PW);
		TeamTeamInfoAct act = info(teamId);
		assertTrue(menu(act, R.id.team_menu_teaminfo_deleteteam));
		// The code to type is read from the dialog's own text view.
		String code = ((TextView) dialog().findViewById(R.id.team_dialog_verifcode)).getText().toString();
		EditText input = (EditText) dialog().findViewById(R.id.team_dialog_input_verifcode);
		// Appending a digit makes the code wrong, and the team stays in local data.
		input.setText(code + "0");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.alert_DeleteTeam_CodeError), ShadowToast.getTextOfLatestToast());
		assertTrue(TeamTeamDbHelper.isTeamLocalExist(teamId));
		input.setText(code);
		press(DialogInterface.BUTTON_POSITIVE);
		// The right code removes the team and its members locally and returns to the home screen.
		assertEquals(act.getString(R.string.teaminfo_deleteteam_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(TeamTeamDbHelper.isTeamLocalExist(teamId));
		assertTrue(TeamCacheUtils.getTeamMembers(teamId).isEmpty());
		startNext(act, TeamHomeAct.class);
		assertTrue(act.isFinishing());
	}

	/** The invite screen as the team info screen's add tile starts it. */
	private static ActivityController<TeamInviteAct> inviteScreen(TeamTeamInfoAct act) {
		// The add tile opens a menu whose phone number item starts the invite screen, built here
		// from that started intent.
		tap(act, R.id.teaminfo_members, -1001L, false);
		pick(R.id.team_menu_invite_phonenumber);
		return Robolectric.buildActivity(TeamInviteAct.class, shadowOf(act).getNextStartedActivity()).setup();
	}

	private static void sendInvite(Activity invite, String mobile, String name) {
		((EditText) invite.findViewById(R.id.team_invite_mobile)).setText(mobile);
		((EditText) invite.findViewById(R.id.team_invite_name)).setText(name);
		invite.findViewById(R.id.team_invite_invite).performClick();
		waitForActions();
	}

	@Test
	public void inviteByNumberChecksTheInputAndReportsTheResult() {
		String owner = loginNewUser(PW);
		long teamId = createTeam("Alpha");
		TeamTeamInfoAct act = info(teamId);
		ActivityController<TeamInviteAct> screen = inviteScreen(act);
		TeamInviteAct invite = screen.get();
		String guest = newMobile();
		// Each bad input is caught: a malformed mobile alerts mobileWrong, an empty name toasts
		// alert_invite_nameempty, and "Twelve chars", 12 characters, toasts alert_tooLong.
		sendInvite(invite, "12345", "Owner");
		assertEquals(act.getString(R.string.mobileWrong), shadowOf(dialog()).getMessage());
		sendInvite(invite, guest, "");
		assertEquals(act.getString(R.string.alert_invite_nameempty), ShadowToast.getTextOfLatestToast());
		sendInvite(invite, guest, "Twelve chars");
		assertEquals(act.getString(R.string.alert_tooLong), ShadowToast.getTextOfLatestToast());
		sendInvite(invite, guest, "Owner");
		assertEquals(act.getString(R.string.alert_invite_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(invite.isFinishing());
		// A sent invite finishes the screen and stores the guest with status "invite".
		assertEquals("invite", status(teamId, guest));
		// The first invite screen is taken down before a second one is opened.
		screen.pause().stop().destroy();

		invite = inviteScreen(act).get();
		// Inviting the owner's own number fails as already invited.
		sendInvite(invite, owner, "Owner");
		String invited = act.getString(R.string.alert_invite_faild_invited);
		int shown = 0;
		// Counting showing dialogs with that message checks the failure is shown exactly once.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && invited.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				shown++;
		assertEquals(1, shown);
		// Confirming it closes the invite screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(invite.isFinishing());
	}

	@Test
	public void inviteStartedForANewTeamGoesHome() {
		loginNewUser(PW);
		long teamId = createTeam("Alpha");
		// With backToHome set, sending the invite starts the home screen.
		TeamInviteAct invite = Robolectric.buildActivity(TeamInviteAct.class, new Intent().putExtra("teamId", teamId)
				.putExtra("teamName", "Alpha").putExtra("backToHome", true)).setup().get();
		sendInvite(invite, newMobile(), "Owner");
		startNext(invite, TeamHomeAct.class);
	}

	@Test
	public void inviteFromContactsMarksMembersCapsTheChoiceAndGoesBackToTheTeam() {
		loginNewUser(PW);
		long teamId = createTeam("Alpha");
		// 18 pending invites plus the owner make 19, so the contacts screen lets only one more
		// contact be chosen.
		String[] pending = new String[18];
		for (int i = 0; i < pending.length; i++)
			pending[i] = newMobile();
		invite(teamId, pending);
		String ann = newMobile(), bob = newMobile(), desk = newMobile();
		// Groups by first letter, a Chinese name by its pinyin: #, A, B, D, Z.
		new Phone(new String[] { desk, "110 Desk", "110 Desk" },
				new String[] { "+86 " + ann.substring(0, 3) + "-" + ann.substring(3), "Ann", "Ann" },
				new String[] { "12345", "Bad", "Bad" }, new String[] { bob, "Bob", "Bob" },
				new String[] { pending[0], "Dee", "Dee" }, new String[] { newMobile(), "张伟", "张伟" });
		TeamTeamInfoAct act = info(teamId);
		tap(act, R.id.teaminfo_members, -1001L, false);
		pick(R.id.team_menu_invite_contacts);
		TeamContactsActivity contacts = startNext(act, TeamContactsActivity.class);
		ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.team_contacts_list);
		// Five groups, with the Chinese name's group Z at position 4, the last.
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());
		assertEquals(4, ((TeamContactsAdapter) list.getExpandableListAdapter()).getGroupPositionForSortKey('Z'));
		row(list, "Ann").findViewById(R.id.team_contactsiteam_selected).performClick();
		CheckBox second = (CheckBox) row(list, "Bob").findViewById(R.id.team_contactsiteam_selected);
		// A second pick goes past the one free place: the box stays unchecked and alert_invite_max
		// is toasted.
		second.performClick();
		assertFalse(second.isChecked());
		assertEquals(act.getString(R.string.alert_invite_max), ShadowToast.getTextOfLatestToast());

		// The letter bar's row for D (30 px a letter) brings group D into view; Dee is a member.
		contacts.findViewById(R.id.team_contacts_alphabar)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 125, 0));
		waitForActions();
		// D is group position 3 among #, A, B, D, Z.
		assertEquals(3, ExpandableListView.getPackedPositionGroup(list.getSelectedPosition()));
		View dee = row(list, "Dee");
		// Dee's number is already pending in the team, so the row shows the invited mark and hides
		// its checkbox.
		assertEquals(View.VISIBLE, dee.findViewById(R.id.team_contactsiteam_invited).getVisibility());
		assertEquals(View.INVISIBLE, dee.findViewById(R.id.team_contactsiteam_selected).getVisibility());

		// The options menu's invite item passes the chosen contacts to the sending screen.
		menu(contacts, R.id.team_contacts_menu_invite);
		TeamInviteContactsAct send = startNext(contacts, TeamInviteContactsAct.class);
		((EditText) send.findViewById(R.id.team_invite_name)).setText("Owner");
		send.findViewById(R.id.team_invite_invite).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.alert_invite_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("invite", status(teamId, ann));
		// Sending goes back to the team info screen with no team id extra, hence 0.
		backToTheTeam(send, 0);
		tap(act, R.id.teaminfo_members, -1001L, false);
		// With Ann invited the team holds 20, and the add tile now reports the team as full.
		assertEquals(act.getString(R.string.errorMsg_Invite_TeamMemberIsFull), ShadowToast.getTextOfLatestToast());
	}

	/** The screen went back to the team info screen below it (with the team's id, if given). */
	private static void backToTheTeam(Activity from, long teamId) {
		Intent back = shadowOf(from).getNextStartedActivity();
		assertEquals(TeamTeamInfoAct.class.getName(), back.getComponent().getClassName());
		// The flags are compared exactly, so any added flag fails.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		// getLongExtra falls back to 0, so passing 0 checks that the id was absent or 0.
		assertEquals(teamId, back.getLongExtra("Current_TeamId", 0));
		assertTrue(from.isFinishing());
	}

	private static View row(ExpandableListView list, String name) {
		// Only rows the list has laid out are searched; group headers lack the name view and are
		// skipped by the null check.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.team_contactsiteam_name);
			if (tv != null && tv.getText().toString().equals(name))
				return list.getChildAt(i);
		}
		throw new AssertionError(name + " not shown");
	}

	@Test
	public void aPendingMemberIsInvitedAgainBySmsWeChatOrTheServer() {
		String owner = loginNewUser(PW);
		long teamId = createTeam("Alpha");
		String pending = newMobile(), abroad = "(44)7700900123";
		// Two pending invites: one in ordinary form and one written with a bracketed prefix.
		invite(teamId, pending, abroad);
		TeamTeamInfoAct act = info(teamId);
		tap(act, R.id.teaminfo_members, abroad, false);
		pick(R.id.team_menu_avatar_invateagain);
		// For the bracketed number the positive button starts an SMS to it with the team's invite
		// text.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent sms = shadowOf(act).getNextStartedActivity();
		assertEquals("smsto:" + abroad, sms.getDataString());
		assertEquals(act.getString(R.string.alert_smsinvite_content, "Alpha"), sms.getStringExtra("sms_body"));

		WXAPIFactory.createWXAPI(act, TeamWXManager.APP_ID, true).registerApp(TeamWXManager.APP_ID);
		tap(act, R.id.teaminfo_members, pending, false);
		pick(R.id.team_menu_avatar_invateagain);
		// For the other number the neutral button sends a WX text naming the owner, the team and
		// the invited number.
		press(DialogInterface.BUTTON_NEUTRAL);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.lastElement().req;
		assertEquals(act.getString(R.string.invite_wx_content, owner, "Alpha", pending),
				((WXTextObject) req.message.mediaObject).text);

		tap(act, R.id.teaminfo_members, pending, false);
		pick(R.id.team_menu_avatar_invateagain);
		// Here the positive button opens the invite-contacts screen, which sends the invite again
		// and goes back to the team.
		press(DialogInterface.BUTTON_POSITIVE);
		TeamInviteContactsAct again = startNext(act, TeamInviteContactsAct.class);
		((EditText) again.findViewById(R.id.team_invite_name)).setText("Owner");
		again.findViewById(R.id.team_invite_invite).performClick();
		waitForActions();
		assertEquals(act.getString(R.string.alert_invite_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("invite", status(teamId, pending));
		backToTheTeam(again, 0);
	}

	@Test
	public void aLetterBarShorterThanItsLettersTakesATouch() {
		loginNewUser(PW);
		long teamId = createTeam("Alpha");
		new Phone();
		TeamContactsActivity contacts = Robolectric.buildActivity(TeamContactsActivity.class,
				new Intent().putExtra("teamId", teamId).putExtra("inviteCount", 19)).setup().get();
		waitForActions();
		View bar = contacts.findViewById(R.id.team_contacts_alphabar);
		// The bar is laid out at 20 by 30 pixels, less height than its letters need, and drawn
		// once before it is touched.
		bar.layout(0, 0, 20, 30);
		bar.draw(new Canvas(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));
		// A touch inside that short bar is still taken: dispatchTouchEvent returns true.
		assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 20, 0)));
	}
}
