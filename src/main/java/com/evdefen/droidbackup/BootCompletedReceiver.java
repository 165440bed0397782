package com.evdefen.droidbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * On boot, re-creates every backup schedule that has a saved preference.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	SharedPreferences cprefs;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Runs first so the backup directories exist before any schedule is restored.
		StaticAccess.createBaseDirs();
		cprefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Re-new the apps schedule
		updateSetSchedule(context,"APPS_SCHEDULE_PREFERENCE", "APPS_SCHEDULE_FILE", "APPS_SCHEDULE_ALARM", 18041987);
		// Re-new the call logs schedule
		updateSetSchedule(context,"CALLS_SCHEDULE_PREFERENCE", "CALLS_SCHEDULE_FILE", "CALLS_SCHEDULE_ALARM", 40811987);
		// Re-new the contacts schedule
		updateSetSchedule(context,"CONTACTS_SCHEDULE_PREFERENCE", "CONTACTS_SCHEDULE_FILE", "CONTACTS_SCHEDULE_ALARM", 90601988);
		// Re-new the sms & msg schedule
		updateSetSchedule(context,"SMS_SCHEDULE_PREFERENCE", "SMS_SCHEDULE_FILE", "SMS_SCHEDULE_ALARM", 60908819);
		// Re-new the Custom schedule
		updateSetSchedule(context,"CUSTOM_SCHEDULE_PREFERENCE", "CUSTOM_SCHEDULE_FILE", "CUSTOM_SCHEDULE_ALARM", 87190418);

	}
	
	/**
	 * A missing value or -1 means no schedule is set. Each caller passes its own alarm name and
	 * request code.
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
