/*
 * Builds the shared Apache HttpClient on the first call and returns that same instance on every
 * later call. getHttpClient is synchronized, so concurrent first calls still build only one
 * client.
 */
package com.zalravia.Team.Http;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HTTP client the app shares across threads.
 */
public class TeamHttpClient {
	/**
	 * Used both as the connect timeout and as the socket read timeout, so a stalled read fails
	 * after 30 seconds.
	 */
	private static final int TIMEOUT_MS = 30000;
	private static HttpClient client;

	public static synchronized HttpClient getHttpClient(Context ctx) {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
			// Up to 20 pooled connections in total, which ThreadSafeClientConnManager shares among
			// the calling threads.
			ConnManagerParams.setMaxTotalConnections(params, 20);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return client;
	}
}
