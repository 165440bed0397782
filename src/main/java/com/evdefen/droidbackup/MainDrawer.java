/*
 * Hosts the main screen, which has a side drawer for Dashboard, Feedback, Buy Pro, Help and About,
 * and an action-bar drop-down for Dashboard and the call log, contacts, messages and apps backup
 * screens. Both menus swap one of the fragments held in this activity's fields into
 * R.id.content_frame. The drop-down works in list navigation mode, and drawer pages other than
 * Dashboard switch the bar to standard mode. The back key and the Dashboard entries return the bar
 * to list mode at index 0. A banner ad loads on create, and on destroy the ad is torn down and the
 * app cache directory is deleted.
 */
package com.evdefen.droidbackup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.io.File;

public class MainDrawer extends SherlockFragmentActivity {

	/**
	 * Shared backup file locations kept as public statics; this class never assigns them, so they
	 * start out null.
	 */
	public static File flContactsBackup = null;
	public static File flCallBackup=null;
	public static File flAppsBackup=null;
	public static File flSMSBackup=null;
	public static File flDroidBackup=null;

	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	SherlockActionBarDrawerToggle mDrawerToggle;
	NavListAdapter adapter;

	// nav drawer title
	private CharSequence mDrawerTitle;

	// used to store app title
	private CharSequence mTitle;

	// slide menu items
	String[] title;
	String[] subtitle;
	int[] icon;

	MenuListAdapter mMenuAdapter;

