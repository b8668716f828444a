/*
 * Serves the "contacts" authority from three in-memory tables that tests fill directly through
 * addPerson, addPhone and addEmail. Readers see them through views named after the URI's first
 * path segment. The phones and contact_methods views join each row to its person's name, so a row
 * whose person is gone never shows. query turns the URI's shape into the selection, and writes
 * through the resolver change nothing.
 */
package com.jalronia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the host's legacy contacts provider (authority "contacts"), which SDK 35 no
 * longer has: people, phones, phones/filter/<number> and contact_methods over in-memory tables.
 */
public class LegacyContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static LegacyContactsProvider register() {
		return Robolectric.setupContentProvider(LegacyContactsProvider.class, "contacts");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE people_t (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE phones_t (_id INTEGER PRIMARY KEY, person INTEGER, type INTEGER, number TEXT)");
		db.execSQL("CREATE TABLE contact_methods_t (_id INTEGER PRIMARY KEY, person INTEGER, kind INTEGER, type INTEGER, data TEXT)");
		db.execSQL("CREATE VIEW people AS SELECT _id, name FROM people_t");
		db.execSQL("CREATE VIEW phones AS SELECT ph._id AS _id, person, name, type, number"
				+ " FROM phones_t ph JOIN people_t p ON ph.person = p._id");
		db.execSQL("CREATE VIEW contact_methods AS SELECT cm._id AS _id, person, name, kind, type, data"
				+ " FROM contact_methods_t cm JOIN people_t p ON cm.person = p._id");
		return true;
	}

	public long addPerson(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		// Returns the new row id, or -1 if the insert fails; addPhone and addEmail take this id as
		// person.
		return db.insert("people_t", null, v);
	}

	public void addPhone(long person, int type, String number) {
		ContentValues v = new ContentValues();
		v.put("person", person);
		v.put("type", type);
		v.put("number", number);
		db.insert("phones_t", null, v);
	}

	public void addEmail(long person, int type, String address) {
		ContentValues v = new ContentValues();
		v.put("person", person);
		// addEmail always stores kind 1; no other kind is written here.
		v.put("kind", 1);
		v.put("type", type);
		v.put("data", address);
		db.insert("contact_methods_t", null, v);
	}

	public void removePerson(long person) {
		String[] args = { Long.toString(person) };
		// Deletes the person's phones and contact methods as well, so no orphan rows stay in the
		// _t tables.
		db.delete("phones_t", "person = ?", args);
		db.delete("contact_methods_t", "person = ?", args);
		db.delete("people_t", "_id = ?", args);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.getPathSegments().get(0);
		// Only a three-segment path with filter in the middle, such as phones/filter/5551234,
		// takes this branch, and it replaces the caller's selection.
		if (uri.getPathSegments().size() == 3 && "filter".equals(uri.getPathSegments().get(1))) {
			String number = uri.getLastPathSegment();
			Cursor all = db.query(table, new String[] { "_id", "number" }, null, null, null, null, null);
			// Starts at -1 so the IN list is never empty: with no matching number the selection
			// becomes _id IN (-1) and matches no row.
			StringBuilder ids = new StringBuilder("-1");
			while (all.moveToNext()) {
				// Each stored number is compared to the URI's last segment with
				// PhoneNumberUtils.compare, and every match's _id is appended.
				if (PhoneNumberUtils.compare(number, all.getString(1))) ids.append(',').append(all.getLong(0));
			}
			all.close();
			selection = "_id IN (" + ids + ")";
		} else if (uri.getPathSegments().size() == 2) {
			// A two-segment path such as people/3 selects that one row; parseId reads the last
			// segment and the caller's selection is dropped.
			selection = "_id = " + ContentUris.parseId(uri);
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Resolver writes are accepted and ignored: insert returns null, and delete and update
		// report zero rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
