/*
 * Lists each line of a named backup file from the card, one row per line. If the file cannot be
 * read as a backup, it shows an error toast and finishes instead.
 */
package com.jalronia;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * Shows the lines of the backup file named in the BACKUPFILE extra. A name that is not a
 * readable backup file gives an error toast and closes.
 */
public class ViewBackup extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewbackup);

		String filename = getIntent().getStringExtra(getString(R.string.BACKUPFILE));
		ArrayList<String> lines = new Backup(this).readBackupFileOnSDCARD(filename);
		// Null comes back for any name that is not a readable backup file, such as a restore list
		// date label.
		if (lines == null) {
			Toast.makeText(this, "ERROR: " + filename + " is not a backup file on the SDCARD", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each session start is paired with the end in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
