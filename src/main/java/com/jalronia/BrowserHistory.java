/*
 * Lists the url column of every row in the browser bookmarks provider, with no bookmark filter, so
 * history rows appear as well as bookmarks. The URL the user taps goes back to the calling
 * activity under the R.string.HISTORYURL key with RESULT_OK. An empty provider cancels at once.
 * The options menu can clear browser history through the Browser helper and then refresh the list,
 * or open Help, and analytics sessions bracket onStart and onStop.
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
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

// **********************************************************************
// BrowserHistory.java - Lets user select a url from the browser
//						history list.  Sends selected url back to the
//						calling activity.
// **********************************************************************
public class BrowserHistory extends ListActivity
{
	private static final boolean DEBUG = false;

	/**
	 * Ids are consecutive from Menu.FIRST, so the switch in onOptionsItemSelected can tell the two
	 * entries apart.
	 */
	private static final int CLBH_MENU_ID = Menu.FIRST;
	private static final int HELP_MENU_ID = Menu.FIRST + 1;

	// ********************************************************************
	// Globals
	// ********************************************************************
	private Bundle bundle = new Bundle();
	ListAdapter mAdapter;
	/**
	 * Opened in onCreate and moved to the tapped position in onListItemClick to read its URL.
	 */
	Cursor mCursor;

	public BrowserHistory()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// +-----------------------------------
		// | 1. Create View
		// +-----------------------------------
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browserhistoryinfo);

		// +-----------------------------------------
		// | 2. Get History List and Display it
		// +-----------------------------------------
		mCursor = getContentResolver().query(Browser.BOOKMARKS_URI, new String[] { "_id", "url" }, null, null, null);
		// With no selection, bookmark and history rows are all included. An empty result closes
		// the cursor, cancels and finishes.
		if (mCursor.getCount() <= 0)
		{
			Toast.makeText(this, "No History Url's to View/Select...CANCELED", Toast.LENGTH_LONG).show();
			mCursor.close();
			this.setResult(RESULT_CANCELED, null);
			finish();
		}
		else
		{
			startManagingCursor(mCursor);
			// A single-line layout shows only the url column; _id is in the projection because the
			// cursor adapter requires it.
			mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor, new String[]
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
		// The list position matches the cursor row because the adapter wraps this same cursor.
		String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));

		// +---------------------------------------------
		// | 2. Return clicked on URL as the result
		// +---------------------------------------------
		bundle.putString(this.getString(R.string.HISTORYURL), url);
		// The URL is placed in the reused bundle under R.string.HISTORYURL before being attached
		// to the result intent.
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
		menu.add(0, CLBH_MENU_ID, 1, "Clear Browser History URLs");
		menu.add(0, HELP_MENU_ID, 2, "HELP").setIcon(android.R.drawable.ic_menu_help);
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
			case CLBH_MENU_ID:
				// Clearing is tried only when the provider reports history that can be cleared,
				// and either way a toast tells the user the outcome.
				if (Browser.canClearHistory(getContentResolver()))
				{
					Browser.clearHistory(getContentResolver());
					Toast.makeText(this, "Cleared Browser History....", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, "No History to Clear....", Toast.LENGTH_LONG).show();
				}
				// SimpleCursorAdapter extends BaseAdapter, so the cast holds and the list redraws
				// from the managed cursor.
				BaseAdapter ba = (BaseAdapter) mAdapter;
				ba.notifyDataSetChanged();
				return (true);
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
		// Paired with onEndSession in onStop.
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
