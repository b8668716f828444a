/*
 * Runs a command-line launcher screen. Text that is typed, spoken, picked from the auto-complete
 * list or passed in an INPUTARG extra goes through parseKeyCommands, which tries a phone number, a
 * web address, a builtin command, a stored launcher, an installed app and a system command in that
 * order, and otherwise offers to open the text as a URL. Handled commands become rows of a
 * transcript list kept in mItems and shown through mAdapter; onStart reloads the rows from
 * TranscriptDB and onPause writes them back. Child activities started through getResult report
 * back in onActivityResult, which queues transcript rows and applies the pending kill type in
 * mKilltype. LauncherDB and AppDB handles are opened in onResume and closed in onPause, and backup
 * and restore move the transcript and launchers to and from '|' separated or JSON lines.
 */
package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.speech.RecognizerIntent;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends ListActivity, so the transcript is the activity's own list: getListView, setListAdapter
 * and onListItemClick all refer to the transcript rows.
 */
public class KeyDirector extends ListActivity
{
  // DEBUG constant to toggle debug log on and off
  private static final boolean DEBUG = false;

  /**
   * Options menu item ids. Menu.FIRST is 1, so these run from 1 to 6. BUILTIN_MENU_ID, which is 4,
   * is also passed as the request code for BuiltinInfo, so no activity request code below may
   * reuse 4.
   */
  private static final int ADD_MENU_ID = Menu.FIRST;
  private static final int LIST_MENU_ID = Menu.FIRST + 1;
  private static final int APP_MENU_ID = Menu.FIRST + 2;
  private static final int BUILTIN_MENU_ID = Menu.FIRST + 3;
  private static final int SETTINGS_MENU_ID = Menu.FIRST + 4;
  private static final int HELP_MENU_ID = Menu.FIRST + 5;

  // Context Menu's
  private static final int DELETE_TRANS_ID = Menu.FIRST;
  
  // Settings and EULA preferences
  SharedPreferences prefs;
  /**
   * Preferences file named "eula"; onActivityResult reads its "applist_built" flag to decide
   * whether the welcome screen follows an app list build.
   */
  SharedPreferences eulaprefs;

  /**
   * The command input field. Nearly every command path clears its text when it is done, and its
   * post method defers the startup command until the activity has finished starting.
   */
  private AutoCompleteTextView actv; 
  /**
   * The transcript ListView, set in onResume. Only its window token is used, to hide the soft
   * keyboard; lowerSoftKeyboard skips the call while it is still null.
   */
  private View lv;
  /**
   * Text of the input field at the last tap or key press. It is read from the EditText each time,
   * so it reflects the field's current contents.
   */
  private Editable keycmds;
  // Transcript list adapter
  private I2Adapter mAdapter;
    
  /**
   * Transcript rows, each a map keyed by the NAME, ENTRY, EXPANDED, COUNT and TIME strings.
   * I2Adapter is built on this same list, so an add, remove, sort or clear on the adapter changes
   * it, and saveTranscriptToDB writes it out as it stands. It stays null until onStart first loads
   * it.
   */
  private ArrayList<Map<String, String>> mItems = null; 
    
  // Used to build AutoComplete list
  ArrayList<String> aclist;
  /**
   * App launcher found in AppDB for the last command text that matched no builtin and no stored
   * launcher.
   */
  private AppLauncher al;
  
  // Application cache and launcher databases
  private AppDB ac; 
  /**
   * Launcher store keyed by launcher name. A new LauncherDB is opened in onResume and at the start
   * of each non-cancelled onActivityResult, and each is closed with cleanup (onPause, end of
   * onActivityResult).
   */
  LauncherDB ldb; 
  
  // Used to store # of apps built when app cache rebuilt on startup
  private int mBuildAppTotal = 0;
  // Anchor totals returned by "sysadb"
  private int mAnchorTotal = 0;
  /**
   * Totals copied from the ANCHOR_TOTAL and ANCHOR_SEARCH_TOTAL extras of the BuildAnchorDB
   * result.
   */
  private int mAnchorSearchTotal = 0;

  // Used for return from RestoreBackup
  private String mRestoreFile = null;
    
  // Queued transcript entries, logged in onStart
  private ArrayList<String> TransEntryQ = new ArrayList<String>(); 
  /**
   * Parallel to TransEntryQ: index i of both lists forms one transcript row, so the two lists are
   * always added to and cleared together, as addToTranscriptQueue and logTranscriptQueueItems do.
   */
  private ArrayList<String> TransExpandedQ = new ArrayList<String>(); 
    
  // Launcher looked up for the current command
  LauncherObj lobj; 
    
  /**
   * Maps each builtin's command word, taken from string resources, to that resource id, so
   * parseKeyCommands can switch on R.string constants. It is filled once in onCreate; a word that
   * is not in it falls through to the launcher lookup.
   */
  HashMap<String,Integer> builtinHash = new HashMap<String,Integer>();
    
  boolean eulaAccepted=false;
  
  /**
   * Message for DIALOG_PROG_WHEEL. It is read only when that dialog is first built, so it has to
   * be set before showDialog.
   */
  String mProgWheelMsg = null;

  /**
   * Kill type held across an asynchronous step such as a child activity or a dialog, and handed to
   * killKeyDirector when that step ends: null or "Continue" keeps the screen, "Close" finishes it,
   * "Exit" runs performExit.
   */
  String mKilltype = null;
  /**
   * Command taken from the launching intent's INPUTARG extra; it is run once, after onCreate
   * returns.
   */
  String mInputarg = null;

  /**
   * Set in performExit to cancel the tray launcher notification.
   */
  NotificationManager mNm = null;
  
  /**
   * True when the activity is rebuilt from saved state, because onSaveInstanceState always stores
   * true. It stops the INPUTARG command from running a second time after a rotation.
   */
  boolean mainRotated = false;
  
  // Invalid command text, offered as a web URL by the invalid command dialog
  private String mInvalidCmd;
  
  // Launcher used by the stale launcher and rename dialogs
  private LauncherObj mLobj; 
  
  // Launcher name used by the delete and rename dialogs
  String mLauncher = null;
  
  // Launcher descr used by the delete and rename dialogs
  String mLauncherDescr = null;

  String mLauncherRename = null;
  
  // References to Rename dialog views for retrieving launcher name
  private View mRenameDialogView = null;
  // Reference to Create Launcher Dialog Name View for retrieving launcher name
  private View mNameDialogView = null;
  
  /**
   * Builtin command word (the dela, edla or rnla text) waiting for a launcher name from
   * DIALOG_CMD_NAME. processName runs it with the typed name appended. It is saved and restored
   * with the instance state.
   */
  String mCmd = null;
    
  /**
   * Title for DIALOG_CMD_NAME. It is read when the dialog is built.
   */
  String mDescr = null;
  
  /**
   * Progress dialog built for DIALOG_PROG_WHEEL, kept so RestoreBackupTask can dismiss it when the
   * restore ends.
   */
  private ProgressDialog pDialog;
  
  /**
   * Wires the input field's three listeners, enables the speech button only when a recognizer
   * exists, fills builtinHash before any command can be parsed, and restores saved fields. On a
   * fresh start it schedules the INPUTARG command. mAdapter, ldb and ac are still null here,
   * because onStart and onResume create them, so the command is posted instead of parsed inline.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    setTitle(getString(R.string.apptranscript));	
        
    prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);
    eulaprefs = getSharedPreferences("eula", 0);

    // findViewById returns null when the layout has no such id, so every listener is attached only
    // when the field exists.
    actv = (AutoCompleteTextView) findViewById(R.id.etid);        
    if (actv != null) {

      // Handle click: if cmd not empty, parse it
      actv.setOnClickListener (new View.OnClickListener() {
        public void onClick(View v) {
                
          EditText et = (EditText)v;
          keycmds = et.getText();
                
          // if keycmds are not empty, parse them
          if (keycmds.length() != 0) {
            parseKeyCommands(keycmds.toString(), true, false, null, false);
          }
        }   
      });
      
      // Handle selection from the auto-complete list
      actv.setOnItemClickListener (new AdapterView.OnItemClickListener() {
      	// A negative position means no row was picked, so the typed text is run. Otherwise the row
      	// is in the "name - description" form built by buildACList, and the part before the first
      	// " - " is the command: the row "gm - Open mail" runs "gm".
      	public void onItemClick(AdapterView parent, View v, int pos, long id) {

          // No list item selected, parse the typed text
          if (pos < 0) {
            // if cmd length is not 0
            if (actv.getText().length()>0) {
              parseKeyCommands(actv.getText().toString(), true, false, null, false);
            }
          }
          else {
        	String line = (String) parent.getItemAtPosition(pos);
        	String name = line.substring(0, line.indexOf(" - "));
        		
          actv.dismissDropDown();
            
          parseKeyCommands(name, true, false, null, false);
          }
      }   
      });
        
      // Handle the case when the enter key is pressed
      actv.setOnKeyListener( new AutoCompleteTextView.OnKeyListener() {
      	public boolean onKey(View v, int keyCode, KeyEvent event) {
      		
      		// only handle key DOWN events
      		if (event.getAction() == KeyEvent.ACTION_DOWN) {
      			EditText et = (EditText)v;
      			keycmds = et.getText();

      			// if keycmds are empty, return false
      			if (keycmds.length() == 0) {
      				// Returning false on an empty field leaves the key to the view's default
      				// handling, so Enter on an empty line runs nothing.
      				return false;
      			}

      			switch (keyCode) {
      			  case KeyEvent.KEYCODE_DPAD_CENTER:
      			  case KeyEvent.KEYCODE_ENTER:
                // Enter or the centre key while a suggestion is highlighted accepts that
                // suggestion instead of running the typed text. In both branches the key is
                // consumed by returning true.
                if (actv.isPopupShowing() && actv.getListSelection() != ListView.INVALID_POSITION) {
                  actv.performCompletion();
                  return true;
                }
                // process keyboard entered commands
                actv.dismissDropDown();
                parseKeyCommands(keycmds.toString(), true, false, null, false);
                return true;
      			}
      		}
      		
      		return false;
      	}
      });
    }
        

    Button speakButton = (Button) findViewById(R.id.btn_speak);

    PackageManager pm = getPackageManager();
    // The button is wired only when some activity resolves ACTION_RECOGNIZE_SPEECH; otherwise it
    // is disabled, so startVoiceRecognitionActivity is never reached with nothing to handle its
    // intent.
    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
      RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    if (activities.size() != 0) {
      speakButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (v.getId() == R.id.btn_speak) {
        	FlurryAgent.onEvent("kd_voice");
        	startVoiceRecognitionActivity();
          }
        }
      });
    } else {
      speakButton.setEnabled(false);
    }        	
      
    // Register for ContextMenu when ListItem is pressed
    registerForContextMenu(getListView());
    
    initBuiltinHash();
    
    restoreInstanceState(savedInstanceState);

    // Only a fresh start runs the INPUTARG command; after a rotation the restored flag skips it.
    if (!mainRotated) {
      Bundle b = getIntent().getExtras(); // get bundle
      if (b != null) {
        mInputarg = b.getString(getString(R.string.INPUTARG));	  
        if (!TextUtils.isEmpty(mInputarg)) {
          // Defer the input argument command until the activity has started
          actv.post(new Runnable() {
            public void run() {
              FlurryAgent.onEvent("kd_startup_launcher_invoke");
              parseKeyCommands(mInputarg, true, false, null, true);
            }
          });
        }
      }
    }
    
    PulldownNotification.buildPulldownNotification(this, false);     
  }
  
  /**
   * Reads back the fields written by onSaveInstanceState under the same resource-string keys. A
   * null bundle on a fresh start leaves every field at its default, so mainRotated stays false.
   */
  protected void restoreInstanceState(Bundle inState) {
    if (inState != null) {
      if (actv != null) {
        actv.setText(inState.getString(getString(R.string.KEYSTRING)));
      }
                        
      mainRotated = inState.getBoolean(getString(R.string.mainrotated)); 
      mLauncher = inState.getString(getString(R.string.mlauncher));
      mLauncherDescr = inState.getString(getString(R.string.mlauncherdescr));
      mCmd = inState.getString(getString(R.string.mcmd));
      
      if (mNameDialogView != null) {
        EditText et = (EditText) mNameDialogView.findViewById(R.id.rename_edit);
        et.setText(inState.getString(getString(R.string.mname)));
      }
                    
      if (mRenameDialogView != null) {
        EditText et = (EditText) mRenameDialogView.findViewById(R.id.rename_edit);
        et.setText(inState.getString(getString(R.string.mrename)));
      }
    }
  }

  /**
   * Saves the input text, the pending launcher and command fields, and the text of any open name
   * or rename dialog. mainRotated is stored as true on every save, so the rebuilt activity knows
   * it is not a fresh launch.
   */
  @Override 
  protected void onSaveInstanceState(Bundle outState) {
    if (outState != null) {
      if (actv != null) {
        outState.putString(getString(R.string.KEYSTRING), actv.getText().toString());
      }
      outState.putBoolean(getString(R.string.mainrotated), true); 
      outState.putString(getString(R.string.mlauncher), mLauncher);
      outState.putString(getString(R.string.mlauncherdescr), mLauncherDescr);
      outState.putString(getString(R.string.mcmd), mCmd);
      
      if (mNameDialogView != null) {
        EditText et = (EditText) mNameDialogView.findViewById(R.id.rename_edit);
        outState.putString(getString(R.string.mname), et.getText().toString());
      }
                    
      if (mRenameDialogView != null) {
        EditText et = (EditText) mRenameDialogView.findViewById(R.id.rename_edit);
        outState.putString(getString(R.string.mrename), et.getText().toString());
      }
    }
  }
  
  /**
   * Keys come from string resources and each value is the matching resource id, which
   * parseKeyCommands uses as a case label. A builtin is reachable by typed text only if it is both
   * added here and given a case there. Date and time share one case.
   */
  private void initBuiltinHash() {
    builtinHash.put(getString(R.string.add), R.string.add);
    builtinHash.put(getString(R.string.app), R.string.app);
    builtinHash.put(getString(R.string.bak), R.string.bak);
    builtinHash.put(getString(R.string.bookmark), R.string.bookmark);
    builtinHash.put(getString(R.string.clbh), R.string.clbh);
    builtinHash.put(getString(R.string.hist), R.string.hist);
    builtinHash.put(getString(R.string.browse), R.string.browse);
    builtinHash.put(getString(R.string.builtin), R.string.builtin);
    builtinHash.put(getString(R.string.clkl), R.string.clkl);
    builtinHash.put(getString(R.string.cltr), R.string.cltr);
    builtinHash.put(getString(R.string.cont), R.string.cont);
    builtinHash.put(getString(R.string.date), R.string.date);
    builtinHash.put(getString(R.string.dela), R.string.dela);
    builtinHash.put(getString(R.string.edla), R.string.edla);
    builtinHash.put(getString(R.string.exit), R.string.exit);
    builtinHash.put(getString(R.string.export), R.string.export);
    builtinHash.put(getString(R.string.faq), R.string.faq);
    builtinHash.put(getString(R.string.grid), R.string.grid);
    builtinHash.put(getString(R.string.help), R.string.help);
    builtinHash.put(getString(R.string.howdoi), R.string.howdoi);
    builtinHash.put(getString(R.string.kdset), R.string.kdset);
    builtinHash.put(getString(R.string.keyl), R.string.keyl);
    builtinHash.put(getString(R.string.mstat), R.string.mstat);
    builtinHash.put(getString(R.string.refapp), R.string.refapp);
    builtinHash.put(getString(R.string.restor), R.string.restor);
    builtinHash.put(getString(R.string.rnla), R.string.rnla);
    builtinHash.put(getString(R.string.srch), R.string.srch);
    builtinHash.put(getString(R.string.srtfa), R.string.srtfa);
    builtinHash.put(getString(R.string.srtfd), R.string.srtfd);
    builtinHash.put(getString(R.string.srtha), R.string.srtha);
    builtinHash.put(getString(R.string.srthd), R.string.srthd);
    builtinHash.put(getString(R.string.time), R.string.time);
    builtinHash.put(getString(R.string.togac), R.string.togac);
    builtinHash.put(getString(R.string.togrm), R.string.togrm);
    builtinHash.put(getString(R.string.url), R.string.url);
    builtinHash.put(getString(R.string.welcom), R.string.welcom);
  }

