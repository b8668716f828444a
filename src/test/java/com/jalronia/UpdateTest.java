/*
 * Tests the update check and the Upgrade screen under Robolectric. Most tests start a local HTTP
 * server on port 8765 that reports a newest version, then run Startup, Settings or Restore.
 * Because the check runs on its own thread, they poll for the notification with id 3 or wait for
 * new threads to end. That notification's content intent must open Upgrade. Other tests call
 * UpdateHelper.isNewer directly and click Upgrade's yes, no and stop controls. The shared server
 * field is stopped after each test so the next one can bind the same port.
 */
package com.jalronia;

import static com.jalronia.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** The update check (UpdateHelper against the update server stand-in) and the Upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0);
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Stays null in tests that never start a server; stopServer then does nothing.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// A zero delay frees port 8765 at once, so the next test's start on that port can bind.
		if (server != null) server.stop(0);
	}

	/** The upgrade notification, waited for up to 10 s (the check runs on its own thread). */
	private Notification awaitUpgradeNotification() throws InterruptedException {
		// Each round sleeps 50 ms and calls idle(), for at most 200 rounds, about 10 s of sleep in
		// all.
		for (int i = 0; i < 200 && shadowOf(nm).getNotification(3) == null; i++) {
			Thread.sleep(50);
			idle();
		}
		// Gives null if nothing was posted in time, so the caller's assertion fails instead of
		// hanging.
		return shadowOf(nm).getNotification(3);
	}

	/** Threads that exist now, to tell the check's thread from them later. */
	private static Set<Thread> threads() {
		// Copies the live key set into a snapshot that later thread starts cannot change.
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** Waits (bounded) for the plain threads started since before, the update check's among them. */
	private static void awaitNewThreads(Set<Thread> before) throws InterruptedException {
		for (Thread t : threads()) {
			// Only threads with the default "Thread-" name prefix are joined, each for at most 10
			// s. A thread that has already ended is missing from threads(), which is fine because
			// it is done.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
		}
	}

	private void startApp() {
		// The flag is committed before Startup is built, so it is stored before the activity's
		// lifecycle runs.
		ctx.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		Robolectric.buildActivity(Startup.class).setup();
	}

	@Test
	public void newerVersionAtStartupNotifiesAndTheNotificationOpensUpgrade() throws Exception {
		// 1.1 must count as newer than the app's version, while 1.0 in the next test must not.
		server = UpdateServer.start(8765, "1.1");
		startApp();
		Notification n = awaitUpgradeNotification();
		assertNotNull(n);
		// Robolectric's shadow exposes the Intent wrapped in the PendingIntent, so its target
		// class can be checked.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Upgrade.class.getName(), open.getComponent().getClassName());
		Upgrade up = Robolectric.buildActivity(Upgrade.class, open).setup().get();
		assertNotNull(up.findViewById(R.id.yes));
	}

	@Test
	public void sameVersionGivesNoNotification() throws Exception {
		server = UpdateServer.start(8765, "1.0");
		// Taken before startApp, so the check's thread shows up as new.
		Set<Thread> before = threads();
		startApp();
		// No notification is expected, so there is nothing to poll for. Waiting for the check
		// thread to end and then idling means a late notification would still be caught.
		awaitNewThreads(before);
		idle();
		assertNull(shadowOf(nm).getNotification(3));
	}

	@Test
	public void versionsCompareByNumberPartByPart() {
		// Compared as numbers, 10 > 9, though as text "1.10" sorts before "1.9".
		assertTrue(UpdateHelper.isNewer("1.10", "1.9"));
		assertTrue(UpdateHelper.isNewer("1.0.1", "1.0"));
		// A trailing zero part equals a missing part, so "1.0.0" is not newer than "1.0".
		assertFalse(UpdateHelper.isNewer("1.0.0", "1.0"));
		assertFalse(UpdateHelper.isNewer("0.9", "1.0"));
	}

	@Test
	public void turningTheCheckOnInSettingsRunsIt() throws Exception {
		server = UpdateServer.start(8765, "1.1");
		prefs.edit().putBoolean(ctx.getString(R.string.upgradepref), false).commit();
		Robolectric.buildActivity(Settings.class).setup();
		// Checked at once, with no waiting, while the preference is off.
		assertNull(shadowOf(nm).getNotification(3));
		// Nothing else is called: changing the stored preference alone must start the check.
		prefs.edit().putBoolean(ctx.getString(R.string.upgradepref), true).commit();
		assertNotNull(awaitUpgradeNotification());
	}

	@Test
	public void restoringABackupWithTheCheckOnRunsIt() throws Exception {
		server = UpdateServer.start(8765, "1.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The backup is written while the check preference is true.
		prefs.edit().putBoolean(ctx.getString(R.string.upgradepref), true).commit();
		Backup bak = new Backup(ctx);
		assertTrue(bak.writeBackupFile(ctx, new String[0], false, true));
		// Taking [0] relies on this being the only file in keydirector_bak.
		String name = new File(Environment.getExternalStorageDirectory(), "keydirector_bak").list()[0];
		Intent restore = new Intent(ctx, Restore.class).putExtra(ctx.getString(R.string.RESTOREFILE), name)
				.putExtra(ctx.getString(R.string.MERGEREPLACE), false);
		Robolectric.buildActivity(Restore.class, restore).setup();
		assertNotNull(awaitUpgradeNotification());
	}

	@Test
	public void upgradeYesBacksUpThenOpensTheUpgradeTarget() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LauncherDB ldb = new LauncherDB(ctx);
		// This entry gives the backup known content that the test searches for after the click.
		ldb.add(new BuiltinLauncher("mydate", "date", "Show the date", LauncherObj.KILLCONTINUE), false);
		ldb.cleanup("test");
		Upgrade up = Robolectric.buildActivity(Upgrade.class).setup().get();

		up.findViewById(R.id.yes).performClick();
		File[] baks = new File(Environment.getExternalStorageDirectory(), "keydirector_bak").listFiles();
		assertEquals(1, baks.length);
		assertTrue(new String(Files.readAllBytes(baks[0].toPath()), "UTF-8").contains("mydate"));
		assertEquals("Backup Saved on SDCard.", ShadowToast.getTextOfLatestToast());
		Intent target = shadowOf(up).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		assertEquals(ctx.getString(R.string.upgrade_target), target.getDataString());
		assertTrue(up.isFinishing());
	}

	@Test
	public void upgradeNoClosesAndStopUnticksTheCheck() {
		Upgrade up = Robolectric.buildActivity(Upgrade.class).setup().get();
		CheckBox stop = up.findViewById(R.id.stop);
		stop.performClick();
		// The default is true, so false can only come from the stored value. The next check uses
		// the opposite default for the same reason.
		assertFalse(prefs.getBoolean(ctx.getString(R.string.upgradepref), true));
		stop.performClick();
		assertTrue(prefs.getBoolean(ctx.getString(R.string.upgradepref), false));

		up.findViewById(R.id.no).performClick();
		assertTrue(up.isFinishing());
		// Only yes opens the upgrade target; no just finishes.
		assertNull(shadowOf(up).getNextStartedActivity());
	}
}
