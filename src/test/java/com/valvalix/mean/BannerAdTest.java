/*
 * Drives the banner AdView against the local ad server and checks what the server is told: the
 * banner shown and its displayed report, refresh, clicks that open a page or download and install
 * an app, activation on package install, errors passed to the notifier, the image cache and the
 * device id. Each test uses its own app code, and requests() matches "app_code=<code>&", so
 * banner-cache never matches banner-cache2 and reports from other tests stay out.
 */
package com.valvalix.mean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends SdkTestSupport {

	/**
	 * Built with setup() for each test instance, so every test gets a resumed host with its own
	 * queue of started activities.
	 */
	HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

	/** Connects appCode, lets the server pass over skip ads, and shows the next one in an AdView. */
	AdView showAd(String appCode, int skip) {
		QuMiConnect.ConnectQuMi(host, appCode, "secret");
		for (int i = 0; i < skip; i++) {
			// The parameters end in "&" so that requests() counts these calls under appCode; after
			// one such call the view gets ad 102 with track t102-1, as the download tests expect,
			// instead of ad 101.
			QuMiURLConnection.connectToURL("http://ads.example/api/sdk/ad/get?", "app_code=" + appCode + "&");
		}
		AdView adView = new AdView(host, Robolectric.buildAttributeSet().build());
		host.setContentView(adView);
		// Two children: index 0 is the test-text view, index 1 the ad image.
		waitFor("the banner", () -> adView.getChildCount() == 2);
		return adView;
	}

	@Test
	public void showsBannerFromTheServer() {
		QuMiConnect.ConnectQuMi(host, "banner-show", "secret");
		AdView adView = new AdView(host);
		host.setContentView(adView);

		waitFor("the banner", () -> adView.getChildCount() == 2);
		View ad = adView.getChildAt(1);
		assertEquals(View.GONE, adView.getChildAt(0).getVisibility()); // no test text is shown
		assertTrue(ad.getBackground() instanceof BitmapDrawable);
		assertEquals(320, ad.getLayoutParams().width);
		assertEquals(50, ad.getLayoutParams().height);
		// Deploy mode, because QuMiConnectCore.tMode is false here; failuresReachTheNotifier sets
		// it and expects mode=test.
		assertTrue(requests("/api/sdk/ad/get", "banner-show").get(0).contains("&mode=deploy"));
		String displayed = waitForRequest("/api/sdk/stat/displayed", "banner-show");
		// t101-0 is the track id the first ad served to this code carries; one skipped request
		// gives t102-1.
		assertTrue(displayed, displayed.contains("&ad_id=101&track_id=t101-0&"));
		// The banner image is kept under /qumi/ in external storage.
		assertTrue(externalFile("banner101.png").exists());
	}

	@Test
	public void refreshesTheBannerWhileAutoRefreshHolds() {
		// SdkTestSupport's @Before sets autoRefresh back to false, so only this test refreshes and
		// the static does not leak.
		QumiDisplayAd.autoRefresh = true;
		AdView adView = showAd("banner-refresh", 0);
		View first = adView.getChildAt(1);
		// Compares view identity: a refresh puts a new view object at index 1.
		waitFor("the refreshed banner", () -> adView.getChildAt(1) != first);
		adView.onWindowFocusChanged(false);

		assertEquals(2, adView.getChildCount()); // the new ad takes the old one's place

		// Exactly two ad/get requests, the first show and one refresh, once the window has lost
		// focus.
		assertEquals(2, requests("/api/sdk/ad/get", "banner-refresh").size());
		waitFor("the second ad announced", () -> requests("/api/sdk/stat/displayed", "banner-refresh").size() == 2);
		assertTrue(requests("/api/sdk/stat/displayed", "banner-refresh").get(1).contains("&ad_id=102&"));
	}

	@Test
	public void webAdOpensItsPageInQuMiActivity() {
		AdView adView = showAd("banner-web", 0);
		// The click reports ad 101 and starts QuMiActivity for the ad's page.
		adView.getChildAt(1).performClick();

		assertTrue(waitForRequest("/api/sdk/stat/clicked", "banner-web").contains("&ad_id=101&track_id=t101-0"));
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(QuMiActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so the activity is built from it here to
		// see what its WebView loads.
		QuMiActivity page = Robolectric.buildActivity(QuMiActivity.class, started).setup().get();
		WebView webView = views(page.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals("http://news.example/today.html", shadowOf(webView).getLastLoadedUrl());
	}

	/** Clicks the download ad 102 and answers its dialog. */
	void clickDownloadAd(String appCode, int button) {
		AdView adView = showAd(appCode, 1);
		adView.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is matched exactly, so the button clicked below belongs to the download
		// prompt.
		assertEquals("应用下载", shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
	}

	@Test
	public void downloadAdOfAnInstalledAppIsAnnouncedAtOnce() throws Exception {
		// The package is installed before the click, so the installed report follows the download
		// with no PACKAGE_ADDED broadcast.
		installApp("com.qumi.game");
		clickDownloadAd("banner-dl", DialogInterface.BUTTON_POSITIVE);

		assertInstaller(waitForStarted(host, Intent.ACTION_VIEW), "QuMiGame");
		// The file holds the body the server returns for /files/QuMiGame.apk, so the download was
		// written into /qumi/.
		assertEquals("placeholder for /files/QuMiGame.apk",
				new String(Files.readAllBytes(externalFile("QuMiGame.apk").toPath()), "UTF-8"));
		assertTrue(waitForRequest("/api/sdk/stat/clicked", "banner-dl").contains("&ad_id=102&"));
		// Downloaded, with a capital D, is the path the server sees for this report.
		assertTrue(waitForRequest("/api/sdk/stat/Downloaded", "banner-dl").contains("&ad_id=102&track_id=t102-1"));
		assertTrue(waitForRequest("/api/sdk/stat/installed", "banner-dl").contains("&ad_id=102&track_id=t102-1"));
	}

	@Test
	public void downloadAdIsAnnouncedOnceTheAppAppears() {
		clickDownloadAd("banner-later", DialogInterface.BUTTON_POSITIVE);
		assertInstaller(waitForStarted(host, Intent.ACTION_VIEW), "QuMiGame");
		waitForRequest("/api/sdk/stat/Downloaded", "banner-later");
		// No installed report while the app is missing; installApp below sends no broadcast, yet
		// the report still follows.
		assertTrue(requests("/api/sdk/stat/installed", "banner-later").isEmpty());

		installApp("com.qumi.game");
		assertTrue(waitForRequest("/api/sdk/stat/installed", "banner-later").contains("&ad_id=102&"));
	}

	@Test
	public void failedDownloadClosesItsProgressAndTellsTheUser() {
		externalFile("QuMiGame.apk").mkdirs(); // a folder stands where the download is to be written
		clickDownloadAd("banner-dlfail", DialogInterface.BUTTON_POSITIVE);

		// Once the toast shows, the progress dialog must be closed and no Downloaded report sent.
		waitFor("the failure shown", () -> ShadowToast.showedToast("下载失败"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(requests("/api/sdk/stat/Downloaded", "banner-dlfail").isEmpty());
	}

	@Test
	public void cancelledDownloadFetchesNothing() {
		// The negative button still counts as a click, yet nothing is fetched, installed or
		// reported as downloaded.
		clickDownloadAd("banner-cancel", DialogInterface.BUTTON_NEGATIVE);
		waitForRequest("/api/sdk/stat/clicked", "banner-cancel");

		assertFalse(externalFile("QuMiGame.apk").exists());
		// Null: the host started no activity, not even the installer.
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(requests("/api/sdk/stat/Downloaded", "banner-cancel").isEmpty());
	}

	@Test
	public void addedPackageIsLaunchedAndOnlyABannerAdIsActivated() {
		showAd("banner-act", 0);
		installApp("com.qumi.news");
		installApp("com.other.app");

		// com.other.app belongs to no ad and is announced first; only ad 101's package
		// com.qumi.news may be launched and reported.
		host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
		host.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.qumi.news")));
		waitForRequest("/api/sdk/stat/actived", "banner-act");

		List<String> actived = requests("/api/sdk/stat/actived", "banner-act");
		assertEquals(1, actived.size());
		// endsWith without a trailing "&" means ad_id is the request's last parameter.
		assertTrue(actived.get(0).endsWith("&ad_id=101"));
		assertEquals(Arrays.asList("com.qumi.news"), launchedPackages(host));
	}

	@Test
	public void failuresReachTheNotifier() throws Exception {
		// Synchronized because the notifier may be called off the test thread while waitFor reads
		// the list.
		List<String> errors = Collections.synchronizedList(new ArrayList<>());
		TapjoyDisplayAdNotifier notifier = new TapjoyDisplayAdNotifier() {
			public void getDisplayAdResponse(View view) {
				errors.add("shown");
			}

			public void getDisplayAdResponseFailed(String error) {
				errors.add(error);
			}
		};
		// With an empty app code, requests(path, "") matches "app_code=&", and the notifier gets
		// "No ad to display.".
		QuMiConnect.ConnectQuMi(host, "", "secret");
		// tMode is static, so the finally below resets it to keep test mode out of later tests.
		QuMiConnectCore.tMode = true;
		try {
			QuMiConnect.getQumiConnectInstance().getDisplayAd(notifier);
			waitFor("the error answer", () -> errors.size() == 1);
		} finally {
			QuMiConnectCore.tMode = false;
		}
		assertEquals("No ad to display.", errors.get(0));
		assertTrue(requests("/api/sdk/ad/get", "").get(0).endsWith("&mode=test"));

		// Binding a loopback socket to port 0 picks a free port; try-with-resources closes it at
		// once, so pointing the proxy port there makes the request fail and the notifier gets
		// "Network error."; the old port is restored in finally.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			QuMiConnect.getQumiConnectInstance().getDisplayAd(notifier);
			waitFor("no answer", () -> errors.size() == 2);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("Network error.", errors.get(1));
	}

	@Test
	public void cachedImageIsKeptOnlyWhileItsSizeMatchesTheServers() throws Exception {
		// The Content-Length the server reports for the image, the size the cached file is
		// measured against.
		int served = new URL("http://127.0.0.1:" + server.port() + "/files/banner101.png").openConnection()
				.getContentLength();
		File cached = externalFile("banner101.png");
		cached.getParentFile().mkdirs();
		// Same length but every byte 7: if the file stays unchanged, only its size was compared.
		byte[] sameSize = new byte[served];
		Arrays.fill(sameSize, (byte) 7);
		Files.write(cached.toPath(), sameSize);
		showAd("banner-cache", 0);
		assertArrayEquals(sameSize, Files.readAllBytes(cached.toPath()));

		// Five bytes longer than served, so the sizes differ and the image is fetched again; bytes
		// 1 to 3 of a PNG file read "PNG".
		Files.write(cached.toPath(), new byte[served + 5]);
		showAd("banner-cache2", 0);
		byte[] fetched = Files.readAllBytes(cached.toPath());
		assertEquals("PNG", new String(fetched, 1, 3, "US-ASCII"));
	}

	@Test
	public void deviceIdFallsBackToTheHardwareSerial() {
		// Build.SERIAL is static, so it is saved and restored in finally.
		String serial = Build.SERIAL;
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER1AL42");
		try {
			showAd("banner-serial", 0);
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		}
		String request = requests("/api/sdk/ad/get", "banner-serial").get(0);
		// The serial is expected in lower case: "SER1AL42" becomes "ser1al42".
		assertTrue(request, request.contains("&imei=ser1al42&"));
	}
}
