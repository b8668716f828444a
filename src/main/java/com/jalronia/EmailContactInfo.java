/*
 * Lets the user pick one email address of one contact and returns it to the calling activity.
 * Contacts are loaded by ContactQuery in email-only mode and shown in an expandable list, with
 * names as groups and addresses as children. Tapping an address puts the contact name, address
 * type and address into the result intent and finishes, while having no contacts at all finishes
 * with RESULT_CANCELED. Letter keys and a search dialog move the selection to a matching name, and
 * the context menu opens the system editor or the insert screen. onResume reloads everything, so
 * such edits show on return.
 */
package com.jalronia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Map;

public class EmailContactInfo extends ExpandableListActivity {
    private static final boolean DEBUG = false;

    private static final int DIALOG_SEARCH = 1;

    /**
     * Shares its value with INSERTCON_ID, and EDITCON_ID shares Menu.FIRST with SEARCH_MENU_ID;
     * the pairs do not clash because context-menu and options-menu selections arrive in different
     * callbacks.
     */
    private static final int INSERTCONTACT_ID = Menu.FIRST + 1;
    ExpandableListView elv;
    /**
     * Set when the search dialog is first built and kept, so onPrepareDialog and the OK handler
     * can reach its text field.
     */
    View dialogView = null;

    // first dimension ...
    List<Map<String, String>> groupData;

    // map that maps contact name i (index from above) to a list of Maps (phone
    // numbers and types
    // for the particular selected name; therefore, two dimensions ... this is
    // the second
    List<List<Map<String, String>>> childData;

    private static final int SEARCH_MENU_ID = Menu.FIRST;
    private static final int INSERTCON_ID = Menu.FIRST + 1;
    private static final int HELP_MENU_ID = Menu.FIRST + 2;
    private static final int EDITCON_ID = Menu.FIRST;

    private Bundle bundle = new Bundle();

    private ExpandableListAdapter mAdapter;

