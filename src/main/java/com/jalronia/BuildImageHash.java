/*
 * Records each launcher activity's icon through AppDB.addImage, with a progress dialog shown while
 * it runs. onStart queries the package manager for main/launcher activities, logs the total as an
 * analytics event and, if there are any, shows the dialog and starts buildImageCache on a
 * background thread. That thread calls addImage for every activity with a non-empty label and
 * passes a null icon when the icon preference is off. It polls isRunning before each activity so
 * onStop can cancel it. Success returns RESULT_OK with the number of activities found; a stop or
 * an exception returns RESULT_CANCELED.
 */
package com.jalronia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

public class BuildImageHash extends Activity {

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
		// Uses the same dialog id and title as the app list build and is created on the first
		// showDialog from onStart.
		case KLConstants.BUILD_APP_PROGRESS:
			mProgressDialog = new ProgressDialog(BuildImageHash.this);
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

		FlurryAgent.onStartSession(BuildImageHash.this, "YOUR_FLURRY_API_KEY");

		// Fills resolveApps for the background loop and gives the count that decides whether to
		// build at all.
		int totapps = getResolveApps();

		isRunning = false;
		
		// With no launcher activities the activity cancels straight away, without showing the
		// dialog.
		if (totapps > 0) {
			Map<String, String> obj = new HashMap<String, String>();
			obj.put("kd_total_apps", Integer
					.toString(totapps));
			FlurryAgent.onEvent("kd_total_apps", obj);

			isRunning = true;
			showDialog(KLConstants.BUILD_APP_PROGRESS);
			buildImageCache();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(BuildImageHash.this);
		// The loop checks this flag before each activity and cancels once it is false.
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
		// ac is only set once the background thread has run, so it may still be null here.
		if (null != ac) {
			ac.cleanup("BuildImageHash: buildAppCache-normal");
		}
	}

	/**
	 * Same ACTION_MAIN and CATEGORY_LAUNCHER query as the app list build; the list is kept for the
	 * loop.
	 */
	private int getResolveApps() {
		PackageManager manager = getPackageManager();

		Intent iq = new Intent(Intent.ACTION_MAIN, null);
		iq.addCategory(Intent.CATEGORY_LAUNCHER);

		resolveApps = manager.queryIntentActivities(iq, 0);

		return resolveApps.size();
	}

	private void buildImageCache() {
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					// No transaction is opened here, unlike the app list build; each addImage call
					// is made on its own.
					ac = new AppDB(BuildImageHash.this, "BuildAppList: buildAppCache thread");

					// When this preference is off, addImage still runs for each app but with a
					// null icon.
					boolean appicons = prefs.getBoolean(getString(R.string.prefs_app_icons_display), false);
					PackageManager manager = getPackageManager();

					for (int i = 0; i < resolveApps.size(); i++) {

						// A stop dismisses the dialog, answers RESULT_CANCELED and ends the
						// thread.
						if (!isRunning) {
							if (null != mProgressDialog) {
								mProgressDialog.dismiss();
							}
							setResult(RESULT_CANCELED, null);
							finish();
							return;
						}

						ResolveInfo resInfo = resolveApps.get(i);
						String title = resInfo.loadLabel(manager).toString();

						// Empty labels are skipped but still counted in the total returned below.
						if (!TextUtils.isEmpty(title)) {
							String pkg = resInfo.activityInfo.applicationInfo.packageName;
							String cls = resInfo.activityInfo.name;
							Drawable icon = null;
							if (appicons) {
								icon = resInfo.activityInfo.loadIcon(manager);
							}
							ac.addImage(pkg, cls, icon);

						}
					}

					ac.cleanup("BuildImageHash: buildAppCache-normal");

					mProgressDialog.dismiss();

					Bundle b = new Bundle();
					b.putInt(getString(R.string.APPLIST_TOTAL), resolveApps.size());
					Intent i = new Intent();
					i.putExtras(b);

					setResult(RESULT_OK, i);
					finish();

				} catch (Throwable t) {
					// Posted to the UI thread because toasts can't be shown from this worker
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(BuildImageHash.this, "ERROR: Image Hash insertion failed, contact Developer...", Toast.LENGTH_LONG).show();
						}
					});
					// ac is still null if the AppDB constructor itself threw.
					if (null != ac) {
						ac.cleanup("BuildImageHash: buildAppCache-caught thread exception");
					}
					Log.e("kando", "BuildImageHash: caught thread exception: "
							+ t.getMessage() + " throwable name: "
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
	 * Adds one to the dialog progress per message received.
	 */
	Handler progHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.incrementProgressBy(1);
		}
	};

}
