/*
 * Offers to restore a backup only when the launcher database is empty. onCreate checks the
 * database size, takes the first file of the backup list and shows dialog 8, and each of the
 * dialog's buttons ends the activity. Confirming returns RESULT_OK with that file's name under the
 * BACKUPFILE key. Every other path returns RESULT_CANCELED. Analytics sessions open in onStart and
 * close in onStop.
 */
package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

public class RestoreLastBackup extends Activity {

	private static final boolean DEBUG=false;	// ONLY FOR NON-ANNOYING MESSAGES!!
	
	/**
	 * Bare file name of the first backup in the list. onCreate sets it before showing the dialog,
	 * and the OK listener reads it later.
	 */
	String mFile;

	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buildapplist);
		
		// cleanup is called on both branches, so the database is released whether the activity
		// finishes at once or goes on to the dialog.
		LauncherDB ldb = new LauncherDB(this);
		if (ldb.size()>0) {
			// Have contents, skip out:
			ldb.cleanup("RestoreLastBackup");
			setResult(RESULT_CANCELED, null);
			this.finish();
		} else {
			ldb.cleanup("RestoreLastBackup");			// empty db, cleanup and close up
			// Get the top backup file on SDCARD, if any:
			Backup bak = new Backup(this);
			ArrayList<File> backupFiles=bak.getBackupFilesOnSDCARD();
			// A null list means the SD card could not be read, so null and empty lists both
			// cancel.
			if (backupFiles!=null && backupFiles.size()>0) {
				mFile=backupFiles.get(0).getName();
				// The id must match the case in onCreateDialog, which returns null for any other
				// id.
				showDialog(8);
			} else {
				// No backup files available, go back
				setResult(RESULT_CANCELED, null);
				this.finish();
			}
		}
	}
	protected Dialog onCreateDialog(int id) {
		Dialog dial = null;
		switch (id) {
	    case 8:
	    		dial=new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
			    .setTitle("Restore Last Backup?")
			    .setMessage(getString(R.string.restorelastbackup))
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Backup Computed Filename, use it in the restore:
			        	FlurryAgent.onEvent("kd_restore_last_backup");
						Bundle bundle=new Bundle();
						// The caller gets only the file name, not a path.
						bundle.putString(getString(R.string.BACKUPFILE), mFile);
				
						Intent mIntent = new Intent();
					    mIntent.putExtras(bundle);
						setResult(RESULT_OK,mIntent);
					    finish();  
			        }
			    })
			    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
						setResult(RESULT_CANCELED, null);
					    finish();
			        }
			    })
			    .create();
			    
	        break;
	    default:
	    		break;
		}
		return dial;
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
