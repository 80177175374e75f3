package com.valvalix.mean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import adserver.AdServer;

/** What the SDK's tests share: the stand-in ad server, a host app, and bounded waits. */
abstract class SdkTestSupport {

	/** A host app screen, as the SDK asks of it. */
	public static class HostActivity extends Activity implements QuMiEarnPointsNotify, QuMiNotifier {
		final List<Integer> earned = new ArrayList<>();
		int pointTotal = -1;

		public void earnedQuMiPoints(int points) {
			earned.add(points);
		}

		public void getUpdatePoints(String currencyName, int total) {
			pointTotal = total;
		}

		public void getUpdatePointsFailed(String error) {
		}
	}

	AdServer server;

	@Before
	public void startStandIn() throws Exception {
		// A fresh server per test. autoRefresh is off, so a banner stays unless a test turns
		// refresh on.
		server = AdServer.proxy();
		QumiDisplayAd.autoRefresh = false;
	}

	/** Runs the main looper until the condition holds, for 40 seconds at most. */
	static void waitFor(String what, BooleanSupplier condition) {
		// 40 s in nanoseconds. nanoTime is not moved by wall-clock changes.
		long end = System.nanoTime() + 40_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("timed out waiting for " + what);
			}
			// Idling runs what SDK threads posted to the UI thread; the 50 ms sleep lets those
			// threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs anything posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The requests that the app appCode made to path, in order. */
	List<String> requests(String path, String appCode) {
		List<String> found = new ArrayList<>();
		// Server threads add to this list while the test reads it.
		synchronized (server.requests) {
			for (String request : server.requests) {
				// The trailing "&" keeps "banner-cache" from also matching "banner-cache2".
				if (request.startsWith(path + "?") && request.contains("app_code=" + appCode + "&")) {
					found.add(request);
				}
			}
		}
		return found;
	}

	String waitForRequest(String path, String appCode) {
		waitFor(path + " from " + appCode, () -> !requests(path, appCode).isEmpty());
		return requests(path, appCode).get(0);
	}

	/** Waits for a request without running the main looper, so that what other threads post to it stays queued. */
	void awaitRequest(String path, String appCode) throws InterruptedException {
		// 800 × 50 ms = 40 s, the same bound as waitFor, but a timeout just returns.
		for (int i = 0; i < 800 && requests(path, appCode).isEmpty(); i++) {
			Thread.sleep(50);
		}
	}

	/** Waits until the host has started an activity with action, dropping the others started before it. */
	static Intent waitForStarted(Activity host, String action) {
		waitFor(action, () -> {
			Intent next = shadowOf(host).peekNextStartedActivity();
			// Drops a started activity with another action, so the next peek sees the one after
			// it.
			if (next != null && !action.equals(next.getAction())) {
				shadowOf(host).getNextStartedActivity();
			}
			return next != null && action.equals(next.getAction());
		});
		return shadowOf(host).getNextStartedActivity();
	}

	static void assertInstaller(Intent installer, String appName) {
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(externalFile(appName + ".apk")), installer.getData());
	}

	/** Installs an app with a launcher activity. */
	static Intent installApp(String packageName) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		pm.installPackage(info);
		// The launcher activity lets the SDK find and start the app through ACTION_MAIN.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		return new Intent(Intent.ACTION_MAIN).setComponent(main);
	}

	/** The packages of the apps that the host launched, sorted. */
	static List<String> launchedPackages(Activity host) {
		List<String> packages = new ArrayList<>();
		// Drains every started activity, including ones with other actions.
		for (Intent started; (started = shadowOf(host).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_MAIN.equals(started.getAction())) {
				packages.add(started.getComponent().getPackageName());
			}
		}
		Collections.sort(packages);
		return packages;
	}

	static File externalFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "/qumi/" + name);
	}

	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
