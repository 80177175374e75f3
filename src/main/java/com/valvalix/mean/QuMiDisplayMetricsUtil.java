/*
 * Captures the display density and the screen size class once, in the constructor, so the getters
 * return that snapshot even after the configuration changes.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class QuMiDisplayMetricsUtil {
	
	private DisplayMetrics metrics;
	private Configuration configuration;
	private Context context;

	
	public QuMiDisplayMetricsUtil(Context newContext){
		context=newContext;
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// configuration for the layout (Large, Medium, Small)
		configuration = context.getResources().getConfiguration();
	}
	
	public int getScreenDensity(){
		return metrics.densityDpi;
	}
	
	public int getScreenLayoutSize(){
		// SCREENLAYOUT_SIZE_MASK is 0x0F and keeps only the size bits, which give 1 small, 2
		// normal, 3 large, 4 xlarge or 0 undefined; for example, a screenLayout of 0x12 gives 2.
		return configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	
}
