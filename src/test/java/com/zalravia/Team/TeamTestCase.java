package com.zalravia.Team;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Activity.TeamNoteEditAct;
import com.zalravia.Team.Activity.TeamSelectMemberAct;
import com.zalravia.Team.Activity.TeamTaskViewAct;
import com.zalravia.Team.Data.TeamCacheUtils;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamPreferenceChild;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import teamserver.TeamServer;

/**
 * Runs the app under Robolectric against the stand-in server, which starts once for all tests.
 * Static state that outlives a test (singletons, the action registries) is reset after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TeamTestCase {
	protected static TeamServer server;
	private static int mobileCount;

	static {
		try {
			server = TeamServer.start(Integer.getInteger("team.port"), Files.createTempDirectory("team-server").toFile());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A mainland mobile number no test has used yet. */
	protected static String newMobile() {
		return String.format("139%04d%04d", System.currentTimeMillis() % 10000, ++mobileCount);
	}

	protected static String hash(String password) {
		return TeamUtils.toMd5(TeamUtils.toMd5(password));
	}

	/** Registers a new user and logs in as it, as the login screen would; gives the mobile. */
	protected static String loginNewUser(String password) {
		String mobile = newMobile();
		TNAction.runAction(TeamActionType.Register, mobile, hash(password));
		logIn(mobile, password);
		return mobile;
	}

	protected static void logIn(String mobile, String password) {
		TNAction login = TNAction.runAction(TeamActionType.Login, mobile, hash(password), "UserLogin");
		if (login.result != TNAction.TNActionResult.Finished)
			throw new AssertionError("login failed: " + login.outputs);
	}

	/** Creates a team of the logged-in user and fetches the team list; gives the team id. */
	protected static long createTeam(String name) {
		TNAction create = TNAction.runAction(TeamActionType.CreateTeam, name);
		TNAction.runAction(TeamActionType.NetGetTeams);
		return Long.valueOf(create.outputs.get(0).toString());
	}

	/** Invites the mobiles to the team as the logged-in user, as the invite screens do. */
	protected static void invite(long teamId, String... mobiles) {
		ArrayList<TeamContact> contacts = new ArrayList<TeamContact>();
		for (String mobile : mobiles) {
			TeamContact c = new TeamContact();
			c.phoneNumber = mobile;
			contacts.add(c);
		}
		TNAction.runAction(TeamActionType.Invite, teamId, contacts, "Owner");
	}

	/** A mounted SD card with room to spare, where the app keeps note contents and attachments. */
	protected static void mountSdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	/** Logs in a new user with the SD card mounted and gives the id of her new team "Home". */
	protected static long newUserWithTeam() {
		mountSdcard();
		loginNewUser("pw");
		return createTeam("Home");
	}

	/**
	 * Saves a new note, or a new task for the given members, as its editor does; gives its id.
	 */
	protected static long saveNote(TeamNote note, String title, String content, long... taskMembers) {
		note.title = title;
		note.content = content;
		for (long userId : taskMembers) {
			TeamTaskMember m = new TeamTaskMember();
			m.userId = userId;
			note.taskMembers.add(m);
		}
		TNAction save = TNAction.runAction(TeamActionType.NetSaveNote, note, "newNote", "plainText");
		if (save.result != TNAction.TNActionResult.Finished)
			throw new AssertionError("save failed: " + save.outputs);
		return note.noteId;
	}

	/**
	 * The logged-in manager invites a new user, who joins the team and stays logged in; gives the
	 * new member's mobile.
	 */
	protected static String joinNewMember(long teamId) {
		String mobile = newMobile();
		invite(teamId, mobile);
		TNAction.runAction(TeamActionType.Register, mobile, hash("pw"));
		logIn(mobile, "pw");
		TNAction.runAction(TeamActionType.HandleInvite, teamId, "join");
		TNAction.runAction(TeamActionType.NetGetTeams);
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
		return mobile;
	}

	/** Runs the main looper until no action is running and no message is due. */
	protected static void waitForActions() {
		Vector<?> running = (Vector<?>) staticField(TNAction.class, "running");
		long end = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while ((!running.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity started last, created and resumed. */
	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		return buildNext(from, expected).get();
	}

	/** The intent of the screen the activity started last, which must be of the expected class. */
	protected static Intent nextIntent(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " but started " + next);
		return next;
	}

	/** The screen the activity started last, created and resumed; its controller. */
	protected static <T extends Activity> ActivityController<T> buildNext(Activity from, Class<T> expected) {
		ActivityController<T> c = Robolectric.buildActivity(expected, nextIntent(from, expected)).setup();
		waitForActions();
		return c;
	}

	/** Opens the editor as its callers do: with the extra naming the note and the current team. */
	protected static <T extends Activity> ActivityController<T> openEditor(Class<T> editor, String extra, Serializable value, long teamId) {
		Intent i = new Intent().putExtra(extra, value).putExtra("Current_TeamId", teamId);
		ActivityController<T> c = Robolectric.buildActivity(editor, i).setup();
		waitForActions();
		return c;
	}

	/** Taps an item of the screen's options menu, built as the action bar builds it. */
	protected static void select(Activity act, int itemId) {
		Menu menu;
		try {
			menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(act);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		waitForActions();
	}

	/** Taps the "load more" row that TeamUiUtils.addListMoreItem put first under the list. */
	protected static void clickMore(ListView list) {
		int pos = list.getCount() - list.getFooterViewsCount();
		list.performItemClick(list.findViewById(R.id.listview_moreitem_layout), pos, list.getItemIdAtPosition(pos));
		waitForActions();
	}

	/** The ids of the rows an expandable list shows, group by group. */
	protected static List<Long> childIds(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<Long> ids = new ArrayList<Long>();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				ids.add(a.getChildId(g, c));
		return ids;
	}

	/**
	 * Answers the member picker the screen has just started for a result: ticks "select all",
	 * finishes, and the screen comes back to the front with the picker's result.
	 */
	protected static void pickAllMembers(ActivityController<? extends Activity> caller) {
		caller.pause();
		TeamSelectMemberAct picker = startNext(caller.get(), TeamSelectMemberAct.class);
		picker.findViewById(R.id.teamtask_selectmembers_selectall).performClick();
		select(picker, R.id.team_taskmembersmenu_finish);
		shadowOf(caller.get()).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		caller.resume();
		waitForActions();
	}

	/** Opens the task as the lists do; its view also makes it the current note. */
	protected static TeamTaskViewAct openTaskView(long teamId, long taskId) {
		Intent i = new Intent().putExtra("noteId", taskId).putExtra("Current_TeamId", teamId);
		TeamTaskViewAct view = Robolectric.buildActivity(TeamTaskViewAct.class, i).setup().get();
		waitForActions();
		return view;
	}

	/**
	 * A new user named Ann gives herself the task "Paint" in a new team, opens it and taps reply;
	 * gives the reply editor.
	 */
	protected static ActivityController<TeamNoteEditAct> replyToANewTask() {
		mountSdcard();
		loginNewUser("pw");
		long me = TeamSettings.getInstance().userId;
		TNAction.runAction(TeamActionType.SetUserInfo, "Ann", me);
		long teamId = createTeam("Home");
		TeamTaskViewAct view = openTaskView(teamId, saveNote(TeamNote.newTask(teamId), "Paint", "<p>walls</p>", me));
		view.findViewById(R.id.team_taskview_reply).performClick();
		return buildNext(view, TeamNoteEditAct.class);
	}

	/** The note or task as the server holds it now, fetched through the app. */
	protected static TeamNote fetchNote(long teamId, long noteId) {
		TNAction.runAction(TeamActionType.NetGetNote, teamId, noteId);
		return TeamCacheUtils.getNote(noteId, false);
	}

	/** The team's newest note or task (type "note" or "task") as the server holds it now. */
	@SuppressWarnings("unchecked")
	protected static TeamNote newestNote(long teamId, String type) {
		if (type.equals("task"))
			TNAction.runAction(TeamActionType.NetGetTasks, teamId, 9999999999L, 20, "all");
		else
			TNAction.runAction(TeamActionType.NetGetNotes, teamId, 9999999999L, 20);
		Vector<TeamNote> list = (Vector<TeamNote>) TNAction.runAction(TeamActionType.GetNoteList, teamId, type).outputs.get(0);
		return fetchNote(teamId, list.get(0).noteId);
	}

	/** Presses the positive button of the dialog shown last. */
	protected static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForActions();
	}

	/** Types each text into the field of the id before it, clicks the button and waits for the actions. */
	protected static void typeAndClick(Activity act, int button, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2)
			((TextView) act.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		act.findViewById(button).performClick();
		waitForActions();
	}

	/** The message of the dialog shown last. */
	protected static String alertShown() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Drags the list down from its top and lets go, as a user asks for a refresh. */
	protected static void pullToRefresh(ListView list) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			list.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : 1000, 0));
		waitForActions();
	}

	/** Taps the row of group 0 with that title, as the list hands the tap to onChildClick. */
	protected static void tapChild(ExpandableListView list, String title) {
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
			if (((TeamPreferenceChild) list.getExpandableListAdapter().getChild(0, i)).title.equals(title)) {
				list.performItemClick(null, 1 + i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	@After
	public void resetStatics() throws Exception {
		waitForActions();
		for (String name : new String[] { "General.TeamSettings", "Database.TeamDb", "Data.TeamCache",
				"HttpService.TeamHttpService", "HttpService.TeamHttpUserService", "HttpService.TeamHttpTeamService",
				"HttpService.TeamHttpNoteService", "LocalService.TeamUserService", "LocalService.TeamNoteService",
				"LocalService.TeamTeamService" })
			setStatic(Class.forName("com.zalravia.Team." + name), "singleton", null);
		((Map<?, ?>) staticField(TNAction.class, "runners")).clear();
		((Map<?, ?>) staticField(TNAction.class, "responders")).clear();
		((Vector<?>) staticField(TNAction.class, "running")).clear();
	}

	protected static Object staticField(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
