package com.zalravia.Team.Http;

import com.zalravia.Team.General.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Builds request URLs and reads response entities.
 */
public class TeamHttpUtils {
	private static final String TAG = "TeamHttpUtils";

	/** url?k=v&..., each value as its toString text, as given. */
	public static String buildURL(String url, JSONObject params) {
		if (params == null || params.length() == 0)
			return url;
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		Iterator<?> it = params.keys();
		while (it.hasNext()) {
			String key = it.next().toString();
			sb.append(sep).append(key).append('=').append(params.opt(key));
			sep = '&';
		}
		return sb.toString();
	}

	/** The body as a JSON object, or null. */
	public static JSONObject readResultEntity(HttpEntity entity) {
		if (entity == null)
			return null;
		try {
			String body = EntityUtils.toString(entity, "UTF-8");
			return new JSONObject(body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes a file body to outPath and gives {"resultCode":0}; a JSON body is an error and is
	 * given back; null if the entity cannot be read or written.
	 */
	public static JSONObject readEntityToFile(HttpEntity entity, String outPath) {
		if (entity == null)
			return null;
		Header type = entity.getContentType();
		if (type != null && type.getValue().contains("json"))
			return readResultEntity(entity);
		try {
			File f = new File(outPath);
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
			return new JSONObject().put("resultCode", 0);
		} catch (Exception e) {
			e.printStackTrace();
			new File(outPath).delete();
			return null;
		}
	}
}
