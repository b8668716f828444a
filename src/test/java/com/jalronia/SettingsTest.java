/*
 * Reaches the Settings screen the way a user does, by typing kdset into KeyDirector. Each test
 * then writes preference values straight into the settings SharedPreferences and checks the
 * reaction: the icon-cache rebuild service and toast, the notification icon, the Flurry logging
 * switch, and the startup launcher warnings. Every write is followed by idle, so whatever the
 * change queued on the main looper has run before the asserts. The startup-launcher tests also run
 * the pick round trip through KeyLauncherInfo and returnResult, then start Startup again to see
 * the chosen launcher handed to KeyDirector.
 */
package com.jalronia;

import static com.jalronia.TestSupport.command;
import static com.jalronia.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** kdset: the Settings screen, the reactions to its changes, and the startup launcher choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.ShadowFlurryAgent.class, instrumentedPackages = "com.flurry.android")
public class SettingsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The file named by R.string.settingprefs, opened in mode 0. Both the tests and set write to
	 * it.
	 */
	private final SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0);

	private static Intent next(Activity a, Class<?> cls) {
		Intent i;
		// Pops started intents until one names cls and drops the ones before it, so a later call
		// on the same activity will not see them; fails the test when the queue runs out.
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (cls.getName().equals(i.getComponent().getClassName())) return i;
		}
		fail("no " + cls.getSimpleName() + " started");
		return null;
	}

	/** KeyDirector, kdset typed, and the Settings screen it opens. */
	private ActivityController<Settings> kdset() {
		KeyDirector kd = TestSupport.startKeyDirector(null).get();
		command(kd, "kdset");
		// Settings is built from the very intent KeyDirector started, so it gets the extras kdset
		// put there.
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, next(kd, Settings.class)).setup();
		idle();
		return c;
	}

	/** As the screen's own preference UI writes a change. */
	private void set(int key, boolean on) {
		// commit writes synchronously; idle then runs whatever the change queued.
		prefs.edit().putBoolean(ctx.getString(key), on).commit();
		idle();
	}

	private static void addLauncher(String keys, String title, String killtype) {
		LauncherDB ldb = new LauncherDB(RuntimeEnvironment.getApplication());
		// The add must report success, so a failed insert shows up here rather than later as a
		// missing launcher.
		assertTrue(ldb.add(new BuiltinLauncher(keys, title, "Show the date", killtype), false));
		ldb.cleanup("test");
	}

	/** A click on a preference in the screen's list, as the user's tap. */
	private static void click(Settings s, Preference p) {
		ListView lv = s.getListView();
		ListAdapter a = lv.getAdapter();
		// Finds the preference by identity among the adapter's items and clicks its position, the
		// path a tap takes; a preference not in the list fails the test.
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) == p) {
				lv.performItemClick(null, i, a.getItemId(i));
				return;
			}
		}
		fail("preference not listed: " + p.getKey());
	}

	@Test
	public void kdsetShowsTheSettingsFileAndAppIconsOnRebuildsOffClearsTheIconCache() {
		// togac is written false before the screen opens, so its checkbox must show unchecked; the
		// cache is cleared so the final isEmpty sees only this test's entry.
		prefs.edit().putBoolean(ctx.getString(R.string.prefs_togac), false).commit();
		AppDB.imageHash.clear();
		Settings s = kdset().get();

		CheckBoxPreference togac = (CheckBoxPreference) s.findPreference(ctx.getString(R.string.prefs_togac));
		assertFalse(togac.isChecked());
		set(R.string.prefs_app_icons_display, true);
		// Turning icon display on must start BuildImageHashService and show the rebuilding toast.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BuildImageHashService.class.getName(), service.getComponent().getClassName());
		assertEquals(ctx.getString(R.string.rebuilding), ShadowToast.getTextOfLatestToast());

		// A dummy entry, so that turning icons off has something to clear.
		AppDB.imageHash.put("p/c", null);
		set(R.string.prefs_app_icons_display, false);
		assertTrue(AppDB.imageHash.isEmpty());
	}

	@Test
	public void optionsMenuOpensSettings() {
		KeyDirector kd = TestSupport.startKeyDirector(null).get();
		// clickMenuItem returns false if no options item has the id Menu.FIRST + 4.
		assertTrue(shadowOf(kd).clickMenuItem(Menu.FIRST + 4));
		next(kd, Settings.class);
	}

	@Test
	public void iconVisibleOffRebuildsTheNotificationHidden() {
		kdset();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// After kdset, notification 2 shows pdalaunch; turning icon_visible off must swap it for
		// blank.
		assertEquals(R.drawable.pdalaunch, shadowOf(nm).getNotification(2).icon);
		set(R.string.icon_visible, false);
		assertEquals(R.drawable.blank, shadowOf(nm).getNotification(2).icon);
	}

	/** Records what the Flurry stand-in (a no-op) is told about logging. */
	@Implements(FlurryAgent.class)
	public static class ShadowFlurryAgent {
		/**
		 * Boxed, so null means setLogEnabled has not been called.
		 */
		static Boolean logEnabled;

		@Implementation
		protected static void setLogEnabled(boolean enabled) {
			logEnabled = enabled;
		}
	}

	@Test
	public void sendDataSwitchesFlurryLogging() {
		kdset();
		set(R.string.senddatapref, false);
		// Each change, off and then on, must reach setLogEnabled with the matching value.
		assertEquals(Boolean.FALSE, ShadowFlurryAgent.logEnabled);
		set(R.string.senddatapref, true);
		assertEquals(Boolean.TRUE, ShadowFlurryAgent.logEnabled);
	}

	@Test
	public void changesStillReactAfterSettingsWasStopped() {
		ActivityController<Settings> c = kdset();
		assertTrue(shadowOf(c.get()).clickMenuItem(Menu.FIRST));
		assertEquals(Help.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// Opening Help takes Settings through pause and stop; these calls bring it back as the
		// platform would.
		c.pause().stop().restart().resume();
		idle();

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		set(R.string.icon_visible, false);
		assertEquals(R.drawable.blank, shadowOf(nm).getNotification(2).icon);
	}

	@Test
	public void pickedStartupLauncherIsStoredShownAndRunAtTheNextStart() {
		// A launcher named mydate that runs the builtin date command, with KILLCONTINUE as its
		// kill type.
		addLauncher("mydate", "date", LauncherObj.KILLCONTINUE);
		ActivityController<Settings> c = kdset();
		Settings s = c.get();
		Preference name = s.findPreference(ctx.getString(R.string.startuplaunchernamepref));
		click(s, name);
		ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(KeyLauncherInfo.class.getName(), pick.intent.getComponent().getClassName());

		KeyLauncherInfo kli = Robolectric.buildActivity(KeyLauncherInfo.class, pick.intent).setup().get();
		// Position 0 picks mydate; the picker sets it as its result and finishes.
		kli.getListView().performItemClick(null, 0, 0);
		assertTrue(kli.isFinishing());
		// Returns the picker's own result intent to Settings, which stores the name and rewrites
		// the preference's title and summary.
		TestSupport.returnResult(c, pick.intent, Activity.RESULT_OK, shadowOf(kli).getResultIntent());

		assertEquals("mydate", prefs.getString(ctx.getString(R.string.startuplaunchernamepref), null));
		assertEquals(ctx.getString(R.string.startuplaunchernamepref_title) + ": \"mydate\"", name.getTitle().toString());
		assertEquals("Builtin Cmd: 'date' Description: Show the date", name.getSummary().toString());

		// Turning the startup option on with a valid, continuing launcher must show no toast, so
		// the count stays the same.
		int toasts = ShadowToast.shownToastCount();
		set(R.string.startuplauncherpref, true);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// The EULA is marked accepted first, so Startup goes on to KeyDirector without showing the
		// agreement.
		ctx.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		idle();
		Intent kdIntent = next(startup, KeyDirector.class);
		// Startup passes the stored name under the INPUTARG extra, and KeyDirector runs it: both
		// the mydate row and the date row appear.
		assertEquals("mydate", kdIntent.getStringExtra(ctx.getString(R.string.INPUTARG)));
		KeyDirector kd = Robolectric.buildActivity(KeyDirector.class, kdIntent).setup().get();
		idle();
		assertNotNull(TestSupport.row(kd, "mydate"));
		assertNotNull(TestSupport.row(kd, "date"));
	}

	@Test
	public void startupOptionWarnsWhenTheLauncherIsUnsetMissingStaleOrNotContinue() {
		// odd names the title nosuch and must draw the stale warning; closer uses KILLCLOSE and
		// must draw the ignored warning.
		addLauncher("odd", "nosuch", LauncherObj.KILLCONTINUE);
		addLauncher("closer", "date", LauncherObj.KILLCLOSE);
		ActivityController<Settings> c = kdset();

		set(R.string.startuplauncherpref, true);
		// No launcher name is stored yet, so the first switch-on warns that none is set.
		assertEquals(ctx.getString(R.string.startupnolauncher), ShadowToast.getTextOfLatestToast());
		// Each pair is a stored name and a phrase its warning must contain; ghost is never added,
		// so it is not found.
		String[][] cases = { { "ghost", "was not found" }, { "odd", "is stale" }, { "closer", "will be ignored" } };
		for (String[] k : cases) {
			set(R.string.startuplauncherpref, false);
			prefs.edit().putString(ctx.getString(R.string.startuplaunchernamepref), k[0]).commit();
			set(R.string.startuplauncherpref, true);
			assertTrue(k[0], ShadowToast.getTextOfLatestToast().contains(k[1]));
		}

		// Picking a launcher that closes warns too.
		click(c.get(), c.get().findPreference(ctx.getString(R.string.startuplaunchernamepref)));
		Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// A hand-made result naming mydate; the launcher is added only now, with KILLEXIT, so its
		// shutdown mode draws the warning.
		Intent result = new Intent().putExtra(ctx.getString(R.string.KEYLAUNCHERNAME), "mydate");
		addLauncher("mydate", "date", LauncherObj.KILLEXIT);
		TestSupport.returnResult(c, pick, Activity.RESULT_OK, result);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("\"mydate\" shutdown mode will be ignored"));
	}
}