  /**
   * Reads a row through the list adapter, so the position counts rows in their current, sorted
   * order.
   */
  private Map<String, String> getRowObject(int position) {
    return (((I2Adapter)getListAdapter()).getItem(position));
  }

  // Selecting a transcript item runs its command again
  @Override
  public void onListItemClick(ListView lv, View v, int position, long id) {
    String name = getRowObject(position).get(getString(R.string.NAME));
    String expanded = getRowObject(position).get(getString(R.string.EXPANDED));
    String count = getRowObject(position).get(getString(R.string.COUNT));
      
    FlurryAgent.onEvent("kd_transcript_click");
   
    boolean haveUrl = true;
    
    // Test to see if expanded is EXPANDED_NOURL
    if (expanded.equals(getString(R.string.nourl)))
      haveUrl = false;
    
    if (cmdIsSrchOrBrowseOrLauncher(name) && haveUrl) {
      parseKeyCommands(name+" "+expanded, true, false, null, false);
    }
    else {
      parseKeyCommands(name, true, false, null, false);
    }
  }
  
  /**
   * True for the search and browse builtin words themselves, and for a stored launcher whose exact
   * class is BuiltinLauncher and whose title is one of those words. The getClass comparison makes
   * any other launcher kind, subclasses included, return false, as does a name with no launcher.
   */
  private boolean cmdIsSrchOrBrowseOrLauncher(String name) {
    // check if cmd is builtin search cmd
    if (name.equals(getString(R.string.srch)))
      return true;
    
    // check if cmd is builtin browse cmd
    if (name.equals(getString(R.string.browse)))
      return true;
  
    // check if name is a corresponding launcher 
    LauncherObj lobj = ldb.get(name);
    if (lobj == null)
      return false;
    
    // if launcher object is a builtin
    if (lobj.getClass() == BuiltinLauncher.class) {
      BuiltinLauncher bil = (BuiltinLauncher) lobj;
      
      // check if launcher is associated with browse cmd
      if (bil.getTitle().equals(getString(R.string.browse))) 
        return true;
      
      // check if launcher is associated with search cmd
      if (bil.getTitle().equals(getString(R.string.srch))) 
        return true;
    }
    
    return false;     
  }
  
  /**
   * Once the transcript reaches TRANSCRIPT_MAX rows, half of them are dropped. Example: 100 rows
   * gives halfcnt 50, and rows 1..50 are removed, leaving 50.
   */
  private void checkTranscriptLimit() {
    // if transcript is at its limit, half will be deleted to keep transcript smallish
    if (mAdapter.getCount() >= KLConstants.TRANSCRIPT_MAX) { 
      int halfcnt = mAdapter.getCount() / 2;
      for (int i=0;i < halfcnt; i++) {
        mAdapter.remove(getRowObject(1));
      }
      
      Toast.makeText(KeyDirector.this, "WARNING: Transcript Reached Limit of 100, and has been reduced by half.", Toast.LENGTH_LONG).show();    
    }
  }
  
  /**
   * Scans the rows in order by NAME and returns the first matching index, or -1 when no row has
   * that name.
   */
  private int findDuplicateTranscriptItem(String name) {
    int i;
    
    for (i=0; i < mAdapter.getCount(); i++) {
      String entry = mAdapter.getItem(i).get(getText(R.string.NAME));
      if (entry.equals(name))
        return i;
    }
     
    return -1;
  }

  /**
   * Drops any existing row with the same NAME so the caller can add a fresh one, and returns the
   * name unchanged; the count and increment arguments do not change the result.
   */
  private String buildTranscriptEntry(String name, int inputcnt, boolean increment) {
    int pos = findDuplicateTranscriptItem(name); 
    
    // if transcript item found, remove dup item from adapter
    if (pos != -1) {
      mAdapter.remove(mAdapter.getItem(pos));
    }
    
    return name;
  }
  
  // parse count from transcript entry of the form "(cnt)..."
  private String parseCountFromTranscriptEntry(String str) {
    // if first char is not '(' then entry has no cnt, return "1"
    if (str.charAt(0) != '(')
      return "1";
       
    // return string between '(' ')' brackets
    return (str.substring(1, str.indexOf(')')));
  }
    
  /**
   * Replaces any row with the same count-stripped name, carrying its count forward. Example: an
   * existing row "gm" with COUNT "2", called with "gm" and increment true, gives count 3; the old
   * row is removed and a new "gm" row with COUNT "3" and the current time is added. The limit
   * check, a re-sort, clearing the field and lowering the keyboard follow. An empty name changes
   * nothing.
   */
  private void sendToTranscript(String name, String exp_result, boolean increment) {
    if (name.equals("")) {
      return;
    }
  
    // check for duplicate entry in transcript array
    int count,pos;
    // Rows are stored under the count-stripped name, so the lookup strips a "(n)" prefix too.
    pos = findDuplicateTranscriptItem(TranscriptDB.removeCountFromTranscriptEntry(name));
    
    // The count comes from the row being replaced; a name with no row starts from 0.
    if (pos != -1) {
      if (!mAdapter.isEmpty()) {
        count = Integer.parseInt(mAdapter.getItem(pos).get(getString(R.string.COUNT)));
      }
      else
        count = 0;
    }
    else
      count = 0;

    // With increment false the old count is kept, so a new name is stored with COUNT "0".
    if (increment)
      count++;
     
    // if dup item found
    if (pos != -1) {
      mAdapter.remove(mAdapter.getItem(pos));
    }
    
    // always remove cnt, whether there is or not
    String stripcntname = TranscriptDB.removeCountFromTranscriptEntry(name);
    
    // add full hash object to transcript
    Map<String, String> hobj = new HashMap<String, String>(); 
    // NAME and ENTRY both hold the stripped name. TIME is epoch milliseconds as text, which the
    // history comparators parse back with Long.parseLong, and COUNT is parsed with
    // Integer.parseInt by the frequency comparators.
    hobj.put(getString(R.string.NAME), stripcntname);
    hobj.put(getString(R.string.ENTRY), stripcntname);
    hobj.put(getString(R.string.EXPANDED), exp_result);
    hobj.put(getString(R.string.COUNT), Integer.toString(count));
    Date d = new Date();
    hobj.put(getString(R.string.TIME), Long.toString(d.getTime()));  
    mAdapter.add(hobj);
  
    // The limit check runs before the sort, so the rows it drops are chosen by the list order as
    // it stands after the add.
    checkTranscriptLimit();
    
    // resort the Transcript on insertion
    sortTranscript();
    
    if (actv != null)
      actv.getText().clear();
    lowerSoftKeyboard(lv);
  }
        
  /**
   * Applies the comparator for the stored sort preference. A preference value matching none of the
   * four leaves the order unchanged, so new rows stay at the end.
   */
  private void sortTranscript() {
    // Sort the transcript by the selected sort order
    String entry = prefs.getString(
        getString(R.string.prefs_transcript_sorting), 
        getString(R.string.entries_default_list_preference));
    if (entry.equals(getString(R.string.entries_srtfd))) { // sort by frequency most 
    	FrequencySortMost fsm = new FrequencySortMost();
    	mAdapter.sort(fsm);
    }
    else 
    if (entry.equals(getString(R.string.entries_srtfa))) {// sort by frequency least
    	FrequencySortLeast fsl = new FrequencySortLeast();
    	mAdapter.sort(fsl);
    }
    else 
    if (entry.equals(getString(R.string.entries_srthd))) {// sort by history recent 
    	HistorySortRecent hsr = new HistorySortRecent();
    	mAdapter.sort(hsr);
    }
    else 
    if (entry.equals(getString(R.string.entries_srtha))) {// sort by history oldest 
    	HistorySortOldest hso = new HistorySortOldest();
    	mAdapter.sort(hso);
    }
  }

  /**
   * Empties both the shown list and the stored TranscriptDB rows, so the cleared rows do not come
   * back when onStart reloads from the database.
   */
  private void clearTranscript() { 
    mAdapter.clear(); 
    mItems.clear();

    // Remove all stored transcript entries at clear option
    TranscriptDB tdb = new TranscriptDB(this);
    tdb.removeAll();
    tdb.cleanup("KeyDirector: clearTranscript");
  }

  /**
   * Starts cls for a result with the cancel_entry and cancel_expanded extras. When the child comes
   * back with RESULT_CANCELED and carries both values in its result intent, onActivityResult
   * queues them as a transcript row, so a cancelled pick is still logged. Callers passing "" queue
   * nothing.
   */
  private void getResult(Class cls, int request, String cancel_entry, String cancel_expanded) {
    Intent i = new Intent().setClass(this, cls);
    // Put canceled entry & expanded in extras
    i.putExtra(getString(R.string.cancel_entry), cancel_entry);
    i.putExtra(getString(R.string.cancel_expanded), cancel_expanded);
    startActivityForResult(i, request);
  }
    
  /**
   * The view serves only for its window token; a null view or a missing input service skips the
   * call.
   */
  private void lowerSoftKeyboard(View v) {
    InputMethodManager im = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
        
    // Lower soft keyboard
    if (v != null && im != null)
      im.hideSoftInputFromWindow(v.getWindowToken(), 0);    
  }  
  
