/*
 * Backs up the phone's call log to timestamped XML files and restores chosen call types from them
 * into the call log. It also deletes backup files and sets or cancels a periodic backup schedule.
 * Button clicks open dialogs whose views are stored in static fields, and one shared click
 * listener compares the clicked view against those fields. Async tasks do the work off the UI
 * thread: they call the static takeBackup, restoreBackup and bulk-insert code, and a static
 * cancelDialog flag lets the progress dialog stop their loops. Restore takes two steps:
 * restoreBackup parses a file into per-type lists, and then ProcessRestore inserts the types the
 * user picks.
 */
package com.evdefen.droidbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.evdefen.droidbackup.StaticAccess.CallType;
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
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Most state is static, so that the static takeBackup and restoreBackup methods and the inner
 * async tasks can reach the same lists, dialogs, checkboxes and progress dialogs. Each dialog
 * builder rebinds these fields, so they always refer to the dialog built most recently.
 */
public class CallsBackup extends SherlockFragment {
	/**
	 * restoreBackup fills the three per-type lists from the parsed file and replaces AllList with
	 * an empty list. The restore click handler then copies the chosen types into AllList, and
	 * ProcessRestore inserts that list.
	 */
	public static ArrayList<CALL> MissedList, OutgoingList, IncomingList,
			AllList, allBackupCALLS = new ArrayList<CALL>(),
			allCALLSToRestore = new ArrayList<CALL>();
	/**
	 * Stores the index of the chosen option in the schedule array; -1 means no schedule is set.
	 */
	static final String SCHEDULE_PREFERENCE = "CALLS_SCHEDULE_PREFERENCE";
	/**
	 * Name of the private app file that holds the serialized CustomSchedulerData of the current
	 * schedule.
	 */
	static final String SCHEDULE_FILE = "CALLS_SCHEDULE_FILE";
	/**
	 * Time in epoch milliseconds of the last backup whose file remained on disk; 0 means none has
	 * been recorded.
	 */
	static final String LAST_BACKUP = "CALLS_LAST_BACKUP";
	/**
	 * The restore dialog and the delete dialog share this field, so it refers to the list of
	 * whichever dialog was built last.
	 */
	private static ListView listview = null;
	private LinearLayout btBackup, btRestore, btDeleteBackups,
			btScheduleBackup;
	/**
	 * backupDialog holds either the backup dialog or the schedule dialog, depending on which
	 * button opened it.
	 */
	public static Dialog backupDialog, restoreDialog, viewDialog;
	public static TextView btDialogBackup, btDialogCancel, btDialogRestore,
			btDialogBackupCancel, btDialogRestoreCancel, btDialogDelete,
			btDialogDeleteCancel, btDialogSchedule, btDialogScheduleCancel;
	/**
	 * Rebound by every dialog builder, so reads always see the checkboxes of the dialog currently
	 * built.
	 */
	public static CheckBox chkIncoming, chkOutgoing, chkMissed;
	private static TextView txtChkID;
	public static CreateBackupXML createBackupXML;
	public static ProcessRestore processRestore;
	public static ProgressDialog prProgress, prDelete, backupProgress;
	public static ProgressBar restoreProgress; 
	/**
	 * Checked by the loops in takeBackup, restoreBackup, sendToPhone and ProcessRestore. It is set
	 * true by the cancel confirmation or onCancelled, and reset to false before the backup and
	 * restore dialogs open.
	 */
	public static boolean cancelDialog = false;
	/**
	 * One entry per backup file, in the order getAllFiles returns them. Both the restore and
	 * delete dialogs rebuild it, and deleteFiles and ProcessDelete read the copy built by the
	 * delete dialog.
	 */
	private RestoreItems[] restoreItems;
	private RadioRestoreListAdapter radioAdapter;
	/**
	 * Per-type call counts from the most recently parsed backup. createRestoreDialog zeroes them,
	 * restoreBackup only increments them, and the restore checkbox labels show them.
	 */
	public static HashMap<CallType, Integer> restoreInfoMap = new HashMap<StaticAccess.CallType, Integer>();
	public ProcessRestoreXML processRestoreXML;
	private CheckedRestoreListAdapter checkedAdapter;
	public static LinearLayout mainListView,beforeFileSelect,
	afterFileSelect ;
	private static LinearLayout linChoices;
	View schedule_indicator;
	
	private TextView lastBackupDays, lastBackupHours, lastBackupMinutes;
	private LinearLayout linLastBackupTime, linNoPreviousBackup;
	
	public AlertDialog scheduleDialog;
	/**
	 * Static and assigned in onCreateView; the listeners and the status methods read it, so the
	 * view must be created before they run.
	 */
	static SharedPreferences cprefs;
	/**
	 * The current schedule settings. callLogs is indexed 0 = outgoing, 1 = incoming, 2 = missed,
	 * matching how chooseScheduleDialog builds it and createScheduleDialog reads it.
	 */
	CustomSchedulerData singleSchedule;

