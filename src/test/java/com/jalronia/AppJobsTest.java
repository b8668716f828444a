/*
 * Robolectric tests that drive KeyDirector as a user would. Fake launchable apps are registered
 * with the shadow package manager, app rows are stored directly in AppDB, and commands are typed
 * through TestSupport. Each activity KeyDirector starts for a result is captured, built by hand,
 * clicked, and its result is handed back, so each test follows the whole round trip. The static
 * AppDB.imageHash is shared by every test and is cleared around each one.
 */
package com.jalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app list, the app and builtin pickers and launching an app by name. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * The application context; AppDB, the package manager shadow and shared preferences all go
	 * through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by startKd; tests that read KeyDirector's started activities or transcript must call it
	 * first.
	 */
	private ActivityController<KeyDirector> kdc;
	private KeyDirector kd;

	@Before
	public void setUp() {
		// imageHash is static, so icons cached by one test's service would otherwise show up in
		// the next test's assertions.
		AppDB.imageHash.clear();
	}

	@After
	public void tearDown() {
		AppDB.imageHash.clear();
	}

	/** A launchable app, as the package manager lists it. */
	private void install(String label, String pkg, String cls) {
		ActivityInfo ai = shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, cls));
		// The label is what the app list shows and what a typed command has to match.
		ai.nonLocalizedLabel = label;
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER filter is what makes the activity come back from a query for
		// launchable apps.
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, cls), f);
	}

	/**
	 * Arguments come as name, package, class triples; a count that is not a multiple of three runs
	 * past the array end.
	 */
	private void store(String... namePkgCls) {
		AppDB ac = new AppDB(ctx, "test");
		for (int i = 0; i < namePkgCls.length; i += 3)
			ac.add(ctx, namePkgCls[i], namePkgCls[i + 1], namePkgCls[i + 2], null, "Continue");
		// cleanup releases the handle opened above; every open in these helpers uses the same tag.
		ac.cleanup("test");
	}

	private int appCount() {
		AppDB ac = new AppDB(ctx, "test");
		int n = ac.size();
		ac.cleanup("test");
		return n;
	}

	private void startKd() {
		kdc = TestSupport.startKeyDirector(null);
		kd = kdc.get();
	}

	private IntentForResult nextForResult(Class<?> cls, int request) {
		// Pops the oldest start-for-result not yet read, so calls must come in the order
		// KeyDirector made the starts.
		IntentForResult next = shadowOf(kd).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		assertEquals(request, next.requestCode);
		return next;
	}

	/** Runs the BuildAppList that KeyDirector started until its worker finishes, then hands back the result. */
	private void runBuildAppList(IntentForResult started) throws InterruptedException {
		// setup runs create, start and resume, which starts the list-building worker and its
		// progress dialog.
		BuildAppList bal = Robolectric.buildActivity(BuildAppList.class, started.intent).setup().get();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals("Building application list...", shadowOf((AlertDialog) progress).getTitle().toString());
		// Polls up to 500 times at 10 ms, about 5 seconds, for the worker thread to finish the
		// activity.
		for (int i = 0; i < 500 && !bal.isFinishing(); i++) Thread.sleep(10);
		assertTrue(bal.isFinishing());
		// Idling the main looper runs what the worker posted, including dismissing the progress
		// dialog.
		TestSupport.idle();
		assertFalse(progress.isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(bal).getResultCode());
		// Delivers the list result to KeyDirector, so its handling of the new list runs before the
		// test goes on.
		TestSupport.returnResult(kdc, started.intent, Activity.RESULT_OK, shadowOf(bal).getResultIntent());
	}

	private <T extends Activity> T open(IntentForResult started, Class<T> cls) {
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	private static void clickRow(android.app.ListActivity a, int position) {
		ListView lv = a.getListView();
		// The row view comes from the adapter rather than from the list's children, so the click
		// does not depend on layout.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		// Idling runs the work the click handler posted, including the picker's finish.
		TestSupport.idle();
	}

	private void handBack(IntentForResult started, Activity picker) {
		// The picker must have finished itself from the click; its result code and data are
		// forwarded unchanged.
		assertTrue(picker.isFinishing());
		TestSupport.returnResult(kdc, started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The next started activity other than Welcome. */
	private Intent nextLaunch() {
		Intent next = shadowOf(kd).getNextStartedActivity();
		// Welcome starts are skipped, so the check sees the app launch whatever KeyDirector
		// started ahead of it.
		while (next != null && next.getComponent() != null
				&& Welcome.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(kd).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private void assertLaunched(Intent launch, String pkg, String cls) {
		assertEquals(new ComponentName(pkg, cls), launch.getComponent());
		// A launch must look like one from the home screen, with MAIN action and LAUNCHER
		// category, not just the right component.
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void firstResumeBuildsTheAppListAndATypedNameLaunchesTheApp() throws Exception {
		install("Calculator", "com.example.calc", "com.example.calc.Calc");
		install("Notes", "com.example.notes", "com.example.notes.Main");
		// With no stored apps, resuming KeyDirector starts BuildAppList for a result.
		startKd();

		// the two apps and this app's own launcher activity
		runBuildAppList(nextForResult(BuildAppList.class, KeyDirector.BUILD_APP_ACTIVITY));
		assertEquals("Refreshed 3 applications", ShadowToast.getTextOfLatestToast());
		assertEquals(3, appCount());

		// Typing a stored app's label launches it and logs a transcript row under that label.
		TestSupport.command(kd, "Calculator");
		assertLaunched(nextLaunch(), "com.example.calc", "com.example.calc.Calc");
		assertNotNull(TestSupport.row(kd, "Calculator"));
	}

	@Test
	public void refappRebuildsTheAppList() throws Exception {
		// A stored row makes the list non-empty, so resume starts no build, as the assertNull
		// below checks.
		store("Gone", "com.example.gone", "com.example.gone.Main");
		install("Calculator", "com.example.calc", "com.example.calc.Calc");
		startKd();
		assertNull(shadowOf(kd).getNextStartedActivityForResult());

		TestSupport.command(kd, "refapp");
		assertEquals("Refresh application list", TestSupport.row(kd, "refapp").get("EXPANDED"));
		// The rebuild replaces the table: Gone is not installed and disappears, and Calculator is
		// added with its class.
		runBuildAppList(nextForResult(BuildAppList.class, KeyDirector.BUILD_APP_ACTIVITY));

		AppDB ac = new AppDB(ctx, "test");
		assertNull(ac.get("Gone"));
		assertEquals("com.example.calc.Calc", ac.get("Calculator").getCls());
		ac.cleanup("test");
	}

	@Test
	public void appPickerLaunchesAndLogsThePick() {
		install("Notes", "com.example.notes", "com.example.notes.Main");
		// Notes is stored first, but the picker orders the rows Alpha, Notes, so row 1 is Notes.
		store("Notes", "com.example.notes", "com.example.notes.Main", "Alpha", "com.example.alpha", "com.example.alpha.A");
		startKd();

		TestSupport.command(kd, "app");
		IntentForResult started = nextForResult(AppInfoIcons.class, KeyDirector.APP_ACTIVITY);
		AppInfoIcons aii = open(started, AppInfoIcons.class);
		assertEquals(2, aii.getListAdapter().getCount());
		clickRow(aii, 1);
		handBack(started, aii);

		assertLaunched(nextLaunch(), "com.example.notes", "com.example.notes.Main");
		// The picker command is logged with its expansion, and the launched app gets its own row.
		assertEquals("Select application", TestSupport.row(kd, "app").get("EXPANDED"));
		assertNotNull(TestSupport.row(kd, "Notes"));
	}

	@Test
	public void optionsMenuOpensTheAppAndBuiltinPickers() {
		store("Notes", "com.example.notes", "com.example.notes.Main");
		startKd();
		// Menu.FIRST + 2 opens the app picker and Menu.FIRST + 3 the builtin picker, whose request
		// code is that menu id.
		assertTrue(shadowOf(kd).clickMenuItem(Menu.FIRST + 2));
		nextForResult(AppInfoIcons.class, KeyDirector.APP_ACTIVITY);
		assertTrue(shadowOf(kd).clickMenuItem(Menu.FIRST + 3));
		nextForResult(BuiltinInfo.class, Menu.FIRST + 3);
	}

	@Test
	public void appPickerSearchAndLetterJumpSelectTheFirstMatch() {
		// Sorted without regard to case, the picker shows alpha (0), Calculator (1), Camera (2),
		// Notes (3).
		store("Notes", "n", "n.N", "Camera", "c", "c.C", "alpha", "a", "a.A", "Calculator", "k", "k.K");
		startKd();
		TestSupport.command(kd, "app");
		AppInfoIcons aii = open(nextForResult(AppInfoIcons.class, KeyDirector.APP_ACTIVITY), AppInfoIcons.class);

		// Menu.FIRST + 1 opens the search dialog; onSearchRequested below brings back the same
		// dialog, so its views are found through it again.
		assertTrue(shadowOf(aii).clickMenuItem(Menu.FIRST + 1));
		AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.search_applist)).setText("CAM");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// CAM matches Camera without regard to case, but not Calculator, and selects position 2
		// with the name in a toast.
		assertEquals("Camera", ShadowToast.getTextOfLatestToast());
		assertEquals(2, aii.getSelectedItemPosition());

		aii.onSearchRequested();
		((EditText) search.findViewById(R.id.search_applist)).setText("zz");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("No Match...", ShadowToast.getTextOfLatestToast());

		ListView lv = aii.getListView();
		// A letter key jumps to the first row starting with that letter and toasts it: N goes to
		// Notes (3), A to alpha (0) despite the case, and Z matches nothing, so the key is left
		// unhandled.
		assertTrue(lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N)));
		assertEquals("N", ShadowToast.getTextOfLatestToast());
		assertEquals(3, aii.getSelectedItemPosition());
		assertTrue(lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(0, aii.getSelectedItemPosition());
		assertFalse(lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
	}

	private String iconsItemTitle(Activity a) {
		// A fresh menu is built and prepared on each call, so the title reflects the current
		// preference.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(Menu.FIRST).getTitle().toString();
	}

	private boolean iconsPref() {
		// The icons flag lives in settingprefs and counts as off until set.
		return ctx.getSharedPreferences("settingprefs", 0).getBoolean(ctx.getString(R.string.prefs_app_icons_display), false);
	}

	/** Runs the BuildImageHashService that was started until the icon of pkg/cls is cached and its worker is done. */
	private void runImageHashService(String key) throws InterruptedException {
		Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BuildImageHashService.class.getName(), svc.getComponent().getClassName());
		// startCommand runs onStartCommand once, which sets off the service's worker.
		Robolectric.buildService(BuildImageHashService.class, svc).create().startCommand(0, 1);
		// Polls up to about 5 seconds for this app's icon to appear in the shared cache.
		for (int i = 0; i < 500 && AppDB.imageHash.get(key) == null; i++) Thread.sleep(10);
		assertNotNull(AppDB.imageHash.get(key));
		// the worker may still be adding other apps' icons (KeyDirector's own): let it finish
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith(BuildImageHashService.class.getName())) { t.join(5000); break; }
	}

	@Test
	public void iconsItemTurnsIconsOnThroughTheServiceAndOffClearsThem() throws Exception {
		install("Notes", "com.example.notes", "com.example.notes.Main");
		store("Notes", "com.example.notes", "com.example.notes.Main");
		startKd();
		TestSupport.command(kd, "app");
		AppInfoIcons aii = open(nextForResult(AppInfoIcons.class, KeyDirector.APP_ACTIVITY), AppInfoIcons.class);

		// Icons start off, so the item offers to show them.
		assertEquals("Show icons", iconsItemTitle(aii));
		// Clicking sets the preference, toasts and starts BuildImageHashService, which is then run
		// until the cache is filled.
		assertTrue(shadowOf(aii).clickMenuItem(Menu.FIRST));
		assertTrue(iconsPref());
		assertEquals("Rebuilding application icons...", ShadowToast.getTextOfLatestToast());
		runImageHashService(AppDB.imageHashKey("com.example.notes", "com.example.notes.Main"));

		assertEquals("Hide icons", iconsItemTitle(aii));
		// Turning icons off clears the shared cache at once and starts no service; the earlier
		// start was already read, so any new one would show.
		shadowOf(aii).clickMenuItem(Menu.FIRST);
		assertFalse(iconsPref());
		assertTrue(AppDB.imageHash.isEmpty());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void settingsIconsCheckboxStartsTheServiceAndClearsTheIcons() throws Exception {
		install("Notes", "com.example.notes", "com.example.notes.Main");
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		ListView lv = s.getListView();
		// The preference is found by identity against each adapter item, since its list position
		// is not fixed.
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) == s.findPreference(ctx.getString(R.string.prefs_app_icons_display))) pos = i;

		// A click with no view toggles the checkbox as a tap would; this first click turns icons
		// on and starts the service.
		lv.performItemClick(null, pos, 0);
		TestSupport.idle();
		assertTrue(iconsPref());
		runImageHashService(AppDB.imageHashKey("com.example.notes", "com.example.notes.Main"));

		// The second click turns icons off and empties the cache.
		lv.performItemClick(null, pos, 0);
		TestSupport.idle();
		assertFalse(iconsPref());
		assertTrue(AppDB.imageHash.isEmpty());
	}

	/** Long-presses row position and picks the uninstall item of the context menu. */
	private void uninstall(AppInfoIcons aii, int position) {
		ListView lv = aii.getListView();
		// getChildAt takes the position as a child index, which holds while the list is scrolled
		// to the top.
		assertTrue(lv.getChildAt(position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the long-press menu must be Uninstall.
		assertEquals("Uninstall", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		TestSupport.idle();
	}

	@Test
	public void uninstallItemDropsTheRowAndAsksToUninstallBackingUpForThisApp() {
		// Sorted, the rows are KeyDirector (0), which names this app's own package, and Notes (1).
		store("Notes", "com.example.notes", "com.example.notes.Main", "KeyDirector", "com.jalronia", "com.jalronia.Startup");
		startKd();
		TestSupport.command(kd, "app");
		AppInfoIcons aii = open(nextForResult(AppInfoIcons.class, KeyDirector.APP_ACTIVITY), AppInfoIcons.class);

		// Removing another app drops its row and asks the system to delete its package, without
		// writing a backup.
		uninstall(aii, 1);
		assertEquals(1, aii.getListAdapter().getCount());
		Intent remove = shadowOf(aii).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, remove.getAction());
		assertEquals("package:com.example.notes", remove.getDataString());
		File bak = new File(Environment.getExternalStorageDirectory(), "keydirector_bak");
		// A missing folder and an empty folder both mean no backup was written.
		assertFalse(bak.exists() && bak.list().length > 0);

		// Uninstalling this app's own package first saves a backup, so one file appears in
		// keydirector_bak.
		uninstall(aii, 0);
		assertEquals(0, aii.getListAdapter().getCount());
		assertEquals("package:com.jalronia", shadowOf(aii).getNextStartedActivity().getDataString());
		assertEquals("Backup Saved on SDCard.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, bak.list().length);
	}

	@Test
	public void builtinPickerListsTheBuiltinsAndRunsThePick() {
		store("Notes", "com.example.notes", "com.example.notes.Main");
		startKd();
		TestSupport.command(kd, "builtin");
		IntentForResult started = nextForResult(BuiltinInfo.class, Menu.FIRST + 3);
		BuiltinInfo bi = open(started, BuiltinInfo.class);

		String[] words = ctx.getResources().getStringArray(R.array.builtin_cmds);
		String[] descr = ctx.getResources().getStringArray(R.array.builtin_cmds_descr);
		// There is one row per builtin_cmds entry, and each row's EXPANDED holds the matching
		// description.
		assertEquals(words.length, bi.getListAdapter().getCount());
		int date = java.util.Arrays.asList(words).indexOf("date");
		@SuppressWarnings("unchecked")
		Map<String, String> row = (Map<String, String>) bi.getListAdapter().getItem(date);
		assertEquals(descr[date], row.get("EXPANDED"));

		// Picking date runs it, so both the builtin picker command and date get transcript rows.
		clickRow(bi, date);
		handBack(started, bi);
		assertEquals("Select builtin command", TestSupport.row(kd, "builtin").get("EXPANDED"));
		assertNotNull(TestSupport.row(kd, "date"));
	}
}
