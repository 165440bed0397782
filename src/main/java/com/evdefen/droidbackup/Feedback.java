/*
 * Shows two buttons that share one click listener: one opens a chooser to send a feedback email
 * carrying the app version and device details, the other opens the app's store page. The listener
 * tells the buttons apart by comparing the clicked view with the fields set in onCreateView, so
 * those fields must be assigned before any click arrives.
 */
package com.evdefen.droidbackup;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

public class Feedback extends SherlockFragment {

	LinearLayout btRateIt;
	LinearLayout btSuggestion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_feedback, container,
				false);

		btSuggestion = (LinearLayout) rootView
				.findViewById(R.id.btSuggestion);
		btRateIt = (LinearLayout) rootView
				.findViewById(R.id.btRateIt);

		btSuggestion.setOnClickListener(commonClickListener);
		btRateIt.setOnClickListener(commonClickListener);
		return rootView;
	}

	/**
	 * Created along with the fragment instance, so it already exists when onCreateView attaches it
	 * to both buttons.
	 */
	View.OnClickListener commonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == btSuggestion) {
				// Fallback subject, kept if the package lookup fails; on success a versionName of,
				// say, 3.0 yields a subject ending in " v3.0 Feedback".
				String versionName = "Droid Backup Feedback";
				try {
					PackageInfo pInfo = getSherlockActivity()
							.getPackageManager().getPackageInfo(
									getSherlockActivity()
											.getPackageName(), 0);
					versionName = "Droid Backup" + " v" + pInfo.versionName
							+ " Feedback";
				} catch (PackageManager.NameNotFoundException e) {
				}

				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "support@mail.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, versionName);
				emailIntent.putExtra(
						Intent.EXTRA_TEXT,
						"From Device: " + Build.MANUFACTURER + "-"
								+ Build.PRODUCT + " OS: " + Build.VERSION.SDK_INT);
				startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
			} else if (v == btRateIt) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is needed because the store page is started from the application
				// context rather than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id="
						+ getSherlockActivity().getApplicationContext()
								.getPackageName()));

				getSherlockActivity().getApplicationContext()
						.startActivity(intent);
			}

		}
	};

}
