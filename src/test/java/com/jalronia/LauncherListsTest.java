/*
 * Tests for the launcher lists and for the new-app path. KeyLauncherInfo and GridLauncherInfo are
 * opened from KeyDirector or its menu and checked for their entries, item picks, context menus,
 * search, letter jumps and added launchers; the grid is also checked for its remembered size.
 * Every test shares a LauncherJobsTest instance that supplies KeyDirector, the contacts provider
 * and the store helpers, plus three seeded launchers. The package tests deliver the package
 * broadcast straight to the manifest receiver, then follow the AddAppLauncher it starts.
 */
package com.jalronia;

import static com.jalronia.LauncherJobsTest.extras;
import static com.jalronia.LauncherJobsTest.menu;
import static com.jalronia.LauncherJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher lists (keyl, grid) and the new-app launcher (AddRemoveAppReceiver, AddAppLauncher). */
@RunWith(RobolectricTestRunner.class)
public class LauncherListsTest {
	final LauncherJobsTest j = new LauncherJobsTest();

	@Before
	public void setUp() {
		j.setUp();
		// Three launchers are seeded; the lists show them sorted by name as news, nt and when, and
		// a later launcher such as paper or txt lands between nt and when.
		j.seed(new UrlLauncher("news", "news.example.org", "(no title)", "Continue"));
		j.seed(new AppLauncher("nt", "Notes", LauncherJobsTest.PKG, LauncherJobsTest.CLS, "Continue"));
		j.seed(new BuiltinLauncher("when", "date", "Show the date", "Continue"));
	}

	/** Opens the list that KeyDirector started for a result. */
	<T extends Activity> ActivityController<T> open(Class<T> cls, Intent started) {
		// The list is built from the intent KeyDirector started, so it gets the same action and
		// extras.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup();
	}

	@SuppressWarnings("unchecked")
	static String entry(AdapterView<?> v, int pos) {
		// Each adapter item is a map, and ENTRY holds the launcher name.
		return ((Map<String, String>) v.getItemAtPosition(pos)).get("ENTRY");
	}

