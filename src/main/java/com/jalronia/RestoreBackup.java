package com.jalronia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the backup files on the SD card. A short click opens one in ViewBackup. Choosing it from
 * the long-click menu returns its file name to the caller with RESULT_OK.
 */
public class RestoreBackup extends ListActivity {

	
	/**
	 * SELECT_ID and HELP_MENU_ID share one value but never collide: context-menu picks arrive in
	 * onContextItemSelected and options-menu picks in onOptionsItemSelected.
	 */
	private static final int SELECT_ID = Menu.FIRST;
	private static final int HELP_MENU_ID = Menu.FIRST;	// Number 1
	
	private Backup bak;

	private ArrayAdapter<String> mAdapter;

	private static final boolean DEBUG=false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restorebackup);
			
		// Get the backup files on the SDCARD:
		bak = new Backup(this);
		ArrayList<File> backupFiles=bak.getBackupFilesOnSDCARD();
		// A null list means the SD card could not be read, which is different from an empty list;
		// both cancel and finish before any adapter is set.
		if(backupFiles==null) {
			Toast.makeText(this, "ERROR: SDCARD not available or read failed...'restor' Canceled.", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		} else if (backupFiles.size()>0) {
			// Display strings keep the same index as backupFiles, so adapter position i names file
			// i.
			String [] files=new String[backupFiles.size()];
			for (int i=0 ; i < backupFiles.size() ; i++) {
				String file=backupFiles.get(i).getName();
				// Only names with this prefix have a timestamp to show as a TDS; any other name is
				// listed as it stands and must still resolve through getFilenameFromItem.
				if(file.startsWith("keydirector_bak_",0)) {
					files[i]=bak.file2tds(file);		// Convert file name to a TDS string
				} else {
					files[i]=file;		// No change
				}
			}
			mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, files);
			setListAdapter(mAdapter);
			this.registerForContextMenu(getListView());
		} else {
			Toast.makeText(this, "No Backup Files To Select...'restor' Canceled", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	/**
	 * Reads fixed offsets 0, 3, 6, 12, 15 and 18, so the input must be at least 20 characters in
	 * exactly this layout. "mm/dd/yy at hh:mi:ss" becomes "keydirector_bak_mmddyy_hhmiss".
	 */
	private String tds2file(String tds) {
		// Convert a "mm/dd/yy at hh:mi:ss" TDS back to a file name
		String mm,dd,yy,hh,mi,ss;
		mm=tds.substring(0,2);
		dd=tds.substring(3,5);
		yy=tds.substring(6,8);
		hh=tds.substring(12,14);
		mi=tds.substring(15,17);
		ss=tds.substring(18,20);
		String result="keydirector_bak_"+mm+dd+yy+"_"+hh+mi+ss;
		return result;
	}
	/**
	 * An item is treated as a TDS only if it holds '/', ':' and " at " together.
	 */
	private String getFilenameFromItem(String item) {
		String fname;
		// Take the ListItem and check to see if it represents a TDS
		// for an existing file, if so...convert to file name.
		// Otherwise simply return the item itself.
		//
		// Used for both context (long click) as well as a normal list
		// selection (short click)
		//
		if (	item.indexOf('/') != -1	// TDS date separator
			&&	item.indexOf(':') != -1	// TDS time separator
			&&	item.contains(" at ")	// TDS "at" indicator
			) {
			// Replace "item" with an equivalent filename reference:
			fname=tds2file(item);
			File fo=new File(bak.getBackupDir(),fname);
			// The bare name is tried first, then the same name with ".json"; the first one that
			// exists in the backup directory wins.
			if(!fo.exists()) {
				// Try an equivalent filename with .json extension:
				String jfname=fname+".json";
				File fo1=new File(bak.getBackupDir(),jfname);
				if(!fo1.exists()) {
					// File doesn't exist, so leave in TDS...error "should" be caught by ViewBackup
					fname=item;
				} else {
					fname=jfname;
				}
			}
		} else {
			fname=item;
		}
		return fname;
	}
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Bundle bundle=new Bundle();		
		// The item is resolved by position, because the displayed text may be a TDS rather than a
		// file name.
		String filename=getFilenameFromItem(mAdapter.getItem(position));
		bundle.putString(getString(R.string.BACKUPFILE), filename);
		Intent i=new Intent().setClass(this, ViewBackup.class);
		i.putExtras(bundle)  ;
		startActivity(i);
	}
	// Create Context dialog:  (long-click)
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.backup_contextmenu));
		menu.add(0, SELECT_ID, 0, R.string.select_backupfile);
	}
	public boolean onContextItemSelected(MenuItem item) {
		boolean b=true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case SELECT_ID:	// Return the selected backup file
				//
				// Might want to check integritiy of the backup file here
				// NOTE: Use the "mAdapter.getItem(info.position)" instead of info.id
				// since some Item id's will be file names and some will be TDS constructs
				// Call getFilenameFromItem to determine:
				String filename=getFilenameFromItem(mAdapter.getItem(info.position));
				Bundle bundle=new Bundle();
				bundle.putString(getString(R.string.BACKUPFILE), filename);
		
				Intent mIntent = new Intent();
			    mIntent.putExtras(bundle);
				setResult(RESULT_OK,mIntent);
			    finish();
			    b=true;
			    break;
			default:
				b=super.onContextItemSelected(item);
		}
	    return b;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item1=menu.add(0, HELP_MENU_ID,0,"HELP");
		item1.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b=true;
	
		switch (item.getItemId()) {
			case HELP_MENU_ID:
				Intent mIntent = new Intent(this, Help.class);
				startActivity(mIntent);
				break;
			default:
				b=super.onOptionsItemSelected(item);
		}
	    return b;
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
