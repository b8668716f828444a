/*
 * Lists how-to questions from the anchor database in an expandable list, one group per ordered
 * sub-category and one child row per question. groupData and childData are parallel lists built
 * once in onCreate: index i of childData holds the questions for group i, and the adapter binds
 * the category key to group rows and title and description to child rows. Tapping a question opens
 * Help with ACTION_VIEW, the question's URL as data and its hyperlinks flag as an extra. Search
 * uses the same shared flag and build-then-retry sequence as Help.
 */
package com.jalronia;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HowDoI extends ExpandableListActivity {
	private static final boolean DEBUG = false;
	
	/**
	 * Four distinct item ids; onCreateOptionsMenu adds them with order values 1 to 4 and
	 * onOptionsItemSelected switches on them.
	 */
	private static final int COLLAPSE_ALL_MENU_ID = Menu.FIRST;
	private static final int EXPAND_ALL_MENU_ID = Menu.FIRST + 1;
	private static final int SEARCH_MENU_ID = Menu.FIRST + 2;
	private static final int HELP_MENU_ID = Menu.FIRST + 3;
	
	/**
	 * Position of the last group tapped, -1 until the first tap; the click listener uses it to
	 * name the empty category.
	 */
	int mGroupPos = -1;
	ExpandableListView elv;
	/**
	 * One map per group holding only the category name under the category key.
	 */
	List<Map<String, String>> groupData;
	/**
	 * Parallel to groupData; each inner map holds title, description, url and hyperlinks strings
	 * for one question.
	 */
	List<List<Map<String, String>>> childData;
	
	SharedPreferences prefs;
	private int mAnchorTotal = 0;
	private int mAnchorSearchTotal = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.howdoi);
        // Keys typed that no view handles start a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
        prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);
        
		// Must run before the listener and the adapter, both of which read groupData and
		// childData.
		buildGroupAndChildData();

		elv = (ExpandableListView) findViewById(android.R.id.list);
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				mGroupPos = groupPosition;
				elv.setSelectedGroup(groupPosition);
				// A group with no questions only shows a toast; returning false still lets the
				// list toggle the empty group.
				if (childData.get(groupPosition).size() <= 0) {
					String category = groupData.get(mGroupPos).get(getString(R.string.category));
					Toast.makeText(HowDoI.this, "Category '" + category + "' has no HowDoI questions.",
							Toast.LENGTH_LONG).show();
				}
				return false; // don't consume event
			}
		});
		// Reached when the anchor database returned no sub-categories, so the list will show no
		// groups.
		if (groupData.size() <= 0)
			Toast.makeText(this, "ERROR: No Categories To Select...", Toast.LENGTH_LONG).show();

		// The from-key arrays must use the same string resources as the map keys written in
		// buildGroupAndChildData, or rows bind empty text.
		mAdapter = new SimpleExpandableListAdapter(this, groupData, android.R.layout.simple_expandable_list_item_1,
				new String[] { getString(R.string.category) }, new int[] { android.R.id.text1 }, childData,
				android.R.layout.simple_list_item_2, new String[] { getString(R.string.faq_title),
						getString(R.string.faq_descr) }, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(mAdapter);        
    }

    /**
	 * buildGroupAndChildData - build the sub-category groups and their
	 * questions from the anchor table.
	 */
	private void buildGroupAndChildData() {
		// Opened with a caller tag and closed by cleanup at the end of this method after every
		// query has run.
		AnchorDB adb = new AnchorDB(this, "HowDoI: buildGroupAndChildData");

		// Sub-categories come back already ordered, and that order becomes the group order on
		// screen.
		List<String> sclist = adb.getOrderedSubCategories("KeyDirector How Do I");
		groupData = new ArrayList<Map<String, String>>(sclist.size());
	    childData = new ArrayList<List<Map<String, String>>>();
		
		for (int i = 0; i < sclist.size(); i++) {
			Map<String, String> pobj = new HashMap<String, String>();
			String subcat = sclist.get(i);
			pobj.put(getString(R.string.category), subcat);
			groupData.add(pobj);			

			List<AnchorObj> catQuestList = adb.getSortedQuestions("KeyDirector How Do I", subcat);

			List<Map<String, String>> qolist = new ArrayList<Map<String, String>>(catQuestList.size());
			for (int j = 0; j < catQuestList.size(); j++) {
				AnchorObj ao = catQuestList.get(j);
				Map<String, String> qobj = new HashMap<String, String>();
				qobj.put(getString(R.string.faq_title), ao.getTitle());
				// Description text comes from the question's category and id, with null as the
				// middle argument.
				qobj.put(getString(R.string.faq_descr), 
						AnchorObj.categoryFormat(ao.getCategory(), null, ao.getId()));
				qobj.put(getString(R.string.faq_url), ao.getUrl());
				// Stored as a string because the maps hold only strings; onChildClick turns it
				// back into a boolean by comparing with "true".
				qobj.put(getString(R.string.faq_hyper), ao.getHyperlinksStr());
				qolist.add(qobj);
			}
			childData.add(qolist);
		} // for
		adb.cleanup("HowDoI: buildGroupAndChildData");
	} // buildGroupAndChildData()

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		String url = childData.get(groupPosition).get(childPosition).get(getString(R.string.faq_url));
		// Any value other than exactly "true" gives false, so the question opens in the plain
		// layout without navigation buttons.
		boolean hyperlinks = childData.get(groupPosition).get(childPosition).get(getString(R.string.faq_hyper)).equals("true");
		Intent i = new Intent(this, Help.class);
		// Help appends getDataString to its asset prefix, so the URL here is a path relative to
		// the assets folder.
		i.setData(Uri.parse(url));
		i.putExtra(getString(R.string.faq_hyper), hyperlinks);
		i.setAction(android.content.Intent.ACTION_VIEW);
		startActivity(i);
		// Returning true marks the click as handled.
		return true;
	}

	private ExpandableListAdapter mAdapter;
	
	/**
	 * Iterates over groupData's size, which matches the adapter's group count since both come from
	 * the same list.
	 */
	private void collapseOrExpandAllGroups(boolean collapse) {
		for (int i = 0; i < groupData.size(); i++) {
			if (collapse) {
				elv.collapseGroup(i);
			} else {
				elv.expandGroup(i);
			}
		}
	}
  
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, COLLAPSE_ALL_MENU_ID, 1, "Collapse All");
		menu.add(0, EXPAND_ALL_MENU_ID, 2, "Expand All");
		menu.add(0, SEARCH_MENU_ID, 3, "SEARCH").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, HELP_MENU_ID, 4, "HELP").setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case COLLAPSE_ALL_MENU_ID: {
			collapseOrExpandAllGroups(true);
			return true;
		}
		case EXPAND_ALL_MENU_ID: {
			collapseOrExpandAllGroups(false);
			return true;
		}
		case SEARCH_MENU_ID: {
			onSearchRequested();
			return true;
		}
		case HELP_MENU_ID: {
			// Started without an action, so Help falls into its table-of-contents branch.
			Intent i = new Intent(this, Help.class);
			startActivity(i);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	  
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * This mirrors Help: it builds the index once, then searches on retry.
	 */
	public boolean onSearchRequested() {
		boolean anchordbloaded = prefs.getBoolean(getString(R.string.anchor_db_loaded), false);
		boolean sent = false;
		if (!anchordbloaded) {
			Intent i = new Intent().setClass(this, BuildAnchorDB.class);
			startActivityForResult(i, KLConstants.BUILDANCHORDBREQUEST);
			sent = false;
		} else {
			// Same flow as Help with its own analytics event name, so searches from each screen
			// are counted apart.
			FlurryAgent.onEvent("kd_help_howdoi_search");
			startSearch(null, false, null, false);
			sent = true;
		}
		return sent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle extras;
		// Cancellation is checked before the request code; counts drop to 0 and the flag stays
		// unset for a later retry.
		if (resultCode == RESULT_CANCELED) {
			mAnchorTotal = mAnchorSearchTotal = 0;
			Toast.makeText(HowDoI.this, "ERROR: Search Index Init failed, please notify developer.", Toast.LENGTH_LONG)
					.show();
		} else {
			switch (requestCode) {
			case KLConstants.BUILDANCHORDBREQUEST:
				extras = intent.getExtras();
				mAnchorTotal = extras.getInt(getString(R.string.ANCHOR_TOTAL));
				mAnchorSearchTotal = extras.getInt(getString(R.string.ANCHOR_SEARCH_TOTAL));
				// Written synchronously before the retry below, so that call reads true and opens
				// the search box.
				prefs.edit().putBoolean(getString(R.string.anchor_db_loaded), true).commit();

				onSearchRequested(); // redo search
				break;
			} // switch
		} // else
	} // onActivityResult
	
} // HowDoI class
