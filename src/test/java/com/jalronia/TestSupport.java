/*
 * Helpers that drive KeyDirector as a user would: start it with the update check off, type a
 * command and press Enter, read its transcript rows back, and hand an activity a result. Each
 * helper that changes the UI ends with idle, which runs the main looper so the queued work is done
 * before the caller asserts. The transcript helpers read the ListActivity's adapter, whose items
 * are maps with keys such as NAME and COUNT.
 */
package com.jalronia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers shared by the job tests: drive KeyDirector as a user does. */
public class TestSupport {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** KeyDirector as Startup opens it, with the update check off. */
	public static ActivityController<KeyDirector> startKeyDirector(Intent intent) {
		Context ctx = context();
		// Written before the activity is built, so its startup already reads the check as off.
		ctx.getSharedPreferences(ctx.getString(R.string.settingprefs), 0).edit()
				.putBoolean(ctx.getString(R.string.upgradepref), false).commit();
		// With a null intent, Robolectric builds KeyDirector with its default intent.
		ActivityController<KeyDirector> c = intent == null ? Robolectric.buildActivity(KeyDirector.class)
				: Robolectric.buildActivity(KeyDirector.class, intent);
		return c.setup();
	}

	/** Lists one app in AppDB, so that KeyDirector's onResume starts no BuildAppList. */
	public static void listApp(String name, String pkg, String cls) {
		AppDB ac = new AppDB(context(), "test");
		ac.add(context(), name, pkg, cls, null, "Continue");
		ac.cleanup("test");
	}

	/** Types text into the view with this id and presses Enter. */
	public static void type(Activity a, int id, String text) {
		TextView tv = a.findViewById(id);
		tv.setText(text);
		// Only a key-down is sent, and the view's key handling acts on it.
		tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** Runs a command through KeyDirector's text box. */
	public static void command(KeyDirector kd, String cmd) {
		type(kd, R.id.etid, cmd);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The transcript rows that KeyDirector shows. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> transcript(Activity kd) {
		// Casts to ListActivity, so a different activity throws ClassCastException.
		ListAdapter rows = ((android.app.ListActivity) kd).getListAdapter();
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (int i = 0; i < rows.getCount(); i++) out.add((Map<String, String>) rows.getItem(i));
		return out;
	}

	/** The transcript row named name, or null. */
	public static Map<String, String> row(Activity kd, String name) {
		for (Map<String, String> r : transcript(kd)) {
			// The first match wins: of two rows with the same NAME, the earlier one in adapter
			// order is returned.
			if (name.equals(r.get("NAME"))) return r;
		}
		return null;
	}

	/**
	 * Hands a result to the activity that started started-for-result, in the old platform's
	 * order: pause, stop, the result, restart, resume.
	 */
	public static void returnResult(ActivityController<? extends Activity> c, Intent started, int resultCode, Intent data) {
		// Pause and stop come first, so the result arrives while the activity is stopped; restart,
		// resume and idle follow.
		c.pause().stop();
		shadowOf(c.get()).receiveResult(started, resultCode, data);
		c.restart().resume();
		idle();
	}
}
