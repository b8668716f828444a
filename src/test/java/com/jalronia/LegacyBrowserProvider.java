/*
 * Backs the "browser" authority with one in-memory SQLite table. Tests fill it through add and
 * check it with count, while the ShadowBrowser methods reach the same rows only through
 * ContentResolver queries, updates and deletes on Browser.BOOKMARKS_URI. register has to run
 * before any shadowed Browser call, because onCreate creates the table and the resolver needs a
 * provider for the authority. Reads set a notification URI and writes notify it, so observers of
 * that URI see the shadow's changes.
 */
package com.jalronia;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Browser;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the old platform's browser provider (authority "browser", the bookmarks table
 * of visited and bookmarked URLs), which SDK 35 no longer has. ShadowBrowser gives
 * android.provider.Browser's static calls, no-ops on SDK 35, their old behaviour over the same
 * rows: use it with @Config(shadows = LegacyBrowserProvider.ShadowBrowser.class).
 */
public class LegacyBrowserProvider extends ContentProvider {
	/**
	 * Created in onCreate with a null path, so the rows live in memory only and are lost with this
	 * provider instance.
	 */
	private SQLiteDatabase db;

	public static LegacyBrowserProvider register() {
		return Robolectric.setupContentProvider(LegacyBrowserProvider.class, "browser");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, url TEXT, bookmark INTEGER, visits INTEGER)");
		return true;
	}

	/** A visited page (bookmark 0) or a bookmark (bookmark 1, not visited). */
	public void add(String url, boolean bookmark) {
		ContentValues v = new ContentValues();
		v.put("url", url);
		v.put("bookmark", bookmark ? 1 : 0);
		// A bookmark starts with zero visits and a visited page with one, so add("x", true) alone
		// leaves canClearHistory false.
		v.put("visits", bookmark ? 0 : 1);
		db.insert("bookmarks", null, v);
	}

	public int count() {
		Cursor c = db.rawQuery("SELECT _id FROM bookmarks", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI is never parsed: every query reads the bookmarks table, and the projection,
		// selection and sort order pass through unchanged.
		Cursor c = db.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = db.update("bookmarks", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Notifies even when nothing matched; a delete of zero rows still returns 0 and notifies.
		int n = db.delete("bookmarks", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows come only from add; an insert through the resolver throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Browser's old static calls: cursors of the url column alone, over the provider's rows. */
	@Implements(Browser.class)
	public static class ShadowBrowser {
		@Implementation
		protected static Cursor getAllVisitedUrls(ContentResolver cr) {
			return cr.query(Browser.BOOKMARKS_URI, new String[] { "url" }, null, null, null);
		}

		@Implementation
		protected static Cursor getAllBookmarks(ContentResolver cr) {
			return cr.query(Browser.BOOKMARKS_URI, new String[] { "url" }, "bookmark = 1", null, null);
		}

		@Implementation
		protected static boolean canClearHistory(ContentResolver cr) {
			// True when at least one visited page, or a bookmark with visits, exists; moveToFirst
			// is false on an empty cursor.
			Cursor c = cr.query(Browser.BOOKMARKS_URI, new String[] { "_id" }, "bookmark = 0 OR visits > 0", null, null);
			boolean any = c.moveToFirst();
			c.close();
			return any;
		}

		/** Drops the visited pages; bookmarks stay, with no visits. */
		@Implementation
		protected static void clearHistory(ContentResolver cr) {
			ContentValues v = new ContentValues();
			v.put("visits", 0);
			// After both writes every remaining row has bookmark 1 and visits 0, so a following
			// canClearHistory returns false.
			cr.update(Browser.BOOKMARKS_URI, v, "bookmark = 1", null);
			cr.delete(Browser.BOOKMARKS_URI, "bookmark = 0", null);
		}
	}
}
