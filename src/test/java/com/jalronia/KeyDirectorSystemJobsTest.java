/*
 * Robolectric tests that drive KeyDirector's command line through the TestSupport helpers, then
 * check what the activity did: the next intent it started, the latest toast, the rows in its
 * transcript, the stores reopened after the command, and the notification manager's shadow. Every
 * test starts its own KeyDirector after the @Before step has listed one app. sysdump and sysun
 * therefore always see a non-empty app list. The small helpers turn shadow state and string
 * resources into values the assertions can compare directly.
 */
package com.jalronia;

import static com.jalronia.TestSupport.command;
import static com.jalronia.TestSupport.context;
import static com.jalronia.TestSupport.idle;
import static com.jalronia.TestSupport.returnResult;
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * KeyDirector's system commands, options menu, speak button, status-bar notification and the
 * handling of a command that throws.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyDirectorSystemJobsTest {
	/**
	 * Taken once per test instance and used for resources, shared preferences, system services and
	 * for opening LauncherDB and AppDB directly, outside KeyDirector.
	 */
	private final Context ctx = context();

	/**
	 * Runs before each test, so the app list holds com.example.calc; the sysdump assertion looks
	 * for exactly that package in the mailed text.
	 */
	@Before
	public void oneAppListed() {
		TestSupport.listApp("Calc", "com.example.calc", "com.example.calc.Main");
	}

	/**
	 * getNextStartedActivity consumes the intent it returns, so successive calls walk through the
	 * started activities in order and give null once none is left; several tests rely on that null
	 * to prove nothing was started.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Only for explicit intents: an implicit intent has no component, so getComponent returns null
	 * and this call would throw.
	 */
	private static String screen(Intent i) {
		return i.getComponent().getClassName();
	}

	/**
	 * The expected EXPANDED text of a system command's transcript row is read from the
	 * system_cmds_descr array, so the test follows the resource rather than a copied literal;
	 * index 0 is checked against deleteklist and index 2 against deleteappcache.
	 */
	private String descr(int index) {
		return ctx.getResources().getStringArray(R.array.system_cmds_descr)[index];
	}

	@Test
	public void deleteklistAndDeleteappcacheEmptyTheirStores() {
		// The launcher is stored and the store is released before KeyDirector starts, so
		// deleteklist has a row to delete.
		LauncherDB ldb = new LauncherDB(ctx);
		ldb.add(new UrlLauncher("web", "www.example.org", "t", "Continue"), false);
		ldb.cleanup("test");
		KeyDirector kd = startKeyDirector(null).get();

		command(kd, "deleteklist");
		// A new LauncherDB is opened after the command so the count reflects what is stored now,
		// not an earlier instance's view.
		ldb = new LauncherDB(ctx);
		assertEquals(0, ldb.size());
		ldb.cleanup("test");
		assertEquals(descr(0), row(kd, "deleteklist").get("EXPANDED"));
		assertEquals("ALL Launchers deleted successfully!", ShadowToast.getTextOfLatestToast());

		command(kd, "deleteappcache");
		// Opened with the same "test" tag that the other stores use here and released right after
		// the count.
		AppDB ac = new AppDB(ctx, "test");
		assertEquals(0, ac.size());
		ac.cleanup("test");
		assertEquals(descr(2), row(kd, "deleteappcache").get("EXPANDED"));
		assertEquals("AppDB records/rows deleted!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sysaltbrOpensTheAddressAndSysspareOnlyReadsTheDocsVersion() {
		KeyDirector kd = startKeyDirector(null).get();

		command(kd, "sysaltbr www.example.org");
		Intent view = next(kd);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.org", view.getDataString());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("http://www.example.org", row(kd, "sysaltbr").get("EXPANDED"));

		// The row count is taken first; together with the empty input box, no dialog and no
		// started activity, this shows that sysspare leaves no visible trace.
		int rows = transcript(kd).size();
		command(kd, "sysspare");
		TextView box = kd.findViewById(R.id.etid);
		assertEquals("", box.getText().toString());
		assertEquals(rows, transcript(kd).size());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(next(kd));
	}

	@Test
	public void sysunBacksUpThenAsksToUninstallAndSysdumpMailsTheAppList() {
		KeyDirector kd = startKeyDirector(null).get();
		// Runs one ordinary command first, so the transcript has an entry before sysun makes its
		// backup.
		command(kd, "date");

		File dir = new File(Environment.getExternalStorageDirectory(), "keydirector_bak");
		// The backup folder may not exist on a fresh run, which counts as zero; sysun must add
		// exactly one file to it.
		int backups = dir.exists() ? dir.list().length : 0;
		command(kd, "sysun");
		assertEquals(backups + 1, dir.list().length);
		assertEquals(ctx.getString(R.string.backupsavedshort), ShadowToast.getTextOfLatestToast());
		Intent un = next(kd);
		assertEquals(Intent.ACTION_DELETE, un.getAction());
		// The uninstall request targets this app's own package.
		assertEquals("package:com.jalronia", un.getDataString());

		command(kd, "sysdump");
		Intent chooser = next(kd);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SEND intent in EXTRA_INTENT, so the mail body is read from
		// the inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.example.calc"));
		assertEquals("Starting Email Chooser...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuItemsOpenTheirScreens() {
		KeyDirector kd = startKeyDirector(null).get();
		ShadowActivity skd = shadowOf(kd);
		kd.openOptionsMenu();
		// Lets the posted menu creation run before the shadow's options menu is read.
		idle();
		Menu menu = skd.getOptionsMenu();
		assertEquals(6, menu.size());

		// Launchers with none stored prompts and opens the add screen instead.
		skd.clickMenuItem(menu.getItem(1).getItemId());
		// With no launchers stored, item 1 does not open its list; it shows the prompt and starts
		// EditKeys instead.
		assertEquals(ctx.getString(R.string.nolaunchersprompt), ShadowToast.getTextOfLatestToast());
		assertEquals(EditKeys.class.getName(), screen(next(kd)));

		// Once one launcher is stored, every item opens its own screen, including item 1, which
		// now opens GridLauncherInfo.
		LauncherDB ldb = new LauncherDB(ctx);
		ldb.add(new UrlLauncher("web", "www.example.org", "t", "Continue"), false);
		ldb.cleanup("test");
		Class<?>[] screens = { EditKeys.class, GridLauncherInfo.class, AppInfoIcons.class, BuiltinInfo.class,
				Settings.class, Help.class };
		for (int i = 0; i < screens.length; i++) {
			skd.clickMenuItem(menu.getItem(i).getItemId());
			// The item title is the assertion message, so a failure names the menu entry.
			assertEquals(menu.getItem(i).getTitle().toString(), screens[i].getName(), screen(next(kd)));
		}
	}

	@Test
	public void speakButtonStartsTheRecognizerAndRunsTheSpokenCommand() throws Exception {
		// A fake activity answering ACTION_RECOGNIZE_SPEECH is registered before KeyDirector
		// starts; the next test shows that without it the speak button is disabled.
		ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
		ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Listen");
		spm.addActivityIfNotPresent(recognizer);
		spm.addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		ActivityController<KeyDirector> c = startKeyDirector(null);
		KeyDirector kd = c.get();

		Button speak = kd.findViewById(R.id.btn_speak);
		assertTrue(speak.isEnabled());
		speak.performClick();
		Intent listen = next(kd);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());

		// Two candidates are returned in the order a recognizer ranks them, and the first, "time",
		// is the one that ends up as a transcript row.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("time", "thyme")));
		returnResult(c, listen, Activity.RESULT_OK, heard);
		assertNotNull(row(kd, "time"));
	}

	@Test
	public void speakButtonIsDisabledWithoutARecognizer() {
		KeyDirector kd = startKeyDirector(null).get();
		assertFalse(kd.findViewById(R.id.btn_speak).isEnabled());
	}

	@Test
	public void statusBarNotificationOpensStartupAndFollowsTheIconPreference() throws Exception {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<KeyDirector> c = startKeyDirector(null);
		// The notification is looked up by id 2; it uses the pdalaunch icon and is flagged
		// ongoing.
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals(R.drawable.pdalaunch, n.icon);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Sending the content intent and idling lets its start be recorded; the started screen is
		// Startup.
		n.contentIntent.send();
		idle();
		assertEquals(Startup.class.getName(), screen(next(c.get())));

		// The preference is committed before KeyDirector is recreated, so the new instance reads
		// icon_visible as false and posts the notification under the same id with the blank icon.
		ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0).edit()
				.putBoolean(ctx.getString(R.string.icon_visible), false).commit();
		c.pause().stop().destroy();
		startKeyDirector(null);
		assertEquals(R.drawable.blank, shadowOf(nm).getNotification(2).icon);
	}

	@Test
	public void failingCommandOpensEmailStackTraceWhoseYesStartsTheMailChooser() {
		KeyDirector kd = startKeyDirector(null).get();
		// No browser on the host: opening a typed URL throws ActivityNotFoundException.
		shadowOf(kd.getApplication()).checkActivities(true);
		command(kd, "www.example.org");
		shadowOf(kd.getApplication()).checkActivities(false);

		Intent err = next(kd);
		assertEquals(EmailStackTrace.class.getName(), screen(err));
		// The trace travels under the key held in the STACKTRACE string resource, and it begins
		// with the exception's class name.
		String trace = err.getStringExtra(ctx.getString(R.string.STACKTRACE));
		assertTrue(trace, trace.startsWith("android.content.ActivityNotFoundException"));

		// EmailStackTrace is built from the same intent KeyDirector started, so it sees the trace
		// extra.
		EmailStackTrace est = Robolectric.buildActivity(EmailStackTrace.class, err).setup().get();
		est.findViewById(R.id.yes).performClick();
		Intent chooser = next(est);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(trace, send.getStringExtra(Intent.EXTRA_TEXT));
		// After Yes, the activity has started the chooser and finishes itself.
		assertTrue(est.isFinishing());
	}

	@Test
	public void failingCommandShowsTheErrorToastWhenSendDebugIsOff() {
		// senddebugpref is turned off before start, so the same failure ends in the error toast
		// and no EmailStackTrace is started.
		ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0).edit()
				.putBoolean(ctx.getString(R.string.senddebugpref), false).commit();
		KeyDirector kd = startKeyDirector(null).get();
		shadowOf(kd.getApplication()).checkActivities(true);
		command(kd, "www.example.org");

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: KeyDirector found an internal error."));
		assertNull(next(kd));
	}
}
