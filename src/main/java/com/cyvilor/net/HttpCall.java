/*
 * Runs synchronously on the caller's thread, which on Android must not be the UI thread. Every
 * failure, including a thrown exception, becomes a null result and a log line.
 */
package com.cyvilor.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One blocking HTTP request. GET sends the parameters as the query string, POST as a form body.
 */
public class HttpCall {
	static final String TAG = "HttpCall";

	/**
	 * Returns the response body, or null when the request fails.
	 */
	public static String Send(String url, String params, String method) {
		HttpURLConnection con = null;
		try {
			boolean post = "POST".equalsIgnoreCase(method);
			boolean hasParams = params != null && params.length() > 0;
			// With params x=1, the url a/b gives a/b?x=1 and a/b?k=v gives a/b?k=v&x=1. POST and
			// empty params leave the url as it is.
			String target = (!post && hasParams) ? url + (url.contains("?") ? "&" : "?") + params : url;
			con = (HttpURLConnection) new URL(target).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod(post ? "POST" : "GET");
			if (post && hasParams) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			int code = con.getResponseCode();
			// Status 400 and above reads the error stream, which can be null, hence the null test
			// in the loop. That body is still returned, not null.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			Log.i(TAG, method + " " + target + " -> " + code);
			// Decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, method + " " + url + " failed: " + e);
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
