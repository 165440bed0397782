/*
 * Static helpers for a backup app. They build the backup folder tree on external storage, hold the
 * preference keys and alarm request codes, start and cancel repeating alarms that broadcast to
 * ScheduleReceiver, convert between timestamp file names and display text, and list backup files
 * newest first. The File fields stay null until createBaseDirs finds mounted storage, so it must
 * run before they are read. An alarm is only cancelled when cancelSchedule gets the same request
 * code that createSchedule used.
 */
package com.evdefen.droidbackup;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class StaticAccess {

	/**
	 * Each of these stays null until createBaseDirs succeeds, and keeps its last value if a later
	 * call finds no storage.
	 */
	public static File flDroidBackup = null;
	public static File flCallBackup = null;
	public static File flSMSBackup = null;
	public static File flAppsBackup = null;
	public static File flContactsBackup = null;

	public static boolean createBaseDirs() {
		boolean SDAvailable = false;
		try {
			if (Environment.getExternalStorageDirectory().exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				flDroidBackup = new File(Environment.getExternalStorageDirectory(), "DroidBackup");
				flAppsBackup = new File(flDroidBackup.getAbsolutePath(), "AppsBackup");
				flCallBackup = new File(flDroidBackup.getAbsolutePath(), "CallBackup");
				flContactsBackup = new File(flDroidBackup.getAbsolutePath(), "ContactsBackup");
				flSMSBackup = new File(flDroidBackup.getAbsolutePath(), "SMSBackup");
				// The four subfolders are created only when the top DroidBackup folder is missing,
				// so an existing top folder leaves its subfolders as they are.
				if (!flDroidBackup.exists()) {
					flDroidBackup.mkdirs();
					flAppsBackup.mkdirs();
					flCallBackup.mkdirs();
					flContactsBackup.mkdirs();
					flSMSBackup.mkdirs();
				}
				SDAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SDAvailable;
	}

	public enum CallType {
		MISSED, INCOMING, OUTGOING, ALL
	}

	/**
	 * Holds one flag per call type, and resetchkMap sets all four to false. Until resetchkMap
	 * runs, get returns null for every key.
	 */
	public static HashMap<CallType, Boolean> chkMap = new HashMap<CallType, Boolean>();

	public static void resetchkMap() {
		StaticAccess.chkMap.put(CallType.MISSED, false);
		StaticAccess.chkMap.put(CallType.INCOMING, false);
		StaticAccess.chkMap.put(CallType.OUTGOING, false);
		StaticAccess.chkMap.put(CallType.ALL, false);
	}

	static final String CALLS_SCHEDULE_ALARM = "CALLS_SCHEDULE_ALARM";
	static final String SMS_SCHEDULE_ALARM = "SMS_SCHEDULE_ALARM";
	static final String APPS_SCHEDULE_ALARM = "APPS_SCHEDULE_ALARM";
	static final String CONTACTS_SCHEDULE_ALARM = "CONTACTS_SCHEDULE_ALARM";
	static final String CUSTOM_SCHEDULE_ALARM = "CUSTOM_SCHEDULE_ALARM";
	static final String EULA_AGREED = "EULA_AGREED";
	static final String INIT_DRAWER_OPEN = "INIT_DRAWER_OPEN";
	static final String SCHEDULE_TYPE = "SCHEDULE_TYPE";
	static final String SCHEDULE_WARNING_PREFERENCE = "SCHEDULE_WARNING_PREFERENCE";

	/**
	 * Each kind of schedule gets its own request code, so its PendingIntent stays separate from
	 * the others. The same code must go to cancelSchedule.
	 */
	static final int CALLS_REQUEST_CODE = 40811987;
	static final int SMS_REQUEST_CODE = 60908819;
	static final int APPS_REQUEST_CODE = 18041987;
	static final int CONTACTS_REQUEST_CODE = 90601988;
	static final int CUSTOM_SCHEDULE_REQUEST_CODE = 87190418;

	public static final String CALLS_SCHEDULE_PREFERENCE = "CALLS_SCHEDULE_PREFERENCE";
	public static final String SMS_SCHEDULE_PREFERENCE = "SMS_SCHEDULE_PREFERENCE";
	public static final String APPS_SCHEDULE_PREFERENCE = "APPS_SCHEDULE_PREFERENCE";
	public static final String CONTACTS_SCHEDULE_PREFERENCE = "CONTACTS_SCHEDULE_PREFERENCE";
	static final String CUSTOM_SCHEDULE_PREFERENCE = "CUSTOM_SCHEDULE_PREFERENCE";

	public static final String CALLS_SCHEDULE_FILE = "CALLS_SCHEDULE_FILE";
	public static final String SMS_SCHEDULE_FILE = "SMS_SCHEDULE_FILE";
	public static final String APPS_SCHEDULE_FILE = "APPS_SCHEDULE_FILE";
	public static final String CONTACTS_SCHEDULE_FILE = "CONTACTS_SCHEDULE_FILE";
	static final String CUSTOM_SCHEDULE_FILE = "CUSTOM_SCHEDULE_FILE";

	public static final String CALLS_LAST_BACKUP = "CALLS_LAST_BACKUP";
	public static final String SMS_LAST_BACKUP = "SMS_LAST_BACKUP";
	public static final String APPS_LAST_BACKUP = "APPS_LAST_BACKUP";
	public static final String CONTACTS_LAST_BACKUP = "CONTACTS_LAST_BACKUP";

	public enum DialogType {
		BACKUP, RESTORE
	}

	/**
	 * The first broadcast comes one full interval after creationTime and then repeats at that
	 * interval. For example, days = 2 gives 2 × 86,400,000 = 172,800,000 ms. FLAG_UPDATE_CURRENT
	 * reuses a matching PendingIntent with the same request code and replaces its extras, so
	 * calling again reschedules the alarm rather than adding a second one.
	 */
	public static void createSchedule(int days, Context context, long creationTime, String alarm_name, int request_code) {
		Intent intent = new Intent(context, ScheduleReceiver.class);
		intent.putExtra(StaticAccess.SCHEDULE_TYPE, alarm_name);
		PendingIntent sender = PendingIntent.getBroadcast(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The 24L makes the product long, so large day counts do not overflow int.
		long nextRepeat = days * 24L * 60 * 60 * 1000;
		am.setRepeating(AlarmManager.RTC_WAKEUP, creationTime + nextRepeat, nextRepeat, sender);
	}

	/**
	 * Tells once what a schedule needs; the dialog's button stores SCHEDULE_WARNING_PREFERENCE so
	 * it does not show again.
	 */
	public static void showScheduleWarning(Context context) {
		final SharedPreferences cprefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means the button was never pressed. Closing the dialog any other way leaves the key
		// unset, so the warning shows again next time.
		if (cprefs.getInt(SCHEDULE_WARNING_PREFERENCE, -1) != -1)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Scheduled Backup");
		builder.setMessage("A scheduled backup runs in the background at the chosen interval. The storage card must be present when it runs.");
		builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cprefs.edit().putInt(SCHEDULE_WARNING_PREFERENCE, 1).commit();
			}
		});
		builder.create().show();
	}

	/**
	 * The intent and request code are rebuilt the same way as in createSchedule, so the
	 * PendingIntent matches and AlarmManager removes that alarm.
	 */
	public static void cancelSchedule(Context context, String alarm_name, int request_code) {
		Intent intent = new Intent(context, ScheduleReceiver.class);
		intent.putExtra(StaticAccess.SCHEDULE_TYPE, alarm_name);
		PendingIntent sender = PendingIntent.getBroadcast(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);

	}

	/**
	 * Parses a yyyy-MM-dd-HH-mm-ss name into display text such as "d MMM, yyyy at HH:mm:ss".
	 * Parsing stops after the pattern, so a trailing ".xml" is ignored. A name that does not match
	 * comes back unchanged.
	 */
	public static String getHumanReadableName(String fileName) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			SimpleDateFormat getName = new SimpleDateFormat("d MMM, yyyy 'at' HH:mm:ss");
			Date date = df.parse(fileName);
			fileName = getName.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Reverses getHumanReadableName and adds ".xml". If the text does not parse, it comes back
	 * unchanged and without the suffix.
	 */
	public static String getFileNameFromDate(String fileName) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			SimpleDateFormat getName = new SimpleDateFormat("d MMM, yyyy 'at' HH:mm:ss");
			Date date = getName.parse(fileName);
			fileName = df.format(date) + ".xml";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Returns milliseconds since the epoch, or 0 when the name does not parse, so such names sort
	 * as the oldest.
	 */
	public static Long getRealDate(String fileName) {
		SimpleDateFormat df = null;
		Date date = null;
		Long dateReal = 0L;
		try {
			df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			date = df.parse(fileName);
			dateReal = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateReal;
	}

	public static String[] getAllFiles(File file) {
		try {
			// A missing folder gives null here; the exception is caught and the method returns an
			// empty list.
			File[] files = file.listFiles();
			// Newest backup first
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					// Comparing the second name to the first sorts in descending order. Names that
					// do not parse all get 0 and end up last.
					return getRealDate(object2.getName()).compareTo(getRealDate(object1.getName()));
				}
			});
			String[] allFilesList = new String[files.length];
			// Each index is filled from the same index, so the sorted order is kept even though
			// the loop runs backwards.
			for (int i = files.length - 1; i >= 0; i--) {
				allFilesList[i] = files[i].getName();
			}
			return allFilesList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This line is reached only after an exception, for example when listFiles returned null.
		return new String[0];
	}
}
