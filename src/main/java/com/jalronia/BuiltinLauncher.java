package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Launcher entry for a builtin command, with its title and description.
 */

class BuiltinLauncher extends LauncherObj implements Serializable {
	/**
	 * Kept fixed so that serialized instances stay readable after the class changes.
	 */
	static final long serialVersionUID = 1L;

	private String title;
	private String descr;
	

	// create a builtin launcher object from keys, title, description and kill
	// type; wrapping quotes are stripped from the description
	public BuiltinLauncher(String keys, String title, String descr, String killtype) {
		// invoke the LauncherObj parent constructor
		super(keys, killtype);
		this.title = title;
		// The description is always stored without wrapping quotes, and setDescr keeps that rule.
		this.descr = removeWrappingQuotes(descr);
	}

	// get the launcher category type
	@Override
	public int getCategory() {
		// Matches the "class" value written by getValues().
		return KLConstants.BUILTINLAUNCHER;
	}

	// get the title of the builtin for this launcher item

	public String getTitle() {
		return title;
	}

	// set the title of the builtin for this launcher item

	public void setTitle(String title) {
		this.title = title;
	}

	// get the description of the builtin for this launcher item

	public String getDescr() {
		return descr;
	}

	// set the description of the builtin for this launcher item

	public void setDescr(String descr) {
		this.descr = removeWrappingQuotes(descr);
	}

	@Override
	public void launch(Context ctx, LauncherDB ldb) {
		return;
	}

	// get the complete description for display
	@Override
	public String getExpandedDescr() {
		return "Builtin Cmd: '" + title + "' Description: " + descr;
	}

	// get the string representation of this object, used for transferring data
	// to subactivities and displaying on the debug-log

	@Override
	public String toString() {

		String result = super.toString() + "\tBUILTIN title: '" + title + "' descr: " + descr
				+ "'\n";
		return result;
	}

	// check if the selected launcher item is a valid item
	@Override
	public int isValid(Context ctx) {
		// The title must be non-null. Matching against the builtin_cmds resource is exact and
		// case-sensitive.
		int result = KLConstants.VALID_OK;
		// get the list of builtins, and make sure it is a good title
		String[] bi = ctx.getResources().getStringArray(R.array.builtin_cmds);
		for (int j = 0; j < bi.length; j++) {
			if (title.equals(bi[j])) {
				result = KLConstants.VALID_OK;
				return result;
			}
		}
		// if we never found a match in the above list, then this isn't a valid
		// builtin
		result = KLConstants.STALE_BUILTIN;
		return result;
	}

	// populate the intent with the data fields of this launcher

	@Override
	public void populateIntentBundle(Context ctx, Intent intent, int code) {

		// add the keys into the intent
		intent.putExtra(ctx.getString(R.string.KEYSTRING), getKeys());

		// An unknown builtin sends a blank title and description. Any other code sends the stored
		// fields.
		if (code == KLConstants.STALE_BUILTIN) {
			intent.putExtra(ctx.getString(R.string.EKCODE), KLConstants.NOREQUEST);
			intent.putExtra(ctx.getString(R.string.BUILTINTITLE), "");
			intent.putExtra(ctx.getString(R.string.BUILTINDESCR), "");
		} else {
			intent.putExtra(ctx.getString(R.string.EKCODE), KLConstants.BUILTINREQUEST);
			intent.putExtra(ctx.getString(R.string.BUILTINTITLE), title);
			intent.putExtra(ctx.getString(R.string.BUILTINDESCR), descr);
		}
		intent.putExtra(ctx.getString(R.string.killtype), getKillType());

	}

	// convert the data for writing an export to a .csv file, using '|' as the
	// field separator
	@Override
	public String toCSV(Context ctx) {
		String result = super.toCSV(ctx);
		String quote = "\"";
		String barseperator = "|";
		// This appends a line such as BUILTIN|title|"descr". The title is unquoted, so a '|' in it
		// would shift the columns.
		result += ("BUILTIN|" + this.title + barseperator + quote + this.descr
				+ quote + "\n");
		return result;
	}

	@Override
	public boolean containsSeparators() {
		// True if either the title or the description contains '|', the CSV field separator.
		return (title.indexOf('|') == -1 ? (descr.indexOf('|') != -1) : true);
	}

	@Override
	public ContentValues getValues() {
		
		ContentValues values = new ContentValues();

		values.put("keys", this.getKeys());
		values.put("class", KLConstants.BUILTINLAUNCHER);
		values.put("title", this.title);
		values.put("descr", this.descr);
		values.put("killtype", this.getKillType());
		
		return values;

	}

	@Override
	public String toJSON() {
		String quote = "\"";
		String result = super.toJSON() + "Type: " + "builtin" + ", " + "Title: " + title
				+ ", " + "Descr: " + quote + descr + quote + " }\n";

		return result;
	}

	public static BuiltinLauncher parseJSON(Context ctxt, JSONObject json, NotificationManager nm,
			Notification notif, String keys, String killtype, String line) {

		String title;
		String descr;
		String stripdescr;
		BuiltinLauncher result = null;

		try {
			title = json.getString("Title");
			descr = json.getString("Descr");
			// All double quotes become spaces and the result is trimmed. For example, "say hi"
			// with its quotes becomes say hi.
			stripdescr = descr.replace('"', ' ').trim();
		} catch (Exception e) {
			// On any missing field the user is notified with the offending line and null is
			// returned, so callers must handle null.
			Log.e("jbh", "LauncherObj: JSON Builtin Parsing exception: " + e);
			TranscriptDB.notifyUser(ctxt, nm, notif, "Launcher Parsing error, line discarded", line);
			return result;
		}

		result = new BuiltinLauncher(keys, title, stripdescr, killtype);
		return result;
	}

}
