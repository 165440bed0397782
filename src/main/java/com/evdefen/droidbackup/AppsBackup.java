/*
 * Backs up installed non-system apps by copying their APK files into a backup folder, lists those
 * copies for restore or deletion, and saves a recurring backup schedule. Each of the four screen
 * buttons opens a dialog whose app list is loaded by an AsyncTask. The backup and schedule dialogs
 * share the installed-app list allApps, while restore and delete each read the folder's APKs into
 * their own list. The dialog, list view and adapter fields are reassigned by each dialog, so they
 * refer to whichever was opened most recently, and one click listener routes every button by
 * identity. The schedule is kept as a chosen option index in default preferences plus a serialized
 * CustomSchedulerData file in private storage.
 */
package com.evdefen.droidbackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsBackup extends SherlockFragment {

	LinearLayout btBackup, btRestore, btDeleteBackups, btScheduleBackup,
			linLastBackupTime, linNoPreviousBackup;
	RelativeLayout btBackupSelectAll, btRestoreSelectAll, btDeleteSelectAll,
			btScheduleSelectAll;
	CheckBox chkBackupSelectAll, chkRestoreSelectAll, chkDeleteSelectAll,
			chkScheduleSelectAll;
	TextView btDialogBackup, btDialogBackupCancel;
	TextView btDialogRestore, btDialogRestoreCancel, btDialogDelete,
			btDialogDeleteCancel, btDialogSchedule, btDialogScheduleCancel;
	LinearLayout linRestoreSelectAll, linDeleteSelectAll, linBackupSelectAll,
			linScheduleSelectAll;
	ListView listview;
	Dialog appDialog;
	/**
	 * allApps feeds the backup and schedule dialogs, while restoreAllApps and deleteAllApps hold
	 * items built from the files in the backup folder. Each item's itemSelected flag is the
	 * selection state that the dialogs, the select-all buttons and the background tasks all read.
	 */
	ArrayList<AppItem> allApps, restoreAllApps, deleteAllApps;
	public static ArrayList<AppItem> appItems;
	public static List<ResolveInfo> pkgAppsList;
	/**
	 * Set by the Yes button of the progress dialog's cancel confirmation and by
	 * CreateBackup.onCancelled. The backup loop polls it between apps, and it is reset to false
	 * just before each new backup task starts.
	 */
	public static boolean cancelDialog = false;
	private TextView lastBackupDays, lastBackupHours, lastBackupMinutes;

	/**
	 * Each of these is rebuilt by its create method every time a task starts, so a reference is
	 * only good until the next task replaces it.
	 */
	public static ProgressDialog prInitialize, prProgress, prDelete;
	public AppsListAdapter adapter;
	/**
	 * Held statically so that the progress dialog's cancel confirmation can reach the running
	 * backup task and call cancel on it.
	 */
	public static CreateBackup createBackup;
	SharedPreferences cprefs;
	/**
	 * The saved schedule, whose appItems list holds package names used to preselect rows in the
	 * backup and schedule lists. It is null when ReadSettings could not deserialize the file.
	 */
	CustomSchedulerData singleSchedule;
	View schedule_indicator;

	/**
	 * Preference holding the index of the chosen schedule option, or -1 when no schedule is
	 * active; every schedule check in this class compares it with -1.
	 */
	final static String SCHEDULE_PREFERENCE = "APPS_SCHEDULE_PREFERENCE";
	final static String SCHEDULE_FILE = "APPS_SCHEDULE_FILE";
	/**
	 * Epoch milliseconds of the last backup that finished without an exception; 0 means no time
	 * was ever recorded.
	 */
	final static String LAST_BACKUP = "APPS_LAST_BACKUP";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_appsbackup,
				container, false);
		cprefs = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity());

		btBackup = (LinearLayout) rootView.findViewById(R.id.btn_backup);
		btBackup.setOnClickListener(commonClickListener);

		btDeleteBackups = (LinearLayout) rootView.findViewById(R.id.btn_delete);
		btDeleteBackups.setOnClickListener(commonClickListener);

		btRestore = (LinearLayout) rootView.findViewById(R.id.btn_restore);
		btRestore.setOnClickListener(commonClickListener);

		btScheduleBackup = (LinearLayout) rootView
				.findViewById(R.id.btn_schedule);
		btScheduleBackup.setOnClickListener(commonClickListener);

		btScheduleBackup.setOnLongClickListener(commonLongClickListener);

		linLastBackupTime = (LinearLayout) rootView
				.findViewById(R.id.lin_last_backup);
		linNoPreviousBackup = (LinearLayout) rootView
				.findViewById(R.id.lin_no_last_backup);

		lastBackupDays = (TextView) rootView.findViewById(R.id.lastBackupDays);
		lastBackupHours = (TextView) rootView
				.findViewById(R.id.lastBackupHours);
		lastBackupMinutes = (TextView) rootView
				.findViewById(R.id.lastBackupMinutes);
		schedule_indicator = rootView.findViewById(R.id.schedule_indicator);

		// The indicator depends only on the stored index, so it can be set before the schedule
		// data is loaded.
		updateScheduleStatus();
		try {
			// The schedule file is read only while a schedule is active. Otherwise a fresh empty
			// schedule is used, so the backup list starts with nothing preselected.
			if (cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1) {
				singleSchedule = ReadSettings(
						getSherlockActivity(), SCHEDULE_FILE);
			} else {
				singleSchedule = new CustomSchedulerData();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return rootView;
	}

	/**
	 * Shows the time since the last backup only when the backup folder exists, holds at least one
	 * entry and a time is stored. A missing or empty folder shows the no-backup panel instead.
	 * When the folder has entries but no time is stored, neither panel's visibility is changed.
	 */
	public void updateLastBackupStatus() {
		long lastBackupTime = cprefs.getLong(LAST_BACKUP, 0);
		if (StaticAccess.flAppsBackup != null
				&& StaticAccess.flAppsBackup.exists()
				&& StaticAccess.flAppsBackup.list().length > 0) {
			if (lastBackupTime != 0) {
				linNoPreviousBackup.setVisibility(View.GONE);
				linLastBackupTime.setVisibility(View.VISIBLE);
				// The absolute value keeps the span positive even if the device clock is now
				// earlier than the stored time.
				long diff = Math.abs(System.currentTimeMillis()
						- lastBackupTime);
				int daysDivisor = 1000 * 60 * 60 * 24;
				int hoursDivisor = 1000 * 60 * 60;
				int minutesDivisor = 1000 * 60;

				// Worked example: a span of 90,061,000 ms gives days = 1 and a day remainder of
				// 3,661,000. Minutes take 3,661,000 % 3,600,000 = 61,000, then divided by 60,000
				// give 1, and hours take 3,661,000 / 3,600,000 = 1, so the panel shows 01, 01, 01.
				int days = (int) (diff / daysDivisor);
				int hours = (int) (diff % daysDivisor);
				// Minutes are taken from the still-unscaled day remainder, which is why hours is
				// divided only after this remainder has been computed.
				int minutes = hours % hoursDivisor;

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
		// Refreshing on every resume keeps the elapsed time and the no-backup panel current after
		// time passes or backups are deleted elsewhere.
		updateLastBackupStatus();
	}

	/**
	 * Switches the indicator background between on and off drawables according to the stored
	 * schedule index.
	 */
	public void updateScheduleStatus() {
		if (cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1) {
			schedule_indicator
					.setBackgroundResource(R.drawable.custom_sch_on);
		} else {
			schedule_indicator
					.setBackgroundResource(R.drawable.custom_sch_off);
		}
	}

	/**
	 * Builds one AppItem per installed package, with label, package name, version, icon, APK path
	 * and APK size. System packages are skipped unless getSysPackages is true. Loading labels and
	 * icons for every package makes this slow, which is why callers run it on a background thread.
	 */
	public static ArrayList<AppItem> getInstalledApps(Context context,
			boolean getSysPackages) {
		ArrayList<AppItem> res = new ArrayList<AppItem>();
		List<PackageInfo> packs = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			// Skip system apps unless they were asked for
			if ((!getSysPackages) && ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
				continue;
			}
			AppItem appItem = new AppItem();
			String appFile = appInfo.sourceDir;
			File appDir = new File(appFile);
			appItem.appName = appInfo.loadLabel(context.getPackageManager())
					.toString();
			appItem.appPackage = p.packageName;
			appItem.appVersion = p.versionName;
			appItem.appIcon = appInfo.loadIcon(context.getPackageManager());
			appItem.filePath = appDir.getAbsolutePath();
			// The size is read through the file channel. If opening the APK throws, the item is
			// still added and apkSize keeps its default.
			try {
				FileInputStream apkIn = new FileInputStream(appDir);
				appItem.apkSize = apkIn.getChannel().size();
				apkIn.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			res.add(appItem);

		}
		// Results are returned alphabetically by label, ignoring case.
		return sortAppsList(res);
	}

	/**
	 * Sorts the given list in place by app name, ignoring case, and returns that same list. An
	 * exception thrown by the comparison, such as from an item whose name was never set, is
	 * swallowed and the list is returned without further sorting.
	 */
	public static ArrayList<AppItem> sortAppsList(ArrayList<AppItem> res) {
		try {
			Collections.sort(res, new Comparator<AppItem>() {
				@Override
				public int compare(AppItem o1, AppItem o2) {
					return o1.appName.compareToIgnoreCase(o2.appName);
				}
			});
		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * Records the current time as the last backup. commit writes synchronously, so an
	 * updateLastBackupStatus call made right after it sees the new value.
	 */
	public static void updateLastBackup(Context context) {
		SharedPreferences cprefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = cprefs.edit();
		editor.putLong(LAST_BACKUP, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Copies the APK at filePath into the backup folder as the package name plus .apk, so a later
	 * backup of the same package overwrites the earlier copy. Exceptions are printed and the app
	 * is skipped without telling the caller.
	 */
	public static void saveApkFile(String filePath, String appPackage) {
		File file = new File(filePath);
		File appFile = new File(StaticAccess.flAppsBackup.getAbsolutePath(),
				appPackage + ".apk");
		try {
			// mkdirs creates the backup folder on the first backup and does nothing when it
			// already exists.
			appFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(
					appFile.getAbsolutePath());
			FileInputStream in = new FileInputStream(file.getAbsolutePath());
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at end of file, and the copy proceeds in chunks of up to 8 KB.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks every item in gotApps as selected, ticks the given checkbox and refreshes the adapter.
	 * The adapter field belongs to the most recently loaded list, which matches gotApps only while
	 * its dialog is the open one.
	 */
	public void selectAllApps(ArrayList<AppItem> gotApps, CheckBox chkTextView) {
		try {
			chkTextView.setChecked(true);
			for (int i = 0; i < gotApps.size(); i++) {
				gotApps.get(i).itemSelected = true;
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of selectAllApps: clears every flag in gotApps and unticks the checkbox.
	 */
	public void deSelectAllApps(ArrayList<AppItem> gotApps,
			CheckBox chkTextView) {
		try {
			chkTextView.setChecked(false);
			for (int i = 0; i < gotApps.size(); i++) {
				gotApps.get(i).itemSelected = false;
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the schedule dialog over the same installed-app list as backup, then starts
	 * InitializeBackupList, which shows the dialog once the list has loaded.
	 */
	public void createScheduleDialog(Context context) {
		appDialog = new Dialog(context, R.style.DialogTheme);
		appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appDialog.setContentView(R.layout.dialog_appsschedule);
		appDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		appDialog.setCancelable(true);
		listview = (ListView) appDialog.findViewById(R.id.list);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btDialogSchedule = (TextView) appDialog
					.findViewById(R.id.btDialogSchedule);
			btDialogScheduleCancel = (TextView) appDialog
					.findViewById(R.id.btDialogScheduleCancel);
		} else {
			// Older platforms put the confirm button on the right, so the two
			// buttons swap roles
			btDialogSchedule = (TextView) appDialog
					.findViewById(R.id.btDialogScheduleCancel);
			btDialogSchedule.setText(R.string.schedule);
			btDialogSchedule
					.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogScheduleCancel = (TextView) appDialog
					.findViewById(R.id.btDialogSchedule);
			btDialogScheduleCancel.setText(R.string.cancel);
			btDialogScheduleCancel
					.setBackgroundResource(R.drawable.dialog_btn_selector_left);

		}
		chkScheduleSelectAll = (CheckBox) appDialog
				.findViewById(R.id.chkScheduleSelectAll);
		btScheduleSelectAll = (RelativeLayout) appDialog
				.findViewById(R.id.btScheduleSelectAll);
		linScheduleSelectAll = (LinearLayout) appDialog
				.findViewById(R.id.linScheduleSelectAll);

		btDialogScheduleCancel.setOnClickListener(commonClickListener);
		btDialogSchedule.setOnClickListener(commonClickListener);
		btScheduleSelectAll.setOnClickListener(commonClickListener);

		InitializeBackupList initAppList = new InitializeBackupList();
		// Mode "2" tells InitializeBackupList to show the schedule warning after the dialog
		// appears.
		initAppList.execute("2");

		// Tapping a row toggles its flag. Unselecting any row clears the select-all box, but
		// selecting every row one by one does not tick it.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				if (allApps.get(position).itemSelected) {
					allApps.get(position).itemSelected = false;
					listview.setItemChecked(position, false);
					chkScheduleSelectAll.setChecked(false);
				} else {
					allApps.get(position).itemSelected = true;
					listview.setItemChecked(position, true);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds the backup selection dialog and loads installed apps in mode "1", which shows the
	 * dialog without the schedule warning.
	 */
	public void createBackupDialog(Context context) {
		appDialog = new Dialog(context, R.style.DialogTheme);
		appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appDialog.setContentView(R.layout.dialog_appsbackup);
		appDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		appDialog.setCancelable(true);
		listview = (ListView) appDialog.findViewById(R.id.list);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btDialogBackup = (TextView) appDialog
					.findViewById(R.id.btDialogBackup);
			btDialogBackupCancel = (TextView) appDialog
					.findViewById(R.id.dialogBackupCancel);
		} else {
			// Older platforms put the confirm button on the right, so the two
			// buttons swap roles
			btDialogBackup = (TextView) appDialog
					.findViewById(R.id.dialogBackupCancel);
			btDialogBackup.setText(R.string.backup);
			btDialogBackup
					.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogBackupCancel = (TextView) appDialog
					.findViewById(R.id.btDialogBackup);
			btDialogBackupCancel.setText(R.string.cancel);
			btDialogBackupCancel
					.setBackgroundResource(R.drawable.dialog_btn_selector_left);

		}

		chkBackupSelectAll = (CheckBox) appDialog
				.findViewById(R.id.chkBackupSelectAll);
		btBackupSelectAll = (RelativeLayout) appDialog
				.findViewById(R.id.btBackupSelectAll);
		linBackupSelectAll = (LinearLayout) appDialog
				.findViewById(R.id.linBackupSelectAll);

		btDialogBackupCancel.setOnClickListener(commonClickListener);
		btDialogBackup.setOnClickListener(commonClickListener);
		btBackupSelectAll.setOnClickListener(commonClickListener);

		InitializeBackupList initAppList = new InitializeBackupList();
		initAppList.execute("1");

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				if (allApps.get(position).itemSelected) {
					allApps.get(position).itemSelected = false;
					listview.setItemChecked(position, false);
					chkBackupSelectAll.setChecked(false);
				} else {
					allApps.get(position).itemSelected = true;
					listview.setItemChecked(position, true);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Creates a non-cancelable progress dialog that covers the screen while a list loads; each
	 * list task shows it before loading and dismisses it afterwards.
	 */
	public void createInitDialog() {
		prInitialize = new ProgressDialog(getSherlockActivity(),
				R.style.DialogTheme);
		prInitialize.setTitle("Initializing ...");
		prInitialize.setCancelable(false);
		prInitialize.setCanceledOnTouchOutside(false);
		prInitialize.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

	}

	/**
	 * Progress dialog used by ProcessDelete; the overload taking a Context builds the delete
	 * selection dialog instead.
	 */
	public void createDeleteDialog() {
		prDelete = new ProgressDialog(getSherlockActivity(),
				R.style.DialogTheme);
		prDelete.setTitle("Deleting ...");
		prDelete.setCancelable(false);
		prDelete.setCanceledOnTouchOutside(false);
		prDelete.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Builds the restore dialog over the APKs found in the backup folder. The empty view is shown
	 * by the list when no files were found.
	 */
	public void createRestoreDialog(Context context) {
		appDialog = new Dialog(context, R.style.DialogTheme);
		appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appDialog.setContentView(R.layout.dialog_appsrestore);
		appDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		appDialog.setCancelable(true);

		listview = (ListView) appDialog.findViewById(R.id.list);
		listview.setEmptyView(appDialog.findViewById(R.id.txtEmptyView));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btDialogRestore = (TextView) appDialog
					.findViewById(R.id.btDialogRestore);
			btDialogRestoreCancel = (TextView) appDialog
					.findViewById(R.id.dialogRestoreCancel);
		} else {
			// Older platforms put the confirm button on the right, so the two
			// buttons swap roles
			btDialogRestore = (TextView) appDialog
					.findViewById(R.id.dialogRestoreCancel);
			btDialogRestore.setText(R.string.restore);
			btDialogRestore
					.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogRestoreCancel = (TextView) appDialog
					.findViewById(R.id.btDialogRestore);
			btDialogRestoreCancel.setText(R.string.cancel);
			btDialogRestoreCancel
					.setBackgroundResource(R.drawable.dialog_btn_selector_left);

		}

		chkRestoreSelectAll = (CheckBox) appDialog
				.findViewById(R.id.chkRestoreSelectAll);
		btRestoreSelectAll = (RelativeLayout) appDialog
				.findViewById(R.id.btRestoreSelectAll);
		linRestoreSelectAll = (LinearLayout) appDialog
				.findViewById(R.id.linRestoreSelectAll);

		btDialogRestoreCancel.setOnClickListener(commonClickListener);
		btDialogRestore.setOnClickListener(commonClickListener);
		btRestoreSelectAll.setOnClickListener(commonClickListener);

		InitializeRestoreList initRestoreList = new InitializeRestoreList();
		initRestoreList.execute("1");

		// Same toggle rule as the other dialogs, applied to restoreAllApps, whose positions match
		// the adapter set by InitializeRestoreList.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				if (restoreAllApps.get(position).itemSelected) {
					restoreAllApps.get(position).itemSelected = false;
					listview.setItemChecked(position, false);
					chkRestoreSelectAll.setChecked(false);
				} else {
					restoreAllApps.get(position).itemSelected = true;
					listview.setItemChecked(position, true);
				}

				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds the horizontal progress dialog for a backup or restore. Its Cancel button opens a
	 * yes/no confirmation rather than stopping work directly.
	 */
	public void createProgressDialog(final DialogType whichType) {
		prProgress = new ProgressDialog(getSherlockActivity(),
				R.style.DialogTheme);
		if (whichType == DialogType.BACKUP) {
			prProgress.setTitle("Processing Backup ...");
		} else {
			prProgress.setTitle("Processing Restore ...");
		}
		prProgress.setCancelable(false);
		prProgress.setCanceledOnTouchOutside(false);
		prProgress.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new AlertDialog.OnClickListener() {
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
												DialogInterface dialog,
												int which) {

										}
									});
							builder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only a backup has a task reachable from here, so for
											// a restore the Yes button just sets the flag.
											if (whichType == DialogType.BACKUP) {
												if (createBackup != null) {
													createBackup.cancel(true);
												}
											}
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
				new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Builds the delete dialog over the backup folder's files, with the same list loading and
	 * toggle pattern as restore.
	 */
	public void createDeleteDialog(Context context) {
		appDialog = new Dialog(context, R.style.DialogTheme);
		appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appDialog.setContentView(R.layout.dialog_appsdelete);
		appDialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		appDialog.setCancelable(true);

		listview = (ListView) appDialog.findViewById(R.id.list);
		listview.setEmptyView(appDialog.findViewById(R.id.txtEmptyView));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btDialogDelete = (TextView) appDialog
					.findViewById(R.id.btDialogDelete);
			btDialogDeleteCancel = (TextView) appDialog
					.findViewById(R.id.dialogDeleteCancel);
		} else {
			// Older platforms put the confirm button on the right, so the two
			// buttons swap roles
			btDialogDelete = (TextView) appDialog
					.findViewById(R.id.dialogDeleteCancel);
			btDialogDelete.setText(R.string.delete);
			btDialogDelete
					.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogDeleteCancel = (TextView) appDialog
					.findViewById(R.id.btDialogDelete);
			btDialogDeleteCancel.setText(R.string.cancel);
			btDialogDeleteCancel
					.setBackgroundResource(R.drawable.dialog_btn_selector_left);

		}

		chkDeleteSelectAll = (CheckBox) appDialog
				.findViewById(R.id.chkDeleteSelectAll);
		btDeleteSelectAll = (RelativeLayout) appDialog
				.findViewById(R.id.btDeleteSelectAll);
		linDeleteSelectAll = (LinearLayout) appDialog
				.findViewById(R.id.linDeleteSelectAll);

		btDialogDeleteCancel.setOnClickListener(commonClickListener);
		btDialogDelete.setOnClickListener(commonClickListener);
		btDeleteSelectAll.setOnClickListener(commonClickListener);

		InitializeDeleteList initAppList = new InitializeDeleteList();
		initAppList.execute("1");

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				if (deleteAllApps.get(position).itemSelected) {
					deleteAllApps.get(position).itemSelected = false;
					listview.setItemChecked(position, false);
					chkDeleteSelectAll.setChecked(false);
				} else {
					deleteAllApps.get(position).itemSelected = true;
					listview.setItemChecked(position, true);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Loads the installed, non-system apps on a background thread for the backup and schedule
	 * dialogs, preselecting scheduled packages, then builds the adapter and shows the dialog on
	 * the UI thread. The string passed to execute selects the mode and is handed to onPostExecute.
	 */
	private class InitializeBackupList extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... mode) {
			allApps = getInstalledApps(getSherlockActivity(), false);
			// Preselect the apps of an active schedule whose file could be read
			if (cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1 && singleSchedule != null
					&& singleSchedule.appItems.size() > 0) {
				// Rows are matched by package name against the saved list, so an app that has been
				// uninstalled since the schedule was saved simply has no row.
				for (int i = 0; i < allApps.size(); i++) {
					if (singleSchedule.appItems
							.contains(allApps.get(i).appPackage)) {
						allApps.get(i).itemSelected = true;
					}
				}
			}
			return mode[0];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createInitDialog();
			prInitialize.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The adapter is created only after the list exists, and appDialog is shown last so
			// the user never sees an empty list.
			prInitialize.dismiss();
			adapter = new AppsListAdapter(getSherlockActivity(), allApps);
			listview.setAdapter(adapter);
			appDialog.show();
			if (result.equals("2")) {
				StaticAccess.showScheduleWarning(getSherlockActivity());
			}
		}
	}

	public enum DialogType {
		BACKUP, RESTORE
	};

	/**
	 * Copies each selected app's APK into the backup folder while driving the horizontal progress
	 * dialog. Cancellation is checked between apps, so the copy in progress always finishes first.
	 */
	private class CreateBackup extends AsyncTask<String, Integer, String> {
		/**
		 * Number of selected apps, counted once before copying and used as the progress maximum.
		 */
		int total;

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				for (int i = 0; i < allApps.size(); i++) {
					if (allApps.get(i).itemSelected) {
						total++;
					}
				}
				// Passing 0 first makes doProgress set the maximum to total before any progress is
				// shown.
				doProgress(new Integer[] { 0 });
				int i, done = 0;
				for (i = 0; i < allApps.size(); i++) {
					if (cancelDialog) {
						cancel(true);
						break;
					}
					// Progress is published before each row is handled, so the bar shows the
					// number of apps already copied. For example, with 3 of 10 apps selected the
					// maximum is 3 and the bar advances only after each selected copy.
					doProgress(new Integer[] { done });
					if (allApps.get(i).itemSelected) {
						saveApkFile(allApps.get(i).filePath,
								allApps.get(i).appPackage);
						done++;
					}
				}
				// Also returned after a cancel break. Once cancel(true) has been called, AsyncTask
				// runs onCancelled instead of onPostExecute, so the last backup time is not
				// updated.
				return "1";
			} catch (Exception e) {
				// An exception yields "0": no last backup time is recorded, but onPostExecute
				// still shows the completion toast.
				return "0";
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createProgressDialog(DialogType.BACKUP);
			prProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prProgress.show();
			// The selection dialog is closed only after the progress dialog is visible.
			appDialog.dismiss();
		}

		/**
		 * Runs on the background thread; it sets the maximum when given 0 and forwards every value
		 * through publishProgress to onProgressUpdate on the UI thread.
		 */
		public void doProgress(Integer[] values) {
			if (values[0] == 0) {
				prProgress.setMax(total);
			}
			publishProgress(values);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			prProgress.setProgress(values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The flag is set here as well, so it is true after any cancellation path, until the
			// next backup clears it.
			cancelDialog = true;
			try {
				prProgress.dismiss();
				appDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(getSherlockActivity(), "Backup Cancelled.",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The time is stored only for result "1", and updateLastBackupStatus then reads it and
			// the folder contents.
			if (result.equals("1")) {
				updateLastBackup(getSherlockActivity());
			}
			prProgress.dismiss();
			Toast.makeText(getSherlockActivity(), "Backup Completed.",
					Toast.LENGTH_SHORT).show();
			updateLastBackupStatus();
		}
	}

	/**
	 * Reads every file in the backup folder into restoreAllApps on a background thread and sorts
	 * it by name, then shows the restore dialog.
	 */
	private class InitializeRestoreList extends
			AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... sUrl) {
			restoreAllApps = getAllApkFiles(getSherlockActivity());
			restoreAllApps = sortAppsList(restoreAllApps);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createInitDialog();
			prInitialize.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			prInitialize.dismiss();
			adapter = new AppsListAdapter(getSherlockActivity(),
					restoreAllApps);
			listview.setAdapter(adapter);
			// With nothing to restore, the select-all row is hidden and only the empty view
			// remains.
			if (restoreAllApps != null) {
				if (restoreAllApps.size() <= 0) {
					linRestoreSelectAll.setVisibility(View.GONE);
				}
			}
			appDialog.show();

		}
	}

	/**
	 * Same as InitializeRestoreList but fills deleteAllApps and hides the delete select-all row
	 * when the folder is empty.
	 */
	private class InitializeDeleteList extends
			AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... sUrl) {
			deleteAllApps = getAllApkFiles(getSherlockActivity());
			deleteAllApps = sortAppsList(deleteAllApps);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createInitDialog();
			prInitialize.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			prInitialize.dismiss();
			adapter = new AppsListAdapter(getSherlockActivity(), deleteAllApps);
			listview.setAdapter(adapter);
			if (deleteAllApps != null) {
				if (deleteAllApps.size() <= 0) {
					linDeleteSelectAll.setVisibility(View.GONE);
				}
			}
			appDialog.show();
		}
	}

	/**
	 * One listener serves the screen buttons and every dialog button, comparing the clicked view
	 * by identity with the fields each dialog set when it was built.
	 */
	View.OnClickListener commonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All four cancel buttons share one action, since appDialog is always the open
			// selection dialog.
			if (v == btDialogBackupCancel || v == btDialogRestoreCancel
					|| v == btDialogDeleteCancel || v == btDialogScheduleCancel) {
				appDialog.dismiss();
			} else if (v == btBackup) {
				createBackupDialog(getSherlockActivity());
			} else if (v == btRestore) {
				createRestoreDialog(getSherlockActivity());
			} else if (v == btDialogBackup) {
				// Backup starts only when the list is loaded, non-empty and has at least one
				// selected app; otherwise a toast explains why nothing happened.
				if (allApps != null && allApps.size() > 0) {
					boolean someSelected = false;
					for (int i = 0; i < allApps.size(); i++) {
						if (allApps.get(i).itemSelected) {
							someSelected = true;
							break;
						}
					}
					if (someSelected) {
						// Clearing the flag first is needed, because a true value left by an
						// earlier cancel would stop the new backup at its first row.
						cancelDialog = false;
						createBackup = new CreateBackup();
						createBackup.execute("1");
					} else {
						Toast.makeText(getSherlockActivity(),
								"Select apps to backup.", Toast.LENGTH_SHORT)
								.show();
					}

				} else {
					Toast.makeText(getSherlockActivity(), "No Apps to Backup",
							Toast.LENGTH_SHORT).show();
				}
			} else if (v == btDialogRestore) {
				if (restoreAllApps != null && restoreAllApps.size() > 0) {
					// Installer screens for the selected files are launched first, then the
					// restore dialog is closed.
					restoreSelectedApps();
					appDialog.dismiss();
				} else {
					Toast.makeText(getSherlockActivity(), "No Apps to Restore",
							Toast.LENGTH_SHORT).show();
				}
			} else if (v == btDialogSchedule) {
				chooseScheduleDialog(getSherlockActivity());
			} else if (v == btDeleteBackups) {
				createDeleteDialog(getSherlockActivity());
			} else if (v == btScheduleBackup) {
				createScheduleDialog(getSherlockActivity());
			} else if (v == btDialogDelete) {
				deleteFiles();
			} else if (v == btBackupSelectAll) {
				// The checkbox state decides the direction: a ticked box clears every selection,
				// an unticked one selects all.
				if (chkBackupSelectAll.isChecked()) {
					deSelectAllApps(allApps, chkBackupSelectAll);
				} else {
					selectAllApps(allApps, chkBackupSelectAll);
				}
			} else if (v == btRestoreSelectAll) {
				if (chkRestoreSelectAll.isChecked()) {
					deSelectAllApps(restoreAllApps, chkRestoreSelectAll);
				} else {
					selectAllApps(restoreAllApps, chkRestoreSelectAll);
				}
			} else if (v == btDeleteSelectAll) {
				if (chkDeleteSelectAll.isChecked()) {
					deSelectAllApps(deleteAllApps, chkDeleteSelectAll);
				} else {
					selectAllApps(deleteAllApps, chkDeleteSelectAll);
				}
			} else if (v == btScheduleSelectAll) {
				// The schedule dialog lists the same allApps items as the backup dialog, so their
				// selections are shared.
				if (chkScheduleSelectAll.isChecked()) {
					deSelectAllApps(allApps, chkScheduleSelectAll);
				} else {
					selectAllApps(allApps, chkScheduleSelectAll);
				}
			}
		}
	};

	/**
	 * A long press on the schedule button stops an active schedule; with no schedule active it
	 * only shows a hint toast.
	 */
	View.OnLongClickListener commonLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			// A long press on the schedule button cancels an active schedule
			if (v == btScheduleBackup) {
				if (cprefs.getInt(SCHEDULE_PREFERENCE, -1) != -1) {
					SharedPreferences.Editor editor = cprefs.edit();
					// Writing -1 marks the schedule inactive, turning the indicator off and
					// stopping preselection in later backup lists.
					editor.putInt(SCHEDULE_PREFERENCE, -1);
					editor.commit();
					StaticAccess.cancelSchedule(getSherlockActivity(),
							StaticAccess.APPS_SCHEDULE_ALARM, StaticAccess.APPS_REQUEST_CODE);
					Toast.makeText(getSherlockActivity(), "Schedule Cancelled.",
							Toast.LENGTH_SHORT).show();
					updateScheduleStatus();
				} else {
					Toast.makeText(getSherlockActivity(), "Schedule Backup",
							Toast.LENGTH_SHORT).show();
				}
			}
			// Returning true consumes the long press.
			return true;
		}
	};

	/**
	 * Asks for confirmation and then deletes the selected backups with ProcessDelete. It is
	 * reached only from the delete dialog, which InitializeDeleteList shows after deleteAllApps
	 * has been set.
	 */
	public void deleteFiles() {
		boolean someSelected = false;
		for (int i = 0; i < deleteAllApps.size(); i++) {
			if (deleteAllApps.get(i).itemSelected) {
				someSelected = true;
				break;
			}
		}
		if (someSelected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSherlockActivity());
			builder.setTitle("Are you sure?");
			builder.setMessage("This will delete selected backups.");
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ProcessDelete processDelete = new ProcessDelete();
							processDelete.execute("1");
						}
					});
			builder.create().show();
		} else {
			// The toast separates an empty folder from a list where nothing is selected.
			if (deleteAllApps.size() > 0) {
				Toast.makeText(getSherlockActivity(),
						"Please select a backup to delete.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getSherlockActivity(), "No Backups to Delete.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Turns every file in the backup folder into an AppItem, in file name order; the caller
	 * re-sorts the items by app name.
	 */
	public static ArrayList<AppItem> getAllApkFiles(Context context) {
		ArrayList<AppItem> allAppItems = new ArrayList<AppItem>();
		String[] allApps = getAllFiles(StaticAccess.flAppsBackup, context);
		for (int i = 0; i < allApps.length; i++) {
			allAppItems.add(packageInfoFromApk(new File(allApps[i]), context));
		}
		return allAppItems;
	}

	/**
	 * Reads package name, version, label and icon from an APK file that need not be installed. If
	 * the file is missing or reading throws, the item keeps its default fields, and that is
	 * printed.
	 */
	public static AppItem packageInfoFromApk(File apkFile, Context context) {
		AppItem appItem = new AppItem();
		if (apkFile.exists()) {
			try {
				String apkFilePath = apkFile.getAbsolutePath();
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, 0);
				// Point the archive's info at the file so label and icon can load
				pi.applicationInfo.sourceDir = apkFilePath;
				pi.applicationInfo.publicSourceDir = apkFilePath;
				// A fresh item is created, so if any line above it throws, the earlier empty item
				// is returned.
				appItem = new AppItem();
				appItem.appIcon = pi.applicationInfo.loadIcon(pm);
				appItem.appName = (String) pi.applicationInfo.loadLabel(pm);
				appItem.appPackage = pi.packageName;
				// Size comes from the file length, not from the file channel as in
				// getInstalledApps.
				appItem.apkSize = apkFile.length();
				appItem.appVersion = pi.versionName;
				appItem.itemSelected = false;
				appItem.filePath = apkFile.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return appItem;
	}

	/**
	 * Deletes the selected backup files on a background thread behind the Deleting progress
	 * dialog, then refreshes the last-backup panel, which shows the no-backup panel once the
	 * folder is empty.
	 */
	private class ProcessDelete extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... sUrl) {
			deleteSelectedApps();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createDeleteDialog();
			// The selection dialog is closed before the progress dialog appears.
			appDialog.dismiss();
			prDelete.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			prDelete.dismiss();
			Toast.makeText(getSherlockActivity(), "Delete Completed.",
					Toast.LENGTH_SHORT).show();
			updateLastBackupStatus();
		}
	}

	/**
	 * Starts the system installer once for each selected backup file and shows a completion toast
	 * if any were selected. This runs on the UI thread and returns once the installer screens are
	 * launched, not when installs finish.
	 */
	public void restoreSelectedApps() {
		boolean someSelected = false;
		for (int i = 0; i < restoreAllApps.size(); i++) {
			if (restoreAllApps.get(i).itemSelected) {
				someSelected = true;
				installLocalApk(restoreAllApps.get(i).filePath,
						getSherlockActivity());
			}
		}
		if (someSelected) {
			Toast.makeText(getSherlockActivity(), "Restore Completed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes the file of each selected item. Exceptions are ignored and the boolean from delete
	 * is not checked, so a file that cannot be removed stays without any notice.
	 */
	public void deleteSelectedApps() {
		for (int i = 0; i < deleteAllApps.size(); i++) {
			try {
				if (deleteAllApps.get(i).itemSelected) {
					new File(deleteAllApps.get(i).filePath).delete();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the absolute paths of every entry in the folder, sorted by name. An exception prints
	 * and returns an empty array.
	 */
	public static String[] getAllFiles(File file, Context context) {
		try {
			// listFiles returns null when the folder cannot be listed. The sort then throws, and
			// this method returns an empty list.
			File[] files = file.listFiles();
			// Names compare case-sensitively by character code, so for example Z.apk sorts before
			// a.apk.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return f1.getName().compareTo(f2.getName());
				}
			});
			String[] allFilesList = new String[files.length];
			// Filling from the end puts each path at the same index as its sorted file, so the
			// order is unchanged.
			for (int i = files.length - 1; i >= 0; i--) {
				allFilesList[i] = files[i].getAbsolutePath();
			}
			return allFilesList;
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
	}

	/**
	 * An ACTION_VIEW intent with the APK MIME type and a file Uri asks the system to open its
	 * package installer for that file.
	 */
	public static void installLocalApk(String filePath, Context context) {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(
				Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		context.startActivity(promptInstall);
	}

	/**
	 * Shows the list of schedule options once at least one app is selected; picking an option
	 * saves the selection and interval and sets the alarm.
	 */
	public void chooseScheduleDialog(final Context context) {
		// The stored index checks the current option; -1 leaves every option unchecked.
		int scheduleDefault = PreferenceManager
				.getDefaultSharedPreferences(context).getInt(SCHEDULE_PREFERENCE, -1);
		boolean someselected = false;
		for (int i = 0; i < allApps.size(); i++) {
			if (allApps.get(i).itemSelected) {
				someselected = true;
				break;
			}
		}
		if (someselected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(R.string.set_schedule);

			builder.setSingleChoiceItems(context.getResources()
					.getStringArray(R.array.schedule), scheduleDefault,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int item) {
							// Package names are captured when the option is picked, so the
							// schedule keeps the selection as it was at that moment.
							ArrayList<String> serializedAppItems = new ArrayList<String>();
							for (int i = 0; i < allApps.size(); i++) {
								if (allApps.get(i).itemSelected) {
									serializedAppItems
											.add(allApps.get(i).appPackage);
								}
							}
							// schedule_key runs parallel to the schedule string array: the same
							// index picks the label shown and the value used for the alarm.
							int[] scheduleDays = context.getResources()
									.getIntArray(R.array.schedule_key);
							CustomSchedulerData newSchedule = new CustomSchedulerData();
							newSchedule.appItems = serializedAppItems;
							newSchedule.backUpSchedule = scheduleDays[item];
							// The pick time is saved and also given to createSchedule as the
							// schedule's starting point.
							newSchedule.scheduledDate = System.currentTimeMillis();
							singleSchedule = newSchedule;
							try {
								SharedPreferences.Editor editor = cprefs.edit();
								// The schedule file is written before the index is stored, so the
								// index never marks a schedule active ahead of its data being
								// saved.
								WriteSettings(getSherlockActivity(),
										singleSchedule, SCHEDULE_FILE);
								
								editor.putInt(SCHEDULE_PREFERENCE, item);
								editor.commit();
								StaticAccess.createSchedule(
										scheduleDays[item], context,
										newSchedule.scheduledDate,
										StaticAccess.APPS_SCHEDULE_ALARM, StaticAccess.APPS_REQUEST_CODE);
								Toast.makeText(context, "Schedule Set.",Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Runs even if saving threw, so the indicator always matches whatever
							// index the preferences hold.
							updateScheduleStatus();
							dialogInterface.dismiss();
							appDialog.dismiss();
						}
					});

			builder.create().show();
		} else {
			Toast.makeText(getSherlockActivity(),
					"Please select apps to backup.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Serializes data with Java object serialization into a private app file, replacing any
	 * earlier contents. Write errors are discarded without a trace; errors while closing are
	 * printed.
	 */
	public static void WriteSettings(Context context, Object data,
			String filename) {
		FileOutputStream fOut = null;
		ObjectOutputStream oos = null;

		try {
			fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fOut);
			oos.writeObject(data);
			oos.flush();
		} catch (Exception e) {
		} finally {
			// If opening the file failed, the streams are still null, and the resulting exception
			// is caught and printed here.
			try {
				oos.close();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deserializes the schedule from the private file, first writing an empty schedule if the file
	 * does not exist, so the first read returns that empty schedule instead of failing.
	 */
	public static CustomSchedulerData ReadSettings(Context context,
			String filename) {
		File tempFile = context.getFileStreamPath(filename);
		if (!tempFile.exists()) {
			WriteSettings(context, new CustomSchedulerData(), filename);
		}
		FileInputStream fIn = null;
		CustomSchedulerData data = null;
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
		// Returns null when the file could not be opened or its contents could not be read as a
		// CustomSchedulerData.
		return data;
	}
}
