/*
 * Lets the user pick the phone's ringer mode from a single-choice dialog. Each tap applies its
 * mode at once: OK keeps it, while Cancel or back restores the mode that was in force when the
 * activity was created. That original mode is saved across recreation through the instance state.
 * Each onResume shows the dialog, and each onPause dismisses and removes it, so the next resume
 * rebuilds it from the current mode.
 */
package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class ToggleRingerMode extends Activity {
 	boolean DEBUG=false;
 	/**
 	 * The dialog most recently built by onCreateDialog; onPause dismisses it.
 	 */
 	Dialog dial=null;
	/**
	 * The ringer mode to go back to when the user cancels.
	 */
	int origMode;
	AudioManager mAm=null;
	/**
	 * mode2item and item2mode are inverse maps, three entries each, filled by
	 * initToggleRingerModeMaps.
	 */
	final Map<Integer,Integer> mode2item = new HashMap<Integer, Integer>(3); 
	final Map<Integer,Integer> item2mode = new HashMap<Integer, Integer>(3); 

	private static final int HELP_MENU_ID= Menu.FIRST;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

        initToggleRingerModeMaps();

        mAm = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Read before restoreInstanceState, so after recreation the saved original wins. For
        // example, if the user tapped Silent and then rotated, the current mode is Silent but the
        // restored origMode stays Normal.
        origMode = mAm.getRingerMode();
        restoreInstanceState(savedInstanceState);
        if (DEBUG) Log.d("jbh", "KD: origMode: " + origMode + " item for origMode " + mode2item.get(origMode));
	}

	protected void restoreInstanceState(Bundle inState) {
	    	// inState is null on first creation, and origMode then keeps the current mode.
	    	if (inState!=null) 
	    		origMode=inState.getInt(getString(R.string.TOGRMMODE));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Stores origMode under the TOGRMMODE key that restoreInstanceState reads.
	    outState.putInt(getString(R.string.TOGRMMODE),origMode);
	}

    // maps ringer modes to dialog list positions and back
    private void initToggleRingerModeMaps() {
    	// Positions 0, 1 and 2 must line up with the order of the entries in
    	// toggle_ringer_preferences, because the dialog's tapped index is turned back into a mode
    	// through item2mode.
    	mode2item.put(AudioManager.RINGER_MODE_NORMAL, 0);
    	item2mode.put(0, AudioManager.RINGER_MODE_NORMAL);
    	mode2item.put(AudioManager.RINGER_MODE_SILENT, 1);
    	item2mode.put(1, AudioManager.RINGER_MODE_SILENT);
    	mode2item.put(AudioManager.RINGER_MODE_VIBRATE, 2);
    	item2mode.put(2, AudioManager.RINGER_MODE_VIBRATE);
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case KLConstants.TOGGLE_RINGER_MODE:
          dial= new AlertDialog.Builder(this)
          .setIcon(R.drawable.alert_dialog_icon)
          .setTitle(R.string.togrmdial)
          // The mode in force is marked, so a dialog rebuilt after a tap shows the tapped mode.
          .setSingleChoiceItems(R.array.toggle_ringer_preferences, mode2item.get(mAm.getRingerMode()), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  /* User clicked on a radio button do some stuff */
                   if (DEBUG) Log.d("jbh","KD: togrm: selected: "+ whichButton + " origMode:" + origMode + " setting to mode " + item2mode.get(whichButton));
                   // The mode changes on the tap itself and the dialog stays open, so OK has
                   // nothing left to apply.
                   mAm.setRingerMode(item2mode.get(whichButton));
              }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
          		   if (DEBUG) Log.d("jbh","KD: togrm: user hit BACK, origMode:" + origMode + " setting to origmode...");
            	   // Back restores the original mode, like Cancel, before closing.
            	   mAm.setRingerMode(origMode);
           		   finish();
               }
          })
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
         		  // Keeps whatever mode the last tap set.
         		  finish();
              }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  /* User clicked No so do some stuff */
            	  if (DEBUG) Log.d("jbh","KD: togrm: user hit CANCEL, origMode:" + origMode + " whichbutton: " + whichButton + " setting to origmode...");
            	  mAm.setRingerMode(origMode);
           		  finish();
              }
          })
          .create();
       
          break;
         }
         // For any other id, dial is returned as it already was.
         return dial;
      }

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the dialog as well as dismissing it makes the next showDialog call
		// onCreateDialog again, so the dialog marks the ringer mode in force at that time.
		dial.dismiss();
		removeDialog(KLConstants.TOGGLE_RINGER_MODE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the dialog comes back after the activity has been paused.
		showDialog(KLConstants.TOGGLE_RINGER_MODE);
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
        	  Intent help = new Intent(this,Help.class);
        	  startActivity(help);
        	  break;
          default:
  			result= super.onOptionsItemSelected(item);
  			break;
          }
          return result;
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
}
