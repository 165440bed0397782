package com.evdefen.droidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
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

public class SmsBackupTest extends OnPhone {
	/**
	 * Each row is address, date, body, type. The second has a null address, which the backup
	 * writes as an empty element and the restore check compares as "".
	 */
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
			// Rows go in with read 0, so readMessages ignores them and only counts restored
			// messages.
			v.put("read", 0);
			RuntimeEnvironment.getApplication().getContentResolver().insert(SMS, v);
		}
	}

	/** The store's messages marked read, as address|date|body|type. */
	static List<String> readMessages() {
		List<String> rows = new ArrayList<String>();
		// Sorting by date puts the rows in the same order as MESSAGES for comparison.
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
		// Cancel closes the dialog and writes no file.
		tapInDialog(R.id.dialogBackupCancel);
		assertFalse(dialog().isShowing());
		assertEquals(0, folder().list().length);

		tap(R.id.btn_backup);
		tapInDialog(R.id.btDialogBackup);
		String[] files = folder().list();
		assertEquals(1, files.length);
		// A backup is named as a four-digit year followed by five two-digit fields joined by
		// dashes, ending in .xml.
		assertTrue(files[0].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.xml"));
		String xml = new String(Files.readAllBytes(new File(folder(), files[0]).toPath()), "UTF-8");
		assertTrue(xml.contains("<MESSAGE><address>5550101</address><date>1700000000000</date><body>Hello there</body><type>1</type></MESSAGE>"));
		// The null address comes out as an empty element, not as a missing one.
		assertTrue(xml.contains("<MESSAGE><address></address><date>1700000100000</date>"));
		assertTrue(xml.contains("<body>On my way</body><type>2</type>"));
		assertEquals("Backup Completed.", toast());
		assertTrue(prefs().getLong(StaticAccess.SMS_LAST_BACKUP, 0) > 0);
		assertEquals(View.GONE, view(R.id.lin_no_last_backup).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.lin_last_backup).getVisibility());
		// A backup made just now shows "00" days since the last backup.
		assertEquals("00", ((TextView) view(R.id.lastBackupDays)).getText().toString());
	}

	@Test
	public void restoreInsertsTheChosenBackupMarkedRead() throws Exception {
		openScreen(R.id.btn_sms_count);
		// Opening the screen left the SMS folder present and empty; deleting it makes the restore
		// list empty, so Restore is refused.
		assertTrue(folder().delete());
		tap(R.id.btn_restore);
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.txtEmptyView).getVisibility());
		tapInDialog(R.id.btDialogRestore);
		assertEquals("No backup to restore.", toast());
		tapInDialog(R.id.btDialogRestoreCancel);

		putMessages();
		tap(R.id.btn_backup);
		tapInDialog(R.id.btDialogBackup);
		File backup = folder().listFiles()[0];
		// A copy under an older timestamp gives two backups. The list shows the new one first and
		// titles the copy "5 Jan, 2020 at 10:20:30" from its file name.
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
	public void aMalformedBackupRestoresNothing() throws Exception {
		folder().mkdirs();
		// The message has no date element, so the whole restore must insert nothing.
		Files.write(new File(folder(), "2024-01-01-08-00-00.xml").toPath(),
				"<SMSBACKUP><MESSAGE><address>5550101</address><body>no date</body></MESSAGE></SMSBACKUP>".getBytes("UTF-8"));
		openScreen(R.id.btn_sms_count);
		tap(R.id.btn_restore);
		tapRow(0);
		tapInDialog(R.id.btDialogRestore);
		assertEquals(List.of(), readMessages());
	}

	@Test
	public void aRestoreWithNoScreenStoresEveryMessage() throws Exception {
		// The card folders are made here because no screen is opened to create them.
		StaticAccess.createBaseDirs();
		Files.write(new File(folder(), "2024-01-01-08-00-00.xml").toPath(),
				"<SMSBACKUP><MESSAGE><address>5550101</address><date>1700000000000</date><body>Hi</body><type>1</type></MESSAGE></SMSBACKUP>"
						.getBytes("UTF-8"));
		// SmsBackup keeps these as static fields, so they are reset before restoreBackup is called
		// with no screen behind it.
		SmsBackup.processRestoreXML = null;
		SmsBackup.cancelDialog = false;
		SmsBackup.restoreBackup(RuntimeEnvironment.getApplication(), "2024-01-01-08-00-00.xml", true);
		assertEquals(List.of("5550101|1700000000000|Hi|1"), readMessages());
	}

	@Test
	public void deleteRemovesExactlyTheChosenBackups() throws Exception {
		deleteJob(R.id.btn_sms_count, folder(), StaticAccess.SMS_LAST_BACKUP);
	}

	@Test
	public void scheduleSetsTheAlarmAndALongPressCancelsIt() {
		openSchedule(R.id.btn_sms_count);
		chooseWeekly();
		// Choosing Weekly also stores smsbackup = true in the SMS schedule file.
		assertTrue(SmsBackup.ReadSettings(activity, StaticAccess.SMS_SCHEDULE_FILE).smsbackup);
		checkScheduleThenCancel(StaticAccess.SMS_SCHEDULE_PREFERENCE, StaticAccess.SMS_SCHEDULE_FILE, StaticAccess.SMS_REQUEST_CODE);
		// With no schedule left, a long press only names the button.
		longPress(R.id.btn_schedule);
		assertEquals("Schedule Backup", toast());
	}
}
