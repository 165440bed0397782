/*
 * Shows help content in a WebView loaded from a remote page whose query carries the app's version
 * code and the device language. Once a page finishes loading, the loading spinner is hidden and a
 * button to email for more help is shown. The version code is read once in onCreateView, while the
 * button reads the version name again on each click.
 */
package com.evdefen.droidbackup;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Locale;

public class Help extends SherlockFragment {

	LinearLayout btMoreHelp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_help, container,
				false);
		// Stays 0 if the package lookup fails for any reason, so the page is then requested with
		// v=0.
		int version_code = 0;
		try {
			PackageInfo pInfo = getSherlockActivity().getPackageManager()
					.getPackageInfo(getSherlockActivity().getPackageName(), 0);
			version_code = pInfo.versionCode;
		} catch (Exception e) {
		}
		btMoreHelp = (LinearLayout) rootView
				.findViewById(R.id.btMoreHelp);

		// Sends the same kind of email as the feedback screen, with a Help subject and chooser
		// title.
		btMoreHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String versionName = "Droid Backup Help";
				try {
					PackageInfo pInfo = getSherlockActivity()
							.getPackageManager().getPackageInfo(
									getSherlockActivity()
											.getPackageName(), 0);
					versionName = "Droid Backup" + " v" + pInfo.versionName
							+ " Help";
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
				startActivity(Intent.createChooser(emailIntent, "More Help"));
			}
		});

		WebView wv = (WebView) rootView.findViewById(R.id.webviewHelp);

		// For versionCode 12 and an English locale this gives "...help.html?v=12&lang=en".
		String url = "http://www.help.example/apps/droid-backup/help.html?v="
				+ version_code + "&lang="
				+ Locale.getDefault().getLanguage();
		wv.loadUrl(url);
		final ProgressBar webViewLoader = (ProgressBar) rootView
				.findViewById(R.id.webViewLoader);
		// Loading runs asynchronously, so setting the client just after loadUrl still catches the
		// first page's completion.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				// Runs for each page that finishes, so later loads only set the same visibility
				// again.
				webViewLoader.setVisibility(View.GONE);
				btMoreHelp
						.setVisibility(View.VISIBLE);

			}
		});
		return rootView;
	}

}
