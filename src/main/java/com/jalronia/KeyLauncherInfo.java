/*
 * Lists the saved key launchers from LauncherDB as two-line rows (keys and expanded description),
 * and returns the tapped row's keys and description to the caller as a RESULT_OK Intent. A long
 * press offers rename, edit and delete. Rename goes through a dialog that validates the new name.
 * Edit and the Add menu both start EditKeys with the same request code, and onActivityResult
 * builds a launcher of the returned kind, stores it and re-adds its row. Rows live in mItems as
 * maps keyed by the ENTRY and EXPANDED strings, and every search, sort and rename reads them
 * through mAdapter, while letter keys and the search key move the selection to the first row whose
 * keys start with the input.
 */
package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyLauncherInfo extends ListActivity {

	// settings constants
	private static final boolean DEBUG = false;

	/**
	 * Options-menu ids; they overlap the context-menu ids below, which is harmless because each
	 * set is dispatched by its own handler, onOptionsItemSelected or onContextItemSelected.
	 */
	private static final int ADD_MENU_ID = Menu.FIRST;
	private static final int HELP_MENU_ID = Menu.FIRST + 1;
	
	private static final int RENAME_ID = Menu.FIRST;
	private static final int EDIT_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog runs
	 * on every later show.
	 */
	private static final int DIALOG_RENAME = 1;
	private static final int DIALOG_SEARCH = 2;

	/**
	 * Filled only when a row is tapped, just before the activity finishes, to carry the result
	 * extras.
	 */
	private Bundle bundle = new Bundle();
    /**
     * Backing list handed to I2Adapter's constructor, so adding or removing through mAdapter
     * changes this list.
     */
    private ArrayList<Map<String,String>> mItems = new ArrayList<Map<String,String>>();
    private I2Adapter mAdapter;

	/**
	 * Opened in onCreate and onResume, and released after loading in onCreate and in onPause;
	 * onActivityResult also opens its own handle.
	 */
	LauncherDB ldb;
	
	/**
	 * Set by the context-menu Rename choice and read later by the rename dialog's OK listener: the
	 * launcher being renamed and its adapter row.
	 */
	LauncherObj mLobj = null;
	int mPos = -1;
	View renameDialogView = null;
	View searchDialogView = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.builtininfo);

	    // define arrayadapter of launchers
        mAdapter = new I2Adapter(this);
        ldb = new LauncherDB(this);
        
        // populate launcher names & descriptions into mAdapter for display
        List<LauncherObj> klist = ldb.sort();
        // Rows are added in the order ldb.sort() returns; rows added later are re-sorted with
        // KeyLauncherSortAlpha.
        for (int i = 0; i < klist.size(); i++) {
        	addItemToAdapter(klist.get(i).getKeys(), klist.get(i).getExpandedDescr());
        }
		// This handle is released right away; onResume, which runs after onCreate, opens the one
		// that menus and dialogs use.
		ldb.cleanup("KeyLauncherInfo");	//release db after loading the list
			
        //display at least one launcher
        if (mAdapter.getCount() <= 0) {
            // With no rows there is nothing to pick, so the caller receives RESULT_CANCELED and
            // the activity finishes.
            Toast.makeText(this, getString(R.string.nolaunchers),
                Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, null);
            finish();
        }
        else {
        	// display list of launchers
		    setListAdapter(mAdapter);
		    alphaKeyShortcutListener();
		    // A long press on a row then triggers onCreateContextMenu.
		    this.registerForContextMenu(getListView());	//allow touch to cause context menu
        }
	}

    /**
     * Each row is a two-entry map whose keys are the ENTRY and EXPANDED resource strings; getView,
     * the searches and the sort all read those same keys.
     */
    private void addItemToAdapter(String keys, String descr) {
        Map<String,String> hobj = new HashMap<String,String>();
        hobj.put(getString(R.string.ENTRY),keys);
        hobj.put(getString(R.string.EXPANDED),descr);
        mAdapter.add(hobj);
    }

	// listener for key launcher names (keys) selected
    @Override
    public void onListItemClick(ListView lv, View v, int position,
            long id) {
		FlurryAgent.onEvent("kd_keyl_select");

		// position indexes the list adapter, which is mAdapter once setListAdapter has run.
		String title = getRowObject(position).get(getString(R.string.ENTRY));
		String descr = getRowObject(position).get(getString(R.string.EXPANDED));

		//setup return Intent Bundle
	    bundle.putString(getString(R.string.KEYLAUNCHERNAME), title);	//launcher menu item
	    bundle.putString(getString(R.string.KEYLAUNCHERDESCR), descr);	//launcher menu item - descr
	    
	    Intent mIntent = new Intent();
	    mIntent.putExtras(bundle);
	    // The caller reads the launcher keys and description from the KEYLAUNCHERNAME and
	    // KEYLAUNCHERDESCR extras.
	    setResult(RESULT_OK, mIntent);
	    finish();
	}

    // Click-hold gives Context menu.. to Rename, Edit, or Delete KeyLauncher entry
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(getString(R.string.launcher_contextmenu));
	    menu.add(0, RENAME_ID, 0, R.string.menu_rename);
	    menu.add(0, EDIT_ID, 0, R.string.menu_edit);
	    menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retcode = false;

	    // info.position is the long-pressed row; its keys are the database lookup key for every
	    // choice below.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    String entry = mAdapter.getItem(info.position).get(getString(R.string.ENTRY));
	    
	    switch (item.getItemId()) {
	    case RENAME_ID:
			FlurryAgent.onEvent("kd_keyl_rename");
	    	// Saved for the rename dialog, whose OK listener runs later and removes this row.
	    	mPos = info.position;
	    	mLobj = ldb.get(entry);
	        if (mPos != -1 && mLobj != null) {
            	// Only shows the dialog; validation and storage happen in its OK listener in
            	// onCreateDialog.
            	showDialog(DIALOG_RENAME);	//process rename below
	    		retcode = true;
	        }
	        else {
	        	Toast.makeText(this, "INTERNAL ERROR acquiring Launcher item...RENAME cancelled",
		                Toast.LENGTH_LONG).show();
	        	retcode = false;
	        }
	    	break;
	    case EDIT_ID:{
	    		LauncherObj lo = ldb.get(entry);
	    		if (lo != null) {
					FlurryAgent.onEvent("kd_keyl_edit");
					Intent i = new Intent(Intent.ACTION_EDIT).setClass(KeyLauncherInfo.this, EditKeys.class);
					// Fills the Intent with this launcher's data; EditKeys' result comes back
					// through onActivityResult under EDITKEYSREQUEST.
					lo.populateIntentBundle(this, i, KLConstants.VALID_OK);
				    startActivityForResult(i, KLConstants.EDITKEYSREQUEST);
		    		retcode = true;
		    		break;
	    		}
	        	// When the keys are not in the database, the toast is followed by the delete case
	        	// below, which removes the row from the adapter and the keys from the database.
	        	Toast.makeText(this, "INTERNAL ERROR: Selected KeyLauncher not found!",
		                Toast.LENGTH_LONG).show();
	    	}
	        // falls through to DELETE
	    case DELETE_ID:
			FlurryAgent.onEvent("kd_keyl_delete");
	    	// Row and database entry are removed together, so the list and the stored launchers
	    	// keep the same set of keys.
	    	mAdapter.remove(mAdapter.getItem(info.position));
			ldb.remove(entry);
    		retcode = true;
	        break;
	    default:
	        retcode = super.onContextItemSelected(item);
	    }
	    
	    return (retcode);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // Managed dialogs are built once and reused, so the text field is cleared on every show to
	    // drop the previous input.
	    super.onPrepareDialog(id, dialog);
	    if (id == DIALOG_RENAME) {
	        if (renameDialogView != null) {
	            EditText edt = (EditText) renameDialogView.findViewById(R.id.rename_edit);
	            if (edt != null) {
	                edt.setText("");
	            }
	        }
	    } else if (id == DIALOG_SEARCH) {
	        if (searchDialogView != null) {
	            EditText edt = (EditText) searchDialogView.findViewById(R.id.search_launchers);
	            if (edt != null) {
	                edt.setText("");
	            }
	        }
	    }
	}

	// Click RENAME brings up this Dialog to specify a new KeyLauncher Name
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch(id)
	    {
	    case DIALOG_RENAME:
	    {
			// The inflated view is kept in a field so that onPrepareDialog and the OK listener can
			// find the EditText.
			renameDialogView = LayoutInflater.from(this)
		        .inflate(R.layout.rename_launcher, null);
		    AlertDialog renameDialog = new AlertDialog.Builder(this)
		        .setIcon(R.drawable.alert_dialog_icon)
		        .setTitle(R.string.rename_launcher)
		        .setView(renameDialogView)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                EditText et = (EditText) renameDialogView.findViewById(R.id.rename_edit);
		                String newname = et.getText().toString().trim();
		                // Returns null after a toast when the name is rejected, leaving the list
		                // and the database untouched.
		                newname = validateLauncherName(newname, mLobj.getKeys(), true);
		                if (newname != null) {
		                	// remove menu item and re-add (automatically sorted by Keys)
	                    	mAdapter.remove(mAdapter.getItem(mPos));
		                	//update DB
		                	String oldname = mLobj.getKeys();
		                	// The old keys, kept in oldname, are passed to ldb.update together
		                	// with the renamed object.
		                	mLobj.setKeys(newname);
	                        // The replacement row is appended at the end and the sort then moves
	                        // it into place; renaming "zz" to "ab" puts it ahead of "cam".
	                        addItemToAdapter(mLobj.getKeys(), mLobj.getExpandedDescr());
		    		        KeyLauncherSortAlpha klsa = new KeyLauncherSortAlpha();
		    		        mAdapter.sort(klsa);					//sort mAdapter alphabetically

		                	// The adapter already shows the new name at this point; the update's
		                	// result only picks which toast appears.
		                	if (!ldb.update(oldname, mLobj)) {
			                    Toast.makeText( KeyLauncherInfo.this,
			                            "INTERNAL ERROR: Launcher Rename to '" +
			                            newname + "' Failed", Toast.LENGTH_LONG).show();
		                	} else {
			                    Toast.makeText( KeyLauncherInfo.this,
			                            "Renamed Launcher to '" +
			                            newname + "'", Toast.LENGTH_SHORT).show();
		                	} 
		                }
		            }
		        })
		        .create();
	        return renameDialog;
	    }

	    case DIALOG_SEARCH:
	    {
			searchDialogView = LayoutInflater.from(this)
		        .inflate(R.layout.search_launchers, null);
		    AlertDialog searchDialog = new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_menu_search)
		        .setTitle(R.string.search_launchers_title)
		        .setView(searchDialogView)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                EditText et = (EditText) searchDialogView.findViewById(R.id.search_launchers);
		                String str = et.getText().toString().trim();
		                // Blank input does nothing; otherwise the first row matching the prefix is
		                // selected.
		                if (str != null && !str.equals("")) {
			                int pos = searchForMatchingLauncherByStr(str);
			                if (pos == -1) {
			                    Toast.makeText(KeyLauncherInfo.this, "No Match...", Toast.LENGTH_SHORT).show();
			                }
			                else {
			                    setSelection(pos);
			                    String launcher = mAdapter.getItem(pos).get(getString(R.string.ENTRY)).trim();
			                    Toast.makeText(KeyLauncherInfo.this, launcher, Toast.LENGTH_SHORT).show();
			                }
		                }
		            }
		        })
		        .create();
	        return searchDialog;
	    }

	    }
	    //default
	    return null;
	}

	/**
	 * Checks run in order: empty, unchanged, then the name is cut at its first space, then it must
	 * match no builtin command and no stored launcher keys. For example "mail box" becomes "mail",
	 * which passes only if "mail" is neither a builtin nor already stored. The comparison with
	 * original uses the text before cutting. toastErrs only controls whether a rejection is
	 * explained, and null means rejected.
	 */
	private String validateLauncherName(String newname, String original, boolean toastErrs) {
		if (newname.equals("")) {
            if (toastErrs) {
            	Toast.makeText(this,
                    "No Name entered. RENAME of '" + original + "' Canceled",
                    Toast.LENGTH_LONG).show();
            }
        	return (null);
		}
		if (newname.equals(original)) {
            if (toastErrs) {
            	Toast.makeText(this,
                    "Name is the same. RENAME of '" + original + "' Canceled",
                    Toast.LENGTH_LONG).show();
            }
        	return (null);
		}
		int sppos = newname.indexOf(' ');
		// sppos > 0 leaves a space at index 0 in place; names coming from the rename dialog are
		// already trimmed.
		if (sppos > 0) {
			newname = newname.substring(0, sppos);
		}
		if(stringMatchesBuiltin(newname)) {
            if (toastErrs) {
            	Toast.makeText(this,
                    "Name '" + newname + "' matches Builtin command. RENAME of '" + original + "' Canceled",
                    Toast.LENGTH_LONG).show();
            }
        	return (null);
		}
		if (ldb.exists(newname)) {
            if (toastErrs) {
            	Toast.makeText(this,
                    "Launcher for '" + newname + "' already defined. RENAME of '" + original + "' Canceled",
                    Toast.LENGTH_LONG).show();
            }
        	return (null);
		}
		return (newname);
	}
	
	/**
	 * Exact, case-sensitive comparison against each entry of the builtin_cmds array resource.
	 */
	private boolean stringMatchesBuiltin(String str) {
		String bi[] = getResources().getStringArray(R.array.builtin_cmds);
		for (int i = 0; i < bi.length; i++) {
			if (bi[i].equals(str)) {
				return (true);
			}
		}
		return (false);
	}
	
    /**
     * Reads through the list adapter, which onCreate sets to mAdapter.
     */
    private Map<String,String> getRowObject(int position) {
        return (((I2Adapter) getListAdapter()).getItem(position));
    }

    /**
     * Linear scan that returns the first row whose keys equal the argument exactly, or null when
     * there is no match or the adapter is empty.
     */
    private Map<String,String> getAdapterObjectMatchingKeys(String keys) {
        if(mAdapter != null && mAdapter.getCount() > 0) {
        	for (int i = 0; i < mAdapter.getCount(); i++) {
                String akeys = mAdapter.getItem(i).get(getString(R.string.ENTRY));
                if (akeys.equals(keys))
                	return(mAdapter.getItem(i));
            }
        }
    	return (null);
    }

	/**
	 * Stores first; a row is added and the list re-sorted only when ldb.add succeeds, so a failed
	 * store adds no row.
	 */
	private void addKeyLauncher(LauncherObj o, String name) {
		if (!ldb.add(o, false)) {
            Toast.makeText(this, "INTERNAL ERROR: Editing/Updating KeyLauncher '" + name + "'",
                Toast.LENGTH_LONG).show();
		} else {
			// add menu item and re-sort by Keys
	       	addItemToAdapter(o.getKeys(), o.getExpandedDescr());
		    KeyLauncherSortAlpha klsa = new KeyLauncherSortAlpha();
		    mAdapter.sort(klsa);					//sort mAdapter alphabetically

            Toast.makeText(this, "Updated Launcher '" + name + "'",
                Toast.LENGTH_SHORT).show();
		}
	}

	// result of the Edit Activity, from the Add menu or Context-Menu EDIT above
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    // Covers both the Add menu and the context-menu Edit, which use the same request code.
	    if (resultCode == RESULT_CANCELED) {
	    	return;
	    }

	    if (requestCode == KLConstants.EDITKEYSREQUEST) {
	        Bundle extras = intent.getExtras();
	        String keys = extras.getString(getString(R.string.KEYS)) != null ?
	        		extras.getString(getString(R.string.KEYS)) : "";
	        if (keys.equals(""))
	            Toast.makeText(this, "INTERNAL ERROR: CANCELED...", Toast.LENGTH_LONG).show();
	        else {
				// A fresh handle is opened because onPause released the previous one while
				// EditKeys was in front.
				ldb = new LauncherDB(this);
	        	// Any row with the returned keys is dropped from the database and the list, so an
	        	// edit replaces the old launcher instead of failing the duplicate check below.
	        	Map<String,String> obj = getAdapterObjectMatchingKeys(keys);
	        	if (obj != null) {
	        		if (keys.equals("")) {
			            Toast.makeText(this, "INTERNAL ERROR: Keys Not Found", Toast.LENGTH_LONG).show();;
						ldb.cleanup("KeyLauncherInfo:3");
				        return;
	        		}
					ldb.remove(keys);
	                mAdapter.remove(obj);
	            }
	        	// Keys still stored at this point belonged to no listed row or were not removed,
	        	// so the new launcher is refused.
	        	if(ldb.exists(keys)) {
					ldb.cleanup("KeyLauncherInfo:1");
	                Toast.makeText(this, "INTERNAL ERROR: Dup Keys Or Error",
	                    Toast.LENGTH_LONG).show();
	                return;
	            }
	            int ekcode = extras.getInt(getString(R.string.EKCODE));
	    	    String killtype = extras.getString(getString(R.string.killtype));
	            // ekcode picks which launcher kind to build from the extras; an unmatched code
	            // builds nothing and only releases the database handle.
	            switch(ekcode) {
	            case KLConstants.APPREQUEST:{
	    			String appname = extras.getString(getString(R.string.APPNAME));
	    			String pkg = extras.getString(getString(R.string.APPPKG));
	    			String cls = extras.getString(getString(R.string.APPCLASS));
	        		addKeyLauncher(new AppLauncher(keys, appname, pkg, cls, killtype), keys);
	        	}
	            	break;
	            case KLConstants.CONTACTREQUEST:{
	    			String contname = extras.getString(getString(R.string.CONTNAME));
	    			if (contname.equals("")) {
			            Toast.makeText(this, "INTERNAL ERROR: No Contact Name",
			                Toast.LENGTH_LONG).show();
	    				break;
	    			}
	    			String conttype = extras.getString(getString(R.string.CONTTYPE));
	    			String contdata = extras.getString(getString(R.string.CONTDATA));
	    			// Empty data makes a plain contact launcher; data containing '@' makes a mail
	    			// launcher, and any other data a phone launcher, so "555-0100" becomes a
	    			// PhoneContact.
	    			if (contdata.equals("")) {
	    				//ContactLauncher launcherobj
	        			addKeyLauncher(new ContactLauncher(keys, contname, killtype), keys);
	    			} else 
		    			if (contdata.indexOf('@') == -1) {
		    				//PhoneContact launcherobj
		        			addKeyLauncher(new PhoneContact(keys, contname, contdata, conttype, killtype), keys);
		    			} else {
		    				//MailContact launcherobj
		        			addKeyLauncher(new MailContact(keys, contname, contdata, conttype, killtype), keys);
		    			}
	    			}
	            	break;
	            case KLConstants.SMSREQUEST:{
	    			String contname = extras.getString(getString(R.string.CONTNAME));
	    			if (contname.equals("")) {
			            Toast.makeText(this, "INTERNAL ERROR: No Contact Name",
			                Toast.LENGTH_LONG).show();
	    				break;
	    			}
	    			String conttype = extras.getString(getString(R.string.CONTTYPE));
	    			String contdata = extras.getString(getString(R.string.CONTDATA));
	    			// An SMS launcher needs a number, so empty data is refused.
	    			if (contdata.equals("")) {
			            Toast.makeText(this, "INTERNAL ERROR: No SMS Phone Number",
			                Toast.LENGTH_LONG).show();
	    				break;
	    			}
	    				//SMSContact launcherobj
	        			addKeyLauncher(new SMSContact(keys, contname, contdata, conttype, killtype), keys);
	    			
	    			}
	            	break;
	            case KLConstants.URLREQUEST:{
	    			String url = extras.getString(getString(R.string.URL));
	    			extras.getBoolean(getString(R.string.URLBOOL));
					// The URL launcher gets the notitle string as its title.
					addKeyLauncher(new UrlLauncher(
						keys, url, getString(R.string.notitle), killtype), keys);
	            	}
	            	break;	            	
	            case KLConstants.BUILTINREQUEST:{
	    			String bititle = extras.getString(getString(R.string.BUILTINTITLE));
	    			String bidescr = extras.getString(getString(R.string.BUILTINDESCR));
	        		addKeyLauncher(new BuiltinLauncher(keys, bititle, bidescr, killtype), keys);
		        	}
	            	break;
	            }
				// Every path that gets past the duplicate check ends here, releasing the handle
				// opened above.
				ldb.cleanup("KeyLauncherInfo:2");
	        }
	    }
	}
	
    /**
     * Starts cls with no extras; its result returns through onActivityResult under the given
     * request code.
     */
    private void getResult(Class cls, int request) {
	        Intent i = new Intent().setClass(this, cls);
	        startActivityForResult(i, request);
	    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, ADD_MENU_ID, 0, getString(R.string.menu_add_launcher)).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, HELP_MENU_ID, 0, getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help);
        return (true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return (true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retcode = false;
	    switch (item.getItemId()) {
	        case ADD_MENU_ID:
	            // EditKeys starts empty here, and its result is handled exactly like an edit.
	            getResult(EditKeys.class, KLConstants.EDITKEYSREQUEST);
	            retcode = true;
	            break;
		    case HELP_MENU_ID:
		        startActivity(new Intent(this, Help.class));
	    		retcode = true;
		        break;
	        default:
	            retcode = super.onOptionsItemSelected(item);
	    }
	    return (retcode);
	}

    @Override
    protected void onPause() {
        super.onPause();
		// Pairs with onResume, which opens a fresh handle each time the activity comes back to the
		// front.
		ldb.cleanup("KeyDirector.onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
		ldb = new LauncherDB(this);
    }
    
    void alphaKeyShortcutListener () {
	    ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setOnKeyListener(new ListView.OnKeyListener() {
			// Only key presses whose display label is in the alphakeys resource are handled; all
			// others return false, so the ListView's normal key handling still applies.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Ignoring key-up events keeps a single press from being handled twice.
				if (event.getAction() != KeyEvent.ACTION_DOWN)
				                return (false);
				char ch = event.getDisplayLabel();

				String alphakeys = getText(R.string.alphakeys).toString();
				if (alphakeys.indexOf(ch) == -1)
					return (false);

                int pos = searchForMatchingLauncherByChar(ch);
				if (pos == -1)
					return (false);
                setSelection(pos);
                Toast.makeText(KeyLauncherInfo.this, String.valueOf(ch), Toast.LENGTH_SHORT).show();
                return (true);
            }
       });
    }

    /**
     * Compares the first character of each trimmed keys string with both cases of ch, so 'C'
     * matches a row "camera". Returns the first match, or -1.
     */
    private int searchForMatchingLauncherByChar(char ch) {
    	char lch = Character.toLowerCase(ch);
    	char uch = Character.toUpperCase(ch);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            String kl = mAdapter.getItem(i).get(getString(R.string.ENTRY)).trim();
            char appfc = kl.charAt(0);
            if (appfc == uch || appfc == lch) {
                return (i);
            }
        }
        return (-1);
    }

    /**
     * Prefix match that ignores case: "CA" finds "camera" because both sides are lowercased.
     * Returns the first matching row index, or -1 for null, empty or no match.
     */
    private int searchForMatchingLauncherByStr(String str) {
        if (str == null || str.equals("")) {
            return (-1);
        }
        String lcstr = str.toLowerCase();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            String kl = mAdapter.getItem(i).get(getString(R.string.ENTRY)).trim();
            String lckl = kl.toLowerCase();
            if (kl.startsWith(str) || lckl.startsWith(lcstr)) {
                return (i);
            }
        }
        return (-1);
    }

    @Override
    public boolean onSearchRequested() {
    	// Returning true tells the framework the search request was handled.
    	showDialog(DIALOG_SEARCH);
    	return (true);
    }
    
    /**
     * Sort arraylist of LauncherObj alphabetically by Launcher Keys
     */
    class KeyLauncherSortAlpha implements Comparator<Map<String,String>>{
        /**
         * String.compareTo is case-sensitive by character code, so "Zoo" sorts ahead of "apple".
         */
        public int compare(Map<String,String> o1, Map<String,String> o2) {
            String s1 = o1.get(getText(R.string.ENTRY));
            String s2 = o2.get(getText(R.string.ENTRY));
            if(s1.equals(s2)) return 0;
            return (s1.compareTo(s2));
        }
    }

    /**
     * Custom Arrayadapter from ArrayList to TextView to Display
     */
    class I2Adapter extends ArrayAdapter<Map<String,String>> {
        Activity context;

        /**
         * Built over mItems, so rows added before setListAdapter appear once the list is attached.
         */
        I2Adapter(Activity context) {
            super(context, android.R.layout.simple_list_item_2, mItems);
            this.context=context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row=convertView;
            ViewWrapper wrapper=null;

            // New rows get a ViewWrapper stored as their tag; recycled rows reuse the stored
            // wrapper.
            if (row == null) {
                LayoutInflater inflater=context.getLayoutInflater();

                row=inflater.inflate(android.R.layout.simple_list_item_2, null);
                wrapper=new ViewWrapper(row);
                row.setTag(wrapper);
            }
            else {
                wrapper=(ViewWrapper)row.getTag();
            }
            // Text comes from getRowObject, which reads the list adapter, that is, this adapter.
            wrapper.getEntry().setText(getRowObject(position).get(getString(R.string.ENTRY)));
            wrapper.getExpanded().setText(getRowObject(position).get(getString(R.string.EXPANDED)));
            return (row);
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// A session starts here and ends in onStop, so each visible period counts as one analytics
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
