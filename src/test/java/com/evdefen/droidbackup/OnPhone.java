package com.evdefen.droidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import com.evdefen.droidbackup.phone.PhoneHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as the phone does: the card mounted, the phone's stores registered, MainDrawer
 * launched. AsyncTasks run their background part at once, and their results come on idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
	MainDrawer activity;
	ActivityController<MainDrawer> controller;

	@Before
	public void setUpPhone() {
		PhoneHost.setUp();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Launches MainDrawer, with the EULA already agreed to unless this is the first start. */
	MainDrawer launch(boolean eulaAgreed) {
		if (eulaAgreed)
			prefs().edit().putInt(StaticAccess.EULA_AGREED, 1).commit();
		controller = Robolectric.buildActivity(MainDrawer.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Launches and opens the backup screen whose dashboard button is given. */
	void openScreen(int dashboardButton) {
		launch(true);
		tap(dashboardButton);
	}

	android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void longPress(int id) {
		activity.findViewById(id).performLongClick();
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void tapInDialog(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	/** Taps a row of the latest dialog's list. */
	static void tapRow(int position) {
		ListView list = (ListView) dialog().findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** The tick each row of the latest dialog's list shows on screen. */
	static void assertTicks(boolean... ticked) {
		ListView list = (ListView) dialog().findViewById(R.id.list);
		assertEquals(ticked.length, list.getChildCount());
		for (int i = 0; i < ticked.length; i++)
			assertEquals("row " + i, ticked[i], ((Checkable) list.getChildAt(i)).isChecked());
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static File card(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the drawer's slide run to its end, a frame at a time. */
	void settleDrawer() {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	boolean drawerOpen() {
		return ((DrawerLayout) activity.findViewById(R.id.drawer_layout))
				.isDrawerOpen(activity.findViewById(R.id.listview_drawer));
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	/** Confirms the latest "Are you sure?" dialog. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * A screen's delete job on three backups: none chosen is refused, taps toggle choices, a
	 * confirmed delete removes exactly the chosen files, and the last one gone shows no backup.
	 */
	void deleteJob(int screenButton, File folder, String lastBackupKey) throws Exception {
		folder.mkdirs();
		for (String name : new String[] { "2024-01-01-08-00-00.xml", "2024-02-01-08-00-00.xml", "2024-03-01-08-00-00.xml" })
			new File(folder, name).createNewFile();
		prefs().edit().putLong(lastBackupKey, System.currentTimeMillis()).commit();
		openScreen(screenButton);
		assertEquals(View.VISIBLE, view(R.id.lin_last_backup).getVisibility());

		tap(R.id.btn_delete);
		tapInDialog(R.id.btDialogDelete);
		assertEquals("Please select a backup to delete.", toast());
		tapRow(0);
		tapRow(2);
		tapRow(2);
		tapRow(1);
		assertTicks(true, true, false);
		tapInDialog(R.id.btDialogDelete);
		confirm();
		assertEquals("Delete Completed.", toast());
		assertEquals("2024-01-01-08-00-00.xml", String.join(",", folder.list()));

		tap(R.id.btn_delete);
		tapRow(0);
		tapInDialog(R.id.btDialogDelete);
		confirm();
		assertEquals(0, folder.list().length);
		assertEquals(View.VISIBLE, view(R.id.lin_no_last_backup).getVisibility());
	}

	/** Opens a screen and taps Schedule, the one-time schedule warning already acknowledged. */
	void openSchedule(int screenButton) {
		prefs().edit().putInt(StaticAccess.SCHEDULE_WARNING_PREFERENCE, 1).commit();
		openScreen(screenButton);
		tap(R.id.btn_schedule);
	}

	/** Marks a schedule as set whose stored file holds no schedule. */
	void unreadableSchedule(String preference, String file) throws Exception {
		prefs().edit().putInt(preference, 1).commit();
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(file).toPath(), "not a schedule".getBytes("UTF-8"));
	}

	/** Picks "Weekly" in the latest schedule chooser. */
	static void chooseWeekly() {
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, chooser.getListView().getAdapter().getCount());
		assertEquals("Weekly", chooser.getListView().getAdapter().getItem(1));
		shadowOf(chooser).clickOnItem(1);
		idle();
	}

	/**
	 * After "Weekly" was chosen: the position and a 7-day schedule file are stored, the repeating
	 * alarm is set under the kind's request code and the indicator is on; then a long press on
	 * Schedule cancels all of it.
	 */
	void checkScheduleThenCancel(String preference, String file, int requestCode) {
		assertEquals(1, prefs().getInt(preference, -1));
		assertEquals(7, AppsBackup.ReadSettings(activity, file).backUpSchedule);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(7L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(requestCode, shadowOf(alarm.operation).getRequestCode());
		assertEquals(R.drawable.custom_sch_on, shadowOf(view(R.id.schedule_indicator).getBackground()).getCreatedFromResId());

		longPress(R.id.btn_schedule);
		assertEquals("Schedule Cancelled.", toast());
		assertEquals(-1, prefs().getInt(preference, 0));
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(R.drawable.custom_sch_off, shadowOf(view(R.id.schedule_indicator).getBackground()).getCreatedFromResId());
	}

	/** Installs an app into the phone's package manager, its APK one that the build made. */
	static void installApp(String packageName, String label, String apk, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = new File("target/test-classes/apks", apk).getAbsolutePath();
		if (system)
			info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
