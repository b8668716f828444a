package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * BuiltinInfo is the UI to search for and select one of the available builtin
 * commands, and returns the selection to the calling activity.
 */
public class BuiltinInfo extends ListActivity {

	private static final boolean DEBUG = false;

	private static final int HELP_MENU_ID = Menu.FIRST;

	private static final int DIALOG_SEARCH = 1;

	private I2Adapter mAdapter;

	View dialogView = null;
	private Bundle bundle = new Bundle();
	/**
	 * Backing list shared with I2Adapter, so every mAdapter.add() also lands here.
	 */
	private ArrayList<Map<String, String>> mItems = new ArrayList<Map<String, String>>();

	/**
	 * Called when the Activity is first created. Fills the ListView with the
	 * builtin commands and their descriptions.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.builtininfo);

		// The adapter must exist before the loop, because rows are added straight into it.
		mAdapter = new I2Adapter(this);

		// retrieve the list of builtins from the resources
		String[] bi = getResources().getStringArray(R.array.builtin_cmds);
		// retrieve the list of corresponding builtin description for each
		// builtin
		String[] bi_descr = getResources().getStringArray(R.array.builtin_cmds_descr);
		// create a hashmap with the ENTRY corresponding to a builtin and its
		// related description
		for (int i = 0; i < bi.length; i++) {
			// Descriptions pair with builtins by index, so builtin_cmds_descr needs at least as
			// many entries as builtin_cmds.
			Map<String, String> hobj = new HashMap<String, String>();
			hobj.put(this.getString(R.string.ENTRY), bi[i]);
			hobj.put(this.getString(R.string.EXPANDED), bi_descr[i]);
			mAdapter.add(hobj);
		}
		// With no builtins the caller gets RESULT_CANCELED and no data Intent, and the list
		// adapter is never set.
		if (mAdapter.getCount() <= 0) {
			Toast.makeText(this, "No BUILTIN commands To Select...Canceled",
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			setListAdapter(mAdapter);
			// allow keyboard shortcuts to easily go to the first builtin
			// starting with the pressed key
			alphaKeyShortcutListener();
		}

	}

	/**
	 * Called whenever a builtin has been selected from the list; returns the
	 * selected builtin to the calling activity.
	 * 
	 * @param lv The current list view object
	 * @param v The current view
	 * @param position The current position
	 * @param id The current ID
	 */
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		// ENTRY and EXPANDED are the same map keys that onCreate used to fill each row.
		String title = getRowObject(position).get(this.getString(R.string.ENTRY));
		String descr = getRowObject(position).get(this.getString(R.string.EXPANDED));

		// populate the bundle fields with the selected builtin
		bundle.putString(this.getString(R.string.BUILTINTITLE), title);
		bundle.putString(this.getString(R.string.BUILTINDESCR), descr);

		// send the data back to the calling activity
		Intent mIntent = new Intent();
		// The bundle is a field, but finish() follows at once, so only one selection is ever
		// returned.
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Valid only after setListAdapter(), which onCreate skips when the list is empty.
	 */
	private Map<String, String> getRowObject(int position) {
		return ((I2Adapter) this.getListAdapter()).getItem(position);
	}

