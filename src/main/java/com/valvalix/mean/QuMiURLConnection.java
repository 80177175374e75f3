package com.valvalix.mean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the SDK's requests to the QuMi service.
 */
public class QuMiURLConnection {

	private static final String TAG = "QuMiURLConnection";

	/**
	 * GETs url + params and returns the body of the answer, or null when the
	 * request fails.
	 */
	public static String connectToURL(String url, String params) {
		String requestURL = (url + params).replaceAll(" ", "%20");
		QuMiLog.i(TAG, "requestURL: " + requestURL);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			is.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			QuMiLog.e(TAG, "Exception: " + e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
