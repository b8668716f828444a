/*
 * Runs KeyDirector's built-in commands through TestSupport.command and checks three kinds of
 * effect. These are the intent KeyDirector starts, the transcript row the command logs (NAME,
 * EXPANDED, COUNT), and side effects such as preferences, backup files, toasts, dialogs and the
 * notification. Each test gets a fresh KeyDirector from start(). started() skips the BuildAppList
 * launches that onResume makes, so assertions see only the command's own intent. Backups are read
 * from the keydirector_bak directory under external storage, which start() marks as mounted.
 */
package com.jalronia;

import static com.jalronia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The command line jobs: builtins and typed URLs, numbers and words run from KeyDirector's text box. */
@RunWith(RobolectricTestRunner.class)
public class CommandLineTest {
	private final Context ctx = context();
	private KeyDirector kd;

	@Before
	public void start() {
		// Backups go to external storage, which the host reports as removed until told otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// KeyDirector is started only after storage is marked mounted, so any backup it makes
		// lands where backups() looks.
		kd = startKeyDirector(null).get();
	}

	/** The next activity KeyDirector started, past the app-list builds that onResume starts. */
	private static Intent started(Activity a) {
		Intent i;
		// The component null check matters: VIEW, CALL and CHOOSER intents carry no component and
		// must end the loop, as must a null that means nothing else was started.
		do {
			i = shadowOf(a).getNextStartedActivity();
		} while (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(BuildAppList.class.getName()));
		return i;
	}

	private static List<String> names(KeyDirector kd) {
		List<String> out = new ArrayList<String>();
		// Names come in transcript order, which is what the sort tests compare.
		for (Map<String, String> r : transcript(kd)) out.add(r.get("NAME"));
		return out;
	}

	private static File[] backups() {
		// listFiles returns null when the directory does not exist. That case becomes an empty
		// array, so "no backup yet" reads as length 0.
		File[] files = new File(Environment.getExternalStorageDirectory(), "keydirector_bak").listFiles();
		return files == null ? new File[0] : files;
	}

	private static String read(File f) throws Exception {
		// The whole file is read as UTF-8 text so tests can check it contains a logged name.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private NotificationManager notifications() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void dateAndTimeLogTheFormattedDate() throws Exception {
		command(kd, "date");
		command(kd, "time");
		// The pattern must match the logged text exactly or parse throws. The 60000 ms window
		// allows for the clock moving between command and check.
		SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd yyyy hh:mm:ss aa");
		long now = System.currentTimeMillis();
		for (String name : new String[] { "date", "time" }) {
			long logged = sdf.parse(row(kd, name).get("EXPANDED")).getTime();
			assertTrue(name, Math.abs(now - logged) < 60000);
		}
		// The text box is cleared once the command runs.
		assertEquals("", ((TextView) kd.findViewById(R.id.etid)).getText().toString());
	}

	@Test
	public void mstatLogsTheStorageFigures() {
		// 4096-byte blocks: internal 100 of 1024 free, external 1 of 262144 free.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 100, 100);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 1, 1);
		command(kd, "mstat");
		// 100 free blocks × 4096 = 409600 bytes = 400KB, out of 1024 × 4096 = 4MB. Externally, 1
		// block = 4KB, out of 262144 × 4096 = 1073741824 bytes = 1024MB.
		assertEquals(ctx.getString(R.string.mstatdescr) + ": Available: 400KB / 4MB, Storage Status: Available: 4KB / 1024MB",
				row(kd, "mstat").get("EXPANDED"));

		// With external storage removed, the text after "Storage Status: " is empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		command(kd, "mstat");
		assertTrue(row(kd, "mstat").get("EXPANDED").endsWith("Storage Status: "));
	}

	@Test
	public void typedUrlsBrowAndSrchOpenTheBrowserOrTheSearch() {
		command(kd, "www.example.org");
		Intent view = started(kd);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.org", view.getDataString());
		assertEquals("www.example.org", row(kd, "http://www.example.org").get("EXPANDED"));

		command(kd, "http://example.com/a");
		assertEquals("http://example.com/a", started(kd).getDataString());
		assertNotNull(row(kd, "http://example.com/a"));

		command(kd, "brow example.net");
		assertEquals("http://example.net", started(kd).getDataString());
		assertEquals("http://example.net", row(kd, "brow").get("EXPANDED"));

		// brow with no argument opens UrlInfo instead and logs the nourl string.
		command(kd, "brow");
		assertEquals(UrlInfo.class.getName(), started(kd).getComponent().getClassName());
		assertEquals(ctx.getString(R.string.nourl), row(kd, "brow").get("EXPANDED"));

		// srch wraps a WEB_SEARCH intent in a chooser. The query is the rest of the line, spaces
		// included.
		command(kd, "srch red cats");
		Intent chooser = started(kd);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("red cats", search.getStringExtra(android.app.SearchManager.QUERY));
		assertEquals("red cats", row(kd, "srch").get("EXPANDED"));
	}

