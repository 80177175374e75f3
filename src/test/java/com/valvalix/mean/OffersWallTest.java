/*
 * Drives the offers wall end to end: connecting with a channel id, opening QMOfsActivity and
 * calling its "wallboard" JavaScript interface as the wall page would, then checking the server's
 * reports, the updateState calls loaded into the WebView, the points the host earns and stored
 * times. Download and activation state lives in the SharedPreferences files qumiAppStats,
 * qumiactan and qumiVerCheck, which tests write directly to stage earlier downloads or move time
 * windows. Each test uses its own app code so requests() sees only its own reports.
 */
package com.valvalix.mean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffersWallTest extends SdkTestSupport {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
	QMOfsActivity wall;
	QMOfsActivity.WallBoardJavaScriptInterfaceNow wallboard;

	/**
	 * The connect flags are static and outlive a test in the same process, so they are cleared to
	 * let openWall's wait see this test's connect and to keep an update found earlier from
	 * prompting again.
	 */
	@Before
	public void freshProcess() {
		QuMiOfConnectCore.toreturn = false;
		QuMiOfConstants.connectflg = false;
		QuMiOfConnectCore.versionUpdate = false;
	}

	/** Connects appCode, opens the wall as the SDK starts it, and takes its JS interface. */
	void openWall(String appCode) {
		QuMiOfConnect.ConnectQuMi(host, appCode, "secret", "ch7");
		// The connect answers on another thread, so the wall opens only once the flag is up.
		waitFor("the connect", QuMiOfConnect::queryflg);
		QuMiOfConnect.getQumiConnectInstance().showOffers();
		// showOffers is only recorded as a started intent; building the activity from it runs the
		// wall as the SDK starts it.
		wall = Robolectric.buildActivity(QMOfsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// The interface registered as "wallboard" is the one the wall page calls; tests call its
		// dispatch directly.
		wallboard = (QMOfsActivity.WallBoardJavaScriptInterfaceNow) shadowOf(QMOfsActivity.webView)
				.getJavascriptInterface("wallboard");
	}

	/** A wall ad as the wall page hands it to dispatch. */
	String wallAd(int adId, String appName, String packageName, String active) {
		// The download URL points at the local server's /files/<appName>.apk; steps_point gives 10
		// for the install and the points for each activation in turn, as the reader's [20,5] pays
		// 20 then 5.
		return "{\"ad_id\":" + adId + ",\"app_name\":\"" + appName + "\",\"package_name\":\"" + packageName
				+ "\",\"download_url\":\"http://127.0.0.1:" + server.port() + "/files/" + appName
				+ ".apk\",\"point\":50,\"steps_point\":{\"install\":10,\"active\":" + active + "},\"page_level\":1}";
	}

	String reader() {
		return wallAd(201, "QuMiReader", "com.qumi.reader", "[20,5]");
	}

	String lastLoaded() {
		return shadowOf(QMOfsActivity.webView).getLastLoadedUrl();
	}

	/** Leaves appName's .apk in storage with its download time key at time, as an earlier download did. */
	void leaveDownload(String appName, String key, long time) throws Exception {
		File apk = externalFile(appName + ".apk");
		apk.getParentFile().mkdirs();
		// One byte, so a later length of 1 shows the file was not fetched again.
		Files.write(apk.toPath(), new byte[] { 1 });
		new SharedPreferencesHelper(host, "qumiAppStats").putLong(appName + key, time);
	}

	/**
	 * The tests expect a wall activation only once the app appears among recent tasks, so this
	 * makes it look as if it ran.
	 */
	void addRecentTask(Intent launch) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = launch;
		ActivityManager am = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setRecentTasks(Collections.singletonList(task));
	}

	@Test
	public void connectsAndOpensTheWall() {
		openWall("wall-open");

		// The connect request carries channel_id ch7, and so does the wall page's URL.
		assertTrue(requests("/api/sdk/connect", "wall-open").get(0).contains("&channel_id=ch7"));
		assertTrue(lastLoaded(), lastLoaded().startsWith("http://exp.qumi.com/api/sdk/wallboard?app_code=wall-open&"));
		assertTrue(lastLoaded(), lastLoaded().contains("&channel_id=ch7&publisher_user_id="));
		assertNotNull(wallboard);
	}

	@Test
	public void failedConnectShowsItsPageWhichTheBackKeyLeaves() {
		openWall("wall-fine");
		QMOfsActivity bare = Robolectric.buildActivity(QMOfsActivity.class, new Intent(host, QMOfsActivity.class))
				.setup().get(); // started with none of its extras
		// The failure text is expected both for a wall started without extras and for one opened
		// after a failed connect.
		assertEquals("连接失败,请检查网络或返回重试", views(bare.getWindow().getDecorView(), TextView.class).get(0)
				.getText().toString());

		// Three-argument connect with an empty app code; its connect request carries no
		// channel_id.
		QuMiOfConnect.ConnectQuMi(host, "", "secret");
		// openWall left the flag true, so waiting for false shows the failed connect has answered.
		waitFor("the failed connect", () -> !QuMiOfConnect.queryflg());
		assertFalse(requests("/api/sdk/connect", "").get(0).contains("channel_id"));
		QuMiOfConnect.getQumiConnectInstance().showOffers();
		QMOfsActivity failed = Robolectric.buildActivity(QMOfsActivity.class, shadowOf(host).getNextStartedActivity())
				.setup().get();

		List<TextView> texts = views(failed.getWindow().getDecorView(), TextView.class);
		assertEquals("连接失败,请检查网络或返回重试", texts.get(0).getText().toString());
		// On the failure page the back key finishes the activity.
		failed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(failed.isFinishing());
	}

	@Test
	public void downloadIsAnnouncedInstalledAndRewarded() throws Exception {
		openWall("wall-dl");
		wallboard.dispatch("download", reader());
		// awaitRequest sleeps without idling the main looper, so what the download thread posts to
		// the UI thread stays queued and the WebView still shows the http page.
		awaitRequest("/api/sdk/wallboard/stat/downloaded", "wall-dl");
		assertTrue(lastLoaded(), lastLoaded().startsWith("http:")); // the download thread leaves the WebView to the UI thread

		assertTrue(waitForRequest("/api/sdk/wallboard/stat/clicked", "wall-dl").endsWith("&ad_id=201&"));
		assertTrue(waitForRequest("/api/sdk/wallboard/stat/downloaded", "wall-dl").contains("&ad_id=201&"));
		// updateState(ad, 2) marks a downloaded ad and updateState(ad, 1) an installed one, the
		// same codes checkstate answers.
		assertEquals("javascript:updateState(201, 2)", lastLoaded());
		assertEquals("placeholder for /files/QuMiReader.apk",
				new String(Files.readAllBytes(externalFile("QuMiReader.apk").toPath()), "UTF-8"));
		assertInstaller(waitForStarted(host, Intent.ACTION_VIEW), "QuMiReader");

		installApp("com.qumi.reader");
		waitForRequest("/api/sdk/wallboard/stat/installed", "wall-dl");
		// 10 is the install step's points from steps_point.
		waitFor("the install points", () -> host.earned.equals(Arrays.asList(10)));
		assertEquals("javascript:updateState(201, 1)", lastLoaded());
	}

	@Test
	public void downloadedApkIsInstalledWithoutDownloadingAgain() throws Exception {
		openWall("wall-local");
		// A finished download stamped now makes the wall install the file already there.
		leaveDownload("QuMiReader", "dFinishTime", System.currentTimeMillis());
		wallboard.dispatch("download", reader());

		assertInstaller(waitForStarted(host, Intent.ACTION_VIEW), "QuMiReader");
		installApp("com.qumi.reader");
		awaitRequest("/api/sdk/wallboard/stat/installed", "wall-local");
		assertTrue(lastLoaded(), lastLoaded().startsWith("http:")); // the install check's thread leaves it to the UI thread
		String installed = waitForRequest("/api/sdk/wallboard/stat/installed", "wall-local");
		assertEquals("javascript:updateState(201, 1)", lastLoaded());
		assertTrue(installed, installed.contains("&ad_id=201&"));
		waitFor("the install points", () -> host.earned.equals(Arrays.asList(10)));
		// Still the one byte leaveDownload wrote.
		assertEquals(1, externalFile("QuMiReader.apk").length()); // not downloaded again
	}

	@Test
	public void apkStillDownloadingIsFetchedAgainOnlyAfterFiftySeconds() throws Exception {
		openWall("wall-busy");
		// an app that no other test installs, so that its install check stays idle
		String busy = wallAd(301, "QuMiBusy", "com.qumi.busy", "[1]");
		// Started 49 s ago, inside the 50-second window, so the wall refuses with a toast;
		// restamped 51 s ago, it downloads again.
		leaveDownload("QuMiBusy", "dStart", System.currentTimeMillis() - 49_000);
		wallboard.dispatch("download", busy);
		waitFor("the toast", () -> ShadowToast.showedToast("该应用已经在下载中，不需重复下载"));

		leaveDownload("QuMiBusy", "dStart", System.currentTimeMillis() - 51_000);
		wallboard.dispatch("download", busy);
		waitForRequest("/api/sdk/wallboard/stat/downloaded", "wall-busy");
		// Only the second dispatch reports a download.
		assertEquals(1, requests("/api/sdk/wallboard/stat/downloaded", "wall-busy").size());
	}

	@Test
	public void installedAppIsLaunchedAndActivatedAtMostEveryTenSeconds() throws Exception {
		// Installed before the wall opens, so dispatching a download launches the app and reports
		// an activation instead.
		Intent launch = installApp("com.qumi.reader");
		openWall("wall-run");
		wallboard.dispatch("download", reader());

		assertEquals(launch.getComponent(), waitForStarted(host, Intent.ACTION_MAIN).getComponent());
		assertTrue(ShadowToast.showedToast("该应用已经安装过"));
		// active_count=0 for the first activation, worth 20 points; the second sends 1 and earns
		// 5.
		assertTrue(waitForRequest("/api/sdk/wallboard/stat/actived", "wall-run").endsWith("&active_count=0&"));
		waitFor("the activation points", () -> host.earned.equals(Arrays.asList(20)));

		wallboard.dispatch("download", reader());
		// Half a second later the last activation is inside the 10-second gap, so no second
		// report.
		Thread.sleep(500);
		assertEquals(1, requests("/api/sdk/wallboard/stat/actived", "wall-run").size());

		// 201acttime in qumiactan holds the last activation time; moving it 10 s back allows the
		// next one.
		new SharedPreferencesHelper(host, "qumiactan").putLong("201acttime", System.currentTimeMillis() - 10_000);
		wallboard.dispatch("download", reader());
		waitFor("the second activation points", () -> host.earned.equals(Arrays.asList(20, 5)));
		assertTrue(requests("/api/sdk/wallboard/stat/actived", "wall-run").get(1).endsWith("&active_count=1&"));

		// the same device reports the first activation again: no more points
		SharedPreferencesHelper activations = new SharedPreferencesHelper(host, "qumiactan");
		// With qumiactan cleared the wall reports active_count=0 again; the test then waits for
		// the stored count to read 1 and checks that earned is unchanged.
		host.getSharedPreferences("qumiactan", Context.MODE_PRIVATE).edit().clear().commit();
		wallboard.dispatch("download", reader());
		// getInt reads the same preferences file the wall writes, so it sees the count once
		// stored.
		waitFor("the repeated activation answered", () -> activations.getInt("201actcount") == 1);
		assertTrue(requests("/api/sdk/wallboard/stat/actived", "wall-run").get(2).endsWith("&active_count=0&"));
		assertEquals(Arrays.asList(20, 5), host.earned);
	}

	@Test
	public void checkstateAnswersEachAdsState() throws Exception {
		openWall("wall-state");
		installApp("com.qumi.one");
		leaveDownload("Two", "dFinishTime", System.currentTimeMillis());
		leaveDownload("Three", "dStart", System.currentTimeMillis());
		// Keyed by ad id; the states expected are 1 installed, 2 downloaded, 3 still downloading
		// and 0 for none.
		String ads = "{\"1\":" + wallAd(1, "One", "com.qumi.one", "[1]") + ",\"2\":" + wallAd(2, "Two", "com.qumi.two", "[1]")
				+ ",\"3\":" + wallAd(3, "Three", "com.qumi.three", "[1]") + ",\"4\":"
				+ wallAd(4, "Four", "com.qumi.four", "[1]") + "}";

		JSONObject states = new JSONObject(wallboard.dispatch("checkstate", ads));
		assertEquals("1", states.getJSONObject("1").getString("state"));
		assertEquals("2", states.getJSONObject("2").getString("state"));
		assertEquals("3", states.getJSONObject("3").getString("state"));
		assertEquals("0", states.getJSONObject("4").getString("state"));
	}

	@Test
	public void leavingTheWall() {
		openWall("wall-leave");
		// With a page to go back to, both the back key and backPage with page_level detail call
		// goBack, so two invocations are expected.
		shadowOf(QMOfsActivity.webView).setCanGoBack(true);
		// Keys other than back are not handled: onKeyDown returns false.
		assertFalse(wall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wallboard.dispatch("backPage", "{\"page_level\":\"detail\"}");
		// Idles the main looper so work posted from dispatch runs before the count.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(QMOfsActivity.webView).getGoBackInvocations());
		assertFalse(wall.isFinishing());
		// page_level list leaves the wall.
		wallboard.dispatch("backPage", "{\"page_level\":\"list\"}");
		assertTrue(wall.isFinishing());

		openWall("wall-leave");
		// backPage1 finishes the wall even with an empty object.
		wallboard.dispatch("backPage1", "{}");
		assertTrue(wall.isFinishing());
	}

	@Test
	public void installedWallAppIsLaunchedAndActivatedWhenItRuns() {
		openWall("wall-added");
		wallboard.dispatch("download", reader());
		waitForRequest("/api/sdk/wallboard/stat/downloaded", "wall-added");
		// Installed only after the download was reported, so the broadcast is what leads to launch
		// and activation.
		Intent launch = installApp("com.qumi.reader");
		installApp("com.other.app");
		// The reader now shows as a recent task, which the activation needs.
		addRecentTask(launch);

		// The unrelated package is announced first and must not be launched.
		host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
		host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.qumi.reader")));
		assertTrue(waitForRequest("/api/sdk/wallboard/stat/actived", "wall-added").contains("&ad_id=201&"));
		waitFor("the activation points", () -> host.earned.contains(20));
		assertEquals(Arrays.asList("com.qumi.reader"), launchedPackages(host));
		// Exactly one actived report for the reader.
		assertEquals(1, requests("/api/sdk/wallboard/stat/actived", "wall-added").size());
		waitForRequest("/api/sdk/wallboard/stat/installed", "wall-added"); // the download's install check ends too
	}

	@Test
	public void activationIsFoundLaterByActApkCheck() {
		openWall("wall-later");
		String music = wallAd(202, "QuMiMusic", "com.qumi.music", "[25]");
		wallboard.dispatch("download", music);
		waitForRequest("/api/sdk/wallboard/stat/downloaded", "wall-later");
		Intent launch = installApp("com.qumi.music");
		host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.qumi.music")));
		// Idles the looper so the broadcast is handled; with no recent task yet, no activation is
		// reported.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(requests("/api/sdk/wallboard/stat/actived", "wall-later").isEmpty());

		addRecentTask(launch);
		// Once the app shows among recent tasks, the later check reports ad 202 by name with
		// active_count=0 and pays its 25 points.
		String actived = waitForRequest("/api/sdk/wallboard/stat/actived", "wall-later");
		assertTrue(actived, actived.endsWith("&ad_id=202&ad_subject=QuMiMusic&active_count=0"));
		waitFor("the activation points", () -> host.earned.contains(25));
		waitForRequest("/api/sdk/wallboard/stat/installed", "wall-later"); // the download's install check ends too
	}

	@Test
	public void wallLinksStayOnTheWallHostAndOthersOpenTheBrowser() {
		openWall("wall-links");
		WebView webView = QMOfsActivity.webView;
		// A link on exp.qumi.com loads in the same WebView.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://exp.qumi.com/api/sdk/wallboard?page=2");
		assertEquals("http://exp.qumi.com/api/sdk/wallboard?page=2", lastLoaded());

		// Any other host starts a browser intent from the wall, which stays open.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://news.example/");
		Intent browser = shadowOf(wall).getNextStartedActivity();
		assertEquals(Uri.parse("http://news.example/"), browser.getData());
		assertFalse(wall.isFinishing());

		// A wall started with DISPLAY_AD_URL instead finishes once it sends an outside link to the
		// browser.
		Intent display = new Intent(host, QMOfsActivity.class).putExtra("DISPLAY_AD_URL", "http://exp.qumi.com/ad");
		QMOfsActivity adPage = Robolectric.buildActivity(QMOfsActivity.class, display).setup().get();
		shadowOf(QMOfsActivity.webView).getWebViewClient().shouldOverrideUrlLoading(QMOfsActivity.webView,
				"http://news.example/");
		assertTrue(adPage.isFinishing());
	}

	@Test
	public void updatePromptDownloadsTheNewVersionOrWaitsFiveDays() throws Exception {
		// server.updates maps a package name to a new version and app name, offering this host app
		// an update; it is cleared in finally so only this connect gets it.
		server.updates.put(host.getPackageName(), new String[] { "9.0", "QuMiHost" });
		try {
			openWall("wall-update");
		} finally {
			server.updates.clear();
		}
		waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The title names QuMiHost, the app_name the connect answer carried.
		assertEquals("应用QuMiHost有新版本", shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertInstaller(waitForStarted(host, Intent.ACTION_VIEW), "QuMiHost");
		// The new version is saved as QuMiHost.apk in /qumi/ and handed to the installer.
		assertTrue(externalFile("QuMiHost.apk").exists());

		ShadowAlertDialog.reset();
		// versionUpdate is only ever set true by the connect and is not reset within a test, so
		// this open prompts again though the server offers no update now.
		openWall("wall-update");
		waitFor("the update prompt again", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// After declining, the test expects no prompt for five days.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowAlertDialog.reset();
		openWall("wall-update");
		// Six seconds give a delayed prompt time to appear before the looper runs and its absence
		// is checked.
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A check time in qumiVerCheck five days and one second ago lies past the wait, so the
		// prompt returns.
		new SharedPreferencesHelper(host, "qumiVerCheck").putLong("QuMiHost", System.currentTimeMillis() - 5 * DAY - 1000);
		openWall("wall-update");
		waitFor("the prompt five days later", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void pointsAreKeptAndNeverSpentBelowZero() {
		QuMiOfConnect.ConnectQuMi(host, "wall-points", "secret");
		QuMiOfConnect qumi = QuMiOfConnect.getQumiConnectInstance();

		// awardPoints and spendPoints return the new total: 0 + 30 = 30, then 30 - 12 = 18.
		assertEquals(30, qumi.awardPoints(30));
		assertEquals(18, qumi.spendPoints(12));
		// showpoints(host) also hands the total to the host's getUpdatePoints.
		assertEquals(18, qumi.showpoints(host));
		assertEquals(18, host.pointTotal);
		// Spending 100 of 18 leaves 0 rather than -82.
		assertEquals(0, qumi.spendPoints(100));
		assertEquals(0, qumi.showpoints());
	}
}
