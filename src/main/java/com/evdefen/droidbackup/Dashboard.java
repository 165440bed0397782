/*
 * Builds the dashboard screen of a backup app. It shows one tile per backup category (calls,
 * contacts, SMS and apps), each with how long ago its last backup ran and whether a schedule is
 * set. onCreateView checks storage through StaticAccess.createBaseDirs and shows a EULA dialog
 * until agreement is saved. It then either wires the tiles or shows a blocking no-storage dialog,
 * and onResume refreshes the tiles from SharedPreferences and the backup directories. One click
 * listener and one long-click listener route every tile and dialog button by comparing the clicked
 * view with the stored fields, so those fields must be set before any click arrives.
 */
package com.evdefen.droidbackup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Fragment hosted by a Sherlock activity; the tiles switch that activity's action bar navigation
 * item rather than opening screens themselves.
 */
public class Dashboard extends SherlockFragment {

	/**
	 * Tile layouts that also serve as identity keys in commonClickListener and
	 * commonLongClickListener. The four backup tiles stay null when onCreateView found no storage.
	 */
	LinearLayout btn_calls_backup, btn_contacts_backup,
			btn_sms_backup, btn_apps_backup, buyProVersion;

	/**
	 * Views whose background shows whether a schedule preference is set. They are looked up only
	 * when storage is present, which is why onResume tests one of them for null.
	 */
	View custom_schedule_indicator, apps_schedule_indicator,
			calls_schedule_indicator, contacts_schedule_indicator,
			sms_schedule_indicator;

	/**
	 * Layout that updateStorageStatus adds its pie chart to.
	 */
	LinearLayout storage_graph;

	TextView txtCallsLastBackup, txtContactsLastBackup,
			txtSmsLastBackup, txtAppsLastBackup;

	/**
	 * Dialog buttons assigned by createNoSDCardDialog and createEulaDialog. On older platforms
	 * btDialogAgree and btDialogDecline point at each other's layout views.
	 */
	TextView btDialogAgree, btDialogDecline, btDialogExit;

	/**
	 * Static, so every instance sees the result of the latest createBaseDirs call made from
	 * onCreateView or onResume.
	 */
	public static boolean isSDCardPresent = false;

	public SharedPreferences cprefs;
	
	Dialog noSDCardDialog, eulaDialog;
	
