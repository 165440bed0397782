/*
 * Backs up the device's text messages to time-stamped XML files in a backup folder, restores a
 * chosen file into the SMS provider, deletes chosen files, and sets or clears a recurring backup
 * schedule. Button clicks open dialogs built on demand. The dialogs start background tasks that
 * call the static takeBackup, restoreBackup and sendToPhone methods. Those methods report progress
 * and see cancellation only through static fields: the progress dialog, the two running task
 * objects and the cancelDialog flag. Scheduled runs call the same static methods with customBackup
 * set to true, which skips every progress call. The chosen schedule is kept both as a preference
 * index and as a serialized object in a private file.
 */
package com.evdefen.droidbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.evdefen.droidbackup.StaticAccess.DialogType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fragment screen that owns the backup, restore, delete and schedule buttons, the dialogs they
 * open, and the background tasks those dialogs start.
 */
public class SmsBackup extends SherlockFragment {

	LinearLayout btRestore, btBackup, btDeleteBackups, btScheduleBackup ;
	/**
	 * Static so the static backup and restore methods can set the maximum and progress of the
	 * dialog that the running task created in onPreExecute.
	 */
	public static ProgressDialog prProgress, prDelete;
	private Dialog smsDialog, backupDialog;
	/**
	 * Each task is stored here before execute is called, so the static loops can reach its
	 * doProgress method from the worker thread.
	 */
	public static CreateBackupXML createBackupXML;
	public static ProcessRestoreXML processRestoreXML;
	private TextView btDialogRestore, btDialogRestoreCancel, btDialogBackup, btDialogBackupCancel;
	TextView btDialogDelete, btDialogDeleteCancel;
	private ListView listview;
	private CheckedRestoreListAdapter checkedAdapter;
	private RadioRestoreListAdapter radioAdapter;
	/**
	 * One array is shared by the restore and delete dialogs and rebuilt each time either dialog is
	 * created; the click handlers and ProcessDelete read its itemSelected flags.
	 */
	private RestoreItems[] restoreItems;
	public static ArrayList<SMS> SMSList;
	/**
	 * Shared cancel flag that the backup, parse and insert loops check between messages; it stays
	 * true after a cancel until a new backup or restore resets it.
	 */
	public static boolean cancelDialog = false;
	/**
	 * Static and assigned in onCreateView, so updateScheduleStatus, updateLastBackupStatus and the
	 * schedule handlers depend on the view having been created.
	 */
	static SharedPreferences cprefs;
	// keys for shared preferences and the schedule file
	static final String LAST_BACKUP = "SMS_LAST_BACKUP";
	/**
	 * Holds the index of the chosen schedule item, and -1 when no schedule is set; the same index
	 * preselects that item the next time the schedule dialog opens.
	 */
	static final String SCHEDULE_PREFERENCE = "SMS_SCHEDULE_PREFERENCE";
	/**
	 * Name of the private internal-storage file that holds the serialized CustomSchedulerData.
	 */
	static final String SCHEDULE_FILE = "SMS_SCHEDULE_FILE";
	/**
	 * In-memory copy of the saved schedule, loaded in onCreateView and replaced when a new
	 * schedule is picked.
	 */
	CustomSchedulerData singleSchedule;
	
