package com.evdefen.droidbackup;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomSchedulerData implements Serializable {
	public int backUpSchedule;    // Last checked radio button custom/monthly/weekly/etc.
	public boolean contactsBackup;       // Last checked checkbox to backup contacts.
	public boolean smsbackup;            // Last checked checkbox to backup SMS, Messages.	
	public ArrayList<String> appItems;	 // Last selected apps in the list.
	/**
	 * All three call-log flags start true.
	 */
	public boolean[] callLogs = {true,true,true};
	/**
	 * Read on boot and passed to StaticAccess.createSchedule.
	 */
	public long scheduledDate;
	public CustomSchedulerData() {
	}

}
