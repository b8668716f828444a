/*
 * Robolectric tests drive the help features end to end: the help command and each screen's Help
 * menu item opening the contents page, the contents page's JavaScript bridge, Startup filling the
 * anchor table once per docs version, the Faq and HowDoI expandable lists, and building and
 * querying the help search index. State carries between steps of one test through the settings
 * preferences (upgrade flag, anchor docs version, anchor_db_loaded) and the anchor database, so
 * tests that read anchors call startUp first. Helpers pop Robolectric's queues of started
 * activities to find the intent for one class, and run BuildAnchorDB until its worker thread
 * finishes.
 */
package com.jalronia;

import static com.jalronia.TestSupport.command;
import static com.jalronia.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The help jobs: Help pages and their bridge, the anchor table, Faq and HowDoI, help search and sysadb. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
	/**
	 * Bundled assets load under this URL prefix, so page assertions compare the full URL, e.g.
	 * ASSET + "1.html".
	 */
	private static final String ASSET = "file:///android_asset/";
	private final Context ctx = RuntimeEnvironment.getApplication();

	// ---- helpers ----

	private SharedPreferences settings() {
		// Mode 0 is MODE_PRIVATE; the file name comes from a string resource, and the tests read
		// the flags the screens write from this file.
		return ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0);
	}

	/** Startup as the launcher opens it after the EULA was accepted: it fills the anchor table. */
	private void startUp() {
		// Both flags are committed before Startup is built, so its create pass sees the EULA as
		// accepted and no upgrade pending; idle() then runs the work it posted to the main looper.
		ctx.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		settings().edit().putBoolean(ctx.getString(R.string.upgradepref), false).commit();
		Robolectric.buildActivity(Startup.class).setup();
		idle();
	}

	private List<Integer> anchorIds() {
		// Ids are returned in getAllAnchors order, so comparing against a list such as 1..11 also
		// checks the order; cleanup uses the same "test" tag the constructor was given.
		AnchorDB adb = new AnchorDB(ctx, "test");
		List<Integer> ids = new ArrayList<Integer>();
		for (AnchorObj ao : adb.getAllAnchors()) ids.add(ao.getId());
		adb.cleanup("test");
		return ids;
	}

	/**
	 * Each call pops entries off the started-activity queue; intents for other classes, and
	 * implicit ones with no component, are consumed and lost, and null comes back once the queue
	 * is empty.
	 */
	private static Intent nextStarted(Activity a, Class<?> cls) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	/**
	 * Works like nextStarted on the for-result queue, and also fails the test when the matching
	 * class was started with a different request code.
	 */
	private static Intent nextStartedForResult(Activity a, Class<?> cls, int requestCode) {
		org.robolectric.shadows.ShadowActivity.IntentForResult r;
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
			if (r.intent.getComponent().getClassName().equals(cls.getName())) {
				assertEquals(requestCode, r.requestCode);
				return r.intent;
			}
		}
		return null;
	}

	/** Runs BuildAnchorDB as started; it builds on its own thread and finishes with the totals. */
	private Intent runBuildAnchorDB(Intent started) throws InterruptedException {
		// setup() runs onCreate, which shows the progress dialog, so the latest dialog is taken at
		// once, before anything else can show another.
		BuildAnchorDB b = Robolectric.buildActivity(BuildAnchorDB.class, started).setup().get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Polls at most 400 times at 25 ms, about ten seconds, for the worker to finish; idle()
		// then runs the main-looper work it posted, and the assertions below fail if it timed out.
		for (int i = 0; i < 400 && !b.isFinishing(); i++) Thread.sleep(25);
		idle();
		assertTrue(b.isFinishing());
		assertTrue(shadowOf(progress).hasBeenDismissed());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		return shadowOf(b).getResultIntent();
	}

	private Help openHelp(Intent i) {
		return Robolectric.buildActivity(Help.class, i).setup().get();
	}

	private static WebView web(Help h) {
		return h.findViewById(R.id.webkit);
	}

	/** The search key as the old platform delivers it (down, then a tracked up). */
	private static void searchKey(Activity a) {
		View decor = a.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		// The long constructor is needed to set FLAG_TRACKING on the up event; the two-argument
		// form used for the down event cannot set flags.
		decor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH, 0, 0, 0, 0,
				KeyEvent.FLAG_TRACKING));
		idle();
	}

	/** The search dialog's query as the platform sends it to the searchable activity. */
	private SearchHelpResults search(String query) {
		// The query is passed untouched, so leading, trailing and whitespace-only queries reach
		// SearchHelpResults as typed.
		Intent i = new Intent(Intent.ACTION_SEARCH).setClass(ctx, SearchHelpResults.class)
				.putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchHelpResults.class, i).setup().get();
	}

	private static List<String> titles(SearchHelpResults r) {
		ListView list = r.findViewById(R.id.list);
		List<String> out = new ArrayList<String>();
		// A null convertView makes the adapter build a fresh row each time; text1 of each
		// TwoLineListItem holds the result title.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TwoLineListItem) list.getAdapter().getView(i, null, list)).getText1().getText().toString());
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<String>> groups(ExpandableListActivity a) {
		ExpandableListAdapter ad = a.getExpandableListAdapter();
		Map<String, List<String>> out = new java.util.LinkedHashMap<String, List<String>>();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			List<String> kids = new ArrayList<String>();
			for (int c = 0; c < ad.getChildrenCount(g); c++)
				kids.add(((Map<String, String>) ad.getChild(g, c)).get("faq_title"));
			out.put(((Map<String, String>) ad.getGroup(g)).get("category"), kids);
		}
		return out;
	}

	private static Intent tapChild(ExpandableListActivity a, int group, int child) {
		ExpandableListView elv = a.getExpandableListView();
		// Expanding first gives the child a flat position; with group 0 first in the list, child 0
		// sits at flat position 1, right after its header at 0.
		elv.expandGroup(group);
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		elv.performItemClick(null, flat, 0);
		return nextStarted(a, Help.class);
	}

	private static void assertAllGroups(ExpandableListActivity a, boolean expanded) {
		ExpandableListView elv = a.getExpandableListView();
		// Checks every group, so a single group left in the other state fails.
		for (int g = 0; g < a.getExpandableListAdapter().getGroupCount(); g++)
			assertEquals(expanded, elv.isGroupExpanded(g));
	}

	// ---- the jobs ----

	@Test
	public void helpCommandShowsTheContentsWithBackForwardAndQuit() throws Exception {
		KeyDirector kd = TestSupport.startKeyDirector(null).get();
		command(kd, "help");
		Intent started = nextStarted(kd, Help.class);
		Help help = openHelp(started);
		WebView wv = web(help);
		assertEquals(ASSET + "toc.html", shadowOf(wv).getLastLoadedUrl());
		// open() throws if the asset is absent, so this proves the loaded page ships with the app.
		ctx.getAssets().open("toc.html").close();

		// the WebView follows a link from the contents to a page
		shadowOf(wv).pushEntryToHistory(ASSET + "toc.html");
		shadowOf(wv).pushEntryToHistory(ASSET + "1.html");
		help.findViewById(R.id.back).performClick();
		assertEquals(ASSET + "toc.html", wv.getUrl());
		help.findViewById(R.id.forward).performClick();
		assertEquals(ASSET + "1.html", wv.getUrl());
		help.findViewById(R.id.quit).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void everyHelpMenuItemOpensTheContents() {
		LegacyContactsProvider.register();
		LegacyBrowserProvider.register();
		LauncherDB ldb = new LauncherDB(ctx);
		// The launcher is stored and the database closed before the screens are built, so their
		// setup reads it from storage.
		ldb.add(new BuiltinLauncher("dd", "date", "Show the date", LauncherObj.KILLCONTINUE), true);
		ldb.cleanup("test");
		Class<?>[] screens = { KeyDirector.class, Faq.class, HowDoI.class, BuiltinInfo.class, UrlInfo.class,
				ContactInfo.class, SMSContactInfo.class, EmailContactInfo.class, ToggleRingerMode.class, Export.class,
				BrowserHistory.class, BookmarkInfo.class, Settings.class, RestoreBackup.class, EditKeys.class,
				AppInfoIcons.class, KeyLauncherInfo.class, GridLauncherInfo.class };
		// The upgrade flag is cleared before building the screens, since KeyDirector is among
		// them.
		settings().edit().putBoolean(ctx.getString(R.string.upgradepref), false).commit();
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
			RoboMenu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			a.onPrepareOptionsMenu(menu);
			MenuItem help = null;
			// The title match ignores case; if several items match, the last one is used.
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getTitle().toString().equalsIgnoreCase("help")) help = menu.getItem(i);
			assertNotNull(screen.getSimpleName(), help);
			// Drains whatever the screen started during setup so the next intent read is the one
			// the Help item starts.
			while (shadowOf(a).getNextStartedActivity() != null) { }
			a.onOptionsItemSelected(help);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(screen.getSimpleName(), Help.class.getName(), i.getComponent().getClassName());
			// A null action marks the contents page; pages opened from search results carry
			// ACTION_VIEW instead.
			assertNull(screen.getSimpleName(), i.getAction());
		}
	}

	@Test
	public void contentsPageBridgeCallsStartWhatTheyName() throws Exception {
		Help help = openHelp(new Intent(ctx, Help.class));
		InputStream in = ctx.getAssets().open("toc.html");
		// The \A delimiter makes the Scanner return the whole stream as one token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();

		Map<String, String> opens = new HashMap<String, String>();
		opens.put("welcome", Welcome.class.getName());
		opens.put("faq", Faq.class.getName());
		opens.put("howdoi", HowDoI.class.getName());
		opens.put("question", Intent.ACTION_CHOOSER);
		Map<String, String> values = new HashMap<String, String>();
		values.put("getVersion", ctx.getString(R.string.version));
		values.put("getReleaseDate", ctx.getString(R.string.release_date));

		Set<String> called = new HashSet<String>();
		// Matches calls shaped like window.x.go('faq') or window.x.go(): group 1 is the bridge
		// name, group 2 the method, group 3 the quoted word, or null for empty parentheses.
		Matcher m = Pattern.compile("window\\.(\\w+)\\.(\\w+)\\(\\s*(?:'(\\w*)')?\\s*\\)").matcher(page);
		while (m.find()) {
			Object bridge = shadowOf(web(help)).getJavascriptInterface(m.group(1));
			assertNotNull(m.group(0), bridge);
			String arg = m.group(3);
			// The argument decides between the no-argument and the one-String method;
			// setAccessible lets reflection call it when the bridge class is not public.
			Method method = arg == null ? bridge.getClass().getMethod(m.group(2))
					: bridge.getClass().getMethod(m.group(2), String.class);
			method.setAccessible(true);
			Object out = arg == null ? method.invoke(bridge) : method.invoke(bridge, arg);
			idle();
			// Argument-free calls are getters whose results must equal the version and
			// release-date strings; calls with an argument must start an activity.
			if (arg == null) {
				called.add(m.group(2));
				assertEquals(m.group(0), values.get(m.group(2)), out);
				continue;
			}
			called.add(arg);
			Intent started = shadowOf(help).getNextStartedActivity();
			// 'question' must start a chooser wrapping an ACTION_SEND with recipient addresses,
			// not a named component.
			if (arg.equals("question")) {
				assertEquals(Intent.ACTION_CHOOSER, started.getAction());
				Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, mail.getAction());
				assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			} else {
				// An argument missing from opens makes the expected value null, so a link to an
				// unknown target fails here.
				assertEquals(arg, opens.get(arg), started.getComponent().getClassName());
			}
		}
		// Every listed target and getter must be called at least once by the page, so removing a
		// link from toc.html fails.
		Set<String> all = new HashSet<String>(opens.keySet());
		all.addAll(values.keySet());
		assertEquals(all, called);
	}

	@Test
	public void startupFillsAnchorsOncePerDocsVersionAndAgainWhenItChanges() throws Exception {
		startUp();
		// The docs version shipped with the app yields anchors 1 through 11.
		List<Integer> xmlIds = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		assertEquals(xmlIds, anchorIds());
		assertEquals("1", settings().getString(ctx.getString(R.string.anchor_docs_version), null));
		// The default true means an absent flag fails: a fresh fill must store false so the search
		// index is built again.
		assertFalse(settings().getBoolean(ctx.getString(R.string.anchor_db_loaded), true));

		// same version: left alone, so the built search index stays marked loaded
		settings().edit().putBoolean(ctx.getString(R.string.anchor_db_loaded), true).commit();
		startUp();
		assertEquals(xmlIds, anchorIds());
		assertTrue(settings().getBoolean(ctx.getString(R.string.anchor_db_loaded), false));

		// an older version with an anchor the new docs no longer have
		AnchorDB adb = new AnchorDB(ctx, "test");
		// A stale anchor 99 plus docs version "0" forces a reload, which must drop 99, store "1"
		// again and clear the loaded flag.
		adb.insertAnchor(ctx, new AnchorObj(99, "Old", AnchorObj.FAQ, "Old", "99.html", 1, "", false));
		adb.cleanup("test");
		settings().edit().putString(ctx.getString(R.string.anchor_docs_version), "0").commit();
		startUp();
		assertEquals(xmlIds, anchorIds());
		assertEquals("1", settings().getString(ctx.getString(R.string.anchor_docs_version), null));
		assertFalse(settings().getBoolean(ctx.getString(R.string.anchor_db_loaded), true));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The refill posts no notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void faqAndHowDoIListTheirAnchorsBySubcategoryAndOpenThePages() throws Exception {
		startUp();
		KeyDirector kd = TestSupport.startKeyDirector(null).get();
		command(kd, "faq");
		Faq faq = Robolectric.buildActivity(Faq.class, nextStarted(kd, Faq.class)).setup().get();
		Map<String, List<String>> expected = new java.util.LinkedHashMap<String, List<String>>();
		expected.put("Basics", Arrays.asList("What can I type on the command line?",
				"What do . and ! at the end of a command do?", "Which builtin commands are there?"));
		expected.put("Transcript", Arrays.asList("How is the transcript sorted?", "What can I do with transcript rows?"));
		assertEquals(expected, groups(faq));
		// Menu.FIRST + 1 expands every group and Menu.FIRST collapses them all.
		shadowOf(faq).clickMenuItem(Menu.FIRST + 1);
		assertAllGroups(faq, true);
		shadowOf(faq).clickMenuItem(Menu.FIRST);
		assertAllGroups(faq, false);
		// The first Basics question opens 1.html in a Help page that has a back button.
		Help page = openHelp(tapChild(faq, 0, 0));
		assertEquals(ASSET + "1.html", shadowOf(web(page)).getLastLoadedUrl());
		assertNotNull(page.findViewById(R.id.back));
		ctx.getAssets().open("1.html").close();

		command(kd, "howdoi");
		HowDoI how = Robolectric.buildActivity(HowDoI.class, nextStarted(kd, HowDoI.class)).setup().get();
		expected.clear();
		expected.put("Launchers", Arrays.asList("How do I add a launcher?", "How do I edit, rename or delete a launcher?"));
		expected.put("Web and Phone", Arrays.asList("How do I open a web page or search the web?",
				"How do I call a phone number?"));
		expected.put("Backup and Settings", Arrays.asList("How do I back up and restore?", "How do I change settings?"));
		assertEquals(expected, groups(how));
		shadowOf(how).clickMenuItem(Menu.FIRST + 1);
		assertAllGroups(how, true);
		shadowOf(how).clickMenuItem(Menu.FIRST);
		assertAllGroups(how, false);
		// The second Launchers how-to opens 7.html in a page without the back button, so the two
		// lists open pages differently.
		page = openHelp(tapChild(how, 0, 1));
		assertEquals(ASSET + "7.html", shadowOf(web(page)).getLastLoadedUrl());
		assertNull(page.findViewById(R.id.back));
		ctx.getAssets().open("7.html").close();
	}

	@Test
	public void firstHelpSearchBuildsTheIndexThenResultsOpenThePage() throws Exception {
		startUp();
		ActivityController<Help> hc = Robolectric.buildActivity(Help.class).setup();
		// With the index not yet loaded, the Help search item starts BuildAnchorDB for request 21;
		// once the OK result is handled the flag is true and no second build starts.
		shadowOf(hc.get()).clickMenuItem(Menu.FIRST);
		Intent build = nextStartedForResult(hc.get(), BuildAnchorDB.class, 21);
		TestSupport.returnResult(hc, build, Activity.RESULT_OK, runBuildAnchorDB(build));
		assertTrue(settings().getBoolean(ctx.getString(R.string.anchor_db_loaded), false));
		assertNull(nextStartedForResult(hc.get(), BuildAnchorDB.class, 21));

		// the platform sends the typed query to Help's default searchable activity
		PackageManager pm = ctx.getPackageManager();
		String searchable = pm.getActivityInfo(new ComponentName(ctx, Help.class), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		// The meta-data holds a name relative to the package, so package name plus that value must
		// be the full SearchHelpResults class name.
		assertEquals(SearchHelpResults.class.getName(), ctx.getPackageName() + searchable);
		List<ResolveInfo> ri = pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(ctx.getPackageName()), 0);
		assertEquals(SearchHelpResults.class.getName(), ri.get(0).activityInfo.name);

		// The padded two-word query must be trimmed; the three expected titles are asserted in
		// this order.
		SearchHelpResults results = search("  launcher rename ");
		assertEquals(Arrays.asList("What can I type on the command line?", "How do I add a launcher?",
				"How do I edit, rename or delete a launcher?"), titles(results));
		ListView list = results.findViewById(R.id.list);
		list.performItemClick(null, 1, 1);
		Intent open = nextStarted(results, Help.class);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("6.html", open.getDataString());
		assertTrue(open.getBooleanExtra(ctx.getString(R.string.faq_hyper), false));
		assertTrue(results.isFinishing());
		assertEquals(ASSET + "6.html", shadowOf(web(openHelp(open))).getLastLoadedUrl());

		// No match and a whitespace-only query each show their own toast and finish the results
		// screen.
		results = search("zebra");
		assertEquals("No search results found for 'zebra'", ShadowToast.getTextOfLatestToast());
		assertTrue(results.isFinishing());
		results = search("   ");
		assertEquals("No search results for empty or invalid query.", ShadowToast.getTextOfLatestToast());
		assertTrue(results.isFinishing());
	}

	@Test
	public void sysadbRebuildsTheIndexAndResultsStaySingle() throws Exception {
		startUp();
		ActivityController<KeyDirector> kc = TestSupport.startKeyDirector(null);
		// Running sysadb twice rebuilds the index twice; the single "brow" result afterwards shows
		// the rebuild leaves no duplicate rows.
		for (int round = 0; round < 2; round++) {
			command(kc.get(), "sysadb");
			Intent build = nextStartedForResult(kc.get(), BuildAnchorDB.class, 21);
			assertNotNull(build);
			TestSupport.returnResult(kc, build, Activity.RESULT_OK, runBuildAnchorDB(build));
		}
		assertEquals(Arrays.asList("How do I open a web page or search the web?"), titles(search("brow")));
	}

	// ---- rules and error paths ----

	@Test
	public void searchKeyOnTheListsBuildsTheIndexUntilItIsLoaded() throws Exception {
		startUp();
		ActivityController<Faq> fc = Robolectric.buildActivity(Faq.class).setup();
		searchKey(fc.get());
		Intent build = nextStartedForResult(fc.get(), BuildAnchorDB.class, 21);
		assertNotNull(build);
		// A cancelled build shows the error toast and leaves the flag false, so the next search
		// key starts the build again.
		TestSupport.returnResult(fc, build, Activity.RESULT_CANCELED, null);
		assertEquals("ERROR: Search Index Init failed, please notify developer.", ShadowToast.getTextOfLatestToast());
		assertFalse(settings().getBoolean(ctx.getString(R.string.anchor_db_loaded), false));
		searchKey(fc.get());
		assertNotNull(nextStartedForResult(fc.get(), BuildAnchorDB.class, 21));

		ActivityController<HowDoI> hc = Robolectric.buildActivity(HowDoI.class).setup();
		searchKey(hc.get());
		build = nextStartedForResult(hc.get(), BuildAnchorDB.class, 21);
		// After an OK build the flag is set, and the next search key must not start another build.
		TestSupport.returnResult(hc, build, Activity.RESULT_OK, runBuildAnchorDB(build));
		assertTrue(settings().getBoolean(ctx.getString(R.string.anchor_db_loaded), false));
		searchKey(hc.get());
		assertNull(nextStartedForResult(hc.get(), BuildAnchorDB.class, 21));
	}
}
