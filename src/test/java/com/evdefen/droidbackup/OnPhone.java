package com.evdefen.droidbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.evdefen.droidbackup.phone.PhoneHost;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as the phone does: the card mounted, the phone's stores registered, MainDrawer
 * launched. AsyncTasks run their background part at once, and their results come on idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
	MainDrawer activity;

	@Before
	public void setUpPhone() {
		PhoneHost.setUp();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Launches MainDrawer, with the EULA already agreed to unless this is the first start. */
	MainDrawer launch(boolean eulaAgreed) {
		if (eulaAgreed)
			prefs().edit().putInt(StaticAccess.EULA_AGREED, 1).commit();
		activity = Robolectric.buildActivity(MainDrawer.class).setup().get();
		idle();
		return activity;
	}

	/** Launches and opens the backup screen whose dashboard button is given. */
	void openScreen(int dashboardButton) {
		launch(true);
		tap(dashboardButton);
	}

	android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void longPress(int id) {
		activity.findViewById(id).performLongClick();
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void tapInDialog(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	/** Taps a row of the latest dialog's list. */
	static void tapRow(int position) {
		ListView list = (ListView) dialog().findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static File card(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the drawer's slide run to its end, a frame at a time. */
	void settleDrawer() {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	boolean drawerOpen() {
		return ((DrawerLayout) activity.findViewById(R.id.drawer_layout))
				.isDrawerOpen(activity.findViewById(R.id.listview_drawer));
	}

	View view(int id) {
		return activity.findViewById(id);
	}
}
