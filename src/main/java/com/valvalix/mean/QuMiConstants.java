/*
 * Holds the query parameter names, endpoint paths, base URLs and preference keys used by the
 * connect code. The paths are joined directly onto a base URL, so QM_SERVICE_URL keeps its
 * trailing slash and its paths start without one, while QM_BANNER_SERVICE_URL has no trailing
 * slash and QM_GET_AD_URL_PATH starts with one. Paths that end in "?" have the query string
 * appended right after them.
 */
package com.valvalix.mean;

public class QuMiConstants {

	public static final String QM_CONNECT_URL_PATH = "connect?";
	public static final String QM_IMSI = "imsi";
	public static final String QM_DOWN_ANNOUNCE_PATH = "downed?";
	public static final String QM_DISP_AD_ANNOUNCE_PATH = "stat/displayed?";
	protected static final String QM_CLICK_AD_ANNOUNCE_PATH = "stat/clicked?";
	/**
	 * Unlike its neighbours, this one is not final and can be reassigned at runtime.
	 */
	protected static String QM_INSTALLED_ANNOUNCE_PATH = "stat/installed?";

	public static final String QM_GET_POINT_PATH = "getpoints";
	
	public static final String QM_DEVICE_TYPE_NAME = "device_type";
	public static final String QM_DEVICE_NAME = "device_name";
	public static final String QM_DEVICE_MANUFACTURER = "device_manufacturer";
	public static final String QM_APP_ID_NAME = "app_code";
	public static final String QM_APP_SEC_NAME = "app_secretkey";
	/**
	 * The value sent under this key is deviceID, which may be a hardware serial or a generated
	 * emulator ID rather than a telephony ID.
	 */
	public static final String QM_DEVICE_ID_NAME = "imei";
	
	public static final String QM_TIMESTAMP = "timestamp";
	public static final String QM_VERIFIER = "verifier";
	/**
	 * Carries the Settings.Secure ANDROID_ID value, which is sent without URI encoding.
	 */
	public static final String QM_ANDROID_ID = "udid";

	public static final String QM_DEVICE_OS_VERSION_NAME = "os_version";
	public static final String QM_DEVICE_COUNTRY_CODE = "country_code";
	public static final String QM_DEVICE_LANGUAGE = "language_code";

	
	public static final String QM_APP_VERSION_NAME = "app_version";
	public static final String QM_CONNECT_LIBRARY_VERSION_NAME = "library_version";
	public static final String QM_PLATFORM = "platform";
	public static final String QM_CURRENCY_ID = "currency";
	public static final String QM_CURRENCY_MULTIPLIER = "display_multiplier";
	public static final String QM_USER_ID = "publisher_user_id";

	public static final String QM_DEVICE_SCREEN_DENSITY = "screen_density";
	public static final String QM_DEVICE_SCREEN_LAYOUT_SIZE = "screen_layout_size";
	public static final String QM_CONNECTION_TYPE = "connection_type";
	public static final String QM_CARRIER_NAME = "carrier_name";
	public static final String QM_CARRIER_COUNTRY_CODE = "carrier_country_code";
	public static final String QM_MOBILE_COUNTRY_CODE = "mobile_country_code";
	
	public static final String QM_SERVICE_URL = "https://api.adsdk.example/api/sdk/";
	public static final String QM_BANNER_SERVICE_URL = "https://api.adsdk.example/api/sdk";
	public static final String QM_BANNERAPP_PACKAGE_NAME = "package_name";

	public static final String QM_GET_AD_URL_PATH = "/ad/get?";
	public static final String QM_SHOW_OFFERS_URL_PATH = "wallboard?";
	public static final String EXTRA_DISPLAY_AD_URL = "DISPLAY_AD_URL";
	public static final String EXTRA_URL_PARAMS = "URL_PARAMS";
	

	public static final String QM_DEVICE_PLATFORM_TYPE = "android";
	/**
	 * Sent as library_version in every connect query.
	 */
	public static final String QM_LIBRARY_VERSION_NUMBER = "1.2.1";

	/**
	 * Key in the QM_PREFERENCE file for the generated device ID. Renaming it would make existing
	 * installs generate and send a new ID.
	 */
	public static final String PREF_EMULATOR_DEVICE_ID = "emulator";
	/**
	 * Read by init; a non-empty stored value becomes referralURL.
	 */
	public static final String PREF_REFERRAL_URL = "InstallReferral";
    public static final String QM_PREFERENCE = "qumiPreferences";
    
    
    public static final String QM_DOWNSUCCESS_ANNOUNCE_PATH = "stat/Downloaded?";
    public static final String QM_BANNER_ACT_ANNOUNCE_PATH = "stat/actived?";

    public static final CharSequence TJC_BASE_REDIRECT_DOMAIN = "192.168.188.72";
	
}
