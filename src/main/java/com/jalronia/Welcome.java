/*
 * Runs the first-launch flow: a welcome dialog, then, on the very first run with an empty launcher
 * database, an offer to restore a backup found on the SD card. onResume shows the welcome or the
 * restore dialog depending on welcome_done. Closing the welcome sets welcome_done and calls
 * firstTimeProcessing, which uses the "applist_built" preference as a one-time flag and posts
 * checkRestoreLastBackup on the layout. That runnable counts launchers and, when there are none
 * and a backup exists, stores its file name in mFile and shows the restore dialog, whose OK starts
 * Restore. welcome_done and mFile are kept across rotation through the saved state.
 */
package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

public class Welcome extends Activity {
    SharedPreferences eulaprefs;
    LinearLayout llv;
    
	boolean DEBUG = false;
	Dialog welcome_dial;
	Dialog restore_dial;
	boolean welcome_done;
    
	private String mFile;		// support restoring last backup
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		welcome_dial = null;
		restore_dial = null;
		welcome_done = false;
		
        setContentView(R.layout.welcome);
        // LinearLayout to post a Runnable
        llv = (LinearLayout) findViewById(R.id.welcomeid);
        // Mode 0 is Context.MODE_PRIVATE.
        eulaprefs = getSharedPreferences("eula", 0);
        
