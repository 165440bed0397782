/*
 * Runs scheduled backups when an alarm broadcast arrives. onReceive creates the base directories,
 * then compares the intent's SCHEDULE_TYPE extra with each schedule constant and runs every
 * matching process method. Each of those methods reads its saved schedule through a ReadSettings
 * call, runs the chosen backups and posts a completion notification under its own id. Call-log
 * choices reach CallsBackup.takeBackup through the shared static StaticAccess.chkMap, so the map
 * is reset and filled before that call.
 */
package com.evdefen.droidbackup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class ScheduleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Directories are created before any backup writes into them.
		StaticAccess.createBaseDirs();
		
		String scheduleType = intent.getStringExtra(StaticAccess.SCHEDULE_TYPE);	

		if (scheduleType.equals(StaticAccess.CUSTOM_SCHEDULE_ALARM)) {
			processCustomBackup(context);
		}

		if (scheduleType.equals(StaticAccess.APPS_SCHEDULE_ALARM)) {
			processAppsBackup(context);
		}

		if (scheduleType.equals(StaticAccess.CONTACTS_SCHEDULE_ALARM)) {		
			processContactsBackup(context);			
		}

		if (scheduleType.equals(StaticAccess.SMS_SCHEDULE_ALARM)) {					
			processSmsBackup(context);
		}

		if (scheduleType.equals(StaticAccess.CALLS_SCHEDULE_ALARM)) {					
			processCallsBackup(context);
		}			
	}

	public void processCustomBackup(Context context) {   

		// A custom schedule can combine call logs, contacts, SMS and apps in a single run.
		CustomSchedulerData singleSchedule = CallsBackup.ReadSettings(context,StaticAccess.CUSTOM_SCHEDULE_FILE);

		// An unreadable schedule file backs up nothing.
		if (singleSchedule == null)
			return;

		// chkMap is shared static state, so it is reset to drop choices left by an earlier run
		// before this schedule's flags are written.
		StaticAccess.resetchkMap();

		//			To back up call logs based on call type selected in schedule screen
		StaticAccess.chkMap.put(StaticAccess.CallType.OUTGOING, singleSchedule.callLogs[0]);
		StaticAccess.chkMap.put(StaticAccess.CallType.INCOMING, singleSchedule.callLogs[1]);
		StaticAccess.chkMap.put(StaticAccess.CallType.MISSED, singleSchedule.callLogs[2]);	
		
		// ALL is set only when all three types are chosen. For example, flags true, true, false
		// leave ALL at its reset value, but the backup below still runs because at least one type
		// is chosen.
		if(StaticAccess.chkMap.get(StaticAccess.CallType.OUTGOING) && StaticAccess.chkMap.get(StaticAccess.CallType.INCOMING) && StaticAccess.chkMap.get(StaticAccess.CallType.MISSED))
		{
			StaticAccess.chkMap.put(StaticAccess.CallType.ALL, true);
		}

		if(StaticAccess.chkMap.get(StaticAccess.CallType.OUTGOING) || StaticAccess.chkMap.get(StaticAccess.CallType.INCOMING) || StaticAccess.chkMap.get(StaticAccess.CallType.MISSED))
		{
			CallsBackup.takeBackup(context,true);
		}

		if (singleSchedule.contactsBackup)
		{
			ContactsBackup.takeBackup(context,true);				
		}
		
		if (singleSchedule.smsbackup) {					
	
			SmsBackup.takeBackup(context,true);
		}


		for (int i = 0; i < singleSchedule.appItems.size(); i++) {

			ApplicationInfo appInfo = getPackageInfo(context,singleSchedule.appItems.get(i));
			// Apps that are no longer installed are skipped
			if (appInfo != null)
				AppsBackup.saveApkFile(appInfo.sourceDir,singleSchedule.appItems.get(i));	

		}

		// The last backup time moves whenever the schedule lists apps, even if every one of them
		// was skipped as not installed.
		if (singleSchedule.appItems.size() > 0)
			AppsBackup.updateLastBackup(context);
		
		// The notification is posted even when the schedule chose nothing to back up.
		createBackupNotification(context,"Custom Backup Completed", StaticAccess.CUSTOM_SCHEDULE_REQUEST_CODE);		
 
	}

	public void processAppsBackup(Context context) {
		
		CustomSchedulerData singleSchedule = AppsBackup.ReadSettings(context,StaticAccess.APPS_SCHEDULE_FILE);
		
		// A failure anywhere in the loop is logged and ends the run without a notification.
		try {
		
		for (int i = 0; i < singleSchedule.appItems.size(); i++) {

			ApplicationInfo appInfo = getPackageInfo(context,singleSchedule.appItems.get(i));
			// Apps that are no longer installed are skipped
			if (appInfo != null)
				AppsBackup.saveApkFile(appInfo.sourceDir,singleSchedule.appItems.get(i));	

		}
		
		// Runs even for an empty app list, so the last backup time still moves.
		AppsBackup.updateLastBackup(context);

		createBackupNotification(context,"Apps Backup Completed", StaticAccess.APPS_REQUEST_CODE);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null, with the error logged, for a package that cannot be found, so callers can skip
	 * it.
	 */
	public ApplicationInfo getPackageInfo(Context context,String appPackage) {

		ApplicationInfo appInfo = null;
		try
		{
			appInfo = context.getPackageManager().getApplicationInfo(appPackage, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return appInfo;

	}

	public void processContactsBackup(Context context) {

		CustomSchedulerData singleSchedule = ContactsBackup.ReadSettings(context,StaticAccess.CONTACTS_SCHEDULE_FILE);	

		// An unreadable schedule file backs up nothing.
		if (singleSchedule == null)
			return;

		// Contacts are backed up, and the notification shown, only when the saved schedule has the
		// flag set.
		if (singleSchedule.contactsBackup)
		{
			ContactsBackup.takeBackup(context,true);		
			createBackupNotification(context,"Contacts Backup Completed", StaticAccess.CONTACTS_REQUEST_CODE);
		}
	}

	public void processSmsBackup(Context context) {

		CustomSchedulerData singleSchedule = SmsBackup.ReadSettings(context,StaticAccess.SMS_SCHEDULE_FILE);

		// An unreadable schedule file backs up nothing.
		if (singleSchedule == null)
			return;

		Toast.makeText(context, singleSchedule.smsbackup+"hello", Toast.LENGTH_SHORT).show();
		
		if (singleSchedule.smsbackup) {					

			SmsBackup.takeBackup(context,true);
			createBackupNotification(context,"SMS Backup Completed", StaticAccess.SMS_REQUEST_CODE);
		}

	}


	public void processCallsBackup(Context context) {
		CustomSchedulerData singleSchedule = CallsBackup.ReadSettings(context,StaticAccess.CALLS_SCHEDULE_FILE);

		// An unreadable schedule file backs up nothing.
		if (singleSchedule == null)
			return;

		// Uses the same chkMap setup as the custom run, but here the notification appears only if
		// at least one call type was chosen.
		StaticAccess.resetchkMap();

		//			To back up call logs based on call type selected in schedule screen
		StaticAccess.chkMap.put(StaticAccess.CallType.OUTGOING, singleSchedule.callLogs[0]);
		StaticAccess.chkMap.put(StaticAccess.CallType.INCOMING, singleSchedule.callLogs[1]);
		StaticAccess.chkMap.put(StaticAccess.CallType.MISSED, singleSchedule.callLogs[2]);	
		
		if(StaticAccess.chkMap.get(StaticAccess.CallType.OUTGOING) && StaticAccess.chkMap.get(StaticAccess.CallType.INCOMING) && StaticAccess.chkMap.get(StaticAccess.CallType.MISSED))
		{
			StaticAccess.chkMap.put(StaticAccess.CallType.ALL, true);
		}

		if(StaticAccess.chkMap.get(StaticAccess.CallType.OUTGOING) || StaticAccess.chkMap.get(StaticAccess.CallType.INCOMING) || StaticAccess.chkMap.get(StaticAccess.CallType.MISSED))
		{
			CallsBackup.takeBackup(context,true);
			createBackupNotification(context,"Call Log Backup Completed", StaticAccess.CALLS_REQUEST_CODE);			
		}
	}			

	/**
	 * Builds an auto-cancelling notification with the default notification sound. Tapping it opens
	 * MainDrawer in a new task, which is required because a receiver's context is not an activity.
	 */
	public void createBackupNotification(Context context, String notificationTitle, int notificationId)
	{
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Droid Backup")
		.setContentText(notificationTitle);

		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Intent resultIntent = new Intent(context, MainDrawer.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

		// Request code 0 and flags 0 give every backup notification the same PendingIntent, so all
		// of them open the same screen.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						context,
						0,
						resultIntent,
						0
						);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationId identifies the notification so it can be updated later on.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
}
