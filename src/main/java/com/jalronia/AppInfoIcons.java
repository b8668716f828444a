package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List screen of the apps held in AppDB. Picking a row returns its name, package and class to the
 * caller with RESULT_OK. An empty AppDB returns RESULT_CANCELED and finishes at once.
 */
public class AppInfoIcons extends ListActivity {

	private static final boolean DEBUG=false;

	private static final int DIALOG_SEARCH = 1;

	private static final int APP_ICONS_MENU_ID = Menu.FIRST;
	private static final int SEARCH_MENU_ID = Menu.FIRST+1;
	private static final int HELP_MENU_ID = Menu.FIRST+2;

	private static final int UNINSTALL_ID = Menu.FIRST; // used by the CONTEXT MENU

	private I2Adapter mAdapter;

	private Bundle bundle = new Bundle();
	SharedPreferences prefs;

	private ArrayList<Map<String, String>> mItems = new ArrayList<Map<String, String>>();

	private  ProgressDialog mProgressDialog;

	View dialogView = null;

	AppDB appDb;
	
	List<AppLauncher> applist; // result set of all apps' info
	Drawable defIcon; // standard app icon to use

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_list);

		prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);

		appDb = new AppDB(this, "AppInfoIcons: onCreate");

		// mAdapter is only created on this branch, which is why onResume checks it for null before
		// use.
		if (appDb.size() > 0) {
			PackageManager pm = getPackageManager();
			defIcon = pm.getDefaultActivityIcon(); // use one icon to standard Android app icon
			
	        // add items to the list
			mAdapter = new I2Adapter(this);
			// Rows are added in this sorted order. Both searches return the first hit, so they
			// land on the alphabetically first match.
			applist=appDb.sort(); // sort apps on name
			for (int i = 0; i < applist.size(); i++) {
				// Row keys are resource strings. getView, onListItemClick, the searches and the
				// context menu must read each row with these same keys.
				Map<String, String> map = new HashMap<String, String>(); // each list item is a key value pair map
				AppLauncher al = applist.get(i);
				
				map.put(getString(R.string.ENTRY), al.getName());
				map.put(getString(R.string.EXPANDED), al.getAppDescr());
				
				map.put(getString(R.string.APPPKG), al.getPkg());
				map.put(getString(R.string.APPCLASS), al.getCls());
				
				// The adapter was built on mItems, so add appends to that list.
				mAdapter.add(map);
			}

			postGUI();
		} else {
			appDb.cleanup("AppInfo no apps found");
			Toast.makeText(AppInfoIcons.this, "ERROR: No Apps To Select...Canceled",
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	private void postGUI() {
		appDb.cleanup("AppInfoIcons: end of onCreate");
		// The list shows the row maps filled above, not live data from appDb.
		setListAdapter(mAdapter);
		alphaKeyShortcutListener();
		registerForContextMenu(getListView());
	}

	/** Is called when an app is selected from the list of apps.
	 * User tapped an app, from the list of apps.
	 */
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		appDb.cleanup("AppInfoIcons: onListItemClick");

		// position indexes the adapter, so it follows the adapter's current contents, including
		// rows dropped by the uninstall menu.
		String title = getRowObject(position).get(getString(R.string.ENTRY));
		String pkg = getRowObject(position).get(getString(R.string.APPPKG));
		String cls = getRowObject(position).get(getString(R.string.APPCLASS));

		// bundle is a field that is reused. The three keys are overwritten on each pick, and
		// finish follows, so only one pick is ever returned.
		bundle.putString(getString(R.string.APPNAME), title);
		bundle.putString(getString(R.string.APPPKG), pkg);
		bundle.putString(getString(R.string.APPCLASS), cls);

		// pass data back to main dialog
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);

		finish(); // end this activity class

	}

	/** Returns the row's data from the list adapter, so the row that is
	 * found matches the list's current order.
	 */
	private Map<String, String> getRowObject(int position) {
		ArrayAdapter<Map<String, String>> adapter = (ArrayAdapter<Map<String, String>>)getListAdapter();
		return adapter.getItem(position);
	}

	/** When user presses an alpha key, find the matching application.
	 */
	void alphaKeyShortcutListener() {
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) { // handles ALL keys
				boolean hdl=false; // assume not handled

				// Acting on key-up as well would jump and show the toast twice per press.
				if (event.getAction() == KeyEvent.ACTION_DOWN) { // do NOT process BOTH up/down events
					// ONLY substitute key events...ignore the rest
					char ch = event.getDisplayLabel(); // get PRESSED key's alphanumeric char
					String alphakeys = AppInfoIcons.this.getText(R.string.alphakeys).toString();
					// Keys whose label is not in alphakeys return false, so the ListView keeps its
					// default handling of them.
					if (alphakeys.indexOf(ch) == -1) hdl=false; // not one of the alpha keys we want
					else {
						// search for the first match for the selected character
						int pos= searchForMatchingAppByChar(ch);
						if (pos != -1) {
							hdl=true;
							AppInfoIcons.this.setSelection(pos); // set cursor to first position found
							Toast.makeText(AppInfoIcons.this, String.valueOf(ch), Toast.LENGTH_SHORT).show(); // flash the letter on screen
						} else {
							hdl=false; // didn't find a match
						}
					}
				}
				// true consumes the event, so the list does not also move on the same key.
				return hdl; // if handled, disable default key processing
			}
		});
	}
	/** Search list for the first application, which starts with the specified
	 * character.
	 * 
	 * @param ch Character to check against list's first character.
	 * @return index of matching application, or -1.
	 */
	private int searchForMatchingAppByChar(char ch) {

		// Both cases of ch are compared, so 'g' and 'G' find the same row.
		char lch = Character.toLowerCase(ch);
		char uch = Character.toUpperCase(ch);

		for (int i=0; i< mAdapter.getCount(); i++) {
			// Needs every ENTRY to hold at least one non-blank character, or charAt(0) throws.
			char appfc=mAdapter.getItem(i).get(getString(R.string.ENTRY)).trim().charAt(0);
			if (appfc == uch || appfc == lch) return i;
		}
		return -1; // didn't find a match
	}

	/**
	 * Case-insensitive prefix search that returns the first row index or -1. Null or empty input
	 * returns -1. For example, "cal" matches "Calculator".
	 */
	private int searchForMatchingAppByStr(String str) {
		if (str==null || str.equals("")) return -1;
		String lcstr=str.toLowerCase();
		for (int i=0; i< mAdapter.getCount(); i++) {
			String app=mAdapter.getItem(i).get(getString(R.string.ENTRY)).trim();
			String lcapp=app.toLowerCase();
			if (app.startsWith(str) || lcapp.startsWith(lcstr)) return i;
		}
		return -1; // didn't find a match
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// toggle menu option based on preference
		super.onPrepareOptionsMenu(menu);
		// This runs before each display of the menu. Removing and re-adding keeps a single toggle
		// item whose label follows the current preference.
		menu.removeItem(APP_ICONS_MENU_ID);

		String label = getString(R.string.enable_appicons);
		// When icons are shown the item offers to disable them, and otherwise to enable them.
		if (prefs.getBoolean(getString(R.string.prefs_app_icons_display), false)) label = getString(R.string.disable_appicons);
		
		menu.add(Menu.NONE, APP_ICONS_MENU_ID, Menu.NONE, label);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(Menu.NONE, SEARCH_MENU_ID, 1, "SEARCH").setIcon(android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE, HELP_MENU_ID, 2, "HELP").setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case APP_ICONS_MENU_ID:
				toggleAppIcons();
				return true;

			case SEARCH_MENU_ID:
				// showDialog calls onCreateDialog only once per id, then onPrepareDialog on every
				// display.
				showDialog(DIALOG_SEARCH); // Always use this to make sure dialog is handled properly by Android lifecycle
				return true;

			case HELP_MENU_ID:
				startActivity(new Intent(this, Help.class));
				return true;
				
			}
		 
		return super.onOptionsItemSelected(item);
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// the dialog must remain the same throughout this activity's lifecycle (created by dialog)
		// but this allows the text in the dailog box to be reset to blank each time its displayed
		if (dialogView != null) ((EditText)dialogView.findViewById(R.id.search_applist)).setText("");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	
		switch (id) {
		
		case DIALOG_SEARCH:
			
			// Kept in a field so the OK handler and onPrepareDialog reach the same EditText.
			dialogView = LayoutInflater.from(this).inflate(R.layout.search_applist, null);

			dialog = new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_menu_search)
    		.setTitle(R.string.search_applist_title)
    		.setView(dialogView)
    		.setPositiveButton(R.string.ok, 
    				new DialogInterface.OnClickListener() {
    		
    			public void onClick(DialogInterface dialog, int whichButton) {

    				EditText et = (EditText)dialogView.findViewById(R.id.search_applist);
    				String str=et.getText().toString().trim();
    				if (str == null || str.equals("")) return; // no pattern to search on
    				
					int pos= searchForMatchingAppByStr(str);
					if (pos == -1) {
						Toast.makeText(AppInfoIcons.this, "No Match...", Toast.LENGTH_SHORT).show();	
					} else {
						AppInfoIcons.this.setSelection(pos); // set cursor to first position found
						
						String appname = mAdapter.getItem(pos).get(getString(R.string.ENTRY)).trim();
						Toast.makeText(AppInfoIcons.this, appname, Toast.LENGTH_SHORT).show();	
					}
					
    				} // onClick
    			}) // setPositiveButton
    		.create();
    		break;

		case KLConstants.BUILD_APP_PROGRESS:
			// Indeterminate and not cancelable, so it stays up until dismissed from code.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
			mProgressDialog.setTitle(getString(R.string.appload));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("Loading...");
			dialog = mProgressDialog;
			break;
			
		default:
			break;
		}
        return dialog;
	}

	
    @Override
    public boolean onSearchRequested() {
        // The search key opens the same in-app dialog; returning true marks it as handled.
        showDialog(DIALOG_SEARCH);
        return true;
    }

	
	/** Asks the platform to uninstall the package; backs up first if it is this app. */
	private void uninstallPackage(String pkg, String appname) {
		// Matches this app's own name, ignoring case. The backup is written before the uninstall
		// prompt opens.
		if (appname.equalsIgnoreCase(getString(R.string.app_name))) {
			backupKeyDirector();
		}
		// ACTION_DELETE on a "package:" URI asks the platform to uninstall that package.
		Uri packageURI = Uri.parse("package:" + pkg);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(uninstallIntent);
	}
	
	
	
	/** If user is about to remove this application, create and save backup file. */
	private void backupKeyDirector() {
		TranscriptDB tdb = new TranscriptDB(this); // in this case, TranscriptDB is used to store backup information
		// Lines are read before cleanup is called on tdb.
		String[] lines = tdb.toLines(this, true);
		tdb.cleanup("AppInfoIcons: unInstallPackage:");
		Backup bak = new Backup(this);

		if (bak.writeBackupFile(this, lines, true, true)) {
			Toast.makeText(this, "Backup Saved on SDCard.", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Backup failed...please check SDCard", Toast.LENGTH_LONG).show();;
		}
	}
	
	/** LongClick on an application presents this context menu.
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 * @param menu
	 * @param v
	 * @param menuInfo
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo ) {
		menu.setHeaderTitle(getString(R.string.app_contextmenu));
		menu.add(Menu.NONE, UNINSTALL_ID, 0, R.string.uninstall_app);
	}

	// Called when a context menu option for the list is selected.
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;
		Map<String, String> rowMap = new HashMap<String, String>(); // each list item is a key value pair map

		switch (item.getItemId()) {
			case UNINSTALL_ID:
				// The row is removed from the list before the uninstall prompt opens, whatever the
				// user then does there.
				rowMap = mAdapter.getItem(position);
				String pkg = rowMap.get(getString(R.string.APPPKG)).trim();
				String appname = rowMap.get(getString(R.string.ENTRY)).trim();
				// ArrayAdapter.remove also removes the map from mItems, the list behind the
				// adapter.
				mAdapter.remove(rowMap);
				uninstallPackage(pkg, appname);
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/** I2Adapter extends the Android ArrayAdapter to provide
	 * a link between the Android Java code and the XML interface.
	 */
	class I2Adapter extends ArrayAdapter<Map<String, String>> {
		Activity context;

		I2Adapter(Activity context) {
			super(context, R.layout.app_list_item, mItems);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			ViewIconWrapper wrapper = null;
			// The wrapper is stored in the view's tag, so recycled rows skip the view lookups.
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.app_list_item, null);
				wrapper = new ViewIconWrapper(row);
				row.setTag(wrapper);
			}
			else {
				wrapper = (ViewIconWrapper) row.getTag();
			}

			String entry = getRowObject(position).get(getString(R.string.ENTRY));
			String expanded = getRowObject(position).get(getString(R.string.EXPANDED));
			String pkg = getRowObject(position).get(getString(R.string.APPPKG));
			String cls = getRowObject(position).get(getString(R.string.APPCLASS));

			wrapper.getEntry().setText(entry);
			wrapper.getExpanded().setText(expanded);

			// Icons come from the shared static AppDB.imageHash, keyed by package and class. A
			// missing entry shows defIcon.
			if (AppDB.imageHash.get(AppDB.imageHashKey(pkg, cls)) == null) {
				wrapper.getImage().setImageDrawable(defIcon);
			} else {
				wrapper.getImage().setImageDrawable(AppDB.imageHash.get(AppDB.imageHashKey(pkg, cls)));
			}

			return row;
		}		
	}

	// called by the options menu
	private void toggleAppIcons() {

		boolean appicons = prefs.getBoolean(getString(R.string.prefs_app_icons_display), false);

		if (appicons) {
			// Turning icons off clears the cache, so every row falls back to defIcon once
			// notified.
			AppDB.imageHash.clear();
			if (mAdapter != null && mAdapter.getCount() > 0) mAdapter.notifyDataSetChanged();
		}

		// toggles preference
		prefs.edit().putBoolean(getString(R.string.prefs_app_icons_display), ((appicons) ? false: true)).commit();

		// Turning icons on with an empty cache starts BuildImageHashService. Rows show defIcon
		// until the hash holds entries and the list is redrawn, for example by onResume.
		if (appicons == false && AppDB.imageHash.isEmpty()) {
			startService(new Intent(this, BuildImageHashService.class));
			Toast.makeText(this, getString(R.string.rebuilding), Toast.LENGTH_LONG).show();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// rebuilds list, if display attribute flipped
		if (mAdapter != null && mAdapter.getCount() > 0) {
			// The redraw picks up preference or icon cache changes made while the screen was away.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/** Flurry */
	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/** Flurry */
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

	private int  mBuildAppTotal;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// verify a valid response
		if (resultCode == RESULT_CANCELED) {
			// Cancelled results are ignored before the intent is read.
			return;
		} 

		switch (requestCode) {

		case KLConstants.BUILDAPPREQUEST:
			Bundle extras = intent.getExtras();
			// Bundle.getInt returns 0 when APPLIST_TOTAL is absent.
			mBuildAppTotal = extras.getInt(getString(R.string.APPLIST_TOTAL));
			Toast.makeText(this, "Refreshed " + mBuildAppTotal + " Applications", Toast.LENGTH_LONG).show();
			break; 	
		}
	}

}
