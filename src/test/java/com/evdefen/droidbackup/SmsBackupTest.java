package com.evdefen.droidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class SmsBackupTest extends OnPhone {
	static final Uri SMS = Uri.parse("content://sms/");
	static final String[][] MESSAGES = { { "5550101", "1700000000000", "Hello there", "1" },
			{ null, "1700000100000", "Your code is 42", "1" }, { "5550102", "1700000200000", "On my way", "2" } };

	static void putMessages() {
		for (String[] m : MESSAGES) {
			ContentValues v = new ContentValues();
			v.put("thread_id", 7);
			v.put("address", m[0]);
			v.put("date", m[1]);
			v.put("body", m[2]);
			v.put("type", m[3]);
			v.put("read", 0);
			RuntimeEnvironment.getApplication().getContentResolver().insert(SMS, v);
		}
	}

	/** The store's messages marked read, as address|date|body|type. */
	static List<String> readMessages() {
		List<String> rows = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SMS, null, "read = 1", null, "date");
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("address")) + "|" + c.getString(c.getColumnIndex("date")) + "|"
					+ c.getString(c.getColumnIndex("body")) + "|" + c.getString(c.getColumnIndex("type")));
		c.close();
		return rows;
	}

	static File folder() {
		return card("DroidBackup/SMSBackup");
	}

	@Test
	public void backupWritesEveryMessageToADatedFile() throws Exception {
		putMessages();
		openScreen(R.id.btn_sms_count);
		assertEquals(View.VISIBLE, view(R.id.lin_no_last_backup).getVisibility());

		tap(R.id.btn_backup);
		tapInDialog(R.id.dialogBackupCancel);
		assertFalse(dialog().isShowing());
		assertEquals(0, folder().list().length);

		tap(R.id.btn_backup);
		tapInDialog(R.id.btDialogBackup);
		String[] files = folder().list();
		assertEquals(1, files.length);
		assertTrue(files[0].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.xml"));
		String xml = new String(Files.readAllBytes(new File(folder(), files[0]).toPath()), "UTF-8");
		assertTrue(xml.contains("<MESSAGE><address>5550101</address><date>1700000000000</date><body>Hello there</body><type>1</type></MESSAGE>"));
		assertTrue(xml.contains("<MESSAGE><address></address><date>1700000100000</date>"));
		assertTrue(xml.contains("<body>On my way</body><type>2</type>"));
		assertEquals("Backup Completed.", toast());
		assertTrue(prefs().getLong(StaticAccess.SMS_LAST_BACKUP, 0) > 0);
		assertEquals(View.GONE, view(R.id.lin_no_last_backup).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.lin_last_backup).getVisibility());
		assertEquals("00", ((TextView) view(R.id.lastBackupDays)).getText().toString());
	}

	@Test
	public void restoreInsertsTheChosenBackupMarkedRead() throws Exception {
		openScreen(R.id.btn_sms_count);
		tap(R.id.btn_restore);
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.txtEmptyView).getVisibility());
		tapInDialog(R.id.btDialogRestore);
		assertEquals("No backup to restore.", toast());
		tapInDialog(R.id.btDialogRestoreCancel);

		putMessages();
		tap(R.id.btn_backup);
		tapInDialog(R.id.btDialogBackup);
		File backup = folder().listFiles()[0];
		Files.copy(backup.toPath(), new File(folder(), "2020-01-05-10-20-30.xml").toPath());

		tap(R.id.btn_restore);
		ListView list = (ListView) dialog().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(StaticAccess.getHumanReadableName(backup.getName()), ((RestoreItems) list.getAdapter().getItem(0)).title);
		assertEquals("5 Jan, 2020 at 10:20:30", ((RestoreItems) list.getAdapter().getItem(1)).title);
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Please select one.", toast());

		tapRow(1);
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Restore Completed.", toast());
		List<String> expected = new ArrayList<String>();
		for (String[] m : MESSAGES)
			expected.add((m[0] == null ? "" : m[0]) + "|" + m[1] + "|" + m[2] + "|" + m[3]);
		assertEquals(expected, readMessages());
	}

	@Test
	public void deleteRemovesExactlyTheChosenBackups() throws Exception {
		folder().mkdirs();
		for (String name : new String[] { "2024-01-01-08-00-00.xml", "2024-02-01-08-00-00.xml", "2024-03-01-08-00-00.xml" })
			new File(folder(), name).createNewFile();
		prefs().edit().putLong(StaticAccess.SMS_LAST_BACKUP, System.currentTimeMillis()).commit();
		openScreen(R.id.btn_sms_count);
		assertEquals(View.VISIBLE, view(R.id.lin_last_backup).getVisibility());

		tap(R.id.btn_delete);
		tapInDialog(R.id.btDialogDelete);
		assertEquals("Please select a backup to delete.", toast());
		tapRow(0);
		tapRow(2);
		tapRow(2);
		tapRow(1);
		tapInDialog(R.id.btDialogDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Delete Completed.", toast());
		assertEquals("2024-01-01-08-00-00.xml", String.join(",", folder().list()));

		tap(R.id.btn_delete);
		tapRow(0);
		tapInDialog(R.id.btDialogDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, folder().list().length);
		assertEquals(View.VISIBLE, view(R.id.lin_no_last_backup).getVisibility());
	}

	@Test
	public void scheduleSetsTheAlarmAndALongPressCancelsIt() {
		prefs().edit().putInt(StaticAccess.SCHEDULE_WARNING_PREFERENCE, 1).commit();
		openScreen(R.id.btn_sms_count);
		longPress(R.id.btn_schedule);
		assertEquals("Schedule Backup", toast());

		tap(R.id.btn_schedule);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, chooser.getListView().getAdapter().getCount());
		assertEquals("Weekly", chooser.getListView().getAdapter().getItem(1));
		shadowOf(chooser).clickOnItem(1);
		idle();

		assertEquals(1, prefs().getInt(StaticAccess.SMS_SCHEDULE_PREFERENCE, -1));
		CustomSchedulerData saved = SmsBackup.ReadSettings(activity, StaticAccess.SMS_SCHEDULE_FILE);
		assertTrue(saved.smsbackup);
		assertEquals(7, saved.backUpSchedule);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(7L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(StaticAccess.SMS_REQUEST_CODE, shadowOf(alarm.operation).getRequestCode());
		assertEquals(R.drawable.custom_sch_on, shadowOf(view(R.id.schedule_indicator).getBackground()).getCreatedFromResId());

		longPress(R.id.btn_schedule);
		assertEquals("Schedule Cancelled.", toast());
		assertEquals(-1, prefs().getInt(StaticAccess.SMS_SCHEDULE_PREFERENCE, 0));
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(R.drawable.custom_sch_off, shadowOf(view(R.id.schedule_indicator).getBackground()).getCreatedFromResId());
	}
}
