/*
 * Holds one app's data for the app list: its name, version, APK size in bytes, icon, package, file
 * path and whether the row is ticked.
 */
package com.evdefen.droidbackup;

import android.graphics.drawable.Drawable;

public class AppItem  {
 	 
	String appName = null;
	String appVersion;
	long apkSize;
	Drawable appIcon;
	String appPackage = "";
	String filePath;
	/**
	 * Drives the row checkbox that AppsListAdapter shows for this app.
	 */
	boolean itemSelected = false;

	public AppItem() {
	}

	public AppItem(String appName, Drawable appIcon, String appVersion,long apkSize,String appPackage,String filePath,boolean itemSelected) {
		super();
		this.appName = appName;
		this.appIcon = appIcon;
		this.apkSize = apkSize;
		this.appVersion = appVersion;
		this.appPackage = appPackage;
		this.filePath = filePath;		
		this.itemSelected = itemSelected;
	}

	
		
}
