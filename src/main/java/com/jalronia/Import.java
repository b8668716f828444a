/*
 * Asks the user for a backup filename and accepts it only if it exactly matches the name of a file
 * Backup reports on the SD card. On success it returns RESULT_OK to the caller with the name under
 * the IMPORTFILE extra and finishes; otherwise it shows a toast and stays open for another try.
 * Both the import button and Enter or D-pad centre in the text field submit.
 */
package com.jalronia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

public class Import extends Activity {
	private static boolean DEBUG = false;

	private EditText fileet;
	private Button filebtn;

	/**
	 * Reused on every successful submit; the activity finishes right after, so each is filled at
	 * most once.
	 */
	private Bundle bundle = new Bundle();
	Intent mIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importres);

		fileet = (EditText) findViewById(R.id.etid);
		filebtn = (Button) findViewById(R.id.importbtn);
		filebtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				submitImportFile();
			}
		});
		fileet.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is acted on, so one press of Enter submits once instead of also on
				// key-up.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						submitImportFile();
						return true;
					} // switch
				}
				return false;
			} // onKey
		}); // OnKeyListener

	} // onCreate()

	private void submitImportFile() {
		String filename = fileet.getText().toString().trim();
		if (DEBUG) Log.d("jbh", "Import: filename: " + filename);
		// An empty name short-circuits before the SD card listing is fetched.
		if (filename.equals("") || fileExistsOnSDCARD(filename) == false) {
			Toast.makeText(this, "ERROR: Import filename is invalid or doesn't exist on SDCARD, Please Re-Try",
					Toast.LENGTH_LONG).show();
		} else {
			bundle.putString(getString(R.string.IMPORTFILE), filename);
			mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
			finish();
		}
	} // submitImportFile()

	/**
	 * Matches on the bare file name with a case-sensitive equals, so a full path or different case
	 * is rejected; an empty listing returns false at once.
	 */
	private boolean fileExistsOnSDCARD(String filename) {
		Backup bak = new Backup(this);
		ArrayList<File> fl = bak.getBackupFilesOnSDCARD();
		if (fl.size() <= 0)
			return false;
		else {
			if (DEBUG) Log.d("jbh", "Import: # of files on SDCARD: " + fl.size() + " filename: " + filename);
			for (int i = 0; i < fl.size(); i++) {
				if (DEBUG) Log.d("jbh", "Import: i: " + i + " file on SDCARD: " + fl.get(i).getName());
				if (fl.get(i).getName().equals(filename))
					return true;
			} // for
		} // else
		return false;
	} // fileExistsOnSDCARD()
	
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
	
}// class
