/*
 * Runs commands through KeyDirector and checks its transcript list. Tapping a row repeats its
 * command, a name with a count prefix keeps to one row, a context-menu delete survives a restart,
 * and reaching the row limit cuts the list. Each test starts with one app listed in AppDB. Rows
 * are found by their NAME value; tap turns the name into a list position and clicks the visible
 * child at that position.
 */
package com.jalronia;

import static com.jalronia.TestSupport.command;
import static com.jalronia.TestSupport.context;
import static com.jalronia.TestSupport.idle;
import static com.jalronia.TestSupport.row;
import static com.jalronia.TestSupport.startKeyDirector;
import static com.jalronia.TestSupport.transcript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** KeyDirector's transcript: tap to re-run, long-press delete, kept across restarts, halved at 100 rows. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptJobsTest {
	private final Context ctx = context();

	@Before
	public void oneAppListed() {
		// Runs before every test, so the app is listed before any KeyDirector is built.
		TestSupport.listApp("Calc", "com.example.calc", "com.example.calc.Main");
	}

	private static int position(KeyDirector kd, String name) {
		List<Map<String, String>> rows = transcript(kd);
		for (int i = 0; i < rows.size(); i++) {
			if (name.equals(rows.get(i).get("NAME"))) return i;
		}
		// A missing name fails the test, so position never returns a sentinel.
		throw new AssertionError("no row " + name);
	}

	private static void tap(KeyDirector kd, String name) {
		ListView lv = kd.getListView();
		int pos = position(kd, name);
		// getChildAt takes an index among the visible children, so pos minus the first visible
		// position is passed; a row scrolled out of view would get a null view.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	private static void drain(KeyDirector kd) {
		// Empties the started-activity queue, so the next getNextStartedActivity sees only what a
		// later tap starts.
		while (shadowOf(kd).getNextStartedActivity() != null) { }
	}

	@Test
	public void tappingARowRunsItsCommandAgain() {
		KeyDirector kd = startKeyDirector(null).get();
		command(kd, "date");
		command(kd, "srch cats");
		command(kd, "brow");
		drain(kd);

		tap(kd, "date");
		// Re-running date raises the same row's COUNT from 1 to 2 rather than adding a row.
		assertEquals("2", row(kd, "date").get("COUNT"));

		// A search row re-runs with its stored words.
		tap(kd, "srch");
		Intent chooser = shadowOf(kd).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("cats", search.getStringExtra(SearchManager.QUERY));

		// A browse row without an address re-runs bare and opens the url picker again.
		tap(kd, "brow");
		// brow was typed with no address, so the tap opens UrlInfo again and the row's count goes
		// to 2.
		assertEquals(UrlInfo.class.getName(), shadowOf(kd).getNextStartedActivity().getComponent().getClassName());
		assertEquals("2", row(kd, "brow").get("COUNT"));
	}

	@Test
	public void aNameWithACountPrefixAddsToItsOneRow() {
		LauncherDB ldb = new LauncherDB(ctx);
		// Keys that carry the prefix (2); the transcript row is named when, without the prefix.
		ldb.add(new BuiltinLauncher("(2)when", "date", "Show the date", "Continue"), false);
		ldb.cleanup("test");
		KeyDirector kd = startKeyDirector(null).get();
		command(kd, "(2)when");
		command(kd, "(2)when");
		// Two runs give COUNT 2, one per run, and only one row is named when.
		assertEquals("2", row(kd, "when").get("COUNT"));
		int rows = 0;
		for (Map<String, String> r : transcript(kd)) {
			if ("when".equals(r.get("NAME"))) rows++;
		}
		assertEquals(1, rows);
	}

	@Test
	public void longPressDeleteRemovesARowAndTheRestSurviveARestart() {
		ActivityController<KeyDirector> c = startKeyDirector(null);
		KeyDirector kd = c.get();
		command(kd, "date");
		command(kd, "time");
		String dateShown = row(kd, "date").get("EXPANDED");

		ListView lv = kd.getListView();
		// A long press on time's visible child opens the context menu as a dialog whose first item
		// is the delete entry.
		lv.showContextMenuForChild(lv.getChildAt(position(kd, "time") - lv.getFirstVisiblePosition()));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.deletetranscriptitem), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		idle();

		assertNull(row(kd, "time"));
		assertEquals("Transcript item deleted...", ShadowToast.getTextOfLatestToast());

		// Destroying the activity and starting a fresh one shows the delete was stored, not just
		// dropped from the adapter; date's EXPANDED text must come back unchanged.
		c.pause().stop().destroy();
		KeyDirector again = startKeyDirector(null).get();
		assertEquals(dateShown, row(again, "date").get("EXPANDED"));
		assertNull(row(again, "time"));
	}

	@Test
	public void theHundredthRowDropsHalfTheTranscript() {
		TranscriptDB tdb = new TranscriptDB(ctx);
		// 99 rows, r0 to r98, with TIME rising from 1000 to 1098: one short of the 100-row limit.
		for (int i = 0; i < 99; i++) {
			Map<String, String> r = new HashMap<String, String>();
			r.put("ENTRY", "r" + i);
			r.put("EXPANDED", "old");
			r.put("COUNT", "1");
			r.put("NAME", "r" + i);
			r.put("TIME", Long.toString(1000 + i));
			tdb.add(ctx, r);
		}
		tdb.cleanup("test");

		KeyDirector kd = startKeyDirector(null).get();
		assertEquals(99, transcript(kd).size());
		// date is the 100th row: the list must drop to 50 rows, keep date and r98, lose r50, and
		// show the limit warning.
		command(kd, "date");

		assertEquals(50, transcript(kd).size());
		assertNotNull(row(kd, "date"));
		assertNotNull(row(kd, "r98"));
		assertNull(row(kd, "r50"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("WARNING: Transcript Reached Limit of 100"));
	}
}
