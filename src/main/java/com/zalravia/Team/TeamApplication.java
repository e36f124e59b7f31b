/*
 * Runs once when the process starts, before any activity. It gives the settings the application
 * context, records the package version name, loads the saved session, and then creates the
 * database and the service singletons.
 */
package com.zalravia.Team;

import android.app.Application;
import android.content.pm.PackageManager;

import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.HttpService.TeamHttpNoteService;
import com.zalravia.Team.HttpService.TeamHttpService;
import com.zalravia.Team.HttpService.TeamHttpTeamService;
import com.zalravia.Team.HttpService.TeamHttpUserService;
import com.zalravia.Team.LocalService.TeamNoteService;
import com.zalravia.Team.LocalService.TeamTeamService;
import com.zalravia.Team.LocalService.TeamUserService;

/**
 * Starts the app: settings, the database and the services whose construction registers the
 * action runners.
 */
public class TeamApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		TeamSettings settings = TeamSettings.getInstance();
		// Must come before readPref, which does nothing while appContext is null.
		settings.appContext = getApplicationContext();
		try {
			// If the package lookup fails, appRevision keeps its default value of "1.0".
			TeamSettings.appRevision = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		settings.readPref();
		TeamDb.getInstance(this);
		TeamHttpService.getInstance();
		TeamHttpUserService.getInstance();
		TeamHttpTeamService.getInstance();
		TeamHttpNoteService.getInstance();
		TeamUserService.getInstance();
		TeamNoteService.getInstance();
		TeamTeamService.getInstance();
	}
}
