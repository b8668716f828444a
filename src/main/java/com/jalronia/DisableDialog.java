/*
 * Shows a single alert telling the user that commands are temporarily disabled, and closes the
 * activity when the user presses OK or Back. The dialog is requested on every resume and dismissed
 * on every pause. Analytics sessions open in onStart and close in onStop.
 */
package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;

public class DisableDialog extends Activity {
    boolean DEBUG = false;

    Dialog dial = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.welcome);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	// Any id other than 11 returns null, so no dialog is shown for it.
	dial = null;
	switch (id) {
	case 11:

	    dial = new AlertDialog.Builder(this)
		    .setTitle(
			    getString(R.string.disable_alert)
				    + " Commands temporarily disabled...")
		    .setIcon(R.drawable.alert_dialog_icon)
		    .setMessage(getString(R.string.disable_msg))
		    .setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface di, int keycode,
				KeyEvent ke) {
			    // Consuming Back here finishes the activity instead of only cancelling the dialog,
			    // which would leave the bare welcome layout on screen.
			    if (keycode == KeyEvent.KEYCODE_BACK) {
				DisableDialog.this.finish();
				return (true);
			    }
			    return (false);
			}

		    })
		    .setPositiveButton(R.string.ok,
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int whichButton) {
				    DisableDialog.this.finish();
				}
			    }).create();

	    break;
	}
	return (dial);
    }

    @Override
    protected void onPause() {
	super.onPause();
	// dial is set by the time a pause happens, because onResume always precedes onPause and its
	// showDialog call created the dialog.
	dial.dismiss();
    }

    @Override
    protected void onResume() {
	super.onResume();
	showDialog(11);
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