	/**
	 * Run when the menu button is pushed, creates any available menu options.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, HELP_MENU_ID, Menu.NONE, "HELP").setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Called when a menu item is selected. Figures out which menu option it was
	 * and then performs the corresponding action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case HELP_MENU_ID:
			Intent thecallIntent = new Intent(BuiltinInfo.this, Help.class);
			startActivity(thecallIntent);

			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	// attach a keylistener to the ListView. If an individual alpha-numeric key
	// is pressed, find the builtin starting with that letter and select it
	void alphaKeyShortcutListener() {
		ListView lv = (ListView) findViewById(android.R.id.list);

		// Configure the list to receive key events and listen for the
		// configured alpha key
		lv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = true;

				// only capture the event when the key is pushed down (and not
				// up)
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					// Only ACTION_DOWN is handled, so one press moves the selection and shows the
					// toast once.
					result = false;
				} else {
					// get the character for the selected alpha-numeric key
					char ch = event.getDisplayLabel();
					// get the string of all alpha-numeric keys
					String alphakeys = getText(R.string.alphakeys).toString();
					// check if the key is in our alpha set, if not, then we
					// just want to pass the keyboard event to another key
					// listener (by returning false).
					if (alphakeys.indexOf(ch) == -1) {
						// Returning false lets the list's own key handling, such as arrow
						// navigation, still work.
						result = false;
					} else {
						// search for the first builtin that starts with the
						// key we scanned in
						int pos = searchForMatchingBuiltinByChar(ch);
						// if we didn't find a match, pass the event on
						if (pos == -1) {
							result = false;
						} else {
							// we found a match, now select the builtin and
							// inform the user
							setSelection(pos);
							Toast.makeText(BuiltinInfo.this, "" + ch, Toast.LENGTH_SHORT).show();
							result = true;
						}
					}
				}
				return result;
			}
		});
	}

	// search for the first builtin that starts with the key sent in
	private int searchForMatchingBuiltinByChar(char ch) {
		int result = -1;
		// convert the character to the upper and lower case, since we will
		// search for
		// both (eg: if pressed 'M', we also will check for 'm'
		char lch = Character.toLowerCase(ch);
		char uch = Character.toUpperCase(ch);
		// The first entry in list order wins. Every entry must be non-blank after trim(), or
		// charAt(0) throws.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// get the first letter of the builtin name
			char appfc = mAdapter.getItem(i).get(this.getString(R.string.ENTRY)).trim().charAt(0);
			// check if this name starts with either the upper case of the lower
			// case
			// character we searched for
			if ((appfc == uch) || (appfc == lch)) {
				result = i;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// dialogView is only set once onCreateDialog has run. Android calls onPrepareDialog on
		// every show, so the previous search text is cleared each time.
		if (dialogView != null) {
			// clear the EditText field before starting
			EditText edt = (EditText) dialogView.findViewById(R.id.search_builtins);
			if (edt != null) {
				edt.setText("");
			}
		}

	}

	/**
	 * Called when the dialog box is first created, inflates the dialog box and
	 * returns it to the calling class.
	 * 
	 * @param id
	 *            DIALOG_SEARCH, the only dialog box implemented so far
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// initialize the returned object
		Dialog dialog = null;
		// check that the identifier is actually a search
		switch (id) {
		case DIALOG_SEARCH:

			// Inflate the custom layout for the dialog
			View dialogView = LayoutInflater.from(this).inflate(R.layout.search_builtins, null);
			// The field lets onPrepareDialog reach the inflated view, while the OK listener uses
			// the captured local.
			this.dialogView = dialogView;

			// Build the dialog box
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_search)
					.setTitle(R.string.search_builtins_title)
					.setView(dialogView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText et = (EditText) dialogView.findViewById(R.id.search_builtins);
							String str = et.getText().toString().trim();
							// getText().toString() cannot yield null here. An input that is blank
							// after trimming closes the dialog with no toast.
							if (str != null && !str.equals("")) {
								int pos = searchForMatchingBuiltinByStr(str);
								if (pos == -1) {
									Toast.makeText(BuiltinInfo.this, "No Match...", Toast.LENGTH_SHORT).show();
								} else {
									setSelection(pos);
									
									String builtin = mAdapter.getItem(pos).get(BuiltinInfo.this.getString(R.string.ENTRY)).trim();
									Toast.makeText(BuiltinInfo.this, builtin, Toast.LENGTH_SHORT).show();
								}
							}
						}
					})
					.create();
		}
		// Any id other than DIALOG_SEARCH yields null.
		return dialog;
	}

	private int searchForMatchingBuiltinByStr(String str) {

		int result = -1;

		// sanity check the search string value
		if (str == null || str.equals(""))
			return result;

		// lower case the value of the str
		str = str.toLowerCase();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// get the builtin name

			String localstr = (mAdapter.getItem(i).get(this.getString(R.string.ENTRY))).trim();
			// convert the builtin name into lowercase for the search
			String localstrlower = localstr.toLowerCase();
			// This is a case-insensitive prefix match because str is already lowercased. For
			// example, "Ca" becomes "ca" and matches an entry "Camera" through its lowercase form.
			// The first match in list order is used.
			if (localstr.startsWith(str) || localstrlower.startsWith(str)) {
				result = i;
				break;
			}
		}
		return result;

	}

	/**
	 * Invoked when the user requests a search; shows the search dialog.
	 */
	@Override
	public boolean onSearchRequested() {
		showDialog(DIALOG_SEARCH);
		return true;
	}

	// start the Flurry session for the activity
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the activity forms one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	// end the Flurry session for the activity
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	class I2Adapter extends ArrayAdapter<Map<String, String>> {
		Activity context;

		I2Adapter(Activity context) {
			// Rows come from the two-line platform layout, and the adapter reads and writes mItems
			// directly.
			super(context, android.R.layout.simple_list_item_2, BuiltinInfo.this.mItems);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ViewWrapper wrapper;
			// A recycled row keeps its ViewWrapper in the tag, so the child lookups happen only on
			// first inflation.
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(android.R.layout.simple_list_item_2, null);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}

			// This reads through getListAdapter(), which is this adapter once onCreate has called
			// setListAdapter().
			wrapper.getEntry().setText(
					BuiltinInfo.this.getRowObject(position).get(BuiltinInfo.this.getString(R.string.ENTRY)));
			wrapper.getExpanded().setText(
					BuiltinInfo.this.getRowObject(position).get(BuiltinInfo.this.getString(R.string.EXPANDED)));

			return row;
		}

	}

}
