/*
 * An activity where the user names a launcher and binds it to one target at a time: an app, a
 * contact, an SMS contact, a URL or a builtin command. Each toggle opens a picker sub-activity.
 * onActivityResult checks the returned data, stores it in the per-type fields, sets ekcode to the
 * request code and calls saveInBundle to copy it into the shared result bundle, while
 * clearOtherSelectors unchecks the other toggles. The OK button checks the name, adds it and the
 * chosen kill type, and returns RESULT_OK; the delete menu item returns RESULT_FIRST_USER instead.
 * onSaveInstanceState, restoreInstanceState and the edit-mode launch intent all use the same
 * bundle keys, so the screen can be rebuilt from any of them.
 */
package com.jalronia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

public class EditKeys extends Activity {

	/**
	 * Menu item ids start at Menu.FIRST and must stay distinct, because onOptionsItemSelected
	 * switches on them and onPrepareOptionsMenu removes items by them.
	 */
	private static final int HELP_MENU_ID = Menu.FIRST;
	private static final int DELETE_MENU_ID = Menu.FIRST + 1;

	/**
	 * When true, the debug branches throughout the class log and show toasts. Otherwise they do
	 * nothing.
	 */
	private static boolean DEBUG = false;

	/**
	 * Only read in onCreate, where a freshly created instance always sees it as true.
	 */
	private boolean firsttime = true;

	// radio buttons
	private RadioButton rbClose, rbContinue, rbExit;

	// result data handed back to the caller
	private Bundle bundle = new Bundle();
	/**
	 * This intent is filled with the bundle and passed to setResult when OK succeeds. The delete
	 * path builds its own local intent instead.
	 */
	Intent mIntent = new Intent();

	/**
	 * -1 means no target is selected. Otherwise it holds the request code of the last accepted
	 * picker result, and that code picks which fields are saved, restored and returned.
	 */
	private int ekcode = -1;
	/**
	 * This mirrors the name field. onSaveInstanceState refreshes it from the EditText, and
	 * restoreInstanceState writes it back.
	 */
	private String keystring = "";

	// contact info
	private String contlabel = "";
	/**
	 * The contact fields are filled by both the contact and the SMS results. Only ekcode tells the
	 * two uses apart.
	 */
	private String contname = ""; 
	private String conttype = "";
	private String contdata = "";

	// url info
	private String urllabel = "";
	/**
	 * Set directly from the URL picker's extras, unlike the other targets, which go through locals
	 * first.
	 */
	private String urlurl = ""; 
	/**
	 * This flag is passed through to the result and saved state unchanged. This class never reads
	 * it for any decision.
	 */
	private boolean urlbool = false;

	// app info
	private String appname = "";
	/**
	 * The package and class of the chosen app are stored next to its trimmed display name.
	 */
	private String apppkg = "";
	private String appcls = "";

	// builtin info
	private String bilabel = "";
	/**
	 * The builtin title and description are joined by buildBuiltinLabel to make bilabel.
	 */
	private String bititle = ""; 
	private String bidescr = "";

	/**
	 * Each toggle starts unchecked with the "select" text and an empty on-text. A picker result
	 * sets the on-text to a label, so the checked toggle shows what was chosen.
	 */
	private ToggleButton apptog, contog, urltog, bitog, smstog;

	/**
	 * In edit mode, keyset holds the launcher name and cannot be changed by the user.
	 */
	EditText keyset, cmdet;
	TextView apptv, contv, smstv, urltv, bitv;
	/**
	 * The radio group for the kill type. Its checked button's text is stored under the killtype
	 * key both on submit and on save.
	 */
	private RadioGroup km;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All views must be looked up before the restore step at the end of this method, because
		// restoreInstanceState writes into them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editkeys);

		km = (RadioGroup) findViewById(R.id.killmenu);
		rbContinue = (RadioButton) findViewById(R.id.resume);
		rbClose = (RadioButton) findViewById(R.id.close);
		rbExit = (RadioButton) findViewById(R.id.exit);

		apptv = (TextView) findViewById(R.id.appid);
		contv = (TextView) findViewById(R.id.conid);
		smstv = (TextView) findViewById(R.id.smsid);
		urltv = (TextView) findViewById(R.id.urlid);
		bitv = (TextView) findViewById(R.id.biid);

		keyset = (EditText) findViewById(R.id.etid);
		// In edit mode the name is the key of an existing launcher, so the field is locked.
		// Because of this, the submit handler can skip its existence check in that mode.
		if(isEditMode()) {
			keyset.setEnabled(false);
		} else {
			keyset.setEnabled(true);
		}

