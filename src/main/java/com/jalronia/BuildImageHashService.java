/*
 * Builds the same icon entries as the icon activity, but as a service with no UI and no result for
 * a caller. onStart does any work only when the icon preference is on and at least one launcher
 * activity exists. It then starts a background thread that loads each activity's icon and passes
 * it to AppDB.addImage, skipping empty labels. The database is cleaned up when the loop ends or
 * throws, and again in onDestroy if it was opened.
 */
package com.jalronia;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.List;

public class BuildImageHashService extends Service {

	private static final boolean DEBUG = false;

	// app database
	AppDB ac;

	// search based on this config
	SharedPreferences prefs;

	// launcher activities found on the device
	private List<ResolveInfo> resolveApps;

	// flag used to cancel the build loop
	private boolean isRunning;

	@Override
	public void onCreate() {
		super.onCreate();
		// get the default/current settings preferences
		prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// With icons off nothing is built, because every entry written by the loop carries a
		// loaded icon.
		boolean appicons = prefs.getBoolean(getString(R.string.prefs_app_icons_display), false);
		if (appicons) {
			int totapps = getResolveApps();
			if (totapps > 0) {
				// Set before the thread starts so the loop's first check passes.
				isRunning = true;
				buildImageCache();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// ac is only set once a build thread has started.
		if (null != ac) {
			ac.cleanup("BuildImageHashService: onDestroy - make sure DB is closed");
		}
	}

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
					ac = new AppDB(BuildImageHashService.this, "BuildImageHashService: onStart: opening the AppDB...");

					PackageManager manager = getPackageManager();

					for (int i = 0; i < resolveApps.size(); i++) {

						if (!isRunning) {
							return;
						}

						ResolveInfo resInfo = resolveApps.get(i);
						String title = resInfo.loadLabel(manager).toString();

						if (!TextUtils.isEmpty(title)) {
							String pkg = resInfo.activityInfo.applicationInfo.packageName;
							String cls = resInfo.activityInfo.name;
							// Loaded for every app, with no preference check, since onStart only
							// starts the build when icons are enabled.
							Drawable icon = resInfo.activityInfo.loadIcon(manager);
							ac.addImage(pkg, cls, icon);

						}
					}
					
					if (null != ac) {
						ac.cleanup("BuildImageHashService: buildImageCache: normal exit: closing up AppCache");
					}

				} catch (Throwable t) {
					// A failure ends the build silently; nothing is reported beyond closing the
					// database.
					isRunning = false;
					if (null != ac) {
						ac.cleanup("BuildImageHashService: buildAppCache-caught thread exception");
					}
				}
			}
		});
		background.start();
	}

}
