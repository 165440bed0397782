package com.evdefen.droidbackup;

import android.content.Context;

/**
 * The action bar dropdown's rows, an icon and a title each, in the order of the dropdown's cases.
 */
public class NavListAdapter extends MenuListAdapter {

	public NavListAdapter(Context context, String[] title, int[] icon) {
		super(context, title, icon);
	}
}
