/*
 * Shows the browser's bookmarked URLs in a list and returns the one the user taps to the starting
 * activity. The URL goes back as a string extra under the R.string.BOOKMARKURL key with RESULT_OK.
 * When no bookmarks exist it cancels at once. The cursor opened in onCreate is shared with the
 * click handler, which reads the tapped row from it. A help menu item and a Flurry session
 * bracketing onStart and onStop complete the screen.
 */
package com.jalronia;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

// **********************************************************************
// BookmarkInfo.java - Lets user select bookmark.  Sends selected
//						bookmark back to the calling activity.
// **********************************************************************
public class BookmarkInfo extends ListActivity
{
	private static final boolean DEBUG = false;

	private static final int HELP_MENU_ID = Menu.FIRST;

	// ********************************************************************
	// Globals
	// ********************************************************************
	private Bundle bundle = new Bundle();
	ListAdapter mAdapter;
	/**
	 * Opened in onCreate and read again in onListItemClick. List positions match cursor rows
	 * because the adapter wraps this same cursor.
	 */
	Cursor mCursor;

	public BookmarkInfo()
	{
	}

	// ********************************************************************
	// onCreate
	// ********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// +-----------------------------------
		// | 1. Create View
		// +-----------------------------------
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarkinfo);

		// _id is needed by SimpleCursorAdapter, and url is the only column shown.
		String projection[] =
		{ "_id", "url", "bookmark" };

		// +-----------------------------------------
		// | 2. Get Bookmark List and Display it
		// +-----------------------------------------
		mCursor = getContentResolver().query(Browser.BOOKMARKS_URI, projection, "bookmark = ?", new String[] { "1" }, null);
		// Only rows whose bookmark column equals 1 are returned, which leaves out plain history
		// entries. An empty result closes the cursor, reports RESULT_CANCELED with no data and
		// finishes.
		if (mCursor.getCount() <= 0)
		{
			Toast.makeText(this, "No Bookmarks To Select...Canceled", Toast.LENGTH_LONG).show();
			mCursor.close();
			this.setResult(RESULT_CANCELED, null);
			finish();
		}
		else
		{
			// Hands the cursor to the activity, so it follows the activity lifecycle from here on.
			startManagingCursor(mCursor);
			mAdapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, mCursor, new String[]
			{ "url" }, new int[]
			{ android.R.id.text1 });
			setListAdapter(mAdapter);
		}
	}

	// ********************************************************************
	// onListItemClick - Send selected url back to the calling activity
	// ********************************************************************
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		// +-----------------------------------
		// | 1. Get Clicked on URL String
		// +-----------------------------------
		mCursor.moveToPosition(position);
		String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));

		// +---------------------------------------------
		// | 2. Return clicked on URL as the result
		// +---------------------------------------------
		bundle.putString(this.getString(R.string.BOOKMARKURL), url);
		// The reused bundle carries the URL under the R.string.BOOKMARKURL key, and the caller
		// must read it back with the same key.
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	// ********************************************************************
	// onCreateOptionsMenu
	// ********************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Help is the only entry; choosing it opens the Help activity without finishing this one.
		menu.add(0, HELP_MENU_ID, 0, "HELP").setIcon(android.R.drawable.ic_menu_help);
		return (true);
	}

	// ********************************************************************
	// onPrepareOptionsMenu
	// ********************************************************************
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case HELP_MENU_ID:
				startActivity(new Intent(this, Help.class));
				return (true);
		}

		return (super.onOptionsItemSelected(item));
	}

	// ********************************************************************
	// FLURRY CODE - START
	// ********************************************************************
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period counts as one analytics
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	// ********************************************************************
	// FLURRY CODE - END
	// ********************************************************************
}