    /**
     * Index of the group last tapped or jumped to by a letter key, reset to -1 once a child is
     * chosen.
     */
    int mGroupPos = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.emailcontactinfo);

	// Emails only, so getChildData returns a list with one entry per group rather than null.
	ContactQuery cq = new ContactQuery(this, false, true);
	groupData = cq.getGroupData();
	childData = cq.getChildData();

	elv = (ExpandableListView) findViewById(android.R.id.list);
	elv
		.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		    public boolean onGroupClick(ExpandableListView parent,
			    View v, int groupPosition, long id) {

			mGroupPos = groupPosition;
			elv.setSelectedGroup(groupPosition);

			if (childData.get(groupPosition).size() <= 0) {
			    String name = groupData.get(mGroupPos).get(
				    "name");
			    Toast.makeText(EmailContactInfo.this,
				    "Contact '" + name + "' has no email addresses.",
				    Toast.LENGTH_LONG).show();

			}

			// Returning false lets the list still expand or collapse the group; the toast only
			// warns that the group will open empty.
			return false;
		    }
		});

	if (groupData.size() <= 0) {
	    Toast.makeText(this, "ERROR: No Contacts To Select...",
		    Toast.LENGTH_LONG).show();

	    // finish only requests closing, so the adapter and listeners below are still set up on
	    // this pass.
	    saveAllValues(true, "", "", "");
	}

	// Set up our adapter
	mAdapter = new SimpleExpandableListAdapter(this, groupData,
		android.R.layout.simple_expandable_list_item_1,
		new String[] { "name" },
		new int[] { android.R.id.text1 }, childData,
		android.R.layout.simple_expandable_list_item_2,
		new String[] { "number", "type" },
		new int[] { android.R.id.text1, android.R.id.text2 });
	// The adapter binds each group's "name" to text1, and each child's "number" and "type" to
	// text1 and text2.
	setListAdapter(mAdapter);

	// support alpha keys for choosing contact
	elv.setOnKeyListener(new View.OnKeyListener() {
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key-up events fall through, so each press is handled only on its down event.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
		    return (false);
		}

		char ch = event.getDisplayLabel();
		String alphakeys = getText(R.string.alphakeys).toString();
		// Keys whose label is not in the alphakeys resource are left to the list's default
		// handling.
		if (alphakeys.indexOf(ch) == -1) {
		    return (false);
		}

		int pos = searchForMatchingGroupByChar(ch);
		if (pos == -1) {
		    return (false);
		}

		// desired result ...
		collapseAllGroups();
		setSelectedGroup(pos);
		mGroupPos = pos;
		Toast.makeText(EmailContactInfo.this, String.valueOf(ch),
			Toast.LENGTH_SHORT).show();
		return (true);
	    }
	});

	registerForContextMenu(getExpandableListView());
    }

    public boolean onChildClick(ExpandableListView parent, View v,
	    int groupPosition, int childPosition, long id) {

	mGroupPos = -1;
	String contname = groupData.get(groupPosition).get("name");
	// The address is read from "number", because ContactQuery stores emails under that key.
	String email = childData.get(groupPosition).get(childPosition).get(
		"number");
	String type = childData.get(groupPosition).get(childPosition).get(
		"type");

	saveAllValues(false, contname, type, email);

	return (true);
    }

    /**
     * When cancel is true, the other arguments are ignored. Result keys come from the CONTNAME,
     * CONTTYPE and CONTDATA string resources.
     */
    public void saveAllValues(boolean cancel, String name, String type,
	    String email) {
	if (cancel) {
	    setResult(RESULT_CANCELED, null);
	    finish();
	} else {
	    // The caller reads these extras back with the same three resource keys.
	    bundle.putString(getString(R.string.CONTNAME), name);
	    bundle.putString(getString(R.string.CONTTYPE), type);
	    bundle.putString(getString(R.string.CONTDATA), email);
	    Intent mIntent = new Intent();
	    mIntent.putExtras(bundle);
	    setResult(RESULT_OK, mIntent);
	    finish();
	}
    }

    private void collapseAllGroups() {
	for (int i = 0; i < groupData.size(); i++) {
	    elv.collapseGroup(i);
	}
    }

    /**
     * Returns the index of the first contact whose trimmed name starts with ch in either case, or
     * -1. For key 'b', both "bob" and "Bob" match, and the name-sorted order makes it the earliest
     * such name. ContactQuery drops blank names, so charAt(0) always has a character to read.
     */
    private int searchForMatchingGroupByChar(char ch) {
	char lch = Character.toLowerCase(ch);
	char uch = Character.toUpperCase(ch);

	for (int i = 0; i < groupData.size(); i++) {
	    String str = groupData.get(i).get("name").trim();
	    char fc = str.charAt(0);
	    if (fc == uch) {
		return (i);
	    }
	    if (fc == lch) {
		return (i);
	    }
	}
	return (-1);
    }

    private int searchForMatchingGroupByStr(String str) {

	// match a name that begins with the string
	if (str == null) {
	    return (-1);
	}
	if (str.equals("")) {
	    return (-1);
	}

	// Case-insensitive prefix match. For "an" against contact "Ann", cont is "ANN" and fails
	// startsWith, but "ann" starts with "an", so index i is returned. The uppercase test only
	// catches input typed in capitals.
	String lcstr = str.toLowerCase();
	for (int i = 0; i < groupData.size(); i++) {
	    String cont = groupData.get(i).get("name").toUpperCase()
		    .trim();
	    String lccont = cont.toLowerCase();
	    if (cont.startsWith(str)) {
		return (i);
	    }
	    if (lccont.startsWith(lcstr)) {
		return (i);
	    }
	}

	return (-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	super.onPrepareOptionsMenu(menu);
	return (true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);

	// Order values 1 to 3 place the items as search, add, help.
	menu.add(0, SEARCH_MENU_ID, 1, "SEARCH").setIcon(
		android.R.drawable.ic_menu_search);
	menu.add(0, INSERTCON_ID, 2, R.string.addcontact).setIcon(
		android.R.drawable.ic_menu_add);
	menu.add(0, HELP_MENU_ID, 3, "HELP").setIcon(
		android.R.drawable.ic_menu_help);

	return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case (SEARCH_MENU_ID): {
	    showDialog(DIALOG_SEARCH);
	    return (true);
	}
	case (INSERTCON_ID): {
	    addContact("EmailContactInfo: onOptionsItemSelected: add contact ");
	    return (true);
	}

	case (HELP_MENU_ID): {
	    startActivity(new Intent(this, Help.class));
	    return (true);
	}
	}
	return (super.onOptionsItemSelected(item));
    }

    /**
     * Opens the system screen for creating a new contact; onResume picks the new contact up when
     * this activity comes back.
     */
    private void addContact(String msg) {
	Intent i = new Intent(Intent.ACTION_INSERT);
	i.setData(Uri.parse("content://contacts/people/"));
	startActivity(i);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	// Dialogs are kept after first creation, so without this the field would still hold the
	// previous search; dialogView is null only before the dialog has been built.
	if (dialogView != null) {
	    EditText et = (EditText) dialogView
		    .findViewById(R.id.search_contactlist);
	    et.setText("");
	}

    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dial;
	switch (id) {
	case (DIALOG_SEARCH): {
	    LayoutInflater factory = LayoutInflater.from(this);
	    dialogView = factory.inflate(R.layout.search_contactlist, null);
	    dial = new AlertDialog.Builder(this).setIcon(
		    android.R.drawable.ic_menu_search).setTitle(
		    R.string.search_contact_title).setView(dialogView)
		    .setPositiveButton(R.string.ok,
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int whichButton) {
				    EditText et = (EditText) dialogView
					    .findViewById(R.id.search_contactlist);

				    String str = et.getText().toString().trim();
				    if (str == null) {
					return;
				    }

				    // A blank entry just lets the dialog close without searching.
				    if (str.equals("")) {
					return;
				    }

				    int pos = searchForMatchingGroupByStr(str);
				    if (pos == -1) {
					Toast.makeText(EmailContactInfo.this,
						"No Match...", Toast.LENGTH_SHORT)
						.show();
				    } else {
					// Only moves the selection; unlike the letter keys, it leaves expanded groups
					// open and does not update mGroupPos.
					setSelectedGroup(pos);
					String contname = groupData.get(pos)
						.get("name").trim();
					Toast.makeText(EmailContactInfo.this,
						contname, Toast.LENGTH_SHORT)
						.show();

				    }
				}
			    }).create();
	    break;
	}
	default:
	    dial = null;
	}
	return (dial);
    }

    @Override
    public boolean onSearchRequested() {
	// Routes the device search key to the same dialog as the menu item; returning true marks the
	// request handled.
	showDialog(DIALOG_SEARCH);
	return (true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
	    ContextMenu.ContextMenuInfo menuInfo) {
	menu.setHeaderTitle(getString(R.string.contact_contextmenu));
	menu.add(0, EDITCON_ID, 0, R.string.edit_contactname);
	menu.add(0, INSERTCONTACT_ID, 0, R.string.insert_contact);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
		.getMenuInfo();
	// The long-pressed row may be a group or a child; either way, the group index is taken from
	// the packed position.
	int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

	switch (item.getItemId()) {
	case EDITCON_ID:
	    String contname = groupData.get(groupPos).get("name");
	    ContactLauncher cl = new ContactLauncher(
		    getString(R.string.dummyapp), contname, "Continue");
	    long id = cl.findId(this);
	    // A -1 from findId means no contact id was found for the name, so the item is reported
	    // unhandled.
	    if (id == -1) {
		return (false);
	    }
	    Intent i = new Intent(Intent.ACTION_EDIT);
	    i.setData(Uri.parse("content://contacts/people/" + String.valueOf(id)));
	    startActivity(i);
	    return (true);
	case INSERTCONTACT_ID:
	    addContact("ContactInfo: onContextItemselected: add contact ");
	    return (true);
	}
	return (false);
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Also runs right after onCreate and on every return from the edit, insert or help screens, so
	// contact changes made there show up. The old lists are emptied and replaced, and a new
	// adapter is bound to the fresh ones.
	childData.clear();
	groupData.clear();
	ContactQuery cq = new ContactQuery(this, false, true);
	groupData = cq.getGroupData();
	childData = cq.getChildData();

	if (groupData.size() <= 0) {
	    Toast.makeText(this, "ERROR: No Contacts To Select...",
		    Toast.LENGTH_LONG).show();
	    saveAllValues(true, "", "", "");
	}

	mAdapter = new SimpleExpandableListAdapter(this, groupData,
		android.R.layout.simple_expandable_list_item_1,
		new String[] { "name" },
		new int[] { android.R.id.text1 }, childData,
		android.R.layout.simple_expandable_list_item_2,
		new String[] { "number", "type" },
		new int[] { android.R.id.text1, android.R.id.text2 });

	setListAdapter(mAdapter);
    }

    @Override
    public void onStart() {
	super.onStart();
	// Opened here and closed in onStop, so each analytics session covers one visible period of the
	// activity.
	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
	super.onStop();
	FlurryAgent.onEndSession(this);
    }
}
