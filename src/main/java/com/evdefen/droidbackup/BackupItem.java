/*
 * Holds a title, an icon and a selected flag for one backup entry.
 */
package com.evdefen.droidbackup;

import android.graphics.drawable.Drawable;

public class BackupItem  {
 	 
	String strTitle = null;
	Drawable appIcon;
	boolean itemSelected = false;

	public BackupItem() {
	}

	/**
	 * Of the seven arguments, only appName, appIcon and itemSelected are kept.
	 */
	public BackupItem(String appName, Drawable appIcon, String appVersion,long apkSize,String appPackage,String filePath,boolean itemSelected) {
		super();
		this.strTitle = appName;
		this.appIcon = appIcon;
		this.itemSelected = itemSelected;
	}

	
		
}
