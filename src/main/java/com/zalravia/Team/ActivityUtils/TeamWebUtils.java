/*
 * Drives a note page inside an Android WebView by turning note, reply, task and attachment data
 * into JSON and calling named page functions through javascript: URLs given to loadUrl. Most
 * senders build a JSONObject or JSONArray, pass it through makeJsJson so it fits inside a
 * single-quoted script string, log the script and load it. setWebViewContent is the main entry
 * point: it sets the page type, then task fields for task notes, then title and content, then
 * replies. Attachment display paths and states come from setAttPathAndState, which checks the
 * note's attachments and local files and falls back to bundled icons chosen by attachment type.
 */
package com.zalravia.Team.ActivityUtils;

import android.webkit.WebView;

import com.zalravia.Team.Data.TeamAttUtils;
import com.zalravia.Team.Data.TeamAttachment;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Data.TeamTaskMember;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamWebUtils {
	private final static String TAG="TeamWebUtils";

	/**
	 * Escapes backslashes first, then double and single quotes, so the text survives inside a
	 * '...' script literal; escaping backslashes last would double the ones just added for quotes.
	 * Example: JSON text {"a":"it's"} becomes {\"a\":\"it\'s\"}, which the script literal reads
	 * back as the original JSON.
	 */
	public static String makeJsJson(Object params) {
		return params
				.toString()
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("'", "\\'");
	}

	/**
	 * Logs the inner HTML of the first element with this tag through the page's webHandle.log
	 * bridge; the tag name is placed between single quotes exactly as given.
	 */
	public static void showInnerHTMLByTag(WebView webview, String TagName) {
		String js = String
				.format("javascript:window.webHandle.log(document.getElementsByTagName('%s')[0].innerHTML);",
						TagName);
		webview.loadUrl(js);
	}

	/**
	 * Same as showInnerHTMLByTag, but finds the element by id.
	 */
	public static void showInnerHTMLById(WebView webview, String id) {
		String js = String
				.format("javascript:window.webHandle.log(document.getElementById('%s').innerHTML);",
						id);
		webview.loadUrl(js);
	}

	public static void scrollToReply(WebView webview) {
		String js = String.format("javascript:scrollTo('%s');",
				"reply-container");
		webview.loadUrl(js);
	}

	/**
	 * Call order is page type first, then expiry, reminder and members for task notes only, then
	 * title and content, then replies. Task members carry status icons except when viewType is
	 * "edit".
	 */
	public static void setWebViewContent(WebView webview, TeamNote note,
			String viewType, String language) {
		String js = String.format(
				"javascript:setPageType('%s','%s','%s','%s')", "android",
				note.type, viewType, language);
		Log.d(TAG, js);
		webview.loadUrl(js);
		if (note.type.equals("task")) {
			setTaskExpires(webview, note.taskExpires);
			setTaskRemind(webview, note.taskRemind);
			if (viewType.equals("edit")) {
				setTaskMembers(webview, note.teamId,note.taskMembers, true);
			} else {
				setTaskMembers(webview, note.teamId,note.taskMembers, false);
			}
		}
		JSONObject data = TeamJsonUtils.makeJSON("title", note.title, "content",
				note.content);
		// if content is null
		if (note.content == null) {
			// An empty string replaces null so that the page always receives a content value.
			TeamJsonUtils.putToJson(data, "content", "");
		}
		js = String.format("javascript:setNote('%s')", TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);

		setWebViewReplys(webview, note.replys);

	}

	/**
	 * Replies with null content are left out of the array. Each entry that is sent carries the
	 * author's cached avatar path and the creation time formatted to the day. An empty vector
	 * still calls setReplys with an empty array.
	 */
	public static void setWebViewReplys(WebView webview, Vector<TeamNote> replys) {
		JSONArray data = new JSONArray();
		for (TeamNote note : replys) {
			if (note.content != null) {
				JSONObject obj = TeamJsonUtils.makeJSON("id", note.noteId, "name",
						note.userName, "createTime", TeamUtils.formatDateToDay(note.createTime),
						"content", note.content, "avatar",
						TeamCache.getInstance().getAvatarPath(note.teamId, note.userId),
						"userId", note.userId,
						"ats",note.formatAtsToMsg());
				data.put(obj);
			}
		}
		String js = String.format("javascript:setReplys('%s')",
				TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	/**
	 * Sends the value unchanged under "value", while the date and time formatters receive it
	 * multiplied by 1000.
	 */
	public static void setTaskExpires(WebView webview, long taskExpires) {
		JSONObject data = TeamJsonUtils.makeJSON("value", taskExpires, "date",
				TeamUtils.formatTimeToDay(taskExpires * 1000), "time",
				TeamUtils.formatTimeToTime(taskExpires * 1000));
		String js = String.format("javascript:setTaskExpires('%s')",
				TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	/**
	 * Same payload shape as setTaskExpires, sent to setTaskRemind.
	 */
	public static void setTaskRemind(WebView webview, long taskRemind) {
		JSONObject data = TeamJsonUtils.makeJSON("value", taskRemind, "date",
				TeamUtils.formatTimeToDay(taskRemind * 1000), "time",
				TeamUtils.formatTimeToTime(taskRemind * 1000));
		String js = String.format("javascript:setTaskRemind('%s')",
				TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	/**
	 * Each member's avatar path comes from the cache, keyed by team and user. Outside edit mode a
	 * status_path is added, chosen by the app language from TeamSettings.
	 */
	public static void setTaskMembers(WebView webview, long teamId,
			Vector<TeamTaskMember> taskMembers, boolean isEdit) {
		JSONArray data = new JSONArray();
		for (TeamTaskMember user : taskMembers) {
			String avatarPath = TeamCache.getInstance().getAvatarPath(teamId, user.userId);
			JSONObject obj = TeamJsonUtils.makeJSON("userId", user.userId,
					"avatar_path", avatarPath, "name", user.name);
			if (!isEdit) {
				TeamJsonUtils.putToJson(obj, "status_path", TeamWebUtils.getTaskMemberStatusPath(user.status,TeamUiUtils.isEnglish(TeamSettings.getInstance().appContext)));
			}
			data.put(obj);
		}
		String js = String.format("javascript:setTaskMembers('%s')",
				TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	/**
	 * Maps unFinished, finished and notStarted to bundled badge images, using the _en variants
	 * when english is true. Any other status returns null.
	 */
	public static String getTaskMemberStatusPath(String status,boolean english) {
		String path = null;
		if (status.equals("unFinished")) {
			if(english)
				path = "/android_asset/taskuserstatus_in_en.png";
			else
				path = "/android_asset/taskuserstatus_in.png";
		} else if (status.equals("finished")) {
			if(english)
				path = "/android_asset/taskuserstatus_finish_en.png";
			else
				path = "/android_asset/taskuserstatus_finish.png";
		} else if (status.equals("notStarted")) {
			if(english)
				path = "/android_asset/taskuserstatus_notstart_en.png";
			else
				path = "/android_asset/taskuserstatus_notstart.png";
		}
		return path;
	}

	/**
	 * Each array element is cast to JSONObject and sent in its own setAtt call, so n attachments
	 * produce n script loads.
	 */
	public static void setWebViewAtts(WebView webview, JSONArray atts, TeamNote note) {
		for (int i = 0; i < atts.length(); i++) {
			JSONObject att = (JSONObject) TeamJsonUtils.getFromJSON(atts, i);
			setWebViewAtt(webview,att, note);
		}
	}

	public static void setWebViewAtt(WebView webview, JSONObject attData, TeamNote note) {
		String js = String.format("javascript:setAtt('%s')",TeamWebUtils.makeJsJson(setAttPathAndState(attData, note)));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	/**
	 * A newly inserted attachment always starts as needUpload with an empty sign. Its path is its
	 * own file path for types 10001–19999; other types get a type icon.
	 */
	public static void insertAtt(WebView webview, TeamAttachment att) {
		JSONObject data = TeamJsonUtils.makeJSON(
				"tn-id", att.attId, 
				"tn-md5", att.md5,
				"tn-name", att.name, 
				"tn-size", att.size,
				"tn-sign", "", 
				"state", "needUpload",
				"path", getAttShowImage(att));
		String js = String.format("javascript:insertAtt('%s')",TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	public static void deleteAtt(WebView webview, TeamAttachment att) {
		JSONObject data = TeamJsonUtils.makeJSON("tn-id", att.attId);
		String js = String.format("javascript:deleteAtt('%s')", data);
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	public static void insertText(WebView webview, String text) {
		JSONObject data = TeamJsonUtils.makeJSON("value", text);
		String js = String.format("javascript:setCurrentValue('%s')",TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	public static void insertTable(WebView webview, int row, int col) {
		JSONObject data = TeamJsonUtils.makeJSON("rows", row, "cols", col);
		String js = String.format("javascript:insertTable('%s')",TeamWebUtils.makeJsJson(data));
		Log.d(TAG, js);
		webview.loadUrl(js);
	}

	public static void insertTodo(WebView webview) {
		webview.loadUrl("javascript:insertTodo()");
	}

	/**
	 * Fills in "path" and "state" on the given JSON and returns that same object. A "downloading"
	 * state keeps its state and gets the downloading icon. An attachment with uploadFlag 0 becomes
	 * needUpload with its own path. An uploaded one that is found locally by md5 and name becomes
	 * normal with that local path. One that is not found becomes init with the need-download icon
	 * and returns at once.
	 */
	public static JSONObject setAttPathAndState(JSONObject json, TeamNote note) {
		String state = TeamJsonUtils.getFromJSON(json, "state").toString();
		String path = null;
		if (state.equals("downloading")) {
			path = "/android_asset/ic_downloading.png";
			TeamJsonUtils.putToJson(json, "path", path);
		} else {
			// The id is parsed from the text of tn-id, so a non-numeric id throws
			// NumberFormatException.
			TeamAttachment att = note.getAtt(Long.valueOf(TeamJsonUtils.getFromJSON(
					json, "tn-id").toString()), true);
			if (att.uploadFlag == 0) {
				TeamJsonUtils.putToJson(json, "state", "needUpload");
				path = att.path;
			} else {
				path = TeamNoteUtils.getLocalExistAttPath(note.teamId,TeamJsonUtils.getFromJSON(json, "tn-md5").toString(),
						TeamJsonUtils.getFromJSON(json, "tn-name").toString());

				if (path == null) {
					TeamJsonUtils.putToJson(json, "state", "init");
					path = "/android_asset/ic_needdownload.png";
					TeamJsonUtils.putToJson(json, "path", path);
					// Returning here keeps the need-download icon instead of the type icon applied
					// below.
					return json;
				} else {
					TeamJsonUtils.putToJson(json, "state", "normal");
				}
			}

			String attName = TeamJsonUtils.getFromJSON(json, "tn-name").toString();
			int type = TeamAttUtils.getAttType(attName);

			// Types strictly between 10000 and 20000 keep the path found above. Every other type
			// replaces it with a bundled icon; for example, type 40001 gets the pdf icon.
			if (!(type > 10000 && type < 20000)) {
				path = getOtherAttShowImage(type);
			}
			TeamJsonUtils.putToJson(json, "path", path);
		}
		return json;
	}

	private static String getAttShowImage(TeamAttachment att) {
		String path = null;
		int type = att.type;
		if (type > 10000 && type < 20000) {
			path = att.path;
		} else {
			path = getOtherAttShowImage(type);
		}
		return path;
	}

	/**
	 * Types 20001–29999 share the audio icon, and the listed 400xx codes map to the pdf, txt,
	 * word, ppt and excel icons. Anything else, including exactly 10000 and 20000, gets the
	 * unknown icon.
	 */
	private static String getOtherAttShowImage(int type) {
		String path = null;
		if (type > 20000 && type < 30000) {
			path = "/android_asset/ic_audio.png";
		} else if (type == 40001) {
			path = "/android_asset/ic_pdf.png";
		} else if (type == 40002) {
			path = "/android_asset/ic_txt.png";
		} else if (type == 40003 || type == 40010) {
			path = "/android_asset/ic_word.png";
		} else if (type == 40005 || type == 40011) {
			path = "/android_asset/ic_ppt.png";
		} else if (type == 40009 || type == 40012) {
			path = "/android_asset/ic_excel.png";
		} else {
			path = "/android_asset/ic_unknown.png";
		}
		return path;
	}
}
