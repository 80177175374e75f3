/*
 * The start: runs the example host app under Robolectric against the stand-in
 * ad server, and prints what each screen shows.
 *   mvn -q test -Dtest=RunExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valvalix.mean.QMOfsActivity;
import com.valvalix.mean.QuMiOfConnect;

import adserver.AdServer;

/**
 * Drives the example host app as a JUnit test under Robolectric. It starts the local ad server and
 * builds ExampleActivity. It then pumps the main looper until the banner has a second child and
 * the wall reports connected. Next it prints the banner's ad id from the server's logged displayed
 * request, with the banner size and the point label. Last, it clicks the offers button, builds the
 * wall activity from the started intent and prints the URL its WebView last loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	/**
	 * Idles the main looper and sleeps 50 ms per round until done holds, for up to 600 rounds
	 * (about 30 s). The final idle runs work queued after the last check. A timeout raises
	 * nothing, so later lines see whatever state exists.
	 */
	static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		AdServer server = AdServer.proxy();
		System.out.println("Stand-in ad server on 127.0.0.1:" + server.port()
				+ " (http.proxyHost=" + System.getProperty("http.proxyHost") + " http.proxyPort="
				+ System.getProperty("http.proxyPort") + ")");

		ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		runMainLooperUntil(() -> host.adView.getChildCount() == 2 && QuMiOfConnect.queryflg());
		View ad = host.adView.getChildAt(1);
		// Takes the ad_id value of the first displayed request, so
		// /api/sdk/stat/displayed?a=1&ad_id=42&b=2 gives 42, or none if there is no such request.
		String shown = server.requests.stream().filter(r -> r.startsWith("/api/sdk/stat/displayed?"))
				.map(r -> r.replaceAll(".*&ad_id=([^&]*).*", "$1")).findFirst().orElse("none");
		System.out.println("Host screen: banner ad " + shown + ", " + ad.getLayoutParams().width + "x"
				+ ad.getLayoutParams().height + "; " + host.pointsView.getText());

		host.offersButton.performClick();
		// The click only records the intent, so the wall activity is built from
		// getNextStartedActivity.
		QMOfsActivity wall = Robolectric.buildActivity(QMOfsActivity.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		// The first child of the content root is taken as the wall's layout, and its first child
		// is cast to the WebView.
		ViewGroup wallLayout = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) wallLayout.getChildAt(0);
		System.out.println("Offers wall: " + shadowOf(webView).getLastLoadedUrl());
	}
}
