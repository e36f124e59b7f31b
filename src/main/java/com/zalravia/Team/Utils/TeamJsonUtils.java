package com.zalravia.Team.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that never throw: a missing key or index gives null, values are stored as given.
 */
public class TeamJsonUtils {

	public static Object getFromJSON(JSONObject o, String key) {
		return (o == null || key == null) ? null : o.opt(key);
	}

	public static Object getFromJSON(JSONArray a, int index) {
		return a == null ? null : a.opt(index);
	}

	public static Object getFromJSON(JSONArray a, int index, String key) {
		Object o = getFromJSON(a, index);
		return (o instanceof JSONObject) ? getFromJSON((JSONObject) o, key) : null;
	}

	/** Alternating keys and values; a null value leaves its key out. */
	public static JSONObject makeJSON(Object... keyValuePairs) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
			putToJson(o, keyValuePairs[i].toString(), keyValuePairs[i + 1]);
		return o;
	}

	public static void putToJson(JSONObject o, String key, Object value) {
		if (o == null || key == null)
			return;
		try {
			o.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static JSONObject stringToJsonObject(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONArray stringToJsonArray(String s) {
		try {
			return new JSONArray(s);
		} catch (Exception e) {
			return null;
		}
	}
}