	/**
	 * Each screen is created once with the activity and then reused, so every navigation puts the
	 * same fragment object back into the frame.
	 */
	Fragment dashboard = new Dashboard();
	Fragment contactsFragment = new ContactsBackup();
	Fragment smsFragment = new SmsBackup();
	Fragment callsFragment = new CallsBackup();
	Fragment appsFragment = new AppsBackup();
	Fragment feedbackFragment = new Feedback();
	Fragment helpFragment = new Help();
	Fragment aboutFragment = new About();
	private AdView adView;
	SharedPreferences cprefs;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.drawer_main);

		// Creating an ad.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Add the ad to the layout.
		LinearLayout layout = (LinearLayout)findViewById(R.id.adMobLayout);
		layout.addView(adView);

		// Initiate a generic request.
		AdRequest adRequest = new AdRequest();
		// Requests from the emulator are marked as test requests.
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		// Load the ad with the request.
		adView.loadAd(adRequest);
		
		// Every drop-down selection reads these preferences to decide whether the drawer stays
		// open, which it does until EULA_AGREED holds a value other than -1.
		cprefs=PreferenceManager.getDefaultSharedPreferences(this);
		// Both titles start as the activity title. The drawer toggle shows mDrawerTitle while the
		// drawer is open and mTitle while it is closed, and setTitle updates only mTitle.
		mTitle = mDrawerTitle = getTitle();

		// Drawer order is fixed as 0 Dashboard, 1 Feedback, 2 Buy Pro Version, 3 Help, 4 About.
		// The icon array must stay parallel to it, and selectItem's cases and title[position]
		// depend on these indices.
		title = new String[] {"Dashboard", "Feedback","Buy Pro Version", "Help", "About" };
		icon = new int[]{R.drawable.ic_dashboard,R.drawable.ic_feedback,R.drawable.ic_buypro,R.drawable.ic_help, R.drawable.ic_about };

		// Drop-down positions 0 to 4 map to the dashboard, calls, contacts, SMS and apps fragments
		// in the listener's switch, and the icon array below must follow the same order.
		String[] nav_titles = new String[] {"Dashboard","Call Log","Contacts","Messages","Apps"};

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.listview_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// setting the nav drawer list adapter
		mMenuAdapter = new MenuListAdapter(this,title,icon);
		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		//Nav dropdown List
		adapter = new NavListAdapter(
				this,nav_titles,
				new int[] { R.drawable.ic_dashboard, R.drawable.ic_calls_backup, R.drawable.ic_contacts_backup, 
				R.drawable.ic_sms_backup, R.drawable.ic_apps_backup });

		ActionBar.OnNavigationListener navlistener = new ActionBar.OnNavigationListener() {

			public boolean onNavigationItemSelected(final int itemPosition, long itemId) {
				
				// Flushes earlier commits so this transaction works on what the frame actually
				// holds, not on queued changes.
				getSupportFragmentManager().executePendingTransactions();	
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				
				try {

					switch (itemPosition) {
					
					case 0:
						MainDrawer.this.getSupportActionBar().setDisplayShowTitleEnabled(false);
						MainDrawer.this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

						if(dashboard == null)
						{								
							ft.add(R.id.content_frame, dashboard);
						}
						else
						{
							ft.replace(R.id.content_frame, dashboard);	
						}
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						break;

					case 1:
						
						if(callsFragment == null)
						{
							ft.add(R.id.content_frame, callsFragment);
						}
						else
						{
							ft.replace(R.id.content_frame, callsFragment);
						}

						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						break;

					case 2:
						if(contactsFragment == null)
						{		
							ft.add(R.id.content_frame, contactsFragment);
						}
						else
						{
							ft.replace(R.id.content_frame, contactsFragment);
						}
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						break;

					case 3:
						if(smsFragment == null)
						{		
							ft.add(R.id.content_frame, smsFragment);
						}
						else
						{
							ft.replace(R.id.content_frame, smsFragment);
						}
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						break;

					case 4:
						
						if(appsFragment == null)
						{	
							ft.add(R.id.content_frame, appsFragment);
						}
						else
						{
							ft.replace(R.id.content_frame, appsFragment);
						}
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						break;

					default:
						break;
					}
					// -1 is the default when EULA_AGREED was never stored. Until a value is
					// stored, every drop-down selection forces the drawer open instead of closing
					// it.
					if(cprefs.getInt(StaticAccess.EULA_AGREED, -1) != -1)
					{
						if(mDrawerLayout.isDrawerOpen(mDrawerList))
							mDrawerLayout.closeDrawer(mDrawerList);
					}
					else
					{
						mDrawerLayout.openDrawer(mDrawerList);
					}
				
				} catch (Exception e) {
					// On any failure the frame falls back to the dashboard, which is removed and
					// re-added in a fresh transaction; errors in that step are only logged.
					try
					{
						FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
						ft1.remove(dashboard);
						ft1.add(R.id.content_frame,dashboard);
						ft1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft1.commit();
					}
					catch(Exception ee){
						ee.printStackTrace();
					}
					e.printStackTrace();
				}

				// Reports the selection as handled in every case, including after the fallback.
				return true;
			}

		};

		//To display icon on the left-most side of the Action Bar
		getSupportActionBar().setHomeButtonEnabled(true); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The drop-down is the starting navigation, and the title is hidden so the spinner takes
		// its place.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(adapter,navlistener);
		getSupportActionBar().setDisplayShowTitleEnabled(false);


		mDrawerToggle = new SherlockActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
				) {
			@Override
			public void onDrawerClosed(View view) {
				// Shows whatever setTitle last stored once the drawer closes.
				getSupportActionBar().setTitle(mTitle);
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				super.onDrawerOpened(drawerView);
			}

		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The app icon toggles the drawer

		if (item.getItemId() == android.R.id.home) {

			// The home icon opens or closes the drawer. The item still goes to super, so the
			// return value is whatever the base class gives.
			if(mDrawerLayout.isDrawerOpen(mDrawerList))
				mDrawerLayout.closeDrawer(mDrawerList);
			else
				mDrawerLayout.openDrawer(mDrawerList);

		}
		return super.onOptionsItemSelected(item);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			selectItem(position);

		}
	}

	private void selectItem(int position) {

		try {   													   		

			// Position 2 is Buy Pro Version, which opens the store instead of swapping a fragment.
			if(position != 2) {
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Drawer pages show a plain title, so list navigation is turned off before the switch;
			// case 0 turns it back on.
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

			switch(position)
			{
			
			case 0:
				if(dashboard == null)
				{	
					ft.add(R.id.content_frame, dashboard);
				}
				else
				{
					ft.replace(R.id.content_frame, dashboard);
				}
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				// Selects the drop-down's Dashboard entry so the bar and the drawer agree on what
				// is shown.
				getSupportActionBar().setSelectedNavigationItem(0);
				break;

			case 1:
				if(feedbackFragment == null)
				{	
					ft.add(R.id.content_frame, feedbackFragment);
				}
				else
				{
					ft.replace(R.id.content_frame, feedbackFragment);
				}
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;
				
			
			case 3:
				if(helpFragment == null)
				{	
					ft.add(R.id.content_frame, helpFragment);
				}
				else
				{
					ft.replace(R.id.content_frame, helpFragment);
				}
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;

			case 4:
				if(aboutFragment == null)
				{	
					ft.add(R.id.content_frame, aboutFragment);
				}
				else
				{
					ft.replace(R.id.content_frame, aboutFragment);
				}
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;

				
			}
			// Checks the chosen row and passes its title through setTitle into mTitle; for
			// example, position 3 shows "Help".
			mDrawerList.setItemChecked(position, true);
			setTitle(title[position]);
		
		}    
		
		else
		{
			// Opens the store page of the pro version
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        // Starting an activity from the application context rather than from an activity
	        // requires FLAG_ACTIVITY_NEW_TASK.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	        // Store id is this package name plus "pro", e.g. "com.evdefen.droidbackup" becomes
	        // "com.evdefen.droidbackuppro".
	        intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()+"pro"));
	        getApplicationContext().startActivity(intent);			
			// Unchecks Buy Pro so no drawer row stays marked for a page that is not shown.
			mDrawerList.setItemChecked(position, false);			
		}

		// Both branches close the drawer. An exception skips this step and is only logged, so the
		// drawer may stay open.
		mDrawerLayout.closeDrawer(mDrawerList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the new configuration so the toggle's drawer indicator matches it.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so onDrawerClosed can restore this title later.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {

		// Any failure in here is swallowed, so the back press then does nothing.
		try
		{
			// The index is -1 in standard mode, as after a drawer page other than Dashboard, and 0
			// for the Dashboard drop-down entry. Back leaves the activity only from index 0.
			int i = getSupportActionBar().getSelectedNavigationIndex();
			if(i != 0 || i == -1)
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();					

				// From a drawer page (-1) the dashboard is put back directly; for drop-down
				// screens 1 to 4 this transaction only removes it.
				if(i==-1){
					ft.replace(R.id.content_frame,dashboard);
				}
				else{
					ft.remove(dashboard);           	 
				}            
				ft.commit();

				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				getSupportActionBar().setSelectedNavigationItem(0);
				mDrawerList.setItemChecked(0, true);

			}
			else
			{
				super.onBackPressed();
			}
		}
		catch(Exception e)
		{}


	}


	@Override
	protected void onDestroy() {
		// Errors during ad teardown are ignored so the cache is still cleared and super.onDestroy
		// still runs.
		if (adView != null) {
			try {
				adView.stopLoading();
				adView.removeAllViews();
				adView.destroy();   
			} catch (Exception e) {
				
			}
		}
		
		// Empties the app cache directory each time this activity is destroyed.
		clearCache(getApplicationContext());
		super.onDestroy();
		
	}

	
	/**
	 * Deletes the cache directory together with everything under it. A null or non-directory path
	 * is skipped, and any error is ignored.
	 */
	public static void clearCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth-first, children before the directory itself. The first child that fails stops
	 * the walk and returns false, leaving the remaining entries. A plain file skips the loop and
	 * is simply deleted. For example, cache/a/b.txt is removed as b.txt, then a, then cache.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			// list() returns null on an I/O error; then only dir.delete() is tried, which fails if
			// the directory still has entries.
			if(children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}
	
}