	@Test
	public void phoneNumberCallsItAndNamesTheContact() {
		// Contact type 2 appears as "MOBILE" in the row naming who was called.
		LegacyContactsProvider p = LegacyContactsProvider.register();
		long ann = p.addPerson("Ann Lee");
		p.addPhone(ann, 2, "5551234567");

		// Spaces are dropped from the dialed number, while the row name is set out 3-3-4 with
		// dashes.
		command(kd, "555 123 4567");
		Intent call = started(kd);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234567", call.getDataString());
		assertEquals("Ann Lee, MOBILE", row(kd, "555-123-4567").get("EXPANDED"));

		command(kd, "5559876543");
		assertEquals("tel:5559876543", started(kd).getDataString());
		// A number with no matching contact is logged as "Unknown".
		assertEquals("Unknown", row(kd, "555-987-6543").get("EXPANDED"));
	}

	private static void later(KeyDirector kd, String cmd) throws InterruptedException {
		Thread.sleep(5); // rows a command logs in the same millisecond would tie in the history sorts
		command(kd, cmd);
	}

	@Test
	public void sortCommandsSetThePreferenceAndReorderTheTranscript() throws Exception {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0);
		later(kd, "time");
		later(kd, "date");
		later(kd, "date");

		later(kd, "srtfa");
		assertEquals("srtfa", prefs.getString(ctx.getString(R.string.prefs_transcript_sorting), null));
		// time ran once, date twice, srtfa once. After srtfa, the two-run date comes first, then
		// the single runs oldest first: time, srtfa.
		assertEquals(List.of("date", "time", "srtfa"), names(kd));

		later(kd, "srtfd");
		assertEquals("srtfd", prefs.getString(ctx.getString(R.string.prefs_transcript_sorting), null));
		// After srtfd, the single runs come first, oldest to newest (time, srtfa, srtfd), and the
		// two-run date comes last.
		assertEquals(List.of("time", "srtfa", "srtfd", "date"), names(kd));

		later(kd, "srtha");
		// After srtha, rows are ordered by last run, newest first. date's last run came before
		// srtfa, and time's before that.
		assertEquals(List.of("srtha", "srtfd", "srtfa", "date", "time"), names(kd));

		later(kd, "srthd");
		assertEquals("srthd", prefs.getString(ctx.getString(R.string.prefs_transcript_sorting), null));
		// After srthd, the same last-run order is reversed, oldest first.
		assertEquals(List.of("time", "date", "srtfa", "srtfd", "srtha", "srthd"), names(kd));

