/*
 * Sends the app's requests to the server and routes each successful reply to a result handler.
 * Callers run an OpenUrl action, which reaches openUrl through the runner that the private
 * constructor registers. openUrl builds the URL from the shared static HOST and makes sure a
 * client token exists, plus an access token when the command needs one, by running RegisterClient
 * or Login child actions. It writes both tokens into the JSON params and tries the request up to
 * getReopenCount times. handleResultError turns the reply's resultCode into a retry, a final
 * failure or success, and on success the handler found in handleMap by command name post-processes
 * the action.
 */
package com.zalravia.Team.HttpService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamErrorCode;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Http.TeamHttpHelper;
import com.zalravia.Team.Http.TeamHttpUtils;
import com.zalravia.Team.HttpResultService.TeamHttpResultNoteService;
import com.zalravia.Team.HttpResultService.TeamHttpResultTeamService;
import com.zalravia.Team.HttpResultService.TeamHttpResultUserService;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamHttpService {

	private static final String TAG = "TeamHttpService";

	public enum HostMode {
		dev, test, www
	};

	/**
	 * Marked volatile so that a thread passing the unlocked check in getInstance sees a fully
	 * constructed instance.
	 */
	private static volatile TeamHttpService singleton = null;
	/**
	 * Maps a command name to the handler run after a successful reply. It is filled once in the
	 * constructor and only read in openUrl.
	 */
	private Hashtable<String, TNAction.TNRunner> handleMap;
	// The system property team.host points the app at another server, e.g. one on this machine.
	private static String HOST = System.getProperty("team.host", "https://www.team-service.example/");

	public static TeamHttpService getInstance() {

		// The outer check skips locking once the instance exists, and the inner check under the
		// lock stops two threads that both saw null from each building one.
		if (singleton == null) {
			synchronized (TeamHttpService.class) {
				if (singleton == null) {
					singleton = new TeamHttpService();
				}
			}
		}
		return singleton;
	}

	/**
	 * HOST is read on each openUrl call, so switching affects only later requests. A null mode
	 * leaves the host unchanged.
	 */
	public static void selectHost(HostMode mode) {
		if (mode == HostMode.dev) {
			HOST = "https://dev.team-service.example/";
		} else if (mode == HostMode.test) {
			HOST = "https://test.team-service.example/";
		} else if (mode == HostMode.www) {
			HOST = "https://www.team-service.example/";
		}
	}

	private TeamHttpService() {
		Log.d(TAG, "TeamHttpService()");
		// The runner method and every handler below are named by string, so renaming one of those
		// methods means changing its string here too.
		TNAction.regRunner(TeamActionType.OpenUrl, this, "openUrl");
		handleMap = new Hashtable<String, TNAction.TNRunner>();
		// A command missing from this map still finishes with its reply, just without
		// post-processing. Several commands share a handler, for example getNotes, getReplys and
		// getTasks.
		handleMap.put("registerClient", new TNAction.TNRunner(TeamHttpResultUserService.class, "handle_RegisterClient", TNAction.class));
		handleMap.put("login", new TNAction.TNRunner(TeamHttpResultUserService.class, "handle_Login", TNAction.class));
		handleMap.put("setUserInfo", new TNAction.TNRunner(TeamHttpResultUserService.class, "handle_SetUserInfo", TNAction.class));

		handleMap.put("getTeamNews", new TNAction.TNRunner(TeamHttpResultTeamService.class, "handle_GetTeamNews", TNAction.class));
		handleMap.put("getMembers", new TNAction.TNRunner(TeamHttpResultTeamService.class, "handle_GetMembers", TNAction.class));
		handleMap.put("getTeams", new TNAction.TNRunner(TeamHttpResultTeamService.class, "handle_GetTeams", TNAction.class));
		handleMap.put("remove", new TNAction.TNRunner(TeamHttpResultTeamService.class, "handle_Remove", TNAction.class));
		handleMap.put("getTeamInfo", new TNAction.TNRunner(TeamHttpResultTeamService.class, "handle_GetTeamInfo", TNAction.class));

		handleMap.put("getNotes", new TNAction.TNRunner(TeamHttpResultNoteService.class, "handle_GetNotes", TNAction.class));
		handleMap.put("getNote", new TNAction.TNRunner(TeamHttpResultNoteService.class, "handle_GetNote", TNAction.class));
		handleMap.put("getReplys", new TNAction.TNRunner(TeamHttpResultNoteService.class, "handle_GetNotes", TNAction.class));
		handleMap.put("getNoteNews", new TNAction.TNRunner(TeamHttpResultNoteService.class, "handle_GetNoteNews", TNAction.class));
		handleMap.put("getTasks", new TNAction.TNRunner(TeamHttpResultNoteService.class, "handle_GetNotes", TNAction.class));
		handleMap.put("getTask", new TNAction.TNRunner(TeamHttpResultNoteService.class, "handle_GetNote", TNAction.class));
		handleMap.put("changeMobile", new TNAction.TNRunner(TeamHttpResultUserService.class, "handle_ChangeMobile", TNAction.class));

		handleMap.put("getAts", new TNAction.TNRunner(TeamHttpResultNoteService.class, "handle_GetAts", TNAction.class));

	}

	public void openUrl(TNAction aAction) {
		// inputs holds the HTTP method at 0, the command appended to HOST at 1, optional params at
		// 2, and for downloadFile the output path at 3.
		String method = (String) aAction.inputs.get(0);
		String cmd = (String) aAction.inputs.get(1);
		JSONObject params = null;
		if (aAction.inputs.size() > 2) {
			params = (JSONObject) aAction.inputs.get(2);
		}

		String url = HOST + cmd;

		TeamSettings settings = TeamSettings.getInstance();

		// Without a network the action fails at once, before any attempt is spent.
		if (!TeamUtils.isNetWork(settings.appContext)) {
			aAction.failed(TeamErrorCode.Net_Unreachable);
			return;
		}

		TeamErrorCode errorCode = TeamErrorCode.Net_UnknownError;
		// This is the total number of requests, not extra retries: 3 allows three sends.
		int reopenCount = getReopenCount(cmd);

		while (reopenCount > 0) {
			reopenCount--;
			// A token is treated as usable only when it is 32 characters long. After
			// handleResultError clears a rejected token to "", the next attempt registers or logs
			// in again before resending.
			if (!cmd.equals("registerClient") && settings.clientToken.length() != 32) {
				aAction.runChildAction(TeamActionType.RegisterClient);
			}
			if (isNeedLogin(cmd, params) && settings.accessToken.length() != 32) {
				aAction.runChildAction(TeamActionType.Login, settings.mobile, settings.password);
			}
			// JSONObject.put replaces existing keys, so a retry sends the refreshed tokens. Params
			// passed by the caller are changed in place.
			params = addUserParams(cmd, params);

			Log.i(TAG, url);
			HttpEntity entity = null;
			try {
				TeamHttpHelper httpHelper = new TeamHttpHelper(settings.appContext);
				entity = httpHelper.tryOpenUrl(method, url, params);
			} catch (TeamHttpHelper.RestHttpException e) {
				errorCode = TeamErrorCode.Net_Unreachable;
				e.printStackTrace();
				break;
			} catch (HttpException e) {
				errorCode = TeamErrorCode.Net_Timeout;
				e.printStackTrace();
				continue;
			} catch (Exception e) {
				errorCode = TeamErrorCode.Net_UnknownError;
				e.printStackTrace();
				break;
			}

			JSONObject result = null;
			if (cmd.equals("downloadFile")) {
				// The download is written to the given path, and the returned JSON still goes
				// through the resultCode check below.
				String outPath = (String) aAction.inputs.get(3);
				result = TeamHttpUtils.readEntityToFile(entity, outPath);
			} else {
				result = TeamHttpUtils.readResultEntity(entity);
			}

			errorCode = handleResultError(result);
			// Parameter and server errors fail at once with the reply attached. A missing reply or
			// a rejected token uses up an attempt and retries.
			if (errorCode != null) {
				if (errorCode == TeamErrorCode.Net_ParamsError || errorCode == TeamErrorCode.Net_ServerError) {
					aAction.failed(errorCode, result);
					return;
				}
				continue;
			}

			// The action is marked finished with the raw reply before the handler runs.
			aAction.finished(result);
			TNAction.TNRunner handler = handleMap.get(cmd);
			if (handler != null) {
				handler.run(aAction);
			}
			return;
		}

		// Reached when attempts run out or an exception broke the loop; the last error is
		// reported, so three timeouts give Net_Timeout.
		aAction.failed(errorCode);
		return;

	}

	/**
	 * Returns null when the request itself succeeded at this level, otherwise a transport or token
	 * error. Codes 10001 and 10003 clear the client token, 10002 and 10004 clear the access token,
	 * and both cases save settings. A code such as 85000 gives Net_ParamsError and 90000 or above
	 * gives Net_ServerError.
	 */
	private TeamErrorCode handleResultError(JSONObject result) {
		if (result == null)
			return TeamErrorCode.Net_Unreachable;
		int errCode = Integer.valueOf(TeamJsonUtils.getFromJSON(result, "resultCode").toString());

		if (errCode != 0) {
			Log.e(TAG, result.toString());
		}

		TeamSettings settings = TeamSettings.getInstance();
		if (errCode == 10001 || errCode == 10003) {
			settings.clientToken = "";
			settings.savePref(true);
			return TeamErrorCode.ClientToken_Invalid;
		} else if (errCode == 10002 || errCode == 10004) {
			settings.accessToken = "";
			settings.savePref(false);
			return TeamErrorCode.UserToken_Invalid;
		} else if (errCode >= 80000 && errCode < 90000) {
			return TeamErrorCode.Net_ParamsError;
		} else if (errCode >= 90000) {
			return TeamErrorCode.Net_ServerError;
		}

		// Zero and business codes such as 20041 fall through here, so the action finishes and its
		// handler reads resultCode itself.
		return null;
	}

	private JSONObject addUserParams(String cmd, JSONObject params) {
		// needLogin is computed before a null params is replaced, so getSMSCode called without
		// params is still treated as not needing login.
		boolean needLogin = isNeedLogin(cmd, params);
		if (params == null) {
			params = new JSONObject();
		}

		TeamSettings settings = TeamSettings.getInstance();
		if (!cmd.equals("registerClient")) {
			try {
				params.put("clientToken", settings.clientToken);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		if (needLogin) {
			try {
				params.put("accessToken", settings.accessToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return params;
	}

	private int getReopenCount(String cmd) {
		// 登出、检查手机号、注册客户端 一次机会
		if (cmd.equals("logout") || cmd.equals("registerClient") || cmd.equals("checkMobile")) {
			return 1;
		}
		// 其它 三次机会
		return 3;
	}

	private boolean isNeedLogin(String cmd, JSONObject params) {
		// Login is required unless the command is one of those listed. getSMSCode is exempt only
		// with no params or with vtype forgotPassword.
		boolean result = true;

		if (cmd.equals("registerClient")) {
			result = false;
		} else if (cmd.equals("checkMobile")) {
			result = false;
		} else if (cmd.equals("register")) {
			result = false;
		} else if (cmd.equals("login")) {
			result = false;
		} else if (cmd.equals("resetPassword")) {
			result = false;
		} else if (cmd.equals("getSMSCode")) {
			if (params == null || "forgotPassword".equals(TeamJsonUtils.getFromJSON(params, "vtype"))) {
				result = false;
			}
		}

		return result;
	}

}
