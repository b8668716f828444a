/*
 * Rebuilds the app database from the device's launcher activities. onStart empties the table,
 * queries the package manager for main/launcher activities and, if any exist, logs the total as an
 * analytics event, shows a progress dialog and starts buildAppCache. A background thread inserts
 * one row per activity with a non-empty label inside a single transaction, renaming duplicate
 * titles and loading icons only when the icon preference is on. The isRunning flag, cleared by
 * onStop and onSaveInstanceState, is polled before each app so the loop can stop early. Success
 * returns RESULT_OK with the number of launcher activities found; an exception shows a toast and
 * returns RESULT_CANCELED.
 */
package com.jalronia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildAppList extends Activity {

	private static final boolean DEBUG = false;

	// app database
	AppDB ac;

	// search based on this config
	SharedPreferences prefs;

	// activity progress dialog
	ProgressDialog mProgressDialog;

	// launcher activities found on the device
	private List<ResolveInfo> resolveApps;

	// flag to track when the activity stops running, used to cancel build loop
	private boolean isRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buildapplist);

		// get the default/current settings preferences
		prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dial = null;
		switch (id) {
		// Created on the first showDialog from onStart; mProgressDialog stays null if onStart
		// finishes without showing it, hence the null checks elsewhere.
		case KLConstants.BUILD_APP_PROGRESS:
			mProgressDialog = new ProgressDialog(BuildAppList.this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(R.string.select_dialog);
			mProgressDialog.setIndeterminate(true);
			dial = mProgressDialog;
			break;
		}
		return dial;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(BuildAppList.this, "YOUR_FLURRY_API_KEY");

		// Opened on the UI thread only to clear old rows; the background thread opens its own
		// AppDB and replaces this reference.
		ac = new AppDB(BuildAppList.this, "BuildAppList: onStart");

		// there are apps in here, nuke them before populating the cache
		if (ac.size() > 0) {
			ac.removeAll();
		}

		// Closed here before the build thread reopens the database.
		ac.cleanup("BuildAppList: onStart");

		// Fills resolveApps, which the build thread reads afterwards.
		int totapps = getResolveApps();

		isRunning = false;

		// A device with no launcher activities answers RESULT_CANCELED without ever creating the
		// dialog.
		if (totapps > 0) {
			Map<String, String> obj = new HashMap<String, String>();
			obj.put("kd_total_apps", Integer
					.toString(totapps));
			FlurryAgent.onEvent("kd_total_apps", obj);

			isRunning = true;
			showDialog(KLConstants.BUILD_APP_PROGRESS);
			buildAppCache();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(BuildAppList.this);
		isRunning = false;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing the flag here as well as in onStop means a state save also stops the build
		// loop.
		isRunning = false;
		if (ac != null) {
			ac.cleanup("BuildAppList: onSaveInstanceState...");
		}
	}

	/**
	 * Keeps the matched activity list in resolveApps for the build loop and returns its size.
	 */
	private int getResolveApps() {
		PackageManager manager = getPackageManager();

		Intent iq = new Intent(Intent.ACTION_MAIN, null);
		iq.addCategory(Intent.CATEGORY_LAUNCHER);

		resolveApps = manager.queryIntentActivities(iq, 0);

		return resolveApps.size();
	}

	private void buildAppCache() {
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					ac = new AppDB(BuildAppList.this,
							"BuildAppList: buildAppCache thread");

					// Read once per build; when false, rows are added with a null icon.
					boolean appicons = prefs.getBoolean(
							getString(R.string.prefs_app_icons_display), false);
					PackageManager manager = getPackageManager();

					ac.beginTransaction();

					for (int i = 0; i < resolveApps.size(); i++) {

						// Ends the transaction and closes the database, then leaves the thread
						// without setting a result.
						if (!isRunning) {
							ac.endTransaction();
							ac.cleanup("BuildAppList: BuildAppCache: thread shutdown...");
							return;
						}

						ResolveInfo resInfo = resolveApps.get(i);
						String title = resInfo.loadLabel(manager).toString();

						// Activities with an empty label get no row but are still counted in the
						// total returned below.
						if (!TextUtils.isEmpty(title)) {
							String pkg = resInfo.activityInfo.applicationInfo.packageName;
							String cls = resInfo.activityInfo.name;

							// check for duplicate app title names
							String duptitle = ac
									.renameDuplicateAppNames(title);

							Drawable icon = null;
							if (appicons) {
								icon = resInfo.activityInfo.loadIcon(manager);
							}

							long row = ac.add(BuildAppList.this, duptitle, pkg,
									cls, icon, "Continue");
							// A row id of -1 is treated as a failed insert; throwing routes it to
							// the catch block, which ends the transaction and cancels.
							if (row == -1) {
								throw new SQLException();
							}
						}
					}

					ac.endTransaction();
					ac.cleanup("BuildAppList: buildAppCache-normal completion");

					mProgressDialog.dismiss();

					Bundle b = new Bundle();
					b.putInt(getString(R.string.APPLIST_TOTAL), resolveApps
							.size());
					Intent i = new Intent();
					i.putExtras(b);

					setResult(RESULT_OK, i);
					finish();

				} catch (Throwable t) {
					// Toasts need the UI thread, so the message is posted there from this worker
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast
									.makeText(
											BuildAppList.this,
											"ERROR: App insertion into DB failed, contact Developer...",
											Toast.LENGTH_LONG).show();
						}
					});
					ac.endTransaction();
					ac.cleanup("BuildAppList: buildAppCache-caught thread exception...");
					Log.e("kando", "BuildAppList: caught thread exception: "
							+ t.getMessage() + " Throwable name: "
							+ t.toString());
					isRunning = false;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					setResult(RESULT_CANCELED, null);
					finish();
				}
			}
		});
		background.start();
	}

	/**
	 * Adds one to the dialog's progress per message, so messages must only arrive once the dialog
	 * exists.
	 */
	Handler progHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.incrementProgressBy(1);
		}
	};

}
