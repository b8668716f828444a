/*
 * Keeps AppDB in step with package broadcasts. An install stores the app's label, launch class
 * and, if enabled, its icon, then may open AddAppLauncher so the user can name a launcher. A
 * removal deletes the package's entries, and a change is ignored. One AppDB is opened per
 * broadcast and cleaned up on every exit.
 */
package com.jalronia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class AddRemoveAppReceiver extends BroadcastReceiver 
{
	public final boolean DEBUG = false;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{			
		AppDB appDb = new AppDB(context, "AddRemoveAppReceiver: onReceive");
		// If the database did not open, nothing is recorded.
		if (!appDb.isOpen())
		{
			appDb.cleanup("AddRemoveAppReceive");
			return;
		}
		
		PackageManager pm = context.getPackageManager();
		// The data URI has the form package:name, so the scheme-specific part is the package name.
		String fullPkgName = intent.getData().getEncodedSchemeSpecificPart();

		if (fullPkgName.equals(""))
		{
			appDb.cleanup("AddRemoveAppReceive");
			return;
		}
		
		String actionStr = intent.getAction();		
		if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(actionStr))
		{						
			ApplicationInfo application;
			try
			{
				application = pm.getApplicationInfo(fullPkgName, 0);
			}
			catch (PackageManager.NameNotFoundException e1)
			{
	    		Log.e("jbh", "AddRemoveAppReceiver: abort package add, NameNotFoundException1 for " + fullPkgName);
		    	
		        appDb.cleanup("AddRemoveAppReceive");
		        return;
			}
	        
			SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.settingprefs), Context.MODE_PRIVATE);
			
			// Icons are loaded only when this preference is set; it defaults to false.
			boolean appicons = prefs.getBoolean(context.getString(R.string.prefs_app_icons_display), false);
						
			String clsName;
			String title = application.loadLabel(pm).toString();
	    	// The name returned here, not the raw label, is both stored and sent as the app name
	    	// for the naming prompt.
	    	String duptitle = appDb.renameDuplicateAppNames(title);
	    	clsName = getClassNameFromPackage(appDb, pm, fullPkgName);
	    	
	    	Drawable icon = null;
	    	if (appicons)
	    		icon = application.loadIcon(pm);

	    	// A package with no launchable activity gets an empty class and is not stored; the
	    	// prompt may still start, but AddAppLauncher finishes at once on the empty class.
	    	if (!clsName.equals(""))
	    	{
	    		appDb.add(context, duptitle, fullPkgName, clsName, icon, "Continue");	        	
	    	}
				
			if (prefs.getBoolean(context.getString(R.string.launchernamepref), true))
	    	{
		    	// put up the launcher name setup activity for this new package (if any)		    	
		    	Intent appIntent = new Intent().setClass(context, AddAppLauncher.class);
				// Needed because the activity is started from a receiver context rather than from
				// an activity.
				appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appIntent.putExtra(context.getString(R.string.APPNAME), duptitle);
				appIntent.putExtra(context.getString(R.string.APPCLASS), clsName);
				appIntent.putExtra(context.getString(R.string.APPPKG), fullPkgName);				
				context.startActivity(appIntent);				
	    	}
		}
		else if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(actionStr))
		{
			appDb.removeAllPkg(fullPkgName);
		}
		else if (Intent.ACTION_PACKAGE_CHANGED.equalsIgnoreCase(actionStr))
		{
		}
				
		appDb.cleanup("AddRemoveAppReceive");
	}
	
	private String getClassNameFromPackage(AppDB appDb, PackageManager pm, String fullPkgName) 
	{		
		String clsName = "";
		// A null launch intent or component leaves the result empty, which callers treat as
		// nothing to launch.
		Intent launchIntent = pm.getLaunchIntentForPackage(fullPkgName);
		if (launchIntent != null)
		{
			ComponentName component = launchIntent.getComponent();
			if (component != null && component.getClassName() != null)
				clsName = component.getClassName();				
		}
		
		return(clsName);
	}
}
