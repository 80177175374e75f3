/*
 * Broadcast receiver that, when a package is added, looks up a banner ad id cached for it and, if
 * one exists, launches the app and reports an activation for that ad id. Packages without a cached
 * id are only logged.
 */
package com.valvalix.mean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class PackageReceiverTest extends BroadcastReceiver {
	Context ctxa;
	private String displayAdURLParams;

	public PackageReceiverTest(Context ctx) {
		ctxa = ctx;
		displayAdURLParams = QuMiConnectCore.getURLParams();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The data string has the form package:<name>; dropping its first 8 characters leaves,
			// for example, com.example.app.
			String packageName = intent.getDataString().substring(8);

			String adValue = "";
			String adidActive = "";
			String adNameActive = null;

			BSharedPreferencesHelper banAdCache = new BSharedPreferencesHelper(
					ctxa, "qumibannerid");
			// Keys are "ban" plus the package name; the value is the ad id.
			adValue = banAdCache.getValue("ban" + packageName);
			if (adValue != null) {
				// 只打开广告推广的应用
				Intent mIntent = context.getPackageManager()
						.getLaunchIntentForPackage(packageName);
				// Apps without a launch intent are not started, but the activation is still
				// reported.
				if (mIntent != null) {
					context.startActivity(mIntent);
				}
				adidActive = adValue;
				Log.i("adidActive", "adidActive = " + adidActive);
				Log.i("adNameActive", "adNameActive = " + adNameActive);
				try {

					// The request runs inside onReceive itself; any failure is printed and
					// ignored.
					String result = QuMiURLConnection.connectToURL(
							"http://apt.adservice.example/api/sdk/stat/actived?",
							displayAdURLParams + "&ad_id=" + adidActive);
					Log.i("hanlin", "发送激活通知发送激活通知发送激活通知发送激活通知发送激活通知");
					if (result == null) {
						Log.i("announceInstalledT result", "通知失败或者无返回");
					} else {
						JSONObject objAnnounceInstalled = new JSONObject(
								result);
						String status = objAnnounceInstalled.getString("state");
						if (status.equalsIgnoreCase("success")) {
							QuMiLog.i("hanlin激活通知banner", "安装通知 成功 ");
						} else if (status.equalsIgnoreCase("error")) {
							QuMiLog.i("hanlin激活通知banner", "安装通知 失败 ");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				Log.i("qumi", "no message");

			}

		}

	}
}
