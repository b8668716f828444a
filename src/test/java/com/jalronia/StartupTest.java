/*
 * Tests the start path: Startup opened by the package's launch intent, the EULA dialog on the
 * first run, and KeyDirector handling a typed command. launch turns the update check off before
 * building Startup, so the only dialog that can appear is the EULA. The answer is kept in the eula
 * preferences under eula.accepted, and that flag decides whether later starts skip the dialog. The
 * main looper is idled after each button press, so queued work has run before the asserts.
 */
package com.jalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start job: Startup as the launcher opens it, the EULA, then KeyDirector running a command. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private Startup launch() {
		// The intent a home-screen launcher would send, so Startup sees the same action and
		// category as on a real start.
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0).edit()
				.putBoolean(ctx.getString(R.string.upgradepref), false).commit();
		return Robolectric.buildActivity(Startup.class, launcher).setup().get();
	}

	@Test
	public void firstRunShowsEulaAndAcceptOpensKeyDirectorWithWelcomeRows() {
		Startup startup = launch();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView message = eula.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith("KeyDirector End-User Licence Agreement"));

		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Accepting must store the flag, start KeyDirector and finish Startup.
		assertTrue(ctx.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(KeyDirector.class.getName(), next.getComponent().getClassName());
		assertTrue(startup.isFinishing());
		TranscriptDB tdb = new TranscriptDB(ctx);
		// A first run writes four transcript rows; the test then runs cleanup on the TranscriptDB
		// it opened.
		assertEquals(4, tdb.size());
		tdb.cleanup("test");
	}

	@Test
	public void refusingTheEulaCloses() {
		Startup startup = launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Refusing finishes Startup, leaves the flag false and starts no activity.
		assertTrue(startup.isFinishing());
		assertFalse(ctx.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		assertNull(shadowOf(startup).getNextStartedActivity());
	}

	@Test
	public void secondStartGoesStraightToKeyDirector() {
		ctx.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		Startup startup = launch();
		shadowOf(Looper.getMainLooper()).idle();
		// With the flag already true, no dialog may appear and KeyDirector starts at once.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(KeyDirector.class.getName(),
				shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dateTypedInKeyDirectorAddsATranscriptRow() {
		ActivityController<KeyDirector> c = Robolectric.buildActivity(KeyDirector.class).setup();
		KeyDirector kd = c.get();
		AutoCompleteTextView actv = kd.findViewById(R.id.etid);
		actv.setText("date");
		// A key-down for Enter on its own is enough to submit the command; no key-up is sent.
		actv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		ListAdapter rows = kd.getListAdapter();
		boolean found = false;
		for (int i = 0; i < rows.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) rows.getItem(i);
			// Each adapter item is a map, and a row whose NAME is date shows that the command ran.
			found |= "date".equals(row.get("NAME"));
		}
		assertTrue(found);
	}
}
