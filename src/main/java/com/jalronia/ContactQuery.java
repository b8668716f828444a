/*
 * Loads the device's contacts through the legacy Contacts provider and shapes them into the
 * two-level structure an expandable list adapter takes: one map per distinct trimmed name in
 * groupData, and for each group a list of maps with "number" and "type" keys in childData. The
 * constructor always runs the name query first, because it fills con2i and creates one empty child
 * list per group. The phone and email passes then look up each row's name in con2i and append to
 * that group's child list. Either pass, both, or neither can run, as chosen by the two flags.
 */
package com.jalronia;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactQuery {
    private static final boolean DEBUG = false;

    // first dimension ...
    private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

    // a map that maps contact names to an integer index into the groupData list
    // and childData list
    private Map<String, Integer> con2i = new HashMap<String, Integer>();

    // map that maps contact name i (index from above) to a list of Maps (phone
    // numbers and types
    // for the particular selected name; therefore, two dimensions ... this is
    // the second
    private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

    /**
     * Reused by the name and phone queries, each of which overwrites it before its managedQuery
     * call; the email query passes null instead to get every column.
     */
    private String[] PROJECTION;
    /**
     * Set once in the constructor; besides choosing which passes run, these flags decide whether
     * child lists are created at all and whether getChildData returns them.
     */
    boolean contphones = false;
    boolean contemails = false;

    public ContactQuery(Context context, boolean aphones, boolean aemails) {
	contphones = aphones;
	contemails = aemails;

	// Must run before the other two queries: they index childData by the position con2i gives, so
	// both structures have to be filled first.
	queryAllContactNames(context);
	if (contphones) {
	    queryContactPhones(context);
	}
	if (contemails) {
	    queryContactEmails(context);
	}

    }

    public boolean containsPhones() {
	return contphones;
    }

    public boolean containsEmails() {
	return contemails;
    }

    /**
     * Each call reports the current contact count to the analytics agent as a "kd_total_contacts"
     * event, then returns the field's own list.
     */
    public List<Map<String, String>> getGroupData() {
	Map<String, String> obj = new HashMap<String, String>();
	obj.put("kd_total_contacts", Integer.toString(groupData
		.size()));
	FlurryAgent.onEvent("kd_total_contacts", obj);

	return groupData;
    }

    /**
     * With neither flag set no child lists were ever created, so callers get null rather than a
     * list whose size would not match groupData.
     */
    public List<List<Map<String, String>>> getChildData() {
	if ((contphones == false) && (contemails == false))
	    return null;
	else
	    return childData;
    }

    private void queryAllContactNames(Context context) {
	PROJECTION = new String[] { People.NAME };

	Activity act = (Activity) context;
	// managedQuery ties the cursor to the activity's lifecycle, which is why the context must be
	// an Activity; the cast fails for any other Context. Rows come back sorted by name, and that
	// order becomes the order of groupData.
	Cursor cursor = act.managedQuery(People.CONTENT_URI, PROJECTION, null,
		null, "name ASC");

	// for all contacts ...
	if (cursor.moveToFirst()) {
	    int namecol = cursor.getColumnIndexOrThrow(People.NAME);

	    int pos = 0;
	    // A continue inside this do-while jumps to the moveToNext condition, so skipped rows still
	    // advance the cursor.
	    do {
		String name = cursor.getString(namecol);

		if (name == null) {
		    continue;
		}

		String tname = name.trim();
		if (tname.equals("")) {
		    continue;
		}

		// Names equal after trimming collapse into one group: rows "Ann" and "Ann " both map to
		// the first one's index, and later phone or email rows for either land in that single
		// child list. pos only grows when a new name is added, so it always equals
		// groupData.size() and add(pos, ...) appends.
		if (con2i.get(tname) == null) {
		    Map<String, String> hobj = new HashMap<String, String>();
		    hobj.put("name", tname);

		    // Add the name to the list
		    groupData.add(pos, hobj);
		    con2i.put(tname, pos);

		    // create a new array list which contains phones and their
		    // types placed in insert order ...
		    if ((contphones) || (contemails)) {
			// Kept in step with groupData so that index pos in both lists refers to the same
			// contact.
			childData.add(pos, new ArrayList<Map<String, String>>());
		    }
		    pos++;
		}

	    } while (cursor.moveToNext());
	}
    }

    private void queryContactPhones(Context context) {
	PROJECTION = new String[] { People.NAME, People.TYPE, "number" };

	Activity act = (Activity) context;
	Cursor cursor = act.managedQuery(Phones.CONTENT_URI, PROJECTION, null,
		null, "name ASC");

	if (cursor.moveToFirst()) {
	    int namecol = cursor.getColumnIndexOrThrow(People.NAME);
	    int numcol = cursor.getColumnIndexOrThrow("number");
	    int typecol = cursor.getColumnIndexOrThrow(People.TYPE);

	    do {
		String name = cursor.getString(namecol);
		if (name == null) {
		    continue;
		}
		if (name.trim().equals("")) {
		    continue;
		}

		String number = cursor.getString(numcol);
		// Type codes that phoneType2Str does not list become an empty label rather than failing.
		String type = phoneType2Str(cursor.getInt(typecol));
		// Trims the same way as queryAllContactNames so the lookup key matches the one stored
		// there.
		int pos = con2i.get(name.trim());

		if (pos < 0) {
		    Toast.makeText(context,
			    "INTERNAL ERROR: bad contact name mapping1",
			    Toast.LENGTH_LONG).show();
		}

		// Add the phone number to the sub list
		Map<String, String> hm = new HashMap<String, String>();
		hm.put("number", number);
		hm.put("type", type);
		// Appends in cursor order, so a contact's numbers appear in the order the provider
		// returned them.
		childData.get(pos).add(hm);

	    } while (cursor.moveToNext());
	}
    }

    private void queryContactEmails(Context context) {
	Activity act = (Activity) context;
	// No projection is given, so every column comes back; the name, data, type and kind columns
	// are then located by name, and the call throws if any is absent.
	Cursor cursor = act.managedQuery(ContactMethods.CONTENT_URI,
		null, null,
		null, "name ASC");

	if (cursor.moveToFirst()) {

	    int namecol = cursor.getColumnIndexOrThrow(People.NAME);
	    int emailcol = cursor.getColumnIndexOrThrow(ContactMethods.DATA);
	    int typecol = cursor.getColumnIndexOrThrow(ContactMethods.TYPE);
	    int kindcol = cursor.getColumnIndexOrThrow(ContactMethods.KIND);

	    do {
		String name = cursor.getString(namecol);
		if (name == null) {
		    continue;
		}
		if (name.trim().equals("")) {
		    continue;
		}

		// only email contact methods
		int kind = cursor.getInt(kindcol);
		// The contact-methods table holds more than one kind of entry; only email rows are kept,
		// and rows with a blank address are dropped next.
		if (kind != android.provider.Contacts.KIND_EMAIL) {
		    continue;
		}

		String email = cursor.getString(emailcol);
		if (email == null || email.trim().equals("")) {
		    continue;
		}

		String type = emailType2Str(cursor.getInt(typecol));
		int pos = con2i.get(name.trim());

		if (pos < 0) {
		    Toast.makeText(context,
			    "INTERNAL ERROR: bad contact mapping2",
			    Toast.LENGTH_LONG).show();
		}

		// Add the email address to the sub list
		Map<String, String> hm = new HashMap<String, String>();
		// The address is stored under "number" so the same adapter keys that show phone numbers
		// also show emails.
		hm.put("number", email);
		hm.put("type", type);
		childData.get(pos).add(hm);

	    } while (cursor.moveToNext());
	}
    }

    /**
     * Maps an email type code to a label ending in a colon; any code not listed yields an empty
     * string.
     */
    private String emailType2Str(int type) {
	String s = "";
	switch (type) {
	case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
	    s = "CUSTOM:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME:
	    s = "HOME:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK:
	    s = "WORK:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
	    s = "OTHER:";
	    break;
	}
	return (s);
    }

    /**
     * Same scheme for phone types: each of the seven listed codes gets a colon-terminated label,
     * and every other code gives an empty string.
     */
    private String phoneType2Str(int type) {
	String s = "";
	switch (type) {
	case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
	    s = "HOME:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
	    s = "MOBILE:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
	    s = "WORK:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
	    s = "FAX_WORK:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
	    s = "FAX_HOME:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
	    s = "PAGER:";
	    break;
	case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
	    s = "OTHER:";
	    break;
	}
	return (s);
    }

}
