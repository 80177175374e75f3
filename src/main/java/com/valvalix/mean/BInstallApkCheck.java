/*
 * Timer task that polls whether a target package is installed and, once it is, reports the install
 * with the stored ad and track ids and stops its timer. Each run looks the package up through
 * PackageManager. While the package is missing nothing else happens, so the task repeats on the
 * timer's schedule.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

class BInstallApkCheck extends TimerTask {
	private Context ctx;
	private String appName;
	private String displayAdURLParams;
	private String myadid;
	private String mytrackid;
	Timer timer1;
	private String targetPackage;
	
	public BInstallApkCheck(Context context,String appName,String advertiseId,String trackId,Timer timer,String packageName){  
        ctx = context;
        this.appName = appName;
        myadid = advertiseId;
        mytrackid = trackId;
        // The caller's Timer; cancelling it ends this task and any other task scheduled on it.
        timer1 = timer;
        // Captured once, so later changes to the QuMiConnectCore parameters are not seen by this
        // task.
        displayAdURLParams = QuMiConnectCore.getURLParams();
        targetPackage = packageName;
   }       
	
	@Override
	public void run() {
		boolean exists = false;
		exists = checkWhetherExists(targetPackage);
		if (exists) {
			finalcheckannounce();
			// Runs whatever the announcement's outcome, since finalcheckannounce catches its own
			// errors, so the install is reported at most once.
			timer1.cancel();
		}
	}

	private void finalcheckannounce() {
		try {
			// add params
			String result = QuMiURLConnection.connectToURL(
					"http://apt.adservice.example/api/sdk/"
							+ QuMiConstants.QM_INSTALLED_ANNOUNCE_PATH,
					displayAdURLParams + "&ad_id=" + this.myadid + "&track_id="
							+ this.mytrackid);

			if (result == null) {
				Log.i("announceInstalledT result", "0通知失败或者无返回0");
			} else {
				JSONObject objAnnounceInstalled = new JSONObject(result);
				// Only "state" is read, and success and error are just logged.
				String status = objAnnounceInstalled.getString("state");
				if (status.equalsIgnoreCase("success")) {
					QuMiLog.i("installapkcheck", "0安装通知 成功0 ");
				} else if (status.equalsIgnoreCase("error")) {
					QuMiLog.i("installapkcheck", "0安装通知 失败0 ");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean checkWhetherExists(String packageName) {
		PackageInfo pi = null;
		boolean returnValue = false;
		try {
			PackageManager pm = ctx.getPackageManager();
			// A missing package throws NameNotFoundException, which counts as not installed.
			pi = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			pi = null;
		}
		if (pi == null) {
			QuMiLog.i("checkExists", "安装检查结果:没有安装" + packageName);
			returnValue = false;
		} else {
			returnValue = true;
		}
		if (returnValue) {
			QuMiLog.i("existcheck", "exists");
		} else {
			QuMiLog.i("existcheck", "not exists");
		}
		QuMiLog.i("existcheck", "=========scan apps ends here=========");
		return returnValue;
	}
}
