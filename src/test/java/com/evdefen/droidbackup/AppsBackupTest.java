/*
 * Drives the apps screen through taps and checks its backup, restore, delete and schedule flows
 * against the AppsBackup folder on the storage card. Three apps are installed before each test.
 * The helpers read the latest dialog's list adapter and find each row by its app label, so taps
 * and lookups follow the order the dialog displays. Backup copies are named by package name plus
 * ".apk", and restore is checked through the installer intent the activity starts.
 */
package com.evdefen.droidbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AppsBackupTest extends OnPhone {

	@Before
	public void installApps() {
		// Zebra is installed before Alpha, so the alphabetical-order assertion cannot pass just
		// because of install order.
		installApp("com.example.zebra", "Zebra Notes", "zebra.apk", false);
		installApp("com.example.alpha", "Alpha Tasks", "alpha.apk", false);
		// This app reuses alpha.apk and has its last flag set to true, and the backup list is
		// expected to leave it out. Its label would otherwise sort first.
		installApp("com.example.system", "Aardvark System", "alpha.apk", true);
	}

	static File folder() {
		return card("DroidBackup/AppsBackup");
	}

	static File apk(String name) {
		return new File("target/test-classes/apks", name);
	}

	static ListAdapter list() {
		return ((ListView) dialog().findViewById(R.id.list)).getAdapter();
	}

	static List<String> labels() {
		List<String> labels = new ArrayList<String>();
		// list() is read again on every pass, so the labels come from whichever dialog is latest
		// when this runs.
		for (int i = 0; i < list().getCount(); i++)
			labels.add(((AppItem) list().getItem(i)).appName);
		return labels;
	}

	/** The latest dialog's row of the app with this label. */
	static AppItem app(String label) {
		// The label must be present, because indexOf returns -1 for a missing one.
		return (AppItem) list().getItem(labels().indexOf(label));
	}

	/** Taps the row of the app with this label in the latest dialog's list. */
	static void tapApp(String label) {
		tapRow(labels().indexOf(label));
	}

	/** Puts copies of both test apps in the backup folder. */
	static void copyBoth() throws Exception {
		folder().mkdirs();
		// The copies use the package-name file names that a backup writes, so restore and delete
		// see them as the app's own backups.
		Files.copy(apk("zebra.apk").toPath(), new File(folder(), "com.example.zebra.apk").toPath());
		Files.copy(apk("alpha.apk").toPath(), new File(folder(), "com.example.alpha.apk").toPath());
	}

	@Test
	public void backupCopiesTheChosenApks() throws Exception {
		openScreen(R.id.btn_apps_count);
		// delete returns true only for an existing, empty folder, so opening the screen must
		// already have made it, and the backup then has to create it again.
		assertTrue(folder().delete());
		tap(R.id.btn_backup);
		List<String> labels = labels();
		assertFalse(labels.contains("Aardvark System"));
		assertTrue(labels.indexOf("Alpha Tasks") < labels.indexOf("Zebra Notes"));
		assertEquals("1.0", app("Zebra Notes").appVersion);
		tapInDialog(R.id.btDialogBackup);
		assertEquals("Select apps to backup.", toast());

		// Select all is tapped twice, once to tick every row and once to clear them, so only the
		// two rows tapped next are chosen. That is why exactly two files are expected.
		tapInDialog(R.id.btBackupSelectAll);
		assertTrue(((CheckBox) dialog().findViewById(R.id.chkBackupSelectAll)).isChecked());
		tapInDialog(R.id.btBackupSelectAll);
		tapApp("Zebra Notes");
		tapApp("Alpha Tasks");
		tapInDialog(R.id.btDialogBackup);
		assertEquals("Backup Completed.", toast());
		// The copy must match the installed apk byte for byte.
		assertArrayEquals(Files.readAllBytes(apk("zebra.apk").toPath()),
				Files.readAllBytes(new File(folder(), "com.example.zebra.apk").toPath()));
		assertTrue(new File(folder(), "com.example.alpha.apk").exists());
		assertEquals(2, folder().list().length);
		assertTrue(prefs().getLong(StaticAccess.APPS_LAST_BACKUP, 0) > 0);
		assertEquals(View.VISIBLE, view(R.id.lin_last_backup).getVisibility());
	}

	@Test
	public void restoreStartsTheInstallerForEachChosenCopy() throws Exception {
		openScreen(R.id.btn_apps_count);
		assertTrue(folder().delete());
		tap(R.id.btn_restore);
		// With no folder, the empty view shows and the select-all row is hidden.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.txtEmptyView).getVisibility());
		assertEquals(View.GONE, dialog().findViewById(R.id.linRestoreSelectAll).getVisibility());
		tapInDialog(R.id.btDialogRestore);
		assertEquals("No Apps to Restore", toast());
		tapInDialog(R.id.dialogRestoreCancel);

		copyBoth();
		tap(R.id.btn_restore);
		// The restore list is ordered by label. Its version, 2.1, comes from the copied file, not
		// from the installed app, which reported 1.0 in the backup dialog.
		assertEquals(List.of("Alpha Tasks", "Zebra Notes"), labels());
		AppItem zebra = app("Zebra Notes");
		assertEquals("2.1", zebra.appVersion);
		assertEquals(apk("zebra.apk").length(), zebra.apkSize);
		tapApp("Zebra Notes");
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Restore Completed.", toast());
		// One chosen copy should start exactly one installer intent, pointing at that file's
		// absolute path with the package-archive type; the null check confirms nothing else was
		// started.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(folder(), "com.example.zebra.apk").getAbsoluteFile()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void deleteRemovesExactlyTheChosenCopies() throws Exception {
		copyBoth();
		openScreen(R.id.btn_apps_count);
		tap(R.id.btn_delete);
		tapInDialog(R.id.btDialogDelete);
		assertEquals("Please select a backup to delete.", toast());
		tapApp("Alpha Tasks");
		tapInDialog(R.id.btDialogDelete);
		confirm();
		assertEquals("Delete Completed.", toast());
		// Only the unchosen copy remains in the folder.
		assertArrayEquals(new String[] { "com.example.zebra.apk" }, folder().list());
	}

	@Test
	public void scheduleSavesTheChosenPackages() {
		openSchedule(R.id.btn_apps_count);
		tapInDialog(R.id.btDialogSchedule);
		assertEquals("Please select apps to backup.", toast());
		tapApp("Zebra Notes");
		tapInDialog(R.id.btDialogSchedule);
		chooseWeekly();
		// The schedule file stores the chosen package names, not labels.
		assertEquals(List.of("com.example.zebra"), AppsBackup.ReadSettings(activity, StaticAccess.APPS_SCHEDULE_FILE).appItems);

		tap(R.id.btn_schedule);
		// Reopening the schedule dialog ticks the apps read back from the saved file.
		assertTrue(app("Zebra Notes").itemSelected);
		tapInDialog(R.id.btDialogScheduleCancel);
		checkScheduleThenCancel(StaticAccess.APPS_SCHEDULE_PREFERENCE, StaticAccess.APPS_SCHEDULE_FILE,
				StaticAccess.APPS_REQUEST_CODE);
	}

	@Test
	public void anUnreadableScheduleFileTicksNoApp() throws Exception {
		unreadableSchedule(StaticAccess.APPS_SCHEDULE_PREFERENCE, StaticAccess.APPS_SCHEDULE_FILE);
		openSchedule(R.id.btn_apps_count);
		// When the schedule file cannot be read, the dialog opens with no app ticked.
		assertFalse(app("Zebra Notes").itemSelected);
	}
}
