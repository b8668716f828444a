/*
 * Keeps launcher definitions in one SQLite table with one row per unique "keys" value, and
 * rebuilds the matching LauncherObj subclass from each row. The constructor opens a writable
 * database through the nested helper and loads the builtin command names, so every other method
 * expects db to be open until cleanup closes it. Inserts take each subclass's ContentValues. Reads
 * select all columns in COLS order and use the "class" value to choose which subclass to
 * construct. Update and restore are built from remove, exists and add rather than SQL UPDATE, so
 * their duplicate rules come from add's check on keys.
 */
package com.jalronia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LauncherDB {
	private static final boolean DEBUG = false;

	public static final String DBNAME = "launcherdb.db";
	public static final String DBTABLE = "launchertable";
	public static final int DBVERSION = 2;

	/**
	 * These indexes are positions in COLS and must stay aligned with it and with the column order
	 * in DBCREATE; for example killtype is the fourteenth name in COLS, so its index is 13.
	 */
	private static final int KEYSCOL = 1;
	private static final int CATEGORYCOL = 2;
	private static final int CONTCOL = 3;
	private static final int EMAILCOL = 4;
	private static final int TYPECOL = 5;
	private static final int PHONECOL = 6;
	private static final int MSGCOL = 7;
	private static final int TITLECOL = 8;
	private static final int DESCRCOL = 9;
	private static final int PKGCOL = 10;
	private static final int CLSCOL = 11;
	private static final int URLCOL = 12;
	private static final int KTCOL = 13; // killtype

	private static final String[] COLS = { BaseColumns._ID, "keys", "class", "contact", "email", "type", "phone", "msg",
			"title", "descr", "pkg", "cls", "url", "killtype" };

        /**
         * Set of builtin command names from the builtin_cmds resource; only the keys matter and
         * each value is 1. The constructor fills it once, and isBuiltinName and restore read it.
         */
        private HashMap<String, Integer> builtinHash = new HashMap<String, Integer>();

	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

	public LauncherDB(Context ctxt) {
		dbOpenHelper = new DBOpenHelper(ctxt, "WR_DATA", 1);
		establishDb();
                buildBuiltinHash(ctxt);
	}

	/**
	 * Opens only when no handle is held, so a second call reuses the existing connection;
	 * getWritableDatabase runs onCreate or onUpgrade first when the file is new or its stored
	 * version is older.
	 */
	private void establishDb() {
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Afterwards db is null, so isOpen reports false and the query and insert methods have no
	 * handle to use.
	 */
	public void cleanup(String msg) {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public boolean isOpen() {
		return (db == null) ? false : db.isOpen();
	}

        private void buildBuiltinHash(Context ctxt) {
            String[] bi = ctxt.getResources().getStringArray(R.array.builtin_cmds);
            for (int i = 0; i < bi.length; i++) {
                builtinHash.put(bi[i], 1);
            }
        }

	/**
	 * Returns false without inserting when skipdupchk is false and a row with the same keys
	 * already exists; otherwise it inserts and reports whether SQLite returned a row ID. With
	 * skipdupchk true, the UNIQUE constraint on keys still makes a duplicate insert return -1.
	 */
	public boolean add(LauncherObj lo, boolean skipdupchk) {
		boolean ok = true;

		if (skipdupchk == false && exists(lo.getKeys())) {
			Log.e("jbh", "LauncherDB: add: ERROR: for '" + lo.getKeys()
					+ "', duplicate record found, insertion failed.");
			return false;
		}

		ContentValues values = lo.getValues();
		long id = db.insert(DBTABLE, null, values);

		// if inserted id column == -1, error 
		if (id == -1) {
			ok = false;
			Log.e("jbh", "LauncherDB: add: ERROR: invalid row ID result, insertion failed.");
		}

		return ok;
	}

	/**
	 * Must be paired with endTransaction on the same thread; endTransaction always marks the
	 * transaction successful, so everything done between the two calls is committed.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void endTransaction() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Implements update as delete then insert. A missing launcher under the old keys fails the
	 * update, and a change to keys that another record holds is refused before anything is
	 * deleted. Removing first matters when the keys stay the same, because add's duplicate check
	 * would otherwise find the old row and reject the insert. Example: updating "mom" to "mum"
	 * while "mum" is free deletes "mom" and inserts "mum".
	 */
	public boolean update(String keys, LauncherObj lo) {
		boolean ok = true;

		LauncherObj ltmp = get(keys);
		if (ltmp == null) {
			ok = false;
			Log.e("jbh", "LauncherDB: update: ERROR: launcher record not found, update failed.");
		} else if (!keys.equals(lo.getKeys()) && exists(lo.getKeys())) {
			// The new keys belong to another launcher, so the old record stays.
			ok = false;
			Log.e("jbh", "LauncherDB: update: ERROR: new keys already used, update failed.");
		} else {
			remove(keys);
			if (add(lo, false) == false) /* re-insert with possibly new keys */
			{
				ok = false;
				Log.e("jbh", "LauncherDB: update: ERROR: re-insertion error, update failed.");
			}
		}
		return ok;
	}

	private void remove(long id) {
		String where = BaseColumns._ID + "=" + id;
		db.delete(DBTABLE, where, null);
	}

	/**
	 * Deletes by the keys column; because keys is UNIQUE at most one row goes, and a key that is
	 * not stored deletes nothing.
	 */
	public void remove(String key) {
		String where = "keys=?";
		db.delete(DBTABLE, where, new String[] { String.valueOf(key) });
	}

	/**
	 * Empties the table but keeps its schema.
	 */
	public void removeAll() {
		db.delete(DBTABLE, null, null);
	}

	/**
	 * Returns the launcher stored under key, or null when no row matches, the class value is not
	 * recognised or the query throws. The cursor is closed after the try block whether or not an
	 * exception was caught.
	 */
	public LauncherObj get(String key) {
		Cursor cur = null;
		LauncherObj lo = null;
		try {
			cur = db.query(true, DBTABLE, COLS, "keys= ?", new String[] { String.valueOf(key) }, null, null, null,
					null);
			// Keys are UNIQUE, so the first row is the only one.
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				lo = buildLauncherObject(cur, cur.getInt(CATEGORYCOL));
			}
		} catch (SQLException e) {
                      Log.e("jbh", "LauncherDB: get: SQLException: " + e.getMessage());
		} catch (NullPointerException npe) {
                      Log.e("jbh", "LauncherDB: get: NullPointerException: " + npe.getMessage());
                }

                if (cur != null) {
                    if (cur.isClosed() == false) {
                       cur.close();
                    }
                } else {
                    // This shouldn't happen, but just in case, let's record it
                    Log.e("jbh", "LauncherDB: get: ERROR: null cursor returned from query for " + key);
                }

		return lo;
	}

	/**
	 * The category comes from the "class" column and must match each subclass's getCategory and the
	 * "class" value it stores; any other value gives null.
	 */
	private LauncherObj buildLauncherObject(Cursor cur, int category) {
		LauncherObj lo = null;

                // A null cursor or a class value below 1 returns before any column is read.
                if (cur == null || category < 1) {
                   return null;
                }

		// Each case reads only the columns its subclass uses; an SMS row, for example, also reads
		// MSGCOL and sets it after construction.
		switch (category) {
			case KLConstants.CONTACTLAUNCHER:
				lo = new ContactLauncher(cur.getString(KEYSCOL), cur.getString(CONTCOL),
						cur.getString(KTCOL));
				break;
			case KLConstants.CONTACTEMAILLAUNCHER:
				lo = new MailContact(cur.getString(KEYSCOL), cur.getString(CONTCOL), cur.getString(EMAILCOL), cur
						.getString(TYPECOL), cur.getString(KTCOL));
				break;
			case KLConstants.CONTACTPHONELAUNCHER:
				lo = new PhoneContact(cur.getString(KEYSCOL), cur.getString(CONTCOL), cur.getString(PHONECOL), cur
						.getString(TYPECOL), cur.getString(KTCOL));
				break;
			case KLConstants.CONTACTSMSLAUNCHER:
				lo = new SMSContact(cur.getString(KEYSCOL), cur.getString(CONTCOL), cur.getString(PHONECOL), cur
						.getString(TYPECOL), cur.getString(KTCOL));
				SMSContact sc = (SMSContact) lo;
				sc.setMsg(cur.getString(MSGCOL));
				break;
			case KLConstants.APPLAUNCHER:
				lo = new AppLauncher(cur.getString(KEYSCOL), cur.getString(TITLECOL), cur.getString(PKGCOL), cur
						.getString(CLSCOL), cur.getString(KTCOL));
				break;
			case KLConstants.BUILTINLAUNCHER:
				lo = new BuiltinLauncher(cur.getString(KEYSCOL), cur.getString(TITLECOL), cur.getString(DESCRCOL),
						cur.getString(KTCOL));
				break;
			case KLConstants.URLLAUNCHER:
				lo = new UrlLauncher(cur.getString(KEYSCOL), cur.getString(URLCOL), cur.getString(TITLECOL),
						cur.getString(KTCOL));
				break;
		}
		return lo;
	}

	/**
	 * Returns true when at least one row carries key; a SQLException is logged and counts as not
	 * found.
	 */
	public boolean exists(String key) {
		Cursor cur = null;
		try {
			cur = db.query(true, DBTABLE, COLS, "keys= ?", new String[] { String.valueOf(key) }, null, null, null,
					null);
			if (cur != null && cur.getCount() > 0) {
				cur.close();
				return true;
			}
		} catch (SQLException e) {
                      Log.e("jbh", "LauncherDB: exists: SQLException: " + e.getMessage());
		}

                if (cur != null) {
                    if (cur.isClosed() == false) {
                       cur.close();
                    }
                } else {
                    // This shouldn't happen, but just in case, let's record it
                    Log.e("jbh", "LauncherDB: exists: ERROR: null cursor returned from query for " + key);
                }

		return false;
	}

	/**
	 * Finds a launcher whose pkg and cls columns both equal the given values and returns its keys,
	 * or null when none match or the query fails. If several rows match, the keys of the first
	 * returned row are used.
	 */
	public String perfectMatch(String pkg, String cls) {
		Cursor cur = null;

		String selection = "pkg= ? AND cls= ?";

		try {
			cur = db.query(true, DBTABLE, COLS, selection, new String[] { String.valueOf(pkg), String.valueOf(cls) },
					null, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				String match = cur.getString(KEYSCOL);
				cur.close();
				return match;
			}
		} catch (SQLException e) {
                      Log.e("jbh", "LauncherDB: perfectMatch: SQLException: " + e.getMessage());
		}

		if (cur != null && cur.isClosed() == false) {
			cur.close();
		}

		return null;
	}

	/**
	 * Reads every row in table order and turns each into a LauncherObj with buildLauncherObject; a
	 * SQLException is logged and the list as built so far is returned. Never returns null.
	 */
	private List<LauncherObj> getAll() {
		List<LauncherObj> lolist = new ArrayList<LauncherObj>();
		Cursor cur = null;

		try {
			cur = db.query(DBTABLE, COLS, null, null, null, null, null);
			if (cur != null) {
				int numRows = cur.getCount();
				cur.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					LauncherObj lo = buildLauncherObject(cur, cur.getInt(CATEGORYCOL));
					lolist.add(lo);
					cur.moveToNext();
				}
			}
		} catch (SQLException e) {
                      Log.e("jbh", "LauncherDB: getAll: SQLException: " + e.getMessage());
		}

                if (cur != null) {
                   if (cur.isClosed() == false) {
                      cur.close();
                   }
                } else {
                    // Probably shouldn't happen, but just in case, record it
                    Log.e("jbh", "LauncherDB: getAll: ERROR: null cursor returned from query.");
                }

		return lolist;
	}

	// Returns a new List<LauncherOBj> sorted by it's keys
	// !! use this method as little as possible if the DB is large !!
	public List<LauncherObj> sort() {
		// Ordering comes from LauncherObj.compareTo, which compares keys ignoring case, so "Alpha"
		// sorts before "beta".
		List<LauncherObj> lolist = getAll();
		if (lolist == null)
			return new ArrayList<LauncherObj>();

		Collections.sort(lolist);
		return lolist;
	}

	/**
	 * Counts rows by running a full-table query and taking the cursor count; a SQLException yields
	 * 0.
	 */
	public int size() {
		Cursor cur = null;
		int cnt = 0;

		try {
			cur = db.query(DBTABLE, COLS, null, null, null, null, null);
			if (cur != null) {
                            cnt = cur.getCount();
                            if (cur.isClosed() == false) {
                                cur.close();
                            }
                        } else {
                            // Probably shouldn't happen, but just in case, record it
                            Log.e("jbh", "LauncherDB: size: ERROR: null cursor returned from query.");
                        }
		} catch (SQLException e) {
                    Log.e("jbh", "size: LauncherDB: size: SQLException: " + e.getMessage());
                    return 0;
                }

		return cnt;
	}

	/**
	 * Logs every launcher in key order at debug level, or a single line when the table is empty.
	 */
	public void dump() {
		List<LauncherObj> lolist = sort();
		if (lolist.size() <= 0) {
			Log.d("jbh", "LauncherDB: dump: No LauncherObj's are currently defined.");
		} else {
			Log.d("jbh", "LauncherDB: dump: ===================================================================");
			for (int i = 0; i < lolist.size(); ++i) {
				Log.d("jbh", "# " + i + " " + lolist.get(i).toString());
			}
		}
	}

	/**
	 * Appends one "keys - expanded description" line per launcher to ary and returns how many were
	 * added; sort chooses key order over table order. An empty table adds nothing and returns 0.
	 */
	public int insertAll(ArrayList<String> ary, boolean sort) {
		List<LauncherObj> lolist = sort == true ? sort() : getAll();
		if (lolist == null || lolist.size() <= 0) {
			return 0;
		}

		for (int i = 0; i < lolist.size(); ++i) {
			ary.add(lolist.get(i).getKeys() + " - " + lolist.get(i).getExpandedDescr());
		}
		return lolist.size();
	}

        /**
         * Exact, case-sensitive lookup in the names loaded from builtin_cmds.
         */
        public boolean isBuiltinName(String name) {
            return builtinHash.containsKey(name);
        }

	/**
	 * Returns null on success or an error message. A launcher whose keys equal a builtin command
	 * name is discarded. With isReplace true a failed add ends the restore with an error; with
	 * isReplace false an existing launcher under the same keys is removed and the restored one
	 * inserted in its place, so the restored copy wins.
	 */
	public String restore(boolean isReplace, LauncherObj lo) {
		String errmsg;

                if (isBuiltinName(lo.getKeys())) {
                    errmsg = 
			"Launcher name \"" + lo.getKeys() + "\" conflicts with Builtin command and was discarded.";
                    return errmsg;
                }

		boolean nodup = add(lo, false /* look for dup */);
		if (isReplace && nodup == false) {
			errmsg = 
				"INTERNAL ERROR: replacing Launcher: '" + lo.getKeys()
					+ "' but duplicate found in DB. Restore stopped";
			return errmsg;
		}

		if (isReplace == false && nodup == false) {
			String name = lo.getKeys();
			remove(lo.getKeys());
			if (add(lo, false) == false) {
				errmsg = 
					"INTERNAL ERROR: restoring Launcher: '" + name
						+ "', but dup found, failed re-insertion. Restore stopped";
				return errmsg;
			}
		}

		return null; /* success */
	}

	/**
	 * SQLiteOpenHelper for DBNAME at DBVERSION; it creates the table on first open and rebuilds it
	 * when an older version is opened.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * The column order here defines the indexes used by COLS and the column constants; keys is
		 * UNIQUE NOT NULL, so each launcher name appears once.
		 */
		private static final String DBCREATE = "CREATE TABLE " + DBTABLE + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY, " + "keys TEXT UNIQUE NOT NULL, " // 1 - common
				+ "class INTEGER, " // 2 - common
				+ "contact TEXT, " // 3 - contact
				+ "email TEXT, " // 4 - contact, smscontact
				+ "type TEXT, " // 5 - contact, smscontact
				+ "phone TEXT, " // 6 - smscontact
				+ "msg TEXT, " // 7 - sms contact msg
				+ "title TEXT, " // 8 - applauncher, builtin, url
				+ "descr TEXT, " // 9 - builtin
				+ "pkg TEXT, " // 10 - applauncher
				+ "cls TEXT, " // 11 - applauncher
				+ "url TEXT, " // 12 - urllauncher
				+ "killtype TEXT);"; // 13 - common

		public DBOpenHelper(Context context, String dbName, int version) {
			super(context, DBNAME, null, DBVERSION);
		}

		/**
		 * A SQLException here is logged, not rethrown.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(DBCREATE);
			} catch (SQLException e) {
                                Log.e("jbh", "LauncherDB: onCreate: LauncherDB SQLException: " + e.getMessage());
			}
		}

		/**
		 * Drops the table and recreates it, so every stored launcher is discarded when a database
		 * with an older version than DBVERSION is opened.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);
			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
	}
}
