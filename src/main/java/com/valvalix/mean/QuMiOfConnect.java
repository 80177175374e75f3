/*
 * Entry point for the offers side. Each ConnectQuMi overload starts QuMiOfConnectCore's connect
 * request, with or without a channel ID, then stores this instance and a new QuMiOffers in static
 * fields for the getters. The instance methods log and then call static QuMiOffers methods, rather
 * than going through the stored qumiOffers object. Both overloads return false.
 */
package com.valvalix.mean;

import android.content.Context;

public final class QuMiOfConnect {

	/**
	 * Both static fields stay null until a ConnectQuMi overload runs.
	 */
	private static QuMiOfConnect qumiConnectInstance=null;
	private static QuMiOffers qumiOffers = null;
	
	
	public static QuMiOffers getQumiOffers() {
		QuMiOfLog.i("1", "public static QuMiOffers getQumiOffers");
		return qumiOffers;
	}
	
	public static QuMiOfConnect getQumiConnectInstance() {
		QuMiOfLog.i("1", "public static QuMiConnect getQumiConnectInstance");
		return qumiConnectInstance;
	}
	
	/**
	 * Private, so the four-argument ConnectQuMi is the only way to pass a channel ID.
	 */
	private QuMiOfConnect(Context context, String appid, String appsec, String channelid) {
		QuMiOfLog.i("1", "private QuMiConnect");
		QuMiOfConnectCore.requestQuMiConnect(context, appid, appsec, channelid);
	}
	
	/**
	 * Passes null as the channel ID. Calling this directly starts the connect request but leaves
	 * both static fields unset.
	 */
	public QuMiOfConnect(Context context, String appid, String appsec) {
		QuMiOfConnectCore.requestQuMiConnect(context, appid, appsec, null);
	}
	
	public static boolean ConnectQuMi(Context context, String appid, String appsec, String channelid) {
		qumiConnectInstance = new QuMiOfConnect(context, appid, appsec, channelid);
		qumiOffers = new QuMiOffers(context);
		return false;
	}

	public void showOffers() {
		QuMiOfLog.i("QuMiConnect", "getQumiOffers");
		QuMiOffers.showOffers();
	}

	public int showpoints(QuMiNotifier notifier){
		QuMiOfLog.i("QuMiConnect", "getPoints");
		int points = QuMiOffers.showpoints(notifier);
		return points;
	}
	
	public int showpoints()
	{
		QuMiOfLog.i("QuMiConnect", "getPoints without notifier");
		int points = QuMiOffers.showpoints();
		return points;
	}
	
	public int awardPoints(int amout)
	{
		QuMiOfLog.i("QuMiConnect", "awardPoints");
		int points = QuMiOffers.awardQmMiPoints(amout);
		return points;
	}
	
	public int spendPoints(int amout)
	{
		QuMiOfLog.i("QuMiConnect", "awardPoints");
		int points = QuMiOffers.spendQmMiPoints(amout);
		return points;
	}

	public  static boolean ConnectQuMi(Context context, String appid,
			String appsec) {
		qumiConnectInstance = new QuMiOfConnect(context, appid, appsec);
		qumiOffers = new QuMiOffers(context);
		return false;
	}
	
	public static boolean queryflg(){
		return QuMiOfConnectCore.toreturn; 
	}
}
