/*
 * Shows bundled HTML help pages from the app's assets in a WebView, choosing the page from the
 * launching intent: no intent or an empty action loads the table of contents with back, forward
 * and quit buttons, while ACTION_VIEW loads the asset path carried as intent data, and a boolean
 * extra picks the layout. Pages call back through JavaScript interfaces to open the other help
 * screens, start an email chooser, or read version and release-date strings. Search depends on a
 * flag in shared preferences. While it is unset, BuildAnchorDB runs for a result, and
 * onActivityResult stores the counts, sets the flag and retries the search.
 */
package com.jalronia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class Help extends Activity {
	/**
	 * Created while the Activity is constructed, so it posts to the main thread; JavaScript
	 * interface calls arrive off the UI thread and are handed over here before starting
	 * activities.
	 */
	private final Handler handler = new Handler();
	boolean DEBUG = false;
	SharedPreferences prefs;
	private WebView browser;
	/**
	 * Counts filled from BuildAnchorDB's result extras and reset to 0 when that result is
	 * cancelled; within this class they are only written and logged.
	 */
	private int mAnchorTotal = 0;
	private int mAnchorSearchTotal = 0;
	private static final int SEARCH_MENU_ID = Menu.FIRST;
	private final String ASSETPREFIX = "file:///android_asset/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same preferences file HowDoI opens; it holds the anchor_db_loaded flag that
		// onSearchRequested checks.
		prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);

		String url = ASSETPREFIX + "toc.html";
		String action = null;
		Intent i = getIntent();
		if (i != null)
			action = i.getAction();
		// A missing intent and an empty action both end up on the table of contents with
		// navigation buttons enabled.
		if (i == null) {
			if (DEBUG) Log.e("jbh", "Help: onCreate: null intent, calling TOC...");
			startBrowser(url, true);
		} else if (TextUtils.isEmpty(action)) {
			if (DEBUG) {
				Log.d("jbh", "Help: onCreate: Action is Empty, intent: " + i.toString());
				if (i.getExtras() != null)
					Log.d("jbh", "\tnon null extras: " + i.getExtras().keySet().toString());
			}
			startBrowser(url, true);
		} else if (Intent.ACTION_VIEW.equals(action)) {
			if (DEBUG) {
				Log.d("jbh", "Help: onCreate: intent: " + i.toString() + " action: " + i.getAction().toString());
				if (i.getExtras() != null)
					Log.d("jbh", "\tnon null extras: " + i.getExtras().keySet().toString());
			}
			url = i.getDataString();
			// With no extra present this is false, which selects the plain page layout without
			// navigation buttons.
			boolean hyperlinks = i.getBooleanExtra(getString(R.string.faq_hyper), false);
			url = ASSETPREFIX + url;
			if (DEBUG)
				Log.d("jbh", "Help: onNewIntent: ACTION_VIEW: url: " + i.getDataString() + " fullUrl: " + url
						+ " hyperlinks: " + hyperlinks);
			startBrowser(url, hyperlinks);
		}
	} // onCreate()

	private View.OnClickListener onBack = new View.OnClickListener() {
		public void onClick(View v) {
			browser.goBack();
		}
	};
	private View.OnClickListener onForward = new View.OnClickListener() {
		public void onClick(View v) {
			browser.goForward();
		}
	};
	private View.OnClickListener onQuit = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * setContentView must run before findViewById, and both layouts need a WebView with id webkit;
	 * only the hyperlinks layout is looked up for the three buttons, so those lookups stay inside
	 * the hyperlinks branch.
	 */
	private void startBrowser(String url, boolean hyperlinks) {
		if (DEBUG) Log.d("jbh", "Help: startBrowser: url: " + url + " hyperlinks: " + hyperlinks);

		if (hyperlinks)
			setContentView(R.layout.webkit);
		else
			setContentView(R.layout.webpage);
		browser = (WebView) findViewById(R.id.webkit);
		browser.getSettings().setBuiltInZoomControls(true);

		//  Lets the page's javascript call into this Activity
		browser.getSettings().setJavaScriptEnabled(true);
		// The second argument is the global name page scripts use, for example
		// android.callAndroid('faq').
		browser.addJavascriptInterface(new AndroidBridge(), "android");
		//  The following javascript APIs are used by html pages to show the
		//  app version and release date...
		browser.addJavascriptInterface(new AboutVersion(), "aboutversion");
		browser.addJavascriptInterface(new AboutReleaseDate(), "aboutreldate");

		// Loaded after every interface is registered, so scripts on the first page can already
		// reach them.
		browser.loadUrl(url);
		
		if (hyperlinks) {
			Button back = (Button) findViewById(R.id.back);
			back.setOnClickListener(onBack);
			Button forward = (Button) findViewById(R.id.forward);
			forward.setOnClickListener(onForward);
			Button quit = (Button) findViewById(R.id.quit);
			quit.setOnClickListener(onQuit);
		}
	} // startBrowser()

	/**
	 * Page scripts call this through the aboutversion name to show the string resource.
	 */
	public class AboutVersion {
		public String getVersion() {
			return getString(R.string.version);
		}
	}
	
	public class AboutReleaseDate {
		public String getReleaseDate() {
			return getString(R.string.release_date);
		}
	}
	
	/**
	 *   AndroidBridge
	 *     A miniature bridge between Javascript and Android.
	 */
	private class AndroidBridge {
		/**
		 * Runs the work on the main-thread handler; an arg matching none of the four names does
		 * nothing.
		 */
		public void callAndroid(final String arg) { // must be final
			handler.post(new Runnable() {
				public void run() {
					// Each recognised name logs its own analytics event before opening its screen.
					if (arg.equals("welcome")) {
						FlurryAgent.onEvent("kd_help_welcom");
						startActivity(new Intent(Help.this, Welcome.class));
					} else if (arg.equals("faq")) {
						FlurryAgent.onEvent("kd_help_faq");
						startActivity(new Intent(Help.this, Faq.class));
					} else if (arg.equals("howdoi")) {
						FlurryAgent.onEvent("kd_help_howdoi");
						startActivity(new Intent(Help.this, HowDoI.class));
					} else if (arg.equals("question")) {
						FlurryAgent.onEvent("kd_help_question");
						// Builds an ACTION_SEND with recipient, subject and opening text, and
						// wraps it in a chooser so the user picks the mail app.
						Intent i = new Intent();
						i.setAction(Intent.ACTION_SEND);
						i.setType("plain/text");
						final String[] EMAIL;
						final String subject;
						final String body;
						EMAIL = new String[]{"support@example.com"};
						subject = "Question/Bug/Comment from KeyDirector user...";
						body = "Dear Developer,\n";
						i.putExtra(android.content.Intent.EXTRA_EMAIL, EMAIL);
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
						i.putExtra(android.content.Intent.EXTRA_TEXT, body);
						startActivity(Intent.createChooser(i, "Choose Email Client:"));
					}
				}
			});
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each analytics session opened here is closed in onStop, keeping starts and ends paired
		// per visible period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The only menu entry; its id Menu.FIRST is the case onOptionsItemSelected matches.
		menu.add(0, SEARCH_MENU_ID, 1, "SEARCH").setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SEARCH_MENU_ID: {
			onSearchRequested();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first search builds the anchor index in BuildAnchorDB and returns false. The search
	 * itself runs after onActivityResult sets the loaded flag. The request code must match the case
	 * there.
	 */
	public boolean onSearchRequested() {
		// The flag persists across launches, so once set the index build is skipped from then on.
		boolean anchordbloaded = prefs.getBoolean(getString(R.string.anchor_db_loaded), false);
		if (DEBUG) Log.d("jbh", "Help: onSearchRequested: anchordbloaded: " + anchordbloaded);
		boolean sent = false;
		if (!anchordbloaded) {
			Intent i = new Intent().setClass(this, BuildAnchorDB.class);
			startActivityForResult(i, KLConstants.BUILDANCHORDBREQUEST);
			sent = false;
		} else {
			FlurryAgent.onEvent("kd_help_search");
			// No initial query, no text selection, no extra app data, and a local rather than
			// global search.
			startSearch(null, false, null, false);
			sent = true;
		}
		return sent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle extras;
		if (DEBUG) Log.d("jbh", "KL: onActivityResult: entered...");
		// A cancelled result is handled before looking at the request code; the flag stays unset,
		// so the next search tries the build again.
		if (resultCode == RESULT_CANCELED) {
			mAnchorTotal = mAnchorSearchTotal = 0;
			Toast.makeText(Help.this, "ERROR: Search Index Init failed, please notify developer.", Toast.LENGTH_LONG)
					.show();
		} else {
			switch (requestCode) {
			case KLConstants.BUILDANCHORDBREQUEST:
				// A successful build must return both counts in the extras; getInt yields 0 for a
				// missing key.
				extras = intent.getExtras();
				mAnchorTotal = extras.getInt(getString(R.string.ANCHOR_TOTAL));
				mAnchorSearchTotal = extras.getInt(getString(R.string.ANCHOR_SEARCH_TOTAL));
				if (DEBUG) Log.d("jbh", "Help: onActivityResults: mAnchorTotal: " + mAnchorTotal
						+ " mAnchorSearchtotal: " + mAnchorSearchTotal);
				// commit writes synchronously, so the retry just below reads true and opens the
				// search box instead of starting the build a second time.
				prefs.edit().putBoolean(getString(R.string.anchor_db_loaded), true).commit();
				if (DEBUG) Log.d("jbh", "Help: onActivityResults: anchor_db_loaded set to TRUE");

				onSearchRequested(); // redo search
				break;
			} // switch
		} // else
	} // onActivityResult
	
} // class Help