	public CallsBackup() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_callbackup, container, false);
		// Must be assigned before updateLastBackupStatus and updateScheduleStatus below, because
		// both read it.
		cprefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		btBackup = (LinearLayout) rootView.findViewById(R.id.btn_backup);
		btRestore = (LinearLayout) rootView.findViewById(R.id.btn_restore);
		btDeleteBackups = (LinearLayout) rootView.findViewById(R.id.btn_delete);
		btScheduleBackup = (LinearLayout) rootView.findViewById(R.id.btn_schedule);
		
		lastBackupDays = (TextView) rootView.findViewById(R.id.lastBackupDays);
		lastBackupHours = (TextView) rootView.findViewById(R.id.lastBackupHours);
		lastBackupMinutes = (TextView) rootView.findViewById(R.id.lastBackupMinutes);
		linLastBackupTime = (LinearLayout) rootView.findViewById(R.id.lin_last_backup);
		linNoPreviousBackup = (LinearLayout) rootView.findViewById(R.id.lin_no_last_backup);
		updateLastBackupStatus();
		
		schedule_indicator = rootView.findViewById(R.id.schedule_indicator);
		updateScheduleStatus();
		
		btBackup.setOnClickListener(commonClickListener);
		btRestore.setOnClickListener(commonClickListener);
		btDeleteBackups.setOnClickListener(commonClickListener);
		btScheduleBackup.setOnClickListener(commonClickListener);
		// A long press on the schedule button cancels an active schedule; see
		// commonLongClickListener.
		btScheduleBackup.setOnLongClickListener(commonLongClickListener);
		
		try {
			// The schedule file is read only when a schedule is set; otherwise defaults are used.
			// ReadSettings returns null when the file cannot be read, and defaults are used then too.
			if (cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1) {
				singleSchedule = ReadSettings(getSherlockActivity(), SCHEDULE_FILE);
			} else {
				singleSchedule = new CustomSchedulerData();
			}
			if (singleSchedule == null)
				singleSchedule = new CustomSchedulerData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rootView;
	}

	/**
	 * The indicator reflects only whether the schedule preference holds an index, not whether an
	 * alarm is actually pending.
	 */
	public void updateScheduleStatus() {
		if (cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1) {
			schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		} else {
			schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
	}

	/**
	 * Shows the time elapsed since the last backup when the backup folder holds at least one file
	 * and a time is stored. If files exist but no time is stored, neither layout's visibility is
	 * changed here.
	 */
	public void updateLastBackupStatus() {
		long lastBackupTime = cprefs.getLong(LAST_BACKUP, 0); 
		if (StaticAccess.flCallBackup != null && StaticAccess.flCallBackup.exists() && StaticAccess.flCallBackup.list().length > 0) {
			if (lastBackupTime != 0) {
				linNoPreviousBackup.setVisibility(View.GONE); 
				linLastBackupTime.setVisibility(View.VISIBLE);
				
				// Math.abs keeps the difference non-negative if the clock has moved behind the
				// stored time.
				long diff = Math.abs(System.currentTimeMillis() - lastBackupTime);
				
				int daysDivisor = 1000 * 60 * 60 * 24;
				int hoursDivisor = 1000 * 60 * 60;
				int minutesDivisor = 1000 * 60;
				
				// Worked example: with diff = 90,061,000 ms, days = 1, the remainder is 3,661,000,
				// minutes = 61,000 / 60,000 = 1 and hours = 3,661,000 / 3,600,000 = 1, so the
				// display reads 01 01 01.
				int days = (int) (diff / daysDivisor);
				int hours = (int) (diff % (daysDivisor));
				int minutes = hours % (hoursDivisor);
				
				minutes = minutes / minutesDivisor;
				hours = hours / hoursDivisor;
				
				lastBackupDays.setText(String.format("%02d", days));
				lastBackupHours.setText(String.format("%02d", hours));
				lastBackupMinutes.setText(String.format("%02d", minutes));
			}
		} else {
			linNoPreviousBackup.setVisibility(View.VISIBLE);
			linLastBackupTime.setVisibility(View.GONE); 
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateLastBackupStatus();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (prDelete != null)
			prDelete.dismiss();
		if (prProgress != null)
			prProgress.dismiss();
		if (backupDialog != null)
			backupDialog.dismiss();
		if (restoreDialog != null)
			restoreDialog.dismiss();
		if (scheduleDialog != null)
			scheduleDialog.dismiss();
		if (viewDialog != null)
			viewDialog.dismiss();
	}

	/**
	 * A single listener serves both the main buttons and the dialog buttons. Because it matches
	 * views by identity against the static fields, a dialog's buttons only work after its builder
	 * has assigned them and attached this listener.
	 */
	public View.OnClickListener commonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btBackup) {
				CallsBackup.cancelDialog = false;
				createBackupDialog(getSherlockActivity());
				backupDialog.show();
			} else if (v == btRestore) {
				CallsBackup.cancelDialog = false;
				createRestoreDialog(getSherlockActivity());
				restoreDialog.show();
			} else if (v == btDialogBackup) {
				// Backup confirm. chkMap was reset by createBackupDialog to ALL = true and the
				// others false. ALL stays true only when all three boxes are checked; otherwise
				// takeBackup builds a filter from the per-type flags.
				if (!chkIncoming.isChecked() && !chkOutgoing.isChecked()
						&& !chkMissed.isChecked()) {
					Toast.makeText(getSherlockActivity(), "Please select one.",
							Toast.LENGTH_SHORT).show();
				} else {
					if (!(chkIncoming.isChecked() && chkOutgoing.isChecked() && chkMissed
							.isChecked())) {
						StaticAccess.chkMap.put(CallType.ALL, false);
					}

					if (chkIncoming.isChecked()) {
						StaticAccess.chkMap.put(CallType.INCOMING, true);
					}
					if (chkOutgoing.isChecked()) {
						StaticAccess.chkMap.put(CallType.OUTGOING, true);
					}
					if (chkMissed.isChecked()) {
						StaticAccess.chkMap.put(CallType.MISSED, true);
					}
					backupDialog.dismiss();
					try {
						createBackupXML = new CreateBackupXML();
						// The string argument is not read by doInBackground.
						createBackupXML.execute("1");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (v == btDialogRestore) {
				// Restore confirm. This copies the lists parsed by ProcessRestoreXML into AllList
				// in the order incoming, outgoing, missed. Example: with incoming (4 calls) and
				// missed (2 calls) checked, AllList ends with 6 entries and ProcessRestore inserts
				// those 6.
				if (!(chkIncoming.isChecked() || chkOutgoing.isChecked() || chkMissed
						.isChecked())) {
					Toast.makeText(getSherlockActivity(), "Please select one.",
							Toast.LENGTH_SHORT).show();
				} else {
					if (chkIncoming.isChecked() && chkOutgoing.isChecked()
							&& chkMissed.isChecked()) {
						AllList.addAll(IncomingList);
						AllList.addAll(OutgoingList);
						AllList.addAll(MissedList);
					} else {
						StaticAccess.chkMap.put(CallType.ALL, false);
						if (chkIncoming.isChecked()) {
							StaticAccess.chkMap.put(CallType.INCOMING, true);
							AllList.addAll(IncomingList);
						}
						if (chkOutgoing.isChecked()) {
							StaticAccess.chkMap.put(CallType.OUTGOING, true);
							AllList.addAll(OutgoingList);
						}
						if (chkMissed.isChecked()) {
							StaticAccess.chkMap.put(CallType.MISSED, true);
							AllList.addAll(MissedList);
						}
					}
					processRestore = new ProcessRestore();
					processRestore.execute("0");
				}
			} else if (v == btDeleteBackups) {
				createViewDialog(getSherlockActivity());
				viewDialog.show();
			} else if (v == btScheduleBackup) {
				// createScheduleDialog stores its dialog in backupDialog, which is why
				// backupDialog is shown here.
				createScheduleDialog(getSherlockActivity());
				backupDialog.show();
				StaticAccess.showScheduleWarning(getSherlockActivity());
			} else if (v == btDialogBackupCancel) {
				backupDialog.dismiss();
			} else if (v == btDialogRestoreCancel || v == btDialogCancel) {
				restoreDialog.dismiss();
			} else if (v == btDialogDeleteCancel) {
				viewDialog.dismiss();
			} else if (v == btDialogDelete) {
				deleteFiles();
			} else if (v == btDialogScheduleCancel) {
				backupDialog.dismiss();
			} else if (v == btDialogSchedule) {
				if (!chkIncoming.isChecked() && !chkOutgoing.isChecked()
						&& !chkMissed.isChecked()) {
					Toast.makeText(getSherlockActivity(), "Please select one.",
							Toast.LENGTH_SHORT).show();
				} else {
					chooseScheduleDialog(getSherlockActivity());
				}
			}
		}
	};
	

	
	/**
	 * If a schedule exists, a long press resets the preference to -1, cancels the alarm and
	 * refreshes the indicator; otherwise it only shows a hint. Returning true consumes the event,
	 * so no click follows the long press.
	 */
	View.OnLongClickListener commonLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			if (v == btScheduleBackup) {
				if (cprefs.getInt(SCHEDULE_PREFERENCE, -1) !=-1) {
					SharedPreferences.Editor editor = cprefs.edit();
					editor.putInt(SCHEDULE_PREFERENCE, -1);
					editor.commit();
					StaticAccess.cancelSchedule(getSherlockActivity(), StaticAccess.CALLS_SCHEDULE_ALARM, StaticAccess.CALLS_REQUEST_CODE);
					Toast.makeText(getSherlockActivity(), "Schedule Cancelled.", Toast.LENGTH_SHORT).show();
					updateScheduleStatus();
				} else {
					Toast.makeText(getSherlockActivity(), "Schedule Backup", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
	};

	/**
	 * Works on restoreItems as built by createViewDialog. It asks for confirmation before
	 * ProcessDelete runs, and when nothing is selected it tells an empty backup list apart from no
	 * selection.
	 */
	public void deleteFiles() {
		boolean someSelected = false;
		for (int i = 0; i < restoreItems.length; i++) {
			if (restoreItems[i].itemSelected) {
				someSelected = true;
				break;
			}
		}
		if (someSelected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle("Are you sure?");
			builder.setMessage("This will delete selected backups.");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ProcessDelete processDelete = new ProcessDelete();
							processDelete.execute("1");
						}
					});
			builder.create().show();
		} else {
			if (restoreItems.length > 0) {
				Toast.makeText(getSherlockActivity(),
						"Please select a backup to delete.", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getSherlockActivity(), "No Backups to Delete.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Resets chkMap to "all types" before the user chooses, so flags left over from an earlier
	 * backup or restore cannot leak into this one.
	 */
	public void createBackupDialog(Context context) {
		StaticAccess.chkMap.put(CallType.MISSED, false);
		StaticAccess.chkMap.put(CallType.INCOMING, false);
		StaticAccess.chkMap.put(CallType.OUTGOING, false);
		StaticAccess.chkMap.put(CallType.ALL, true);
		backupDialog = new Dialog(context, R.style.DialogTheme);
		backupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		backupDialog.setContentView(R.layout.dialog_callsbackup);
		backupDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		backupDialog.setCancelable(true);
		// On versions below Ice Cream Sandwich the two button views are swapped. The view with the
		// cancel id becomes the Backup button, with its text and background reset, and the other
		// becomes Cancel, which reverses their on-screen order.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btDialogBackup = (TextView) backupDialog
					.findViewById(R.id.btDialogBackup);
			btDialogBackupCancel = (TextView) backupDialog
					.findViewById(R.id.dialogBackupCancel);
		} else {
			btDialogBackup = (TextView) backupDialog
					.findViewById(R.id.dialogBackupCancel);
			btDialogBackup
					.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogBackup.setText(R.string.backup);
			btDialogBackupCancel = (TextView) backupDialog
					.findViewById(R.id.btDialogBackup);
			btDialogBackupCancel.setText(R.string.cancel);
			btDialogBackupCancel
					.setBackgroundResource(R.drawable.dialog_btn_selector_left);
		}
		chkIncoming = (CheckBox) backupDialog
				.findViewById(R.id.chkIncomingCalls);
		chkOutgoing = (CheckBox) backupDialog
				.findViewById(R.id.chkOutgoingCalls);
		chkMissed = (CheckBox) backupDialog.findViewById(R.id.chkMissedCalls);
		btDialogBackup.setOnClickListener(commonClickListener);
		btDialogBackupCancel.setOnClickListener(commonClickListener);
	}

	/**
	 * Pre-fills the checkboxes from singleSchedule.callLogs, so singleSchedule must be non-null by
	 * the time this runs. The same pre-ICS button swap as in createBackupDialog applies.
	 */
	public void createScheduleDialog(Context context) {
		backupDialog = new Dialog(context, R.style.DialogTheme);
		backupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		backupDialog.setContentView(R.layout.dialog_callsschedule);
		backupDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		backupDialog.setCancelable(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			btDialogSchedule = (TextView) backupDialog
					.findViewById(R.id.btDialogSchedule);
			btDialogScheduleCancel = (TextView) backupDialog
					.findViewById(R.id.btDialogScheduleCancel);
		} else {
			btDialogSchedule = (TextView) backupDialog
					.findViewById(R.id.btDialogScheduleCancel);
			btDialogSchedule.setText(R.string.schedule);
			btDialogSchedule
					.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogScheduleCancel = (TextView) backupDialog
					.findViewById(R.id.btDialogSchedule);
			btDialogScheduleCancel.setText(R.string.cancel);
			btDialogScheduleCancel
					.setBackgroundResource(R.drawable.dialog_btn_selector_left);
		}
		chkIncoming = (CheckBox) backupDialog
				.findViewById(R.id.chkIncomingCalls);
		chkOutgoing = (CheckBox) backupDialog
				.findViewById(R.id.chkOutgoingCalls);
		chkMissed = (CheckBox) backupDialog.findViewById(R.id.chkMissedCalls);
		chkOutgoing.setChecked(singleSchedule.callLogs[0]);
		chkIncoming.setChecked(singleSchedule.callLogs[1]);
		chkMissed.setChecked(singleSchedule.callLogs[2]);
		btDialogSchedule.setOnClickListener(commonClickListener);
		btDialogScheduleCancel.setOnClickListener(commonClickListener);
	}

	/**
	 * The restore dialog has two stages. First it lists the backups; tapping one parses that file
	 * in ProcessRestoreXML. Then onPostExecute turns the same dialog into a per-type choice that
	 * shows the counts.
	 */
	public void createRestoreDialog(Context context) {
		StaticAccess.chkMap.put(CallType.MISSED, false);
		StaticAccess.chkMap.put(CallType.INCOMING, false);
		StaticAccess.chkMap.put(CallType.OUTGOING, false);
		StaticAccess.chkMap.put(CallType.ALL, true);

		// The counts are zeroed here because restoreBackup only adds to them.
		restoreInfoMap.put(CallType.MISSED, 0);
		restoreInfoMap.put(CallType.INCOMING, 0);
		restoreInfoMap.put(CallType.OUTGOING, 0);
		restoreInfoMap.put(CallType.ALL, 0);
		restoreDialog = new Dialog(context, R.style.DialogTheme);
		restoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		restoreDialog.setContentView(R.layout.dialog_callsrestore);
		restoreDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		restoreDialog.setCancelable(true);

		btDialogCancel = (TextView) restoreDialog.findViewById(R.id.dialogCancel);
		
		chkIncoming = (CheckBox) restoreDialog.findViewById(R.id.chkIncomingCalls);
		chkOutgoing = (CheckBox) restoreDialog.findViewById(R.id.chkOutgoingCalls);
		chkMissed = (CheckBox) restoreDialog.findViewById(R.id.chkMissedCalls);
		linChoices = (LinearLayout) restoreDialog.findViewById(R.id.restoreChoice); 
		txtChkID = (TextView) restoreDialog.findViewById(R.id.txtChkID);
		txtChkID.setText(getResources().getString(R.string._select_backup_to_restore_));
		listview = (ListView) restoreDialog.findViewById(R.id.list); 
		listview.setEmptyView(restoreDialog.findViewById(R.id.txtEmptyView));
		
		mainListView = (LinearLayout) restoreDialog.findViewById(R.id.mainListView);
		restoreProgress = (ProgressBar) restoreDialog.findViewById(R.id.restoreProgress);

		
		beforeFileSelect = (LinearLayout)restoreDialog.findViewById(R.id.beforeFileSelect);
		
		btDialogCancel.setOnClickListener(commonClickListener);

		String[] values = StaticAccess.getAllFiles(StaticAccess.flCallBackup);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		restoreItems = new RestoreItems[values.length];
		for (int i = 0; i < values.length; i++) {
			restoreItems[i] = new RestoreItems(StaticAccess.getHumanReadableName(values[i]), false);
		}
		radioAdapter = new RadioRestoreListAdapter(getSherlockActivity(), restoreItems);
		listview.setAdapter(radioAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				for (int i = 0; i < restoreItems.length; i++) {
					restoreItems[i].itemSelected = false;
				}
				restoreItems[position].itemSelected = true;
				radioAdapter.notifyDataSetChanged();
				
				mainListView.setVisibility(View.INVISIBLE);
				 
				
				ProcessRestoreXML processRestoreXML = new ProcessRestoreXML();
				processRestoreXML.execute(
						StaticAccess.getFileNameFromDate(restoreItems[position].title)
						);
				
				restoreProgress.setVisibility(View.VISIBLE);
				
			}
		});
	}

	/**
	 * Builds the delete dialog. Its list allows any number of backups to be toggled, and
	 * restoreItems is rebuilt to match the files on disk.
	 */
	public void createViewDialog(Context context) {
		viewDialog = new Dialog(context, R.style.DialogTheme);
		viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		viewDialog.setContentView(R.layout.dialog_callsdelete);
		viewDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		viewDialog.setCancelable(true);
		listview = (ListView) viewDialog.findViewById(R.id.list);
		listview.setEmptyView(viewDialog.findViewById(R.id.txtEmptyView));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btDialogDelete = (TextView) viewDialog
					.findViewById(R.id.btDialogDelete);
			btDialogDeleteCancel = (TextView) viewDialog
					.findViewById(R.id.dialogDeleteCancel);
		} else {
			btDialogDelete = (TextView) viewDialog
					.findViewById(R.id.dialogDeleteCancel);
			btDialogDelete.setText(R.string.delete);
			btDialogDelete
					.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogDeleteCancel = (TextView) viewDialog
					.findViewById(R.id.btDialogDelete);
			btDialogDeleteCancel.setText(R.string.cancel);
			btDialogDeleteCancel
					.setBackgroundResource(R.drawable.dialog_btn_selector_left);
		}

		btDialogDeleteCancel.setOnClickListener(commonClickListener);
		btDialogDelete.setOnClickListener(commonClickListener);

		String[] values = StaticAccess.getAllFiles(StaticAccess.flCallBackup);
		restoreItems = new RestoreItems[values.length];
		for (int i = 0; i < values.length; i++) {
			restoreItems[i] = new RestoreItems(StaticAccess.getHumanReadableName(values[i]), false);
		}
		checkedAdapter = new CheckedRestoreListAdapter(getSherlockActivity(), restoreItems);
		listview.setAdapter(checkedAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {

				// Flips both the model flag and the list's checked state so they stay in step;
				// deleteFiles and ProcessDelete read only itemSelected.
				if (restoreItems[position].itemSelected) {
					restoreItems[position].itemSelected = false;
					listview.setItemChecked(position, false);
				} else {
					restoreItems[position].itemSelected = true;
					listview.setItemChecked(position, true);
				}
			}
		});
	}

	/**
	 * Queries the call log, newest first, filtered by chkMap, and writes each row to a new XML
	 * file in the backup folder. customBackup = true skips every use of prProgress and
	 * createBackupXML, which are only set up for a backup started from the dialog.
	 */
	public static void takeBackup(Context context, boolean customBackup) {
		String mSelectionClause = null;
		String strFields[] = { CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
				CallLog.Calls.DATE, CallLog.Calls.DURATION };
		Cursor mCallCursor;
		String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
		
		File newxmlfile = null;
		try {
			// When chkMap marks ALL the query has no filter. Otherwise the selected types are
			// joined with OR: with missed and outgoing selected the clause is "type=3 OR type=2".
			if (!StaticAccess.chkMap.get(CallType.ALL)) {
				int i = 0;
				if (StaticAccess.chkMap.get(CallType.MISSED)) {
					mSelectionClause = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE;
					i++;
				}
				if (StaticAccess.chkMap.get(CallType.INCOMING)) {
					if (i > 0)
						mSelectionClause += " OR " + CallLog.Calls.TYPE
								+ "=" + CallLog.Calls.INCOMING_TYPE;
					else
						mSelectionClause = CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE;
					i++;
				}
				if (StaticAccess.chkMap.get(CallType.OUTGOING)) {
					if (i > 0)
						mSelectionClause += " OR " + CallLog.Calls.TYPE
								+ "=" + CallLog.Calls.OUTGOING_TYPE;
					else
						mSelectionClause = CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE;
				}
				mCallCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, mSelectionClause, null, strOrder);
			} else {
				mCallCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);
			}
			// Moves to the first row so that the do-while below reads it before advancing.
			mCallCursor.moveToFirst();
			if (mCallCursor != null) {
				// With no matching rows no file is created, and the last-backup time is left
				// unchanged.
				if (mCallCursor.getCount() > 0) {
					
					int totalCount = mCallCursor.getCount(); 
					
					int i = 0;
					if (!customBackup) {
						prProgress.setMax(totalCount); 
						prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					}
					Calendar c = Calendar.getInstance();
					// The file name is the current local time to the second; getHumanReadableName
					// and getFileNameFromDate convert between this name and the title shown in the
					// lists.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
					String fileName = df.format(c.getTime()) + ".xml";
					newxmlfile = new File(StaticAccess.flCallBackup.getAbsolutePath(), fileName);
					newxmlfile.getParentFile().mkdirs();
					newxmlfile.createNewFile();
					FileOutputStream fileos = null;
					try {
						fileos = new FileOutputStream(newxmlfile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					XmlSerializer xmlSerializer = Xml.newSerializer();
					xmlSerializer.setOutput(fileos, "UTF-8");
					xmlSerializer.startDocument(null, Boolean.valueOf(true));
					// Layout: a CALLBACKUP root and one CALL element per row, whose children are
					// number, type, date and duration in that order. restoreBackup requires
					// exactly this order.
					xmlSerializer.startTag(null, "CALLBACKUP");
					do {
						// Checked once per row. After a break the document is still closed, and
						// then the file is deleted below.
						if (cancelDialog) {
							break;
						}
						String number = mCallCursor.getString(mCallCursor
								.getColumnIndex(CallLog.Calls.NUMBER));
						String type = mCallCursor.getString(mCallCursor
								.getColumnIndex(CallLog.Calls.TYPE));
						String date = mCallCursor.getString(mCallCursor
								.getColumnIndex(CallLog.Calls.DATE));
						String duration = mCallCursor.getString(mCallCursor
								.getColumnIndex(CallLog.Calls.DURATION));
						xmlSerializer.startTag(null, "CALL");
						xmlSerializer.startTag(null, strFields[0]);
						xmlSerializer.text(number);
						xmlSerializer.endTag(null, strFields[0]);
						xmlSerializer.startTag(null, strFields[1]);
						xmlSerializer.text(type);
						xmlSerializer.endTag(null, strFields[1]);
						xmlSerializer.startTag(null, strFields[2]);
						xmlSerializer.text(date);
						xmlSerializer.endTag(null, strFields[2]);
						xmlSerializer.startTag(null, strFields[3]);
						xmlSerializer.text(duration);
						xmlSerializer.endTag(null, strFields[3]);
						xmlSerializer.endTag(null, "CALL");
						 
						
						i++;
						// Reports progress every 10 rows: with 25 rows, the bar is updated at 10
						// and 20.
						if (i % 10 == 0) {
							if (!customBackup) {
								createBackupXML.doProgress(new Integer[] { i });
							}
						}
					} while (mCallCursor.moveToNext());
					xmlSerializer.endTag(null, "CALLBACKUP");
					xmlSerializer.endDocument();
					xmlSerializer.flush();
					fileos.close();
				}
				// A cancelled backup is deleted, so no partial file appears in the lists and the
				// exists check below does not record a backup time.
				if (cancelDialog) {
					try {
						newxmlfile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mCallCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			 
			// Any failure while writing removes the partly written file.
			try {
				newxmlfile.delete();
			} catch (Exception e2) {
				e.printStackTrace();
			}
		}
		
		// The backup time is recorded only when a file is left on disk, which excludes cancelled
		// and failed runs.
		try {
			if (newxmlfile.exists()) {
				updateLastBackup(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateLastBackup(Context context) {
		SharedPreferences cprefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = cprefs.edit();
		editor.putLong(LAST_BACKUP, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Replaces the four static lists with empty ones, then parses the named file. Each call is
	 * added to the list for its type, and the type count is bumped unless customRestore is set.
	 * Returns incoming, then outgoing, then missed calls combined, or null if the run was
	 * cancelled or any parse step failed.
	 */
	public static ArrayList<CALL> restoreBackup(Context context, String fileName, boolean customRestore) {
		ArrayList<CALL> totalCalls = new ArrayList<CALL>();
		
		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}

		factory.setNamespaceAware(true);

		AllList = new ArrayList<CALL>();
		IncomingList = new ArrayList<CALL>();
		OutgoingList = new ArrayList<CALL>();
		MissedList = new ArrayList<CALL>();
		
		try {
			File newxmlfile = new File(StaticAccess.flCallBackup.getAbsolutePath(), fileName);
			URL url = newxmlfile.toURI().toURL();
			InputStream inputStream = url.openStream();
			xpp.setInput(inputStream, null);

			// Moves to the root element; require throws, and the method returns null, if the root
			// is not CALLBACKUP.
			xpp.nextTag();
			xpp.require(XmlPullParser.START_TAG, null, "CALLBACKUP");
			// Each loop pass handles one CALL element. The loop ends at the first end tag, which
			// must then be the closing root.
			while (xpp.nextTag() == XmlPullParser.START_TAG) {
				if (cancelDialog) return null;
				int count = 0;
				String[] singleCALL = new String[4];
				// Each require enforces the exact element order written by takeBackup; any other
				// order or an extra element fails the whole parse.
				xpp.require(XmlPullParser.START_TAG, null, "CALL");
				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, CallLog.Calls.NUMBER);
				singleCALL[count] = xpp.nextText();
				xpp.require(XmlPullParser.END_TAG, null, CallLog.Calls.NUMBER);
				count++;
				
				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, CallLog.Calls.TYPE);
				singleCALL[count] = xpp.nextText();
				xpp.require(XmlPullParser.END_TAG, null, CallLog.Calls.TYPE);
				count++;

				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, CallLog.Calls.DATE);
				singleCALL[count] = xpp.nextText();
				xpp.require(XmlPullParser.END_TAG, null, CallLog.Calls.DATE);
				count++;
				
				xpp.nextTag();
				xpp.require(XmlPullParser.START_TAG, null, CallLog.Calls.DURATION);
				singleCALL[count] = xpp.nextText();
				xpp.require(XmlPullParser.END_TAG, null, CallLog.Calls.DURATION);
				xpp.nextTag();
				xpp.require(XmlPullParser.END_TAG, null, "CALL");

				// A type value other than outgoing, incoming or missed matches no branch, so that
				// call is counted nowhere and dropped.
				if (Integer.parseInt(singleCALL[1]) == android.provider.CallLog.Calls.OUTGOING_TYPE) {
					if (!customRestore)
						restoreInfoMap.put(CallType.OUTGOING, (restoreInfoMap.get(CallType.OUTGOING) + 1));
					CallsBackup.OutgoingList.add(new CALL(singleCALL));
				}
				if (Integer.parseInt(singleCALL[1]) == android.provider.CallLog.Calls.INCOMING_TYPE) {
					if (!customRestore)
						restoreInfoMap.put(CallType.INCOMING, (restoreInfoMap.get(CallType.INCOMING) + 1));
					CallsBackup.IncomingList.add(new CALL(singleCALL));
				}
				if (Integer.parseInt(singleCALL[1]) == android.provider.CallLog.Calls.MISSED_TYPE) {
					if (!customRestore)
						restoreInfoMap.put(CallType.MISSED, (restoreInfoMap.get(CallType.MISSED) + 1));
					CallsBackup.MissedList.add(new CALL(singleCALL));
				}
			}
			xpp.require(XmlPullParser.END_TAG, null, "CALLBACKUP");
			inputStream.close();
			totalCalls.addAll(CallsBackup.IncomingList);
			totalCalls.addAll(CallsBackup.OutgoingList);
			totalCalls.addAll(CallsBackup.MissedList); 
		} catch (Exception e) {
			e.printStackTrace();
			totalCalls = null;
		}
 
		return totalCalls;
	}

	/**
	 * Builds all rows first and inserts them with a single bulkInsert. Cancelling during the loop
	 * returns before any row is inserted.
	 */
	public static void sendToPhone(Context context, ArrayList<CALL> allCALLS) {
		Uri uri = CallLog.Calls.CONTENT_URI;
		ContentValues[] contentValues = new ContentValues[allCALLS.size()];
		for (int i = 0; i < allCALLS.size(); i++) {
			if (cancelDialog) {
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put(CallLog.Calls.NUMBER, allCALLS.get(i).strFields[0]);
			cv.put(CallLog.Calls.TYPE, allCALLS.get(i).strFields[1]);
			cv.put(CallLog.Calls.DATE, allCALLS.get(i).strFields[2]);
			cv.put(CallLog.Calls.DURATION, allCALLS.get(i).strFields[3]);
			
			contentValues[i] = cv;
		}
		context.getContentResolver().bulkInsert(uri, contentValues);
	}

	/**
	 * The delete progress dialog cannot be dismissed by the user; ProcessDelete dismisses it when
	 * it finishes.
	 */
	public void createDeleteDialog() {
		prDelete = new ProgressDialog(getSherlockActivity(), R.style.DialogTheme);
		prDelete.setTitle("Deleting ...");
		prDelete.setCancelable(false);
		prDelete.setCanceledOnTouchOutside(false);
		prDelete.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	/**
	 * Builds the shared progress dialog. Its Cancel button asks for confirmation; Yes cancels the
	 * running backup or restore task and sets cancelDialog, which the worker loops poll to stop
	 * early.
	 */
	public void createProgressDialog(final DialogType whichType) {
		prProgress = new ProgressDialog(getSherlockActivity(), R.style.DialogTheme);
		if (whichType == DialogType.BACKUP) {
			prProgress.setTitle("Processing Backup ...");
		} else {
			prProgress.setTitle("Processing Restore ...");
		}
		prProgress.setCancelable(false);
		prProgress.setCanceledOnTouchOutside(false);
		prProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getSherlockActivity());
							builder.setTitle("Are you sure?");
							if (whichType == DialogType.BACKUP) {
								builder.setMessage("This will cancel the backup, and no backup will be created.");
							} else {
								builder.setMessage("This will cancel the restore, changes made already will not be reverted.");
							}
							builder.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
										}
									});
							builder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											if (whichType == DialogType.BACKUP) {
												if (createBackupXML != null)
													createBackupXML.cancel(true);
											} else {
												if (processRestore != null)
													processRestore.cancel(true);
											} 
											// Set after the cancel call; the loops stop at their
											// next check of the flag.
											cancelDialog = true;
										}
									});
							builder.create().show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		prProgress.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	/**
	 * Offers the schedule options with the saved index preselected. Picking one builds a new
	 * schedule from the current checkbox states (outgoing, incoming, missed), the interval at the
	 * same index of the schedule_key array and the current time. It then writes the schedule file,
	 * stores the index and creates the alarm.
	 */
	public void chooseScheduleDialog(final Context context) {
		int scheduleDefault = PreferenceManager.getDefaultSharedPreferences(
				context).getInt(SCHEDULE_PREFERENCE, -1);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.set_schedule);
		builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.schedule),
				scheduleDefault, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int item) {
						// R.array.schedule and R.array.schedule_key are read at the same index, so
						// the two arrays must have the same length and order.
						int[] scheduleDays = context.getResources().getIntArray(R.array.schedule_key);
						boolean callLogs[] = { chkOutgoing.isChecked(),
								chkIncoming.isChecked(), chkMissed.isChecked() };
						CustomSchedulerData newSchedule = new CustomSchedulerData();
						newSchedule.callLogs = callLogs;
						newSchedule.backUpSchedule = scheduleDays[item];
						newSchedule.scheduledDate = System.currentTimeMillis();
						singleSchedule = newSchedule;

						try {
							SharedPreferences.Editor editor = cprefs.edit();
							WriteSettings(getSherlockActivity(), singleSchedule, SCHEDULE_FILE);
							editor.putInt(SCHEDULE_PREFERENCE, item);
							editor.commit();
							StaticAccess.createSchedule(scheduleDays[item], context, newSchedule.scheduledDate, StaticAccess.CALLS_SCHEDULE_ALARM, StaticAccess.CALLS_REQUEST_CODE);
							Toast.makeText(context, "Schedule Set.", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateScheduleStatus();
						dialogInterface.dismiss();
						// Closes the schedule dialog as well as the choice list once a schedule is
						// chosen.
						backupDialog.dismiss();
					}
				});
		builder.create().show();
	}

	// ######################################################
	// ASYNC TASKS
	// ######################################################
	private class CreateBackupXML extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... sUrl) {
			takeBackup(getSherlockActivity(), false);
			return null;
		}

		/**
		 * Gives takeBackup, which runs on the worker thread, a way to send progress through
		 * publishProgress.
		 */
		public void doProgress(Integer[] values) {
			publishProgress(values);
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
			Toast.makeText(getSherlockActivity(), "Backup Cancelled.", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createProgressDialog(DialogType.BACKUP);
			// The maximum is not known yet; takeBackup sets it once the cursor's row count is
			// available.
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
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
			Toast.makeText(getSherlockActivity(), "Backup Completed.", Toast.LENGTH_SHORT).show();
			updateLastBackupStatus();
		}
	}

	private class ProcessRestore extends AsyncTask<String, Integer, String> {
		/**
		 * Inserts AllList into the call log. With more than 50 calls it inserts full batches of 50
		 * and then inserts the remainder in a final bulkInsert.
		 */
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				Uri uri = CallLog.Calls.CONTENT_URI;
				
				ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
				int totalSaved = 0;
				int totalCalls = AllList.size();
				
				// Worked example with 120 calls: batches are inserted at count 50 and 100, so
				// totalSaved = 100; the second loop then collects indices 100 to 119, and the
				// final insert adds those 20.
				if (totalCalls > 50) {
					int count = 0;
					for (int i = 0; i < totalCalls; i++) {
						if (cancelDialog)
							return null;
						 
						ContentValues cv = new ContentValues();
						cv.put(CallLog.Calls.NUMBER,
								AllList.get(i).strFields[0]);
						cv.put(CallLog.Calls.TYPE,
								AllList.get(i).strFields[1]);
						cv.put(CallLog.Calls.DATE,
								AllList.get(i).strFields[2]);
						cv.put(CallLog.Calls.DURATION,
								AllList.get(i).strFields[3]);

						contentValues.add(cv);
						count++;
						
						if (i % 5 == 0) 
							publishProgress(i);

						// count equals i + 1 here, so a batch is flushed after every 50th call.
						if (count % 50 == 0) {
							getSherlockActivity().getContentResolver().bulkInsert(
									uri, contentValues
											.toArray(new ContentValues[0]));
							contentValues = new ArrayList<ContentValues>();
							totalSaved = totalSaved + 50;
						}
						
					}
				}

				// Drops any partial batch from the first loop, because the second loop rebuilds
				// those rows starting at totalSaved.
				contentValues = new ArrayList<ContentValues>();
				 
				if (totalSaved < totalCalls) {
					for (int i = totalSaved; i < totalCalls; i++) {
						
						if (cancelDialog)
							return null;
						 
						// With 10 or fewer calls every row is reported; with more, only every
						// fifth index is.
						if (totalCalls > 10) {
							if (i % 5 == 0) {
								publishProgress(i);
							}
						} else {
							publishProgress(i);
						}
						
						ContentValues cv = new ContentValues();
						cv.put(CallLog.Calls.NUMBER,
								AllList.get(i).strFields[0]);
						cv.put(CallLog.Calls.TYPE,
								AllList.get(i).strFields[1]);
						cv.put(CallLog.Calls.DATE,
								AllList.get(i).strFields[2]);
						cv.put(CallLog.Calls.DURATION,
								AllList.get(i).strFields[3]);
						contentValues.add(cv);

					}
				}

				// Sets the bar to its maximum before the last insert, since the loops report only
				// some indices.
				publishProgress(totalCalls);
				getSherlockActivity().getContentResolver().bulkInsert(uri,
						contentValues.toArray(new ContentValues[0]));
			} catch (Exception e) {
				e.printStackTrace();
				// "0" tells onPostExecute to report failure; null means success.
				return "0";
			}
			return null;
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
		protected void onPreExecute() {
			super.onPreExecute();
			// Closes the restore dialog before the progress dialog appears. The maximum is
			// AllList's size, which the published indices count toward.
			if (restoreDialog != null && restoreDialog.isShowing()) {
				restoreDialog.dismiss();
			}
			createProgressDialog(DialogType.RESTORE);
			prProgress.setMax(AllList.size());
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			prProgress.dismiss();
			Toast.makeText(getSherlockActivity(), "0".equals(result) ? "Restore Failed." : "Restore Completed.", Toast.LENGTH_SHORT).show();
		}
	}

	private class ProcessDelete extends AsyncTask<String, Integer, String> {
		/**
		 * Deletes every backup file marked in restoreItems, then refreshes the last-backup
		 * display.
		 */
		@Override
		protected String doInBackground(String... sUrl) {
			for (int i = 0; i < restoreItems.length; i++) {
				if (restoreItems[i].itemSelected) {
				
					// The displayed title is converted back to its file name to locate the file in
					// the backup folder.
					File toDelete = new File(
							StaticAccess.flCallBackup,
							StaticAccess
									.getFileNameFromDate(restoreItems[i].title));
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
			viewDialog.dismiss();
			prDelete.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			prDelete.dismiss();
			Toast.makeText(getSherlockActivity(), "Delete Completed.", Toast.LENGTH_SHORT).show();
			// Refreshes the display because deleting the last file switches it to the no-backup
			// state.
			updateLastBackupStatus();
		}
	}
	
	private class ProcessRestoreXML extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... xmlFile) {
			// The returned list is not used; the click handler reads the static per-type lists
			// that restoreBackup filled.
			restoreBackup(getSherlockActivity(), xmlFile[0], false);
			return null;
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			restoreProgress.setVisibility(View.GONE);
			mainListView.setVisibility(View.VISIBLE); 
			linChoices.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE); 
			// afterFileSelect is looked up only here, when the second stage of the dialog is first
			// needed.
			afterFileSelect = (LinearLayout)restoreDialog.findViewById(R.id.afterFileSelect); 
			beforeFileSelect.setVisibility(View.GONE); 
			afterFileSelect.setVisibility(View.VISIBLE); 
			txtChkID.setText(getSherlockActivity().getResources().getString(R.string._choose_what_to_restore_));
			
			
			// The restore buttons are bound only at this point, so they appear after a file has
			// been parsed. Below ICS the same button swap applies as in the other dialogs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				btDialogRestore = (TextView) restoreDialog
						.findViewById(R.id.btDialogRestore);
				btDialogRestoreCancel = (TextView) restoreDialog
						.findViewById(R.id.dialogRestoreCancel);
			} else {
				btDialogRestore = (TextView) restoreDialog
						.findViewById(R.id.dialogRestoreCancel);
				btDialogRestore.setText(R.string.restore);
				btDialogRestore
						.setBackgroundResource(R.drawable.dialog_btn_selector_right);
				btDialogRestoreCancel = (TextView) restoreDialog
						.findViewById(R.id.btDialogRestore);
				btDialogRestoreCancel.setText(R.string.cancel);
				btDialogRestoreCancel
						.setBackgroundResource(R.drawable.dialog_btn_selector_left);
			}

			btDialogRestore.setOnClickListener(commonClickListener);
			btDialogRestoreCancel.setOnClickListener(commonClickListener);

			// Each label shows how many calls of that type the file holds, for example "Incoming
			// Calls (12)".
			chkIncoming
					.setText("Incoming Calls ("
							+ restoreInfoMap.get(CallType.INCOMING)
							+ ")");
			chkOutgoing
					.setText("Outgoing Calls ("
							+ restoreInfoMap.get(CallType.OUTGOING)
							+ ")");
			chkMissed.setText("Missed Calls ("
					+ restoreInfoMap.get(CallType.MISSED)
					+ ")");
		}
	}
	
	/**
	 * Serializes data into the private app file of that name, replacing its contents. Exceptions
	 * while writing are caught and not reported.
	 */
	public static void WriteSettings(Context context, Object data, String filename) {
		FileOutputStream fOut = null;
		ObjectOutputStream oos = null;
		try {
			fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fOut);
			oos.writeObject(data);
			oos.flush();
		} catch (Exception e) {
		} finally {
			try {
				oos.close();
				fOut.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes a default CustomSchedulerData if the file is missing, then deserializes it. Any read
	 * or cast failure returns null, which onCreateView replaces with a default schedule.
	 */
	public static CustomSchedulerData ReadSettings(Context context,String filename) {
		File tempFile = context.getFileStreamPath(filename);
		if (!tempFile.exists()) {
			WriteSettings(context, new CustomSchedulerData(), filename);
		}
		CustomSchedulerData data = null;
		FileInputStream fIn = null;
		ObjectInputStream ois = null;
		try {
			fIn = context.openFileInput(filename);
			ois = new ObjectInputStream(fIn);
			data = (CustomSchedulerData) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fIn.close();
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
