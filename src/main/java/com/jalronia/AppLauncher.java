package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/** Class: Application for a LauncherObj
  AppLauncher - stores a record in the LauncherDB of an application to launch.

 	Processing methods:
 		launch 
		toCSV - used to write the class info to the backup file
 		getValues - to create Content Values from an existing LauncherObj.
		isValid - checks that the application can still be resolved

 */
class AppLauncher extends LauncherObj implements Serializable {

	/**
	 * Serialized objects written with a different value fail to load with InvalidClassException.
	 */
	static final long serialVersionUID = 1L; // class versions...in case class changes between saved objects 
	private String name;  // short name
	private String pkg;
	private String cls;

	/** Normal ctor build from an application's name, package and class. */
	public AppLauncher(String ikeys, String iname, String ipkg, String icls, String ikilltype) {
		super(ikeys, ikilltype);
		// Stored without wrapping quotes. setName does the same, and toCSV adds them back.
		name = removeWrappingQuotes(iname);
		pkg=ipkg;
		cls=icls;
	}
	/**
	 * Must match the "class" value that getValues writes.
	 */
	public int getCategory() { return KLConstants.APPLAUNCHER; }

	public String getName() { return name;	}
	public void setName(String newName) { name = removeWrappingQuotes(newName); }

	public String getPkg() { return pkg; }
	public void setPkg(String newApp) { pkg = newApp; }

	public String getCls() { return cls; }
	public void setCls(String newApp) { cls = newApp; }


	public String getExpandedDescr() {
		return "Launch '"+name+"' (" + cls + ")";
	}
	
	public String getAppDescr() {
		return "Launch '"+ cls + "'";
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append("\tAPP name: '");
		sb.append(name);
		sb.append("' pkg: '");
		sb.append(pkg);
		sb.append("' cls: '");
		sb.append(cls);
		sb.append("'\n");
		return sb.toString();
	}

	public void launch(Context ctx, LauncherDB ldb) {
		FlurryAgent.onEvent("launch_app");
	
		Intent launch = createAppIntent(getPkg(), getCls());
		try {
			ctx.startActivity(launch);
		} catch (Throwable t) {
			processLaunchException(ctx, t, ldb);
		} 
	}
	
	private Intent createAppIntent(String pkg, String cls) {
		Intent launch=new Intent();
		launch.setAction(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is needed because ctx may be a non-Activity context.
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Explicit component, so pkg and cls must name an existing activity exactly.
		launch.setComponent(new ComponentName(pkg, cls));
		return launch;
	}
	/** Perform a validity check on the object. This check is performed before
	 * placing the object onto the screen. Therefore, it should be as fast as possible.
	 */
	public int isValid(Context ctx) {
		PackageManager pm = ctx.getPackageManager();		
		Intent intent = createAppIntent(getPkg(), getCls());
		List<ResolveInfo> lst=null;
		
		try {
			lst=pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		} catch (Throwable t) {
			Log.e("jbh", "LauncherObj: AppLauncher: exception thrown t:" + t.getMessage() );
			return KLConstants.STALE_APP;
		}
		
		if (lst != null && lst.size() > 0) return KLConstants.VALID_OK;
		else return KLConstants.STALE_APP;
	}

	/** Puts this launcher's data into the intent's extras.
	 * An invalid launcher clears the application data.
	 */
	@Override
	public void populateIntentBundle(Context ctx, Intent intent, int validCode) {
		intent.putExtra(ctx.getString(R.string.KEYSTRING), getKeys());

		if (validCode == KLConstants.STALE_APP) {
			intent.putExtra(ctx.getString(R.string.EKCODE), KLConstants.NOREQUEST); // No EKEY from App, clear old data
			intent.putExtra(ctx.getString(R.string.APPNAME), "");
			intent.putExtra(ctx.getString(R.string.APPPKG), "");
			intent.putExtra(ctx.getString(R.string.APPCLASS), "");
		} else {
			intent.putExtra(ctx.getString(R.string.EKCODE), KLConstants.APPREQUEST);
			intent.putExtra(ctx.getString(R.string.APPNAME), name);
			intent.putExtra(ctx.getString(R.string.APPPKG), pkg);
			intent.putExtra(ctx.getString(R.string.APPCLASS), cls);
		}
		
		intent.putExtra(ctx.getString(R.string.killtype), getKillType());
	}
	
	/** Write a '|' separated string representation of the class.*/
	public String toCSV(Context ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toCSV(ctx));
		sb.append("APP");
		sb.append('|');
		// name is quoted in the record. A '|' in pkg or cls would add fields, which
		// containsSeparators checks for. For example, pkg "a|b" splits into two fields.
		sb.append('"');
		sb.append(name);
		sb.append('"');
		sb.append('|');
		sb.append(pkg);
		sb.append('|');
		sb.append(cls);
		sb.append("\n");
		return sb.toString();
	}

	public boolean containsSeparators() {
		if (name.indexOf('|') != -1) return true;
		if (pkg.indexOf('|') != -1) return true;
		if (cls.indexOf('|') != -1) return true;
		return false;
	}

	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("keys", getKeys());
		values.put("class", KLConstants.APPLAUNCHER);
		values.put("title", name);
		values.put("pkg", pkg);
		values.put("cls", cls);
		values.put("killtype", getKillType());
		return values;
	}

	/** toJSON - Converts the Object's data into and returns a JSON formatted text string.
   */
	@Override
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toJSON());
		sb.append("Type: ");  sb.append("app");  sb.append(',');  sb.append(' ');
		sb.append("Name: ");  sb.append('"');  sb.append(name);  sb.append('"'); sb.append(',');  sb.append(' ');
		sb.append("Pkg: ");   sb.append('"');  sb.append(pkg);   sb.append('"'); sb.append(',');  sb.append(' ');
		sb.append("Cls: ");   sb.append('"');  sb.append(cls);   sb.append('"');
		sb.append(" }\n");
		return sb.toString();
	}

	public static AppLauncher parseJSON(Context ctx, JSONObject jb, 
			NotificationManager nm, Notification notice, 
			String extkeys, String killType, String line)
	{
		String name;
		String pkg;
		String cls;
		try {
			// Quotes become spaces and are then trimmed, so "\"Maps\"" becomes "Maps", while inner
			// quotes stay as spaces.
			name = jb.getString("Name").replace('"', ' ').trim();
			pkg = jb.getString("Pkg").replace('"', ' ').trim();
			cls = jb.getString("Cls").replace('"', ' ').trim();
		} catch (Exception e) {
			Log.e("jbh", "Restore: JSON APP Parsing exception: " + e);
			TranscriptDB.notifyUser(ctx, nm, notice, "Launcher Parsing error, line discarded", line);
			// Returns null when a key is missing, so callers must skip that line.
			return null;
		}
		return new AppLauncher(extkeys, name, pkg, cls, killType);
	}

}
