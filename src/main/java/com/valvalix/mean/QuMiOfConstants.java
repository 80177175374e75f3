package com.valvalix.mean;

public class QuMiOfConstants {

	// set once the offers wall has connected
	public static boolean connectflg = false;

	// links on this host stay inside the wall; any other opens the browser
	public static final CharSequence TJC_BASE_REDIRECT_DOMAIN = "exp.qumi.com";
}
