/*
 * Drives KeyDirector's url, hist, book and clbh commands end to end. Each test types a command and
 * catches the activity KeyDirector starts for a result. It builds that picker from the started
 * intent, acts in it, then feeds the picker's result code and intent back through
 * TestSupport.returnResult. setUp fills the shadowed browser store with one plain visit and one
 * bookmark, so the history picker shows two rows and the bookmark picker one. Tests then check the
 * VIEW intent KeyDirector fires and the transcript rows it logs. The helpers all read the kd and
 * kdc fields, so every test works on the KeyDirector that setUp built.
 */
package com.jalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The url, hist, book and clbh jobs, with the old browser provider standing in for the host's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyBrowserProvider.ShadowBrowser.class)
public class BrowserJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The store registered for this test. Tests read its count to see what a clear actually
	 * removed.
	 */
	private LegacyBrowserProvider browser;
	/**
	 * The controller is kept beside the activity because handing a result back goes through the
	 * controller, not the activity alone.
	 */
	private ActivityController<KeyDirector> kdc;
	private KeyDirector kd;

	@Before
	public void setUp() {
		browser = LegacyBrowserProvider.register();
		// The boolean marks a bookmark. The hist list shows both rows, the book list shows only
		// the flagged one, and a history clear leaves just the flagged one.
		browser.add("http://visited.example.org", false);
		browser.add("http://marked.example.org", true);
		TestSupport.listApp("Some App", "com.example.some", "com.example.some.Main");
		kdc = TestSupport.startKeyDirector(null);
		kd = kdc.get();
	}

	/**
	 * Asserting non-null here makes a command that started nothing fail at once, not with a
	 * NullPointerException further on.
	 */
	private IntentForResult nextForResult() {
		IntentForResult next = shadowOf(kd).getNextStartedActivityForResult();
		assertNotNull(next);
		return next;
	}

	private static <T extends Activity> T open(Class<T> cls, Intent started) {
		// Checking the component first makes a wrong target fail with a readable class-name
		// mismatch. setup() then runs the picker through create, start and resume.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private static void clickRow(ListActivity a, int position) {
		ListView lv = a.getListView();
		// getView with a null convert view inflates a fresh row, so the click carries a real view.
		// The id comes from the list, as a real tap would supply. idle() then runs the work the
		// click posted.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		TestSupport.idle();
	}

	private static String rowText(ListActivity a, int position) {
		ListView lv = a.getListView();
		android.view.View v = lv.getAdapter().getView(position, null, lv);
		// Assumes the adapter's row layout holds an android.R.id.text1 TextView, since the text is
		// read from a freshly inflated row.
		return ((android.widget.TextView) v.findViewById(android.R.id.text1)).getText().toString();
	}

	/** Hands the picker's own result back to KeyDirector. */
	private void handBack(IntentForResult started, Activity picker) {
		// A picker that has not finished, and so has set no result, fails here before anything
		// reaches KeyDirector.
		assertTrue(picker.isFinishing());
		TestSupport.returnResult(kdc, started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private void assertViewed(String url) {
		// Consumes the next started activity, so it must come after handBack. Calling it twice
		// would check the following intent, not the same one.
		Intent view = shadowOf(kd).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	@Test
	public void urlOpensTheTypedAddressAndLogsIt() {
		TestSupport.command(kd, "url");
		IntentForResult started = nextForResult();
		assertEquals(KeyDirector.URL_ACTIVITY, started.requestCode);
		UrlInfo ui = open(UrlInfo.class, started.intent);

		// An empty entry only toasts. The screen stays open, so the same picker can take a real
		// address next.
		TestSupport.type(ui, R.id.urletid, "");
		assertEquals("No URL Entered...CANCELED", ShadowToast.getTextOfLatestToast());
		assertFalse(ui.isFinishing());

		TestSupport.type(ui, R.id.urletid, "www.example.com");
		handBack(started, ui);
		assertViewed("http://www.example.com");
		assertNotNull(TestSupport.row(kd, "url"));
		// Two rows are logged: one named "url" and one named by the full address, whose EXPANDED
		// keeps the text as typed.
		assertEquals("www.example.com", TestSupport.row(kd, "http://www.example.com").get("EXPANDED"));
	}

	@Test
	public void urlHistoryButtonFromKeyDirectorRunsHist() {
		TestSupport.command(kd, "url");
		IntentForResult started = nextForResult();
		UrlInfo ui = open(UrlInfo.class, started.intent);
		// The history button finishes UrlInfo with a result that makes KeyDirector start
		// BrowserHistory next, with HISTORY_ACTIVITY as its request code.
		ui.findViewById(R.id.selecthist).performClick();
		handBack(started, ui);

		IntentForResult hist = nextForResult();
		assertEquals(KeyDirector.HISTORY_ACTIVITY, hist.requestCode);
		assertEquals(BrowserHistory.class.getName(), hist.intent.getComponent().getClassName());
	}

	@Test
	public void urlHistoryButtonFromEditKeysPicksFromBrowserHistory() {
		EditKeys ek = Robolectric.buildActivity(EditKeys.class).setup().get();
		ek.findViewById(R.id.selecturl).performClick();
		// From EditKeys, UrlInfo itself starts the history picker and receives its pick.
		// KeyDirector takes no part in this path.
		UrlInfo ui = open(UrlInfo.class, shadowOf(ek).getNextStartedActivityForResult().intent);
		ui.findViewById(R.id.selecthist).performClick();

		IntentForResult hist = shadowOf(ui).getNextStartedActivityForResult();
		BrowserHistory bh = open(BrowserHistory.class, hist.intent);
		// Row 1 is the bookmarked entry, which sits second in the history list.
		clickRow(bh, 1);
		// The result goes straight into UrlInfo, because UrlInfo, not KeyDirector, started
		// BrowserHistory.
		shadowOf(ui).receiveResult(hist.intent, shadowOf(bh).getResultCode(), shadowOf(bh).getResultIntent());

		assertTrue(ui.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
		Intent result = shadowOf(ui).getResultIntent();
		assertEquals("http://marked.example.org", result.getStringExtra(ctx.getString(R.string.URL)));
		// The default of true makes the assertion prove the extra was set to false, not merely
		// missing.
		assertFalse(result.getBooleanExtra(ctx.getString(R.string.URLBOOL), true));
	}

	@Test
	public void histListsTheVisitedUrlsAndOpensAndLogsThePick() {
		TestSupport.command(kd, "hist");
		IntentForResult started = nextForResult();
		assertEquals(KeyDirector.HISTORY_ACTIVITY, started.requestCode);
		BrowserHistory bh = open(BrowserHistory.class, started.intent);
		// Both rows are listed, the bookmark included. Row 0 is the plain visit.
		assertEquals(2, bh.getListAdapter().getCount());
		assertEquals("http://visited.example.org", rowText(bh, 0));

		clickRow(bh, 0);
		handBack(started, bh);
		assertViewed("http://visited.example.org");
		// The hist row's EXPANDED holds a fixed description, while the picked address gets its own
		// row.
		assertEquals("Select from browser history", TestSupport.row(kd, "hist").get("EXPANDED"));
		assertNotNull(TestSupport.row(kd, "http://visited.example.org"));
	}

	@Test
	public void histMenuClearsTheVisitedPagesAndKeepsBookmarks() {
		TestSupport.command(kd, "hist");
		BrowserHistory bh = open(BrowserHistory.class, nextForResult().intent);

		// Menu.FIRST is the clear item. It removes only the plain visit, so the store goes from 2
		// rows to 1 and the list refreshes to show just the bookmark.
		assertTrue(shadowOf(bh).clickMenuItem(android.view.Menu.FIRST));
		TestSupport.idle();
		assertEquals("Cleared Browser History....", ShadowToast.getTextOfLatestToast());
		assertEquals(1, browser.count());
		assertEquals(1, bh.getListAdapter().getCount());
		assertEquals("http://marked.example.org", rowText(bh, 0));

		// A second clear finds nothing to remove: the toast changes and the count stays at 1.
		shadowOf(bh).clickMenuItem(android.view.Menu.FIRST);
		assertEquals("No History to Clear....", ShadowToast.getTextOfLatestToast());
		assertEquals(1, browser.count());
	}

	@Test
	public void histWithCloseEndingClosesOnlyAfterThePick() {
		// With the trailing dot, KeyDirector stays open while the picker runs and finishes only
		// once the pick has been handled.
		TestSupport.command(kd, "hist.");
		IntentForResult started = nextForResult();
		assertFalse(kd.isFinishing());

		BrowserHistory bh = open(BrowserHistory.class, started.intent);
		clickRow(bh, 0);
		handBack(started, bh);
		assertViewed("http://visited.example.org");
		assertTrue(kd.isFinishing());
	}

	@Test
	public void bookListsTheBookmarksAndOpensAndLogsThePick() {
		TestSupport.command(kd, "book");
		IntentForResult started = nextForResult();
		assertEquals(KeyDirector.BOOKMARK_ACTIVITY, started.requestCode);
		BookmarkInfo bi = open(BookmarkInfo.class, started.intent);
		// Only the flagged row of the two appears here.
		assertEquals(1, bi.getListAdapter().getCount());
		assertEquals("http://marked.example.org", rowText(bi, 0));

		clickRow(bi, 0);
		handBack(started, bi);
		assertViewed("http://marked.example.org");
		assertEquals("Select browser bookmark", TestSupport.row(kd, "book").get("EXPANDED"));
		assertNotNull(TestSupport.row(kd, "http://marked.example.org"));
	}

	@Test
	public void emptyBrowserStoreCancelsBothPickers() {
		// A delete with a null selection empties the store, bookmark included.
		browser.delete(android.provider.Browser.BOOKMARKS_URI, null, null);
		TestSupport.command(kd, "hist");
		BrowserHistory bh = open(BrowserHistory.class, nextForResult().intent);
		// With nothing to list, each picker finishes at once with RESULT_CANCELED and a toast.
		assertTrue(bh.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bh).getResultCode());
		assertEquals("No History Url's to View/Select...CANCELED", ShadowToast.getTextOfLatestToast());

		TestSupport.command(kd, "book");
		BookmarkInfo bi = open(BookmarkInfo.class, nextForResult().intent);
		assertTrue(bi.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bi).getResultCode());
		assertEquals("No Bookmarks To Select...Canceled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clbhClearsTheHistoryOnceAndThenSaysThereIsNone() {
		TestSupport.command(kd, "clbh");
		// clbh works in place: it starts no activity, and the store goes from 2 rows to 1.
		assertEquals("Browser history cleared", ShadowToast.getTextOfLatestToast());
		assertEquals("Clear browser history", TestSupport.row(kd, "clbh").get("EXPANDED"));
		assertEquals(1, browser.count());

		TestSupport.command(kd, "clbh");
		assertEquals("No browser history to clear", ShadowToast.getTextOfLatestToast());
		// The row's COUNT reads "1" after two runs, so the run that found nothing to clear did not
		// add to it.
		assertEquals("1", TestSupport.row(kd, "clbh").get("COUNT"));
		assertNull(shadowOf(kd).getNextStartedActivity());
	}
}
