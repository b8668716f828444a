/*
 * Acts as the entry activity: it checks for updates, then makes sure the EULA has been accepted
 * before anything else runs. Acceptance is kept as "eula.accepted" in the "eula" preferences;
 * until it is true a dialog is shown, and refusing or cancelling closes the activity. Once
 * accepted, invokeKeyDirector is posted to the UI thread. It adds the welcome items to the
 * transcript, rebuilds the anchor database if the bundled docs version changed, starts KeyDirector
 * (passing the startup launcher name when that feature is on), and finishes Startup.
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
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * Startup activity for EULA display
 * 
 */

public class Startup extends Activity {
    private boolean DEBUG = false;
    /**
     * Used only as a view to post runnables onto the UI thread, one of them with a delay.
     */
    LinearLayout llv;
    /**
     * The "eula" preferences file, which holds the acceptance flag.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The same settings file the Settings screen writes; the upgrade check is on unless the
		// user has turned it off.
		SharedPreferences upgradePrefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);
		if (upgradePrefs.getBoolean(getString(R.string.upgradepref), true)) {
			new UpdateHelper(this);
		}
        setContentView(R.layout.welcome);
        llv = (LinearLayout) findViewById(R.id.welcomeid);
	    // Mode 0 is MODE_PRIVATE.
	    prefs = getSharedPreferences("eula", 0);

        // Must come after llv and prefs are set, because both are used by showEula and by the
        // runnable it may post.
        showEula();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (DEBUG) Log.d("jbh","Startup: onActivityResult: requestCode: " + requestCode);

        // Any cancelled result closes Startup, whatever the request code.
        if (resultCode == RESULT_CANCELED) {
            if (DEBUG) Log.d("jbh","Startup: exited onActivityResult in Startup on RESULT_CANCELED...");
            finish();
        } else {
            switch(requestCode) {
            case KLConstants.KEYDIRECTORREQUEST:
            	if (DEBUG) Log.d("jbh","Startup: onActivityResult: KeyDirector on RESULT_OK...");
            	finish();
                break;
            // The 500 ms delay is applied only on this path; the EULA paths post the runnable with
            // no delay.
            case KLConstants.RESTOREFINISHREQUEST:
                if (DEBUG) Log.d("jbh", "Startup: onActivityResult: RestoreFinishRequest OK");
                // short delay before invoking KeyDirector
                llv.postDelayed(new invokeKeyDirector(), 500);
                break;
           }
        }
    }
   
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        	// Matches the id passed to showDialog in showEula.
        	case 23:
        	    dialog = new AlertDialog.Builder(this)
        	     .setTitle(R.string.eula_title)
        	     .setCancelable(true)
        	     .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
        	         public void onClick(DialogInterface dialog, int which) {
        	             // The flag is committed before the runnable is posted, so the next launch
        	             // skips the dialog.
        	             prefs.edit().putBoolean("eula.accepted", true).commit();
        	             if (DEBUG) Log.d("jbh", "ShowEula: Just Accepted Eula: invoking KeyDirector");
        	           	 dialog.dismiss();
        	           	 // Posting queues the launch on the UI thread to run after this click
        	           	 // callback returns, not inside it.
        	           	 llv.post(new invokeKeyDirector());

        	         }
        	     })
        	     .setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
        	         public void onClick(DialogInterface dialog, int which) {
        	             // Close the activity as they have declined the EULA
        	             finish(); 
        	         }
        	     })
        	     .setOnCancelListener(new DialogInterface.OnCancelListener() {
 	               // Leaves "eula.accepted" false, so the dialog appears again at the next launch,
 	               // as it does after a refusal.
 	               public void onCancel(DialogInterface dialog) {
        	                // Close the activity as they have declined the EULA
        	                finish(); 
        	            }
        	     })
        	     .setMessage(readEula(this))
        	     .create();
       		 break;
        	default:
        		// Any other id gets no dialog.
        		dialog = null;
        		break;
        }
        return dialog;
    }

    /** 
     * Displays the EULA if necessary. This method should be called
     * from the onCreate() method by applications that wishes to display 
     * and require an EULA to be shown.

     * @return true if the EULA has already been accepted or false otherwise 
     *         and displays the EULA.
     */
    boolean showEula() {
        // A missing flag counts as not accepted.
        if (!prefs.getBoolean("eula.accepted", false)) {
 	          showDialog(23);
 	          return false;
        } else {
        	if (DEBUG) Log.d("jbh", "ShowEula: Eula Previously Accepted: invoking KeyDirector");
        	llv.post(new invokeKeyDirector());
        }
        return true;
    }
    
