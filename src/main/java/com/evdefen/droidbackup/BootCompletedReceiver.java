/*
 * On a boot broadcast, it recreates the base directories and sets again each of the five stored
 * backup schedules: apps, call logs, contacts, SMS and custom. It does this through
 * updateSetSchedule. onReceive loads the default shared preferences into cprefs before any
 * updateSetSchedule call, because that method reads cprefs.
 */
package com.evdefen.droidbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootCompletedReceiver extends BroadcastReceiver {
	/**
	 * This is null until onReceive sets it, so updateSetSchedule throws a NullPointerException if
	 * it is called first.
	 */
	SharedPreferences cprefs;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		StaticAccess.createBaseDirs();
		cprefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Re-new the apps schedule
		updateSetSchedule(context, StaticAccess.APPS_SCHEDULE_PREFERENCE, StaticAccess.APPS_SCHEDULE_FILE, StaticAccess.APPS_SCHEDULE_ALARM, StaticAccess.APPS_REQUEST_CODE);
		// Re-new the call logs schedule
		updateSetSchedule(context, StaticAccess.CALLS_SCHEDULE_PREFERENCE, StaticAccess.CALLS_SCHEDULE_FILE, StaticAccess.CALLS_SCHEDULE_ALARM, StaticAccess.CALLS_REQUEST_CODE);
		// Re-new the contacts schedule
		updateSetSchedule(context, StaticAccess.CONTACTS_SCHEDULE_PREFERENCE, StaticAccess.CONTACTS_SCHEDULE_FILE, StaticAccess.CONTACTS_SCHEDULE_ALARM, StaticAccess.CONTACTS_REQUEST_CODE);
		// Re-new the sms & msg schedule
		updateSetSchedule(context, StaticAccess.SMS_SCHEDULE_PREFERENCE, StaticAccess.SMS_SCHEDULE_FILE, StaticAccess.SMS_SCHEDULE_ALARM, StaticAccess.SMS_REQUEST_CODE);
		// Re-new the Custom schedule
		updateSetSchedule(context, StaticAccess.CUSTOM_SCHEDULE_PREFERENCE, StaticAccess.CUSTOM_SCHEDULE_FILE, StaticAccess.CUSTOM_SCHEDULE_ALARM, StaticAccess.CUSTOM_SCHEDULE_REQUEST_CODE);

	}
	
	/**
	 * A preference value of -1, or a missing key, means no schedule of this kind was set, so
	 * nothing is read. Otherwise the saved settings file supplies the schedule type and date, and
	 * the schedule is created with the given alarm name and request code.
	 */
	public void updateSetSchedule(Context cntx,String preference, String strFile, String alarmApp, int requestCode){
		if(cprefs.getInt(preference, -1) != -1){
			CustomSchedulerData schdobj = AppsBackup.ReadSettings(cntx,strFile);
			// A schedule whose file cannot be read is not set again.
			if(schdobj != null)
				StaticAccess.createSchedule(schdobj.backUpSchedule,cntx,schdobj.scheduledDate,alarmApp,requestCode);
		}
	}

}
