/*
 * Shows the app's settings screen, whose values are kept in the SharedPreferences file named by
 * R.string.settingprefs, and reacts when particular keys change. The activity listens for changes
 * only between onStart and onStop; onSharedPreferenceChanged then starts services, clears caches,
 * rebuilds the tray notification or checks the startup launcher, depending on the key. Tapping the
 * startup-launcher preference opens KeyLauncherInfo, and onActivityResult stores the chosen name
 * under the same key. setLauncherName, run from onResume, then shows that name in the preference's
 * title and the launcher's description in its summary.
 */
package com.jalronia;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Controls the debug logging and is passed on to the notification builder.
	 */
	private boolean DEBUG=false;
    private static final int HELP_MENU_ID=Menu.FIRST;
	/**
	 * Opened on the same file the preference screen writes to, so reads here see the values the
	 * screen has just stored.
	 */
	SharedPreferences prefs;
	/**
	 * The startup-launcher-name preference; setLauncherName rewrites its title and summary on each
	 * resume.
	 */
	Preference stlpref;
	/**
	 * Holds the application count from the last BUILDAPPREQUEST result; it is only shown in a
	 * toast and logged.
	 */
	private int mBuildAppTotal;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // This must run before addPreferencesFromResource, so the inflated preferences read and
	    // write the named file instead of the default one.
	    getPreferenceManager().setSharedPreferencesName(getString(R.string.settingprefs));
	    addPreferencesFromResource(R.xml.preferences);
	    prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE); 
	    stlpref = getPreferenceScreen().findPreference(getString(R.string.startuplaunchernamepref));
	    // Opens the launcher picker. The choice comes back through onActivityResult. Returning
	    // true marks the click as handled.
	    stlpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	           
	        public boolean onPreferenceClick(Preference preference) {
	        	// Explicit intent; the request code lets onActivityResult send the reply to the
	        	// KEYLAUNCHERREQUEST branch.
	        	Intent i=new Intent().setClass(Settings.this, KeyLauncherInfo.class);
                // startup launcher selection
                startActivityForResult(i, KLConstants.KEYLAUNCHERREQUEST);
	            return true;
	            }
	        });
	}
	
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	/**
	 * Runs only while registered, from onStart to onStop. The key is compared against resource
	 * strings in turn, and any key that matches none of them is ignored. Each key is read with its
	 * own default (false for icons and startup, true for upgrade and send-data), so a missing
	 * value falls back to that default.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		   if(key.equals(getString(R.string.prefs_app_icons_display))) {
			   FlurryAgent.onEvent("kd_appicons_toggle");
			   boolean appicons=sharedPrefs.getBoolean(key, false);
			   // The image-building service is started only when icons are turned on and the cache
			   // is empty; in every other case the cached images are dropped.
			   if (appicons && AppDB.imageHash.isEmpty()) {
              	   startService(new Intent(this, BuildImageHashService.class));
              	   Toast.makeText(this, getString(R.string.rebuilding), Toast.LENGTH_LONG).show();
               }
                else  {
               		AppDB.imageHash.clear();
				 }
		   } else if (key.equals(getString(R.string.upgradepref))) {
			   FlurryAgent.onEvent("kd_upgrade_toggle");
			   boolean upgradeOn=sharedPrefs.getBoolean(getString(R.string.upgradepref), true);
			   if (upgradeOn) {
				  // Built only for what its constructor does; the instance is not kept.
				  new UpdateHelper(this);
			   }
		   } else if (key.equals(getString(R.string.senddatapref))) {
			   FlurryAgent.onEvent("kd_logging_toggle");
			   boolean sendDataOn=sharedPrefs.getBoolean(getString(R.string.senddatapref), true);
			   if (sendDataOn) {
				   FlurryAgent.setLogEnabled(true); 
			   } else {
				   FlurryAgent.setLogEnabled(false);
			   }
		   } else if(key.equals(getString(R.string.senddebugpref))) {
			   // no action for this preference
		   } else if(key.equals(getString(R.string.icon_visible))) {
			   ((NotificationManager) getSystemService(Settings.NOTIFICATION_SERVICE)).cancel(KLConstants.NOTIF_TRAYLAUNCHER);
			   // rebuild the notification
			   PulldownNotification.buildPulldownNotification(this, DEBUG);
		   } else if(key.equals(getString(R.string.startuplauncherpref))) {
			   // The launcher checks below run only when the startup feature has been switched on,
			   // not when it is switched off.
			   boolean startupOn=sharedPrefs.getBoolean(getString(R.string.startuplauncherpref), false);
			   if(startupOn) {
				   // Read through prefs rather than sharedPrefs; both point to the same settings
				   // file.
				   String stlname = prefs.getString(getString(R.string.startuplaunchernamepref), 
						   getString(R.string.startuplaunchernamepref_default));
				   if(TextUtils.isEmpty(stlname)) {
					   // this is an internal error and should never happen - notify developer
					   Toast.makeText(this, "INTERNAL ERROR: Startup Launcher Name is null, notify Example Software", 
    							Toast.LENGTH_LONG).show();
				   } else if (stlname.equals(getString(R.string.startuplaunchernamepref_default))) {
						// The default name means the user has not picked a launcher yet.
						Toast.makeText(this, getString(R.string.startupnolauncher), 
    							Toast.LENGTH_LONG).show();
				   } else {
					   // make sure launcher is valid and will not be stale when re-invoked
	           			LauncherDB ldb = new LauncherDB(this);
	           			// get returns null when no launcher of that name is stored.
	           			LauncherObj lobj = ldb.get(stlname);
	           			if(lobj == null) {
	           				Toast.makeText(this, "WARNING: Startup Launcher \"" + stlname + "\" was not found or invalid, please select Launcher preference to choose another Launcher.", 
    							Toast.LENGTH_LONG).show();
	           				// Each of the three branches calls cleanup with the same tag, so the
	           				// LauncherDB is released whichever way the checks end.
	           				ldb.cleanup("Settings: onSharedPreferenceChanged");
	           			} else {  // validate it
	           				// Any code other than VALID_OK is treated as stale.
	           				int valCode = lobj.isValid(this);
	           				if (valCode != KLConstants.VALID_OK)  {
	           					Toast.makeText(this, "WARNING: Startup Launcher \"" + stlname + "\" exists but is stale, please select Launcher preference to choose another Launcher.", 
		    							Toast.LENGTH_LONG).show();
		           				ldb.cleanup("Settings: onSharedPreferenceChanged");
	           				} else {
	           					// Valid Launcher
	           					if (!"Continue".equals(lobj.getKillType())) {
	           						// A launcher with a kill type other than "Continue" is still
	           						// accepted; the user is only warned that its shutdown mode
	           						// won't apply at startup.
	           						Toast.makeText(this, "WARNING: Launcher \"" + stlname + "\" shutdown mode will be ignored on Startup.", 
        									Toast.LENGTH_LONG).show();
	           					}
		           				ldb.cleanup("Settings: onSharedPreferenceChanged");
	           				}
	           			}
				   }
			   }
		   }	   
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	    if (DEBUG) Log.d("jbh","Startup: onActivityResult: entered...");

		if (resultCode == RESULT_CANCELED) {
			if (DEBUG) Log.d("jbh","Startup: exited KeyDirector on RESULT_CANCELED...");
 		} else {
 	   	  switch(requestCode) {
   		  case KLConstants.KEYLAUNCHERREQUEST:
              Bundle extras=intent.getExtras();
              String title=extras.getString(getString(R.string.KEYLAUNCHERNAME)),
                     descr=extras.getString(getString(R.string.KEYLAUNCHERDESCR));
              // add to preferences as startuplaunchernamepref
              prefs.edit().putString(getString(R.string.startuplaunchernamepref), title).commit();
              // validate it
              LauncherDB ldb = new LauncherDB(this);
              // The title was stored above whether or not it is found here; this lookup only
              // decides whether to show the kill-type warning.
              LauncherObj lobj = ldb.get(title);
              if(lobj != null) {
            	  int valCode = lobj.isValid(this);
            	  if (valCode == KLConstants.VALID_OK) {
            		  if (!"Continue".equals(lobj.getKillType())) {
            			  Toast.makeText(this, "WARNING: Launcher \"" + title + "\" shutdown mode will be ignored on Startup.", 
            					Toast.LENGTH_LONG).show();
            		  }
            	  }
              }
              // Runs whether or not the launcher was found.
              ldb.cleanup("Settings: KeyLauncherRequest");
              if (DEBUG) {
            	  String result="Settings: onActivityResult: Startup Launcher Request: Launcher selected title: " +
              				  title+" descr: "+descr;
            	  Log.d("jbh",result);
              }
   			  break;
   		  // This request returns the number of applications under APPLIST_TOTAL, which is kept in
   		  // mBuildAppTotal.
   		  case KLConstants.BUILDAPPREQUEST:
   			  Bundle bunstate=intent.getExtras();
   			  // Bundle.getInt returns 0 when the key is absent; a total of 42 shows "Refreshed 42
   			  // Applications".
   			  mBuildAppTotal=bunstate.getInt(getString(R.string.APPLIST_TOTAL));
   			  Toast.makeText(this, "Refreshed "+mBuildAppTotal+" Applications",Toast.LENGTH_LONG).show();	
   			  if (DEBUG) Log.d("jbh","Startup: BuildAppTotal: " + mBuildAppTotal);
   			  break;
   		  default:
   			  break;
 		  }
 		
      }
	}
	

	/**
	 * Puts the stored name in quotes after the preference title, and uses the launcher's expanded
	 * description as the summary. If the name is empty or no launcher of that name exists, the
	 * summary falls back to the default-name string.
	 */
	private void setLauncherName() {
	   String stlval = prefs.getString(getString(R.string.startuplaunchernamepref), 
								getString(R.string.startuplaunchernamepref_default));
 	   stlpref.setTitle(getString(R.string.startuplaunchernamepref_title) + ": \"" + stlval+"\"");
	   // check if Launcher exists, if not use default
 	   String descr = getString(R.string.startuplaunchernamepref_default);
 	   // An empty name skips the database lookup, so the default summary is kept.
 	   if(!TextUtils.isEmpty(stlval)) {
	 	   LauncherDB ldb = new LauncherDB(this);
	 	   LauncherObj lobj = ldb.get(stlval);
	 	   if(lobj != null)
	 		  descr = lobj.getExpandedDescr();
	 	   ldb.cleanup("Settings: setLauncherName");
 	   }
 		stlpref.setSummary(descr);
 	}
	
	@Override
	public void onResume() {
		super.onResume();
	 	// onActivityResult is delivered before onResume, so a launcher picked just now already
	 	// shows in the title and summary.
	 	setLauncherName();
	 }

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// The preference screen's SharedPreferences is the settings file named in onCreate, so
		// changes from every preference on the screen reach onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
        	.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Pairs with the registration in onStart.
		getPreferenceScreen().getSharedPreferences()
    		.unregisterOnSharedPreferenceChangeListener(this);

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
       	menu.add(0, HELP_MENU_ID, 0, "HELP").setIcon(android.R.drawable.ic_menu_help);
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the help item; any other item takes its result from the superclass.
        boolean result = true;

        switch (item.getItemId()) {
        case HELP_MENU_ID:
        	Intent i = new Intent(this,Help.class);
            startActivity(i);
            break;
        default:
            result= super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
}