    /**
     * Reads the "EULA" asset line by line and appends '\n' after every line, including the last,
     * so "A" and "B" give "A\nB\n". If reading fails, an empty text is returned.
     */
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        String line;
        StringBuilder buffer = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));
            buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
        } catch (IOException e) {
          // Replaces any text already read, so a read that fails part way shows nothing rather
          // than a partial EULA.
          buffer = new StringBuilder("");
        } finally {
            // in is still null if opening the asset failed; closeStream allows for that.
            closeStream(in);
        }
     
        return buffer;
    }

    /**
     * Ignores a null stream and swallows any IOException from close.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
    
    /**
     * Loads the saved transcript items, appends the help, how-do-I, FAQ and welcome entries in
     * that order, then saves the list once after all four are added.
     */
    private void sendWelcomeItemsToTranscript() {
    	TranscriptDB tdb = new TranscriptDB(this);
    	ArrayList<Map<String, String>> mItems = tdb.getAll(this);

    	if (DEBUG) Log.d("jbh","Startup: sendWelcomeToTranscript()...");
 	        	
        tdb.sendToTranscript(this, mItems, getString(R.string.help), getString(R.string.helpdescr));
        tdb.sendToTranscript(this, mItems, getString(R.string.howdoi), getString(R.string.howdoidescr));
        tdb.sendToTranscript(this, mItems, getString(R.string.faq), getString(R.string.faqdescr));
        tdb.sendToTranscript(this, mItems, getString(R.string.welcom), getString(R.string.welcomdescr));
        tdb.saveTranscriptToDB(this, mItems, "Startup: sendWelcomeItemsToTranscript...");
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
  	/**
  	 * An inner class, so its run method calls the Startup instance's methods and ends by finishing
  	 * that activity.
  	 */
  	class invokeKeyDirector implements Runnable {
  		public void run() {
        	SharedPreferences eulaprefs = getSharedPreferences("eula", 0); 

  			// The default is true, so the welcome items are sent on every pass unless
  			// "applist_built" has been stored as false.
  			if(eulaprefs.getBoolean("applist_built", true)) {
  				sendWelcomeItemsToTranscript();
  			}

  	    	SharedPreferences setprefs=getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE); 
 	            
  	        // Runs before KeyDirector is started, so the anchor database is up to date when
  	        // KeyDirector opens.
  	        initAnchorDB(setprefs);

  	        Intent i = new Intent().setClass(Startup.this, KeyDirector.class);
    		// The launcher name is passed as INPUTARG only when the startup feature is on and a
    		// launcher other than the default has been stored.
    		boolean stlpref = setprefs.getBoolean(getString(R.string.startuplauncherpref), false);
    		if(stlpref) {
    			String stlname = setprefs.getString(getString(R.string.startuplaunchernamepref), 
    					getString(R.string.startuplaunchernamepref_default));
    			if(!stlname.equals(getString(R.string.startuplaunchernamepref_default)))
    				i.putExtra(getString(R.string.INPUTARG), stlname);
    		} 
    		startActivity(i);

    		if (DEBUG) Log.d("jbh","Startup: invokeKeyDirector: after KeyDir getResult...");
    		// Finishing right after the launch keeps Startup off the back stack.
    		finish();  // exits Startup.java
  			
  		}

  		/**
  		 * Compares the docs version parsed from the anchor XML with the one stored in settings.
  		 * When none is stored, or the two differ, it purges and re-parses the database, stores the
  		 * new version and resets anchor_db_loaded to false. For example, stored "3" and XML "4"
  		 * cause a rebuild; equal values leave everything as it is.
  		 */
  		private void initAnchorDB(SharedPreferences sprefs) {
  			// Read values from the XML file
  			String xmlDocsVersion=AnchorDB.parseDocsVersionFromAnchorXML(Startup.this);
  			// Read value from preferences
  	      	String deviceDocsVersion=sprefs.getString(getString(R.string.anchor_docs_version), null);
  	      	// The null test comes first, so a first run with nothing stored always rebuilds.
  	      	if ((deviceDocsVersion == null) || !xmlDocsVersion.equals(deviceDocsVersion)) {
  	      		AnchorDB adb = new AnchorDB(Startup.this, "Startup before purge");
  	            if (DEBUG) Log.d("jbh", "Startup: Purging Anchor DB...");
  	            adb.purge();
  	            if (DEBUG) Log.d("jbh", "Startup: Rebuilding Anchor DB...");
  	            // A new AnchorDB instance is opened after the purge for the re-parse.
  	            AnchorDB adb1 = new AnchorDB(Startup.this, "Startup after purge, before invoking KD");
  	            adb1.parseAnchorXML(Startup.this);
  	            if (DEBUG) Log.d("jbh", "Startup: Anchor DB size: " + adb1.size("anchortable"));
  	            adb1.cleanup("Startup: before invoking KD");

  	            // Stored only after a rebuild, so the next launch with the same XML skips this
  	            // block.
  	            sprefs.edit().putString(getString(R.string.anchor_docs_version), xmlDocsVersion).commit();
  	            sprefs.edit().putBoolean(getString(R.string.anchor_db_loaded), false).commit(); 
  	      	}
  		}
  
 	}
}
