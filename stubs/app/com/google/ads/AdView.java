/*
 * Stand-in for the banner-ad SDK's AdView. The ad service is not rebuilt: this is a plain empty
 * view that loads nothing, with just the members MainDrawer calls.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void stopLoading() {
	}

	public void destroy() {
	}
}
