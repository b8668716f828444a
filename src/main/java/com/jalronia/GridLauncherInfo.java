package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * our Grid Layout implementation of displaying Launchers
 */
public class GridLauncherInfo extends Activity 
{
	/**
	 * Options-menu ids repeat context-menu ids: ADD equals RENAME, GRID_BIG_SMALL equals EDIT,
	 * HELP equals DELETE. This is harmless only because they are dispatched in separate callbacks;
	 * keep options ids unique among themselves.
	 */
	private static final int ADD_MENU_ID = Menu.FIRST + 0;
	private static final int HELP_MENU_ID = Menu.FIRST + 2;
	private static final int RENAME_ID = Menu.FIRST + 0;
	private static final int EDIT_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;

	private static final int DIALOG_RENAME = 1;
	private static final int DIALOG_SEARCH = 2;

	private static final int GRID_BIG_SMALL_ID = Menu.FIRST + 1;
	
	private LauncherAdapter mAdapter;
	private ArrayList<Map<String, String>> mItems = new ArrayList<Map<String, String>>();
	private Bundle bundle = new Bundle();
	private static final boolean DEBUG = false;
	/** Our hook into Grid View */
	private GridView gv;
	private LauncherDB ldb;
	TextView infobar;
	private TextView gibvt;
	SharedPreferences prefs;
	/*
	 * class to hold/cache off information on a particular selected item
	 * most of the time, its the current one, but also if the user
	 * needs to rename...then the original item clicked upon is stashed
	 * aside until user is done renameing an item
	 */
	LauncherObj mLobj = null;
	/**
	 * -1 means no item is stashed.
	 */
	int mPos = -1;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.grid_layout);

	    infobar = (TextView) findViewById(R.id.selection);
	    ldb = new LauncherDB(this);
	    List<LauncherObj> klist = ldb.sort();
	    for(int i=0;i<klist.size();i++)
	    {
	        Map<String, String> hobj = new HashMap<String, String>();
	        hobj.put(getString(R.string.ENTRY), klist.get(i).getKeys());
	        hobj.put(getString(R.string.EXPANDED), klist.get(i).getExpandedDescr());
	        hobj.put(getString(R.string.CATEGORY), Integer.toString(klist.get(i).getCategory()));
	        mItems.add(hobj);
	    }
	    
	    mAdapter = new LauncherAdapter(this, mItems);

	    // Each cleanup is followed by a new LauncherDB before the next DB use, in onResume or in
	    // onActivityResult.
	    ldb.cleanup("GridLauncherInfo");

	    // With no launchers the activity ends at once with RESULT_CANCELED. gv, gibvt and prefs
	    // are assigned only in the else branch.
	    if(mAdapter.getCount() <= 0)
	    {
	    	Toast.makeText(this, "No Launchers To Select, Use the 'add' builtin to create one....", Toast.LENGTH_LONG).show();
    		setResult(RESULT_CANCELED, null);
    		finish();
	    }
	    else
	    {
	    	// get a hook into the grid view
	    	gv = (GridView)findViewById(R.id.grid);
	    	gibvt = (TextView) findViewById(R.id.selection);

	    	prefs = getSharedPreferences("history_trans", MODE_PRIVATE);
	    	boolean gridbig = prefs.getBoolean("grid_big_small", false);
	    	// Stored false leads to toggleGrid(true), i.e. the small grid. Stored true leads to
	    	// the big grid.
	    	toggleGrid(!gridbig);
	    	gv.invalidateViews();
	    	
	    	// setup internal adapter and set it to the system...
	    	gv.setAdapter(mAdapter);

	    	// track and display the detailed description of the selected launcher
	    	gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    	{
	    	    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	    	    {
	    		    Map<String, String> hobj = getItemObject(position);
	    		    infobar.setText(hobj.get(getString(R.string.EXPANDED)));
	    	    }

	    	    public void onNothingSelected(AdapterView<?> parent)
	    	    {
	    		    infobar.setText(getString(R.string.INFOBARPROMPT));
	    	    }
	    	});

	    	// setup our OnItemClickListener...
	    	gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    		{
	    			FlurryAgent.onEvent("kd_grid_select");
	    			Map<String, String> hobj;

	    			// Rows are the Map entries held by mAdapter, so this cast holds.
	    			hobj = (Map<String, String>)parent.getItemAtPosition(position);
	    			String title = hobj.get(getString(R.string.ENTRY));
	    			String expanded = hobj.get(getString(R.string.EXPANDED));
	    			// bundle is a field, but the activity finishes right after one click, so it is
	    			// filled once per use.
	    			bundle.putString(getString(R.string.KEYLAUNCHERNAME), title);
	    			bundle.putString(getString(R.string.KEYLAUNCHERDESCR), expanded);

	    			// Create an Intent to launch and include a Bundle with the KeyLauncher attributes
	    			Intent mIntent = new Intent();
	    			mIntent.putExtras(bundle);
	    			// The caller receives the launcher name and description; RESULT_OK only comes
	    			// from here.
	    			setResult(RESULT_OK, mIntent);
	    			finish();
	    		}
	    	});
	    	
	    	/*
	    	 * hook into KeyLauncher Menu invocation
	    	 */
	    	alphaKeyShortcutListener();
	    	
	        registerForContextMenu(gv);
	    	// The list is non-empty here, so position 0 exists.
	    	gv.setSelection(0);
	    	infobar.setText(getString(R.string.INFOBARPROMPT));
	    }
	}
	
	
	// wrapper around getting an specific object in our list
	private Map<String, String> getItemObject(int position) 
	{
		return (mAdapter.getItem(position));
	}
	
    /*
     * context menu offering rename, edit and delete for the pressed launcher
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
        String title = getString(R.string.launcher_contextmenu);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The context menu is registered on gv only, so the position indexes mAdapter.
        Map<String, String> hobj = mAdapter.getItem(acmi.position);
        String lstr = hobj.get(getString(R.string.ENTRY));
        menu.setHeaderTitle(title + " for \"" + lstr + "\"");
        menu.add(0, RENAME_ID, 0, R.string.menu_rename);
        menu.add(0, EDIT_ID, 0, R.string.menu_edit);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) 
        {
            case RENAME_ID: {
            	FlurryAgent.onEvent("kd_grid_rename");
            	Map<String, String> obj = mAdapter.getItem(info.position);
            	String keys = obj.get(getString(R.string.ENTRY));
        	    // Stashed for the rename dialog's OK handler, which runs later and reads mPos and
        	    // mLobj instead of the menu info.
        	    mPos = info.position;
        	    mLobj = ldb.get(keys);
        	    if((mPos == -1) || (mLobj == null))
        	    {
        	        Toast.makeText(this, "INTERNAL ERROR acquiring Launcher item...RENAME cancelled", Toast.LENGTH_LONG).show();
    				return(false);
        	    }
        	    showDialog(DIALOG_RENAME);
                return(true);
            }
            case EDIT_ID: {
    			// Uses the same requestCode as "add", so the result takes the same path in
    			// onActivityResult.
    			LauncherObj lo = ldb.get(mAdapter.getItem(info.position).get(getString(R.string.ENTRY)));
    			if(lo != null)
    			{
                	FlurryAgent.onEvent("kd_grid_edit");
    			    Intent i = (new Intent(Intent.ACTION_EDIT)).setClass(this, EditKeys.class);
    			    lo.populateIntentBundle(this, i, KLConstants.VALID_OK);
    			    startActivityForResult(i, KLConstants.EDITKEYSREQUEST);
        		    return (true);
    			}
    			else
    			{
        		    Toast.makeText(this, "INTERNAL ERROR: Selected KeyLauncher not found!", Toast.LENGTH_LONG).show();
    			}
            }
            case DELETE_ID: {
            	FlurryAgent.onEvent("kd_grid_delete");
            	Map<String, String> hobj = mAdapter.getItem(info.position);
            	String skey = hobj.get(getString(R.string.ENTRY));
            	// Adapter first, then DB; skey was read before the row went away.
            	mAdapter.remove(mAdapter.getItem(info.position));
            	ldb.remove(skey);
        		Toast.makeText(this, "Deleted launcher \"" + skey + "\"", Toast.LENGTH_SHORT).show();
                return(true);
            }
        }

        return(super.onContextItemSelected(item));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_RENAME: {
        		// onCreateDialog builds each dialog once and reuses it. The text field is cleared
        		// here on every showing, so earlier input does not reappear.
        		if(renameDialogView != null)
        		{
        			EditText edt = (EditText)renameDialogView.findViewById(R.id.rename_edit);
        			if(edt != null)
        			{
        				edt.setText("");
        			}
        		}
        		break;
            }
            case DIALOG_SEARCH: {
        		if(searchDialogView != null)
        		{
        			EditText edt = (EditText)searchDialogView.findViewById(R.id.search_launchers);
        			if(edt != null)
        			{
        				edt.setText("");
        			}
        		}
        		break;
            }
        }
    }

    /**
     * Kept as fields so the OK handlers and onPrepareDialog can reach the EditText inside the
     * inflated layout.
     */
    private View renameDialogView = null;
    private View searchDialogView = null;
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id) 
        {
            case DIALOG_RENAME: 
            {
            	renameDialogView = LayoutInflater.from(this).inflate(R.layout.rename_launcher, null);
        		return new AlertDialog.Builder(this)
        			.setIcon(R.drawable.alert_dialog_icon)
        			.setTitle(R.string.rename_launcher)
        			.setView(renameDialogView)
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        			{
        				public void onClick(DialogInterface dialog, int whichButton) 
        				{
        					EditText et = (EditText) renameDialogView.findViewById(R.id.rename_edit);
        					String newname = et.getText().toString().trim();
        					newname = validateLauncherName(newname, mLobj.getKeys(), true);
        					if (newname != null) 
        					{
        						/*
        						 * update the listadapter visually ...remove old one...replace with new name
        						 */
        						mAdapter.remove(mAdapter.getItem(mPos));
        						/*
        						 * note we save off the original name so as to be able
        						 * to do the db update that we need to, to effectively change the keys part of
        						 * the record in the db
        						 */
        						String oldname = mLobj.getKeys();
        						mLobj.setKeys(newname);
        						addItemToAdapter(mLobj.getKeys(), mLobj.getExpandedDescr(), Integer.toString(mLobj.getCategory()));
        						// add appends at the end. Re-sorting keeps the alphabetical order
        						// that the prefix searches depend on when they return the first
        						// match.
        						GridLauncherSortAlpha klsa = new GridLauncherSortAlpha();
        						mAdapter.sort(klsa);
        						  
        						if(ldb.update(oldname, mLobj) == false)
        						{
        							Toast.makeText(GridLauncherInfo.this, "INTERNAL ERROR: Launcher Rename to '" + newname + "' Failed", Toast.LENGTH_LONG).show();
        						}
        						else
        						{
        							Toast.makeText(GridLauncherInfo.this, "Renamed Launcher to '" + newname + "'", Toast.LENGTH_SHORT).show();
        						}
        					}
        				}
        			})
        			.create();
            }
            case DIALOG_SEARCH:
            {
            	searchDialogView = LayoutInflater.from(this).inflate(R.layout.search_launchers, null);
        		return new AlertDialog.Builder(this)
        			.setIcon(android.R.drawable.ic_menu_search)
        			.setTitle(R.string.search_launchers_title)
        			.setView(searchDialogView)
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        			{
        				public void onClick(DialogInterface dialog, int whichButton) 
        				{
        					EditText et = (EditText) searchDialogView.findViewById(R.id.search_launchers);
        					String str = et.getText().toString().trim();
        					// After trim, str is never null. Empty input closes the dialog without
        					// searching.
        					if((str != null) && (str.equals("") == false))
        					{    				
        						int pos = searchForMatchingLauncherByStr(str);
        						if(pos == -1)
        						{
        	    					Toast.makeText(GridLauncherInfo.this, "No Match...", Toast.LENGTH_SHORT).show();
        						}
        						else
        						{
        							gv.setSelection(pos);
        							Map<String, String> obj = mAdapter.getItem(pos);
        							String launcher = obj.get(getString(R.string.ENTRY));
        	    					Toast.makeText(GridLauncherInfo.this, launcher, Toast.LENGTH_SHORT).show();
        						}
        					}
        				}
        			})
        			.create();
            }
        }

        return(null);
    }

    
    private void addItemToAdapter(String keys, String descr, String category)
    {
        Map<String, String> hobj = new HashMap<String, String>();
        hobj.put(getString(R.string.ENTRY), keys);
        hobj.put(getString(R.string.EXPANDED), descr);
        hobj.put(getString(R.string.CATEGORY), category);

        mAdapter.add(hobj);
    }

    
    /*
     * validate launcher name
     * we do
     * 1. check for empty string
     * 2. check for matching original
     * 3. check for single keystroke (1 word)
     * 4. check for match against builtins
     * 5. check for match against existing launchers
     *  
     * return is 'null', if fails for some reason (i.e. dup/empty, ...)
     * else 'newname' if it passes checks
     * errors are optionally toasted
     */
    private String validateLauncherName(String newname, String original, boolean toastErrs)
    {
    	// Empty and same-name checks see the whole trimmed text, before it is cut to its first
    	// word. With original "abc", typing "abc def" passes the same-name check, becomes "abc",
    	// and is then refused by the exists check as a duplicate.
    	if(newname.equals(""))
    	{
    		if(toastErrs)
    			Toast.makeText(this, "No Name entered. RENAME of '" + original + "' Canceled", Toast.LENGTH_LONG).show();
    		return(null);
    	}
			
    	else if(newname.equals(original))
    	{
    		if(toastErrs)
    			Toast.makeText(this, "Name is the same. RENAME of '" + original + "' Canceled", Toast.LENGTH_LONG).show();
    		return(null);
    	}
			
    	/*
    	 * only the first word of a multi word string is kept
    	 */
    	int sppos = newname.indexOf(' ');
    	if(sppos > 0)
    	{
    		// Only the first word is kept, so "mail work" is stored as "mail". sppos is never 0
    		// because the dialog trims its input first.
    		newname = newname.substring(0, sppos);
    	}
		
    	if(LauncherObj.stringMatchesBuiltin(this, newname))
    	{
    		if(toastErrs)
    			Toast.makeText(this, "Name '" + newname + "' matches Builtin command. RENAME of '" + original + "' Canceled", Toast.LENGTH_LONG).show();
    		return(null);
    	}
    	
    	/*
    	 * dup checking against the launchers already in the db
    	 */
    	if(ldb.exists(newname))
    	{
    		if(toastErrs)
    			Toast.makeText(this, "Launcher for '" + newname + "' already defined. RENAME of '" + original + "' Canceled", Toast.LENGTH_LONG).show();
    		return(null);
    	}

    	return(newname);
    }
	
	/*
	 * search through the list of items we have in the adapter looking for
	 * an object matching the KEYS we are looking to find
	 */
    private Map<String, String> getAdapterObjectMatchingKeys(String keys)
    {
    	if((mAdapter == null) || (mAdapter.getCount() <= 0))
    	{
    		return(null);
    	}
    	for(int i=0;i<mAdapter.getCount();i++)
    	{
    		Map<String, String> hobj = mAdapter.getItem(i);
    		String akeys = hobj.get(getString(R.string.ENTRY));
    		// Exact, case-sensitive match on the keys; the first such row is returned.
    		if(akeys.equals(keys))
    		{
    			return(mAdapter.getItem(i));
    		}
    	}

    	return(null);
    }

    private void addKeyLauncher(LauncherObj o, String name)
    {
	    // The adapter row is added only when the DB add succeeds.
	    if(ldb.add(o, false) == true)
	    {
	        /*
	         * add to runtime array used by Adapter too
	         */
	        addItemToAdapter(o.getKeys(), o.getExpandedDescr(), Integer.toString(o.getCategory()));
	        GridLauncherSortAlpha klsa = new GridLauncherSortAlpha();
	        mAdapter.sort(klsa);
	        

    		Toast.makeText(this, "Updated launcher \"" + name + "\"", Toast.LENGTH_SHORT).show();
	    }
    	else
    	{
    		Toast.makeText(this, "INTERNAL ERROR: Editing/Updating KeyLauncher \"" + name + "\"", Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	super.onActivityResult(requestCode, resultCode, intent);

        if(resultCode != RESULT_CANCELED)
        {
        	if(requestCode == KLConstants.EDITKEYSREQUEST)
        	{
        		String keys = "";
        		Bundle extras = intent.getExtras();
        		if(extras.getString(getString(R.string.KEYS)) != null)
        		{
        			keys = extras.getString(getString(R.string.KEYS));
        		}
        		if(keys.equals(""))
        		{
        			Toast.makeText(this, "INTERNAL ERROR: CANCELED...", Toast.LENGTH_LONG).show();
        			return;
        		}
                
            	// onActivityResult runs before onResume, so the handle that onPause passed to
            	// cleanup has not been replaced yet; a fresh LauncherDB is made here before any DB
            	// call.
            	ldb = new LauncherDB(this);

            	/*
            	 * 'null', implies, we didn't find it...so no deletion is necessary...
            	 *   if we have a non-null object matching the name, delete it in both
            	 *   the db and the screen and then continue
            	 *   
            	 *   we are processing edits, so we have to 1st delete the existing entry
            	 *   whose key IS being edited, and then insert it in its proper position
            	 */
        		Map<String, String> obj = getAdapterObjectMatchingKeys(keys);
            	// Add and edit both come back with the same requestCode. Any launcher already
            	// holding these keys is dropped from both the DB and the adapter, so an edit
            	// re-inserts the entry instead of duplicating it.
            	if(obj != null)
                {
            		// keys was already checked above, so this cannot trigger
            		if(keys.equals(""))
            		{
                		Toast.makeText(this, "INTERNAL ERROR: Keys Not Found", Toast.LENGTH_LONG).show();
                    	ldb.cleanup("GridLauncherInfo:3");
                		return;
            		}
            		ldb.remove(keys);
            		mAdapter.remove(obj);
                }
            	
            	
            	/*
            	 * bail out if the keys are still defined after removing the edited entry
            	 */
            	if(ldb.exists(keys) == true)
            	{
                	ldb.cleanup("GridLauncherInfo:1");
            		Toast.makeText(this, "INTERNAL ERROR: Dup Keys Or Error", Toast.LENGTH_LONG).show();
            		return;
            	}
                        		

            	// pull out the additional common attributes...we'll need these, even
        		// in cases where they get baked into the explicit subclass used in this
        		// instance...
            	int ekcode = extras.getInt(getString(R.string.EKCODE));
            	String killtype = extras.getString(getString(R.string.killtype));

            	switch(ekcode)
            	{
            		case KLConstants.APPREQUEST: { // application
                		String appname = extras.getString(getString(R.string.APPNAME));
            			String pkg = extras.getString(getString(R.string.APPPKG));
            			String cls = extras.getString(getString(R.string.APPCLASS));
            			addKeyLauncher(new AppLauncher(keys, appname, pkg, cls, killtype), keys);
            			break;
            		}
            		case KLConstants.CONTACTREQUEST: { // contact
                		String contname = extras.getString(getString(R.string.CONTNAME));
                		if(contname.equals(""))
                		{
                			Toast.makeText(this, "INTERNAL ERROR: No Contact Name", Toast.LENGTH_LONG).show();
                			break;
                		}
            			String conttype = extras.getString(getString(R.string.CONTTYPE));
            			String contdata = extras.getString(getString(R.string.CONTDATA));
            			if(contdata.equals(""))
            			{
            				addKeyLauncher(new ContactLauncher(keys, contname, killtype), keys);
            			}
            			else
            			{
            				// Contact data containing '@' is treated as mail, anything else as a
            				// phone number; empty data makes a plain ContactLauncher.
            				if(contdata.indexOf('@') != -1)
            					addKeyLauncher(new MailContact(keys, contname, contdata, conttype, killtype), keys);
            				else
            					addKeyLauncher(new PhoneContact(keys, contname, contdata, conttype, killtype), keys);
            			}
            			break;
            		}
            		case KLConstants.SMSREQUEST: { // sms
                		String contname = extras.getString(getString(R.string.CONTNAME));
                		if(contname.equals(""))
                		{
                			Toast.makeText(this, "INTERNAL ERROR: No Contact Name", Toast.LENGTH_LONG).show();
                			break;
                		}
            			String conttype = extras.getString(getString(R.string.CONTTYPE));
            			String contdata = extras.getString(getString(R.string.CONTDATA));
            			if(contdata.equals(""))
            			{
            	        	Toast.makeText(this, "INTERNAL ERROR: No SMS Phone Number", Toast.LENGTH_LONG).show();
            	        	break;
            			}
            			addKeyLauncher(new SMSContact(keys, contname, contdata, conttype, killtype), keys);
            			break;
            		}
            		case KLConstants.URLREQUEST: { // url
            			String url = extras.getString(getString(R.string.URL));
            			extras.getBoolean(getString(R.string.URLBOOL));
            			addKeyLauncher(new UrlLauncher(keys, url, getString(R.string.notitle), killtype), keys);
            			break;
            		}
            		case KLConstants.BUILTINREQUEST: { // builtin
                		String bititle = extras.getString(getString(R.string.BUILTINTITLE));
                		String bidescr = extras.getString(getString(R.string.BUILTINDESCR));
            			addKeyLauncher(new BuiltinLauncher(keys, bititle, bidescr, killtype), keys);
            			break;
            		}
            	}

            	ldb.cleanup("GridLauncherInfo:2");
        	}
        }
    }

	/** 
	 * generic call for a menu item to invoke a getResult on a class we implement
	 * for our keylauncher implementation
     */
	private void getResult(Class c, int requestCode)
	{
	    Intent i = (new Intent()).setClass(this, c);
	    startActivityForResult(i, requestCode);
	    return;
	}

	/* creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_MENU_ID, 1, getString(R.string.menu_add_launcher)).setIcon(android.R.drawable.ic_menu_add);
		String label = getString(R.string.larger_grid);
    	if(prefs.getBoolean("grid_big_small", false))
    	{
    		label = getString(R.string.smaller_grid);
    	}
		menu.add(0, GRID_BIG_SMALL_ID, 2, label);
		menu.add(0, HELP_MENU_ID, 3, getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
  		// Removed and re-added on every menu showing, so the label follows the current flag.
  		// Stored true shows smaller_grid; false shows larger_grid.
  		menu.removeItem(GRID_BIG_SMALL_ID);
  		
		String label = getString(R.string.larger_grid);
    	if(prefs.getBoolean("grid_big_small", false))
    	{
    		label = getString(R.string.smaller_grid);
    	}
		menu.add(0, GRID_BIG_SMALL_ID, 2, label).setIcon(android.R.drawable.ic_menu_zoom);
		return(true);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		/*
		 * adding a launcher goes through the EditKeys activity,
		 * whose result comes back in onActivityResult
		 */
		switch(item.getItemId()) 
		{
			case ADD_MENU_ID:
			{				
				getResult(EditKeys.class, KLConstants.EDITKEYSREQUEST);
				return true;
			}
			case GRID_BIG_SMALL_ID:
			{
				toggleGridSize();
				return(true);
			}
			case HELP_MENU_ID:
			{
				startActivity(new Intent(this, Help.class));
				return(true);
			}
		}
		
		return(super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// onResume creates the next LauncherDB.
		ldb.cleanup("KeyDirector.onPause");
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		ldb = new LauncherDB(this);
	}

	void alphaKeyShortcutListener()
	{
		gv.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{	
		        // Only key-down is acted on, so one press jumps once and key-up passes through.
		        if(event.getAction() != KeyEvent.ACTION_DOWN)
		            return(false);

				char ch = event.getDisplayLabel();
		        // only characters listed in R.string.alphakeys jump to a launcher
		        String alphakeys = getText(R.string.alphakeys).toString();
		        // Keys outside alphakeys return false and keep their default handling, e.g. D-pad
		        // movement in the grid.
		        if(alphakeys.indexOf(ch) == -1)
		        {
		        	return(false);
		        }
				int pos = searchForMatchingLauncherByChar(ch);
				if(pos == -1)
				{
					return(false);
				}
				else
				{
					gv.setSelection(pos);
					Toast.makeText(GridLauncherInfo.this, String.valueOf(ch), Toast.LENGTH_SHORT).show();
				}
				return(true);
			}
		});
	}
	
	private int searchForMatchingLauncherByChar(char ch)
	{
	    /*
		 * find the first launcher whose name starts with the character passed in,
		 * in either case
		 */
        char lch = Character.toLowerCase(ch);
        char uch = Character.toUpperCase(ch);
		int i;
		for(i=0;i<mAdapter.getCount();i++)
		{
            Map<String, String> hobj = getItemObject(i);
            // Assumes every name is non-empty after trim; rename refuses empty names.
            char appfc = hobj.get(getString(R.string.ENTRY)).trim().charAt(0);
			if((appfc == uch) || (appfc == lch))
			{
				break;
			}
		}
		// With no match the loop runs to the end, and i equal to the count means not found.
		return(i >= mAdapter.getCount() ? -1 : i);
	}
	
	
	private int searchForMatchingLauncherByStr(String str)
	{
		if((str == null) || (str.equals("")))
		{
			return(-1);
		}
	    /*
		 * find the first launcher whose name starts with str,
		 * exactly or ignoring case
		 */
        String lcstr = str.toLowerCase();
		int i;
		for(i=0;i<mAdapter.getCount();i++)
		{
            Map<String, String> hobj = getItemObject(i);
            String kl = hobj.get(getString(R.string.ENTRY)).trim();
            String lckl = kl.toLowerCase();
			// The lower-cased test covers the exact one, so this is a case-insensitive prefix
			// match: "ma" finds "Mail".
			if((kl.startsWith(str)) || (lckl.startsWith(lcstr)))
			{
				break;
			}
		}
		return(i >= mAdapter.getCount() ? -1 : i);
	}
	

	@Override
	public boolean onSearchRequested()
	{
		// Returning true consumes the search key after the dialog is shown.
		showDialog(DIALOG_SEARCH);
		return(true);
	}

	private void toggleGridSize()
	{
		boolean gridbig = prefs.getBoolean("grid_big_small", false);

		// Called with the old stored value, and the negation is stored. onCreate calls
		// toggleGrid(!stored), so both paths agree. From stored false: toggleGrid(false) gives the
		// big grid and stores true; the next onCreate calls toggleGrid(!true), giving the same big
		// grid.
		toggleGrid(gridbig);
		// and now update the toggle/current status in the prefs file...
    	prefs.edit().putBoolean("grid_big_small", !gridbig).commit();

    	gv.invalidateViews();
	}
	
	private void toggleGrid(boolean small)
	{
		// true selects the narrow layout, false the big one. Callers pass the opposite of the
		// stored "grid_big_small" flag.
		if(small == true)
		{
			gv.setColumnWidth(KLConstants.GRID_SMALL_COLUMNWIDTH);
			gibvt.setTextSize(KLConstants.GRID_SMALL_INFOBAR_TEXTSIZE);
			gibvt.setLines(KLConstants.GRID_SMALL_INFOBAR_LINES);
		}
		else
		{
			gv.setColumnWidth(KLConstants.GRID_BIG_COLUMNWIDTH);
			gibvt.setTextSize(KLConstants.GRID_BIG_INFOBAR_TEXTSIZE);
			gibvt.setLines(KLConstants.GRID_BIG_INFOBAR_LINES);
		}
	}
	
	/*
	 * the activity handles orientation changes itself; with the big grid
	 * the info bar shows fewer lines in landscape
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		boolean gridbig = prefs.getBoolean("grid_big_small", false);
		if(gridbig == true)
		{
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				gibvt.setLines(KLConstants.GRID_BIG_INFOBAR_LINES_LANDSCAPE);
			}
			else
			{
				gibvt.setLines(KLConstants.GRID_BIG_INFOBAR_LINES);
			}
		}
	}
    
	@Override
	public void onStart() 
	{
		super.onStart();
	    // The session spans onStart to onStop; the grid events are logged inside it.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	    FlurryAgent.onEndSession(this);        
	}
	
	// our adapter...
	private class LauncherAdapter extends ArrayAdapter<Map<String, String>> 
	{
		Context ctxt;
		
		LauncherAdapter(Context c, ArrayList<Map<String, String>> items) 
		{
			// The layout id is 0 because getView builds its own TextView. The adapter works on the
			// mItems list itself, so add, remove and sort change mItems too.
			super(c, 0, items);
            ctxt = c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			TextView launcher = null;
			
			// Reuse the recycled cell when the grid offers one; otherwise create a new TextView.
			if (convertView == null) 
			{
				launcher = new TextView(ctxt);
			}
			else
			{
				launcher = (TextView)convertView;
			}
			
			/*
			 * get our current object from which we will set the (Title of this Item)
			 */
			Map<String, String> hobj = getItemObject(position);
			String lname = hobj.get(getString(R.string.ENTRY));
			SpannableString ss = new SpannableString(lname);
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, lname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			launcher.setText(ss);

			launcher.setGravity(Gravity.CENTER_HORIZONTAL);
	    	boolean gridbig = prefs.getBoolean("grid_big_small", false);
			if(gridbig == true)
				launcher.setTextSize(KLConstants.GRID_BIG_TEXTSIZE);
			else
				launcher.setTextSize(KLConstants.GRID_SMALL_TEXTSIZE);

			// One line keeps a long name from growing its cell.
			launcher.setMaxLines(1);
			return(launcher);
		}
	}
	
	class GridLauncherSortAlpha implements Comparator<Map<String, String>>
	{
		public int compare(Map<String,String> o1, Map<String,String>o2)
		{
	        String s1 = o1.get(getText(R.string.ENTRY));
	        String s2 = o2.get(getText(R.string.ENTRY));
			// String.compareTo is case-sensitive, so uppercase names sort before lowercase ones:
			// "Zoo" comes before "apple".
			return(s1.equals(s2) ? 0 : s1.compareTo(s2));
		}
	}
}
