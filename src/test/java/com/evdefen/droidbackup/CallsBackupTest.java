/*
 * Seeds the call log with four calls and drives the calls screen to back them up into dated XML
 * files in the CallBackup folder, restore chosen types from a file, delete files and save a
 * schedule. Each backup file gets a name from the current time, so the helper renames it to a
 * fixed older name. That keeps the next backup first in the newest-first listing and gives restore
 * a predictable title.
 */
package com.evdefen.droidbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evdefen.droidbackup.phone.SmsStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CallsBackupTest extends OnPhone {

	static void putCalls() {
		// Each row is number, type, date in milliseconds and duration in seconds. Types 1, 2 and 3
		// are the call log's incoming, outgoing and missed. By date, newest first, the order is
		// 5550102, 5550103, 5550104, 5550101.
		String[][] calls = { { "5550101", "1", "1700000000000", "60" }, { "5550102", "2", "1700000300000", "30" },
				{ "5550103", "3", "1700000200000", "0" }, { "5550104", "1", "1700000100000", "90" } };
		for (String[] call : calls) {
			ContentValues v = new ContentValues();
			v.put(CallLog.Calls.NUMBER, call[0]);
			v.put(CallLog.Calls.TYPE, call[1]);
			v.put(CallLog.Calls.DATE, call[2]);
			v.put(CallLog.Calls.DURATION, call[3]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		}
	}

	/** The call log's numbers of one type. */
	static List<String> numbersOfType(int type) {
		List<String> numbers = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, "type = ?", new String[] { String.valueOf(type) }, "number");
		while (c.moveToNext())
			numbers.add(c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
		c.close();
		return numbers;
	}

	static File folder() {
		return card("DroidBackup/CallBackup");
	}

	static CheckBox box(int id) {
		return (CheckBox) dialog().findViewById(id);
	}

	/** Backs up the ticked types, then renames the new (newest) file to the given older name. */
	void backUp(String renameTo, int... boxes) {
		tap(R.id.btn_backup);
		for (int id : boxes)
			box(id).performClick();
		tapInDialog(R.id.btDialogBackup);
		// getAllFiles lists dated names newest first, so index 0 is the file just written as long
		// as every earlier file was renamed to a 2020 date.
		File made = new File(folder(), StaticAccess.getAllFiles(folder())[0]);
		// The rename must succeed, or later reads of the fixed name would find nothing.
		assertTrue(made.renameTo(new File(folder(), renameTo)));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder(), name).toPath()), "UTF-8");
	}

	@Test
	public void backupWritesTheCallsOfTheTickedTypesNewestFirst() throws Exception {
		putCalls();
		openScreen(R.id.btn_calls_count);
		assertTrue(folder().delete());
		tap(R.id.btn_backup);
		tapInDialog(R.id.btDialogBackup);
		// The backup dialog opens with no type ticked, so backing up straight away is refused.
		assertEquals("Please select one.", toast());
		tapInDialog(R.id.dialogBackupCancel);

		backUp("2020-01-01-00-00-00.xml", R.id.chkIncomingCalls, R.id.chkOutgoingCalls, R.id.chkMissedCalls);
		assertEquals("Backup Completed.", toast());
		// With all three types ticked, the numbers appear in date order, newest first, as traced
		// for the seeded rows.
		assertTrue(read("2020-01-01-00-00-00.xml").matches(".*5550102.*5550103.*5550104.*5550101.*"));
		assertTrue(prefs().getLong(StaticAccess.CALLS_LAST_BACKUP, 0) > 0);
		assertEquals(View.VISIBLE, view(R.id.lin_last_backup).getVisibility());

		// Only incoming and missed are ticked, so the outgoing call 5550102 is left out and the
		// file starts with the missed call 5550103, the newest remaining.
		backUp("2020-01-02-00-00-00.xml", R.id.chkIncomingCalls, R.id.chkMissedCalls);
		String xml = read("2020-01-02-00-00-00.xml");
		// Each call is written as a CALL element with number, type, date and duration children, in
		// that order and with no whitespace between them.
		assertTrue(xml.matches(".*<CALL><number>5550103</number><type>3</type><date>1700000200000</date><duration>0</duration></CALL>"
				+ "<CALL><number>5550104</number>.*5550101.*"));
		assertFalse(xml.contains("5550102"));
	}

	@Test
	public void aBackupOfTypesWithNoCallsWritesNothing() {
		openScreen(R.id.btn_calls_count);
		tap(R.id.btn_backup);
		box(R.id.chkMissedCalls).performClick();
		tapInDialog(R.id.btDialogBackup);
		// With no missed calls, no file is written and no last-backup time is stored, so the
		// dashboard-style row shows no last backup.
		assertEquals(0, folder().list().length);
		assertEquals(0, prefs().getLong(StaticAccess.CALLS_LAST_BACKUP, 0));
		assertEquals(View.VISIBLE, view(R.id.lin_no_last_backup).getVisibility());
	}

	@Test
	public void restoreInsertsTheTickedTypesOfTheChosenBackup() throws Exception {
		putCalls();
		openScreen(R.id.btn_calls_count);
		backUp("2020-01-01-00-00-00.xml", R.id.chkIncomingCalls, R.id.chkOutgoingCalls, R.id.chkMissedCalls);
		// The copy has an older name, so the original 2020 file stays at row 0 of the restore
		// list.
		Files.copy(new File(folder(), "2020-01-01-00-00-00.xml").toPath(), new File(folder(), "2019-06-01-00-00-00.xml").toPath());

		tap(R.id.btn_restore);
		ListView list = (ListView) dialog().findViewById(R.id.list);
		assertEquals("1 Jan, 2020 at 00:00:00", ((RestoreItems) list.getAdapter().getItem(0)).title);
		tapRow(0);
		// After a backup is chosen, each box shows that file's count for its type: incoming 2
		// (5550101 and 5550104), outgoing 1, missed 1. The boxes start unticked, hence the refusal
		// that follows.
		assertEquals("Incoming Calls (2)", box(R.id.chkIncomingCalls).getText().toString());
		assertEquals("Outgoing Calls (1)", box(R.id.chkOutgoingCalls).getText().toString());
		assertEquals("Missed Calls (1)", box(R.id.chkMissedCalls).getText().toString());
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Please select one.", toast());

		box(R.id.chkOutgoingCalls).performClick();
		box(R.id.chkMissedCalls).performClick();
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Restore Completed.", toast());
		// Restored calls are inserted alongside the existing ones, so the two restored types each
		// appear twice and the unticked incoming type is left as it was.
		assertEquals(List.of("5550101", "5550104"), numbersOfType(CallLog.Calls.INCOMING_TYPE));
		assertEquals(List.of("5550102", "5550102"), numbersOfType(CallLog.Calls.OUTGOING_TYPE));
		assertEquals(List.of("5550103", "5550103"), numbersOfType(CallLog.Calls.MISSED_TYPE));
	}

	@Test
	public void aRestoreTheCallLogRefusesIsReportedAsFailed() {
		putCalls();
		openScreen(R.id.btn_calls_count);
		backUp("2020-01-01-00-00-00.xml", R.id.chkIncomingCalls);
		tap(R.id.btn_restore);
		tapRow(0);
		box(R.id.chkIncomingCalls).performClick();
		// A call log whose table has none of these columns refuses every row.
		Robolectric.setupContentProvider(SmsStore.class, "call_log");
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Restore Failed.", toast());
	}

	@Test
	public void deleteRemovesExactlyTheChosenBackups() throws Exception {
		deleteJob(R.id.btn_calls_count, folder(), StaticAccess.CALLS_LAST_BACKUP);
	}

	@Test
	public void scheduleSavesTheTickedTypes() {
		openSchedule(R.id.btn_calls_count);
		// The schedule dialog opens with all three types ticked, so these three clicks clear them
		// all and saving is refused.
		assertTrue(box(R.id.chkIncomingCalls).isChecked());
		box(R.id.chkIncomingCalls).performClick();
		box(R.id.chkOutgoingCalls).performClick();
		box(R.id.chkMissedCalls).performClick();
		tapInDialog(R.id.btDialogSchedule);
		assertEquals("Please select one.", toast());
		box(R.id.chkOutgoingCalls).performClick();
		box(R.id.chkMissedCalls).performClick();
		tapInDialog(R.id.btDialogSchedule);
		chooseWeekly();
		// Only outgoing and missed are ticked again, and the saved array reads true, false, true.
		// That fixes the array's order as outgoing, incoming, missed.
		assertArrayEquals(new boolean[] { true, false, true },
				CallsBackup.ReadSettings(activity, StaticAccess.CALLS_SCHEDULE_FILE).callLogs);

		tap(R.id.btn_schedule);
		// Reopening restores the saved ticks instead of the defaults.
		assertTrue(box(R.id.chkOutgoingCalls).isChecked());
		assertFalse(box(R.id.chkIncomingCalls).isChecked());
		tapInDialog(R.id.btDialogScheduleCancel);
		checkScheduleThenCancel(StaticAccess.CALLS_SCHEDULE_PREFERENCE, StaticAccess.CALLS_SCHEDULE_FILE,
				StaticAccess.CALLS_REQUEST_CODE);
	}

	@Test
	public void anUnreadableScheduleFileTicksTheDefaultTypes() throws Exception {
		unreadableSchedule(StaticAccess.CALLS_SCHEDULE_PREFERENCE, StaticAccess.CALLS_SCHEDULE_FILE);
		openSchedule(R.id.btn_calls_count);
		// An unreadable schedule file falls back to the default ticks, which include missed calls.
		assertTrue(box(R.id.chkMissedCalls).isChecked());
	}
}
