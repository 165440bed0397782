/*
 * Tests the scheduled-backup path from alarm to notification. Each test saves a schedule file,
 * sets its alarm through StaticAccess.createSchedule, sends the alarm's PendingIntent and then
 * idles the main looper, so the receiver's backup and notification are done before the asserts
 * run. The small helpers read the results back from the application context, the shadowed alarm
 * and notification managers, and the card's DroidBackup folders. The tests rely on OnPhone's setup
 * having mounted the card, registered the phone's stores and made AsyncTasks run at once. Boot
 * re-arming and the one-time schedule warning are covered here as well.
 */
package com.evdefen.droidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScheduleReceiverTest extends OnPhone {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Saves the schedule, sets its alarm as the screens do and sends it as the phone would. */
	static void fire(CustomSchedulerData schedule, String file, String alarmName, int requestCode) throws Exception {
		// The file's backUpSchedule is set to 1, the same interval passed as createSchedule's
		// first argument, so the saved schedule and the alarm agree.
		schedule.backUpSchedule = 1;
		AppsBackup.WriteSettings(app(), schedule, file);
		StaticAccess.createSchedule(1, app(), System.currentTimeMillis(), alarmName, requestCode);
		// Takes the alarm just set from the shadow manager and sends its PendingIntent by hand, as
		// the alarm would on going off; idle() then delivers what the receiver posted to the main
		// looper.
		alarms().getNextScheduledAlarm().operation.send();
		idle();
	}

	static String notified(int id) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		return shadowOf(n).getContentText().toString();
	}

	static String backupIn(String folder) throws Exception {
		// Exactly one file must be there, so the test reads the backup this run made and not a
		// second one.
		File[] files = card("DroidBackup/" + folder).listFiles();
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
	}

	@Test
	public void appsScheduleCopiesTheSavedPackagesStillInstalled() throws Exception {
		installApp("com.example.zebra", "Zebra Notes", "zebra.apk", false);
		CustomSchedulerData schedule = new CustomSchedulerData();
		// One saved package is installed and one is not; the assert below expects only the
		// installed one, copied as its package name plus ".apk".
		schedule.appItems = new ArrayList<String>(List.of("com.example.zebra", "com.example.uninstalled"));
		fire(schedule, StaticAccess.APPS_SCHEDULE_FILE, StaticAccess.APPS_SCHEDULE_ALARM, StaticAccess.APPS_REQUEST_CODE);
		assertEquals("com.example.zebra.apk", String.join(",", card("DroidBackup/AppsBackup").list()));
		assertTrue(prefs().getLong(StaticAccess.APPS_LAST_BACKUP, 0) > 0);
		assertEquals("Apps Backup Completed", notified(StaticAccess.APPS_REQUEST_CODE));

		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(StaticAccess.APPS_REQUEST_CODE);
		// Sending the notification's content intent must start MainDrawer, which the next started
		// activity shows.
		n.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainDrawer.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void callsScheduleBacksUpTheSavedTypes() throws Exception {
		CallsBackupTest.putCalls();
		CustomSchedulerData schedule = new CustomSchedulerData();
		// With the first of the three flags off, the backup keeps 5550101, 5550103 and 5550104
		// from CallsBackupTest.putCalls and leaves out 5550102.
		schedule.callLogs = new boolean[] { false, true, true };
		fire(schedule, StaticAccess.CALLS_SCHEDULE_FILE, StaticAccess.CALLS_SCHEDULE_ALARM, StaticAccess.CALLS_REQUEST_CODE);
		String xml = backupIn("CallBackup");
		assertTrue(xml.contains("5550101") && xml.contains("5550103") && xml.contains("5550104"));
		assertFalse(xml.contains("5550102"));
		assertTrue(prefs().getLong(StaticAccess.CALLS_LAST_BACKUP, 0) > 0);
		assertEquals("Call Log Backup Completed", notified(StaticAccess.CALLS_REQUEST_CODE));
	}

	@Test
	public void contactsScheduleBacksUpTheContacts() throws Exception {
		ContactsBackupTest.putContacts();
		CustomSchedulerData schedule = new CustomSchedulerData();
		schedule.contactsBackup = true;
		fire(schedule, StaticAccess.CONTACTS_SCHEDULE_FILE, StaticAccess.CONTACTS_SCHEDULE_ALARM,
				StaticAccess.CONTACTS_REQUEST_CODE);
		assertTrue(backupIn("ContactsBackup").contains("<NAME>Alice Smith</NAME>"));
		assertTrue(prefs().getLong(StaticAccess.CONTACTS_LAST_BACKUP, 0) > 0);
		assertEquals("Contacts Backup Completed", notified(StaticAccess.CONTACTS_REQUEST_CODE));
	}

	@Test
	public void smsScheduleBacksUpTheMessages() throws Exception {
		SmsBackupTest.putMessages();
		CustomSchedulerData schedule = new CustomSchedulerData();
		schedule.smsbackup = true;
		fire(schedule, StaticAccess.SMS_SCHEDULE_FILE, StaticAccess.SMS_SCHEDULE_ALARM, StaticAccess.SMS_REQUEST_CODE);
		assertTrue(backupIn("SMSBackup").contains("<body>On my way</body>"));
		assertTrue(prefs().getLong(StaticAccess.SMS_LAST_BACKUP, 0) > 0);
		assertEquals("SMS Backup Completed", notified(StaticAccess.SMS_REQUEST_CODE));
	}

	@Test
	public void anUnreadableScheduleBacksUpNothing() throws Exception {
		SmsBackupTest.putMessages();
		// The SMS schedule is marked as set, but its file holds no schedule, so firing the alarm
		// must write no SMS backup.
		unreadableSchedule(StaticAccess.SMS_SCHEDULE_PREFERENCE, StaticAccess.SMS_SCHEDULE_FILE);
		StaticAccess.createSchedule(1, app(), System.currentTimeMillis(), StaticAccess.SMS_SCHEDULE_ALARM, StaticAccess.SMS_REQUEST_CODE);
		alarms().getNextScheduledAlarm().operation.send();
		idle();
		assertEquals(0, card("DroidBackup/SMSBackup").list().length);
	}

	@Test
	public void customScheduleMakesEachChosenKindOfBackup() throws Exception {
		installApp("com.example.alpha", "Alpha Tasks", "alpha.apk", false);
		CallsBackupTest.putCalls();
		ContactsBackupTest.putContacts();
		SmsBackupTest.putMessages();
		CustomSchedulerData schedule = new CustomSchedulerData();
		// Only contactsBackup and appItems are set here; the asserts expect a call log backup, a
		// contacts backup and the app's APK, but no SMS backup.
		schedule.contactsBackup = true;
		schedule.appItems = new ArrayList<String>(List.of("com.example.alpha"));
		fire(schedule, StaticAccess.CUSTOM_SCHEDULE_FILE, StaticAccess.CUSTOM_SCHEDULE_ALARM,
				StaticAccess.CUSTOM_SCHEDULE_REQUEST_CODE);
		assertTrue(backupIn("CallBackup").contains("5550102"));
		assertTrue(backupIn("ContactsBackup").contains("Alice Smith"));
		assertEquals(0, card("DroidBackup/SMSBackup").list().length);
		assertEquals("com.example.alpha.apk", String.join(",", card("DroidBackup/AppsBackup").list()));
		assertEquals("Custom Backup Completed", notified(StaticAccess.CUSTOM_SCHEDULE_REQUEST_CODE));
	}

	@Test
	public void bootSetsEverySavedScheduleAgain() throws Exception {
		CustomSchedulerData weekly = new CustomSchedulerData();
		weekly.backUpSchedule = 7;
		AppsBackup.WriteSettings(app(), weekly, StaticAccess.APPS_SCHEDULE_FILE);
		CustomSchedulerData monthly = new CustomSchedulerData();
		monthly.backUpSchedule = 30;
		AppsBackup.WriteSettings(app(), monthly, StaticAccess.SMS_SCHEDULE_FILE);
		// Apps and SMS have readable 7- and 30-day schedules, calls holds -1 (the value a
		// cancelled schedule leaves), and contacts is marked set over an unreadable file. After
		// boot, only the apps and SMS alarms may exist.
		prefs().edit().putInt(StaticAccess.APPS_SCHEDULE_PREFERENCE, 1).putInt(StaticAccess.SMS_SCHEDULE_PREFERENCE, 2)
				.putInt(StaticAccess.CALLS_SCHEDULE_PREFERENCE, -1).commit();
		unreadableSchedule(StaticAccess.CONTACTS_SCHEDULE_PREFERENCE, StaticAccess.CONTACTS_SCHEDULE_FILE);

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		List<String> set = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			set.add(shadowOf(alarm.operation).getRequestCode() + ":" + alarm.getIntervalMs() / (24 * 60 * 60 * 1000));
		set.sort(null);
		assertEquals(List.of(StaticAccess.APPS_REQUEST_CODE + ":7", StaticAccess.SMS_REQUEST_CODE + ":30"), set);
	}

	@Test
	public void scheduleWarningShowsOnceUntilAcknowledged() {
		openScreen(R.id.btn_sms_count);
		tap(R.id.btn_schedule);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// The first Schedule tap shows the storage-card warning, and its positive button stores 1
		// under SCHEDULE_WARNING_PREFERENCE.
		assertTrue(shadowOf(warning).getMessage().toString().contains("storage card"));
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, prefs().getInt(StaticAccess.SCHEDULE_WARNING_PREFERENCE, -1));

		tap(R.id.btn_schedule);
		// Once acknowledged, a second tap skips the warning and opens the three-item schedule
		// chooser instead.
		assertNotEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}
}
