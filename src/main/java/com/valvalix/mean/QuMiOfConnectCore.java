/*
 * Runs the base connect, keeps the wall's channel id, then on a new thread GETs the connect path
 * with the base parameters plus channel_id and reads the JSON answer. A "success" state sets
 * QuMiOfConstants.connectflg and toreturn true, while any other state, unreadable JSON or a null
 * body from a failed request sets both false. When data holds both update_url and app_name, the
 * update is recorded and versionUpdate set. The method returns before the answer arrives, so
 * callers poll the flags.
 */
package com.valvalix.mean;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offers wall's connect: the device parameters come from QuMiConnectCore,
 * the channel id is the wall's own.
 */
public class QuMiOfConnectCore extends QuMiConnectCore {

	public static boolean toreturn = false;
	public static boolean versionUpdate = false;
	public static String updateAppName;
	public static String updateUrl;
	private static String channelID;

	public static final String QUMI_OF_CONNECT = "QuMiOfConnectCore";

	// never made: QuMiConnectCore's own instance holds the device, the wall's connect is static
	private QuMiOfConnectCore(Context context) {
		super(context);
	}

	public static void requestQuMiConnect(Context context, String appid, String appsec, String channelid) {
		QuMiConnectCore.requestQuMiConnect(context, appid, appsec);
		// Stored before the thread starts, so the thread's getURLParams already sees it.
		channelID = channelid;
		new Thread(new Runnable() {
			public void run() {
				QuMiOfLog.i(QUMI_OF_CONNECT, "starting offers connect call...");
				String response = QuMiOfURLConnection.connectToURL(
						"http://exp.qumi.com/api/sdk/" + QuMiConstants.QM_CONNECT_URL_PATH, getURLParams());
				boolean success = false;
				if (response != null) {
					try {
						JSONObject obj = new JSONObject(response);
						if (obj.getString("state").equalsIgnoreCase("success")) {
							JSONObject data = obj.getJSONObject("data");
							if (data.has("update_url") && data.has("app_name")) {
								updateAppName = new File(data.getString("app_name")).getName(); // the file stays in /qumi/
								updateUrl = data.getString("update_url");
								versionUpdate = true;
							}
							success = true;
						}
					} catch (JSONException e) {
						QuMiOfLog.e(QUMI_OF_CONNECT, "connect answer unreadable: " + e.toString());
					}
				}
				// Written on every outcome, so a failed reconnect clears an earlier success;
				// versionUpdate, by contrast, is only ever set true here.
				QuMiOfConstants.connectflg = success;
				toreturn = success;
			}
		}).start();
	}

	public static String getURLParams() {
		String urlParams = QuMiConnectCore.getURLParams();
		// A null channel id, as passed in, leaves channel_id out of the request.
		if (channelID != null) {
			urlParams += "&channel_id=" + Uri.encode(channelID);
		}
		return urlParams;
	}
}
