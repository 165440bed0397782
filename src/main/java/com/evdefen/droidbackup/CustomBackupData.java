package com.evdefen.droidbackup;

import java.io.Serializable;
import java.util.List;

/**
 * Saved form of the last custom backup choices; changing the fields changes the serialized form.
 */
public class CustomBackupData implements Serializable {
	public int backUpSchedule;    // Last checked radio button custom/monthly/weekly/etc.
	public boolean contactsBackup;       // Last checked checkbox to backup contacts.
	public boolean smsbackup;            // Last checked checkbox to backup SMS, Messages.
	
	public List<AppItem> appItems;	 // Last selected apps in the list.
	public List<AppItem> callLogs;       // Last selected call logs to backup in the list.
	
}