	/**
	 * Milliseconds per day, hour and minute. A day is 86,400,000 ms, which still fits in an int.
	 */
	int daysDivisor = (1000 * 60 * 60 * 24), hoursDivisor = (1000 * 60 * 60 ), minutesDivisor = (1000 * 60);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_dashboard, container,
				false);
		cprefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());

		isSDCardPresent = StaticAccess.createBaseDirs();
		// A missing key reads as -1, so the EULA appears on every creation until the agree button
		// stores 1.
		if (cprefs.getInt(StaticAccess.EULA_AGREED, -1) == -1) {
			createEulaDialog(getSherlockActivity());
			eulaDialog.show();
		}

		// Without storage the tile views are never looked up or wired and stay null; the buy tile
		// below is wired in both cases.
		if (isSDCardPresent) {

			// GET THE BACKUP BUTTONS
			btn_calls_backup = (LinearLayout) rootView
					.findViewById(R.id.btn_calls_count);
			btn_contacts_backup = (LinearLayout) rootView
					.findViewById(R.id.btn_contacts_count);
			btn_sms_backup = (LinearLayout) rootView.findViewById(R.id.btn_sms_count);
			btn_apps_backup = (LinearLayout) rootView.findViewById(R.id.btn_apps_count);

			// GET SCHEDULE INDICATORS
			custom_schedule_indicator = rootView
					.findViewById(R.id.custom_schedule_indicator);
			apps_schedule_indicator = rootView
					.findViewById(R.id.apps_schedule_indicator);
			calls_schedule_indicator = rootView
					.findViewById(R.id.call_schedule_indicator);
			contacts_schedule_indicator = rootView
					.findViewById(R.id.contacts_schedule_indicator);
			sms_schedule_indicator = rootView
					.findViewById(R.id.sms_schedule_indicator);

			txtAppsLastBackup = (TextView) rootView
					.findViewById(R.id.appsLastBackup);
			txtCallsLastBackup = (TextView) rootView
					.findViewById(R.id.callsLastBackup);
			txtContactsLastBackup = (TextView) rootView
					.findViewById(R.id.contactsLastBackup);
			txtSmsLastBackup = (TextView) rootView
					.findViewById(R.id.smsLastBackup);

			// SET ON CLICK LISTENERS FOR THE BUTTONS
			btn_calls_backup.setOnClickListener(commonClickListener);
			btn_sms_backup.setOnClickListener(commonClickListener);
			btn_contacts_backup.setOnClickListener(commonClickListener);
			btn_apps_backup.setOnClickListener(commonClickListener);

			// SETTING LONG CLICKS TOO
			btn_calls_backup.setOnLongClickListener(commonLongClickListener);
			btn_sms_backup.setOnLongClickListener(commonLongClickListener);
			btn_contacts_backup.setOnLongClickListener(commonLongClickListener);
			btn_apps_backup.setOnLongClickListener(commonLongClickListener);
		} else {
			// SHOW NOSDCARD DIALOG
			createNoSDCardDialog(getSherlockActivity());
			noSDCardDialog.show();
		}

		// Wired in both branches, so it is never left without a listener.
		buyProVersion = (LinearLayout)rootView.findViewById(R.id.buyProVersion);
		buyProVersion.setOnClickListener(commonClickListener);

		return rootView;
	}

	// Adds a pie chart of the storage values to the storage graph layout
	public void updateStorageStatus() {
		// Sample values: calculateData turns {600, 400} into {216, 144} degrees, which are 60% and
		// 40% of the circle.
		float chartValues[] = { 600, 400 };
		float[] mValue_degree = calculateData(chartValues);
		// Each call appends another chart view rather than replacing an earlier one.
		storage_graph.addView(new MyGraphview(getSherlockActivity(), mValue_degree));
	}

	/**
	 * updateLastBackupStatus CODE updates the views with the last backup time
	 * and also updates the colors the respective views according to the last
	 * backup time.
	 */
	public void updateLastBackupStatus() {

		// A missing timestamp reads as 0, which the checks below treat as no backup.
		long appslastBackup = cprefs.getLong(
				StaticAccess.APPS_LAST_BACKUP, 0);
		long callslastBackup = cprefs.getLong(
				StaticAccess.CALLS_LAST_BACKUP, 0);
		long contactslastBackup = cprefs.getLong(
				StaticAccess.CONTACTS_LAST_BACKUP, 0);
		long smslastBackup = cprefs.getLong(
				StaticAccess.SMS_LAST_BACKUP, 0);

		// FOR APPS
		try {
			// "No Backup" in gray is shown unless the directory exists, lists at least one entry
			// and a positive timestamp was stored. File.list returns null for a non-directory or
			// on an I/O error; the resulting exception is caught here, so one category failing
			// still lets the others update.
			if ((StaticAccess.flAppsBackup != null)
					&& StaticAccess.flAppsBackup.exists()
					&& ((StaticAccess.flAppsBackup.list().length > 0) && (appslastBackup > 0))) {
				// Math.abs keeps the age positive when the stored time lies ahead of the device
				// clock.
				long diff = Math.abs(System.currentTimeMillis() - appslastBackup);

				// Ages under one minute show "Just Now" in green. For example, 45,000 ms takes the
				// else branch, while 60,000 ms goes through getTimeText and shows "1 min ago".
				if (diff >= minutesDivisor) {
					txtAppsLastBackup.setTextColor(getTextViewColor(diff));
					txtAppsLastBackup.setText(getTimeText(diff));
				} else {
					txtAppsLastBackup.setTextColor(getResources().getColor(
							R.color.backup_green));
					txtAppsLastBackup.setText("Just Now");
				}
			} else {
				txtAppsLastBackup.setTextColor(getResources().getColor(
						R.color.backup_gray));
				txtAppsLastBackup.setText("No Backup");
			}
		} catch (Exception e) {

		}

		// FOR CALLS
		try {
			// Same rules as for apps, applied to the call backup directory and timestamp.
			if ((StaticAccess.flCallBackup != null)
					&& StaticAccess.flCallBackup.exists()
					&& ((StaticAccess.flCallBackup.list().length > 0) && (callslastBackup > 0))) {
				long diff = Math
						.abs(System.currentTimeMillis() - callslastBackup);
				if (diff >= minutesDivisor) {
					txtCallsLastBackup.setTextColor(getTextViewColor(diff));
					txtCallsLastBackup.setText(getTimeText(diff));
				} else {
					txtCallsLastBackup.setTextColor(getResources().getColor(
							R.color.backup_green));
					txtCallsLastBackup.setText("Just Now");
				}
			} else {
				txtCallsLastBackup.setTextColor(getResources().getColor(
						R.color.backup_gray));
				txtCallsLastBackup.setText("No Backup");
			}
		} catch (Exception e) {

		}

		// FOR CONTACTS
		try {
			// Same rules as for apps, applied to the contacts directory and timestamp.
			if ((StaticAccess.flContactsBackup != null)
					&& StaticAccess.flContactsBackup.exists()
					&& ((StaticAccess.flContactsBackup.list().length > 0) && (contactslastBackup > 0))) {
				long diff = Math.abs(System.currentTimeMillis() - contactslastBackup);

				if (diff >= minutesDivisor) {
					txtContactsLastBackup.setTextColor(getTextViewColor(diff));
					txtContactsLastBackup.setText(getTimeText(diff));
				} else {
					txtContactsLastBackup.setTextColor(getResources().getColor(
							R.color.backup_green));
					txtContactsLastBackup.setText("Just Now");
				}
			} else {
				txtContactsLastBackup.setTextColor(getResources().getColor(
						R.color.backup_gray));
				txtContactsLastBackup.setText("No Backup");
			}
		} catch (Exception e) {

		}

		// FOR SMS
		try {
			// Same rules as for apps, applied to the SMS directory and timestamp.
			if ((StaticAccess.flSMSBackup != null)
					&& StaticAccess.flSMSBackup.exists()
					&& ((StaticAccess.flSMSBackup.list().length > 0) && (smslastBackup > 0))) {
				long diff = Math.abs(System.currentTimeMillis() - smslastBackup);
				if (diff >= minutesDivisor) {
					txtSmsLastBackup.setTextColor(getTextViewColor(diff));
					txtSmsLastBackup.setText(getTimeText(diff));
				} else {
					txtSmsLastBackup.setTextColor(getResources().getColor(
							R.color.backup_green));
					txtSmsLastBackup.setText("Just Now");
				}
			} else {
				txtSmsLastBackup.setTextColor(getResources().getColor(
						R.color.backup_gray));
				txtSmsLastBackup.setText("No Backup");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** Draws the given angles as slices of a pie chart. */
	public class MyGraphview extends View {
		private Paint paint;
		/**
		 * Slice sweeps in degrees, copied in the constructor so later changes to the caller's
		 * array do not affect drawing.
		 */
		private float[] value_degree;
		/**
		 * One color per slice, so at most five slices can be drawn.
		 */
		private int[] COLORS = { Color.BLUE, Color.GREEN, Color.GRAY,
				Color.CYAN, Color.RED };
		/**
		 * Fixed bounds 190 pixels square, inset 10 pixels; the chart does not scale with the
		 * view's size.
		 */
		RectF rectf = new RectF(10, 10, 200, 200);
		/**
		 * An int, so each running start angle is truncated to whole degrees.
		 */
		int startAngle = 0;

		public MyGraphview(Context context, float[] values) {
			super(context);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			value_degree = new float[values.length];
			for (int i = 0; i < values.length; i++) {
				value_degree[i] = values[i];
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// start angle of each slice is accumulated per draw
			startAngle = 0;
			// Each slice starts where the previous one ended. For {216, 144}, slice 0 sweeps 0 to
			// 216 in blue and slice 1 starts at 216 and sweeps 144 in green. Resetting startAngle
			// first keeps a redraw from adding to the previous frame's total.
			for (int i = 0; i < value_degree.length; i++) {
				if (i == 0) {
					paint.setColor(COLORS[i]);
					canvas.drawArc(rectf, 0, value_degree[i], true, paint);
				} else {
					startAngle += value_degree[i - 1];
					paint.setColor(COLORS[i]);
					canvas.drawArc(rectf, startAngle, value_degree[i], true, paint);
				}
			}
		}

	}

	/**
	 * Shared by all tiles and dialog buttons, which it tells apart by reference. A field that is
	 * still null simply never matches a clicked view.
	 */
	OnClickListener commonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == btn_calls_backup) {
				// Each tile selects its category's navigation item in the hosting activity's
				// action bar.
				getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(1);
			} else if (v == btn_contacts_backup) {
				getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(2);
			} else if (v == btn_sms_backup) {
				getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(3);
			} else if (v == btn_apps_backup) {
				getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(4);
			} else if(v == btDialogExit){
				try {
					// Exit closes both the no-storage dialog and the activity, since the tiles
					// were never wired in that state.
					noSDCardDialog.dismiss();
					getSherlockActivity().finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(v == btDialogAgree){
				try {
					// Storing 1 makes the check in onCreateView skip the EULA on later creations.
					// commit writes synchronously before the dialog closes.
					SharedPreferences.Editor editor = cprefs.edit();
					editor.putInt(StaticAccess.EULA_AGREED, 1);
					editor.commit();
					eulaDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(v == btDialogDecline){
				try {
					// Declining closes the activity, so the dashboard stays unusable until the
					// EULA is agreed.
					eulaDialog.dismiss();
					getSherlockActivity().finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(v == buyProVersion){
				// Targets the store page whose id is this app's package name with "pro" appended.
				// The intent is started from the application context, which is why the new-task
				// flag is set.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Ask android to create new task for this activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// set the data for the intent as the url
				intent.setData(Uri.parse("market://details?id="
						+ getSherlockActivity().getApplicationContext().getPackageName() + "pro"));
				// open the link
				getSherlockActivity().getApplicationContext().startActivity(intent);
			}
		}
	};

	/**
	 * Returning true consumes the long press so the tile's click action does not also fire; the
	 * toast names the tile's category.
	 */
	OnLongClickListener commonLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (v == btn_apps_backup) {
				Toast.makeText(getSherlockActivity(), R.string.apps_backup,
						Toast.LENGTH_SHORT).show();
			} else if (v == btn_calls_backup) {
				Toast.makeText(getSherlockActivity(), R.string.calls_backup,
						Toast.LENGTH_SHORT).show();
			} else if (v == btn_contacts_backup) {
				Toast.makeText(getSherlockActivity(), R.string.contacts_backup,
						Toast.LENGTH_SHORT).show();
			} else if (v == btn_sms_backup) {
				Toast.makeText(getSherlockActivity(), R.string.sms_backup,
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	};
	
	/**
	 * Builds a title-less, transparent, non-cancelable dialog whose only way out is btDialogExit.
	 * It also sets the field that commonClickListener compares against, so it must run before the
	 * dialog is shown.
	 */
	public void createNoSDCardDialog(Context context) {
		noSDCardDialog = new Dialog(context, R.style.DialogTheme);
		noSDCardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noSDCardDialog.setContentView(R.layout.dialog_nosdcard);
		noSDCardDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		noSDCardDialog.setCancelable(false);
		// Swallowing Back and every other key outside the D-pad range keeps the dialog from being
		// dismissed by keys, while D-pad keys still move focus between its buttons.
		noSDCardDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// consume every key except the D-pad keys
				if (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_CENTER)
					return true;
				return false;
			}
		});

		btDialogExit = (TextView) noSDCardDialog.findViewById(R.id.btDialogExit);
		btDialogExit.setOnClickListener(commonClickListener);

	}
	
	/**
	 * Uses the same dialog setup as the no-storage dialog and sets btDialogAgree and
	 * btDialogDecline before any click can reach the listener.
	 */
	public void createEulaDialog(Context context) {
		eulaDialog = new Dialog(context, R.style.DialogTheme);
		eulaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		eulaDialog.setContentView(R.layout.dialog_eula);
		eulaDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		eulaDialog.setCancelable(false);
		eulaDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// consume every key except the D-pad keys
				if (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_CENTER)
					return true;
				return false;
			}
		});
		// From Ice Cream Sandwich on, the buttons keep the ids they have in the layout. On earlier
		// versions each field takes the other view, with its text and left/right background
		// swapped, so agree and decline trade places on screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			btDialogAgree = (TextView) eulaDialog.findViewById(R.id.btDialogAgree);
			btDialogDecline = (TextView) eulaDialog
					.findViewById(R.id.btDialogDecline);
		} else {
			btDialogAgree = (TextView) eulaDialog.findViewById(R.id.btDialogDecline);
			btDialogAgree.setText(R.string.agree);
			btDialogAgree.setBackgroundResource(R.drawable.dialog_btn_selector_right);
			btDialogDecline = (TextView) eulaDialog.findViewById(R.id.btDialogAgree);
			btDialogDecline.setText(R.string.decline);
			btDialogDecline.setBackgroundResource(R.drawable.dialog_btn_selector_left);
		}
		// Both fields are assigned on either branch, so this wiring covers both layouts.
		btDialogAgree.setOnClickListener(commonClickListener);
		btDialogDecline.setOnClickListener(commonClickListener);

	}
	
	/**
	 * getTextViewColor()
	 * @param diff : The time elapsed since the last backup, in milliseconds.
	 * @return color
	 * 
	 * Provides a color representative of the age of the last backup in days.
	 * 0-15: Recent backups,
	 * 16-25: Take a backup soon
	 * above 25: Alert : Backup missing for long.		
	 */
	public int getTextViewColor(long diff){
		
		// Partial days are dropped. For example, 1,728,000,000 ms gives 20 days and orange; 15
		// days stays green and 26 days turns red.
		int days = (int) (diff / daysDivisor);
		
		int color;
		
		if (days > 15 && days <= 25) {
			color = getResources().getColor(R.color.backup_orange);
		} else if (days > 25) {
			color = getResources().getColor(R.color.backup_red);
		} else {
			color = getResources().getColor(R.color.backup_green);
		}
		
		return color;
	}
	
	/**
	 * Splits milliseconds into whole days, hours and minutes and shows at most two units. It
	 * returns an empty string when all three are zero, which callers avoid by handling ages under
	 * a minute themselves.
	 */
	public String getTimeText(long time) {
		
		String timeText = "";
		
		int days = (int) (time / daysDivisor);
		// Holds the milliseconds left after whole days and is then reduced twice. For example,
		// 11,100,000 ms gives 0 days; 11,100,000 % 3,600,000 leaves 300,000 ms for minutes, so the
		// result is 3 hours and 5 minutes, shown as "3 hrs, 5 mins ago".
		int hours = (int) ((time % daysDivisor) );
		int minutes = (int) (hours % hoursDivisor);        
		hours = hours / hoursDivisor ;
		minutes = (minutes / minutesDivisor);
		
		// When there are whole days, minutes are shown only if hours are zero. For example,
		// 90,061,000 ms is 1 day, 1 hour and 1 minute and prints "1 day, 1 hr ago".
		if(days > 0){
			if(days > 1){
				timeText = String.format("%d", days) + " days, ";
			} else {
				timeText = String.format("%d", days) + " day, ";
			}
			if(hours > 0){
				if(hours > 1){
					timeText += String.format("%d", hours) + " hrs ago";	
				} else {
					timeText += String.format("%d", hours) + " hr ago";	
				}
			} else if (minutes > 0){
				if(minutes > 1){
					timeText += String.format("%d", minutes) + " mins ago";	
				} else {				
					timeText += String.format("%d", minutes) + " min ago";	
				}
			}
		} else if (hours > 0){
			// Under a day, hours are shown, with minutes appended only when non-zero.
			if(minutes > 0){
				if(hours > 1){
					timeText += String.format("%d", hours) + " hrs, ";	
				} else {
					timeText += String.format("%d", hours) + " hr, ";
				}
				if(minutes > 1){
					timeText += String.format("%d", minutes) + " mins ago";	
				} else {				
					timeText += String.format("%d", minutes) + " min ago";	
				}
			} else {
				if(hours > 1){
					timeText += String.format("%d", hours) + " hrs ago";	
				} else {
					timeText += String.format("%d", hours) + " hr ago";	
				}				
			}
		} else if (minutes > 0){
			if(minutes > 1){
				timeText += String.format("%d", minutes) + " mins ago";	
			} else {				
				timeText += String.format("%d", minutes) + " min ago";	
			}
		}
		
		return timeText;
	}
	
	/**
	 * Re-reads the preferences each time. A missing key (read as -1) shows the off drawable, and
	 * any stored value shows the on drawable. It needs the indicator views to have been found,
	 * which onResume checks.
	 */
	public void updateScheduleStatus(){
		/**
		 * Setting all the schedule colors accordingly.
		 */
		cprefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		
		//CUSTOM SCHEDULE INDICATOR
		if(cprefs.getInt(StaticAccess.CUSTOM_SCHEDULE_PREFERENCE, -1) != -1){
			custom_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		} else {
			custom_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
		
		//APPS SCHEDULE INDICATOR
		if(cprefs.getInt(StaticAccess.APPS_SCHEDULE_PREFERENCE, -1) != -1){
			apps_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		} else {
			apps_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
		
		//CALLS SCHEDULE INDICATOR
		if(cprefs.getInt(StaticAccess.CALLS_SCHEDULE_PREFERENCE, -1) != -1){
			calls_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		} else {
			calls_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
		
		//CONTACTS SCHEDULE INDICATOR
		if(cprefs.getInt(StaticAccess.CONTACTS_SCHEDULE_PREFERENCE, -1) != -1){
			contacts_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		} else {
			contacts_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
		
		//SMS SCHEDULE INDICATOR
		if(cprefs.getInt(StaticAccess.SMS_SCHEDULE_PREFERENCE, -1) != -1){
			sms_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_on);
		} else {
			sms_schedule_indicator.setBackgroundResource(R.drawable.custom_sch_off);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Storage is checked again on every resume, so the flag follows storage changes between
		// visits.
		isSDCardPresent = StaticAccess.createBaseDirs();
		// Schedule and backup views are refreshed only while storage is present and the views were
		// looked up, which onCreateView does only when it found storage.
		if (isSDCardPresent && custom_schedule_indicator != null){
			updateScheduleStatus();
			updateLastBackupStatus();
		}
	}
	
	// Converts the values in place into degrees of a full circle
	private float[] calculateData(float[] data) {
		// Sums the values, then scales each one in place to its share of 360. The caller's array
		// is overwritten and returned, and an empty array comes back unchanged.
		float total = 0;

		for (int i = 0; i < data.length; i++) {
			total += data[i];
		}

		for (int i = 0; i < data.length; i++) {
			data[i] = (data[i] / total) * 360;
		}

		return data;
	}

}
