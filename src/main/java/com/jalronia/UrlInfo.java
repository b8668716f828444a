/*
 * Collects a URL from the user and hands it back to the activity that started this one, then
 * finishes. Enter or D-pad center on the text field returns the typed text with the manual flag
 * true. The history button either returns the history marker string, or, when the SUBACTIVITYMODE
 * extra is true, starts BrowserHistory for a result and returns the URL picked there with the flag
 * false. All three routes end in passBack, which fills the shared bundle, sets RESULT_OK and
 * finishes. A Flurry session is opened in onStart and closed in onStop.
 */
package com.jalronia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class UrlInfo extends Activity {
	private static final boolean DEBUG = false;
	private static final int HELP_MENU_ID = Menu.FIRST; // help menu item
	private Bundle bundle = new Bundle();
	/**
	 * Stays false when the intent has no extras, so the history button then returns the marker
	 * string instead of opening BrowserHistory here.
	 */
	private boolean subActivityMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.urlinfo);
        
    	Bundle b = getIntent().getExtras();
    	
    	if ( b != null) {
    		subActivityMode = b.getBoolean(getString(R.string.SUBACTIVITYMODE));
    	}

        EditText urlet = (EditText) findViewById(R.id.urletid);
        
        urlet.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc  = false;
				
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// Acting only on ACTION_DOWN means one key press passes the URL back once, not
					// a second time on key release.
					if ( event.getAction() == KeyEvent.ACTION_DOWN) {
						EditText urlet = (EditText) v;
						Editable url = urlet.getText();		// editable string
					
						if (url.length() == 0) {
							Toast.makeText(UrlInfo.this, "No URL Entered...CANCELED", Toast.LENGTH_LONG).show();
							// Returning false leaves the key unconsumed, so the field keeps
							// handling it and the activity stays open for another try.
							rc = false;
						} else {
							passBack(url.toString(), true);	// USER ENTERED MANUALLY
							rc = true;
						}
					}
					break;
				
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// rc stays false, so after focus is dropped the key still goes on to its
					// normal handling.
					v.clearFocus();
					break;
				
				default:
					break;
				}
									
				return rc;
			}
        } );
        
        
        // URL History
        
        Button hbtn = (Button) findViewById(R.id.selecthist);
        
        hbtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			
				if (!subActivityMode) {
					passBack( getString(R.string.hist), false); // caller opens the history itself
				} else {
					// The request code must match the case in onActivityResult, or the picked URL is
					// ignored.
					getResult(BrowserHistory.class, KLConstants.HISTORYURLREQUEST);	// pick from browser history as a subactivity
				}
			}
		});
    }
    

    // This removes the soft keyboard
    
    private void lowerSoftKeyboard(View v) { 
        InputMethodManager im =
          (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
        // Hiding uses the window token of v; nothing happens if v or the input service is null.
        if ((v != null) && (im != null)) // lower the keyboard 
        { 
            im.hideSoftInputFromWindow(v.getWindowToken(), 0); 
    } 
    } 
    
    // Start activity for result

	private void getResult(Class cls, int request) {
		Intent i = new Intent().setClass(this, cls);
		// The reply comes back through onActivityResult with this same request code.
		startActivityForResult(i, request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Returning here on cancel, such as Back from BrowserHistory, keeps this activity open and
		// avoids reading extras from an intent that may be null.
		if ( resultCode == RESULT_CANCELED) return;	
			
		switch (requestCode) {
		
		case KLConstants.HISTORYURLREQUEST:
			// Only this request is handled; other request codes are ignored.
			Bundle extras = intent.getExtras();
			// The picked URL is sent back flagged as not typed by hand.
			String histurl = extras.getString(getString(R.string.HISTORYURL));
			
			passBack( histurl, false);
			break;
		}
	}

	// If called with url, string contains an expanded URL string
	// if called with '<hist>' we are to call BrowserHistory
	//
	private void passBack(String url, boolean manualUrl) {
		// The bundle field is reused; keys match the ones the caller reads for the URL and the
		// manual-entry flag.
		bundle.putString(getString(R.string.URL), url);
		bundle.putBoolean(getString(R.string.URLBOOL), manualUrl);
		Intent i = new Intent();
		i.putExtras(bundle);
		setResult(RESULT_OK,i);
		finish();
	}
    
  	// Called to create menu items
  	
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		super.onCreateOptionsMenu(menu);
  		// Group 0 and order 0; onOptionsItemSelected matches the item by HELP_MENU_ID.
  		menu.add(0, HELP_MENU_ID, 0, "HELP").setIcon(android.R.drawable.ic_menu_help);
  		return true;
  	}

  	@Override
  	public boolean onPrepareOptionsMenu(Menu menu) {
  		super.onPrepareOptionsMenu(menu);
  		return true;
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		boolean rc = false;
  		switch (item.getItemId()) {
  		case HELP_MENU_ID:
  			Intent intent = new Intent(this, Help.class);
  			startActivity(intent);
  			rc = true;
  			break;
  		
  		default:
  			// Items other than help go to the default handling, and its answer is returned.
  			rc = super.onOptionsItemSelected(item);
  			break;
  		}
  		return rc;
  	}
    
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