		apptog = (ToggleButton) findViewById(R.id.selectapp);
		apptog.setTextOff(getString(R.string.select));
		apptog.setChecked(false);
		apptog.setTextOn("");
		// Clicking an unchecked toggle checks it before this runs, so isChecked true means "open
		// the picker". If the picker is canceled, onActivityResult unchecks the toggle again.
		// Clicking a checked toggle deselects the app, turns its label white and sets ekcode back
		// to -1.
		apptog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { // Perform action on clicks
				if (apptog.isChecked()) {
					Intent i = new Intent().setClass(EditKeys.this, AppInfoIcons.class);
					startActivityForResult(i, KLConstants.APPREQUEST);
				} else {
					apptog.setTextOn("");
					apptv.setTextColor(0xffffffff);
					ekcode = -1;
				}
			}
		});

		contog = (ToggleButton) findViewById(R.id.contactselect);
		contog.setTextOff(getString(R.string.select));
		contog.setChecked(false);
		contog.setTextOn("");
		contog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { // Perform action on clicks
				// The contact and SMS toggles decide by the toggle's current text rather than by
				// isChecked. If the text equals the "select" string, they deselect; otherwise they
				// launch the picker.
				if (contog.getText().equals(getString(R.string.select))) {
					contog.setTextOn("");
					contv.setTextColor(0xffffffff);
					ekcode = -1;
				} else {
					Intent i = new Intent().setClass(EditKeys.this, ContactInfo.class);
					startActivityForResult(i, KLConstants.CONTACTREQUEST);
				}
			}
		});

		smstog = (ToggleButton) findViewById(R.id.smsselect);
		smstog.setTextOff(getString(R.string.select));
		smstog.setChecked(false);
		smstog.setTextOn("");
		smstog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { // Perform action on clicks
				if (smstog.getText().equals(getString(R.string.select))) {
					smstog.setTextOn("");
					smstv.setTextColor(0xffffffff);
					ekcode = -1;
				} else {
					Intent i = new Intent().setClass(EditKeys.this, SMSContactInfo.class);
					startActivityForResult(i, KLConstants.SMSREQUEST);
				}
			}
		});

		urltog = (ToggleButton) findViewById(R.id.selecturl);
		urltog.setTextOff(getString(R.string.select));
		urltog.setChecked(false);
		urltog.setTextOn("");
		urltog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { // Perform action on clicks
				if (urltog.isChecked()) {
					Intent i = new Intent().setClass(EditKeys.this, UrlInfo.class);
					// Adds a flag that tells UrlInfo it was started as a sub-activity.
					i.putExtra(getString(R.string.SUBACTIVITYMODE), true);
					startActivityForResult(i, KLConstants.URLREQUEST);
				} else { 
					urltog.setTextOn("");
					urltv.setTextColor(0xffffffff);
					ekcode = -1;
				}
			}
		});

		bitog = (ToggleButton) findViewById(R.id.selectbuiltin);
		bitog.setTextOff(getString(R.string.select));
		bitog.setChecked(false);
		bitog.setTextOn("");
		bitog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { // Perform action on clicks
				if (bitog.isChecked()) {
					Intent i = new Intent().setClass(EditKeys.this, BuiltinInfo.class);
					startActivityForResult(i, KLConstants.BUILTINREQUEST);
				} else {
					bitog.setTextOn("");
					bitv.setTextColor(0xffffffff);
					ekcode = -1;
				}
			}
		});

		// Checks run in this order: empty name, forbidden characters, clash with a builtin command
		// name, clash with an existing launcher (only when not in edit mode), then whether any
		// target is selected. The first check that fails shows a toast and leaves the screen open.
		Button okbtn = (Button) findViewById(R.id.submit);
		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { // Perform action on clicks
				if(DEBUG) {
					Toast.makeText(EditKeys.this, "Selected OK", Toast.LENGTH_LONG).show();
				}

				// Only the first word of the name is kept. For example, "  foo bar " trims to "foo
				// bar", the space is found at index 3, and the name becomes "foo". After the trim,
				// the space can never be at index 0.
				String keys = keyset.getText().toString().trim();
				// if multiple tokens, take only 1st.
				int sppos = keys.indexOf(' ');
				if(sppos > 0) {
					keys = keys.substring(0, sppos);
					if(DEBUG) {
						Toast.makeText(EditKeys.this, "Truncating wh.space keys "+keys, Toast.LENGTH_LONG).show();
					}
				}

				// An empty name only shows a toast. The field is left as it is and the activity
				// stays open.
				if(keys.equals("")) {
					Toast.makeText(EditKeys.this, "No Launcher name entered or No Selection made, Do You Want to Cancel?", Toast.LENGTH_LONG).show();    
				}
				else if(keys.indexOf('|') != -1 || keys.indexOf('\'') != -1 || keys.indexOf('"') != -1 || keys.indexOf(':') != -1 || keys.indexOf(',') != -1 || keys.indexOf('\\') != -1) {
					// A name containing a pipe, colon, comma, double quote, single quote or
					// backslash is rejected, and the field is cleared.
					Toast.makeText(EditKeys.this, "Launcher name \""+keys+"\" cannot contain '|:,\"'\\' characters, Choose a different name", Toast.LENGTH_LONG).show();    
					keyset.setText("");
				} else if(LauncherObj.stringMatchesBuiltin(EditKeys.this, keys)) { // check Builtins
					Toast.makeText(EditKeys.this, "Launcher name \""+keys+"\" matches Builtin command, Choose a different name", Toast.LENGTH_LONG).show();    
					keyset.setText("");
				} else {

					// if not editmode, then check if keyname already exists in db
					if(! isEditMode()) {
						// The database helper is opened only for this lookup and is released by
						// cleanup before the result is used.
						LauncherDB ldb = new LauncherDB(EditKeys.this);
						boolean exists = ldb.exists(keys);
						ldb.cleanup("EditKeys: checking key existence");

						if(exists) {
							Toast.makeText(EditKeys.this, "Launcher for \""+keys+"\" already defined, Choose a different name", Toast.LENGTH_LONG).show();
							keyset.setText("");
							return;
						}
					}

					// if all ok, Check selections
					if (apptog.isChecked() || contog.isChecked() || urltog.isChecked() || bitog.isChecked() || smstog.isChecked()) {
						// The target data is already in the bundle, put there by saveInBundle when
						// the picker returned. Only the name and kill type are added here before
						// the result goes back.
						keystring = keys;
						bundle.putString(getString(R.string.KEYS), keys);

						// This relies on the radio group always having a checked button.
						// restoreInstanceState checks rbContinue by default, so that holds after
						// any restore with a non-null bundle.
						RadioButton rb = (RadioButton) findViewById(km.getCheckedRadioButtonId());
						String killType = rb.getText().toString();
						if(DEBUG) Log.d("launcher", "EditKeys: on submit, killType: "+killType);
						bundle.putString(getString(R.string.killtype), killType);

						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						finish();

					} else { // nothing selected
						Toast.makeText(EditKeys.this, "No Launcher Selection made, Do You Want to Cancel?", Toast.LENGTH_LONG).show();    
					}

				}

			}
		});

		// in edit mode, populate keyset, km and selectors from the intent extras on first creation
		if (firsttime && isEditMode() && savedInstanceState == null) {
			// On the first edit-mode creation, the launching intent's extras use the same keys as
			// onSaveInstanceState. The existing launcher loads through the same restore routine.
			Bundle b = getIntent().getExtras();
			if(b!=null) {
				if(DEBUG) {
					Log.d("launcher", "EK: onCreate calling restoreInstanceState for EditMode, Intent bundle has extras...");
					Log.w("launcher", "FIRSTTIME: Restoring Bundle b...");
					if(savedInstanceState!=null) Log.w("launcher", "FIRSTTIME: savedInstanceState NON_NULL: "+savedInstanceState.toString());
					else Log.w("launcher", "FIRSTTIME: savedInstanceState is NULL!");
				}
				restoreInstanceState(b);
			} else {//should never happen
				Toast.makeText(EditKeys.this, "INTERNAL ERROR: EditKeys called in Edit Mode without bundle data!", Toast.LENGTH_LONG).show();    
			}
			// Any later recreation with saved state takes the other branch. That way the user's
			// unsaved edits win over the intent's original data.
			firsttime = false;
		} else { //incoming has savedinstancestate, we need to reset activity state with saved data
			if(DEBUG) Log.d("launcher", "EK: onCreate calling restoreInstanceState with savedInstanceState...");
			// When not in edit mode and there is no saved state, this gets null, and
			// restoreInstanceState does nothing.
			restoreInstanceState(savedInstanceState);
		}

		keyset.setFocusableInTouchMode(true);
		keyset.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(DEBUG) Log.d("launcher", "EditKeys: keyset: onFocusChange: hasfocus: "+hasFocus);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(DEBUG) Log.d("launcher", "EK: onPause...");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// requestFocus gives the name field focus. The touch variant is also needed to show the
		// cursor without the user tapping the field.
		keyset.requestFocus();
		// following needed to make cursor appear w/out having to touch editbox
		keyset.requestFocusFromTouch();
		if(DEBUG) Log.d("launcher", "EK: onResume...");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session for this screen. It is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		boolean result = keyset.requestFocus();
		if(DEBUG) Log.d("launcher", "EditKeys: onStart: result of keyset.requestFocus: "+result);
		if(DEBUG) Log.d("launcher", "EK: onStart...");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if(DEBUG) Log.d("launcher", "EK: onStop...");
	}

	private boolean isEditMode() {
		// Edit mode holds only when the launching intent's action is ACTION_EDIT. A null action
		// counts as not editing.
		String action = getIntent().getAction();
		if(action==null) return false;
		boolean ret = action.equals(Intent.ACTION_EDIT);
		return ret;
	}
	// builds string "name, type data" for use in ContactInfo
	private String buildContactLabel(String name, String type, String data) {
		if(DEBUG) Log.d("launcher", "EK: buildContactLabel: name type data "+name+" "+type+" "+data);
		// The comma appears only when a type is present. For example, ("name", "work", "data")
		// gives "name, work data", and ("name", "", "data") gives "name data".
		String s = (type.equals("")?"":", ");
		String cl = name + s + type +" "+data;
		return cl;
	}

	// builds string "title : url" for use in UrlInfo 
	private String buildUrlLabel(String title, String url) {
		if(DEBUG) Log.d("launcher", "EK: buildUrlLabel: title url "+title+" "+url);
		// For example, ("URL", "u") gives "URL : u". The URL path always passes "URL" as the
		// title.
		String ul = title+" : "+url;
		return ul;
	}

	// builds string "title : descr" 
	private String buildBuiltinLabel(String title, String descr) {
		if(DEBUG) Log.d("launcher", "EK: buildBILabel: title descr "+title+" "+descr);
		// For example, ("T", "D") gives "T : D".
		String bil = title+" : "+descr;
		return bil;
	}

	/**
	 * Returns true, and shows a toast, when the text contains a pipe. Every picker result is
	 * checked with it before it is accepted, and a hit unchecks that toggle.
	 */
	private boolean checkDataForIllegalSeparators(String args) {
		boolean ret = false;

		if(args.indexOf('|') != -1) {
			Toast.makeText(EditKeys.this, "Data contains illegal separator '|', Launcher not allowed.", Toast.LENGTH_LONG).show();    
			ret = true;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Each branch follows the same order: a canceled result unchecks its toggle. Otherwise the
		// data is checked for separators, the label is set and the toggle checked, the other
		// selectors are cleared, the fields and ekcode are set, and finally saveInBundle copies
		// everything into the result bundle.
		super.onActivityResult(requestCode, resultCode, intent);

		// Request codes match the ekcode values. For anything but RESULT_CANCELED the intent and
		// its extras are read without a null check.
		if (requestCode == KLConstants.CONTACTREQUEST) {
			if (resultCode == RESULT_CANCELED) {
				contog.setChecked(false);
				contog.setTextOn("");
			} else {
				Bundle extras = intent.getExtras();
				String name = extras.getString(getString(R.string.CONTNAME));
				String type = extras.getString(getString(R.string.CONTTYPE));
				String data = extras.getString(getString(R.string.CONTDATA));

				int atpos = data.indexOf('@');

				// The three strings are joined before the check, so a pipe in any one of them
				// rejects the contact.
				if(checkDataForIllegalSeparators(name+type+data)) {
					contog.setChecked(false);
					contog.setTextOn("");
				} else { // no illegal sep in any data

					// The label is computed once here and used both as the toggle's on-text and as
					// contlabel.
					String label = buildContactLabel(name, type, data);
					contog.setTextOn(label);
					contog.setChecked(true);

					//clear other checkboxes
					clearOtherSelectors("", "", name, "", "", "");

					// ekcode is set before saveInBundle, because saveInBundle picks which keys to
					// write from the code it is given.
					ekcode = KLConstants.CONTACTREQUEST;
					contlabel = label;
					contname = name;
					conttype = type;
					contdata = data;
					saveInBundle(ekcode);

					if(DEBUG) {
						String result = "Contact result name: "+name+" type: "+type+" data: "+data;
						Log.d("launcher", result);
						Toast.makeText(EditKeys.this, result, Toast.LENGTH_LONG).show();
					}

				}
			}
		// Launcher for SMS.
		} else if ( requestCode == KLConstants.SMSREQUEST) { 
			if (resultCode == RESULT_CANCELED) {
				smstog.setChecked(false);
				smstog.setTextOn("");
			} else {
				Bundle extras = intent.getExtras();
				String name = extras.getString(getString(R.string.CONTNAME));
				String type = extras.getString(getString(R.string.CONTTYPE));
				String data = extras.getString(getString(R.string.CONTDATA));

				if(checkDataForIllegalSeparators(name+type+data)) {
					smstog.setChecked(false);
					smstog.setTextOn("");
				} else { // no illegal sep in any data

					String label = buildContactLabel(name, type, data);
					smstog.setTextOn(label);
					smstog.setChecked(true);

					//clear other checkboxes
					clearOtherSelectors("", "", "", "", "", name);

					ekcode = KLConstants.SMSREQUEST;
					// SMS shares the cont* fields with the contact launcher; only the ekcode tells
					// them apart.
					contlabel = label;
					// These copies are what saveInBundle and onSaveInstanceState write under the
					// contact keys for the SMS case.
					contname = name;
					conttype = type;
					contdata = data;
					saveInBundle(ekcode);

					if(DEBUG) {
						String result = "Contact result name: "+name+" type: "+type+" data: "+data;
						Log.d("launcher", result);
						Toast.makeText(EditKeys.this, result, Toast.LENGTH_LONG).show();
					}

				}
			}

		} else if (requestCode == KLConstants.URLREQUEST) { // Launcher for Url
			if (resultCode == RESULT_CANCELED) {
				urltog.setChecked(false);
				urltog.setTextOn("");
			} else {
				Bundle extras = intent.getExtras();
				urlurl = extras.getString(getString(R.string.URL));
				urlbool = extras.getBoolean(getString(R.string.URLBOOL));
				if(DEBUG) Log.w("launcher", "onActivityResult: urlurl: "+urlurl+" urlbool: "+urlbool);

				// Only the URL itself is checked for a pipe. urlbool is a boolean and cannot hold
				// one.
				if(checkDataForIllegalSeparators(urlurl)) {
					urltog.setChecked(false);
					urltog.setTextOn("");
				} else { // no illegal sep in any data

					String burl = "URL"; // place holder for bookmark title (not in use)
					String label = buildUrlLabel(burl, urlurl);
					urltog.setTextOn(label);
					urltog.setChecked(true);

					//clear other checkboxes
					clearOtherSelectors("", "", "", urlurl, "", "");

					// Unlike the other targets, the URL path does not set urllabel here. urllabel
					// is only built in restoreInstanceState.
					ekcode = KLConstants.URLREQUEST;
					saveInBundle(ekcode);

					if(DEBUG) {
						String result = "Bookmark result: url: "+urlurl+" urlbool: "+urlbool;
						Log.d("launcher", result);
						Toast.makeText(EditKeys.this, result, Toast.LENGTH_LONG).show();
					}
				}
			}

		} else if (requestCode == KLConstants.BUILTINREQUEST) { // Launcher for Builtin
			if (resultCode == RESULT_CANCELED) {
				bitog.setChecked(false);
				bitog.setTextOn("");
			} else {
				Bundle extras = intent.getExtras();
				// The builtin picker returns a title and a description. These are stored and later
				// returned under the same two keys.
				String title = extras.getString(getString(R.string.BUILTINTITLE));
				String descr = extras.getString(getString(R.string.BUILTINDESCR));

				if(checkDataForIllegalSeparators(title+descr)) {
					bitog.setChecked(false);
					bitog.setTextOn("");
				} else { // no illegal sep in any data

					String label = buildBuiltinLabel(title, descr);
					bitog.setTextOn(label);
					bitog.setChecked(true);

					//clear other checkboxes
					clearOtherSelectors("", "", "", "", title, "");

					// After this, submit returns a bundle with the builtin code and its title and
					// description.
					ekcode = KLConstants.BUILTINREQUEST;
					bilabel = label;
					bititle = title;
					bidescr = descr;
					saveInBundle(ekcode);

					if(DEBUG) {
						String result = "Bookmark result title: "+title+" descr: "+descr;
						Log.d("launcher", result);
						Toast.makeText(EditKeys.this, result, Toast.LENGTH_LONG).show();
					}
				}
			}


		} else if (requestCode == KLConstants.APPREQUEST) { // Launcher for App
			if (resultCode == RESULT_CANCELED) {
				apptog.setChecked(false);
				apptog.setTextOn("");
			} else {
				Bundle extras = intent.getExtras();
				String title = extras.getString(getString(R.string.APPNAME));
				String pkg = extras.getString(getString(R.string.APPPKG));
				String cls = extras.getString(getString(R.string.APPCLASS));

				if(checkDataForIllegalSeparators(title+pkg+cls)) {
					apptog.setChecked(false);
					apptog.setTextOn("");
				} else { // no illegal sep in any data

					// The app's raw name is shown on the toggle, while appname stores a trimmed
					// copy.
					apptog.setTextOn(title);
					apptog.setChecked(true);

					//clear other checkboxes
					clearOtherSelectors("", title, "", "", "", "");

					ekcode = KLConstants.APPREQUEST;
					// The trimmed name is what gets saved and returned, so a restored toggle shows
					// the trimmed form.
					appname = title.trim();
					apppkg = pkg;
					appcls = cls;
					saveInBundle(ekcode);


					if(DEBUG) {
						String result = "App result title: "+title+" pkg: "+pkg+" cls: "+cls;
						Log.d("launcher", result);
						Toast.makeText(EditKeys.this, result, Toast.LENGTH_LONG).show();
					}
				}
			}

		}

	}

	/**
	 * Reads ekcode, the kill type and the name text, then the fields for the selected target. It
	 * rebuilds the labels, checks the matching toggle and turns its text green. A null bundle
	 * leaves everything unchanged.
	 */
	protected void restoreInstanceState(Bundle inState) {
		if(DEBUG) Log.d("launcher", "EK: entered restoreInstanceState...");
		if(inState!=null) {
			ekcode = inState.getInt(getString(R.string.EKCODE));

			String killtype = inState.getString(getString(R.string.killtype));
			// Continue is checked first as the default. Because a radio group allows only one
			// checked button, a "Close" or "Exit" value then replaces it, and any other text
			// leaves Continue checked.
			rbContinue.setChecked(true); // default
			if(killtype.equals("Close")) rbClose.setChecked(true); 
			if(killtype.equals("Exit")) rbExit.setChecked(true);

			keystring = inState.getString(getString(R.string.KEYSTRING));
			keyset.setText(keystring);

			if(DEBUG) Log.d("launcher", "EK: ekcode: "+ekcode+" keystring: "+keystring);

			// If ekcode is -1 or any unknown value, no case matches, and every toggle stays as
			// onCreate set it.
			switch(ekcode) {
			case KLConstants.CONTACTREQUEST:
				contname = inState.getString(getString(R.string.CONTNAME));
				conttype = inState.getString(getString(R.string.CONTTYPE));
				contdata = inState.getString(getString(R.string.CONTDATA));
				contlabel = buildContactLabel(contname, conttype, contdata);
				contog.setTextOn(contlabel);
				contog.setChecked(true);
				contv.setTextColor(0xff00ff00);
				break;
			case KLConstants.BUILTINREQUEST:
				bititle = inState.getString(getString(R.string.BUILTINTITLE));
				bidescr = inState.getString(getString(R.string.BUILTINDESCR));
				bilabel = buildBuiltinLabel(bititle, bidescr);
				bitog.setTextOn(bilabel);
				bitog.setChecked(true);
				bitv.setTextColor(0xff00ff00);
				break;
			case KLConstants.APPREQUEST:
				appname = inState.getString(getString(R.string.APPNAME));
				apppkg = inState.getString(getString(R.string.APPPKG));
				appcls = inState.getString(getString(R.string.APPCLASS));
				apptog.setTextOn(appname);
				apptog.setChecked(true);
				apptv.setTextColor(0xff00ff00);
				break;
			case KLConstants.URLREQUEST:
				urlurl = inState.getString(getString(R.string.URL));
				urlbool = inState.getBoolean(getString(R.string.URLBOOL));
				urllabel = buildUrlLabel("URL", urlurl);
				urltog.setTextOn(urllabel);
				urltog.setChecked(true);
				urltv.setTextColor(0xff00ff00);
				if(DEBUG) Log.w("launcher", "restoreInstState going out: urlurl: "+urlurl+" urlbool: "+urlbool); 
				break;
			case KLConstants.SMSREQUEST:
				contname = inState.getString(getString(R.string.CONTNAME));
				conttype = inState.getString(getString(R.string.CONTTYPE));
				contdata = inState.getString(getString(R.string.CONTDATA));
				contlabel = buildContactLabel(contname, conttype, contdata);
				smstog.setTextOn(contlabel);
				smstog.setChecked(true);
				smstv.setTextColor(0xff00ff00);
				break;
			}

			// A recreated activity starts with a new, empty result bundle. This refills it from
			// the restored fields, so an OK after a rotation or edit-mode load still returns the
			// target data.
			saveInBundle(ekcode);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		/*save common data */
		outState.putInt(getString(R.string.EKCODE), ekcode);

		// The current text of the field is saved, not just the last submitted name. Restoring puts
		// back exactly what was typed.
		keystring = keyset.getText().toString();
		outState.putString(getString(R.string.KEYSTRING), keystring);

		// This also runs while no submit has happened, so it depends on a radio button being
		// checked, just as the submit path does.
		RadioButton rb = (RadioButton) findViewById(km.getCheckedRadioButtonId());
		String killType = rb.getText().toString();
		if(DEBUG) Log.d("launcher", "EditKeys: onSaveInstanceState: ekcode: "+ekcode+" killType: "+killType);
		outState.putString(getString(R.string.killtype), killType);

		/*save layout data */
		switch(ekcode) {
		// The same key sets are written here as in saveInBundle and read in restoreInstanceState.
		// Adding a target type means extending all three switches alike.
		case KLConstants.CONTACTREQUEST:
			outState.putString(getString(R.string.CONTNAME), contname);
			outState.putString(getString(R.string.CONTTYPE), conttype);
			outState.putString(getString(R.string.CONTDATA), contdata);
			break;
		case KLConstants.BUILTINREQUEST:
			outState.putString(getString(R.string.BUILTINTITLE), bititle);
			outState.putString(getString(R.string.BUILTINDESCR), bidescr);
			break;
		case KLConstants.APPREQUEST:
			outState.putString(getString(R.string.APPNAME), appname);
			outState.putString(getString(R.string.APPPKG), apppkg);
			outState.putString(getString(R.string.APPCLASS), appcls);
			break;
		case KLConstants.URLREQUEST:
			outState.putString(getString(R.string.URL), urlurl);
			outState.putBoolean(getString(R.string.URLBOOL), urlbool);
			if(DEBUG) Log.d("launcher", "onSaveInstanceState: urlurl: "+urlurl+" urlbool: "+urlbool); 
			break;
		case KLConstants.SMSREQUEST:
			outState.putString(getString(R.string.CONTNAME), contname);
			outState.putString(getString(R.string.CONTTYPE), conttype);
			outState.putString(getString(R.string.CONTDATA), contdata);
			break;
		case -1:
		default:
			break;
		}

	}

	// called on result code of subactivity and after restoring state
	private void saveInBundle(int ekcode) {
		// Writes ekcode and the selected type's fields into the result bundle. Keys from an
		// earlier selection of another type are not removed, but EKCODE is overwritten, so the
		// latest selection decides what the receiver reads.
		if(DEBUG) Log.d("launcher", "EK: saveInBundle: ekcode: "+ekcode);
		switch(ekcode) {
		case KLConstants.CONTACTREQUEST:
			bundle.putInt(getString(R.string.EKCODE), KLConstants.CONTACTREQUEST);
			bundle.putString(getString(R.string.CONTNAME), contname);
			bundle.putString(getString(R.string.CONTTYPE), conttype);
			bundle.putString(getString(R.string.CONTDATA), contdata);
			break;
		case KLConstants.BUILTINREQUEST:
			bundle.putInt(getString(R.string.EKCODE), KLConstants.BUILTINREQUEST);
			bundle.putString(getString(R.string.BUILTINTITLE), bititle);
			bundle.putString(getString(R.string.BUILTINDESCR), bidescr);
			break;
		case KLConstants.APPREQUEST:
			bundle.putInt(getString(R.string.EKCODE), KLConstants.APPREQUEST);
			bundle.putString(getString(R.string.APPNAME), appname);
			bundle.putString(getString(R.string.APPPKG), apppkg);
			bundle.putString(getString(R.string.APPCLASS), appcls);
			break;
		case KLConstants.URLREQUEST:
			bundle.putInt(getString(R.string.EKCODE), KLConstants.URLREQUEST);
			bundle.putString(getString(R.string.URL), urlurl);
			bundle.putBoolean(getString(R.string.URLBOOL), urlbool);
			if(DEBUG) Log.d("launcher", "saveInBundle: urlurl: "+urlurl+" urlbool: "+urlbool); 
			break;
		case KLConstants.SMSREQUEST:
			bundle.putInt(getString(R.string.EKCODE), KLConstants.SMSREQUEST);
			bundle.putString(getString(R.string.CONTNAME), contname);
			bundle.putString(getString(R.string.CONTTYPE), conttype);
			bundle.putString(getString(R.string.CONTDATA), contdata);
			break;
		case -1:
		default:
			break;

		}
	}

	// highlight the chosen selector and clear the others
	// also dont allow infinite chains by clearing focus of keys
	private void clearOtherSelectors(String cmdstr, String appname, String contname, String bmurl, String bititle, String smsname) {
		if(DEBUG) Log.d("launcher", "EK: clearOtherSelectors...");

		// Focus leaves the name field so that the chosen toggle can take it.
		keyset.clearFocus();

		// Only the first non-empty argument counts, checked in the order app, contact, SMS, URL,
		// builtin. That one toggle keeps its check and gets a green label, and every other toggle
		// is unchecked with a white label.
		if(!appname.equals("")){
			apptog.requestFocus(View.FOCUS_DOWN, null); // clear other toggles
			repaintLabels(0xffffffff, 0xff00ff00, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff);
			clearSelections(true, false, true, true, true, true);
		} else if(!contname.equals("")) {
			contog.requestFocus(View.FOCUS_DOWN, null);
			repaintLabels(0xffffffff, 0xffffffff, 0xff00ff00, 0xffffffff, 0xffffffff, 0xffffffff);
			clearSelections(true, true, false, true, true, true);
		} else if(!smsname.equals("")) {
			smstog.requestFocus(View.FOCUS_DOWN, null);
			repaintLabels(0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff00ff00);
			clearSelections(true, true, true, true, true, false);
		} else if(!bmurl.equals("")) {
			urltog.requestFocus(View.FOCUS_DOWN, null);
			repaintLabels(0xffffffff, 0xffffffff, 0xffffffff, 0xff00ff00, 0xffffffff, 0xffffffff);
			clearSelections(true, true, true, false, true, true);
		} else if(!bititle.equals("")) {
			bitog.requestFocus(View.FOCUS_DOWN, null);
			repaintLabels(0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff00ff00, 0xffffffff);
			clearSelections(true, true, true, true, false, true);
		}
	}

	// clears the flagged checkboxes and text in them
	private void clearSelections(boolean cmd, boolean app, boolean con, boolean url, boolean bi, boolean sms) {

		if(DEBUG) Log.d("launcher", "EK: clearSelections...");
		// A true flag unchecks that toggle and empties its on-text. A false flag leaves that
		// toggle as it is.
		if(app) {
			apptog.setChecked(false);
			apptog.setTextOn("");
		}

		if(con) {
			contog.setChecked(false);
			contog.setTextOn("");
		}

		if(sms) {
			smstog.setChecked(false);
			smstog.setTextOn("");
		}

		if(url) {
			urltog.setChecked(false);
			urltog.setTextOn("");
		}

		if(bi) {
			bitog.setChecked(false);
			bitog.setTextOn("");
		}

	}

	// white when cleared, green when set
	private void repaintLabels(int cmd, int app, int con, int url, int bi, int sms) {
		// Colours are opaque ARGB values: 0xffffffff is white and 0xff00ff00 is green. The first
		// parameter is accepted but not applied to any view.
		apptv.setTextColor(app);
		contv.setTextColor(con);
		smstv.setTextColor(sms);
		urltv.setTextColor(url);
		bitv.setTextColor(bi);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here, because onPrepareOptionsMenu rebuilds the menu each time it is
		// shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Removing both items first keeps repeated prepare calls from adding duplicates.
		menu.removeItem(HELP_MENU_ID);
		menu.removeItem(DELETE_MENU_ID);

		if(isEditMode()) {
			// Delete is only offered in edit mode, since only an existing launcher has something
			// to delete.
			menu.add(0, DELETE_MENU_ID, 2, "DELETE Launcher")
			.setIcon(android.R.drawable.ic_delete);
		}

		// With order 1 against delete's order 2, HELP is listed first.
		menu.add(0, HELP_MENU_ID, 1, "HELP")
		.setIcon(android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// HELP opens the help screen and leaves this one open. DELETE finishes this activity with
		// a result.
		switch(item.getItemId()) {
        case HELP_MENU_ID:
        	Intent i = new Intent(EditKeys.this, Help.class);
        	startActivity(i);
        	return true;
		case DELETE_MENU_ID: {
			/*make intent that mimics longclickmenu intent to manage deletion of launcher. parsing means fewer errors*/
			String keys = keyset.getText().toString().trim();
			// if multiple tokens, take only 1st.
			int sppos = keys.indexOf(' ');
			if(sppos > 0) {
				keys = keys.substring(0, sppos);
				if(DEBUG) {
					Toast.makeText(EditKeys.this, "Truncating wh.space keys "+keys, Toast.LENGTH_LONG).show();
				}
			}
			// The delete result carries only the first word of the name, truncated the same way as
			// on submit, and the delete request code under EKCODE.
			Bundle b = new Bundle();
			b.putString(getString(R.string.KEYS), keys);
			b.putInt(getString(R.string.EKCODE), KLConstants.DELETEREQUEST);
			// This local intent hides the field of the same name, so the delete result carries
			// only the name and the delete code.
			Intent mIntent = new Intent();
			mIntent.putExtras(b);
			// RESULT_FIRST_USER differs from RESULT_OK and RESULT_CANCELED, so the caller can tell a
			// delete from a save or a cancel.
			setResult(RESULT_FIRST_USER, mIntent);
			finish();
			return true; }
		}
		// Any other item id goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