	private TextView lastBackupDays, lastBackupHours, lastBackupMinutes;
	private LinearLayout linLastBackupTime, linNoPreviousBackup;
	View schedule_indicator;
	ProgressDialog restoring;
	
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_smsbackup, container, false);
		cprefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		btRestore = (LinearLayout)rootView.findViewById(R.id.btn_restore);
		btBackup = (LinearLayout)rootView.findViewById(R.id.btn_backup);
		btDeleteBackups = (LinearLayout)rootView.findViewById(R.id.btn_delete);
		btScheduleBackup = (LinearLayout)rootView.findViewById(R.id.btn_schedule);
		
		linLastBackupTime = (LinearLayout)rootView.findViewById(R.id.lin_last_backup);
		linNoPreviousBackup = (LinearLayout)rootView.findViewById(R.id.lin_no_last_backup);
		
		lastBackupDays = (TextView)rootView.findViewById(R.id.lastBackupDays); 
		lastBackupHours = (TextView)rootView.findViewById(R.id.lastBackupHours); 
		lastBackupMinutes = (TextView)rootView.findViewById(R.id.lastBackupMinutes); 

		
		// Runs only after the three counters and both layouts above have been looked up, because
		// the status method writes to them.
		updateLastBackupStatus();
		
		schedule_indicator = rootView.findViewById(R.id.schedule_indicator); 
		updateScheduleStatus();
		
		btRestore.setOnClickListener(commonClickListener);
		btBackup.setOnClickListener(commonClickListener);
		btDeleteBackups.setOnClickListener(commonClickListener);
		btScheduleBackup.setOnClickListener(commonClickListener);
		btScheduleBackup.setOnLongClickListener(commonLongClickListener);
		
		// The schedule is read from its file only when the preference shows one is set; otherwise
		// a fresh, empty schedule object is used.
		try {
			if( cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1 ){
				singleSchedule = ReadSettings(getSherlockActivity(), SCHEDULE_FILE);	
			}else{
				singleSchedule = new CustomSchedulerData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return rootView;
    }
	
	/**
	 * Turns the indicator on or off from the preference alone, so it must be called again after
	 * the preference changes.
	 */
	public void updateScheduleStatus(){
		if( cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1 ){
			schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		}else{
			schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
	}
	
	/**
	 * Shows the time since the last backup as zero-padded days, hours and minutes, or shows the
	 * "no previous backup" layout when the backup folder is missing or empty.
	 */
	public void updateLastBackupStatus(){
		long lastBackupTime = cprefs.getLong(LAST_BACKUP, 0);
		if( ( StaticAccess.flSMSBackup != null ) && StaticAccess.flSMSBackup.exists() && StaticAccess.flSMSBackup.list().length > 0 ){
			// When files exist but no time has been stored, both layouts keep whatever visibility
			// they already had.
			if( lastBackupTime != 0 ){	
				linNoPreviousBackup.setVisibility(View.GONE);
				linLastBackupTime.setVisibility(View.VISIBLE);
				// Absolute difference, so a stored time in the future still gives a non-negative
				// count.
				long diff = Math.abs(System.currentTimeMillis() - lastBackupTime);
				int daysDivisor = 1000 * 60 * 60 * 24;
				int hoursDivisor = 1000 * 60 * 60;
				int minutesDivisor = 1000 * 60;
				// For a 90,061,000 ms difference: days = 1, the remainder 3,661,000 gives minutes
				// 61,000 / 60,000 = 1 and hours 3,661,000 / 3,600,000 = 1, shown as 01, 01, 01.
				int days = (int) (diff / daysDivisor);
				int hours = (int) (diff % daysDivisor);
				int minutes = hours % hoursDivisor;			
				minutes = minutes / minutesDivisor;
				hours = hours / hoursDivisor;
				lastBackupDays.setText(String.format("%02d", days));
				lastBackupHours.setText(String.format("%02d", hours));
				lastBackupMinutes.setText(String.format("%02d", minutes));		
			}
		}else{
			linNoPreviousBackup.setVisibility(View.VISIBLE);
			linLastBackupTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshes the counters whenever the screen comes back, since a scheduled backup may have run
	 * in between.
	 */
	@Override
	public void onResume() {		
		super.onResume();
		updateLastBackupStatus();
	}

	/**
	 * One listener serves the four main buttons and every dialog button. It matches the clicked
	 * view by reference against fields that are reassigned each time a dialog is built.
	 */
	View.OnClickListener commonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if( v == btBackup ){
				createBackupDialog(getSherlockActivity());
				backupDialog.show();
			}else if( v == btRestore ){
				// The static flag may still be true from an earlier cancel, and the restore loops
				// would stop at once if it were not cleared here.
				cancelDialog = false;
				createRestoreDialog(getSherlockActivity());
				smsDialog.show();
			}else if( v == btDeleteBackups ){
				createViewDialog(getSherlockActivity());
				smsDialog.show();
			}else if( v == btScheduleBackup ){
				chooseScheduleDialog(getSherlockActivity());
			}else if( v == btDialogRestoreCancel ){
				smsDialog.dismiss();
			}else if( v == btDialogDelete ) {
				deleteFiles();
			}else if( v == btDialogDeleteCancel ){
				smsDialog.dismiss();
			}else if( v == btDialogRestore ){
				// Uses the first selected entry; the restore dialog's item handler allows only one
				// to be selected anyway.
				if( restoreItems.length > 0 ){
					boolean someSelected = false; int position = 0;
					for( int i = 0; i < restoreItems.length; i++ ){
						if( restoreItems[i].itemSelected ){
							someSelected = true;
							position = i;
							break;
						}
					}
					if( someSelected ){
						 // The list shows human-readable titles, so the title is converted back to
						 // the backup file name before the task opens the file.
						 String fileName = StaticAccess.getFileNameFromDate(restoreItems[position].title);
						 processRestoreXML = new ProcessRestoreXML();
						 processRestoreXML.execute(fileName);	
					}else{
						Toast.makeText(getSherlockActivity(), "Please select one.", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getSherlockActivity(), "No backup to restore.", Toast.LENGTH_SHORT).show();
				}
			}else if( v == btDialogBackup ){
				cancelDialog = false;
				createBackupXML = new CreateBackupXML();
				// The argument is not read by the task.
				createBackupXML.execute("1"); 
			}else if( v == btDialogBackupCancel ){
				backupDialog.dismiss();
			}
		}
	};
	
	/**
	 * A long press on the schedule button clears a set schedule; with no schedule set it only
	 * shows a hint.
	 */
	View.OnLongClickListener commonLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			
			if( v == btScheduleBackup ){
				if( cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1 ){
					SharedPreferences.Editor editor = cprefs.edit();
					// Resetting to -1 is what marks "no schedule" for updateScheduleStatus,
					// onCreateView and the schedule dialog's preselection.
					editor.putInt(SCHEDULE_PREFERENCE, -1);
					editor.commit();
					StaticAccess.cancelSchedule(getSherlockActivity(), StaticAccess.SMS_SCHEDULE_ALARM, StaticAccess.SMS_REQUEST_CODE);
					Toast.makeText(getSherlockActivity(), "Schedule Cancelled.", Toast.LENGTH_SHORT).show();
					updateScheduleStatus();
				}else{
					Toast.makeText(getSherlockActivity(), "Schedule Backup", Toast.LENGTH_SHORT).show();
				}
			}
			// Returning true consumes the long press, so the normal click that opens the schedule
			// dialog does not also fire.
			return true;
		}
	};
	
	/**
	 * Deletes the backups ticked in the delete dialog after a Yes/No confirmation; it reads
	 * restoreItems, so the delete dialog must have been built first.
	 */
	public void deleteFiles(){
		
		boolean someSelected = false;
		for( int i = 0; i < restoreItems.length; i++ ){
			if( restoreItems[i].itemSelected ){
				someSelected = true;
				break;
			}
		} 
		if( someSelected ){	
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle("Are you sure?");
			builder.setMessage("This will delete selected backups.");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}});
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{ 
					// Deletion runs in a background task that dismisses the list dialog and shows
					// its own progress dialog.
					ProcessDelete processDelete = new ProcessDelete();
					 processDelete.execute("1");
				}});
			builder.create().show();		
		}else{
			// With nothing ticked, the message depends on whether the list had any backups at all.
			if( restoreItems.length > 0 ){
				Toast.makeText(getSherlockActivity(), "Please select a backup to delete.", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getSherlockActivity(), "No Backups to Delete.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Builds the title-less backup confirmation dialog and wires its two buttons to the shared
	 * click listener.
	 */
	public void createBackupDialog( Context context ){
		
		backupDialog = new Dialog( context, R.style.DialogTheme);     
		backupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		backupDialog.setContentView(R.layout.dialog_smsbackup);  		
		backupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		backupDialog.setCancelable(true);
		
        // Before Ice Cream Sandwich the two button views are swapped: the view with the cancel id
        // becomes the Backup button with the right-side background, and the other view becomes
        // Cancel on the left.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
        	 btDialogBackup = (TextView) backupDialog.findViewById(R.id.btDialogBackup);
             btDialogBackupCancel = (TextView) backupDialog.findViewById(R.id.dialogBackupCancel);
        }else{
	        	btDialogBackup = (TextView) backupDialog.findViewById(R.id.dialogBackupCancel);
	        	btDialogBackup.setText(R.string.backup);
	 			btDialogBackup.setBackgroundResource(R.drawable.dialog_btn_selector_right);
	 			
	 			btDialogBackupCancel = (TextView) backupDialog.findViewById(R.id.btDialogBackup);
	 			btDialogBackupCancel.setText(R.string.cancel);
	 			btDialogBackupCancel.setBackgroundResource(R.drawable.dialog_btn_selector_left);
        }	
        
        btDialogBackup.setOnClickListener(commonClickListener);
    	btDialogBackupCancel.setOnClickListener(commonClickListener);

	}
	
	/**
	 * Builds the delete dialog as a multi-select list of every file in the backup folder, each
	 * starting unselected; the buttons are swapped on older releases as in the backup dialog.
	 */
	public void createViewDialog( Context context ){
		
		smsDialog = new Dialog( context, R.style.DialogTheme );
		smsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		smsDialog.setContentView(R.layout.dialog_smsdelete);  
		smsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		smsDialog.setCancelable(true);
		listview = (ListView)smsDialog.findViewById(R.id.list);
		listview.setEmptyView(smsDialog.findViewById(R.id.txtEmptyView));	
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
             btDialogDelete = (TextView) smsDialog.findViewById(R.id.btDialogDelete);
             btDialogDeleteCancel = (TextView) smsDialog.findViewById(R.id.dialogDeleteCancel);
        }else{
        	    btDialogDelete = (TextView) smsDialog.findViewById(R.id.dialogDeleteCancel);
        	    btDialogDelete.setText(R.string.delete);
        	    btDialogDelete.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			
        	    btDialogDeleteCancel = (TextView) smsDialog.findViewById(R.id.btDialogDelete);
        	    btDialogDeleteCancel.setText(R.string.cancel);
        	    btDialogDeleteCancel.setBackgroundResource(R.drawable.dialog_btn_selector_left);
        }
		 
		btDialogDeleteCancel.setOnClickListener(commonClickListener);
		btDialogDelete.setOnClickListener(commonClickListener);
		
		 // Titles come from file names, and ProcessDelete later maps each title back to a file
		 // name with getFileNameFromDate.
		 String[] values = StaticAccess.getAllFiles(StaticAccess.flSMSBackup);
		 restoreItems = new RestoreItems[values.length];
		 for( int i = 0; i < values.length; i++ ){
			 restoreItems[i] = new RestoreItems(StaticAccess.getHumanReadableName(values[i]), false);
		 }
		 checkedAdapter = new CheckedRestoreListAdapter(getSherlockActivity(), restoreItems);
		 listview.setAdapter( checkedAdapter );
		 // A tap toggles both the model flag and the list's checked state, so several backups can
		 // be marked for deletion.
		 listview.setOnItemClickListener(new ListView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					if( restoreItems[position].itemSelected){
						restoreItems[position].itemSelected = false;
						listview.setItemChecked(position, false);
					}else{
						restoreItems[position].itemSelected = true;
						listview.setItemChecked(position, true);
					}
				}
			});
	}
	
	/**
	 * Builds the restore dialog as a single-choice list of every backup file, with the same button
	 * swap on older releases.
	 */
	public void createRestoreDialog( Context context ){
		
		smsDialog = new Dialog( context, R.style.DialogTheme );
		smsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		smsDialog.setContentView(R.layout.dialog_smsrestore);  
		smsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		smsDialog.setCancelable(true);
		
		listview = (ListView)smsDialog.findViewById(R.id.list);
		listview.setEmptyView(smsDialog.findViewById(R.id.txtEmptyView));

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
             btDialogRestore = (TextView) smsDialog.findViewById(R.id.btDialogRestore);
             btDialogRestoreCancel = (TextView) smsDialog.findViewById(R.id.btDialogRestoreCancel);
        }else{
        	    btDialogRestore = (TextView) smsDialog.findViewById(R.id.btDialogRestoreCancel);
        	    btDialogRestore.setText(R.string.restore);
        	    btDialogRestore.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			
        	    btDialogRestoreCancel = (TextView) smsDialog.findViewById(R.id.btDialogRestore);
        	    btDialogRestoreCancel.setText(R.string.cancel);
        	    btDialogRestoreCancel.setBackgroundResource(R.drawable.dialog_btn_selector_left);
        }
		
        btDialogRestore.setOnClickListener(commonClickListener);
        btDialogRestoreCancel.setOnClickListener(commonClickListener);
		
		String[] values = StaticAccess.getAllFiles(StaticAccess.flSMSBackup);
		 restoreItems = new RestoreItems[values.length];
		 for( int i = 0; i < values.length; i++ ){
			 restoreItems[i] = new RestoreItems(StaticAccess.getHumanReadableName(values[i]), false);
		 }
		 radioAdapter = new RadioRestoreListAdapter(getSherlockActivity(), restoreItems);
		 listview.setAdapter(radioAdapter);
		 // A tap clears every flag and sets only the tapped one, so at most one entry is selected
		 // when Restore is pressed.
		 listview.setOnItemClickListener(new ListView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					for( int i = 0; i < restoreItems.length; i++ ){
						 restoreItems[i].itemSelected = false;
					 }
					restoreItems[position].itemSelected = true;
					radioAdapter.notifyDataSetChanged();
				}
			});
	}
	
	/**
	 * Writes every message in the SMS provider to a new XML file named from the current time, then
	 * records the backup time if the file still exists. With customBackup false, the progress
	 * dialog and createBackupXML must already be set.
	 */
	public static void takeBackup(Context context, boolean customBackup) {
		
		Uri mSmsQueryUri = Uri.parse("content://sms/");
		ContentResolver content;
		content = context.getContentResolver();
		File newxmlfile = null;
		try {
			// Queries the whole SMS provider with all columns and default order; only address,
			// date, body and type are written out.
			Cursor cursor = content.query(mSmsQueryUri, null, null, null, null);
			if( cursor != null ){
	            cursor.moveToFirst();
	            int totalCount = cursor.getCount();
	            int count = 0;
	            // Scheduled runs pass customBackup true and skip every progress call, so they do
	            // not need the static dialog or task to exist.
	            if( !customBackup )
	            	prProgress.setMax(totalCount);
	            //XML file with date stamp
	            Calendar c = Calendar.getInstance();
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	            // The file name is the current time to the second, for example
	            // 2020-01-31-14-05-09.xml.
	            String fileName = df.format(c.getTime())+".xml";
	            newxmlfile = new File(StaticAccess.flSMSBackup.getAbsolutePath(), fileName);
	            // Creates the backup folder first if it does not exist yet.
	            newxmlfile.getParentFile().mkdirs();
	            newxmlfile.createNewFile();
	            FileOutputStream fileos = null;
	    		try {
	    			fileos = new FileOutputStream(newxmlfile);
	    		} catch (FileNotFoundException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		XmlSerializer xmlSerializer = Xml.newSerializer();
	    		xmlSerializer.setOutput(fileos,"UTF-8");  
	    		xmlSerializer.startDocument(null, Boolean.valueOf(true));  
	    		xmlSerializer.startTag(null, "SMSBACKUP"); 
	    		// With zero messages the loop is skipped and the file holds only an empty
	    		// SMSBACKUP element.
	    		while (!cancelDialog && totalCount > 0) {
	    			count++;
	    			// Progress is published every tenth message, for example at 10, 20 and 30 for
	    			// 35 messages.
	    			if( (count % 10 == 0) && !customBackup )
	    				createBackupXML.doProgress(count);
	    			String columns[] = {"address","date","body","type"};
	    			String returnAddress = cursor.getString(cursor.getColumnIndex(columns[0]));
	    			String returnDate = cursor.getString(cursor.getColumnIndex(columns[1]));
	    			String returnBodyText = cursor.getString(cursor.getColumnIndex(columns[2]));
	    			String returnType = cursor.getString(cursor.getColumnIndex(columns[3]));

	    			// record in XML
	    			xmlSerializer.startTag(null, "MESSAGE");
	    			xmlSerializer.startTag(null, columns[0]);
	    			// A null address is written as an empty element, so the restore parser still
	    			// finds an address tag in each message.
	    			if( returnAddress != null )
	    				xmlSerializer.text(returnAddress); 
	    			else
	    				xmlSerializer.text("");
	    			xmlSerializer.endTag(null, columns[0]);
	    			xmlSerializer.startTag(null, columns[1]);
	    			xmlSerializer.text(returnDate);
	    			xmlSerializer.endTag(null, columns[1]);
	    			xmlSerializer.startTag(null, columns[2]);
	    			xmlSerializer.text(returnBodyText);
	    			xmlSerializer.endTag(null, columns[2]);
	    			xmlSerializer.startTag(null, columns[3]);
	    			xmlSerializer.text(returnType);
	    			xmlSerializer.endTag(null, columns[3]);	
	    			xmlSerializer.endTag(null, "MESSAGE");
	    			// moveToFirst was called before the loop, so each pass reads the current row
	    			// and then advances, ending after the last row.
	    			if (!cursor.moveToNext())
	    				break;
	    		}
	    		xmlSerializer.endTag(null, "SMSBACKUP");
				xmlSerializer.endDocument();
				xmlSerializer.flush();
	    		fileos.close();  
	    		cursor.close();	
	    		
				// A cancelled backup leaves a partial file, so it is deleted; then the existence
				// check below skips updating the backup time.
				if (cancelDialog) {
					try {
						newxmlfile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	            
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				newxmlfile.delete();
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}
		try {
			// The backup time is recorded only when a file is left in the folder, that is, for a
			// finished, uncancelled backup.
			if( newxmlfile.exists() ){
				updateLastBackup(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Stores the current time under LAST_BACKUP; takeBackup calls it after a successful write and
	 * updateLastBackupStatus reads it.
	 */
	public static void updateLastBackup( Context context ){
			SharedPreferences cprefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = cprefs.edit();
			editor.putLong(SmsBackup.LAST_BACKUP, System.currentTimeMillis());
			editor.commit();
	}
	
	/**
	 * Parses one backup file from the backup folder and hands its messages to sendToPhone. Returns
	 * false when the file cannot be read or its messages cannot be stored.
	 */
	public static boolean restoreBackup(Context context, String fileName, boolean customBackup){
		
		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		
		factory.setNamespaceAware(true);
		String[] singleSMS = null;
		URL url = null;
		InputStream inputStream = null;
		// The static list is replaced on each call, so it holds only the messages parsed from this
		// file.
		SMSList =  new ArrayList<SMS>();
		try {
			int count = 0, i = 0;
			File newxmlfile = new File(StaticAccess.flSMSBackup, fileName);
			url = newxmlfile.toURI().toURL();
			inputStream = url.openStream();
			xpp.setInput(inputStream, null);
	        // The first tag must be SMSBACKUP; any other root makes require throw, and the method
	        // returns false.
	        xpp.nextTag();
	        xpp.require(XmlPullParser.START_TAG, null, "SMSBACKUP");
	        // Reads MESSAGE elements until the closing root tag. Each must hold address, date,
	        // body and type in exactly that order, or require throws and the restore fails before
	        // anything is inserted.
	        while (xpp.nextTag() == XmlPullParser.START_TAG) {  
	        	// A cancel during parsing returns true before any message is inserted.
	        	if( cancelDialog )
	        		return true;
	        	count++;
	        	i = 0;
	        	singleSMS = new String[4];
	        	xpp.require(XmlPullParser.START_TAG, null, "MESSAGE");
	        	xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "address");
	        	singleSMS[i] =xpp.nextText();
	        	xpp.require(XmlPullParser.END_TAG, null, "address");
	        	i++;
	            xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "date");
	        	singleSMS[i] = xpp.nextText();
	        	xpp.require(XmlPullParser.END_TAG, null, "date");
	        	i++;
	            xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "body");
	        	singleSMS[i] = xpp.nextText();
	        	xpp.require(XmlPullParser.END_TAG, null, "body");
	        	i++;
	            xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "type");
	        	singleSMS[i] = xpp.nextText();
	        	xpp.require(XmlPullParser.END_TAG, null, "type");
	        	i++;
	        	xpp.nextTag();
	        	xpp.require(XmlPullParser.END_TAG, null, "MESSAGE");
	        	// The four strings are stored in the order address, date, body, type, which
	        	// sendToPhone reads back as columns 0 to 3.
	        	SMS sms = new SMS(singleSMS);
	        	SMSList.add(sms);
	        }  
	        xpp.require(XmlPullParser.END_TAG, null, "SMSBACKUP");
	        // The progress maximum becomes the number of parsed messages, and sendToPhone sets it
	        // again from the list size.
	        if( !customBackup )
	        	prProgress.setMax(count);
	        // Insertion starts only after the whole file has parsed, so a malformed file leaves
	        // the provider untouched.
	        sendToPhone(context, SMSList, customBackup);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed on success, failure and the early cancel return alike.
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	 }
	
	/**
	 * Inserts the messages into the SMS provider in bulk and marks each one as read. Lists over 50
	 * go in batches of 50, and the rest goes in one final batch.
	 */
	public static void sendToPhone(Context context, ArrayList<SMS> allSMS, boolean customBackup){
        Uri uri = Uri.parse("content://sms/");
        ArrayList<ContentValues> contentValuesArray = new ArrayList<ContentValues>();
        int count = 0, numSaved = 0;
        // Progress is skipped for scheduled runs, as in takeBackup.
        if( !customBackup ){
	        prProgress.setProgress(0);
	        prProgress.setMax(allSMS.size());
        }	
        int numOfElements = allSMS.size();
        // For 123 messages, batches are inserted when the count reaches 50 and 100, numSaved
        // becomes 100, and the remaining 23 are built and inserted below. For 30 messages this
        // block is skipped and all 30 go in the final batch.
        if( numOfElements > 50 ){	              
	        for (int i = 0; i < numOfElements; i++) {
	        	// A cancel here keeps the batches already inserted, and values not yet inserted
	        	// are dropped.
	        	if( cancelDialog )
	        		return;
	        	ContentValues values = new ContentValues();
	            values.put("address", allSMS.get(i).columns[0]);
	            values.put("date", allSMS.get(i).columns[1]);
	            values.put("body", allSMS.get(i).columns[2]);
	            values.put("type", allSMS.get(i).columns[3]);
	            values.put("read", 1);
	            contentValuesArray.add(values);
	            count++;
	            if( (i % 10 == 0) && !customBackup )
	            	processRestoreXML.doProgress(i);
	            // After each insert the list is replaced with a new one, so each batch holds
	            // exactly the last 50 values.
	            if( count % 50 == 0 ){
	            	context.getContentResolver().bulkInsert(uri, contentValuesArray.toArray(new ContentValues[0]));
	            	contentValuesArray = new ArrayList<ContentValues>();
	            	numSaved+=50;
	            }
	        }
        }
        /*
         * Send the remaining elements in one bulk insert.
         */
        contentValuesArray = new ArrayList<ContentValues>();
        if( numSaved < numOfElements ){
        	for( int i = numSaved; i < numOfElements; i++ ){
        		if( cancelDialog )
            		return;
        		// With ten or fewer messages every index is reported, because the every-tenth rule
        		// would report only index 0.
        		if( numOfElements <= 10 && !customBackup ){
        			processRestoreXML.doProgress(i);
        		}else{
        			if( (i % 10 == 0) && !customBackup )
        				processRestoreXML.doProgress(i);
        		}
        		ContentValues values = new ContentValues();
                values.put("address", allSMS.get(i).columns[0]);
                values.put("date", allSMS.get(i).columns[1]);
                values.put("body", allSMS.get(i).columns[2]);
                values.put("type", allSMS.get(i).columns[3]);
                values.put("read", 1);
                contentValuesArray.add(values);
        	}
        }
        
        if( !customBackup )
        	processRestoreXML.doProgress(numOfElements);
        // Runs even when the list is empty, for example with exactly 100 messages, where both
        // batches were inserted in the loop above.
        context.getContentResolver().bulkInsert(uri, contentValuesArray.toArray(new ContentValues[0]));
        context.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
	}
	
	/**
	 * Creates the shared progress dialog for a backup or restore. Its Cancel button asks for
	 * confirmation and, on Yes, cancels the matching task and sets cancelDialog.
	 */
	public void createProgressDialog( final DialogType whichType ){
		
		prProgress = new ProgressDialog( getSherlockActivity() , R.style.DialogTheme );
		if( whichType == DialogType.BACKUP )
			prProgress.setTitle("Processing Backup ...");
		else
			prProgress.setTitle("Processing Restore ...");
		// Back and outside taps cannot close it, so the Cancel button is the only way to stop the
		// task early.
		prProgress.setCancelable(false);
		prProgress.setCanceledOnTouchOutside(false);
		prProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setTitle("Are you sure?");
							if( whichType == DialogType.BACKUP )
								builder.setMessage("This will cancel the backup, and no backup will be created.");
							else
								builder.setMessage("This will cancel the restore, changes made already will not be reverted.");
							builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}});
							builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) 
								{ 
									if( whichType == DialogType.BACKUP ){
										if(createBackupXML != null )
											createBackupXML.cancel(true);
									}else{
										if(processRestoreXML != null )
											processRestoreXML.cancel(true);
									}
										
									// Cancelling the task alone does not stop the loops; they stop
									// between messages when they see this flag.
									cancelDialog = true;
								}});
							builder.create().show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
		prProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}
	
	/**
	 * Creates the non-cancelable dialog shown while ProcessDelete runs.
	 */
	public void createDeleteDialog(){
		
		prDelete = new ProgressDialog( getSherlockActivity() , R.style.DialogTheme );
		prDelete.setTitle("Deleting ...");
		prDelete.setCancelable(false);
		prDelete.setCanceledOnTouchOutside(false);
		prDelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}
	
	/**
	 * Shows the schedule choices with the saved item preselected. Picking one saves the schedule
	 * to the file and preference, sets the alarm and refreshes the indicator.
	 */
	public void chooseScheduleDialog(final Context context){
		
		// -1 leaves no item preselected.
		int scheduleDefault = PreferenceManager.getDefaultSharedPreferences(context).getInt(SCHEDULE_PREFERENCE, -1);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.set_schedule);
		builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.schedule),
						scheduleDefault, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int item) {

						// This integer array is indexed in parallel with the string array shown in
						// the list, so both resources must have the same order and length.
						int[] scheduleDays = context.getResources().getIntArray(R.array.schedule_key);  
						CustomSchedulerData newSchedule = new CustomSchedulerData();
						newSchedule.smsbackup = true;
						newSchedule.backUpSchedule = scheduleDays[item];
						// The pick time is stored with the schedule and also passed to
						// createSchedule as the alarm's starting time.
						newSchedule.scheduledDate = System.currentTimeMillis();

						singleSchedule = newSchedule;
						try {
							SharedPreferences.Editor editor = cprefs.edit();
							WriteSettings(getSherlockActivity(),
									singleSchedule, SCHEDULE_FILE);
							// The preference stores the list index, not the day count; that index
							// preselects the item next time.
							editor.putInt(SCHEDULE_PREFERENCE, item);
							// setting alarm for backup schedule ..
							editor.commit();
							StaticAccess.createSchedule(scheduleDays[item], context, newSchedule.scheduledDate, StaticAccess.SMS_SCHEDULE_ALARM, StaticAccess.SMS_REQUEST_CODE);		
							Toast.makeText(context, "Schedule Set.", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateScheduleStatus();
						// The dialog is dismissed even if saving failed, and the indicator still
						// reflects the preference.
						dialogInterface.dismiss();
					}
				});
		builder.create().show();
		StaticAccess.showScheduleWarning(context);
	}

	/*
	 * Settings objects are serialized to a file in the app's internal storage.
	 */

	public static void WriteSettings(Context context, Object data, String file){
				FileOutputStream fOut = null;
				ObjectOutputStream oos = null;
				// Writes the object with Java serialization into the app's private file, replacing
				// its contents; failures while writing are ignored.
				try {
					fOut = context.openFileOutput(file, Context.MODE_PRIVATE);
					oos = new ObjectOutputStream(fOut);
					oos.writeObject(data);
					oos.flush();
				}catch(Exception ex){
				}finally {
					try {
						oos.close();
						fOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	}

	/**
	 * Reads the serialized schedule from the private file, first writing a default
	 * CustomSchedulerData if the file does not exist yet. Returns null when reading or casting
	 * fails.
	 */
	public static CustomSchedulerData ReadSettings(Context context, String file){
				CustomSchedulerData dataToReturn = null;
				FileInputStream fIn = null;
				ObjectInputStream ois = null;
				File tempFile = context.getFileStreamPath(file);
				if (!tempFile.exists()) {
					WriteSettings(context, new CustomSchedulerData(), file);
				}
				try {
					fIn = context.openFileInput(file);
					ois = new ObjectInputStream(fIn);
					// The stored object must be a CustomSchedulerData, or the cast throws and null
					// is returned.
					dataToReturn = (CustomSchedulerData) ois.readObject();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						fIn.close();
						ois.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return dataToReturn;
	}


	/**
	 * Runs a backup in the background and keeps the progress dialog in step with it.
	 */
	private class CreateBackupXML extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... Params) {

			// Passes false so takeBackup drives this task's progress dialog through the static
			// fields.
			takeBackup(getSherlockActivity(), false);
			return null;
		}

		/**
		 * After a cancel, onPostExecute does not run, so the dialog is dismissed and the user is
		 * told here.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancelDialog = true;
			try {
				prProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(getSherlockActivity(), "Backup Cancelled.", Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * Exposes publishProgress so the static takeBackup loop can report counts, which arrive in
		 * onProgressUpdate on the main thread.
		 */
		public void doProgress(Integer...values){
			publishProgress(values);
		}
		
		/**
		 * Runs before doInBackground, so prProgress exists before takeBackup sets its maximum.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( backupDialog != null && backupDialog.isShowing() )
				backupDialog.dismiss();
			createProgressDialog(DialogType.BACKUP);
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			prProgress.setProgress(values[0]);
		}
		
		/**
		 * Also refreshes the last-backup counters, since takeBackup has just stored a new time.
		 */
		@Override
		protected void onPostExecute(String unused) {
			super.onPostExecute(unused);
			prProgress.dismiss();
			Toast.makeText(getSherlockActivity(), "Backup Completed.", Toast.LENGTH_SHORT).show();
			updateLastBackupStatus();
		}
	}

	/**
	 * Deletes the backup files ticked in the delete dialog, then refreshes the last-backup
	 * display.
	 */
	private class ProcessDelete extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... Params) {	
			// Each selected title is turned back into its file name; a failed delete is skipped
			// and the loop continues.
			for (int i = 0; i < restoreItems.length; i++) {
				if (restoreItems[i].itemSelected) {
					File toDelete = new File(StaticAccess.flSMSBackup, StaticAccess.getFileNameFromDate(restoreItems[i].title));
					try {
						toDelete.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createDeleteDialog();
			// The list dialog is closed before the delete progress dialog appears.
			smsDialog.dismiss();
			prDelete.show();
		}

		@Override
		protected void onPostExecute(String unused) {
			super.onPostExecute(unused);
			prDelete.dismiss();
			Toast.makeText(getSherlockActivity(), "Delete Completed.", Toast.LENGTH_SHORT).show();
			// The folder may now be empty, which switches the screen to the "no previous backup"
			// layout.
			updateLastBackupStatus();
		}
	}

	/**
	 * Parses and restores one backup file in the background, passing the result back as the string
	 * "1" or "0".
	 */
	private class ProcessRestoreXML extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... xmlFile) {

			// A cancel during parsing or insertion still returns "1", but onPostExecute then does
			// not run.
			return restoreBackup(getSherlockActivity(), xmlFile[0], false) ? "1" : "0";
		}
		
		public void doProgress(Integer...values){
			publishProgress(values);
		}
		
		/**
		 * Closes the restore list dialog and creates prProgress before restoreBackup starts using
		 * it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( smsDialog != null && smsDialog.isShowing() )
				smsDialog.dismiss();
			createProgressDialog(DialogType.RESTORE);
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancelDialog = true;
			try {
				prProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(getSherlockActivity(), "Restore Cancelled.", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			prProgress.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			prProgress.dismiss();
			// "0" comes from restoreBackup returning false, that is, the file could not be opened
			// or parsed or an insert threw.
			Toast.makeText(getSherlockActivity(), result.equals("1") ? "Restore Completed." : "Restore Failed.", Toast.LENGTH_SHORT).show();
		}
	}
}
