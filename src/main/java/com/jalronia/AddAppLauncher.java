/*
 * Lets the user give a launcher name to an app whose name, package and class arrive as intent
 * extras. onCreate ends early if any extra is empty or a launcher for that package and class
 * already exists. Otherwise it shows a text field whose Enter key checks the first word typed. A
 * free name is added to LauncherDB as an AppLauncher. A taken name opens a dialog that can replace
 * the stored launcher. The key handler sets mKeys and mDescr before showing the dialog, and
 * onCreateDialog reads them, so that order matters. A checkbox writes the preference the package
 * receiver checks before starting this screen.
 */
package com.jalronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class AddAppLauncher extends Activity 
{
	/**
	 * Id of the replace-or-rename dialog, used by showDialog, removeDialog and onCreateDialog.
	 */
	private final static int DIALOG_OK_CHANGE_CANCEL = 1;
	private static boolean DEBUG = false;
	SharedPreferences prefs;
	private EditText keyset;
	/**
	 * mApp, mPkg and mCls describe the target app from the extras; mKeys is the last name entered
	 * and mDescr the description of the launcher already holding it, both read when the dialog is
	 * built.
	 */
	private String mApp, mPkg, mCls, mDescr, mKeys;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			mApp = b.getString(getString(R.string.APPNAME));
			mPkg = b.getString(getString(R.string.APPPKG));			
			mCls = b.getString(getString(R.string.APPCLASS));
			// Without all three values no launcher can be made, so the activity ends before any
			// layout is set.
			if (TextUtils.isEmpty(mApp) || TextUtils.isEmpty(mPkg) || TextUtils.isEmpty(mCls))
			{
				finish();
				return;
			}
			
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100);
			
			// check if a launcher already exists pointing to this app
			LauncherDB ldb = new LauncherDB(this);
			// A non-empty name means a launcher already points at this exact package and class, so
			// the user is told and no prompt appears.
			String lname = ldb.perfectMatch(mPkg, mCls);
			// Each LauncherDB made in this class gets cleanup called on every path that uses it.
			ldb.cleanup("AddAppLauncher: checking perfectMatch key existence");
			if (!TextUtils.isEmpty(lname))
			{
				Toast.makeText(this, "Key Director Launcher \"" + lname + "\", already exists for \""
						+ mApp + "\" Application", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		
		setContentView(R.layout.addapplauncher);
		
		prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);
        
        keyset = (EditText)findViewById(R.id.etid);
		keyset.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only key-down of centre or Enter is handled; other events return false so the
				// EditText still edits normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
						{
							// Only the first word is checked and saved, and mKeys keeps it for
							// the replace dialog. For example, "mail app" becomes "mail".
							String keys = keyset.getText().toString().trim();
							int sppos = keys.indexOf(' ');
							// The text is already trimmed, so a space cannot sit at index 0 and
							// any inner space cuts the name there.
							if (sppos > 0)
								keys = keys.substring(0, sppos);
							mKeys = keys;
				
							if(keys.equals(""))
							{
								Toast.makeText(AddAppLauncher.this, "No Launcher name entered. Use BACK to Cancel?",
										Toast.LENGTH_LONG).show();
								keyset.requestFocus();
								return(true);
							}
							
							// A name holding any of these six characters is refused; the field is
							// cleared and returning true consumes the key.
							if ((keys.indexOf('|') != -1) ||  (keys.indexOf('\'') != -1) || 
								(keys.indexOf('\"') != -1) || (keys.indexOf(':') != -1) || (keys.indexOf(',') != -1) ||
								(keys.indexOf('\\') != -1))
							{
								Toast.makeText(AddAppLauncher.this, "Launcher name \"" + keys +
										"\" cannot contain '|:,\"'\\' characters, Choose a different name", Toast.LENGTH_LONG).show();
								keyset.setText("");
								keyset.requestFocus();
								return(true);			
							}
							
							// Names equal to an entry of builtin_cmds are refused the same way.
							if (stringMatchesBuiltin(keys))
							{
								Toast.makeText(AddAppLauncher.this, "Launcher name \"" + keys +
										"\" matches Builtin command, Choose a different name", Toast.LENGTH_LONG).show();
								keyset.setText("");
								keyset.requestFocus();
								return(true);
							}
							
							LauncherDB ldb = new LauncherDB(AddAppLauncher.this);
							boolean exists = ldb.exists(keys);
							if (exists)
							{
								LauncherObj lo = ldb.get(keys);
								// The taken launcher's expanded description becomes the dialog
								// message.
								mDescr = lo.getExpandedDescr();
								keyset.setText("");
								ldb.cleanup("AddAppLauncher: checking key existence");
								// Built anew each time, so a second taken name shows its own title.
								removeDialog(DIALOG_OK_CHANGE_CANCEL);
								showDialog(DIALOG_OK_CHANGE_CANCEL);

								keyset.requestFocus();
								return(true);					
							}
							else
							{
								LauncherObj lo = new AppLauncher(keys, mApp, mPkg, mCls, "Continue");
								// Success or failure only changes the toast; the activity finishes
								// either way.
								if (ldb.add(lo, false))
									Toast.makeText(AddAppLauncher.this, "Added Launcher \"" + keys + "\" for Application \"" +
										mApp + "\"", Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(AddAppLauncher.this, "INTERNAL ERROR adding Launcher \"" + keys + "\", please notify developer.",
											Toast.LENGTH_LONG).show();
								
								ldb.cleanup("AddAppLauncher: checking key existence");
								finish();
								return(true);
							}
						}
					}
				}
				
				return(false);
			}
		});
		
		CheckBox cb = (CheckBox)findViewById(R.id.stop);		
		// Defaults to true when nothing is stored, the same default the package receiver uses.
		boolean launcherPrompt = prefs.getBoolean(getString(R.string.launchernamepref), true); 
		cb.setChecked(launcherPrompt);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (isChecked)
					editor.putBoolean(getString(R.string.launchernamepref), true);
				else
					editor.putBoolean(getString(R.string.launchernamepref), false);
				// The choice is saved at once on every toggle, not when the activity closes.
				editor.commit();
			}
		});
		
		TextView tv = (TextView)findViewById(R.id.confirm);
		String prompt = getString(R.string.addlauncher_confirm);
		tv.setText("\"" + mApp + "\" " + prompt);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The analytics session runs from onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Exact, case-sensitive comparison, so with "mail" listed, "Mail" is allowed.
	 */
	private boolean stringMatchesBuiltin(String name) 
	{
		boolean isBuiltin = false;
		String[] builtins = getResources().getStringArray(R.array.builtin_cmds);
		for (int i = 0; i < builtins.length; ++i)
		{
			if (builtins[i].equals(name))
			{
				isBuiltin = true;
				break;
			}
		}
		return(isBuiltin);
	}
	
	//****************************************************************************************************************
	//**	Dialogs
	//****************************************************************************************************************	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case DIALOG_OK_CHANGE_CANCEL:
			// The title is fixed when the dialog is built from mKeys.
			String title = "Launcher name \"" + mKeys + "\" is already used.";
			
			dialog = new AlertDialog.Builder(AddAppLauncher.this)
				.setIcon(R.drawable.alert_dialog_icon).setTitle(title)
				.setMessage(mDescr)
				.setPositiveButton(R.string.launcherexistok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// Overwrites the launcher stored under the taken name with one pointing at
						// this app.
						LauncherObj lo = new AppLauncher(mKeys, mApp, mPkg, mCls, "Continue");

						LauncherDB ldb = new LauncherDB(AddAppLauncher.this);
						boolean success = ldb.update(mKeys, lo);
						if (!success)
							Toast.makeText(AddAppLauncher.this, "INTERNAL ERROR: Launcher Update for '" + mKeys +
									"' Failed", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(AddAppLauncher.this, "Updated Launcher \"" + mKeys + "\" for Application \"" +
								mApp + "\"", Toast.LENGTH_SHORT).show();
						
						ldb.cleanup("AddAppLauncher: ok change cancel dialog");

						finish();
					}
				})
				.setNeutralButton(R.string.launcherexistchange, new DialogInterface.OnClickListener()
				{
					// The dialog just closes and the activity stays, with the field already
					// cleared, so another name can be typed.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						
					}
				})
				.setNegativeButton(R.string.launcherexistcancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Leaves without changing anything.
						finish();
					}
				})
				.create();
			return(dialog);
		}
		
		// Unknown ids give null.
		return(dialog);
	}	
}
