/*
 * Keeps a SQLite table of app launchers, each row a unique app name with its package, class and a
 * kill-type string, plus a static icon cache keyed by "package:class" that add, remove, removeAll
 * and removeAllPkg keep in step with the rows. The constructor opens a writable database at once
 * and cleanup closes it; the other methods use the db field directly. Reads build AppLauncher
 * objects from cursor columns 1 to 4, and listing helpers turn them into sorted lists or text
 * lines. A failed insert raises a status-bar notification that opens the Help screen.
 */
package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class AppDB
{
	// The index (key) column name for use in where clauses.
	public static final String APPCOL      = "appname";
	public static final String PKGCOL      = "apppkg";
	public static final String CLSCOL      = "appcls";
	public static final String KTCOL       = "appkt";

	/**
	 * Query projection; the reads use its indexes, with 1 to 4 being name, package, class and kill
	 * type.
	 */
	private static final String[] COLS = { BaseColumns._ID, APPCOL, PKGCOL, CLSCOL, KTCOL};

	public static final String	DBNAME    = "appdb.db"; // file-name of the DB
	public static final int		DBVERSION = 1;        // version of the db
	public static final String	DBTABLE   = "apptable"; // table name

	private static final boolean DEBUG = false; 
	
	private SQLiteDatabase db;
	private final DBOpenHelper	dbOpenHelper;

	/**
	 * Static, so every AppDB instance and the rest of the process share one cache of icons.
	 */
	public static HashMap<String,Drawable> imageHash = new HashMap<String,Drawable>();
	
	public AppDB(Context c, String src)
	{
		// establishDb runs in the constructor, so a new AppDB is already open unless opening
		// failed.
		dbOpenHelper = new DBOpenHelper(c, "WR_DATA", DBVERSION);
		establishDb(src);
	}

	private void establishDb(String src) {
		// If getWritableDatabase throws SQLiteException, db stays null and isOpen reports false.
		if (this.db == null) {
			try {
				this.db = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException ex) {
			}
		}
	}

	public void cleanup(String src) {
		if (this.db != null) {
			this.db.close();
			this.db = null;
		}
	}

	public boolean isOpen() {
		return (db == null ? false : this.db.isOpen());
	}

	/**
	 * Creates the table on first open; a version change drops the table and recreates it, so every
	 * stored row is lost on upgrade.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper
	{
		private static final String DBCREATE = "CREATE TABLE " + AppDB.DBTABLE
						+ " (_id INTEGER PRIMARY KEY, "
						+ APPCOL + " TEXT UNIQUE NOT NULL, "
						+ PKGCOL + " TEXT NOT NULL, "
						+ CLSCOL + " TEXT NOT NULL, "
						+ KTCOL + " TEXT NOT NULL);";
		


		public DBOpenHelper(Context context, String dbName, int version)
		{
			// The superclass gets the DBNAME and DBVERSION constants, so the dbName and version
			// arguments do not choose the file or version.
			super(context, DBNAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				db.execSQL(DBCREATE);
			} catch (SQLException e)
			{
				Log.e("jbh", "AppDB: onCreate: AppDB SQLException: " + e.getMessage());
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);
			onCreate(db);
		}
	}

	public static String imageHashKey(String pkg, String cls)
	{
		return (pkg + ":" + cls);
	}

	public void addImage(String pkg, String cls, Drawable d)
	{
		if ((d != null) && !TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(cls)) imageHash.put(imageHashKey(pkg,cls), d);
	}

	public long add(Context c,String name, String pkg, String cls, Drawable d, String killtype)
	{
		// The icon is cached before the insert, so it stays in imageHash even if the insert fails.
		if (d != null) addImage(pkg, cls, d);

		ContentValues values = new ContentValues();
		values.put(APPCOL, name);
		values.put(PKGCOL, pkg);
		values.put(CLSCOL, cls);
		values.put(KTCOL, killtype);

		// insert returns the new row id, or -1 on failure, such as a duplicate name under the
		// UNIQUE constraint on APPCOL.
		long result = db.insert(DBTABLE, null, values);
		if (result == -1)
		{
			NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			String tickerText = c.getString(R.string.restore_errmsg);
			Notification notif = new Notification(android.R.drawable.stat_sys_warning, tickerText,
							System.currentTimeMillis());
			String smsg = "KeyDirector App Insertion Failure...";
			String lmsg = "App: '" + name + "' Package: '" + pkg + "' Class: '" + cls
							+ "' could not be inserted into KeyDirector DB. Contact Developer";
			notifyUser(c, nm, notif, smsg, lmsg);
		}

		return result;
	}

	public void beginTransaction()
	{
		if (isOpen()) db.beginTransaction();
	}

	public void endTransaction()
	{
		if (isOpen())
		{
			// Marked successful unconditionally, so all work since beginTransaction is committed
			// on ending; no path here rolls back.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public void remove(String name)
	{
		// Icons are cached by package and class, so they are read before the row goes.
		AppLauncher al = get(name);
		db.delete(DBTABLE, APPCOL + "=?", new String[] { name });
		if (al != null) imageHash.remove(imageHashKey(al.getPkg(), al.getCls()));
	}

	public void removeAll()
	{
		db.delete(DBTABLE, null, null);
		imageHash.clear();
	}

	public void removeAllPkg(String pkgname) 
	{
		// Matching keys are collected first and removed afterwards, because removing from the map
		// while walking its keySet iterator would throw ConcurrentModificationException.
		Set<String> kset = imageHash.keySet();
		Iterator<String> it = kset.iterator();
		ArrayList<String> al = new ArrayList<String>();
		while (it.hasNext())
		{
			String key = it.next();
			// The colon limits the match to whole package names: for pkgname "com.a",
			// "com.a:com.a.Main" matches but "com.ab:X" does not.
			if (key.startsWith(pkgname+":"))
			{
				al.add(key);
			}
		}
		
		if (al.size() > 1) Log.e("jbh","AppDB: removeAllPkg: removing #: " + al.size() + " imageHash Icons during package removel for " + pkgname);
		
		for (int i = 0;i < (al.size());i++) imageHash.remove(al.get(i));
		
		db.delete(DBTABLE, PKGCOL + "=?", new String[] { pkgname });
	}
	
	public AppLauncher get(String name)
	{
		Cursor cur = null;
		AppLauncher al = null;
		try
		{
			// Distinct query on the name; with APPCOL unique there is at most one row, and when
			// there is none al stays null.
			cur = db.query(true, DBTABLE, COLS, APPCOL + "= ?", new String[] { name }, null, null,
							null, null);
			if ((cur != null) && (cur.getCount() > 0))
			{
				cur.moveToFirst();
				al = new AppLauncher(name, cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4));
			}
		} catch (SQLException e)
		{
			Log.e("jbh", "AppDB: get: SQLException: " + e.getMessage());
		} catch (NullPointerException e)
		{
			Log.e("jbh", "AppDB: get: NullPointerException: " + e.getMessage());
		}

		// The cursor is closed here after the read or after a caught exception.
		if (cur != null)
		{
			if (!cur.isClosed()) cur.close();
		} else
		{
			Log.w("jbh", "AppDB: get: ERROR: null cursor returned from query for '" + name + "'");
		}
		return al;
	}

	public boolean exists(String name)
	{
		Cursor cur = null;
		try
		{
			cur = db.query(true, DBTABLE, COLS, APPCOL + "= ?", new String[] { name }, null, null,
							null, null);
			if ((cur != null) && (cur.getCount() > 0))
			{
				// Closed before the early return, since the cleanup below is skipped on this path.
				cur.close();
				return true;
			}
		} catch (SQLException e)
		{
			Log.e("jbh", "AppDB: exists: SQLException: " + e.getMessage());
		}

		if (cur != null)
		{
			if (!cur.isClosed()) cur.close();
		} else
		{
			Log.e("jbh", "AppDB: exists: ERROR: null cursor returned from query for " + name);
		}
		return false;
	}

	public List<AppLauncher> getAll()
	{
		ArrayList<AppLauncher> applist = new ArrayList<AppLauncher>();

		Cursor cur = null;
		try
		{
			cur = db.query(DBTABLE, COLS, null, null, null, null, null);
			if (cur != null)
			{
				int numRows = cur.getCount();
				// The loop runs cur.getCount() times, so an empty table yields an empty list even
				// though moveToFirst finds no row.
				cur.moveToFirst();

				for (int i = 0; i < numRows; i++)
				{
					AppLauncher al = new AppLauncher(cur.getString(1), cur.getString(1), cur
									.getString(2), cur.getString(3), cur.getString(4));
					applist.add(al);
					cur.moveToNext();
				}
			}
		} catch (SQLException e)
		{
			Log.e("jbh", "AppDB: getAll: SQLException: " + e.getMessage());
		}

		if (cur != null)
		{
			if (!cur.isClosed()) cur.close();
		} else
		{
			Log.e("jbh", "AppDB: getAll: ERROR: null cursor returned from query.");
		}
		return applist;
	}

	/*
	 * Removes from the app-db each AppLauncher whose package and class no
	 * longer resolve to an installed launcher activity.
	 */
	private void validateRemoveApps(Context c)
	{
		ArrayList<AppLauncher> staleAppLaunchers = new ArrayList<AppLauncher>();

		// One intent is reused for every app; only its component changes on each pass.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PackageManager pm = c.getPackageManager();

		List<AppLauncher> applist = getAll();
		for (int j = 0; j < applist.size(); j++)
		{
			AppLauncher al = applist.get(j);
			i.setComponent(new ComponentName(al.getPkg(), al.getCls()));

			List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() == 0)
			{
				staleAppLaunchers.add(al);
			}
		}

		if (staleAppLaunchers.size() > 0)
		{
			String str = "Found " + staleAppLaunchers.size()
							+ " Stale App(s) to remove from App List...";
			Toast.makeText(c, str, Toast.LENGTH_LONG).show();
			Log.d("jbh", str);
		}

		// Rows are removed only after the scan, through remove, which also drops the cached icon
		// of each row it deletes.
		for (ListIterator<AppLauncher> litr = staleAppLaunchers.listIterator(); litr.hasNext();)
		{
			AppLauncher al = litr.next();
			Log.d("jbh", "AppDB: Removing stale App: " + al.toString());
			remove(al.getKeys());
		}
	}

	public List<AppLauncher> sort()
	{
		List<AppLauncher> applist = getAll();

		if (applist == null)
		{
			applist = new ArrayList<AppLauncher>();
			applist.clear();
		} else
		{
			// Uses the natural order given by AppLauncher's compareTo.
			Collections.sort(applist);
		}
		return applist;
	}

	public int size()
	{
		try
		{
			// Counts rows by fetching the whole projection; returns 0 when the query yields no
			// cursor or throws.
			Cursor cur = db.query(DBTABLE, COLS, null, null, null, null, null);

			if (cur != null)
			{
				int cnt = cur.getCount();
				if (!cur.isClosed()) cur.close();
				return cnt;
			} else
			{
				Log.e("jbh", "AppDB: size: ERROR: null cursor returned from query.");
			}
		} catch (SQLException e)
		{
			Log.e("jbh", "size: AppDB: size: SQLException: " + e.getMessage());
		}
		return 0;
	}

	public void dump()
	{
		List<AppLauncher> applist = getAll();

		if (applist.size() <= 0)
		{
			Log.d("jbh", "AppDB: dump: No AppLaunchers are currently defined.");
		} else
		{
			Log.d(
							"jbh",
							"AppDB: dump: ===================================================================");

			for (int i = 0; i < applist.size(); i++)
			{
				Log.d("jbh", "# " + i + " " + applist.get(i).toString());
			}
		}
	}

	public String dumpApps()
	{
		List<AppLauncher> applist = getAll();

		if (applist.size() <= 0)
		{
			// Returns null rather than an empty string when there are no rows; lines are joined
			// with no separator.
			return null;
		} else
		{
			String body = "";
			for (int i = 0; i < applist.size(); i++)
			{
				String line = applist.get(i).toString();
				body = body.concat(line);
			}
			return body;
		}
	}

	/**
	 * Appends one "name - expanded description" line per row to ary and returns how many were
	 * appended, 0 for an empty table.
	 */
	public int insertAll(ArrayList<String> ary, boolean sortit)
	{
		int num = 0;

		List<AppLauncher> applist;
		if (sortit)
			applist = sort();
		else
			applist = getAll();
		if ((applist != null) && (applist.size() > 0))
		{
			for (int i = 0; i < applist.size(); i++)
			{
				ary.add(applist.get(i).getName() + " - " + applist.get(i).getExpandedDescr());
			}
			num = applist.size();
		}
		return num;
	}

	/*
	 * If 'name' already exists in the db, appends "(2)" through "(49)" to a
	 * copy of name and returns the first copy that is not in the db. If every
	 * copy is taken, or name is not a duplicate, name is returned unchanged.
	 */
	public String renameDuplicateAppNames(String name)
	{
		String dupname = null;
		if (get(name) != null)
		{
			// Appname is duplicate
			int maxcnt = 50;
			// Each try costs one get query; with "Mail" and "Mail(2)" stored, "Mail" returns
			// "Mail(3)".
			for (int cnt = 2; cnt < maxcnt; ++cnt)
			{
				String suffix = "(" + cnt + ")";
				dupname = name + suffix;
				if (get(dupname) == null)
				{
					return dupname;
				}
			}
			// Ran out of iterations; return name as was passed in.
			dupname = name;
		} else
		{ // Not a duplicate, return as was passed in.
			dupname = name;
		}
		return dupname;
	}

	private void notifyUser(Context c, NotificationManager nm, Notification notif, String smsg, String lmsg)
	{
		Log.e("jbh", smsg + lmsg);

		PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, Help.class), 0);
		notif.setLatestEventInfo(c, "App Insertion ERROR " + smsg, lmsg, pi);
		// Pattern in milliseconds: wait 100, vibrate 250, pause 100, vibrate 500.
		notif.vibrate = new long[] { 100, 250, 100, 500 };
		// add builds a fresh notif for each failure, so this takes number from 0 to 1.
		notif.number += 1;
		// The id is always 1, so a later failure replaces the earlier notification instead of
		// adding another.
		nm.notify(1, notif);
	}

	private List<ResolveInfo> getResolveApps(Context c)
	{
		PackageManager manager = c.getPackageManager();

		// Create intent to filter for all MAIN APPS
		// in the Android system.
		Intent iq = new Intent(Intent.ACTION_MAIN, null);
		// Unlike validateRemoveApps, no MATCH_DEFAULT_ONLY flag is passed below, so launcher
		// activities without the default category are included.
		iq.addCategory(Intent.CATEGORY_LAUNCHER);

		// Obtain all MAIN apps
		List<ResolveInfo> resolveApps = manager.queryIntentActivities(iq, 0);
		return(resolveApps);
	}

	public int buildImageHash(Context c)
	{
		List<ResolveInfo> resolveApps = getResolveApps(c);
		
		if (resolveApps.size() > 0)
		{
			PackageManager manager = c.getPackageManager();
			int cnt = 0;
			for (int i = 0; i < resolveApps.size(); i++)
			{
				ResolveInfo resInfo = resolveApps.get(i);

				String title = resInfo.loadLabel(manager).toString();
				// Activities whose label is blank are skipped and not counted.
				if (title.trim().equals(""))
				{
					continue;
				}

				String pkg = resInfo.activityInfo.applicationInfo.packageName;
				String cls = resInfo.activityInfo.name;
				Drawable icon = resInfo.activityInfo.loadIcon(manager);
				addImage(pkg, cls, icon);
				// cnt counts the activities with a non-blank label that were handed to addImage.
				++cnt;
			}
			return cnt;
		}
		return 0;
	}
	
}
