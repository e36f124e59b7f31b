package com.zalravia.Team;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.Utils.TeamUtils;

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

	/** A mounted SD card with room to spare, where the app keeps note contents and attachments. */
	protected static void mountSdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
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

	/** The logged-in manager invites a new user, who joins the team and stays logged in. */
	protected static void joinNewMember(long teamId) {
		TeamContact c = new TeamContact();
		c.phoneNumber = newMobile();
		ArrayList<TeamContact> contacts = new ArrayList<TeamContact>();
		contacts.add(c);
		TNAction.runAction(TeamActionType.Invite, teamId, contacts, "boss");
		TNAction.runAction(TeamActionType.Register, c.phoneNumber, hash("pw"));
		logIn(c.phoneNumber, "pw");
		TNAction.runAction(TeamActionType.HandleInvite, teamId, "join");
		TNAction.runAction(TeamActionType.NetGetTeams);
		TNAction.runAction(TeamActionType.NetGetMembers, teamId);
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
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " but started " + next);
		ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
		waitForActions();
		return c.get();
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