        // Runs after the fields are reset, so a saved bundle overrides the defaults; on a fresh
        // start the bundle is null and the defaults stay.
        restoreInstanceState(savedInstanceState);
    }
    
    // SCREEN ORIENTATION
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read in restoreInstanceState, or rotation loses which dialog to
        // show and the backup name.
        outState.putBoolean(getString(R.string.WELCOMEDONE), welcome_done);
        outState.putString(getString(R.string.CHECKRESTORELASTBACKUPFILE), mFile);
    }
    
    // SCREEN ORIENTATION
    
    protected void restoreInstanceState(Bundle inState) {
    	
    	if ( inState != null ) {
    		welcome_done = inState.getBoolean(getString(R.string.WELCOMEDONE));
    		mFile = inState.getString(getString(R.string.CHECKRESTORELASTBACKUPFILE));
    	}
    }
  	  	
  	@Override
  	protected Dialog onCreateDialog(int id) {
  		
  		Dialog rc = null;
  		
  		switch(id) {
  		
  		case KLConstants.OPENING_MESSAGE:

  			welcome_dial = new AlertDialog.Builder(Welcome.this)
  			.setTitle(getString(R.string.opening_title) + " " + getString(R.string.app_name) + " " + getString(R.string.version))
  			.setIcon(R.drawable.alert_dialog_icon)
  			.setMessage(getString(R.string.opening_msg))
  			.setOnKeyListener(new DialogInterface.OnKeyListener() {
  				@Override
  				public boolean onKey(DialogInterface di, int keycode, KeyEvent ke) {
  					boolean rc = false;

  					// Back does what OK does, dismissing, marking the welcome done and continuing,
  					// and returns true so the key is consumed.
  					if (keycode == KeyEvent.KEYCODE_BACK) {
  						welcome_dial.dismiss();
  						welcome_done = true;
  						firstTimeProcessing();
  						rc = true;
  					}
  					
  					return rc;
  				}
  			}).

  			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int whichButton) {
  					welcome_dial.dismiss();
  					welcome_done = true;
  					firstTimeProcessing();
  				}
  			})

  			.create();
  			rc = welcome_dial;
  			break;
  		case KLConstants.CHECK_RESTORE_LAST_BACKUP:
  			// Not cancelable, so the user must choose OK or Cancel; both end this activity.
  			restore_dial = new AlertDialog.Builder(Welcome.this)
  			.setIcon(R.drawable.alert_dialog_icon)
  			.setCancelable(false)
  			.setTitle("Restore Last Backup?")
  			.setMessage(getString(R.string.restorelastbackup))
  			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int whichButton) {
  					if (DEBUG) Log.d("jbh", "Welcome: check restore last backup positive: restoring " + mFile);
  					
				   	Intent i = new Intent(Welcome.this, Restore.class);
				   	
				   	// mFile holds only the name from File.getName, not a path.
				   	i.putExtra(getString(R.string.RESTOREFILE), mFile); // file to restore
				   	i.putExtra(getString(R.string.MERGEREPLACE), true);
				   	
				   	startActivity(i);
				   	finish();
				}
  			})
  			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int whichButton) {
  					if (DEBUG) Log.d("jbh", "Welcome: check restore last backup negative: canceled restore...");
  					
  					finish();
  				}
  			})
  			.create();
  			
  			rc = restore_dial;
  			break;
  		}
  			
  		return rc;
  	}
  	
  	@Override
  	protected void onPause() {
  		super.onPause();
  		
  		// Both dialogs are dismissed on pause because onResume shows one again.
  		if ( welcome_dial != null) { 
  			welcome_dial.dismiss();  			
  		}
  		if ( restore_dial != null ) {
  			restore_dial.dismiss();
  		}
  	}
  	
  	@Override
  	protected void onResume() {
  		super.onResume();
  		
  		// Dialogs are shown from onResume so they reappear after the
  		// activity comes back; 'welcome_done' decides whether the welcome
  		// or the restore dialog is shown
  		  		
  		if (!welcome_done) {
  			// Once welcome_done is true, coming back to this activity goes straight to the restore
  			// question, using the mFile kept in saved state.
  			showDialog(KLConstants.OPENING_MESSAGE);
  		} else {
  			showDialog(KLConstants.CHECK_RESTORE_LAST_BACKUP);
  		}
  	}
  	
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    //
    // 	FIRSTTIME LAUNCHED WELCOME
    //
    
    void firstTimeProcessing() {
		if (DEBUG) Log.d("jbh", "Welcome: entered firstTimeProcessing");
		
		// One time only processing

		if (eulaprefs.getBoolean("applist_built", true)) {

			if (DEBUG) Log.d("jbh","Welcome: firstTimeProcessing: firstime is TRUE");
			// Clearing the flag first makes every later launch take the else branch and finish at
			// once.
			eulaprefs.edit().putBoolean("applist_built", false).commit();
			// Posting queues the check on the UI thread to run after the current dialog callback
			// returns.
			llv.post(new checkRestoreLastBackup());	// run it after the dialog exits
		} else {			
			finish();
		}
    }
    
    class checkRestoreLastBackup implements Runnable {
    	
        @Override
        public void run() {
        	LauncherDB ldb = new LauncherDB(Welcome.this);
        	
        	// Any stored launcher means this is not a fresh install, so there is nothing to
        	// restore.
        	if (ldb.size() > 0) {
    			if (DEBUG) Log.d("jbh", "Welcome: checkRestoreLastBackup: returning, we have launchers");

        		// cleanup runs on both branches before the database object is dropped.
        		ldb.cleanup("Welcome: RestoreLastBackup");
        		finish();
        	} else {
    			if (DEBUG) Log.d("jbh", "Welcome: checkRestoreLastBackup: Have " + ldb.size() + " launchers");
        		
        		ldb.cleanup("Welcome: RestoreLastBackup");
        		
        		// First run ever with: no db entries, and valid backup file on sdcard
        		
        		Backup bak = new Backup(Welcome.this);
        		
        		ArrayList<File> bf = bak.getBackupFilesOnSDCARD();

        		// A null or empty list means no backup, so the activity just finishes.
        		if ( bf  != null && bf.size() > 0 ) {
        			// The first file in the list returned by getBackupFilesOnSDCARD is offered;
        			// its name feeds the dialog's OK handler.
        			mFile = bf.get(0).getName();
        			
        			if (DEBUG)Log.d("jbh", "Welcome: checkRestoreLastBackup: Last backup file: " + mFile);
        			showDialog(KLConstants.CHECK_RESTORE_LAST_BACKUP);
        		} else {
        			if (DEBUG) Log.d("jbh", "Welcome: RestoreLastBackup: Exiting, no backup files");
             		finish();
        		}
        	}
        }
    }

}