  /**
   * logit adds an exit row. Unless skipback is set, a JSON backup is written first (logging a bak
   * row) and the toast mentions the restor command. The tray notification is cancelled, the result
   * is set to OK and the activity finishes. The "Exit" kill type reaches here with skipback true,
   * so no backup is written then.
   */
  private void performExit(boolean logit, boolean skipback) {
    if (logit)
      sendToTranscript(getString(R.string.exit), getString(R.string.exitdescr), true);

    // Lower soft keyboard
    lowerSoftKeyboard(lv);
    
    if (!skipback) {
      // Write the backup file 
      performBackup(true, false, null, true);
        
      Toast.makeText(this, "Exiting " + getString(R.string.app_name) + 
        ", backup available for use with the \"restor\" builtin command", Toast.LENGTH_LONG).show();
    }
    else {
      Toast.makeText(this, "Exiting " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
    }

    mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    mNm.cancel(KLConstants.NOTIF_TRAYLAUNCHER);

    // bail
    setResult(RESULT_OK, null);
    finish();
  }  
  
  /**
   * Returns the first space-separated word of args after trimming, or null when args is blank.
   * Example: "  foo bar " gives "foo". dela, edla and rnla use it so only one word is taken as a
   * launcher name.
   */
  private String getFirstWordFromArgs(String args) {
    String targs = args.trim();
    
    if (TextUtils.isEmpty(targs))
      return null;
    
    if (targs.indexOf(' ') == -1)
      return targs;
       
    String sarray[] = targs.split(" ");
    return sarray[0];
  }
  
  /**
   * Runs one command line. logit writes transcript rows in the branches that check it,
   * activityCallback also queues rows for calls made from onActivityResult, killtype is the
   * caller's kill type, and disableLauncherShutdown makes launchers keep the screen. Checks run in
   * this order: phone number, web address, empty text, builtin word, stored launcher, installed
   * app, system command, then the invalid command dialog. Any Throwable is caught at the end and
   * reported.
   */
  private void parseKeyCommands(String s, boolean logit, boolean activityCallback, 
      String killtype, boolean disableLauncherShutdown) {
    try {
      // mKilltype starts as null unless the caller gave a real kill type; "Continue" counts as
      // none. Branches that finish later store the possibly updated local killtype into it again.
      if ((killtype != null) && (!killtype.equals("")) && (!killtype.equals("Continue")))
        mKilltype = killtype;
      else
        mKilltype = null;
            
      String tstr = s.trim();
            
      // get input command
      int emsp = tstr.indexOf(' ');
      String firstword;
      
      // if there are no spaces, firstword is tstr
      if (emsp == -1) {
        firstword = tstr;
      }
      else {
        firstword = tstr.substring(0, emsp).trim();
      }
     
      String args = "";
      
      // Everything after the first word is args
      if (tstr.length() > firstword.length()) {
        // firstword ends at the first space, so the +1 skips that space and trim removes any extra
        // ones. For "gm" alone both lengths match and args stays "".
        args = tstr.substring(firstword.length()+1, tstr.length()).trim();
      }
            
      String firstwordNoTerm = firstword;
 
      // Strip kill codes at end of firstword: 
      // '.' closes KeyDirector after the command runs, '!' exits
      if (firstword.endsWith(".")) {
        killtype = "Close";
        firstwordNoTerm = firstword.substring(0, firstword.length()-1);
      }
      else if (firstword.endsWith("!")) {
        killtype = "Exit";
        firstwordNoTerm = firstword.substring(0, firstword.length()-1);
      }
 
      String tstrNoTerm = tstr;
      // special case of no args and terminator
      if (args.equals("")) {
        tstrNoTerm = firstwordNoTerm;
      }
      // if tstr ends with single period
      else if (tstr.endsWith(".")) {
        // strip terminating period
        tstrNoTerm = tstr.substring(0, tstr.length()-1);
      }
      // else check if tstr ends with single exclamation
      else if (tstr.endsWith("!")) {
        // strip terminating exclamation
        tstrNoTerm = tstr.substring(0, tstr.length()-1);
      }
      
      // This test runs first, so text that isLauncherObj.isPhoneNumber accepts is dialled even if
      // a launcher has the same name; the non-null result is the number passed on.
      String phNum = LauncherObj.isPhoneNumber(tstrNoTerm);
      // check for valid phone num
      if (phNum != null) {
    	buildAndLaunchTelephoneNumber(phNum, killtype);
      }
      // check for URL
      else if (firstwordNoTerm.startsWith(getString(R.string.RESERVED_HTTP)) ||
        firstwordNoTerm.startsWith(getString(R.string.RESERVED_WWW)) ||
        firstwordNoTerm.endsWith(getString(R.string.RESERVED_COM)) ||
        firstwordNoTerm.endsWith(getString(R.string.RESERVED_ORG)) ||
        firstwordNoTerm.endsWith(getString(R.string.RESERVED_NET))) {
        FlurryAgent.onEvent("kd_weburl");
        String result = openBrowser(tstrNoTerm, killtype);
        sendToTranscript(result, tstrNoTerm, true);
      }
      // check for Built-in command
      else {
        // Builtins are looked up by the first word without its terminator, so "date." still finds
        // the date builtin.
        Integer iobj = builtinHash.get(firstwordNoTerm);
                
        // Blank input has already failed the phone and address tests; here the field is cleared
        // and nothing runs.
        if (tstr.trim().equals("")) {
        
          actv.getText().clear();
          return;
        }
        else
        if (iobj != null) {
          // Builtins that open a child activity for a result store killtype in mKilltype so
          // onActivityResult can apply it; builtins that finish right away call killKeyDirector
          // themselves.
          switch (iobj) {
          case R.string.add:
            FlurryAgent.onEvent("kd_add");
            mKilltype = killtype;
            getResult(EditKeys.class, KLConstants.EDITKEYSREQUEST, getString(R.string.add), getString(R.string.adddescr));
            break;
          case R.string.app:
            FlurryAgent.onEvent("kd_app");
            mKilltype = killtype;
            getResult(AppInfoIcons.class, APP_ACTIVITY, getString(R.string.app), getString(R.string.appdescr));
            break;
          case R.string.bak:
            FlurryAgent.onEvent("kd_bak");
            // Writes a JSON backup with a toast; the kill type is applied after the write succeeds
            // or fails.
            performBackup(logit, true, killtype, true);
            break;
          case R.string.bookmark:
            FlurryAgent.onEvent("kd_book");
            getResult(BookmarkInfo.class, BOOKMARK_ACTIVITY, 
                getString(R.string.bookmark), getString(R.string.bookmarkdescr));
            mKilltype = killtype;
            break;
          case R.string.browse:
            FlurryAgent.onEvent("kd_brow");
            // no address entered, ask for one
            if (args.equals("")) {
              if (logit)
                sendToTranscript(firstwordNoTerm, getString(R.string.nourl), true);
              parseKeyCommands(getString(R.string.url), false, false, killtype, false);
            }
            // address entered, open it
            else {
              String result = openBrowser(args.trim(), killtype);
              if (logit)
                sendToTranscript(firstwordNoTerm, result, true);
            }
            break;
          case R.string.help:
            FlurryAgent.onEvent("kd_help");
            startActivity(new Intent(this, Help.class));
            sendToTranscript(getString(R.string.help), getString(R.string.helpdescr), true);
            killKeyDirector(killtype);
            break;
          case R.string.hist:
            FlurryAgent.onEvent("kd_hist");
            mKilltype = killtype;
            getResult(BrowserHistory.class, HISTORY_ACTIVITY, 
                getString(R.string.hist), getString(R.string.histdescr));
            break;
          case R.string.builtin:
            FlurryAgent.onEvent("kd_builtin");
            mKilltype = killtype;
            getResult(BuiltinInfo.class, BUILTIN_MENU_ID, 
                getString(R.string.builtin), getString(R.string.builtindescr));
            break;
          case R.string.clbh:
            FlurryAgent.onEvent("kd_clbh");
            mKilltype = killtype;
            // History is cleared only when the provider reports it can be; otherwise a toast says
            // there is none. The kill type applies either way.
            if (Browser.canClearHistory(getContentResolver())) {
              if (logit)
                sendToTranscript(getString(R.string.clbh), getString(R.string.clbhdescr), true);
              Browser.clearHistory(getContentResolver());
              Toast.makeText(this, getString(R.string.clearbrow), Toast.LENGTH_LONG).show();
            }
            else {
              Toast.makeText(this, getString(R.string.nohistory), Toast.LENGTH_LONG).show();
              actv.getText().clear();
            }
            killKeyDirector(killtype);
            break;
          case R.string.cltr:
            FlurryAgent.onEvent("kd_cltr");
            // The cltr row is logged first and a backup is written before clearing, so the backup
            // holds every row, the cltr row included, and restor can bring them back.
            if (mAdapter.getCount() != 0) {
              if (logit)
                sendToTranscript(getString(R.string.cltr), getString(R.string.cltrdescr), true);
              // backup transcript before clearing it
              performBackup(true, false, null, true);
              clearTranscript();
              Toast.makeText(this, getString(R.string.cltrresult), Toast.LENGTH_LONG).show();
            }
            else {
              actv.getText().clear();
              Toast.makeText(this,"No Transcript Items to Clear....", Toast.LENGTH_LONG).show();
            }
            lowerSoftKeyboard(lv);
            killKeyDirector(killtype);
            break;
          case R.string.clkl:
            FlurryAgent.onEvent("kd_clkl");
            // The clkl row is logged even when there is nothing to clear. The deletion itself
            // waits for OK in DIALOG_CLKL, which reads the kill type from mKilltype.
            if (ldb.size() <= 0) {
              actv.getText().clear();
              Toast.makeText(this, "No Launchers to Clear....", Toast.LENGTH_LONG).show();
            }
            else {
              mKilltype = killtype;
              showDialog(DIALOG_CLKL);
            }
            sendToTranscript(getString(R.string.clkl), getString(R.string.clkldescr), true);
            break;
          case R.string.cont:
            FlurryAgent.onEvent("kd_cont");
            Intent ci = new Intent(Intent.ACTION_INSERT);
            // Opens the system screen for inserting a new contact, then logs the row and applies
            // the kill type.
            ci.setData(Uri.parse("content://contacts/people/"));
            startActivity(ci);
            sendToTranscript(getString(R.string.cont), getString(R.string.contdescr), true);
            killKeyDirector(killtype);
            break;
          case R.string.date:
          case R.string.time:
            FlurryAgent.onEvent("kd_date");
            // date and time share this case, and only the row label differs. The format gives the
            // weekday, month, day, year and a 12-hour time with an AM/PM marker.
            String dt = getString(R.string.date);
            if (firstwordNoTerm.equals(getString(R.string.time)))
              dt = getString(R.string.time);
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd yyyy hh:mm:ss aa");
            if (logit)
              sendToTranscript(dt, sdf.format(date), true);
            // When called from an activity result, the same row is also queued for logging in
            // onStart.
            if (activityCallback)
              addToTranscriptQueue(dt, sdf.format(date));          
            killKeyDirector(killtype);
            break;
          case R.string.dela:
          {
            // dela never keeps a kill type. Without a name it asks for one through
            // DIALOG_CMD_NAME, whose OK runs "dela <name>" again. With a known name it asks for
            // confirmation through DIALOG_DELETE_KEY_LAUNCHER, whose title and message come from
            // mLauncher and mLauncherDescr set here.
            mKilltype = null;
            String lname = getFirstWordFromArgs(args);
            
            // bring up dialog for launcher name
            if (lname == null) {
              mCmd = getString(R.string.dela);
              mDescr = getString(R.string.deladescr);
              showDialog(DIALOG_CMD_NAME);
            }
            else {
              LauncherObj lo = ldb.get(lname);
          
              if (lo != null) {
                mLauncher = lname;
                mLauncherDescr = lo.getExpandedDescr();
                showDialog(DIALOG_DELETE_KEY_LAUNCHER);
              }
              else
                Toast.makeText(KeyDirector.this, "Launcher \"" + lname + "\" not found!", Toast.LENGTH_LONG).show();
            }
            actv.getText().clear();
            break;
          } 
          case R.string.edla:
          {
            // Edit a launcher record
            String lname = getFirstWordFromArgs(args);
            
            // bring up dialog for launcher name
            if (lname == null) {
              mCmd = getString(R.string.edla);
              mDescr = getString(R.string.edladescr); 
              mKilltype = killtype;
              showDialog(DIALOG_CMD_NAME);
            }
            else {
              LauncherObj lo = ldb.get(lname);
              
              if (lo != null) {
                FlurryAgent.onEvent("kd_edla");

                if (logit)
                  sendToTranscript(getString(R.string.edla), getString(R.string.edladescr) + " '" + lname + "'", true);
  
                // Setup EditKeys content to use for EDIT
                Intent i2 = new Intent(Intent.ACTION_EDIT).setClass(this, EditKeys.class);          
                lo.populateIntentBundle(this, i2, KLConstants.VALID_OK);
              
                startActivityForResult(i2, KLConstants.EDITKEYSREQUEST);
                mKilltype = killtype;
              }
              else
                Toast.makeText(KeyDirector.this, "Launcher \"" + lname + "\" not found!", Toast.LENGTH_LONG).show();
            }
            actv.getText().clear();
            break;
          }
          case R.string.exit:
            FlurryAgent.onEvent("kd_exit");
            
            // exit always takes the backup path of performExit.
            performExit(logit, false);
            break;
          case R.string.export:
            FlurryAgent.onEvent("kd_export");
            startActivity(new Intent(this, Export.class));
            sendToTranscript(getString(R.string.export), getString(R.string.exportdescr), true);
            killKeyDirector(killtype);
            break;
          case R.string.faq:
            FlurryAgent.onEvent("kd_faq");
            startActivity(new Intent(this, Faq.class));
            sendToTranscript(getString(R.string.faq), getString(R.string.faqdescr), true);
            killKeyDirector(killtype);
            break;
          case R.string.howdoi:
            FlurryAgent.onEvent("kd_howdoi");
            startActivity(new Intent(this, HowDoI.class));
            sendToTranscript(getString(R.string.howdoi), getString(R.string.howdoidescr), true);
            killKeyDirector(killtype);
            break;
          case R.string.kdset:
            FlurryAgent.onEvent("kd_kdset");
            mKilltype = killtype;
            startActivity(new Intent(this, Settings.class));
            sendToTranscript(getString(R.string.kdset), getString(R.string.kdsetdescr), true);
            killKeyDirector(killtype);
            break;
          case R.string.keyl:
            FlurryAgent.onEvent("kd_keyl");
            // keyl stores the kill type before checking that any launchers exist; with none, it
            // shows a toast and opens nothing.
            mKilltype = killtype;
            if (ldb.size() > 0) {
              getResult(KeyLauncherInfo.class, KEYLAUNCHER_ACTIVITY, 
                  getString(R.string.keyl), getString(R.string.keyldescr));
            }
            else {
              actv.getText().clear();
              Toast.makeText(this, getString(R.string.nonetoselect), Toast.LENGTH_LONG).show();
            }
            break;
          case R.string.grid:
            FlurryAgent.onEvent("kd_grid");
            mKilltype = killtype;
            // grid with no launchers shows a prompt and runs the add builtin with activityCallback
            // true, passing the stored kill type on.
            if (ldb.size() > 0) {
              getResult(GridLauncherInfo.class, GRID_ACTIVITY,
                  getString(R.string.grid), getString(R.string.keyldescr));
            }
            else {
              actv.getText().clear();
              Toast.makeText(this, getString(R.string.nolaunchersprompt), Toast.LENGTH_LONG).show();
              parseKeyCommands(getString(R.string.add), true, true, mKilltype, false);
            }
            break;
          case R.string.mstat:
            FlurryAgent.onEvent("kd_mstat");
            // Internal storage is always reported. The external part is filled only when external
            // storage is available, so without it the description ends in "Storage Status: " with
            // nothing after.
            String intAvailMem = MemoryStatus.formatSize(MemoryStatus.getAvailableInternalMemorySize());
            String intTotalMem = MemoryStatus.formatSize(MemoryStatus.getTotalInternalMemorySize());
            String intMem = "Available: " +intAvailMem +" / "+intTotalMem;
            String extmem = "";
            
            if (MemoryStatus.externalMemoryAvailable()) {
              String extAvailMem = MemoryStatus.formatSize(MemoryStatus.getAvailableExternalMemorySize());
              String extTotalMem = MemoryStatus.formatSize(MemoryStatus.getTotalExternalMemorySize());
              extmem = "Available: " +extAvailMem +" / "+extTotalMem;
            }
            
            String descrip = getString(R.string.mstatdescr) + ": " + intMem + ", " + "Storage Status: " + extmem;
            if (logit)
              sendToTranscript(getString(R.string.mstat), descrip, true);
            if (activityCallback)
              addToTranscriptQueue(getString(R.string.mstat), descrip);
            actv.getText().clear();
            killKeyDirector(killtype);
            break;
          case R.string.refapp:
            FlurryAgent.onEvent("kd_refapp");
            // refapp logs its row and starts BuildAppList; the count comes back in the
            // BUILD_APP_ACTIVITY result.
            refreshApps();
            killKeyDirector(killtype);
            break;
          case R.string.restor:
            FlurryAgent.onEvent("kd_restor");
            // restor: RestoreBackup returns the chosen file as a MENU_RESTORE_BACKUP result, and
            // DIALOG_RESTORE then asks whether to merge or replace.
            mKilltype = killtype;
            getResult(RestoreBackup.class, MENU_RESTORE_BACKUP, 
                getString(R.string.restor), getString(R.string.restordescr));
            break;
          case R.string.rnla:
          {
            // rnla works like dela, but stores the found launcher in mLobj for the rename dialog,
            // which processRename reads.
            mKilltype = null;
            String lname = getFirstWordFromArgs(args);
            
            // bring up dialog for launcher name
            if (lname == null) {
              mCmd = getString(R.string.rnla);
              mDescr = getString(R.string.rnladescr);
              showDialog(DIALOG_CMD_NAME);
            }
            else {
              mLobj = ldb.get(lname);
                
              // if lname found in hash
              if (mLobj != null) {
                mLauncher = lname;
                mLauncherDescr = mLobj.getExpandedDescr();
                showDialog(DIALOG_RENAME_KEY_LAUNCHER);
              }
              else {
                Toast.makeText(KeyDirector.this, "Launcher \"" + lname + "\" not found!", Toast.LENGTH_LONG).show();
                actv.getText().clear();
              }
            }
            actv.getText().clear();
            break;
          }
          case R.string.srch:
            FlurryAgent.onEvent("kd_srch");
            // performSearch returns early on blank args, but the kill type is still applied
            // afterwards.
            performSearch(logit, args);
            killKeyDirector(killtype);
            break;
          case R.string.srtfa:
            FlurryAgent.onEvent("kd_srtfa");
            // Each sort builtin passes its preference value; srtTranscript stores it when it
            // changes and logs the row.
            srtTranscript(getString(R.string.entries_srtfa), getString(R.string.srtfadescr), killtype);
            break;
          case R.string.srtfd:
            FlurryAgent.onEvent("kd_srtfd");
            srtTranscript(getString(R.string.entries_srtfd), getString(R.string.srtfddescr), killtype);
            break;
          case R.string.srtha:
            FlurryAgent.onEvent("kd_srtha");
            srtTranscript(getString(R.string.entries_srtha), getString(R.string.srthadescr), killtype);
            break;
          case R.string.srthd:
            FlurryAgent.onEvent("kd_srthd");
            srtTranscript(getString(R.string.entries_srthd), getString(R.string.srthddescr), killtype);
            break;
          case R.string.togac:
            FlurryAgent.onEvent("kd_togac");
            // toggleAC flips the auto-complete preference, logs the row and rebuilds the
            // suggestion list.
            toggleAC(true);
            killKeyDirector(killtype);
            break;
          case R.string.togrm:
            FlurryAgent.onEvent("kd_togrm");
            sendToTranscript(getString(R.string.togrm), getString(R.string.togrmdescr), true);
            // togrm logs its row before starting ToggleRingerMode.
            startActivity(new Intent(this, ToggleRingerMode.class));
            killKeyDirector(killtype);
            break;
          case R.string.url:
            FlurryAgent.onEvent("kd_url");
            mKilltype = killtype;
            getResult(UrlInfo.class, URL_ACTIVITY, 
                getString(R.string.url), getString(R.string.urldescr));
            break;
          case R.string.welcom:
            FlurryAgent.onEvent("kd_welcom");
            mKilltype = killtype;
            startActivity(new Intent(this, Welcome.class));
            sendToTranscript(getString(R.string.welcom), getString(R.string.welcomdescr), true);
            killKeyDirector(killtype);
            break;
          } // End switch
        } // End if Hash contains fwNoTerm
        else {
          // fwNoTerm is not a builtin

          // Is there a launcher for firstwordNoTerm?
          lobj = ldb.get(firstwordNoTerm);
                
          // This is a launcher
          if (lobj != null) {
            // if is builtin
            if (lobj.getClass() == BuiltinLauncher.class) {
              // A stored launcher that stands for a builtin is run by rebuilding the builtin's
              // command line and parsing it again. The launcher's kill type is used unless the
              // caller gave one, and disableLauncherShutdown turns it into "Continue" for the
              // nested call.
              FlurryAgent.onEvent("launch_builtin");
              BuiltinLauncher bil = (BuiltinLauncher) lobj;
              String bicmd = bil.getTitle();
              
              String expdescr = bil.getExpandedDescr();
             
              // if this is an edla, rnla or dela builtin
              if (bicmd.equals(getString(R.string.edla))||
                bicmd.equals(getString(R.string.rnla))||
                bicmd.equals(getString(R.string.dela))) {
                // For the edla, rnla and dela builtins the args become the launcher name. Example:
                // launcher "d" with the dela title and input "d gm" gives bicmd = title + " gm"
                // and adds " 'gm'" to the description. Without args the description ends "
                // <empty>" and the bare title runs, which prompts for a name.
                if (args.length() > 0) {
              	  expdescr = expdescr.concat(" '" + args + "'");
              	  bicmd = bil.getTitle() + " " + args;
                }
                else
              	expdescr = expdescr.concat(" <empty>");
            	}
              // if this is a srch or brow builtin
              else 
                if (bicmd.equals(getString(R.string.browse)) || bicmd.equals(getString(R.string.srch))) {
                  // For browse and srch the args replace the description, so onListItemClick can
                  // reuse them; without args the nourl marker is stored so a rerun uses only the
                  // name.
                  if (args.length() > 0) {
                  expdescr = args;
                  bicmd = bil.getTitle() + " " + args;
                  }
              else
              {
              expdescr = getString(R.string.nourl);
              }
              }
              // The row is logged under the launcher's own keys, not under the builtin's title.
              if (logit)
                sendToTranscript(bil.getKeys(), expdescr, true);
              if (activityCallback)
                addToTranscriptQueue(bil.getKeys(), expdescr);          

              // Use the launcher's kill type unless one was given
              if (TextUtils.isEmpty(killtype))
                killtype = bil.getKillType();

              // Run the builtin using parseKeyCommands
              parseKeyCommands(bicmd, true, activityCallback, (disableLauncherShutdown ? "Continue" : killtype), false);
            }
            else {
              // Any other launcher goes through launchKeyLauncher, which checks it is valid and
              // applies the launcher's own kill type; the caller's kill type is applied here
              // afterwards.
              launchKeyLauncher(lobj, lobj.getKeys(), 
                  lobj.getExpandedDescr(), args, activityCallback, disableLauncherShutdown);          
              killKeyDirector(killtype); 
            }
          }
          else {  // Not a builtin & not a launcher
            // Is tstrNoTerm an app launcher?
            al = ac.get(tstrNoTerm);
  
            // app launcher present
            if (al != null) {
              FlurryAgent.onEvent("kd_application");
              // The whole stripped line is the AppDB key, so app names with spaces match. The app
              // is launched through a transient launcher by buildAndLaunchApp.
              buildAndLaunchApp(al.getName(), al.getPkg(), al.getCls(), false, killtype);
            }
            else {
              String descr = null;
              
              // if system command
              if ((descr = getSystemCmdDescr(firstword)) != null) { 
                // System commands are the words in the system_cmds array, looked up with
                // firstword, terminator included, so "sysdump." is not one. Each is handled by a
                // literal comparison below, and a listed word with no branch here shows the
                // internal error toast.
                if (firstword.equals("deleteklist")) {
                  Toast.makeText(this, "ALL Launchers deleted successfully!", Toast.LENGTH_LONG).show();
                  // deleteklist removes every launcher at once, with no confirmation dialog and no
                  // backup, unlike clkl.
                  ldb.removeAll();
                  
                  if (logit)
                    sendToTranscript(firstword, descr, true);
                }
                else
                  if (firstword.equals("sysadb")) {
                    // Lower soft keyboard
                    actv.getText().clear();
                    lowerSoftKeyboard(lv);
                    // sysadb starts BuildAnchorDB; its totals come back in the
                    // MENU_ANCHOR_ACTIVITY result.
                    getResult(BuildAnchorDB.class, MENU_ANCHOR_ACTIVITY, "", "");
                  }
                  else {
                  if (firstword.equals("deleteappcache")) {
                    ac.removeAll();
                    Toast.makeText(this, "AppDB records/rows deleted!", Toast.LENGTH_LONG).show();
                    
                    if (logit)
                      sendToTranscript(firstword, descr, true);
                  }
                  else
                    if (firstword.equals("sysaltbr")) {
                      // sysaltbr opens the args, or the browser's home page when there are none,
                      // and logs the row without raising its count.
                      String addr = launchBrowser(args.trim());
                      sendToTranscript(firstword, addr, false);
                    }
                    else
                      if (firstword.equals("sysspare")) {  
                        AnchorDB.parseDocsVersionFromAnchorXML(this);
                        actv.getText().clear();
                      }
                        else
                          if (firstword.equals("sysappi")) { 
                            lowerSoftKeyboard(lv);
                            // sysappi shares MENU_RESTORE_BACKUP with restor, so its result goes
                            // through the same merge or replace dialog.
                            getResult(RestoreLastBackup.class, MENU_RESTORE_BACKUP, "", "");
                          }
                          else
                            if (firstword.equals("sysun")) { 
                              // Uninstalls this app's own package; uninstallPackage writes a
                              // backup first because the name matches the app name.
                              uninstallPackage(getString(R.string.package_name), getString(R.string.app_name));
                            }
                            else
                              if (firstword.equals("sysdump")) { 
                                // Sends the app cache dump through an email chooser and clears the
                                // field.
                                dumpDebugInfo();
                              }
                              else { 
                                Toast.makeText(this, "INTERNAL ERROR PARSING SYSTEM COMMAND", Toast.LENGTH_LONG).show();
                              }
                  }
              } // end if system command
              else { // Not a system command at all, ask if it is a web URL
                // The invalid text is kept in mInvalidCmd because the cached dialog reads it when OK
                // is pressed, not when the dialog is built.
                Toast.makeText(this, "Invalid Command: '" + tstr + "'", Toast.LENGTH_LONG).show();
                mInvalidCmd = tstr;
                showDialog(INVALID_COMMAND_DIALOG_ID);
              }
            } // end else must be invalid command
          } // end else not a launcher processed with ac lookup
        } // End else Not a Builtin 
      }
    } catch (Throwable t) {
      // Any Throwable raised while parsing ends here. When senddebugpref is on (the default is
      // true), the stack trace goes to EmailStackTrace; otherwise a toast points to the setting.
      StackDump sd = new StackDump(t);
      // if send debug pref is true, open the email stack trace intent
      if (prefs.getBoolean(getString(R.string.senddebugpref), true) == true) {
        Bundle b = new Bundle();
        b.putString(getString(R.string.STACKTRACE), sd.getStackTrace());
        Intent i = new Intent().setClass(this, EmailStackTrace.class);
        i.putExtras(b);
        startActivity(i);
      }
      else 
        Toast.makeText(KeyDirector.this, 
          "ERROR: KeyDirector found an internal error. Enable 'Send Debug Info' in MENU > Settings if you want to help Debug", 
          Toast.LENGTH_LONG).show();
    }
  }  
  
  /**
   * Clears the field, lowers the keyboard and opens DisableDialog.
   */
  private void callDisableActivity() {
    actv.getText().clear();
    lowerSoftKeyboard(lv);
    startActivity(new Intent(this, DisableDialog.class));    
  }

  /**
   * Replaces '|' with '_', since backup lines use '|' between fields: "a|b" becomes "a_b". Null or
   * empty input is returned as is.
   */
  protected String replaceSeparators(String str) {
    if (TextUtils.isEmpty(str))
      return str;
	  
    return str.replace('|', '_');  
  }
  
  /**
   * system_cmds and system_cmds_descr are parallel arrays, and the description at the matching
   * index is returned, or null when str is not a system command. The two arrays must keep the same
   * order, and the description array must be at least as long.
   */
  private String getSystemCmdDescr(String str) {
    String sc[] =  getResources().getStringArray(R.array.system_cmds);
    String sc_descr[] = getResources().getStringArray(R.array.system_cmds_descr);
        
    for (int i = 0; i < sc.length; i++) {
      if (sc[i].equals(str)) {
        return sc_descr[i];
      }
    }

    return null;
  }  
    
  /**
   * The default of true matches buildACList's default, so the first toggle turns suggestions off.
   * commit writes the preference before buildACList reads it again below.
   */
  private void toggleAC(boolean logit) {
    String onoff;
    boolean curAC = prefs.getBoolean(getString(R.string.prefs_togac), true);
        
    if (curAC) {
      prefs.edit().putBoolean(getString(R.string.prefs_togac), false).commit();
      onoff = "off";
    }
    else {
      prefs.edit().putBoolean(getString(R.string.prefs_togac), true).commit();
      onoff = "on";
    }
    
    if (logit)
      sendToTranscript(getString(R.string.togac), getString(R.string.togacdescr), true);
    
    Toast.makeText(this, "Auto-complete turned " + onoff, Toast.LENGTH_LONG).show();
    buildACList();
  }  
  
  final static int STALE_CONTACT_DIALOG_ID = 1;
  final static int STALE_PHONE_DIALOG_ID = 2;
  final static int STALE_EMAIL_DIALOG_ID = 3;
  final static int STALE_BUILTIN_DIALOG_ID = 4;
  final static int STALE_APP_DIALOG_ID = 5;
  final static int INVALID_COMMAND_DIALOG_ID = 7;
  final static int DIALOG_CLKL = 8;
  /**
   * Dialog ids and activity request codes are separate numbering spaces, so this request code
   * sharing the value 16 with DIALOG_RENAME_KEY_LAUNCHER causes no clash.
   */
  final static int VOICE_RECOGNITION_REQUEST_CODE = 16;
  final static int DIALOG_DELETE_KEY_LAUNCHER = 15;
  final static int DIALOG_RENAME_KEY_LAUNCHER = 16;
  final static int DIALOG_PROG_WHEEL = 12;
  final static int DIALOG_CMD_NAME = 17;
  final static int DIALOG_RESTORE = 10;
  final static int DIALOG_OPENING = 11;

  // Activity request codes
  final static int BOOKMARK_ACTIVITY = 2;
  /**
   * These, EDITKEYSREQUEST and BUILTIN_MENU_ID are all switch labels in onActivityResult, so they
   * must stay distinct.
   */
  final static int APP_ACTIVITY = 5;
  final static int URL_ACTIVITY = 6;
  final static int HISTORY_ACTIVITY = 7;
  final static int KEYLAUNCHER_ACTIVITY = 9;
  final static int BUILD_APP_ACTIVITY = 11;
  /**
   * Used both by restor and by the sysappi system command, so both results take the same path in
   * onActivityResult.
   */
  final static int MENU_RESTORE_BACKUP = 12;
  final static int EMAIL_CHOOSER_ACTIVITY = 17;
  final static int GRID_ACTIVITY = 18;
  final static int RESTORE_ACTIVITY = 20;
  final static int MENU_ANCHOR_ACTIVITY = 21;
        
  /**
   * showDialog builds a dialog through this method only the first time an id is shown and reuses
   * it afterwards. Values read here, such as mLauncher in a title, mDescr or mProgWheelMsg, stay
   * fixed until removeDialog runs; the launcher dialogs call removeDialog on every way out, so the
   * next one shows the new launcher. Listeners read mLobj, mLauncher and mInvalidCmd when clicked.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
 
    switch(id) {
      // Stale launcher dialogs; the dialog id is also the edit code passed to EditKeys
      case STALE_CONTACT_DIALOG_ID:
      case STALE_PHONE_DIALOG_ID:
      case STALE_EMAIL_DIALOG_ID:  
      case STALE_BUILTIN_DIALOG_ID:  
      case STALE_APP_DIALOG_ID:
        // The contact title is the default and covers STALE_CONTACT_DIALOG_ID; every other stale
        // id picks its own title.
        int titleRes = R.string.stalecontacttitle;
        if (id == STALE_PHONE_DIALOG_ID)
          titleRes = R.string.stalephonetitle;
        else if (id == STALE_EMAIL_DIALOG_ID)
          titleRes = R.string.staleemailtitle;
        else if (id == STALE_BUILTIN_DIALOG_ID)
          titleRes = R.string.stalebuiltintitle;
        else if (id == STALE_APP_DIALOG_ID)
          titleRes = R.string.staleapptitle;

        dialog = new AlertDialog.Builder(KeyDirector.this)
        .setTitle(getString(titleRes)) 
        .setIcon(R.drawable.alert_dialog_icon)
        .setItems(R.array.stale_keylauncher_menu1, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // which indexes the same array passed to setItems. Delete removes mLobj, Edit opens
            // EditKeys with the dialog id as its validity code, and the refresh choice acts only
            // in the stale app dialog.
            String[] items = getResources().getStringArray(R.array.stale_keylauncher_menu1);
            String selitem = items[which];
            
            actv.getText().clear();

            if (selitem.equals(getString(R.string.delete)))
              deleteKeyLauncher(mLobj, true);
            else
              if (selitem.equals(getString(R.string.edit))) {
                dialogEditKeys(id);
              }
              else
                if (id == STALE_APP_DIALOG_ID && selitem.equals(getString(R.string.refreshapps)))
                  refreshApps();
               
          } // public void
        }) // setItems
       .create();
    
        break;
      case INVALID_COMMAND_DIALOG_ID:
        dialog = new AlertDialog.Builder(KeyDirector.this)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle("Command not recognized...Web URL?")
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            actv.getText().clear();
            
            // No kill type is passed, so the screen stays after the browser opens; the row takes
            // the expanded address as its name.
            String result = openBrowser(mInvalidCmd, null);
            sendToTranscript(result, mInvalidCmd, true);
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            actv.getText().clear();
          }
        })
       .create();    
       break;
       
      case DIALOG_CLKL: 
        dialog = new AlertDialog.Builder(KeyDirector.this)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle("Delete All Launchers?")
        .setMessage(getString(R.string.backuptosave))
        
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            // Logged without raising the count, because typing clkl already counted it once.
            sendToTranscript(getString(R.string.clkl), getString(R.string.clkldescr), false);
            // A backup is written before removeAll so the deleted launchers can be restored; the
            // suggestion list is rebuilt right after so it no longer offers them.
            performBackup(true, false, null, true);
            ldb.removeAll();
            Toast.makeText(KeyDirector.this, "All launchers deleted", Toast.LENGTH_SHORT).show();
            buildACList();
            killKeyDirector(mKilltype);
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            actv.getText().clear();
            killKeyDirector(mKilltype);
          }
        }) // setNegativeButton
       .create();    
       break;
       
      case DIALOG_RESTORE:
        dialog = new AlertDialog.Builder(KeyDirector.this)
        .setTitle(getString(R.string.backupmergereplace)) 
        .setIcon(R.drawable.alert_dialog_icon)
        .setItems(R.array.backupmergereplace, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The rows shown come from backupmergereplace, but the choice is read from
            // bmrselections at the same index, so the two arrays must keep the same order. A
            // choice matching neither replace nor merge leaves replace false.
            String[] items = getResources().getStringArray(R.array.bmrselections);
            String selitem = items[which];
            
            actv.getText().clear();

            boolean replace = false;
            
            if (selitem.equals(getString(R.string.replace)))
              replace = true;
            
            if (selitem.equals(getString(R.string.merge)))
              replace = false;
            
            // The Restore activity does the work on mRestoreFile. Its result comes back as
            // RESTORE_ACTIVITY, which applies mKilltype.
            Intent k = new Intent(KeyDirector.this, Restore.class);
            k.putExtra(getString(R.string.RESTOREFILE), mRestoreFile);
            k.putExtra(getString(R.string.MERGEREPLACE), replace);
            startActivityForResult(k, RESTORE_ACTIVITY);
          } // public void
        }) // setItems
       .create();     
       break;
       
      case DIALOG_OPENING: 
        dialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.opening_title) + " " + getString(R.string.app_name) + " " + getString(R.string.version))
        .setIcon(R.drawable.alert_dialog_icon)
        .setMessage(getString(R.string.opening_msg))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        })
        .create();
        break;
        
      case DIALOG_PROG_WHEEL:
        // Indeterminate and cancelable; the message is fixed at first creation, as the note on
        // this method explains.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(mProgWheelMsg);
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        dialog = pDialog;
        break;

      case DIALOG_DELETE_KEY_LAUNCHER:
        dialog = new AlertDialog.Builder(KeyDirector.this)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle("Delete Launcher \"" + mLauncher + "\"?")
        .setMessage(mLauncherDescr)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            actv.getText().clear();
            
            FlurryAgent.onEvent("kd_dela");
            // The launcher removed is the one named in mLauncher when the dialog was shown.
            ldb.remove(mLauncher);
            sendToTranscript(getString(R.string.dela), getString(R.string.deladescr) + " '" + mLauncher + "'", true);
            removeDialog(DIALOG_DELETE_KEY_LAUNCHER);
	      }
        }) // setPositiveButton
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            actv.getText().clear();
            removeDialog(DIALOG_DELETE_KEY_LAUNCHER);
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            actv.getText().clear();
            removeDialog(DIALOG_DELETE_KEY_LAUNCHER);
          }
      })
     .create();
     break;
     
    case DIALOG_RENAME_KEY_LAUNCHER:
      // The inflated view is kept in a field so processRename can read the typed name and
      // onSaveInstanceState can save it.
      mRenameDialogView = LayoutInflater.from(KeyDirector.this).inflate(R.layout.rename_launcher, null);   
      
      dialog = new AlertDialog.Builder(KeyDirector.this)
      .setIcon(R.drawable.alert_dialog_icon)
      .setTitle("Rename Launcher \"" + mLauncher + "\"")
      .setMessage(mLauncherDescr)
      
      .setView(mRenameDialogView)
      
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          processRename(mRenameDialogView);  
        }
      }) // setPositiveButton
      
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
       public void onCancel(DialogInterface dialog) {
         actv.getText().clear();
         mLobj = null;
         mLauncher = null;
         mLauncherDescr = null;
         mRenameDialogView = null;
         removeDialog(DIALOG_RENAME_KEY_LAUNCHER);
       }
     })
     
     .setOnKeyListener(new DialogInterface.OnKeyListener() {
       // Enter or the centre key confirms like OK, and returning true keeps the dialog from
       // handling the key as well.
       public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
           switch (keyCode) {
           case KeyEvent.KEYCODE_DPAD_CENTER:
           case KeyEvent.KEYCODE_ENTER:
             processRename(mRenameDialogView);
             return(true);
           }
         }
         return(false);
       }
      })
     
     .create();   
     break;
     
    case DIALOG_CMD_NAME:
      // Kept in a field for the same reasons as the rename view: processName reads it, and
      // onSaveInstanceState saves its text.
      mNameDialogView = LayoutInflater.from(KeyDirector.this).inflate(R.layout.launcher_name, null);   
      
      dialog = new AlertDialog.Builder(KeyDirector.this)
      .setIcon(R.drawable.alert_dialog_icon)
      .setTitle(mDescr)
      
      .setView(mNameDialogView)
      
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          processName(mNameDialogView);
        }
      }) // setPositiveButton
      
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
       public void onCancel(DialogInterface dialog) {
         actv.getText().clear();
         mNameDialogView = null;
         mCmd = null;
         mDescr = null;
         removeDialog(DIALOG_CMD_NAME);
       }
     })
     
     .setOnKeyListener(new DialogInterface.OnKeyListener() {
       public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
           switch (keyCode) {
           case KeyEvent.KEYCODE_DPAD_CENTER:
           case KeyEvent.KEYCODE_ENTER:
             processName(mNameDialogView);
             return(true);
           }
         }
         return(false);
       }
      })
     
     .create();   
     break;
    }
    return dialog;
  }

  /**
   * Renames the launcher in mLauncher to the typed name. Every exit path resets mLobj, mLauncher,
   * mLauncherDescr and the view, and removes the dialog. It returns false when the name is
   * rejected or already taken, otherwise true, even if the update fails.
   */
  private boolean processRename(View v) {
    actv.getText().clear();
    EditText et = (EditText) v.findViewById(R.id.rename_edit);
	  
    String newname = et.getText().toString();
	  
    // validateLauncherName gets the old name as well and returns null to reject the new one.
    newname = LauncherObj.validateLauncherName(this, newname, mLauncher, true);
	  
    if (newname == null) {
      mLobj = null;
      mLauncher = null;
      mLauncherDescr = null;
      mRenameDialogView = null;
      removeDialog(DIALOG_RENAME_KEY_LAUNCHER);
      return false;
    }
	  
    // if the new name is already used by a launcher
    if (ldb.exists(newname)) {
      Toast.makeText(this, "Launcher name \"" + newname + "\" is already used. Please use a different name.", Toast.LENGTH_LONG).show();
      mLobj = null;
      mLauncher = null;
      mLauncherDescr = null;
      mRenameDialogView = null;
      removeDialog(DIALOG_RENAME_KEY_LAUNCHER);
      return false;
    }
    
    // The record is fetched again by its old name, renamed with setKeys and written with update
    // under the old name. Example: renaming "gm" to "mail" replaces the "gm" record and logs the
    // rnla row with " 'gm' to 'mail'".
    mLobj = ldb.get(mLauncher);
    mLobj.setKeys(newname);
    FlurryAgent.onEvent("kd_rnla");

    if (!ldb.update(mLauncher, mLobj)) {
      Toast.makeText(KeyDirector.this, "INTERNAL ERROR: Launcher Rename to \"" + newname + "\" Failed", Toast.LENGTH_LONG).show();
    }
    else 
    {
      String tranLabel = " '"+mLauncher+"' to '"+newname+"'";
      sendToTranscript(getString(R.string.rnla), getString(R.string.rnladescr)+tranLabel, true);
    }
    mLobj = null;
    mLauncher = null;
    mLauncherDescr = null;
    mRenameDialogView = null;
    removeDialog(DIALOG_RENAME_KEY_LAUNCHER);

    return true;
  }

  /**
   * Reads the typed name, rejects invalid ones, and reruns the pending command with that name. The
   * dialog is removed before the command runs, so the delete or rename dialog that follows is
   * built fresh.
   */
  private boolean processName(View v) {
    actv.getText().clear();

    EditText et = (EditText) v.findViewById(R.id.rename_edit);
 	  
    String newname = et.getText().toString();
	  
    // Pass a different old name so the new name is not rejected as unchanged
    newname = LauncherObj.validateLauncherName(this, newname, newname + "junk", true);
	  
    mNameDialogView = null;
    removeDialog(DIALOG_CMD_NAME);
    
    // invalid name, exit
    if (newname == null)
      return false;

    // Example: with mCmd holding the dela word and "gm" typed, "dela gm" is parsed and takes the
    // named-launcher branch. disableLauncherShutdown is true, and parseKeyCommands sets mKilltype
    // again from the mKilltype passed here.
    parseKeyCommands(mCmd+" "+newname, true, false, mKilltype, true);
    
    mCmd = null;
    
    return true;
  }
  
  /**
   * valCode goes into the EditKeys extras through populateIntentBundle; the edit comes back as an
   * EDITKEYSREQUEST result.
   */
  private void dialogEditKeys(int valCode) {
  
    if (mLobj == null)
      Toast.makeText(KeyDirector.this, "INTERNAL ERROR: Selected Launcher not found!", Toast.LENGTH_LONG).show();
    else {
      // Have to construct bundle with LauncherObj data here
      Intent i = new Intent(Intent.ACTION_EDIT).setClass(this, EditKeys.class);
  
      mLobj.populateIntentBundle(this, i, valCode);
  
      startActivityForResult(i, KLConstants.EDITKEYSREQUEST);
    }
  }
  
  /**
   * Removes the record named by obj's keys. The toast reads mLobj, which is the object the stale
   * dialog passes in, and mLobj is cleared afterwards.
   */
  private void deleteKeyLauncher(LauncherObj obj, boolean toast) {
    ldb.remove(obj.getKeys());
    if (toast)
      Toast.makeText(KeyDirector.this, "Launcher '" + mLobj.getKeys() + "' has been deleted.", Toast.LENGTH_LONG).show();
    mLobj = null;
  }  
  
  /**
   * Builds a transient UrlLauncher for s and returns only its expanded URL; nothing is stored.
   */
  private String buildExpandedIntentUri(String s) {
    UrlLauncher ul = new UrlLauncher("k", s, "t", "Continue");
    return ul.getExpandedUrl();        
  }
  
  private String launchBrowser(String addr) {
    Uri data = null;
    String newAddr = addr; 
    Intent i = new Intent();
    
    // With an address, the expanded URL is viewed. With none, the browser opens and the return
    // value is "(Home Page)".
    if ((addr != null) && (!addr.equals(""))) {
      newAddr = buildExpandedIntentUri(addr);
      data = Uri.parse(newAddr);
      i.setAction(Intent.ACTION_VIEW);
    }
    else
      i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);

    // Without an address data stays null, and the browser opens on its own start page.
    i.setData(data);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
    return (newAddr != null && !newAddr.equals("") ? newAddr : "(Home Page)");  
  }
  