	/** Long-presses item pos and picks the context-menu item with this title. */
	static void contextMenu(AbsListView v, int pos, String title) {
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible position.
		assertTrue(v.showContextMenuForChild(v.getChildAt(pos - v.getFirstVisiblePosition())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The context menu shows as an alert dialog whose adapter items carry the titles; an
		// unmatched title clicks nothing.
		Adapter items = shadowOf(d).getAdapter(); // the menu's items, titled
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItem(i).toString())) shadowOf(d).clickOnItem(i);
		}
		TestSupport.idle();
	}

	@Test
	public void keylListsEveryLauncherAndAPickRunsIt() {
		TestSupport.command(j.kd, "keyl");
		Intent started = next(j.kd);
		ActivityController<KeyLauncherInfo> k = open(KeyLauncherInfo.class, started);
		ListView lv = k.get().getListView();
		assertEquals(3, lv.getCount());
		assertEquals("news", entry(lv, 0));
		assertEquals("nt", entry(lv, 1));
		assertEquals("when", entry(lv, 2));

		shadowOf(lv).performItemClick(0);
		// The list's result is returned to KeyDirector by hand, and KeyDirector then runs the
		// picked launcher.
		TestSupport.returnResult(j.c, started, shadowOf(k.get()).getResultCode(), shadowOf(k.get()).getResultIntent());
		assertEquals(Uri.parse("http://news.example.org"), next(j.kd).getData());
		assertEquals("URL: http://news.example.org Title: (no title)", TestSupport.row(j.kd, "news").get("EXPANDED"));
	}

	@Test
	public void keylContextMenuRenamesEditsAndDeletes() {
		TestSupport.command(j.kd, "keyl");
		ActivityController<KeyLauncherInfo> k = open(KeyLauncherInfo.class, next(j.kd));
		ListView lv = k.get().getListView();

		contextMenu(lv, 0, "Rename");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.rename_edit)).setText("paper");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Renaming refreshes the list: nt, paper, when puts paper at position 1.
		assertEquals("paper", entry(lv, 1));
		assertNull(j.stored("news"));

		contextMenu(lv, 1, "Edit");
		Intent edit = next(k.get());
		assertEquals("paper", edit.getStringExtra("KEYSTRING"));
		// No name and toggle 0 means only the kill type changes; the result goes back to the list
		// controller.
		LauncherJobsTest.editKeys(k, edit, null, 0, null, R.id.close);
		assertEquals("Close", j.stored("paper").getKillType());

		contextMenu(lv, 0, "Delete");
		// Deleting position 0, now nt, leaves two entries.
		assertNull(j.stored("nt"));
		assertEquals(2, lv.getCount());
	}

	/** Search (the search key's dialog) and a letter key both select the first launcher that starts so. */
	static void searchAndLetterJump(Activity a, AdapterView<?> v) {
		a.onSearchRequested();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.search_launchers)).setText("WH");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("when", ShadowToast.getTextOfLatestToast());
		assertEquals(2, v.getSelectedItemPosition());

		// Focus sends the key event to the list; dispatchKeyEvent returns true when the list
		// handles it.
		v.requestFocus();
		assertTrue(v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N)));
		// The letter is toasted in upper case, and news, the first name starting with n, is
		// selected.
		assertEquals("N", ShadowToast.getTextOfLatestToast());
		assertEquals(0, v.getSelectedItemPosition());
	}

	@Test
	public void keylSearchAndLetterJumpSelect() {
		TestSupport.command(j.kd, "keyl");
		KeyLauncherInfo k = open(KeyLauncherInfo.class, next(j.kd)).get();
		searchAndLetterJump(k, k.getListView());
	}

	@Test
	public void keylAddFromItsMenuJoinsTheList() {
		TestSupport.command(j.kd, "keyl");
		ActivityController<KeyLauncherInfo> k = open(KeyLauncherInfo.class, next(j.kd));
		menu(k.get(), "Add launcher");
		LauncherJobsTest.editKeys(k, next(k.get()), "paper", R.id.selecturl, LauncherJobsTest.urlPick("paper.example.org"), R.id.resume);
		assertEquals("paper", entry(k.get().getListView(), 2));
		assertEquals("http://paper.example.org", ((UrlLauncher) j.stored("paper")).getExpandedUrl());
	}

	@Test
	public void gridListsEveryLauncherAndAPickRunsIt() {
		long ann = j.contacts.addPerson("Ann Lee");
		j.contacts.addPhone(ann, 2, "5551234567");
		SMSContact sms = new SMSContact("txt", "Ann Lee", "5551234567", "MOBILE:", "Continue");
		// The message is stored on the launcher, so a pick from the grid sends it without typed
		// words.
		sms.setMsg("on my way");
		j.seed(sms);
		TestSupport.command(j.kd, "grid");
		Intent started = next(j.kd);
		ActivityController<GridLauncherInfo> g = open(GridLauncherInfo.class, started);
		GridView gv = g.get().findViewById(R.id.grid);
		assertEquals(4, gv.getCount());
		// Four entries with txt sorted third: news, nt, txt, when.
		assertEquals("txt", entry(gv, 2));

		gv.performItemClick(gv.getChildAt(2), 2, 2);
		TestSupport.returnResult(j.c, started, shadowOf(g.get()).getResultCode(), shadowOf(g.get()).getResultIntent());
		assertEquals("on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The transcript row's expansion ends with the sent message in backquotes.
		assertTrue(TestSupport.row(j.kd, "txt").get("EXPANDED").endsWith("Msg: `on my way`"));
	}

	@Test
	public void gridFromTheOptionsMenuRenamesEditsAndDeletesByContextMenu() {
		menu(j.kd, "Launchers");
		ActivityController<GridLauncherInfo> g = open(GridLauncherInfo.class, next(j.kd));
		GridView gv = g.get().findViewById(R.id.grid);

		contextMenu(gv, 0, "Rename");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.rename_edit)).setText("paper");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("paper", entry(gv, 1));
		assertNull(j.stored("news"));

		contextMenu(gv, 1, "Edit");
		Intent edit = next(g.get());
		assertEquals("paper", edit.getStringExtra("KEYSTRING"));
		LauncherJobsTest.editKeys(g, edit, null, 0, null, R.id.exit);
		assertEquals("Exit", j.stored("paper").getKillType());

		contextMenu(gv, 0, "Delete");
		assertNull(j.stored("nt"));
		assertEquals(2, gv.getCount());
	}

	@Test
	public void gridSearchAndLetterJumpSelect() {
		TestSupport.command(j.kd, "grid");
		GridLauncherInfo g = open(GridLauncherInfo.class, next(j.kd)).get();
		searchAndLetterJump(g, (GridView) g.findViewById(R.id.grid));
	}

	@Test
	public void gridAddFromItsMenuJoinsTheGrid() {
		TestSupport.command(j.kd, "grid");
		ActivityController<GridLauncherInfo> g = open(GridLauncherInfo.class, next(j.kd));
		menu(g.get(), "Add launcher");
		LauncherJobsTest.editKeys(g, next(g.get()), "paper", R.id.selecturl, LauncherJobsTest.urlPick("paper.example.org"), R.id.resume);
		assertEquals("paper", entry((GridView) g.get().findViewById(R.id.grid), 2));
		assertEquals("http://paper.example.org", ((UrlLauncher) j.stored("paper")).getExpandedUrl());
	}

	@Test
	public void gridSizeSwitchIsRemembered() {
		TestSupport.command(j.kd, "grid");
		GridLauncherInfo g = open(GridLauncherInfo.class, next(j.kd)).get();
		// The grid starts at column width 70, and the Larger grid menu item changes it to 92.
		assertEquals(70, ((GridView) g.findViewById(R.id.grid)).getRequestedColumnWidth());
		menu(g, "Larger grid");
		assertEquals(92, ((GridView) g.findViewById(R.id.grid)).getRequestedColumnWidth());

		// A new grid built without an intent still opens at 92, so the size choice is kept beyond
		// one instance.
		GridLauncherInfo again = Robolectric.buildActivity(GridLauncherInfo.class).setup().get();
		GridView gv = again.findViewById(R.id.grid);
		assertEquals(92, gv.getRequestedColumnWidth());
		// In the larger grid an item view's text size is 34.
		assertEquals(34f, ((TextView) gv.getAdapter().getView(0, null, gv)).getTextSize(), 0.1f);
		menu(again, "Smaller grid");
		// Smaller grid returns the same view to width 70.
		assertEquals(70, gv.getRequestedColumnWidth());
	}

	/**
	 * Delivers the platform's package broadcast (action plus package: data) to the receiver that the manifest
	 * registers. Robolectric registers manifest receivers by action alone, so sendBroadcast would match the
	 * data against no scheme and deliver nothing.
	 */
	void broadcast(String action, String pkg) {
		List<BroadcastReceiver> rs = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action));
		// Exactly one receiver must be registered for the action.
		assertEquals(1, rs.size());
		rs.get(0).onReceive(RuntimeEnvironment.getApplication(), new Intent(action, Uri.parse("package:" + pkg)));
		TestSupport.idle();
	}

	/**
	 * After the broadcast the app list holds Mail with its class, and the receiver has started
	 * AddAppLauncher from the application, so its intent is read from the application's shadow.
	 */
	AddAppLauncher installMail() {
		LauncherJobsTest.installApp("com.example.mail", "com.example.mail.Inbox", "Mail");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.mail");
		AppDB ac = new AppDB(j.ctx, "test");
		AppLauncher app = ac.get("Mail");
		ac.cleanup("test");
		assertEquals("com.example.mail.Inbox", app.getCls());
		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return open(AddAppLauncher.class, ask).get();
	}

	@Test
	public void installedAppJoinsTheAppListAndItsNewLauncherRuns() {
		AddAppLauncher a = installMail();
		TestSupport.type(a, R.id.etid, "ml");
		// Typing a free name creates the launcher and finishes the activity.
		assertTrue(a.isFinishing());
		TestSupport.command(j.kd, "ml");
		assertEquals("com.example.mail.Inbox", next(j.kd).getComponent().getClassName());
	}

	@Test
	public void aTakenNameOffersToReplaceTheLauncher() {
		AddAppLauncher a = installMail();
		TestSupport.type(a, R.id.etid, "news inbox");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The title names only "news", the first word of the typed "news inbox".
		assertEquals("Launcher name \"news\" is already used.", shadowOf(d).getTitle().toString());
		// Neutral lets the name be changed; the second typed name is taken as well, so the dialog
		// appears again.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // change: a second taken name
		TestSupport.idle();
		TestSupport.type(a, R.id.etid, "nt");
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Launcher name \"nt\" is already used.", shadowOf(d).getTitle().toString());
		// The dialog message shows the existing launcher's expanded description.
		assertEquals(j.stored("nt").getExpandedDescr(), shadowOf(d).getMessage().toString());
		// Positive replaces nt with an app launcher for the new package; news stays a UrlLauncher.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("com.example.mail", ((AppLauncher) j.stored("nt")).getPkg());
		assertTrue(j.stored("news") instanceof UrlLauncher);
		assertTrue(a.isFinishing());
	}

	@Test
	public void removedAppLeavesTheAppList() {
		// The package is removed from the package manager before the broadcast, and the receiver
		// drops Notes from the app list.
		shadowOf(j.ctx.getPackageManager()).removePackage(LauncherJobsTest.PKG);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, LauncherJobsTest.PKG);
		AppDB ac = new AppDB(j.ctx, "test");
		assertNull(ac.get("Notes"));
		ac.cleanup("test");
	}
}
