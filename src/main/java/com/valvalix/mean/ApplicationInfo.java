/*
 * Plain holder for one app's name, package name, installed and newer version names and codes, and
 * icon, starting empty, zero or null.
 */
package com.valvalix.mean;

import android.graphics.drawable.Drawable;

/* Stores each applications details
 * 
 */
public class ApplicationInfo {

	public String appName = "";
	public String packageName = "";
	public String versionName = "";
	public String newVersionName = "";
	public int versionCode = 0;
	public int newVersionCode = 0;
	
	public Drawable appIcon = null;
	
	
	public ApplicationInfo(){
		
	}
	
}
