/*
 * Builds the about page by inflating its layout and setting the version text to "Version " plus
 * the version name that the package manager reports for the activity's own package.
 */
package com.evdefen.droidbackup;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * About screen: the app's name and its version name.
 */
public class About extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_about, container, false);
		TextView txtVersion = (TextView) rootView.findViewById(R.id.txtAboutVersion);
		// Any exception from the lookup is caught and ignored, so the text keeps whatever the
		// layout gives it, and the view is still returned.
		try {
			PackageInfo pInfo = getSherlockActivity().getPackageManager()
					.getPackageInfo(getSherlockActivity().getPackageName(), 0);
			txtVersion.setText("Version " + pInfo.versionName);
		} catch (Exception e) {
		}
		return rootView;
	}
}