  /**
   * Opens the expanded form of addr with a view intent, then applies the kill type. The returned
   * address is used as the transcript row name by its callers.
   */
  private String openBrowser(String addr, String killtype) {
    String newAddr = buildExpandedIntentUri(addr);
    Uri uri = Uri.parse(newAddr);
    Intent i = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(i);

    killKeyDirector(killtype);
    
    return newAddr;
  }
  

  /**
   * When suggestions are on (the default), the list holds "word - description" rows for the
   * builtins in array order, then the launcher entries, then the app entries, in capacity sized
   * for all three. The item-click handler in onCreate cuts the command at the first " - ". When
   * suggestions are off, an empty list is set, so nothing is offered.
   */
  private void buildACList() {
    if (prefs.getBoolean(getString(R.string.prefs_togac), true) == true) {
      String[] bi = getResources().getStringArray(R.array.builtin_cmds);
      String[] bidescr = getResources().getStringArray(R.array.builtin_cmds_descr);
    	    	  
      aclist = new ArrayList<String>(ac.size() + bi.length + ldb.size());
      
      for (int i = 0; i < bi.length; i++)
        aclist.add(bi[i] + " - " + bidescr[i]);     

      // insert all user launchers
      ldb.insertAll(aclist, false);
      // insert all application launchers
      ac.insertAll(aclist, false);
    }
    else
      aclist = new ArrayList<String>();

    ArrayAdapter<String> acadapt = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, aclist);
    actv.setAdapter(acadapt);
  }  

  /**
   * Handles every child activity started here. Each path runs inside a catch of Throwable that
   * reports the stack trace the same way parseKeyCommands does.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    try {
      // A cancel queues the echoed entry and expanded pair when both are non-empty (getResult
      // callers that pass "" queue nothing), clears the field, resets the app build total and
      // applies the pending kill type.
      if (resultCode == RESULT_CANCELED) {
        if (intent != null && intent.getExtras() != null) {
          Bundle extras = intent.getExtras();

          String entry = extras.getString(getString(R.string.cancel_entry));
          String expanded = extras.getString(getString(R.string.cancel_expanded));
          
          if ((entry.length() > 0) && (expanded.length() > 0))
            addToTranscriptQueue(entry, expanded);
        }
        if (actv != null) {
          actv.getText().clear();
        }
        
        mBuildAppTotal = 0;
        killKeyDirector(mKilltype);
      }
      else {
        // re-open ldb, it may have been closed while the other activity ran
        ldb = new LauncherDB(this);
      
        switch (requestCode) {
        // The record under the returned name is removed first, so both an add and an edit end as a
        // fresh add of the rebuilt launcher. An empty name shows a toast and stops.
        case KLConstants.EDITKEYSREQUEST:
          Bundle extras = intent.getExtras();
          String newname;
            
          if (extras.getString(getString(R.string.KEYS)) != null)
            newname = extras.getString(getString(R.string.KEYS));
          else
            newname = "";
            
          if (newname.equals("")) {
            Toast.makeText(this, "INTERNAL ERROR, CANCELED...", Toast.LENGTH_LONG).show();
            break;
          }
            
          // remove record associated with key
          ldb.remove(newname);
            
          // EKCODE selects the launcher kind to rebuild from the extras. An unknown code adds
          // nothing.
          int ekcode = extras.getInt(getString(R.string.EKCODE));
          // This killtype is the launcher's own stored kill type. The screen afterwards follows
          // mKilltype, applied after the switch.
          String killtype = extras.getString(getString(R.string.killtype));
          
          // Add to transcript when editing keys
          addToTranscriptQueue(getString(R.string.add), getString(R.string.adddescr) + " '" + newname + "'"); 
        
          switch (ekcode) {
          case KLConstants.APPREQUEST: // app launcher
          {
            String title = extras.getString(getString(R.string.APPNAME));
            String pkg = extras.getString(getString(R.string.APPPKG));
            String cls = extras.getString(getString(R.string.APPCLASS));
            addKeyLauncher(new AppLauncher(newname, title, pkg, cls, killtype), newname);
            break;
          }
          case KLConstants.BUILTINREQUEST: // builtin launcher
          {
            String bititle = extras.getString(getString(R.string.BUILTINTITLE));
            String bidescr = extras.getString(getString(R.string.BUILTINDESCR));
            addKeyLauncher(new BuiltinLauncher(newname, bititle, bidescr, killtype), newname);
            break;
          }
          case KLConstants.URLREQUEST: // url launcher
          {
            String url = extras.getString(getString(R.string.URL));
            addKeyLauncher(new UrlLauncher(newname, url, getString(R.string.notitle), killtype), newname);
            break;
          }
          case KLConstants.CONTACTREQUEST: // contact, phone or email launcher
            String contname = extras.getString(getString(R.string.CONTNAME));
            
            // if empty contact
            if (contname.equals("")) {
              Toast.makeText(this, "INTERNAL ERROR, NO CONTACT NAME...", Toast.LENGTH_LONG).show();
            }
            else {        
              String conttype = extras.getString(getString(R.string.CONTTYPE));
              String contdata = extras.getString(getString(R.string.CONTDATA));
            
              // Non-empty contact data holding '@' makes a mail launcher and any other non-empty
              // value a phone launcher; empty data makes a plain contact launcher.
              if (!contdata.equals("")) {
                // is a phone number
                if (contdata.indexOf('@') == -1)
                  addKeyLauncher(new PhoneContact(newname, contname, contdata, conttype, killtype), newname);
                else
                  addKeyLauncher(new MailContact(newname, contname, contdata, conttype, killtype), newname);
              }
              else
                addKeyLauncher(new ContactLauncher(newname, contname, killtype), newname);
            }
            break;
          case KLConstants.SMSREQUEST: // sms launcher
          {
            String contname2 = extras.getString(getString(R.string.CONTNAME));
            
            // if empty contact
            if (contname2.equals("")) {
              Toast.makeText(this, "INTERNAL ERROR, NO CONTACT NAME...", Toast.LENGTH_LONG).show();
            }
            else {        
              String conttype2 = extras.getString(getString(R.string.CONTTYPE));
              String contdata2 = extras.getString(getString(R.string.CONTDATA));
              String displayname = contname2;
            
              if (contdata2.equals("")) {
                Toast.makeText(this, "INTERNAL ERROR, NO PHONE", Toast.LENGTH_LONG).show();
              }
              else {
                addKeyLauncher(new SMSContact(newname, displayname, contdata2, conttype2, killtype), newname);
              }
            }                
            break;
          }
          } // switch ekcode
          
          killKeyDirector(mKilltype);
          break;
        // Calls coming from Bookmark, Built-in, App, URL activities
        case BOOKMARK_ACTIVITY:
          // A bookmark pick opens its URL and queues two rows, one for the bookmark builtin and
          // one pairing the URL with its expanded form.
          extras = intent.getExtras();
          String url = extras.getString(getString(R.string.BOOKMARKURL));
          String result = openBrowser(url, mKilltype);
          addToTranscriptQueue(getString(R.string.bookmark), getString(R.string.bookmarkdescr));
          addToTranscriptQueue(url, result);          
          break;
        case BUILTIN_MENU_ID: // Built-in Menu Selected Item
          extras = intent.getExtras();
          String title = extras.getString(getString(R.string.BUILTINTITLE));
          // Do not place "clear transcript" command in transcript
          if (!title.equals(getString(R.string.cltr)))
            addToTranscriptQueue(getString(R.string.builtin), getString(R.string.builtindescr));
          parseKeyCommands(title, false, true, mKilltype, false);
          break;
        case HISTORY_ACTIVITY:
          extras = intent.getExtras();
          String histurl = extras.getString(getString(R.string.HISTORYURL));
          result = openBrowser(histurl, mKilltype);
          addToTranscriptQueue(getString(R.string.hist), getString(R.string.histdescr));
          addToTranscriptQueue(histurl, result);
          break;
        case KEYLAUNCHER_ACTIVITY:
          extras = intent.getExtras();
          title = extras.getString(getString(R.string.KEYLAUNCHERNAME));
          addToTranscriptQueue(getString(R.string.keyl), getString(R.string.keyldescr));
          parseKeyCommands(title, false, true, mKilltype, false);
          break;
        case GRID_ACTIVITY:
          extras = intent.getExtras();
          title = extras.getString(getString(R.string.KEYLAUNCHERNAME));
          addToTranscriptQueue(getString(R.string.grid), getString(R.string.keyldescr));
          parseKeyCommands(title, false, true, mKilltype, false);
          break;
        case URL_ACTIVITY:
          extras = intent.getExtras();
          String cmdurl = extras.getString(getString(R.string.URL));
          addToTranscriptQueue(getString(R.string.url), getString(R.string.selecturlprompt));

          // URLBOOL tells whether the pick is a web address to open or a command line to parse.
          boolean cmdIsUrl = extras.getBoolean(getString(R.string.URLBOOL));
          
          if (cmdIsUrl) {
            Log.d("jbh","cmdIsUrl is true, cmdurl: " + cmdurl);
            result = openBrowser(cmdurl, mKilltype);
            addToTranscriptQueue(result, cmdurl);
          }
          else {
            parseKeyCommands(cmdurl, true, true, mKilltype, false);
          }
          break;
        case APP_ACTIVITY: // App Menu Selected Item
          extras = intent.getExtras();
          title = extras.getString(getString(R.string.APPNAME));
          String pkg = extras.getString(getString(R.string.APPPKG));
          String cls = extras.getString(getString(R.string.APPCLASS));
          addToTranscriptQueue(getString(R.string.app), getString(R.string.appdescr));
          buildAndLaunchApp(title, pkg, cls, true, mKilltype);    
          break; 
        case BUILD_APP_ACTIVITY:
          extras = intent.getExtras();
          // The build total is shown, and the welcome screen follows when "applist_built" is true
          // or has never been set.
          mBuildAppTotal = extras.getInt(getString(R.string.APPLIST_TOTAL));
          Toast.makeText(this, "Refreshed " + mBuildAppTotal + " applications", Toast.LENGTH_LONG).show();
          if (eulaprefs.getBoolean("applist_built", true)) {
            startActivity(new Intent(this, Welcome.class));
          }
          break;
        case MENU_RESTORE_BACKUP:
          extras = intent.getExtras();
          // Keeps the chosen backup file for DIALOG_RESTORE, which starts the restore once merge
          // or replace is picked.
          mRestoreFile = extras.getString(getString(R.string.BACKUPFILE));
          addToTranscriptQueue(getString(R.string.restor), getString(R.string.restordescr));
          showDialog(DIALOG_RESTORE);
          break;  
        case RESTORE_ACTIVITY:
          killKeyDirector(mKilltype);
          break;
        case MENU_ANCHOR_ACTIVITY:
          // Get result and store totals
          extras = intent.getExtras();
          mAnchorTotal = extras.getInt(getString(R.string.ANCHOR_TOTAL));
          mAnchorSearchTotal = extras.getInt(getString(R.string.ANCHOR_SEARCH_TOTAL));
          break;  
        case VOICE_RECOGNITION_REQUEST_CODE:
          // Use the first string the recognizer thought it heard
          ArrayList<String> matches = intent.getStringArrayListExtra(
                                          RecognizerIntent.EXTRA_RESULTS);
          
          // With no matches, the word "unrecognized" is parsed like any typed command.
          if (matches.size() < 1) {
            parseKeyCommands("unrecognized", true, true, null, false); // log=true, allowcallback, !disablelauncherkill
          }
          else {
            String output = matches.get(0).trim();
            if (output != null && !output.equals("")) {
              // The first letter is capitalized before the app lookup: "calculator" becomes
              // "Calculator". A separate short-lived AppDB is used and closed, so the field ac is
              // untouched. Without an app match the uncapitalized text is parsed as a command.
              char upperch = Character.toUpperCase(output.charAt(0));
              String capresult = Character.toString(upperch) + 
                    output.substring(1, output.length());
            
              // try to launch an app with the capitalized result
              AppDB ac = new AppDB(this, "KeyDirector: onActivityResult: Voice Recognition");
              AppLauncher al = ac.get(capresult);
              ac.cleanup("onActivityResult: Voice Recognition");
            
              if (al != null) {
                buildAndLaunchApp(capresult, al.getPkg(), al.getCls(), true, mKilltype);
              }
              else
                parseKeyCommands(output, true, true, null, false); // log=true, allowcallback, !disablelauncherkill
            }
          }

          break;
        case EMAIL_CHOOSER_ACTIVITY:
          // The returned intent is started as is.
          if (intent != null)   
            startActivity(intent);
          break;
        default:
          break;
        } // switch requestcode            
        // Closes the LauncherDB opened at the top of this branch; onResume opens another.
        ldb.cleanup("KeyDirector: onActivityResult:");
      }  // else    
    } catch (Throwable t) {
      StackDump sd = new StackDump(t);
      // if send debug pref is true, open the email stack trace intent
      if (prefs.getBoolean(getString(R.string.senddebugpref), true) == true) {
        Bundle b = new Bundle();
        b.putString(getString(R.string.STACKTRACE), sd.getStackTrace());
        Intent i = new Intent().setClass(this, EmailStackTrace.class);
        i.putExtras(b);
        startActivity(i);
      }
      else 
        Toast.makeText(KeyDirector.this, 
          "ERROR: KeyDirector found an internal error. Enable 'Send Debug Info' in MENU > Settings if you want to help Debug", 
          Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Rows queued here are written by logTranscriptQueueItems when onStart runs.
   */
  private void addToTranscriptQueue(String entry, String expanded) {
    TransEntryQ.add(entry);
    TransExpandedQ.add(expanded);  
  }

  /**
   * Writes the queued rows in order, each with its count raised, then empties both lists together
   * so no row is logged twice.
   */
  private void logTranscriptQueueItems() {
    for (int i = 0; i < TransEntryQ.size(); i++){
      sendToTranscript(TransEntryQ.get(i), TransExpandedQ.get(i), true);
    }
    TransEntryQ.clear();
    TransExpandedQ.clear();    
  }

  /**
   * Dials through a transient PhoneContact that is not stored. The row takes the formatted number
   * as its name and the looked-up description, or "Unknown" when the lookup gives nothing.
   */
  private void buildAndLaunchTelephoneNumber(String phNum, String killtype) {
    // build a PhoneContact object, and call launch...
    PhoneContact cp = new PhoneContact(getString(R.string.dummyapp), "", phNum, "", killtype);
    String descr = cp.phoneLookup(this, phNum);
    if (TextUtils.isEmpty(descr))
      descr = "Unknown";
      
    sendToTranscript(PhoneNumberUtils.formatNumber(phNum), descr, true);    
    cp.launch(this, ldb);
    killKeyDirector(killtype);
  }
  
  /**
   * The transient app launcher gets "Continue", so launchKeyLauncher's own kill step keeps the
   * screen; the caller's kill type is applied afterwards. qtrans true queues the row instead of
   * logging it.
   */
  private void buildAndLaunchApp(String title, String pkg, String cls, boolean qtrans, String killtype) {
    AppLauncher al = new AppLauncher(getString(R.string.dummyapp), 
        title, pkg, cls, "Continue");
    launchKeyLauncher(al, title, al.getExpandedDescr(), "", qtrans, false);         
    killKeyDirector(killtype);
  }
  
  /**
   * Launches a stored or transient launcher after validity checks. Stale codes open the matching
   * stale dialog, whose id equals the code.
   */
  private void launchKeyLauncher(LauncherObj lobj, String title, String descr, 
      String args, boolean qtrans, boolean disableLauncherShutdown) {
   
    // Applies SMS message rules, checks that the launcher is valid, logs or queues the row,
    // launches and applies the launcher's kill type. Invalid launchers open the stale dialogs. Any
    // Throwable is reported like in parseKeyCommands.
    try {      
      // if smscontact, set msg, set descr to new msg, and update original
      if (lobj.getClass() == SMSContact.class) {
        SMSContact sc = (SMSContact) lobj;

        // When the field text starts with the launcher's keys, the launcher was typed, so the args
        // become its new message, with '|' replaced, and are stored with update. Example: "sm
        // Hello" stores "Hello". Runs from a list or the transcript resend the stored message, and
        // an empty one is refused.
        if (actv.getText().toString().startsWith(sc.getKeys())) {
          if (args.equals("")) {
            Toast.makeText(this, "ERROR: no message: use command line to enter SMS msg e.g. `"+ 
              lobj.getKeys() + " Hello!`", Toast.LENGTH_LONG).show();
            if (actv != null)
              actv.getText().clear();
            return;
          }
          // put args in, and globally update
          sc.setMsg(replaceSeparators(args));

          ldb.update(lobj.getKeys(), lobj);
        }
        else {
          // if sc msg is empty
          if (sc.getMsg().equals("")) {
            Toast.makeText(this, "ERROR: no message: use command line to enter SMS msg e.g. `"+ 
                lobj.getKeys() + " Hello!`", Toast.LENGTH_LONG).show();
            if (actv != null)
              actv.getText().clear();
            return;          
          }     
          Toast.makeText(this,"Resend of previous msg...Use command line to enter a new SMS message...", Toast.LENGTH_LONG).show();
        }

        descr = sc.getExpandedDescr();
      }

      // if launcher is valid
      int valCode = lobj.isValid(this);
      if (valCode == KLConstants.VALID_OK) {
        if (qtrans)
          addToTranscriptQueue(title, descr);
        else       
          sendToTranscript(title, descr, true);
        lobj.launch(this, ldb);       
        // disableLauncherShutdown overrides the launcher's kill type with "Continue".
        killKeyDirector(disableLauncherShutdown ? "Continue" : lobj.getKillType());
      }
      else {
        // if launcher is invalid, set mLobj for dialog callbacks
        mLobj = lobj;
        // Invalid cases handled here
        switch (valCode) {
        case KLConstants.STALE_CONTACT: // stale contact
          showDialog(STALE_CONTACT_DIALOG_ID);
          break;
        case KLConstants.STALE_PHONE: // stale phone
          showDialog(STALE_PHONE_DIALOG_ID);
          break;
        case KLConstants.STALE_EMAIL: // stale email
          showDialog(STALE_EMAIL_DIALOG_ID);
          break;
        case KLConstants.STALE_BUILTIN: // stale builtin
          showDialog(STALE_BUILTIN_DIALOG_ID);
          break;
        case KLConstants.STALE_APP: // stale app
          // is it the marker for minimal app cache
          if (lobj.getKeys().equals(getString(R.string.dummyapp))) {
            Toast.makeText(this, "App '" + title + "' no longer installed...refreshing App list...", Toast.LENGTH_LONG).show();
            refreshApps();
          }
          else
            showDialog(STALE_APP_DIALOG_ID);
        }
      }
    } catch (Throwable t) {
      StackDump sd = new StackDump(t);
      boolean sdp = prefs.getBoolean(getString(R.string.senddebugpref), true);
      // if send debug pref is true, open the email stack trace intent
      if (sdp == true) {
        Bundle b = new Bundle();
        b.putString(getString(R.string.STACKTRACE), sd.getStackTrace());
        Intent i = new Intent().setClass(this, EmailStackTrace.class);
        i.putExtras(b);
        startActivity(i);
      }
      else 
        Toast.makeText(KeyDirector.this, 
          "ERROR: KeyDirector found an internal error. Enable 'Send Debug Info' in MENU > Settings if you want to help Debug", 
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Logs the refapp row, then rebuilds the app list in BuildAppList, whose count returns in the
   * BUILD_APP_ACTIVITY result.
   */
  private void refreshApps() {
    sendToTranscript(getString(R.string.refapp), getString(R.string.refappdescr), true);
    getResult(BuildAppList.class, BUILD_APP_ACTIVITY, "", "");
  }
  
  /**
   * ldb.add reports success; failure only shows a toast and leaves no record.
   */
  private void addKeyLauncher(LauncherObj lobj, String keys) {
    if (ldb.add(lobj, false)) {
      Toast.makeText(this, "Added launcher \"" + keys + "\"", Toast.LENGTH_SHORT).show();
    }
    else
      Toast.makeText(this, "INTERNAL ERROR adding Launcher \"" + keys + "\"", Toast.LENGTH_LONG).show();
  }
  
  @Override  
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return true;	  
  }
  
  @Override  
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);	
	    
    // The third argument of each add is the display order, 1 to 6.
    menu.add(0, ADD_MENU_ID, 1, getString(R.string.menu_add_launcher)).setIcon(android.R.drawable.ic_menu_add);
    menu.add(0, LIST_MENU_ID, 2, getString(R.string.menu_view_launchers)).setIcon(android.R.drawable.ic_menu_view);
    menu.add(0, APP_MENU_ID, 3, getString(R.string.menu_view_apps)).setIcon(android.R.drawable.ic_menu_view);
    menu.add(0, BUILTIN_MENU_ID, 4, getString(R.string.menu_view_builtins)).setIcon(android.R.drawable.ic_menu_view);
    menu.add(0, SETTINGS_MENU_ID, 5, getString(R.string.menu_view_settings)).setIcon(android.R.drawable.ic_menu_preferences);
    menu.add(0, HELP_MENU_ID, 6, getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help);
    
    return true;
  }

  /**
   * Mirrors the matching builtins: add, grid, app and builtin pick through getResult, while
   * settings and help start without a result. Unknown ids go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
    case ADD_MENU_ID:
      FlurryAgent.onEvent("kd_menu_add");
      getResult(EditKeys.class, KLConstants.EDITKEYSREQUEST, getString(R.string.add), getString(R.string.adddescr));
      break;
    case LIST_MENU_ID: // View Launchers Menu Selected Item
      FlurryAgent.onEvent("kd_menu_view_launchers");
      // Show the launcher grid if launchers exist
      if (ldb.size() > 0) {
        getResult(GridLauncherInfo.class, GRID_ACTIVITY,
            getString(R.string.grid), getString(R.string.keyldescr));
      }
      else {
        actv.getText().clear();
        Toast.makeText(KeyDirector.this, getString(R.string.nolaunchersprompt), Toast.LENGTH_LONG).show();
        parseKeyCommands(getString(R.string.add), true, true, mKilltype, false);
      }
     
      break;
    case APP_MENU_ID: // App Menu Selected Item
      FlurryAgent.onEvent("kd_menu_view_apps");
      getResult(AppInfoIcons.class, APP_ACTIVITY, getString(R.string.app), getString(R.string.appdescr));
      break;
    case BUILTIN_MENU_ID: // Built-in Menu Selected Item
      FlurryAgent.onEvent("kd_menu_view_builtins");
      getResult(BuiltinInfo.class, BUILTIN_MENU_ID, 
          getString(R.string.builtin), getString(R.string.builtindescr));
      break;
    case SETTINGS_MENU_ID:
      FlurryAgent.onEvent("kd_view_settings");
      startActivity(new Intent(this, Settings.class));
      break;  
    case HELP_MENU_ID:
      FlurryAgent.onEvent("kd_menu_help");
      startActivity(new Intent(this, Help.class));
      break;
    default:
      result = super.onOptionsItemSelected(item);
      
      break;
    }
    
    return result;
  }
  
  /**
   * getAll may give null; onStart then puts an empty list in its place.
   */
  private void restoreTranscriptFromDB() {
    // Restore previous stored transcript history
    TranscriptDB tdb = new TranscriptDB(KeyDirector.this);       
    mItems = tdb.getAll(this);
    tdb.cleanup("KeyDirector: restoreTranscriptFromDB:");
  }
    
  /**
   * Rewrites the whole stored transcript from mItems on each onPause: every stored row is removed,
   * then all current rows are added inside one transaction.
   */
  private void saveTranscriptToDB() {
    Map<String, String> obj;
    
    // Replace stored transcript with the current one
    TranscriptDB tdb = new TranscriptDB(KeyDirector.this);       
    tdb.removeAll();
    tdb.beginTransaction();
    for (int i=0; i < mItems.size(); i++) {
      obj = mItems.get(i);
      tdb.add(this, obj);
    }
    tdb.endTransaction();
    tdb.cleanup("KeyDirector: saveTranscriptToDB");
  }  
  
  /**
   * True, with a toast, when args contains '|', which would split a backup line at the wrong
   * place.
   */
  private boolean checkTranscriptForIllegalSeparators(Context c, String args, String full) {
    if (args.indexOf('|') != -1) {
      Toast.makeText(c, "ERROR: Transcript line contains illegal separator '|', Line: '" + 
          full + "'', will not be backed up.", Toast.LENGTH_LONG).show();
      return true;
    }	  
    return false;
  }
  
  /**
   * Formats each row as a backup line. The text form is
   * TRANSCRIPT|"entry"|"expanded"|count|name|time, and restoreTranscriptFromBackup reads the name
   * from field 4, the expanded text from field 2 and the count from field 3. A text row with '|'
   * in its fields is reported and skipped, leaving its array slot null; the JSON form has no such
   * check.
   */
  private String[] transcriptToLines(boolean json) {
    Map<String, String> obj;
    String line;
    String[] lines = new String[mItems.size()];
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    String tickerText = getString(R.string.bak_errmsg);
    // One notification object serves every discarded row, so notifyUser's running number counts
    // them.
    Notification notif = new Notification(android.R.drawable.stat_sys_warning, tickerText, System.currentTimeMillis());
    
    for (int i=0; i < mItems.size(); i++) {
      obj = mItems.get(i);
      
      if (!json) {
        line = "TRANSCRIPT|\"" + obj.get(getString(R.string.ENTRY)) + "\"|\""
            + obj.get(getString(R.string.EXPANDED)) + "\"|"
            + obj.get(getString(R.string.COUNT)) + "|"
            + obj.get(getString(R.string.NAME)) + "|"
            + obj.get(getString(R.string.TIME)) + "\n";
        
        if (checkTranscriptForIllegalSeparators(this, obj.get(getString(R.string.ENTRY))+obj.get(getString(R.string.EXPANDED))+obj.get(getString(R.string.NAME)), line)) { 
          String smsg = "on 'bak' of Transcript... ";
          String lmsg = "Transcript line discarded:'" + line + "'";
          notifyUser(nm, notif, smsg, lmsg);
          continue;
        }
      }
      else
        line = TranscriptDB.transcriptToJSON(
                   obj.get(getString(R.string.ENTRY)),
                   obj.get(getString(R.string.EXPANDED)),
                   obj.get(getString(R.string.COUNT)),
                   obj.get(getString(R.string.NAME)),
                   obj.get(getString(R.string.TIME)));
      
      lines[i] = line;
    }
    
    return lines;
  }
  
  /**
   * Ends the analytics session begun in onStart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    
    FlurryAgent.onEndSession(this);
  }
  
  /**
   * Closes both database handles opened in onResume and saves the transcript, so rows changed
   * while the screen was shown survive a restart.
   */
  @Override
  protected void onPause() {
    super.onPause();
    
    ldb.cleanup("KeyDirector: onPause:");
    ac.cleanup("KeyDirector: onPause");          

    if (mItems != null)
      saveTranscriptToDB();
  }
  
  /**
   * Starts the analytics session, reloads the transcript from the database into a new mItems list
   * and a new adapter on it, then logs queued rows and sorts.
   */
  @Override
  protected void onStart() {
    super.onStart();

    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    FlurryAgent.onEvent("kd_oncreate");
      
    // Restore the stored transcript
    restoreTranscriptFromDB();
    if (mItems == null) {
      mItems = new ArrayList<Map<String, String>>();
    }
    mAdapter = new I2Adapter(this);
    setListAdapter(mAdapter);

    // Queued rows are written only now that the adapter exists; the sort that follows orders the
    // reloaded and queued rows together.
    logTranscriptQueueItems();

    // Sort the restored transcript
    sortTranscript();
  }  

  /**
   * Opens a new LauncherDB, makes sure the app cache exists, takes the list view for keyboard
   * handling and rebuilds the suggestions from the current databases.
   */
  @Override
  protected void onResume() {
    super.onResume();
    
    ldb = new LauncherDB(this);
    manageAppCache();
 
    lv =  this.getListView();
    
    // Rebuild the AutoComplete list
    buildACList();
    
    actv.requestFocus();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    ac.cleanup("KeyDirector.onDestroy");
  }  
  
  /**
   * An empty app cache starts a full BuildAppList run. Otherwise, when app icons are on and the
   * shared image hash is still empty, BuildImageHashService is started to fill it.
   */
  private void manageAppCache() {
    ac = new AppDB(this, "KeyDirector: manageAppCache (from onResume)");
    boolean appicons = prefs.getBoolean(getString(R.string.prefs_app_icons_display), false);
    
    if (ac.size() <= 0) {
      getResult(BuildAppList.class, BUILD_APP_ACTIVITY, "", "");
    }
    else 
      if (appicons && AppDB.imageHash.isEmpty()) {
        startService(new Intent(this, BuildImageHashService.class));
    }
  } 
  
  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View v,
                                  ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
	        
    menu.setHeaderTitle(getString(R.string.transcript_contextmenu));
    menu.add(0, DELETE_TRANS_ID, 0, R.string.deletetranscriptitem);
  }

  /**
   * info.position is the long-pressed row. Removing it changes mItems in memory only; the database
   * loses the row at the next onPause save.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    
    switch (item.getItemId()) {
    case DELETE_TRANS_ID:
      if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
        mAdapter.remove(mAdapter.getItem(info.position));
        Toast.makeText(KeyDirector.this, "Transcript item deleted...", Toast.LENGTH_LONG).show();
      }
      break;
    
    default:
      break;
    }
    
    return super.onContextItemSelected(item);
  }

  /**
   * Stores the new sort order and logs it; choosing the current order only clears the field and
   * shows a toast. The kill type applies either way. The re-sort itself happens inside
   * sendToTranscript.
   */
  private void srtTranscript(String type, String descr, String killtype) {
    String curval = prefs.getString(
                    getString(R.string.prefs_transcript_sorting), 
                    getString(R.string.entries_default_list_preference));
    
    if (curval.equals(type)) {
      actv.getText().clear();
      Toast.makeText(KeyDirector.this, "Already set, no change needed", Toast.LENGTH_LONG).show();
    }
    else {
      prefs.edit().putString(getString(R.string.prefs_transcript_sorting), type).commit();
      sendToTranscript(type, descr, true);  
    }
    killKeyDirector(killtype);
  }
  
  /**
   * Returns false when the token count matches. Example: an APP line with 5 fields against the
   * expected 6 posts a notification and returns true, and the caller skips the line.
   */
  private boolean isTokenErr(NotificationManager nm, Notification notif, String bakfile, 
      String line, int cnt, int expectedCnt) {
    if (cnt == expectedCnt)
      return false;
		
    String smsg = "on 'restor' of '" + bakfile + "', ";
    String lmsg = "Last line discarded:'" + line + "'";
    notifyUser(nm, notif, smsg, lmsg);		
    
    return true;
  }
  
  /**
   * Notification id 1 is reused, so each error updates one notification while its number goes up
   * by one. The vibrate pattern is off and on durations in milliseconds, and tapping it opens
   * Help.
   */
  private void notifyUser(NotificationManager nm, Notification notif,
    String smsg, String lmsg) {
    Log.e("jbh",smsg+lmsg);
    PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, Help.class), 0);
    notif.setLatestEventInfo(this, "KeyDirector ERROR " + smsg, lmsg, pi);
    notif.vibrate = new long[] {100, 250, 100, 500};
    notif.number++;
    nm.notify(1, notif);
  }
  
  /**
   * Rebuilds launchers from backup lines, all with the "Continue" kill type. It returns how many
   * records were handed to ldb.restore, including one whose restore failed and stopped the loop. A
   * closed LauncherDB ends the run early with the count so far.
   */
  private int restoreLaunchersFromBackup(String bakfile, ArrayList<String> lines, boolean replace, boolean runasync) {
    LauncherObj lo;
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    String tickerText = getString(R.string.restore_errmsg);
    Notification notif = new Notification(android.R.drawable.stat_sys_warning, tickerText, System.currentTimeMillis());
    int cnt = 0;
    
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      
      // String.split drops trailing empty fields, so a record whose last field is empty has too
      // few tokens and is rejected by isTokenErr.
      String[] tokens = line.split("\\|");
      
      // Lines with another first field are skipped silently unless they start with the launcher
      // tag text; a line starting with the tag but with a different first field is reported.
      if (!tokens[0].equals(getString(R.string.launcher))) {
        if (line.startsWith(getString(R.string.launcher))) {
          notifyUser(nm, notif, "Bad first token, line discarded", line);
        }
        continue;
      }
      
      lo = null;
      
      // APP Record
      if (tokens[2].equals("APP")) {
        // APP record: tag|keys|APP|title|package|class, 6 fields.
        if (isTokenErr(nm, notif, bakfile, line, tokens.length, 6))
          continue;
					
        lo =  new AppLauncher(tokens[1], tokens[3], tokens[4], tokens[5], 
            "Continue");    
      }
      else
      // BUILTIN Record
      if (tokens[2].equals("BUILTIN")) {
        if (isTokenErr(nm, notif, bakfile, line, tokens.length, 5))
          continue;
					
        // BUILTIN record: tag|keys|BUILTIN|title|description, 5 fields.
        lo = new BuiltinLauncher(tokens[1], tokens[3], tokens[4], 
            "Continue");
      }
      else
      // URL Record
      if (tokens[2].equals("URL")) {
        if (isTokenErr(nm, notif, bakfile, line, tokens.length, 6))
          continue;
					
        // URL record: tag|keys|URL|url|field|title, 6 fields; the fifth field is not read.
        lo = new UrlLauncher(tokens[1], tokens[3], tokens[5],
            "Continue");      
      }
      else
      if (tokens[2].equals("CONTACT")) {
        // CONTACT records use 4 fields for a plain contact, or name the kind in field 4: PHONE and
        // EMAIL take name, data and type in 7 fields, SMS adds the message as an eighth. An
        // unknown kind leaves lo null and is reported below.
        if (tokens.length <= 4) {
          if (isTokenErr(nm, notif, bakfile, line, tokens.length, 4))
            continue;
					
          lo = new ContactLauncher(tokens[1], tokens[3], "Continue");
        }
        else
        // PHONE Record
        if (tokens[4].equals("PHONE")) {
          if (isTokenErr(nm, notif, bakfile, line, tokens.length, 7))
            continue;

	      lo = new PhoneContact(tokens[1], tokens[3], tokens[5], tokens[6], 
              "Continue");      
	    }
	    else
        // EMAIL Record
        if (tokens[4].equals("EMAIL")) {
          if (isTokenErr(nm, notif, bakfile, line, tokens.length, 7))
            continue;

          lo = new MailContact(tokens[1], tokens[3], tokens[5], tokens[6],
              "Continue");      
        }
        else 
        // SMS Record	 	 
        if (tokens[4].equals("SMS")) {
          if (isTokenErr(nm, notif, bakfile, line, tokens.length, 8))
            continue;
          
          lo = new SMSContact(tokens[1], tokens[3], tokens[5], tokens[6],
              "Continue");       
          SMSContact sc = (SMSContact) lo;
          sc.setMsg(tokens[7]);
        } // SMS
      } // Contact Type 
      
      // The database is checked on each line, so a restore whose store was closed partway stops
      // and asks for a new run.
      if (!ldb.isOpen()) {
        notifyUser(nm, notif, "'restor' interrupted & failed...", 
          "Please restart 'restor' of " + bakfile);
        return cnt;
      }
	  
      if (lo != null) {
        cnt++;

        String lmsg; 
        // A non-null result from restore is an error message; it is reported and the remaining
        // lines are not processed.
        if ((lmsg = ldb.restore(replace, lo)) != null) {
	      String smsg = "During 'restor' database update ";
	      notifyUser(nm, notif, smsg, lmsg);
          break;
        }
      } // lo != null
      else {
        String smsg = "Launcher record invalid or unrecognized.";
        String lmsg = "Line: '" + line +"'";
        notifyUser(nm, notif, smsg, lmsg);
      }
    } // Scan lines for all launchers
        
    // Only the synchronous path rebuilds the suggestions here, because the asynchronous run
    // happens off the UI thread and RestoreBackupTask rebuilds them in onPostExecute.
    if (!runasync)
      buildACList();
    
    return cnt;
  }
  
  /**
   * Double quotes become spaces before the trim, so "\"gm\"" gives "gm", while a quote inside the
   * text stays as a space.
   */
  private String stripDoubleQuotes(String str) {
    String newstr = str.replace('"', ' ');
    return newstr.trim();
  }
  
  /**
   * Adds one restored row, replacing any row with the same name. Its time is the time of the
   * restore, not the time stored in the backup.
   */
  private void restoreToTranscriptFromBackup(String name, String exp_result, int count) {
    if (name.equals(""))
      return;
           
    String stripname = stripDoubleQuotes(name);
    String stripexp = stripDoubleQuotes(exp_result);
        
    // Get entry for input name, removing any duplicate
    String entry = buildTranscriptEntry(stripname, count, true);
        
    // Create a transcript hash, and populate
    Map<String, String> hobj = new HashMap<String, String>(); 
    hobj.put(getString(R.string.ENTRY), entry);
    hobj.put(getString(R.string.EXPANDED), stripexp);
    // COUNT is taken from the entry text: "1" unless the name starts with a "(n)" prefix, as in
    // "(3)gm", which gives "3".
    hobj.put(getString(R.string.COUNT), parseCountFromTranscriptEntry(entry));
    hobj.put(getString(R.string.NAME), stripname);
    
    Date d = new Date();
    hobj.put(getString(R.string.TIME), Long.toString(d.getTime()));
    
    mAdapter.add(hobj);
  }
  
  /**
   * Restores rows from the TRANSCRIPT lines and skips all other lines, then trims and sorts once
   * at the end. A count field that is not a number throws NumberFormatException.
   */
  private int restoreTranscriptFromBackup(ArrayList<String> lines, boolean replace) {
    int cnt=0;
            
    for (int i=0; i < lines.size(); i++) {
      String[] tokens = lines.get(i).split("\\|");
      
      if (tokens[0].equals(getString(R.string.transcript))) {
        restoreToTranscriptFromBackup(tokens[4], tokens[2], Integer.parseInt(tokens[3]));
        cnt++;
      }
    }
    
    checkTranscriptLimit();
    sortTranscript(); 
    
    return cnt;
  }
  
  /**
   * List adapter that draws each row with the entry, the expanded text and, only for frequency
   * sorting, the count. It shares mItems as its backing list.
   */
  class I2Adapter extends ArrayAdapter<Map<String, String>> {
    Activity context;
            
    I2Adapter(Activity context) {
      super(context, R.layout.simple_list_item3, mItems);
      this.context = context;
    }
        
    @Override
    public View getView(int position, View convertView,
                                  ViewGroup parent) {
      LayoutInflater inflater = context.getLayoutInflater();
      View row = convertView;
      ViewWrapper3 wrapper = null;
      
      // A recycled row keeps its ViewWrapper3 in its tag, so the child views are looked up only
      // when a row is first inflated.
      if (row == null) {
        row = inflater.inflate(R.layout.simple_list_item3, null);
        wrapper = new ViewWrapper3(row);
        row.setTag(wrapper);
      }
      else {
        wrapper = (ViewWrapper3)row.getTag();
      }
            
      wrapper.getEntry().setText(getRowObject(position).get(getString(R.string.ENTRY)));
      wrapper.getExpanded().setText(getRowObject(position).get(getString(R.string.EXPANDED)));
      // show count only when transcript is sorted by frequency
      
      String sstyle = prefs.getString(
          getString(R.string.prefs_transcript_sorting), 
          getString(R.string.entries_default_list_preference));
          
      if (sstyle.equals(getString(R.string.entries_srtfd)) ||
          sstyle.equals(getString(R.string.entries_srtfa))) 
        wrapper.getCount().setText(getRowObject(position).get(getString(R.string.COUNT)));
      else
        wrapper.getCount().setText("");
      
      return row;
    }
  }  

  /**
   * Orders rows by increasing count, so the row with the highest count ends at the last position.
   */
  class FrequencySortMost implements Comparator<Map<String,String>> { 
    public int compare(Map<String,String> o1, Map<String,String> o2) { 
    // Compare the objects
    	int cnt1 = Integer.parseInt(o1.get(getText(R.string.COUNT)));
    	int cnt2 = Integer.parseInt(o2.get(getText(R.string.COUNT)));
    	return (cnt1 == cnt2 ? 0 : (cnt1 < cnt2 ? -1 : 1));
    }
  }  
  
  /**
   * Orders rows by decreasing count, so the highest count comes first.
   */
  class FrequencySortLeast implements Comparator<Map<String,String>> { 
    public int compare(Map<String,String> o1, Map<String,String> o2) { 
   // Compare the objects
     	int cnt1 = Integer.parseInt(o1.get(getText(R.string.COUNT)));
     	int cnt2 = Integer.parseInt(o2.get(getText(R.string.COUNT)));
     	return (cnt1 == cnt2 ? 0 : (cnt1 < cnt2 ? 1 : -1));
    }
  }  
  
  /**
   * Orders rows by increasing time, so the newest row ends at the last position.
   */
  class HistorySortRecent implements Comparator<Map<String,String>> {
    public int compare(Map<String,String> o1, Map<String,String> o2) { 
        // Compare the objects
          long o1ms = Long.parseLong(o1.get(getText(R.string.TIME)));
          long o2ms = Long.parseLong(o2.get(getText(R.string.TIME)));
          Date d1 = new Date(o1ms);
          Date d2 = new Date(o2ms);
          return (d1.equals(d2) ? 0 : (d1.before(d2) ? -1 : 1));
     }
  }  
  
  /**
   * Orders rows by decreasing time, so the newest row comes first.
   */
  class HistorySortOldest implements Comparator<Map<String,String>> { 
    public int compare(Map<String,String> o1, Map<String,String> o2) { 
        // Compare the objects
          long o1ms = Long.parseLong(o1.get(getText(R.string.TIME)));
          long o2ms = Long.parseLong(o2.get(getText(R.string.TIME)));
          Date d1 = new Date(o1ms);
          Date d2 = new Date(o2ms);
          return (d1.equals(d2) ? 0 : (d1.before(d2) ? 1 : -1));
     }
  }  
 
  /**
   * null, "" and "Continue" keep the screen. "Close" finishes with RESULT_CANCELED and no backup.
   * "Exit" goes through performExit with an exit row and no backup. Any other value does nothing.
   */
  private void killKeyDirector(String killtype) {
    // if killtype is null, empty or "Continue"
    if ((killtype == null)||(killtype.equals(""))|| (killtype.equals("Continue"))) {
      return;
    }
    else
      if (killtype.equals("Close")) {
        FlurryAgent.onEvent("kd_total_close");
        this.setResult(RESULT_CANCELED, null);
        this.finish();
      }
      else
        if (killtype.equals("Exit")) {
          FlurryAgent.onEvent("kd_total_kill");
          performExit(true, true);
        }
  }
    
  /**
   * Writes the in-memory transcript as a backup, in JSON when json is true, and returns whether
   * the write worked. On success it can log a bak row and show a toast. The kill type is applied
   * on both paths, after the backup file is written.
   */
  private boolean performBackup(boolean logit, boolean toast, String killtype, boolean json) {
    Backup bak = new Backup(KeyDirector.this);
    boolean result = false;
    
    // if backup was successful, log to transcript
    if (bak.writeBackupFile(this, transcriptToLines(json), true, json)) {
      if (logit)
        sendToTranscript(getString(R.string.bak), getString(R.string.bakdescr), true);
    
      result = true;
      if (toast)
        Toast.makeText(this, getString(R.string.backupsaved), Toast.LENGTH_LONG).show();
      // this is after transcript is saved
      killKeyDirector(killtype);
    }
    else {
      Toast.makeText(this, "Backup failed...please check SDCard", Toast.LENGTH_LONG).show();
      actv.getText().clear();
      killKeyDirector(killtype);
    }
    
    return result;
  }
  
  /**
   * Fire an intent to start the voice recognition activity.
   */
  private void startVoiceRecognitionActivity() {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                      RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                      "Speech Recognizer");
      // The recognizer's matches return as VOICE_RECOGNITION_REQUEST_CODE in onActivityResult.
      startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
  }
  
  /**
   * Blank args do nothing. Otherwise '|' becomes '_', the row is logged when asked, and a web
   * search intent goes through a chooser so the user picks the search app.
   */
  private void performSearch(boolean logit, String args) {
	if (TextUtils.isEmpty(args.trim()))
	  return;
	
	FlurryAgent.onEvent("kd_total_search");
    String bfargs = replaceSeparators(args);
    
    if (logit)
      sendToTranscript(getString(R.string.srch), bfargs, true);

    // fire web search intent, letting the user choose the search tool
    Intent i = new Intent();
    i.putExtra(SearchManager.QUERY, bfargs);
    i.setAction(Intent.ACTION_WEB_SEARCH);
    startActivity(Intent.createChooser(i, "Select Search Tool: "));
  }
  
  /**
   * The true argument asks for global search instead of this app's own search; returning true
   * marks the request as handled.
   */
  @Override
  public boolean onSearchRequested() {
    startSearch(null, false, null, true);
    return true;
  }
  
  /**
   * Backs up first when appname is this app's name, then opens the system uninstall screen for the
   * package: URI.
   */
  private void uninstallPackage(String pkg, String appname) {
    if (appname.equalsIgnoreCase(getString(R.string.app_name))) { 
      backupKeyDirector();
    }
    
    // This uri is the application you want to uninstall
    Uri packageUri = Uri.parse("package:" + pkg);
    Intent i = new Intent(Intent.ACTION_DELETE, packageUri);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
  }
  
  /**
   * Sends the AppDB dump as the body of a plain-text message through an email client chooser, then
   * clears the field.
   */
  protected void dumpDebugInfo() { 
    String body = "KeyDirector Applications List (Launcher Records for Apps):\n";
    body = body.concat(ac.dumpApps());
    
    Toast.makeText(this, "Starting Email Chooser...", Toast.LENGTH_LONG).show();
    
    Intent i = new Intent();
    i.setAction(Intent.ACTION_SEND);
    i.setType("plain/text");
    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"debug@mail.example"});
    i.putExtra(Intent.EXTRA_SUBJECT, "'sysdump' of " + getString(R.string.app_name) + " Debug Data...");
    i.putExtra(Intent.EXTRA_TEXT   , body);
    startActivity(Intent.createChooser(i, "Choose Email Client:"));
    
    actv.getText().clear();
  }  
  
  /**
   * Backs up the rows stored in TranscriptDB, not mItems, so rows added since the last onPause
   * save are not included.
   */
  private void backupKeyDirector() {
    TranscriptDB tdb = new TranscriptDB(this);       

    String[] lines = tdb.toLines(this, true);
 
    tdb.cleanup("AppInfoIcons: unInstallPackage:");
  
    Backup bak = new Backup(this);
    // Run backup here
    if (bak.writeBackupFile(this, lines, true, true))
      Toast.makeText(this, getString(R.string.backupsavedshort), Toast.LENGTH_LONG).show();
    else
      Toast.makeText(this, "Backup failed...please check SD card", Toast.LENGTH_LONG).show();
    
  }  

  /**
   * Restores launchers off the UI thread with a progress dialog, then finishes on the UI thread by
   * rebuilding the suggestions and restoring the transcript rows from the same lines. It reads
   * mBakfile, mLines and mReplace, which have to be set before execute.
   */
  class RestoreBackupTask extends AsyncTask<Void, Void, String> {
    protected String doInBackground(Void... unused) {
      int launcnt = restoreLaunchersFromBackup(mBakfile, mLines, mReplace, true);
      String msg = "Restored '" + mBakfile + "' containing " + launcnt + " Launchers";
      return msg;
    }
    
    protected void onProgressUpdate(Void unused) {
    }
    
    protected void onPreExecute() {
      mProgWheelMsg = "Please wait while Restoring Backup...";
      showDialog(DIALOG_PROG_WHEEL);
    }
    
    protected void onPostExecute(String result) {
      if (pDialog != null)
        pDialog.dismiss();
      // Clear the AC input field
      if (actv != null)
        actv.getText().clear();
      
      // A database closed during the run aborts before the suggestions or transcript are touched,
      // with a toast asking to retry.
      if ((ldb.isOpen() == false) || (ac.isOpen() == false)) {
        Toast.makeText(KeyDirector.this, "Error during 'restor', please try again.", Toast.LENGTH_LONG).show();
        return;
      }
      
      buildACList();
      int trancnt = restoreTranscriptFromBackup(mLines, mReplace);              
      String msg = "Restored '" + mBakfile + "' containing " + trancnt + " Transcript items.";
      
      Toast.makeText(KeyDirector.this, result, Toast.LENGTH_LONG).show();
      Toast.makeText(KeyDirector.this, msg, Toast.LENGTH_LONG).show();           
    }
  }
  
  /**
   * Inputs for RestoreBackupTask, read in both doInBackground and onPostExecute.
   */
  String mBakfile;
  ArrayList<String> mLines;
  boolean mReplace;
}
