/*
 * Wraps Build.SERIAL so init can read the hardware serial through an instance.
 */
package com.valvalix.mean;

import android.os.Build;

public class QuMiHardwareUtil {
	
	public String getSerial() {
		return Build.SERIAL;
	}
}
