/*
 * Robolectric tests that run the backup jobs end to end on a mounted fake card. Launchers and
 * transcript rows are set up through LauncherDB, TranscriptDB and typed commands. Each activity a
 * job starts is built by hand with the looper idled, and its result is handed back to KeyDirector.
 * Helpers skip the BuildAppList starts, work the long-press menu and the merge/replace dialog, and
 * read state back as launcher strings, NAME=COUNT pairs, setting values and sorted backup file
 * names. AsyncTasks run inline, so one idle finishes each job.
 */
package com.jalronia;

import static com.jalronia.TestSupport.command;
import static com.jalronia.TestSupport.idle;
import static com.jalronia.TestSupport.row;
import static com.jalronia.TestSupport.startKeyDirector;
import static com.jalronia.TestSupport.transcript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Backup, restore and export as a user runs them: bak, restor (RestoreBackup, ViewBackup, the
 * merge/replace dialog, Restore), sysappi, Welcome's first-run restore offer and export.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Not created in setUp; Backup makes it on its first write, and tests that need it earlier
	 * call mkdirs.
	 */
	private File bakDir;

	@Before
	public void setUp() {
		// A mounted card whose top folder exists; Backup makes keydirector_bak in it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		bakDir = new File(root, "keydirector_bak");
		// Restore and Export do their work in an AsyncTask: run it in place, then idle for onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// ---- helpers ----

	private void store(LauncherObj... los) {
		LauncherDB ldb = new LauncherDB(ctx);
		// add must succeed for each launcher, so one that LauncherDB rejects fails the test during
		// setup.
		for (LauncherObj lo : los) assertTrue(ldb.add(lo, false));
		ldb.cleanup("test");
	}

	/** One launcher of every kind, with the given kill types. */
	private void storeEveryKind(String kill1, String kill2) {
		// Seven launchers, one of each kind; this is the count the restore toasts report as 7
		// Launchers.
		SMSContact sms = new SMSContact("sbob", "Bob Smith", "5551234", "MOBILE:", "Continue");
		// The saved message is part of what launchers() compares after a round trip.
		sms.setMsg("running late");
		store(new AppLauncher("cal", "Calendar", "com.example.cal", "com.example.cal.Main", kill1),
				new BuiltinLauncher("dt", "date", "\"show the date\"", kill2),
				new UrlLauncher("news", "http://news.example.com", "News", "Continue"),
				new ContactLauncher("bob", "Bob Smith", "Continue"),
				new MailContact("mbob", "Bob Smith", "bob@example.com", "HOME:", "Continue"),
				new PhoneContact("pbob", "Bob Smith", "5551234", "MOBILE:", "Continue"), sms);
	}

	/** Every launcher in the database, as LauncherObj describes itself. */
	private String launchers() {
		LauncherDB ldb = new LauncherDB(ctx);
		// sort() fixes the order, so two calls give equal strings exactly when every launcher's
		// toString matches.
		String s = ldb.sort().toString();
		ldb.cleanup("test");
		return s;
	}

	private void changeLaunchers(String remove, LauncherObj add) {
		LauncherDB ldb = new LauncherDB(ctx);
		// Either argument may be null to skip that step; removing before adding lets a launcher be
		// replaced under the same key.
		if (remove != null) ldb.remove(remove);
		if (add != null) ldb.add(add, false);
		ldb.cleanup("test");
	}

	private List<String> names(Activity kd) {
		List<String> out = new ArrayList<String>();
		// Each transcript row becomes NAME=COUNT, for example date=2 after a merge adds a saved
		// count of 1 to a live count of 1.
		for (Map<String, String> r : transcript(kd)) out.add(r.get("NAME") + "=" + r.get("COUNT"));
		return out;
	}

	private SharedPreferences settings() {
		return ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0);
	}

	private String[] backupNames() {
		String[] n = bakDir.list();
		// list() gives null when the folder does not exist, which counts as no backups; name order
		// makes index 0 the only file when there is one.
		if (n == null) return new String[0];
		Arrays.sort(n);
		return n;
	}

	/** The next activity started, past the app-list builds that KeyDirector's resume starts. */
	private static Intent next(Activity a) {
		Intent i;
		do {
			i = shadowOf(a).getNextStartedActivity();
		} while (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith(".BuildAppList"));
		return i;
	}

	private static <T extends Activity> T open(Class<T> cls, Intent started) {
		assertEquals(cls.getName(), started.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, started).setup().get();
		// Idling runs what setup posted, including an AsyncTask's onPostExecute under the inline
		// executor set in setUp.
		idle();
		return a;
	}

	/** Long-press a list row and pick the context menu's only item. */
	private static void longPressSelect(ListActivity a, int position) {
		ListView lv = a.getListView();
		// The child index is the position minus the first visible position, since only visible
		// rows are children.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(position - lv.getFirstVisiblePosition())));
		idle();
		// The context menu's only item selects the backup.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
	}

	/**
	 * Picks Merge (0) or Replace (1) in KeyDirector's dialog and runs the Restore it starts. As on
	 * the old platform, KeyDirector is paused and stopped before Restore runs and gets its result
	 * after (its onPause writes the transcript, so TestSupport.returnResult would pause too late).
	 */
	private Restore chooseAndRestore(ActivityController<KeyDirector> c, int which) {
		KeyDirector kd = c.get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 must read Merge and item 1 Replace before one is clicked.
		assertTrue(shadowOf(dialog).getItems()[which].toString().startsWith(which == 1 ? "Replace" : "Merge"));
		shadowOf(dialog).clickOnItem(which);
		idle();
		Intent started = next(kd);
		// MERGEREPLACE is true for Replace and false for Merge.
		assertEquals(which == 1, started.getBooleanExtra("MERGEREPLACE", false));
		c.pause().stop();
		Restore r = open(Restore.class, started);
		// Restore has already ended itself, because its task finished during the idle in open.
		assertTrue(r.isFinishing());
		shadowOf(kd).receiveResult(started, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		// Restarting and resuming makes KeyDirector show the restored transcript and launchers
		// that the tests then check.
		c.restart().resume();
		idle();
		return r;
	}

	/** Types restor, long-presses the newest backup, selects it and picks merge or replace. */
	private Restore restor(ActivityController<KeyDirector> c, int which) {
		command(c.get(), "restor");
		Intent pick = next(c.get());
		RestoreBackup rb = open(RestoreBackup.class, pick);
		longPressSelect(rb, 0);
		assertTrue(rb.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rb).getResultCode());
		// The picked file name goes back to KeyDirector, which then opens the merge/replace dialog
		// that chooseAndRestore works.
		TestSupport.returnResult(c, pick, Activity.RESULT_OK, shadowOf(rb).getResultIntent());
		return chooseAndRestore(c, which);
	}

	private Restore runRestore(String file) {
		// Starts Restore directly in Replace mode, without KeyDirector or its dialog.
		return open(Restore.class, new Intent(ctx, Restore.class).putExtra("RESTOREFILE", file).putExtra("MERGEREPLACE", true));
	}

	// ---- jobs ----

	@Test
	public void bakWritesLaunchersTranscriptAndSettings() throws Exception {
		// One launcher and one command give one launcher line and one transcript line ahead of the
		// settings.
		store(new UrlLauncher("news", "http://news.example.com", "News", "Close"));
		KeyDirector kd = startKeyDirector(null).get();
		command(kd, "date");
		command(kd, "bak");

		assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
		assertNotNull(row(kd, "bak"));
		String[] files = backupNames();
		assertEquals(1, files.length);
		// The name is keydirector_bak_, then two groups of six digits, then .json.
		assertTrue(files[0].matches("keydirector_bak_\\d{6}_\\d{6}\\.json"));
		List<String> lines = Files.readAllLines(new File(bakDir, files[0]).toPath());
		assertEquals("{ Rec: LAUNCHER, Keys: news, Kill: Close, Type: url, Url: \"http://news.example.com\", "
				+ "Expanded: \"http://news.example.com\", Title: \"News\" }", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith("{ Rec: TRANSCRIPT, Entry: \"date\", Expanded: \""));
		// One launcher line, one transcript line (date only, as bak's own row is not saved) and
		// nine setting lines, 11 in all.
		assertEquals(2 + 9, lines.size());
		// Settings follow the transcript; togac is saved as true and the sort setting as srthd,
		// the values before any change.
		assertEquals("{ Rec: SETTING, Type: togac, Datatype: true }", lines.get(2));
		assertEquals("{ Rec: SETTING, Type: sort, Subtype: srthd }", lines.get(5));
	}

	@Test
	public void restorWithReplaceGivesBackWhatWasSaved() {
		// App and builtin kill types Close and Exit must come back unchanged from the round trip.
		storeEveryKind("Close", "Exit");
		String saved = launchers();
		ActivityController<KeyDirector> c = startKeyDirector(null);
		KeyDirector kd = c.get();
		// date and time are in the transcript when bak runs, so the backup holds two transcript
		// items.
		command(kd, "date");
		command(kd, "time");
		command(kd, "bak");

		// changes after the backup: launchers, transcript rows and settings
		command(kd, "time");
		// togac flips prefs_togac to false and srtfa changes the sort; the restore undoes both.
		command(kd, "togac");
		command(kd, "srtfa");
		// news is removed and later added, so the launcher list now differs from the saved one.
		changeLaunchers("news", new UrlLauncher("later", "http://later.example.com", "Later", "Continue"));
		assertFalse(settings().getBoolean("prefs_togac", true));

		// 1 picks Replace.
		Restore r = restor(c, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		// Replace puts back exactly the seven saved launchers, the two transcript rows and every
		// setting.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(
				"Restored 'keydirector_bak_.*\\.json' containing 7 Launchers, 2 Transcript items and All Settings"));
		assertEquals(saved, launchers());
		assertTrue(settings().getBoolean("prefs_togac", false));
		assertEquals("srthd", settings().getString("prefs_transcript_sorting", null));
		// KeyDirector shows the saved transcript, and the restored launchers in its auto-complete list
		List<String> rows = names(kd);
		// Everything logged after the backup, the second time, togac, srtfa, bak and restor, is
		// gone; only date and time remain, each with count 1.
		assertEquals(2, rows.size());
		assertTrue(rows.toString(), rows.contains("date=1") && rows.contains("time=1"));
		ListAdapter ac = ((AutoCompleteTextView) kd.findViewById(R.id.etid)).getAdapter();
		List<Object> entries = new ArrayList<Object>();
		for (int i = 0; i < ac.getCount(); i++) entries.add(ac.getItem(i));
		assertTrue(entries.contains("news - URL: http://news.example.com Title: News"));
		// The auto-complete list is rebuilt from the restored launchers, so later no longer
		// appears.
		assertFalse(entries.toString().contains("later - "));
	}

	@Test
	public void restorWithMergeKeepsLaunchersAndAddsUpCounts() {
		store(new UrlLauncher("news", "http://news.example.com", "News", "Continue"));
		ActivityController<KeyDirector> c = startKeyDirector(null);
		KeyDirector kd = c.get();
		command(kd, "date");
		command(kd, "bak");
		// After the backup, news points at another URL and later is added.
		changeLaunchers("news", new UrlLauncher("news", "http://other.example.com", "Other", "Continue"));
		changeLaunchers(null, new UrlLauncher("later", "http://later.example.com", "Later", "Continue"));

		restor(c, 0);
		String now = launchers();
		// Merge keeps later, which the backup lacks, and puts back the saved news in place of the
		// changed URL.
		assertTrue(now, now.contains("later") && now.contains("http://news.example.com"));
		assertFalse(now, now.contains("other.example.com"));
		List<String> rows = names(kd);
		// Counts add up: date was saved with count 1 and run once live, giving 2, while bak and
		// restor exist only live and stay at 1.
		assertTrue(rows.toString(), rows.contains("date=2") && rows.contains("bak=1") && rows.contains("restor=1"));
	}

	@Test
	public void restorListsNewestFirstAndShortClickShowsTheFileInViewBackup() throws Exception {
		KeyDirector kd = startKeyDirector(null).get();
		command(kd, "date");
		command(kd, "bak");
		// The label is read from the name: keydirector_bak_010299_030405.json shows as 01/02/99 at
		// 03:04:05.
		File older = new File(bakDir, "keydirector_bak_010299_030405.json");
		assertTrue(new File(bakDir, backupNames()[0]).renameTo(older));
		// Modification times set the order: the second bak is newest, then this file at 100000 ms,
		// then notes.txt at 50000 ms.
		older.setLastModified(100000L);
		File notes = new File(bakDir, "notes.txt");
		Files.write(notes.toPath(), Arrays.asList("hello"));
		notes.setLastModified(50000L);
		command(kd, "time");
		command(kd, "bak");

		command(kd, "restor");
		RestoreBackup rb = open(RestoreBackup.class, next(kd));
		ListAdapter list = rb.getListAdapter();
		assertEquals(3, list.getCount());
		// The newest backup shows as a date label, while a file not named like a backup shows its
		// plain name.
		assertTrue(list.getItem(0).toString(), list.getItem(0).toString().matches("\\d\\d/\\d\\d/\\d\\d at \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("01/02/99 at 03:04:05", list.getItem(1));
		assertEquals("notes.txt", list.getItem(2));

		// A short click opens ViewBackup with the real file name, not the label.
		shadowOf(rb.getListView()).performItemClick(1);
		Intent view = next(rb);
		assertEquals(older.getName(), view.getStringExtra("BACKUPFILE"));
		ViewBackup vb = open(ViewBackup.class, view);
		assertEquals(Files.readAllLines(older.toPath()), itemsOf(vb));
		assertTrue(itemsOf(vb).get(0).toString().startsWith("{ Rec: TRANSCRIPT, Entry: \"date\""));

		shadowOf(rb.getListView()).performItemClick(2);
		// Any text file in the folder can be viewed, one row per line.
		assertEquals(Arrays.asList("hello"), itemsOf(open(ViewBackup.class, next(rb))));

		// A label is not a file name, so ViewBackup toasts an error and finishes.
		vb = open(ViewBackup.class, new Intent(ctx, ViewBackup.class).putExtra("BACKUPFILE", "01/01/01 at 01:01:01"));
		assertEquals("ERROR: 01/01/01 at 01:01:01 is not a backup file on the SDCARD", ShadowToast.getTextOfLatestToast());
		assertTrue(vb.isFinishing());
	}

	private static List<Object> itemsOf(ListActivity a) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < a.getListAdapter().getCount(); i++) out.add(a.getListAdapter().getItem(i));
		return out;
	}

	@Test
	public void sysappiOffersTheNewestBackupOnlyWhenThereAreNoLaunchers() {
		store(new UrlLauncher("news", "http://news.example.com", "News", "Continue"));
		ActivityController<KeyDirector> c = startKeyDirector(null);
		KeyDirector kd = c.get();
		command(kd, "date");
		command(kd, "bak");

		// With launchers present, RestoreLastBackup cancels at once and shows no offer.
		command(kd, "sysappi");
		RestoreLastBackup rl = open(RestoreLastBackup.class, next(kd));
		assertTrue(rl.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rl).getResultCode());
		assertNull(ShadowDialog.getLatestDialog());

		// With no launchers left, it offers the newest backup, and accepting returns that file's
		// name.
		changeLaunchers("news", null);
		command(kd, "sysappi");
		Intent started = next(kd);
		rl = open(RestoreLastBackup.class, started);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Restore Last Backup?", shadowOf(offer).getTitle());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(rl).getResultCode());
		assertEquals(backupNames()[0], shadowOf(rl).getResultIntent().getStringExtra("BACKUPFILE"));
		TestSupport.returnResult(c, started, Activity.RESULT_OK, shadowOf(rl).getResultIntent());

		// Replace brings back the saved launcher and leaves only the saved row date=1, dropping
		// bak and both sysappi rows.
		chooseAndRestore(c, 1);
		assertTrue(launchers().contains("http://news.example.com"));
		assertEquals(Arrays.asList("date=1"), names(kd));
	}

	@Test
	public void welcomeOnFirstRunRestoresTheLastBackupWithReplace() {
		store(new UrlLauncher("news", "http://news.example.com", "News", "Continue"));
		ActivityController<KeyDirector> c = startKeyDirector(null);
		command(c.get(), "date");
		command(c.get(), "bak");
		// destroy ends this KeyDirector, so the next start is a new launch.
		c.pause().stop().destroy();
		// a new install: no launchers, no transcript, the backup still on the card
		changeLaunchers("news", null);
		TranscriptDB tdb = new TranscriptDB(ctx);
		tdb.removeAll();
		tdb.cleanup("test");

		c = startKeyDirector(null);
		KeyDirector kd = c.get();
		// The first start is BuildAppList; its result is given a total of 3 rather than running
		// the worker.
		Intent build = shadowOf(kd).getNextStartedActivity();
		assertEquals(BuildAppList.class.getName(), build.getComponent().getClassName());
		TestSupport.returnResult(c, build, Activity.RESULT_OK, new Intent().putExtra("APPLIST_TOTAL", 3));
		// Welcome comes next, and KeyDirector is stopped before it opens, as it would be when
		// Welcome comes to the front.
		Intent started = next(kd);
		c.pause().stop();
		Welcome welcome = open(Welcome.class, started);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Once the first dialog is accepted, Welcome offers the last backup, since no launchers
		// exist.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Restore Last Backup?", shadowOf(offer).getTitle());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(welcome.isFinishing());
		// Accepting clears applist_built in the eula preferences and starts Restore in Replace
		// mode on the newest file.
		assertFalse(ctx.getSharedPreferences("eula", 0).getBoolean("applist_built", true));
		Intent restore = next(welcome);
		assertEquals(backupNames()[0], restore.getStringExtra("RESTOREFILE"));
		assertTrue(restore.getBooleanExtra("MERGEREPLACE", false));
		open(Restore.class, restore);

		// Resuming KeyDirector after Restore shows the restored launcher and transcript row.
		c.restart().resume();
		idle();
		assertTrue(launchers().contains("http://news.example.com"));
		assertNotNull(row(kd, "date"));
	}

	@Test
	public void exportMailsTheBackupLinesToATypedAddressAndRemembersIt() {
		store(new UrlLauncher("news", "http://news.example.com", "News", "Continue"));
		ActivityController<KeyDirector> c = startKeyDirector(null);
		KeyDirector kd = c.get();
		command(kd, "date");
		// export is logged, then Export is started from KeyDirector.
		command(kd, "export");
		assertNotNull(row(kd, "export"));
		Intent started = next(kd);
		// Stopping KeyDirector first makes its onPause write the date row, which Export then reads
		// into the mail text.
		c.pause().stop();
		Export ex = open(Export.class, started);

		// An address without @ is refused with a toast; nothing starts and Export stays open for
		// another try.
		TestSupport.type(ex, R.id.etid, "nobody.example.com");
		assertEquals("ERROR: Email Address is blank or does not contain '@', Please Re-Try", ShadowToast.getTextOfLatestToast());
		assertNull(next(ex));
		assertFalse(ex.isFinishing());

		// A valid address opens a chooser wrapping ACTION_SEND, with the address as EXTRA_EMAIL
		// and the backup lines as EXTRA_TEXT.
		TestSupport.type(ex, R.id.etid, "me@example.com");
		Intent chooser = next(ex);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("me@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The text starts with the launcher line, has the transcript after it and ends with the
		// last setting line, each line ended by a newline.
		assertTrue(text, text.startsWith("{ Rec: LAUNCHER, Keys: news, "));
		assertTrue(text, text.contains("\n{ Rec: TRANSCRIPT, Entry: \"date\""));
		assertTrue(text, text.endsWith("{ Rec: SETTING, Type: startuplaunchername, Subtype: (none) }\n"));
		assertTrue(ex.isFinishing());

		// A second Export is filled in with the address typed before.
		Export again = open(Export.class, new Intent(ctx, Export.class));
		assertEquals("me@example.com", ((TextView) again.findViewById(R.id.etid)).getText().toString());
	}

	// ---- rules and error paths ----

	@Test
	public void restoreDiscardsBadLinesAndRefusesOversizedOrMissingFiles() throws Exception {
		// The folder is made here because no bak runs before the file is written.
		bakDir.mkdirs();
		store(new UrlLauncher("keep", "http://keep.example.com", "Keep", "Continue"));
		Files.write(new File(bakDir, "mixed.json").toPath(), Arrays.asList(
				"{ Rec: LAUNCHER, Keys: news, Kill: Continue, Type: url, Url: \"http://news.example.com\", Title: \"News\" }",
				"{ Rec: LAUNCHER, Keys: broken, Kill: Continue, Type: url }",
				"{ Rec: LAUNCHER, Keys: odd, Kill: Continue, Type: gadget }",
				"{ Rec: LAUNCHER, Keys: date, Kill: Continue, Type: url, Url: \"http://d.example.com\", Title: \"D\" }",
				"{ Rec: TRANSCRIPT, Entry: \"date\", Expanded: \"x\", Count: 3, Name: \"date\", Time: 5 }",
				"{ Rec: TRANSCRIPT, Entry: \"time\", Expanded: \"y\", Count: many, Name: \"time\", Time: 5 }"));
		// Of the launcher lines only news is kept: broken has no Url, odd has an unknown type, and
		// the line keyed date, the name of a builtin, is also left out; of the transcript lines
		// only the one with a numeric count is kept.
		Restore r = runRestore("mixed.json");
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		String now = launchers();
		// Replace drops keep, which the file does not contain.
		assertTrue(now, now.contains("Keys: news") && !now.contains("keep") && !now.contains("Keys: date"));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// This restore also posts a notification with id 1.
		assertNotNull(shadowOf(nm).getNotification(1));
		TranscriptDB tdb = new TranscriptDB(ctx);
		List<Map<String, String>> rows = tdb.getAll(ctx);
		tdb.cleanup("test");
		assertEquals(1, rows.size());
		assertEquals("3", rows.get(0).get("COUNT"));

		List<String> big = new ArrayList<String>();
		// 3001 lines, with i running from 0 to 3000 inclusive, push the file past Restore's size
		// check, so nothing is restored and the result is cancelled.
		for (int i = 0; i <= 3000; i++) big.add("{ Rec: LAUNCHER, Keys: k" + i + ", Kill: Continue, Type: contact, Name: \"N\" }");
		Files.write(new File(bakDir, "big.json").toPath(), big);
		r = runRestore("big.json");
		assertEquals("ERROR: Restore file 'big.json' too large (might not be a backup), please select another file.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(r).getResultCode());
		assertEquals(now, launchers());

		// A missing file gives the read-failed toast and leaves the launchers as they were.
		r = runRestore("gone.json");
		assertEquals("ERROR: SDCARD not available or read failed, 'restor' cancelled...", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(r).getResultCode());
		assertEquals(now, launchers());
	}

	@Test
	public void restoresAPlainTextBackup() throws Exception {
		storeEveryKind("Continue", "Continue");
		String saved = launchers();
		ActivityController<KeyDirector> c = startKeyDirector(null);
		command(c.get(), "date");
		c.pause();
		TranscriptDB tdb = new TranscriptDB(ctx);
		// The lines are taken after pause, once KeyDirector has written the date row.
		String[] lines = tdb.toLines(ctx, false);
		tdb.cleanup("test");
		// With these arguments writeBackupFile uses the plain format, whose file name does not end
		// in .json.
		assertTrue(new Backup(ctx).writeBackupFile(ctx, lines, true, false));
		String name = backupNames()[0];
		assertFalse(name.endsWith(".json"));
		// a damaged file: a launcher line with no type, a transcript line with no count
		Files.write(new File(bakDir, name).toPath(), Arrays.asList("LAUNCHER|short", "TRANSCRIPT|\"time\"|\"y\"||\"time\"|5"),
				StandardOpenOption.APPEND);
		// The launchers are changed after the backup, so the restore has something to replace.
		changeLaunchers("news", new UrlLauncher("later", "http://later.example.com", "Later", "Continue"));

		runRestore(name);
		// The damaged lines are skipped, so seven launchers and the one date row come back, and
		// the toast has no settings part.
		assertEquals("Restored '" + name + "' containing 7 Launchers, 1 Transcript items.", ShadowToast.getTextOfLatestToast());
		assertEquals(saved, launchers());
		tdb = new TranscriptDB(ctx);
		assertEquals("date", tdb.getAll(ctx).get(0).get("NAME"));
		tdb.cleanup("test");
	}

	@Test
	public void bakKeepsTheTenNewestJsonBackups() throws Exception {
		KeyDirector kd = startKeyDirector(null).get();
		command(kd, "bak");
		File first = new File(bakDir, backupNames()[0]);
		for (int i = 0; i < 11; i++) {
			// Eleven copies named 010100 to 010110, with times 100000 to 1100000 ms, where i=0 is
			// the oldest.
			File f = new File(bakDir, String.format("keydirector_bak_0101%02d_010101.json", i));
			Files.copy(first.toPath(), f.toPath());
			f.setLastModified(100000L * (i + 1));
		}
		// The original is deleted, leaving only the eleven dated copies and then notes.txt before
		// the next bak.
		assertTrue(first.delete());
		File notes = new File(bakDir, "notes.txt");
		Files.write(notes.toPath(), Arrays.asList("x"));
		notes.setLastModified(1000L);

		// The new backup makes twelve .json files; the two oldest, 010100 and 010101, are deleted
		// to leave ten, and notes.txt stays although it is oldest of all, giving 11 names.
		command(kd, "bak");
		List<String> left = Arrays.asList(backupNames());
		assertEquals(left.toString(), 11, left.size());
		assertFalse(left.contains("keydirector_bak_010100_010101.json"));
		assertFalse(left.contains("keydirector_bak_010101_010101.json"));
		assertTrue(left.contains("keydirector_bak_010102_010101.json"));
		assertTrue(left.contains("notes.txt"));
	}

	@Test
	public void restorWithNoBackupsOrNoCardCancelsAndBakFails() {
		// An existing but empty folder leaves nothing to list.
		bakDir.mkdirs();
		KeyDirector kd = startKeyDirector(null).get();
		command(kd, "restor");
		RestoreBackup rb = open(RestoreBackup.class, next(kd));
		assertEquals("No Backup Files To Select...'restor' Canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(rb.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rb).getResultCode());

		// A card root that was never created makes listing fail with the read error and makes bak
		// fail to write.
		ShadowEnvironment.setExternalStorageDirectory(new File(ctx.getCacheDir(), "nocard").toPath());
		command(kd, "restor");
		rb = open(RestoreBackup.class, next(kd));
		assertEquals("ERROR: SDCARD not available or read failed...'restor' Canceled.", ShadowToast.getTextOfLatestToast());
		assertTrue(rb.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rb).getResultCode());

		command(kd, "bak");
		assertEquals("Backup failed...please check SDCard", ShadowToast.getTextOfLatestToast());
		// A failed bak logs no transcript row.
		assertNull(row(kd, "bak"));
	}
}
