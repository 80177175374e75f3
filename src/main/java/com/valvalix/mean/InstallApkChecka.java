/*
 * Timer task that polls for a package tied to an offer, marks the offer done in the offers web
 * page, and reports the install, crediting points through the shared earn-points listener when the
 * server asks. A SharedPreferences flag keyed by ad id records a successful report, so later polls
 * only cancel the timer. The timer is also cancelled after any report attempt.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class InstallApkChecka extends TimerTask {
	private QuMiEarnPointsNotify quMiEarnPointsNotify;
	private String myadid;
	private String packageName;
	private int point;
	private boolean exFlg;
	private Timer timer;
	private Context cont;

	public InstallApkChecka(Context ctx, String packageName, String advertiseId,
			int minstallpoint, Timer timertemp) {
		this.packageName = packageName;
		this.myadid = advertiseId;
		this.point = minstallpoint;
		this.exFlg = false;
		this.timer = timertemp;
		this.cont = ctx;
		// Read once at construction, so a listener set on QuMiOffers afterwards is not used by
		// this task.
		this.quMiEarnPointsNotify = QuMiOffers.quMiEarnPointsNotify;
	}

	@Override
	public void run() {
		boolean exists = false;
		if (exFlg == false) {
			QuMiOfLog.i("InstallApkChecka安装检查",
					"InstallApkChecka即将进行安装检查");
			exists = checkExists(packageName);
			if (exists) {
				QuMiOfLog.e("1111", "111111");
				// With ad id 42 this runs javascript:updateState(42, 1) in the offers page, on
				// every poll that finds the package.
				QMOfsActivity.loadUrlOnUiThread("javascript:updateState("
						+ myadid + ", 1)");
				QuMiOfLog.e("1111", "111111");
				SharedPreferencesHelper appinscb = new SharedPreferencesHelper(
						cont, "qumiinsan");
				String tempStrInsAn = appinscb.getValue(myadid + "anins");
				// null means no report has succeeded yet; "1" means one has, so only the timer is
				// cancelled; any other value leaves the task polling.
				if (tempStrInsAn == null) {
					QuMiOfLog
							.e("InstallApkChecka", "equal 安装检查字符串检查  null");
					finalcheckannounce();
				} else {
					if (tempStrInsAn.equalsIgnoreCase("1")) {
						Log.i("qumi安", "安装 通知已经发送过");
						if (timer != null) {
							timer.cancel();
						}
					}
				}
			}
		}
	}

	private boolean checkExists(String packageName) {
		PackageInfo pi = null;
		try {
			PackageManager pm = cont.getPackageManager();
			pi = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			pi = null;
		}
		if (pi == null) {
			QuMiOfLog.i("InstallApkCheckacheckExists",
					"安装检查结果:没有安装" + packageName);
			return false;
		} else {
			QuMiOfLog.i("InstallApkCheckacheckExists",
					"安装检查结果:已经安装" + packageName);
			return true;
		}
	}

	private void finalcheckannounce() {
		QuMiOfLog.i("安装检查finalcheckannounce", "即将进行通知");

		try {
			String connectURLParams = QuMiOfConnectCore.getURLParams();
			// Adds ad_id and ad_subject, the package name, to the shared parameters, ending with a
			// trailing "&".
			connectURLParams += "&" + "ad_id=" + myadid + "&"
					+ "ad_subject=" + packageName + "&";
			String result = QuMiOfURLConnection
					.connectToURL(
							"http://exp.adservice.example/api/sdk/wallboard/stat/installed?",
							connectURLParams);
			QuMiOfLog
					.i("安装检查线程检查",
							"通知url= http://exp.adservice.example/api/sdk/wallboard/stat/installed?"
									+ connectURLParams);
			QuMiOfLog.i("安装检查线程检查", "通知返回的结果result = " + result);
			if (result == null) {
				Log.i("安装通知", "通知失败或者无返回");
			} else {

				JSONObject objAnnounceInstalled = new JSONObject(result);
				String status = objAnnounceInstalled.getString("state");

				// The "data" object and its fields are read before state is checked, so a reply
				// lacking them throws into the catch and gives no points.
				JSONObject jdatab = new JSONObject(
						objAnnounceInstalled.getString("data"));

				String whethergiveinsb = jdatab.getString("return_point");
				int givepointb = jdatab.getInt("point");

				if (status.equalsIgnoreCase("success")) {
					QuMiOfLog.e("InstallApkCheckaqumi发送安装通知",
							"InstallApkCheckafffff安装通知 成功  最终检查1");
					SharedPreferencesHelper appinsd = new SharedPreferencesHelper(
							cont, "qumiinsan");
					// Stored only on success; run checks this key on later polls.
					appinsd.putValue(myadid + "anins", "1");

					if (whethergiveinsb.equalsIgnoreCase("true")) {
						if (null != quMiEarnPointsNotify) {
							Log.i("积分奖励", "安装成功积分奖: " + givepointb);
							// Only when return_point equals "true", ignoring case, are the points
							// credited.
							quMiEarnPointsNotify.earnedQuMiPoints(givepointb);
						} else {
							Log.i("QuMiEarnPointsNotify",
									"++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
						}
					} else {
						Log.i("安装积分奖励iaca", "无需奖励 ");
					}

				} else if (status.equalsIgnoreCase("error")) {
					Log.i("发送安装通知", "安装通知 失败 ");
				}
			}

		} catch (Exception e) {
			QuMiOfLog.i("qumi发送安装通知", "ffffff安装通知 发送 失败3 ");
		}

		// Reached after success, error, a null reply or an exception alike.
		if (timer != null) {
			timer.cancel();
		}
	}

}
