/*
 * Backs up the device's visible contacts to timestamped XML files and restores them by inserting
 * new contacts, inside a fragment that also deletes backups and sets a recurring backup schedule.
 * Button clicks route through one shared click listener, which builds the backup, restore or
 * delete dialog and starts a matching AsyncTask. The static takeBackup and restoreBackup methods
 * do the actual work and report progress through the static task references and the shared static
 * prProgress dialog; with customBackup set to true they use none of that UI, so they can run
 * without the fragment. A static cancelDialog flag set from the UI thread stops the worker loops
 * between contacts. Schedule settings live in two places that are kept in step: a preference
 * holding the chosen list index and a serialized CustomSchedulerData file.
 */
package com.evdefen.droidbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ContactsBackup extends SherlockFragment {
	private LinearLayout btBackup,btRestore,btDeleteBackups,btScheduleBackup;
	private LinearLayout linLastBackupTime,linNoPreviousBackup;
	private Dialog restoreDialog,backupDialog,viewDialog;
	private TextView btDialogRestore,btDialogRestoreCancel,btDialogBackup,btDialogBackupCancel;
	private TextView btDialogDelete, btDialogDeleteCancel;
	private TextView lastBackupDays,lastBackupHours,lastBackupMinutes;
	String[] projection = null;
	/**
	 * Default shared preferences, assigned in onCreateView and read by the status and schedule
	 * methods; static so the listeners and static helpers reach the same instance.
	 */
	public static SharedPreferences cprefs;	
	/**
	 * Preference key holding the index of the chosen schedule entry, or -1 when no schedule is
	 * set; -1 is also the default read when the key is absent.
	 */
	static final String SCHEDULE_PREFERENCE = "CONTACTS_SCHEDULE_PREFERENCE";
	static final String SCHEDULE_FILE = "CONTACTS_SCHEDULE_FILE";
	public static ArrayList<CONTACT> contactList;
	static final String LAST_BACKUP = "CONTACTS_LAST_BACKUP";
	/**
	 * Set by the cancel confirmation and by the tasks' onCancelled, and read between contacts by
	 * takeBackup, restoreBackup and sendToPhone; the backup and restore buttons reset it to false
	 * before each new run.
	 */
	public static boolean cancelDialog = false;
	/**
	 * Static so the static takeBackup can publish progress through the running task; it is used
	 * only when customBackup is false.
	 */
	public static CreateBackupXML createBackupXML;
	private ListView listview;
	/**
	 * Entries shown in whichever restore or delete dialog was built last, with itemSelected
	 * tracking the user's choice; the confirm buttons and ProcessDelete read this same array.
	 */
	private RestoreItems[] restoreItems;
	public static ProcessRestoreXML processRestoreXML;
	final int DATA_SIZE = 7;
	View schedule_indicator;
	/**
	 * prProgress is shared by the backup and restore flows and is replaced each time
	 * createProgressDialog runs; prDelete is created afresh by each ProcessDelete.
	 */
	public static ProgressDialog prProgress, prDelete;
	private RadioRestoreListAdapter radioAdapter;
	private CheckedRestoreListAdapter checkedAdapter;
	CustomSchedulerData singleSchedule;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated first because every findViewById below, and both status updates,
        // need its child views.
        View rootView = inflater.inflate(
                R.layout.activity_contactsbackup, container, false);
        cprefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());        
        projection = new String[] {CommonDataKinds.Phone.DISPLAY_NAME,CommonDataKinds.Phone.NUMBER,CommonDataKinds.Phone.TYPE,Contacts.STARRED};
        btBackup = (LinearLayout) rootView.findViewById(R.id.btn_backup);
        btRestore = (LinearLayout) rootView.findViewById(R.id.btn_restore);
        btDeleteBackups = (LinearLayout) rootView.findViewById(R.id.btn_delete);
        btScheduleBackup = (LinearLayout) rootView.findViewById(R.id.btn_schedule);
        linLastBackupTime = (LinearLayout) rootView.findViewById(R.id.lin_last_backup);
        linNoPreviousBackup = (LinearLayout) rootView.findViewById(R.id.lin_no_last_backup);
        lastBackupDays = (TextView) rootView.findViewById(R.id.lastBackupDays);
        lastBackupHours = (TextView) rootView.findViewById(R.id.lastBackupHours);
        lastBackupMinutes = (TextView) rootView.findViewById(R.id.lastBackupMinutes);
        updateLastBackupStatus();
        schedule_indicator= rootView.findViewById(R.id.schedule_indicator);
        updateScheduleStatus();

        btBackup.setOnClickListener(commonClickListener);
        btRestore.setOnClickListener(commonClickListener);
        btDeleteBackups.setOnClickListener(commonClickListener);
        btScheduleBackup.setOnClickListener(commonClickListener);
        btScheduleBackup.setOnLongClickListener(commonLongClickListener);
        
        // A saved schedule is read back only when the preference says one is active; otherwise a
        // blank CustomSchedulerData is used, so singleSchedule holds no stale values after a
        // schedule was cancelled.
        try {
			if(cprefs.getInt(ContactsBackup.SCHEDULE_PREFERENCE, -1)!=-1){
				singleSchedule=ContactsBackup.ReadSettings(getSherlockActivity(),ContactsBackup.SCHEDULE_FILE);	
			}else{
				singleSchedule=new CustomSchedulerData();	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return rootView;
    }
    
	/**
	 * Chooses between the "no previous backup" panel and the elapsed-time panel, then fills in the
	 * days, hours and minutes since the stored LAST_BACKUP time.
	 */
	public void updateLastBackupStatus(){
		long lastBackupTime=cprefs.getLong(LAST_BACKUP, 0);
        // A missing or empty backup folder counts as having no backup, even if a last-backup time
        // is still stored, for example after every backup file was deleted.
        if(StaticAccess.flContactsBackup==null || 
        		!StaticAccess.flContactsBackup.exists() ||
        		StaticAccess.flContactsBackup.list().length<=0){
        	linNoPreviousBackup.setVisibility(View.VISIBLE);
    		linLastBackupTime.setVisibility(View.GONE);
        }else{
        	// When backup files exist but no time was ever recorded, both panels keep whatever
        	// visibility they already had.
        	if(lastBackupTime==0){
        		//do nothing
        	}else{
        		linNoPreviousBackup.setVisibility(View.GONE);
        		linLastBackupTime.setVisibility(View.VISIBLE);
        		// Math.abs keeps the elapsed time positive if the device clock has been set back
        		// before the stored time.
        		long diff = Math.abs(System.currentTimeMillis() - lastBackupTime);
        		int daysDivisor=24*60*60*1000;
        		int hoursDivisor=60*60*1000;
        		int minutesDivisor=60*1000;
        		// Worked example: diff = 90,061,000 ms gives days = 1 and a remainder of
        		// 3,661,000; minutes = (3,661,000 % 3,600,000) / 60,000 = 1 and hours = 3,661,000
        		// / 3,600,000 = 1, so the panel shows 01, 01, 01.
        		int days = (int) (diff / daysDivisor);
        		// hours first holds the milliseconds left over after whole days; the minutes are
        		// taken from it before it is divided down to whole hours, and that order is needed
        		// because both results come from the same remainder.
        		int hours = (int) ((diff % daysDivisor)) ;
        		int minutes = (hours % hoursDivisor) ;
        		minutes = minutes / minutesDivisor;
        		hours = hours / hoursDivisor;
        		lastBackupDays.setText(String.format("%02d", days));
        		lastBackupHours.setText(String.format("%02d", hours));
        		lastBackupMinutes.setText(String.format("%02d", minutes));
        	}
        }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes the elapsed-time display each time the fragment returns to the foreground,
		// since time has passed and a scheduled backup may have run in the meantime.
		updateLastBackupStatus();
	}
	
	
	/**
	 * Switches the schedule button's indicator between its on and off drawables, using the same -1
	 * sentinel as the rest of the class.
	 */
	public void updateScheduleStatus(){
		if(cprefs.getInt(SCHEDULE_PREFERENCE, -1)!=-1){
			schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		}else{
			schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
	}
	
	/**
	 * Builds a new single-choice restore dialog each time it is called, so the file list reflects
	 * the backup folder as it is at that moment.
	 */
	public void createRestoreDialog(Context context){
		restoreDialog=new Dialog(context,R.style.DialogTheme);
		restoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	      
		restoreDialog.setContentView(R.layout.dialog_contactsrestore);
		restoreDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
		restoreDialog.setCancelable(true);
		listview = (ListView) restoreDialog.findViewById(R.id.list);
		listview.setEmptyView(restoreDialog.findViewById(R.id.txtEmptyView));
		// On versions older than Ice Cream Sandwich the two button views trade roles: the view
		// with the cancel id becomes Restore, gets the right-hand selector and its text, and the
		// other view becomes Cancel, so the click listener compares against the swapped fields.
		if (android.os.Build.VERSION.SDK_INT   >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			btDialogRestore=(TextView) restoreDialog.findViewById(R.id.btDialogRestore);
			btDialogRestoreCancel=(TextView) restoreDialog.findViewById(R.id.btDialogRestoreCancel);
		} else{
			btDialogRestore=(TextView) restoreDialog.findViewById(R.id.btDialogRestoreCancel);
			btDialogRestore.setText(R.string.restore);
			btDialogRestore.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogRestoreCancel=(TextView) restoreDialog.findViewById(R.id.btDialogRestore);
			btDialogRestoreCancel.setText(R.string.cancel);
			btDialogRestoreCancel.setBackgroundResource(R.drawable.dialog_btn_selector_left);
		}
		btDialogRestore.setOnClickListener(commonClickListener);
		btDialogRestoreCancel.setOnClickListener(commonClickListener);
		// Each backup file name is turned into a readable date title for display; the delete and
		// restore actions turn the title back into a file name with getFileNameFromDate.
		String[] values=StaticAccess.getAllFiles(StaticAccess.flContactsBackup);
		restoreItems=new RestoreItems[values.length];
		for(int i=0;i<values.length;i++){
			restoreItems[i]=new RestoreItems(StaticAccess.getHumanReadableName(values[i]),false);
		}
		radioAdapter=new RadioRestoreListAdapter(getSherlockActivity(), restoreItems);
		listview.setAdapter(radioAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long arg3) {
				// Clearing every flag before setting the tapped one keeps at most one entry
				// selected, which the restore button relies on when it takes the first selected
				// entry.
				for(int i=0;i<restoreItems.length;i++){
					restoreItems[i].itemSelected=false;
				}
				restoreItems[position].itemSelected=true;
				radioAdapter.notifyDataSetChanged();
			}
			
		});
	}
	
	/**
	 * Builds a fresh backup confirmation dialog on each call, with the same pre-Ice Cream Sandwich
	 * swap of the two buttons' roles as the restore dialog.
	 */
	public void createBackupDialog(Context context){
		backupDialog=new Dialog(context,R.style.DialogTheme);
		backupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	      
		backupDialog.setContentView(R.layout.dialog_contactsbackup);
		backupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
		backupDialog.setCancelable(true);	
		if (android.os.Build.VERSION.SDK_INT   >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			btDialogBackup=(TextView) backupDialog.findViewById(R.id.btDialogBackup);
			btDialogBackupCancel=(TextView) backupDialog.findViewById(R.id.dialogBackupCancel);
		} else{
			btDialogBackup=(TextView) backupDialog.findViewById(R.id.dialogBackupCancel);
			btDialogBackup.setText(R.string.backup);
			btDialogBackup.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogBackupCancel=(TextView) backupDialog.findViewById(R.id.btDialogBackup);
			btDialogBackupCancel.setText(R.string.cancel);
			btDialogBackupCancel.setBackgroundResource(R.drawable.dialog_btn_selector_left);
		}
		btDialogBackup.setOnClickListener(commonClickListener);
		btDialogBackupCancel.setOnClickListener(commonClickListener);
	}
	
	/**
	 * Builds the multi-select delete dialog from the current backup files; it reuses listview and
	 * replaces restoreItems, so whichever dialog was built last owns both.
	 */
	public void createViewDialog(Context context){
		viewDialog=new Dialog(context,R.style.DialogTheme);
		viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	      
		viewDialog.setContentView(R.layout.dialog_contactsdelete);
		viewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
		viewDialog.setCancelable(true);	
		listview = (ListView) viewDialog.findViewById(R.id.list);
		listview.setEmptyView(viewDialog.findViewById(R.id.txtEmptyView));
		if (android.os.Build.VERSION.SDK_INT   >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			btDialogDelete =(TextView) viewDialog.findViewById(R.id.btDialogDelete);
			btDialogDeleteCancel = (TextView) viewDialog.findViewById(R.id.btDialogDeleteCancel);
		}else{
			btDialogDelete =(TextView) viewDialog.findViewById(R.id.btDialogDeleteCancel);
			btDialogDelete.setText(R.string.delete);
			btDialogDelete.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogDeleteCancel = (TextView) viewDialog.findViewById(R.id.btDialogDelete);
			btDialogDeleteCancel.setText(R.string.cancel);
			btDialogDeleteCancel.setBackgroundResource(R.drawable.dialog_btn_selector_left);
		}
		btDialogDelete.setOnClickListener(commonClickListener);
		btDialogDeleteCancel.setOnClickListener(commonClickListener);
		String[] values=StaticAccess.getAllFiles(StaticAccess.flContactsBackup);
		restoreItems=new RestoreItems[values.length];
		for(int i=0;i<values.length;i++){
			restoreItems[i]=new RestoreItems(StaticAccess.getHumanReadableName(values[i]),false);
		}
		checkedAdapter=new CheckedRestoreListAdapter(getSherlockActivity(), restoreItems);
		listview.setAdapter(checkedAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
                    long arg3) {
				// Each tap flips that entry's flag and the list's checked state together, so the
				// adapter display and the array used by ProcessDelete stay in agreement.
				if(restoreItems[position].itemSelected){
					restoreItems[position].itemSelected=false;
					listview.setItemChecked(position, false);
				}
				else{
					restoreItems[position].itemSelected=true;
					listview.setItemChecked(position, true);
				}
			}
			
		});
	}
	
	
	/**
	 * Asks for confirmation only when at least one entry is ticked; otherwise a toast tells the
	 * user whether there is nothing to delete at all or nothing selected.
	 */
	public void deleteFiles(){
		boolean selected=false;
		for(int i=0;i<restoreItems.length;i++){
			if(restoreItems[i].itemSelected){
				selected=true;
				break;
			}
		}
		if(selected){
			AlertDialog.Builder alertb=new AlertDialog.Builder(getSherlockActivity());
			alertb.setTitle("Are you sure?");
			alertb.setMessage("This will delete selected backups.");
			alertb.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
				}
			});
			alertb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ProcessDelete processDelete=new ProcessDelete();
					processDelete.execute("1");
				}
			});
			alertb.create().show();
		}else{
			if(restoreItems.length>0){
				Toast.makeText(getSherlockActivity(), "Please select a backup to delete.", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(getSherlockActivity(), "No Backups to Delete.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Deletes the ticked backup files off the UI thread while a non-cancelable progress dialog is
	 * shown; the String parameter and result are not used.
	 */
	private class ProcessDelete extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... sUrl) {
			for(int i=0;i<restoreItems.length;i++){
				if(restoreItems[i].itemSelected){	
					// The file name is rebuilt from the displayed date title, so this depends on
					// getFileNameFromDate reversing getHumanReadableName exactly; a file that no
					// longer exists under that name is simply not deleted.
					File toDelete=new File(StaticAccess.flContactsBackup,StaticAccess.getFileNameFromDate(restoreItems[i].title));
					try{
						toDelete.delete();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The progress dialog must be created here before show is called, because prDelete is
			// only assigned inside createDeleteDialog.
			createDeleteDialog();
			viewDialog.dismiss();
			prDelete.show();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			prDelete.dismiss();
			Toast.makeText(getSherlockActivity(), "Delete Completed.", Toast.LENGTH_SHORT).show();
			// Refreshes the last-backup panel because deleting every file switches it back to the
			// "no previous backup" state.
			updateLastBackupStatus();
		}
	}


	/**
	 * Writes one XML file named from the current time as yyyy-MM-dd-HH-mm-ss.xml, with a CONTACT
	 * element for each visible contact that has at least one phone number; when customBackup is
	 * true it skips all progress reporting, so prProgress and createBackupXML are never read.
	 */
	public static void takeBackup(Context c,boolean customBackup) {
		// process to read from mobile database and write to xml file.
		ContentResolver cr = c.getContentResolver();
		// Only contacts in a visible group are queried; contacts without a phone number are still
		// counted for progress but are left out of the file.
		String where = ContactsContract.Contacts.IN_VISIBLE_GROUP + "= ? ";
		String[] selectionArgs = {"1"};
		File newxmlfile = null; 
		try {
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, where, selectionArgs, null);
			if (cur != null && cur.getCount() > 0) {	
				int totalCount = cur.getCount();
				int i=0;
				// The progress maximum is the number of visible contacts, not the number written,
				// so the bar can finish below its maximum.
				if(!customBackup) prProgress.setMax(totalCount);
				Calendar c1 = Calendar.getInstance();
				// The second-level timestamp makes each backup name distinct unless two backups
				// start within the same second.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				String fileName=df.format(c1.getTime()) + ".xml";
				newxmlfile = new File(StaticAccess.flContactsBackup,fileName);
				newxmlfile.getParentFile().mkdirs();   
				newxmlfile.createNewFile(); 
				FileOutputStream fileos = null;  
				try {
					fileos = new FileOutputStream(newxmlfile);
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				}
				XmlSerializer xmlSerializer = Xml.newSerializer();  
				xmlSerializer.setOutput(fileos, "UTF-8");
				xmlSerializer.startDocument(null, Boolean.valueOf(true));
				xmlSerializer.startTag(null, "CONTACTSBACKUP");
				String id;
				String name;
				while (cur.moveToNext()) {
					// Cancelling stops the loop between contacts; the partial file is still closed
					// properly and is then deleted below.
					if(cancelDialog) break;
					i++;
					// Progress is published on every fifth contact, so the bar moves in steps of
					// five, for example 5, 10, 15.
					if(i%5==0 && !customBackup) createBackupXML.doProgress(new Integer[]{i});

					id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
					// HAS_PHONE_NUMBER is read as a string and parsed; any value above 0 means the
					// contact is written.
					if(Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						xmlSerializer.startTag(null, "CONTACT");
						xmlSerializer.startTag(null, "NAME");
						xmlSerializer.text(name);
						xmlSerializer.endTag(null, "NAME");

						String phone;
						String phone_type;
						// Every phone row for the contact becomes a PHONENUMBER element; a null
						// number is written as empty text and a null type as TYPE_OTHER, so
						// restoreBackup always finds both child tags.
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
						xmlSerializer.startTag(null, "PHONENUMBERS");	
						while (pCur.moveToNext()){
							phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							phone_type = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							if(phone==null){
								phone="";
							}
							if(phone_type==null){
								phone_type=String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
							}
							xmlSerializer.startTag(null, "PHONENUMBER");		
							xmlSerializer.startTag(null, "NUMBER");
							xmlSerializer.text(phone);
							xmlSerializer.endTag(null, "NUMBER");
							xmlSerializer.startTag(null, "TYPE");
							xmlSerializer.text(phone_type);
							xmlSerializer.endTag(null, "TYPE");
							xmlSerializer.endTag(null, "PHONENUMBER");						
						}
						pCur.close();
						xmlSerializer.endTag(null, "PHONENUMBERS");	

						String email;
						String emailType;
						// Emails follow the same pattern as phone numbers, with the address stored
						// under an ID tag that restoreBackup reads back by that name.
						Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
						xmlSerializer.startTag(null, "EMAILS");	
						while(emailCur.moveToNext()){
							email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							emailType = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
							if(email==null){
								email="";
							}
							if(emailType==null){
								emailType=String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
							}
							xmlSerializer.startTag(null, "EMAIL");	
							xmlSerializer.startTag(null, "ID");
							xmlSerializer.text(email);
							xmlSerializer.endTag(null, "ID");
							xmlSerializer.startTag(null, "TYPE");
							xmlSerializer.text(emailType);
							xmlSerializer.endTag(null, "TYPE");
							xmlSerializer.endTag(null, "EMAIL");	
						}
						emailCur.close();
						xmlSerializer.endTag(null, "EMAILS");	

						String whereNote = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
						String[] whereNoteParams = new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
						Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, whereNote, whereNoteParams, null);
						xmlSerializer.startTag(null, "NOTE");
						// Only the first note row is written; when there is none the NOTE element
						// is still written empty, because restoreBackup expects exactly that tag
						// to exist.
						if(noteCur.moveToFirst()){
							String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
							if(note==null){
								note="";
							}
							xmlSerializer.text(note);
						}
						xmlSerializer.endTag(null, "NOTE");	
						noteCur.close();

						String whereAddress = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
						String[] whereAddressParams = new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
						Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, whereAddress, whereAddressParams, null);
						xmlSerializer.startTag(null, "ADDRESSES");
						// Each postal address becomes seven child tags written in a fixed order;
						// every null field is written as empty text so that restoreBackup can read
						// all seven without a missing-tag check.
						while(addrCur.moveToNext()){
							String poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
							String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
							String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
							String state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
							String postalCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
							String country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
							String type = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

							if(poBox==null){
								poBox="";
							}
							if(street==null){
								street="";
							}
							if(city==null){
								city="";
							}
							if(state==null){
								state="";
							}
							if(postalCode==null){
								postalCode="";
							}
							if(country==null){
								country="";
							}
							if(type==null){
								type=String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
							}

							xmlSerializer.startTag(null, "ADDRESS");	
							xmlSerializer.startTag(null, "POBOX");
							xmlSerializer.text(poBox);
							xmlSerializer.endTag(null, "POBOX");
							xmlSerializer.startTag(null, "STREET");
							xmlSerializer.text(street);
							xmlSerializer.endTag(null, "STREET");
							xmlSerializer.startTag(null, "CITY");
							xmlSerializer.text(city);
							xmlSerializer.endTag(null, "CITY");
							xmlSerializer.startTag(null, "STATE");
							xmlSerializer.text(state);
							xmlSerializer.endTag(null, "STATE");
							xmlSerializer.startTag(null, "POSTALCODE");
							xmlSerializer.text(postalCode);
							xmlSerializer.endTag(null, "POSTALCODE");
							xmlSerializer.startTag(null, "COUNTRY");
							xmlSerializer.text(country);
							xmlSerializer.endTag(null, "COUNTRY");
							xmlSerializer.startTag(null, "TYPE");
							xmlSerializer.text(type);
							xmlSerializer.endTag(null, "TYPE");
							xmlSerializer.endTag(null, "ADDRESS");	
						}
						addrCur.close();
						xmlSerializer.endTag(null, "ADDRESSES");	

						String whereOrg = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
						String[] whereOrgParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
						Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, whereOrg, whereOrgParams, null);
						String orgName = null;
						String title = null;
						// Only the first organization row is used; ORGANIZATION and TITLE are
						// always written, empty when absent, because the restore side reads both
						// tags without checking.
						if(orgCur.moveToFirst()) {
							orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
							title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
						}
						if(orgName==null){
							orgName="";
						}
						if(title==null){
							title="";
						}
						xmlSerializer.startTag(null, "ORGANIZATION");
						xmlSerializer.text(orgName);
						xmlSerializer.endTag(null, "ORGANIZATION");
						xmlSerializer.startTag(null, "TITLE");
						xmlSerializer.text(title);
						xmlSerializer.endTag(null, "TITLE");
						orgCur.close();

						xmlSerializer.endTag(null, "CONTACT"); 
					}               
				}
				xmlSerializer.endTag(null, "CONTACTSBACKUP");
				xmlSerializer.endDocument();
				xmlSerializer.flush();
				fileos.close(); 
				cur.close();

				// A cancelled run leaves no file behind, so it is neither offered for restore nor
				// recorded as the last backup below.
				if(cancelDialog){
					try{
						newxmlfile.delete();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Any failure while writing removes the partly written file so an incomplete backup is
			// never offered for restore.
			try{
				newxmlfile.delete();
			}catch(Exception exc){
				e.printStackTrace();
			}
		}
		// The last-backup time is recorded only when a file exists at this point, so a cancelled,
		// failed or empty run leaves the previous time unchanged.
		try{
			if(newxmlfile.exists()){
				updateLastBackup(c);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stores the current time under LAST_BACKUP through its own preferences lookup, so it works
	 * from the static backup path without the fragment's cprefs.
	 */
	public static void updateLastBackup(Context c){
		SharedPreferences cprefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = cprefs.edit();
		editor.putLong(ContactsBackup.LAST_BACKUP, System.currentTimeMillis());
		editor.commit();
	}


	// Returns false when the backup file cannot be read.
	public static boolean restoreBackup(Context c,String file,boolean customBackup){
		// Parses the whole backup file into contactList first and only then inserts the contacts
		// through sendToPhone; a cancel during parsing returns true before anything is inserted.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;   

		try{  
			contactList=new ArrayList<CONTACT>();
			File newxmlfile = new File(StaticAccess.flContactsBackup.getAbsolutePath(),file);
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(newxmlfile.toURI().toString());
			Element docEle = doc.getDocumentElement();
			NodeList nl = docEle.getChildNodes();
			// The progress maximum counts CONTACT elements anywhere in the document, while the
			// loop below walks the root's direct child nodes.
			if(!customBackup) prProgress.setMax(docEle.getElementsByTagName("CONTACT").getLength());

			if(nl != null && nl.getLength()>0){

				for(int i = 0 ; i < nl.getLength();i++) {
					// Cancelling returns true, so the task does not report a failure for a restore
					// the user stopped.
					if(cancelDialog) return true;
					if(nl.item(i).getNodeType()==Element.ELEMENT_NODE){
						Element el = (Element)nl.item(i);
						// contains matches any element whose name includes CONTACT; in files
						// written by takeBackup the only direct children of the root are CONTACT
						// elements.
						if(el.getNodeName().contains("CONTACT")){
							// i is the child-node index, so progress here tracks nodes read rather
							// than contacts added.
							if(i%5==0 && !customBackup) processRestoreXML.doProgress(new Integer[]{i});
							ArrayList<String[]> phoneNumbers=new ArrayList<String[]>();
							ArrayList<String[]> allEmails=new ArrayList<String[]>();
							ArrayList<String[]> allAddresses=new ArrayList<String[]>();
							CONTACT singleContact;		

							String name=el.getElementsByTagName("NAME").item(0).getTextContent();
							String [] phones;
							String [] emails;
							String [] address;
							String [] organization;
							String note;

							// Each child of PHONENUMBERS is cast to Element, which holds for files
							// from takeBackup because it writes these children with no text
							// between them; index 0 holds the number and index 1 the type.
							for(int k=0;k<el.getElementsByTagName("PHONENUMBERS").item(0).getChildNodes().getLength();k++){
								Element e2 = (Element) el.getElementsByTagName("PHONENUMBERS").item(0).getChildNodes().item(k);
								phones=new String[2];
								phones[0]=e2.getElementsByTagName("NUMBER").item(0).getTextContent();
								phones[1]=e2.getElementsByTagName("TYPE").item(0).getTextContent();
								phoneNumbers.add(phones);
							}

							for(int k=0;k<el.getElementsByTagName("EMAILS").item(0).getChildNodes().getLength();k++){
								Element e2 = (Element) el.getElementsByTagName("EMAILS").item(0).getChildNodes().item(k);
								emails=new String[2];
								emails[0]=e2.getElementsByTagName("ID").item(0).getTextContent();
								emails[1]=e2.getElementsByTagName("TYPE").item(0).getTextContent();
								allEmails.add(emails);
							}

							note = el.getElementsByTagName("NOTE").item(0).getTextContent();
							// The seven address fields are stored in the same order that
							// addContact reads them: PO box, street, city, state, postal code,
							// country, type.
							for(int k=0;k<el.getElementsByTagName("ADDRESSES").item(0).getChildNodes().getLength();k++){
								Element e2 = (Element) el.getElementsByTagName("ADDRESSES").item(0).getChildNodes().item(k);
								address=new String[7];
								address[0]=e2.getElementsByTagName("POBOX").item(0).getTextContent();
								address[1]=e2.getElementsByTagName("STREET").item(0).getTextContent();
								address[2]=e2.getElementsByTagName("CITY").item(0).getTextContent();
								address[3]=e2.getElementsByTagName("STATE").item(0).getTextContent();
								address[4]=e2.getElementsByTagName("POSTALCODE").item(0).getTextContent();
								address[5]=e2.getElementsByTagName("COUNTRY").item(0).getTextContent();
								address[6]=e2.getElementsByTagName("TYPE").item(0).getTextContent();
								allAddresses.add(address);
							}

							organization = new String[2];
							organization[0]=el.getElementsByTagName("ORGANIZATION").item(0).getTextContent();
							organization[1]=el.getElementsByTagName("TITLE").item(0).getTextContent();

							singleContact = new CONTACT(name,note,phoneNumbers,allEmails,allAddresses,organization);
							contactList.add(singleContact);

						}
					}
				}
				// Runs only when the root has at least one child node; an empty backup parses
				// without error, inserts nothing and still returns true.
				sendToPhone(contactList,c,customBackup);
			}
		}
		catch(ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		}
		catch(SAXException e) {
			e.printStackTrace();
			return false;
		}
		catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Inserts the contact as a new raw contact in a single batch, so a restore adds contacts
	 * beside any existing ones rather than replacing them.
	 */
	public static void addContact(Context c,CONTACT contact){
		ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();           
		// This raw contact insert must be operation 0, because every later operation fills its
		// RAW_CONTACT_ID from the result of index 0 through withValueBackReference.
		op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
				.build());   
		op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name)
				.build());

		// One phone data row is added per stored number, with the type taken from the backup as
		// written.
		for(int i=0;i<contact.phoneNumbers.size();i++){
			op_list.add(			
					ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.phoneNumbers.get(i)[0])
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,contact.phoneNumbers.get(i)[1])
					.build()
					);
		}
		ContentProviderOperation contactStarred = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValues(new ContentValues()).build();
		op_list.add(contactStarred);

		for(int i=0;i<contact.emails.size();i++){
			op_list.add(
					ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.emails.get(i)[0])
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, contact.emails.get(i)[1])
					.build());
		}

		for(int i=0;i<contact.address.size();i++){
			op_list.add(
					ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, contact.address.get(i)[0])
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contact.address.get(i)[1])
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contact.address.get(i)[2])
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, contact.address.get(i)[3])
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contact.address.get(i)[4])
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contact.address.get(i)[5])
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, contact.address.get(i)[6])
					.build());
		}

		// The note and organization rows are added even when their values are empty strings,
		// because the backup always stores both.
		op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Note.NOTE, contact.note)
				.build());

		op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE,CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Organization.COMPANY, contact.organization[0])
				.withValue(CommonDataKinds.Organization.TITLE, contact.organization[1])
				.build());

		// A failing batch is only printed, so sendToPhone moves on to the next contact and the
		// task still reports success.
		try{
			c.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
		}catch(Exception e){
			e.printStackTrace();
		} 
	}
	
	/**
	 * Dispatches on which view was clicked by comparing it with the stored button fields; the
	 * dialog button fields are reassigned each time a dialog is rebuilt, so they always refer to
	 * the views of the most recent dialog.
	 */
	View.OnClickListener commonClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==btBackup){
				createBackupDialog(getSherlockActivity());
				backupDialog.show();
			}else if(v==btRestore){
				// The flag is cleared before the dialog opens so a cancel left over from an
				// earlier run does not stop the next restore at its first contact.
				cancelDialog=false;
				createRestoreDialog(getSherlockActivity());
				restoreDialog.show();
			}else if(v==btDialogRestoreCancel){
				restoreDialog.dismiss();
			}else if(v==btDialogDelete){
				deleteFiles();
			}else if(v==btDialogDeleteCancel){
				viewDialog.dismiss();
			}else if(v==btDeleteBackups){
				createViewDialog(getSherlockActivity());
				viewDialog.show();
			}else if(v==btScheduleBackup){
				chooseScheduleDialog(getSherlockActivity());
			}else if(v==btDialogRestore){	
				// Restores the first selected entry; the radio click handler leaves at most one
				// entry selected.
				if(restoreItems.length>0){
					boolean selected=false;
					int position=0;
					for(int i=0;i<restoreItems.length;i++){
						if(restoreItems[i].itemSelected){
							selected=true;
							position=i;
							break;
						}
					}
					if(selected){
						String backupFile=StaticAccess.getFileNameFromDate(restoreItems[position].title);
						processRestoreXML=new ProcessRestoreXML();
						processRestoreXML.execute(backupFile);
					}else{
						Toast.makeText(getSherlockActivity(), "Please select one.", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getSherlockActivity(), "No backup to restore.", Toast.LENGTH_SHORT).show();
				}
			}else if(v==btDialogBackup){
				// Clears any leftover cancel state before the backup task starts, since takeBackup
				// checks the flag for every contact.
				cancelDialog=false;
				createBackupXML=new CreateBackupXML();
				createBackupXML.execute("1");	
			} else if(v==btDialogBackupCancel){
				backupDialog.dismiss();
			} 
		}


	};

	/**
	 * A long press on the schedule button clears the schedule: the preference goes back to -1 and
	 * the alarm is cancelled with the contacts request code, while the saved schedule file is left
	 * in place.
	 */
	View.OnLongClickListener commonLongClickListener=new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if(v==btScheduleBackup){
				if(cprefs.getInt(SCHEDULE_PREFERENCE, -1)!=-1){
					SharedPreferences.Editor editor = cprefs.edit();
					editor.putInt(SCHEDULE_PREFERENCE, -1);
					editor.commit();
					StaticAccess.cancelSchedule(getSherlockActivity(),StaticAccess.CONTACTS_SCHEDULE_ALARM, StaticAccess.CONTACTS_REQUEST_CODE);
					Toast.makeText(getSherlockActivity(), "Schedule Cancelled.", Toast.LENGTH_SHORT).show();
					updateScheduleStatus();
				}else{
					Toast.makeText(getSherlockActivity(), "Schedule Backup", Toast.LENGTH_SHORT).show();
				}
			}
			// Returning true consumes the long press so a normal click does not also fire and open
			// the schedule chooser.
			return true;
		}
	};
	

	/**
	 * Runs takeBackup off the UI thread with progress reporting on; when the task is cancelled,
	 * onCancelled runs in place of onPostExecute and dismisses the progress dialog.
	 */
	private class CreateBackupXML extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... allContacts) {

			takeBackup(getSherlockActivity(),false);  
			return null;
		}

		@Override
		protected void onCancelled(){
			super.onCancelled();
			// Setting the flag here as well stops takeBackup at the next contact, because
			// cancel(true) alone does not end the loop.
			cancelDialog=true;
			try{
				prProgress.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
			Toast.makeText(getSherlockActivity(), "Backup Cancelled.", Toast.LENGTH_SHORT).show();
			
			
		}

		/**
		 * Gives the static takeBackup a public way to reach the protected publishProgress of this
		 * task.
		 */
		public void doProgress(Integer[] values){
			publishProgress(values);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(backupDialog!=null && backupDialog.isShowing()){
				backupDialog.dismiss();
			}
			// A new progress dialog is created for every run because prProgress is shared with the
			// restore flow.
			createProgressDialog(StaticAccess.DialogType.BACKUP);
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
			prProgress.setProgress(values[0]);    
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			prProgress.dismiss();
			Toast.makeText(getSherlockActivity(), "Backup Completed.", Toast.LENGTH_SHORT).show();
			updateLastBackupStatus();
		}
	}

	/**
	 * Runs restoreBackup off the UI thread and turns its boolean into "1" or "0", which
	 * onPostExecute maps to a completed or failed message.
	 */
	private class ProcessRestoreXML extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... xmlFile) {

			return restoreBackup(getSherlockActivity(),xmlFile[0],false) ? "1" : "0";
		}

		/**
		 * Used by both restoreBackup and sendToPhone, through the static processRestoreXML field,
		 * to report progress.
		 */
		public void doProgress(Integer[] values){
			publishProgress(values);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(restoreDialog!=null && restoreDialog.isShowing()){
				restoreDialog.dismiss();
			}
			createProgressDialog(StaticAccess.DialogType.RESTORE);
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
		}

		@Override
		protected void onCancelled(){
			super.onCancelled();
			cancelDialog=true;
			try{
				prProgress.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
			Toast.makeText(getSherlockActivity(), "Restore Cancelled.", Toast.LENGTH_SHORT).show();
			
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
			prProgress.setProgress(values[0]);    
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			Toast.makeText(getSherlockActivity(), result.equals("1") ? "Restore Completed." : "Restore Failed.", Toast.LENGTH_SHORT).show();
			prProgress.dismiss();
		}
	}

	/**
	 * Builds the shared progress dialog, which can be left only through its Cancel button; that
	 * button asks for confirmation before cancelling the task of the matching type.
	 */
	public void createProgressDialog(final StaticAccess.DialogType whichType){
		prProgress= new ProgressDialog(getSherlockActivity(), R.style.DialogTheme);
		if(whichType==StaticAccess.DialogType.BACKUP){
			prProgress.setTitle("Processing Backup ...");
		}else{
			prProgress.setTitle("Processing Restore ...");
		}
		prProgress.setCancelable(false);
		prProgress.setCanceledOnTouchOutside(false);
		prProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try{
					AlertDialog.Builder alertb=new AlertDialog.Builder(getSherlockActivity());
					alertb.setTitle("Are you sure?");
					if(whichType==StaticAccess.DialogType.BACKUP){
						alertb.setMessage("This will cancel the backup, and no backup will be created.");
					}else{
						alertb.setMessage("This will cancel the restore, changes made already will not be reverted.");
					}
					alertb.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					alertb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The task chosen here depends on the dialog type captured when the
							// progress dialog was made, so a backup dialog never cancels a
							// restore.
							if(whichType==StaticAccess.DialogType.BACKUP){
								if(createBackupXML!=null) createBackupXML.cancel(true);
							}else{
								if(processRestoreXML!=null) processRestoreXML.cancel(true);
							}
							// The flag is what actually stops the worker loops between contacts;
							// the cancel call on the task leads to onCancelled, which dismisses
							// the progress dialog.
							cancelDialog=true;
						}
					});
					alertb.create().show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		prProgress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	/**
	 * Inserts the parsed contacts one at a time and stops between contacts when the cancel flag is
	 * set; contacts already inserted stay in place.
	 */
	public static void sendToPhone(ArrayList<CONTACT> allContacts,Context c,boolean customBackup){
		// Progress is reset to 0 because the parsing pass has already moved the bar; insertion
		// then reports progress again, every fifth contact.
		if(!customBackup) prProgress.setProgress(0);
		for(int i=0;i<allContacts.size();i++){
			if(cancelDialog) break;
			if(i%5==0 && !customBackup) processRestoreXML.doProgress(new Integer[]{i});
			addContact(c,allContacts.get(i));
		}
	}

	/**
	 * Creates the non-cancelable dialog that ProcessDelete shows while it removes files; it has no
	 * buttons, so it closes only when the task finishes.
	 */
	public void createDeleteDialog(){
		prDelete= new ProgressDialog(getSherlockActivity(), R.style.DialogTheme);
		prDelete.setTitle("Deleting ...");
		prDelete.setCancelable(false);
		prDelete.setCanceledOnTouchOutside(false);
		prDelete.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}



	/**
	 * Shows the schedule choices with the stored index pre-selected, where -1 leaves nothing
	 * selected; choosing an entry saves a new schedule and arms the alarm.
	 */
	public void chooseScheduleDialog(final Context context){
		int scheduleDefault=PreferenceManager.getDefaultSharedPreferences(context).getInt(SCHEDULE_PREFERENCE, -1);		    	    	   
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.set_schedule);
		builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.schedule),
				scheduleDefault, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int item) { 
				// The chosen position indexes a parallel integer array from resources, so both
				// arrays must list their entries in the same order.
				int[] scheduleDays = context.getResources().getIntArray(R.array.schedule_key);
				CustomSchedulerData newSchedule=new CustomSchedulerData();
				newSchedule.contactsBackup=true;
				newSchedule.backUpSchedule=scheduleDays[item];
				newSchedule.scheduledDate = System.currentTimeMillis();
				singleSchedule=newSchedule;
				try {
					SharedPreferences.Editor editor = cprefs.edit();
					// The schedule file is written before the index is committed, and a failure in
					// either one skips the alarm and the toast, though the indicator is still
					// refreshed below.
					WriteSettings(getSherlockActivity(),singleSchedule ,SCHEDULE_FILE);
					editor.putInt(SCHEDULE_PREFERENCE, item);
					editor.commit();
					StaticAccess.createSchedule(scheduleDays[item],context,singleSchedule.scheduledDate,StaticAccess.CONTACTS_SCHEDULE_ALARM, StaticAccess.CONTACTS_REQUEST_CODE);
					Toast.makeText(context, "Schedule Set.", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				} 
				updateScheduleStatus();
				dialog.dismiss();
			} 
		});	
		builder.create().show();
		StaticAccess.showScheduleWarning(context);
	}

	/**
	 * Replaces the app-private file with a Java-serialized copy of data; a write failure is
	 * swallowed, so the caller learns nothing and the file may be left empty or missing.
	 */
	public static void WriteSettings(Context context,Object data,String filename){
		FileOutputStream fOut = null;
		ObjectOutputStream oos = null;
		try {
			fOut = context.openFileOutput(filename,Context.MODE_PRIVATE);
			oos=new ObjectOutputStream(fOut);
			oos.writeObject(data);
			oos.flush();
		} catch (Exception e) {}finally{
			try{
				oos.close();
				fOut.close();
			}catch(Exception e){
				e.printStackTrace();
			}         	    
		}
	}

	/**
	 * Writes a default schedule first when the file does not exist, so the read below has
	 * something to deserialize; returns null if reading or deserializing fails.
	 */
	public static CustomSchedulerData ReadSettings(Context context,String filename){
		CustomSchedulerData data = null;
		File tempFile=context.getFileStreamPath(filename);
		if(!tempFile.exists()){
			WriteSettings(context,new CustomSchedulerData(),filename);
		}

		FileInputStream fIn = null;
		ObjectInputStream ois = null;
		try {
			fIn = context.openFileInput(filename);
			ois=new ObjectInputStream(fIn);
			data = (CustomSchedulerData) ois.readObject();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			try{
				fIn.close();
				ois.close();
			}catch(Exception e){
				e.printStackTrace();
			}          
		}

		return data;
	}
}