		later(kd, "srthd");
		// Choosing the sort already in force only toasts, and the row's COUNT stays at "1".
		assertEquals("Already set, no change needed", ShadowToast.getTextOfLatestToast());
		assertEquals("1", row(kd, "srthd").get("COUNT"));
	}

	@Test
	public void cltrBacksUpThenClearsTheTranscript() throws Exception {
		command(kd, "date");
		command(kd, "cltr");
		// cltr writes one backup holding the old rows, then empties the transcript. Opening
		// TranscriptDB directly confirms the store, not just the screen, has 0 rows.
		assertTrue(transcript(kd).isEmpty());
		File[] bak = backups();
		assertEquals(1, bak.length);
		assertTrue(read(bak[0]).contains("date"));

		TranscriptDB tdb = new TranscriptDB(ctx);
		assertEquals(0, tdb.size());
		tdb.cleanup("test");
	}

	@Test
	public void clklConfirmsBacksUpAndDeletesAllLaunchers() throws Exception {
		LauncherDB ldb = new LauncherDB(ctx);
		// The launcher is added straight into LauncherDB before the command runs.
		ldb.add(new UrlLauncher("news", "example.org", "News", "Continue"), false);
		ldb.cleanup("test");

		command(kd, "clkl");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// The command only shows a confirmation. Nothing is backed up until the user confirms.
		assertEquals(0, backups().length);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle() lets the confirmed backup and delete finish before the files and the store are
		// checked.
		idle();

		File[] bak = backups();
		assertEquals(1, bak.length);
		assertTrue(read(bak[0]).contains("news"));
		// A fresh LauncherDB reads the stored state, not the instance opened before the delete.
		ldb = new LauncherDB(ctx);
		assertEquals(0, ldb.size());
		ldb.cleanup("test");
		assertNotNull(row(kd, "clkl"));
	}

	@Test
	public void togacFlipsThePreferenceAndBuildsOrDropsTheList() {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0);
		AutoCompleteTextView actv = kd.findViewById(R.id.etid);
		int builtins = ctx.getResources().getStringArray(R.array.builtin_cmds).length;
		// The built-in command list is a lower bound, since the suggestions hold at least every
		// built-in.
		assertTrue(actv.getAdapter().getCount() >= builtins);

		command(kd, "togac");
		assertFalse(prefs.getBoolean(ctx.getString(R.string.prefs_togac), true));
		// Turning the preference off empties the suggestion adapter. The second togac fills it
		// again, and the row's COUNT reaches "2".
		assertEquals(0, actv.getAdapter().getCount());

		command(kd, "togac");
		assertTrue(prefs.getBoolean(ctx.getString(R.string.prefs_togac), false));
		assertTrue(actv.getAdapter().getCount() >= builtins);
		assertEquals("2", row(kd, "togac").get("COUNT"));
	}

	@Test
	public void togrmOpensTheRingerDialogThatSetsTheMode() {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Starting from normal makes the switch to vibrate observable.
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		command(kd, "togrm");
		assertNotNull(row(kd, "togrm"));
		Intent i = started(kd);
		assertEquals(ToggleRingerMode.class.getName(), i.getComponent().getClassName());

		ActivityController<ToggleRingerMode> c = Robolectric.buildActivity(ToggleRingerMode.class, i).setup();
		ToggleRingerMode trm = c.get();
		// Item 2 is the entry the final assertion ties to RINGER_MODE_VIBRATE.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		c.pause().resume(); // the dialog is built again, as after the help screen
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The choice made before the rebuild is still checked in the new dialog.
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		// The positive button applies the chosen mode and finishes the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertTrue(trm.isFinishing());
	}

	@Test
	public void screenCommandsStartTheirScreenAndAreLogged() {
		// Each command name is paired with the screen it must start, and each must also log a row
		// under its own name.
		Object[][] screens = { { "help", Help.class }, { "faq", Faq.class }, { "howdoi", HowDoI.class },
				{ "kdset", Settings.class }, { "export", Export.class }, { "welcom", Welcome.class } };
		for (Object[] s : screens) {
			command(kd, (String) s[0]);
			assertEquals(((Class<?>) s[1]).getName(), started(kd).getComponent().getClassName());
			assertNotNull((String) s[0], row(kd, (String) s[0]));
		}
		// cont starts an INSERT on the old contacts people URI.
		command(kd, "cont");
		Intent insert = started(kd);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("content://contacts/people/", insert.getDataString());
		assertNotNull(row(kd, "cont"));
	}

	@Test
	public void exitBacksUpCancelsTheNotificationAndFinishes() throws Exception {
		// Notification 2 is posted while KeyDirector runs, and exit cancels it.
		assertNotNull(shadowOf(notifications()).getNotification(2));
		command(kd, "date");
		command(kd, "exit");
		File[] bak = backups();
		assertEquals(1, bak.length);
		assertTrue(read(bak[0]).contains("date"));
		assertNull(shadowOf(notifications()).getNotification(2));
		assertTrue(kd.isFinishing());
		// exit finishes with RESULT_OK, unlike the dot ending below.
		assertEquals(Activity.RESULT_OK, shadowOf(kd).getResultCode());
	}

	@Test
	public void dotEndingClosesAndBangEndingExitsAfterTheCommand() {
		// The dot ending runs the command, then finishes with RESULT_CANCELED and leaves the
		// notification in place.
		command(kd, "date.");
		assertNotNull(row(kd, "date"));
		assertTrue(kd.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(kd).getResultCode());
		assertNotNull(shadowOf(notifications()).getNotification(2));

		// A second KeyDirector is needed because the first one has finished.
		KeyDirector kd2 = startKeyDirector(null).get();
		command(kd2, "time!");
		assertNotNull(row(kd2, "time"));
		// The bang ending logs an exit row next to the command's own row and cancels the
		// notification.
		assertNotNull(row(kd2, "exit"));
		assertNull(shadowOf(notifications()).getNotification(2));
		assertTrue(kd2.isFinishing());
		// The '!' ending exits without a backup (help page "Close and Exit").
		assertEquals(0, backups().length);
	}

	@Test
	public void unknownWordOffersToOpenItAsAWebUrl() {
		// An unknown word toasts and offers a dialog. Nothing is started until the user accepts.
		command(kd, "zorblax");
		assertEquals("Invalid Command: 'zorblax'", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Command not recognized...Web URL?", shadowOf(dialog).getTitle().toString());
		assertNull(started(kd));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = started(kd);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://zorblax.com", view.getDataString());
		assertEquals("zorblax", row(kd, "http://zorblax.com").get("EXPANDED"));
	}
}
