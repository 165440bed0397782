/*
 * Stand-in for the small drawer-toggle library that no registry serves. On API 14 and up
 * ActionBarSherlock uses the platform action bar, so support-v4's ActionBarDrawerToggle does the
 * work; this keeps the 5-argument constructor MainDrawer calls.
 */
package com.sherlock.navigationdrawer.compat;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

public class SherlockActionBarDrawerToggle extends ActionBarDrawerToggle {

	public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
			int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
