/*
 * Gathers device, app, carrier and screen details into static fields and sends them as a query
 * string to the service's connect endpoint. requestQuMiConnect stores the app ID and secret key
 * and then builds an instance; its constructor runs init to fill the static fields, and only then
 * starts a background thread that builds the query with getURLParams and sends it through
 * QuMiURLConnection. Because the fields are static, each new instance overwrites what the last one
 * gathered. getInstance returns null until requestQuMiConnect has run.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class QuMiConnectCore {

	/**
	 * Set to true when the telephony device ID is empty, "000000000000000" or "0"; nothing in this
	 * class sets it back to false.
	 */
	public static boolean tMode = false;
	/**
	 * Replaced on every requestQuMiConnect call.
	 */
	private static QuMiConnectCore qumiConnectCore = null;
	private static QuMiURLConnection qumiURLConnection= null;
	private String referralURL;
	private static String appID;
	private static String secretKey;
	private static String androidID;
	/**
	 * Holds the result of the lookup chain in init: a telephony ID, a hardware serial or a stored
	 * generated ID, or null if that lookup throws.
	 */
	private static String deviceID;
	private static String deviceModel;
	private static String deviceManufacturer;
	private static String deviceType;
	private static String platformName;
	private static String deviceOSVersion;
	private static String deviceCountryCode;
	private static String deviceLanguage;
	private static String libraryVersion;
	private static String appVersion;
	/**
	 * These four start as "" so the length() checks in getParamsWithoutAppID can run even when
	 * init never assigns them.
	 */
	private static String clientPackage="";
	private static String deviceScreenDensity="";
	private static String deviceScreenLayoutSize="";
	private static String connectionType="";
	private static String carrierName;
	private static String carrierCountryCode;
	private static String mobileCountryCode;
	private static String bannerpkagename;
	private String userID;
	private static Context context;
	/**
	 * Starts as ""; init replaces it with getSubscriberId, which may be null, and the null case
	 * makes getParamsWithoutAppID send deviceID under the imsi key instead.
	 */
	private static String imsi="";
	
	public static final String QUMI_CONNECT = "QuMiConnectCore";

	

	public static QuMiConnectCore getInstance() {
		return qumiConnectCore;
	}

	/**
	 * appID and secretKey must be set before the constructor runs, because the background thread
	 * it starts reads them through getGenericURLParams.
	 */
	public static void requestQuMiConnect(Context context, String appid, String appsec) {
		appID = appid;
		secretKey = appsec;
		qumiConnectCore = new QuMiConnectCore(context);
	}


	/**
	 * The context is stored in a static field, so getConnectionType, which the builders call, uses
	 * whichever context the most recent instance received.
	 */
	public QuMiConnectCore(Context newContext) {
		context = newContext;
		qumiURLConnection = new QuMiURLConnection();
		// init has to finish before the thread starts, since the thread reads the static fields
		// that init fills.
		init();
		// The secret key is left out of the logged parameters.
		QuMiLog.i(QUMI_CONNECT, "URL parameters: " + getParamsWithoutAppID());
		// The request runs off the calling thread because Android does not allow network calls on
		// the main thread. There is no retry, and a null response is silently ignored.
		new Thread(new Runnable(){
			public void run() {	
				QuMiLog.i(QUMI_CONNECT, "starting connect call...");
				final String urlParams = getURLParams();
			    final String url = QuMiConstants.QM_SERVICE_URL + QuMiConstants.QM_CONNECT_URL_PATH;

			    String response = qumiURLConnection.connectToURL(url, urlParams);

			    if (response != null) {
			    	boolean success = handleConnectResponse(response);
			        if (success) {
			            QuMiLog.i(QUMI_CONNECT, "Successfully connected to qumi.");
			        }
			    }
				
			}
		}).start();
		
	}

	/**
	 * Returns true for any response without reading it, so the success log only means connectToURL
	 * returned something non-null.
	 */
	private static boolean handleConnectResponse(String response) {
		return true;
	}

	
	/**
	 * The timestamp is in whole seconds: a currentTimeMillis of 1234567890123 becomes 1234567890.
	 * The verifier is computed from that same value, so the two parameters always belong together.
	 */
	public static String getURLParams() {
		String urlParams = "";

		urlParams += getGenericURLParams() + "&";
		long timeStamp=0;
		String verifier ="";
		timeStamp=System.currentTimeMillis()/1000;
		verifier = QuMiConnectCore.getVerifier(timeStamp);
		urlParams += QuMiConstants.QM_TIMESTAMP + "=" + timeStamp + "&";
		urlParams += QuMiConstants.QM_VERIFIER + "=" + verifier;
		return urlParams;
	}
	
	
	public static String getVerifier(long timeStamp){
		String verifier = "";
		return verifier;
	}
	
	/**
	 * app_code and app_secretkey are URI-encoded and put first, and the device parameters are
	 * appended after them.
	 */
	public static String getGenericURLParams() {
		String urlParams = "";

		urlParams += QuMiConstants.QM_APP_ID_NAME + "=" + Uri.encode(appID) + "&";
		urlParams += QuMiConstants.QM_APP_SEC_NAME + "=" + Uri.encode(secretKey) + "&";
		urlParams += getParamsWithoutAppID();
		return urlParams;
	}
	
	/**
	 * Each value is URI-encoded except androidID and a non-null imsi, which are appended as they
	 * are. The carrier, screen and connection groups are added only when their values are present.
	 */
	private static String getParamsWithoutAppID() {
		String urlParams = "";

		urlParams += QuMiConstants.QM_ANDROID_ID + "=" + androidID + "&";
		// If init never ran, imsi is still "", which is not null, so an empty imsi value is sent.
		if (imsi==null)	
			urlParams += QuMiConstants.QM_IMSI + "=" + Uri.encode(deviceID) + "&";
		else
			urlParams += QuMiConstants.QM_IMSI + "=" + imsi + "&";
		urlParams += QuMiConstants.QM_DEVICE_ID_NAME + "=" + Uri.encode(deviceID) + "&";
		urlParams += QuMiConstants.QM_DEVICE_NAME + "=" + Uri.encode(deviceModel) + "&";
		urlParams += QuMiConstants.QM_DEVICE_MANUFACTURER + "=" + Uri.encode(deviceManufacturer) + "&";
		urlParams += QuMiConstants.QM_DEVICE_TYPE_NAME + "=" + Uri.encode(deviceType) + "&";
		urlParams += QuMiConstants.QM_DEVICE_OS_VERSION_NAME + "=" + Uri.encode(deviceOSVersion) + "&";
		urlParams += QuMiConstants.QM_DEVICE_COUNTRY_CODE + "=" + Uri.encode(deviceCountryCode) + "&";
		urlParams += QuMiConstants.QM_DEVICE_LANGUAGE + "=" + Uri.encode(deviceLanguage) + "&";
		urlParams += QuMiConstants.QM_APP_VERSION_NAME + "=" + Uri.encode(appVersion) + "&";
		urlParams += QuMiConstants.QM_BANNERAPP_PACKAGE_NAME + "=" + Uri.encode(bannerpkagename) + "&";
		urlParams += QuMiConstants.QM_CONNECT_LIBRARY_VERSION_NAME + "=" + Uri.encode(libraryVersion) + "&";
		urlParams += QuMiConstants.QM_PLATFORM + "=" + Uri.encode(platformName) + "&";
		if (carrierName != null && carrierName.length()>0){
			urlParams += "&";
			urlParams += QuMiConstants.QM_CARRIER_NAME + "=" + Uri.encode(carrierName);
			}
		// Both country codes are sent together or not at all. getNetworkOperator gives the MCC and
		// MNC digits, and that string is sent as mobile_country_code.
		if (carrierCountryCode != null && mobileCountryCode != null
				&& carrierCountryCode.length()>0 && mobileCountryCode.length()>0){
			urlParams += "&";
			urlParams += QuMiConstants.QM_CARRIER_COUNTRY_CODE + "=" + Uri.encode(carrierCountryCode);
			urlParams += "&";
			urlParams += QuMiConstants.QM_MOBILE_COUNTRY_CODE + "=" + Uri.encode(mobileCountryCode);
			}		
		// Both values are set only when init's screen lookup succeeded on API level 4 or higher.
		if (deviceScreenDensity.length()>0 && deviceScreenLayoutSize.length()>0){
			urlParams += "&";
			urlParams += QuMiConstants.QM_DEVICE_SCREEN_DENSITY + "=" + Uri.encode(deviceScreenDensity) + "&";
			urlParams += QuMiConstants.QM_DEVICE_SCREEN_LAYOUT_SIZE + "=" + Uri.encode(deviceScreenLayoutSize);
			}		
		// Recomputed on every call so the query reflects the current network, and the static field
		// is overwritten each time.
		connectionType = QuMiConnectCore.getConnectionType();
		if (connectionType.length()>0) {
			urlParams += "&";
			urlParams += QuMiConstants.QM_CONNECTION_TYPE + "=" + Uri.encode(connectionType);
		}
		return urlParams;
	}
	

	
	/**
	 * Returns "" when there is no active network or when any call throws.
	 */
	public static String getConnectionType(){
		String connectionType = "";
		try{
			ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null != conMan && null != conMan.getActiveNetworkInfo()){
				switch (conMan.getActiveNetworkInfo().getType()) {
				// TYPE_WIFI has no break and continues into the TYPE_WIMAX case, so both give
				// "wifi". Every other type, such as TYPE_MOBILE, gives "mobile".
				case ConnectivityManager.TYPE_WIFI:
					connectionType = "wifi";
				case ConnectivityManager.TYPE_WIMAX:
					connectionType = "wifi";
				break;
				default:
			 		connectionType = "mobile";
					break;
				}
				QuMiLog.i(QUMI_CONNECT, "connectivity: " + conMan.getActiveNetworkInfo().getType());
				QuMiLog.i(QUMI_CONNECT, "connection_type: " + connectionType);
			}
		}
		catch (Exception e){
			QuMiLog.e(QUMI_CONNECT, "getConnectionType error: " + e.toString());
		}
		return connectionType;
	}
	/**
	 * Everything runs in one outer try, so an exception before the inner blocks, such as a failed
	 * getPackageInfo, skips all later assignments and leaves those fields null. The inner tries
	 * keep a device ID or screen failure from stopping the rest.
	 */
	private void init() {

		PackageManager packageManager = context.getPackageManager();

		try {
			androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			PackageInfo pinfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersion = pinfo.versionName;
			bannerpkagename=pinfo.packageName;

			deviceType = "android";
			platformName = "android";
			deviceModel = Build.MODEL;
			deviceManufacturer = Build.MANUFACTURER;
			deviceOSVersion = Build.VERSION.RELEASE;
			deviceCountryCode = Locale.getDefault().getCountry();
			deviceLanguage = Locale.getDefault().getLanguage();
			libraryVersion = QuMiConstants.QM_LIBRARY_VERSION_NUMBER; 
			SharedPreferences prefs = context.getSharedPreferences(QuMiConstants.QM_PREFERENCE, Context.MODE_PRIVATE);
			
			
			
			//-------------------------------------------------------------
			// Device ID lookup order:
			// 1. The telephony device ID, if it is valid.
			// 2. The hardware serial on Android 2.3+ devices.
			// 3. A persisted, randomly generated emulator device ID.
			//-------------------------------------------------------------
			
			try {

				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (null != tm) {
					// These TelephonyManager reads need the phone-state permission. A
					// SecurityException thrown here is caught below, which sets deviceID to null.
					deviceID = tm.getDeviceId();
              imsi=tm.getSubscriberId();
					carrierName = tm.getNetworkOperatorName();
					carrierCountryCode = tm.getNetworkCountryIso();
					mobileCountryCode = tm.getNetworkOperator();
				}
				
				QuMiLog.i(QUMI_CONNECT, "deviceID: " + deviceID); 
				
				// This flag controls both fallbacks. Null, empty or zeroed IDs set it, but only
				// the empty or zeroed case also sets tMode.
				boolean invalidDeviceID = false;
				if (deviceID == null) {
					QuMiLog.e(QUMI_CONNECT, "Device id is null."); 
					invalidDeviceID = true;
				} else if (deviceID.length() == 0 ||
						   deviceID.equals("000000000000000") ||
						   deviceID.equals("0")) {
				    QuMiLog.e(QUMI_CONNECT, "Device id is empty or an emulator."); 
					tMode = true;
					invalidDeviceID = true;
				} 
				// Everything looks good -- we have a device id to use!
				else {
					// Always lower-case the device ID for consistency.
					deviceID = deviceID.toLowerCase();
				}

				// On Android 2.3+ (API 9) fall back to the hardware serial number.
				QuMiLog.i(QUMI_CONNECT, "ANDROID SDK VERSION: " + Build.VERSION.SDK); 
				// Build.VERSION.SDK is a string, so it is parsed before being compared with
				// GINGERBREAD (9). The serial is tried only when the telephony ID was rejected.
				if (invalidDeviceID && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
					QuMiLog.i(QUMI_CONNECT, "TRYING TO GET SERIAL OF 2.3+ DEVICE..."); 
					QuMiHardwareUtil hardwareUtil = new QuMiHardwareUtil();
					deviceID = hardwareUtil.getSerial();
					QuMiLog.i(QUMI_CONNECT, "====================");
					QuMiLog.i(QUMI_CONNECT, "SERIAL: deviceID: [" + deviceID + "]");
					QuMiLog.i(QUMI_CONNECT, "====================");
					
					if (deviceID == null) {
						QuMiLog.e(QUMI_CONNECT, "SERIAL: Device id is null."); 
						invalidDeviceID = true;
					} else if (deviceID.length() == 0 ||
							   deviceID.equals("000000000000000") ||
							   deviceID.equals("0") ||
							   // there are some that report "unknown" if serial number is not supported.
							   deviceID.equals("unknown")) {
					    QuMiLog.e(QUMI_CONNECT, "SERIAL: Device id is empty or an emulator."); 
						invalidDeviceID = true;
					} 
					// Everything looks good -- we have a device id to use!
					else {
						// Always lower-case the device ID for consistency.
						deviceID = deviceID.toLowerCase();
						// A valid serial clears the flag that the telephony check set, so the
						// generated ID is skipped.
						invalidDeviceID = false;
					}
				}

				if (invalidDeviceID) {
					// Using the emulator ID, we need to make it persist.
		        	StringBuffer buff = new StringBuffer();
		        	buff.append("EMULATOR");
					// The stored ID is reused so the device keeps the same ID across launches; a
					// new one is made only when none is stored or the stored value is empty.
					String tmpEmDeviceID = prefs.getString(QuMiConstants.PREF_EMULATOR_DEVICE_ID, null);
					if (tmpEmDeviceID == null || tmpEmDeviceID.equals("")) {
    		        	String valID = "1234567890abcdefghijklmnopqrstuvw";
    		        	// Math.random()*100 gives 0 to 99, and % 30 maps that to 0 to 29, so only
    		        	// the first 30 characters of valID are chosen. For example, 0.57 gives 57,
    		        	// 57 % 30 is 27, and charAt(27) is appended.
    		        	for (int i = 0; i < 32; i++) {
    		        		int rand = (int) (Math.random() * 100);
    		        		rand = rand % 30;
    		        		buff.append(valID.charAt(rand));
    		        	}
    		        	// The "EMULATOR" prefix plus 32 random characters gives a 40-character ID,
    		        	// lower-cased to start with "emulator".
    		        	tmpEmDeviceID = buff.toString().toLowerCase();
    					SharedPreferences.Editor prefedit = prefs.edit();
    					prefedit.putString(QuMiConstants.PREF_EMULATOR_DEVICE_ID, tmpEmDeviceID);
    					// commit writes synchronously, so the ID is saved before it is used.
    					prefedit.commit();
					}

					deviceID = tmpEmDeviceID;
				}	
			} catch (Exception e) {
				QuMiLog.e(QUMI_CONNECT, "Error getting deviceID. e: "+e.toString()); 
				// Any exception in the lookup leaves deviceID null, and no generated ID is used.
				deviceID = null;
			}

			
			try {
				// CUPCAKE is 3, so the screen values are read only on API level 4 and above.
				if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
					QuMiDisplayMetricsUtil qmDisplayMetrics = new QuMiDisplayMetricsUtil(context);
					deviceScreenDensity = qmDisplayMetrics.getScreenDensity()+"";
					deviceScreenLayoutSize = qmDisplayMetrics.getScreenLayoutSize()+"";
				}
			} catch (Exception e) {
				QuMiLog.e(QUMI_CONNECT, "Error getting screen density/dimensions/layout: "+e.toString()); 
			}
			
			
			// try to get the referral url
			String tmpReferralURL = prefs.getString(QuMiConstants.PREF_REFERRAL_URL, null);
			// referralURL is an instance field and stays null unless a non-empty value is stored;
			// here it is only logged.
			if (tmpReferralURL != null && !tmpReferralURL.equals("")) {
				referralURL = tmpReferralURL;
			} 
			clientPackage = context.getPackageName();
			QuMiLog.i(QUMI_CONNECT, "Metadata successfully loaded");		
			QuMiLog.i(QUMI_CONNECT, "APP_ID = ["+appID+"]");		
			QuMiLog.i(QUMI_CONNECT, "ANDROID_ID: ["+androidID+"]"); 
			QuMiLog.i(QUMI_CONNECT, "CLIENT_PACKAGE = ["+clientPackage+"]");			
			QuMiLog.i(QUMI_CONNECT, "deviceID: ["+deviceID+"]");
			QuMiLog.i(QUMI_CONNECT, "deviceName: ["+deviceModel+"]");
			QuMiLog.i(QUMI_CONNECT, "deviceManufacturer: ["+deviceManufacturer+"]");
			QuMiLog.i(QUMI_CONNECT, "deviceType: ["+deviceType+"]");
			QuMiLog.i(QUMI_CONNECT, "libraryVersion: ["+libraryVersion+"]");
			QuMiLog.i(QUMI_CONNECT, "deviceOSVersion: ["+deviceOSVersion+"]");
			QuMiLog.i(QUMI_CONNECT, "COUNTRY_CODE: ["+deviceCountryCode+"]");
			QuMiLog.i(QUMI_CONNECT, "LANGUAGE_CODE: ["+deviceLanguage+"]");
			QuMiLog.i(QUMI_CONNECT, "density: ["+deviceScreenDensity+"]");
			QuMiLog.i(QUMI_CONNECT, "screen_layout: ["+deviceScreenLayoutSize+"]");
			QuMiLog.i(QUMI_CONNECT, "carrier_name: ["+carrierName+"]");
			QuMiLog.i(QUMI_CONNECT, "carrier_country_code: ["+carrierCountryCode+"]");
			QuMiLog.i(QUMI_CONNECT, "mobile_country_code: ["+mobileCountryCode+"]");
			QuMiLog.i(QUMI_CONNECT, "referralURL: ["+referralURL+"]");
			
		}
		 catch (Exception e) {
           // Only a fixed message is logged, and any fields assigned before the exception keep
           // their values.
           QuMiLog.e(QUMI_CONNECT, "Error initializing Tapjoy parameters.");
           
		 }
	}
	
	/**
	 * Returns "" until init reaches the point where it stores the package name.
	 */
	public static String getClientPackage() {		
		return clientPackage;
	}
}
