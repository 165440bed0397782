/*
 * Launches the main activity and drives it the way a user would. It covers the licence dialog, the
 * no-card dialog, the dashboard's backup ages, colours and schedule indicators, switching screens
 * by buttons, dropdown, back and drawer, and the feedback, help and about pages. It ends with the
 * time, colour and file-name helpers. Which screen is showing is read from the fragment in the
 * content frame, and idle() lets posted fragment transactions finish before anything is checked.
 */
package com.evdefen.droidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class MainDrawerTest extends OnPhone {

	private Object shown() {
		// The fragment in the content frame is the screen the user sees.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void tapDrawerRow(int position) {
		ListView list = (ListView) view(R.id.listview_drawer);
		// The row's child view is passed so the click reaches the list's item listener, and idle()
		// lets the screen switch run.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void firstStartShowsTheEulaUntilAgreed() {
		launch(false);
		Dialog eula = dialog();
		assertTrue(eula.isShowing());
		tapInDialog(R.id.btDialogAgree);
		assertFalse(eula.isShowing());
		// Agreeing stores 1 under the agreement key, so the next launch shows no dialog, which the
		// unchanged dialog count confirms.
		assertEquals(1, prefs().getInt(StaticAccess.EULA_AGREED, -1));

		int shownBefore = ShadowDialog.getShownDialogs().size();
		launch(false);
		assertEquals(shownBefore, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void declineClosesTheApp() {
		launch(false);
		tapInDialog(R.id.btDialogDecline);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutACardTheNoCardDialogExits() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch(true);
		assertTrue(dialog().isShowing());
		// The card comes back while the user is away: the dashboard resumes under the dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A full pause-to-resume cycle with the card back must not dismiss the dialog, and only
		// Exit closes the app.
		controller.pause().stop().restart().start().resume();
		idle();
		assertTrue(dialog().isShowing());
		tapInDialog(R.id.btDialogExit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dashboardShowsEachKindsAgeAndSchedule() throws Exception {
		File smsFolder = card("DroidBackup/SMSBackup");
		smsFolder.mkdirs();
		new File(smsFolder, "2024-01-02-03-04-05.xml").createNewFile();
		// The age is 17 days, 2 hours and 30 seconds. The seconds are dropped and the zero minutes
		// skipped, giving "17 days, 2 hrs ago", and 17 days falls in the orange band.
		long age = 17L * 24 * 60 * 60 * 1000 + 2 * 60 * 60 * 1000 + 30 * 1000;
		prefs().edit().putLong(StaticAccess.SMS_LAST_BACKUP, System.currentTimeMillis() - age)
				.putLong(StaticAccess.CALLS_LAST_BACKUP, System.currentTimeMillis() - age)
				.putInt(StaticAccess.CALLS_SCHEDULE_PREFERENCE, 1).commit();
		launch(true);

		TextView sms = (TextView) view(R.id.smsLastBackup);
		assertEquals("17 days, 2 hrs ago", sms.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.backup_orange), sms.getCurrentTextColor());
		// No call log backup file, so its stored time is not shown.
		TextView calls = (TextView) view(R.id.callsLastBackup);
		assertEquals("No Backup", calls.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.backup_gray), calls.getCurrentTextColor());

		assertEquals(R.drawable.custom_sch_on, shadowOf(view(R.id.call_schedule_indicator).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.custom_sch_off, shadowOf(view(R.id.sms_schedule_indicator).getBackground()).getCreatedFromResId());

		// A long press on a kind's button shows that kind's name as a toast.
		longPress(R.id.btn_contacts_count);
		assertEquals(activity.getString(R.string.contacts_backup), toast());
		tap(R.id.buyProVersion);
		// The store link button opens a market details URI.
		assertEquals("market://details?id=com.evdefen.droidbackuppro", nextStarted().getDataString());
	}

	@Test
	public void dashboardButtonsDropdownAndBackSwitchScreens() {
		launch(true);
		tap(R.id.btn_calls_count);
		assertTrue(shown() instanceof CallsBackup);
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof Dashboard);
		tap(R.id.btn_contacts_count);
		assertTrue(shown() instanceof ContactsBackup);
		activity.onBackPressed();
		idle();
		tap(R.id.btn_sms_count);
		assertTrue(shown() instanceof SmsBackup);
		activity.onBackPressed();
		idle();
		tap(R.id.btn_apps_count);
		assertTrue(shown() instanceof AppsBackup);

		// Dropdown item 1 shows the calls screen and item 0 returns to the dashboard.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertTrue(shown() instanceof CallsBackup);
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		assertTrue(shown() instanceof Dashboard);
	}

	@Test
	public void drawerOpensItsPagesAndHomeTogglesIt() {
		launch(true);
		settleDrawer();
		assertFalse(drawerOpen());
		// The home item toggles the drawer open.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		settleDrawer();
		assertTrue(drawerOpen());

		// The drawer rows are dashboard, feedback, store link, help and about. Opening a page
		// closes the drawer.
		tapDrawerRow(1);
		settleDrawer();
		assertTrue(shown() instanceof Feedback);
		assertFalse(drawerOpen());
		tapDrawerRow(3);
		assertTrue(shown() instanceof Help);
		tapDrawerRow(4);
		assertTrue(shown() instanceof About);
		assertEquals("About", activity.getSupportActionBar().getTitle());
		tapDrawerRow(2);
		assertEquals("market://details?id=com.evdefen.droidbackuppro", nextStarted().getDataString());
		tapDrawerRow(0);
		assertTrue(shown() instanceof Dashboard);
		// Going back to the dashboard from the drawer resets the dropdown to its first item.
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void feedbackHelpAndAboutReachOut() {
		launch(true);
		tapDrawerRow(1);
		tap(R.id.btSuggestion);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the mail intent in EXTRA_INTENT. Its subject carries the version name.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Droid Backup v1.0 Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		tap(R.id.btRateIt);
		assertEquals("market://details?id=com.evdefen.droidbackup", nextStarted().getDataString());

		tapDrawerRow(3);
		WebView web = (WebView) view(R.id.webviewHelp);
		// The help page URL ends with a version query and the device's language code.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("help.html?v=1&lang=" + Locale.getDefault().getLanguage()));
		tap(R.id.btMoreHelp);
		mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Droid Backup v1.0 Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		tapDrawerRow(4);
		assertEquals("Version 1.0", ((TextView) view(R.id.txtAboutVersion)).getText().toString());
		// The about page starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void ageTextColourAndBackupNamesFollowTheirRules() throws Exception {
		launch(true);
		Dashboard dashboard = (Dashboard) shown();
		long minute = 60 * 1000, hour = 60 * minute, day = 24 * hour;
		// Times are shown in at most two units, largest first, with zero units skipped and seconds
		// dropped. For example, a day, an hour and a minute show as "1 day, 1 hr ago", and
		// anything under a minute gives an empty string.
		assertEquals("1 day, 1 hr ago", dashboard.getTimeText(day + hour + minute));
		assertEquals("2 days, 5 mins ago", dashboard.getTimeText(2 * day + 5 * minute));
		assertEquals("1 hr, 1 min ago", dashboard.getTimeText(hour + minute));
		assertEquals("2 hrs ago", dashboard.getTimeText(2 * hour));
		assertEquals("2 mins ago", dashboard.getTimeText(2 * minute + 30 * 1000));
		assertEquals("", dashboard.getTimeText(30 * 1000));
		// Colours go green below 16 days, orange from 16 days up to at least 25 days and an hour,
		// and red at 26 days.
		assertEquals(activity.getResources().getColor(R.color.backup_green), dashboard.getTextViewColor(15 * day + 23 * hour));
		assertEquals(activity.getResources().getColor(R.color.backup_orange), dashboard.getTextViewColor(16 * day));
		assertEquals(activity.getResources().getColor(R.color.backup_orange), dashboard.getTextViewColor(25 * day + hour));
		assertEquals(activity.getResources().getColor(R.color.backup_red), dashboard.getTextViewColor(26 * day));

		// Dated names map both ways between year-month-day-hour-minute-second ".xml" files and
		// titles such as "1 Mar, 2024 at 08:00:05". A name that isn't dated is returned unchanged.
		assertEquals("1 Mar, 2024 at 08:00:05", StaticAccess.getHumanReadableName("2024-03-01-08-00-05.xml"));
		assertEquals("2024-03-01-08-00-05.xml", StaticAccess.getFileNameFromDate("1 Mar, 2024 at 08:00:05"));
		assertEquals("notes.txt", StaticAccess.getHumanReadableName("notes.txt"));
		File folder = card("names");
		folder.mkdirs();
		for (String name : new String[] { "notes.txt", "2023-12-31-23-59-59.xml", "2024-01-01-00-00-00.xml" })
			new File(folder, name).createNewFile();
		// Dated names are listed newest first, and the undated name comes after them.
		assertEquals("2024-01-01-00-00-00.xml,2023-12-31-23-59-59.xml,notes.txt",
				String.join(",", StaticAccess.getAllFiles(folder)));
		// A missing folder gives an empty array rather than null.
		assertEquals(0, StaticAccess.getAllFiles(card("missing")).length);
	}
}
