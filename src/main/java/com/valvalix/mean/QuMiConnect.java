/*
 * Holds the app-wide QuMiConnect instance and the display-ad loader behind it. ConnectQuMi starts
 * the core connection and creates both, and calling it again replaces them. getQumiConnectInstance
 * returns null until then.
 */
package com.valvalix.mean;

import android.content.Context;
import android.view.View;

import java.util.Timer;

/**
 * Provides a singleton in the application to connect QuMi
 * 
 * 
 */
public final class QuMiConnect {
	private static QuMiConnect qumiConnectInstance = null;
	private static QumiDisplayAd qumiDisplayAd;
	private static QuMiOffers qumiOffers = null;
	public static boolean autoRefresh = true;
	public static String displayAdURLParams;

	private String QuMiOffersManager = "QuMiOffersManager";
	private Context ctx;
	Timer timer;
	Timer timer1;
	View adView;

	public static QuMiConnect getQumiConnectInstance() {
		return qumiConnectInstance;
	}

	/**
	 * Constructing one directly starts the core connection but does not make it the shared
	 * instance.
	 */
	public QuMiConnect(Context context, String Appid, String AppSecret) {
		ctx = context;
		QuMiConnectCore.requestQuMiConnect(context, Appid, AppSecret);
	}

	public static void ConnectQuMi(Context context, String Appid, String AppSecret) {
		qumiConnectInstance = new QuMiConnect(context, Appid, AppSecret);
		qumiDisplayAd = new QumiDisplayAd(context);
		
	}

	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
		QuMiLog.i(QuMiOffersManager, "Get display ad");
		// Uses the static loader, so the one made by the latest ConnectQuMi call serves every
		// request.
		qumiDisplayAd.getDisplayAd(notifier);
	}

	
	
}
