/*
 * Checks once, off the main thread, whether a newer version is offered. The constructor starts the
 * thread, checkForUpdate reads the first line at the upgrade URI, isNewer compares it with the
 * running version, and notifyUpgrade posts a notification that opens Upgrade. Any failure ends in
 * one log line and no notification.
 */
package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Update check: on a background thread, reads the newest version offered at R.string.upgrade_uri
 * and, when it is newer than R.string.version, posts a status-bar notification that opens Upgrade.
 */
public class UpdateHelper {
	private static final boolean DEBUG = false;
	private static final int UPGRADE_NOTIFY_ID = 3;

	private final Context ctxt;

	public UpdateHelper(Context context) {
		// Only the application context is kept, since the worker thread can outlive the caller.
		ctxt = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				checkForUpdate();
			}
		}).start();
	}

	private void checkForUpdate() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new URL(ctxt.getString(R.string.upgrade_uri)).openStream()));
			// Only the first line is read; null means an empty response, and no notification
			// follows.
			String newest = in.readLine();
			in.close();
			if (DEBUG) Log.d("jbh", "UpdateHelper: newest: " + newest);
			if (newest != null && isNewer(newest.trim(), ctxt.getString(R.string.version))) {
				notifyUpgrade();
			}
		} catch (Exception e) {
			Log.e("KeyDirector", "UpdateHelper: update check failed: " + e.toString());
		}
	}

	/** Compares dotted version numbers part by part; a missing part counts as 0. */
	static boolean isNewer(String offered, String current) {
		// parseInt throws on a part that is not a number, and checkForUpdate's catch turns that
		// into a log line. Example: 1.10 against 1.9 is decided at the second part, 10 > 9, giving
		// true; 2.0 against 2 is equal throughout and gives false.
		String[] o = offered.split("\\.");
		String[] c = current.split("\\.");
		for (int i = 0; i < Math.max(o.length, c.length); i++) {
			int ov = i < o.length ? Integer.parseInt(o[i]) : 0;
			int cv = i < c.length ? Integer.parseInt(c[i]) : 0;
			if (ov != cv) return ov > cv;
		}
		return false;
	}

	private void notifyUpgrade() {
		NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification(R.drawable.upgrade,
				ctxt.getString(R.string.upgrade_notify_ticker), System.currentTimeMillis());
		Intent intent = new Intent(ctxt, Upgrade.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(ctxt, 0, intent, 0);
		notif.setLatestEventInfo(ctxt, ctxt.getString(R.string.upgrade_notify_title),
				ctxt.getString(R.string.upgrade_notify_message), contentIntent);
		// Auto-cancel removes the notification once it is tapped; the fixed id makes a repeat
		// check replace it rather than add another.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(UPGRADE_NOTIFY_ID, notif);
	}
}
