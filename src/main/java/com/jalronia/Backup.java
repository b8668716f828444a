/*
 * Manages backup files in a keydirector_bak folder at the top of external storage. The constructor
 * finds or creates that folder once and keeps it in backupDir, and every later file operation goes
 * through getBackupDir and returns null or false when the folder is missing. A backup holds the
 * sorted launcher database, the transcript lines the caller passes in and, in JSON mode, the
 * current preference settings. writeBackupFile puts these in a timestamped file, and
 * getBackupLines collects them in memory. The listing methods return readable files newest first,
 * and after a write the JSON backups beyond the ten newest can be pruned.
 */
package com.jalronia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own FilenameFilter: the listing methods pass this to File.listFiles, so accept
 * decides which names they ever see.
 */
public class Backup implements FilenameFilter
{
	public static final boolean DEBUG = false;
	/**
	 * How many of the newest JSON backups deleteExtraBackupFiles keeps; pruning starts only once
	 * more than this many exist.
	 */
	private static final int MAXBACKUPS = 10;
	/**
	 * Stays null when the folder could not be found or created, and every caller checks for that
	 * before touching files.
	 */
	private File backupDir = null;

	/**
	 * Creation is tried only when lookup fails, and the second lookup confirms the new folder is
	 * readable and writable before it is kept.
	 */
	public Backup(Context c)
	{
		backupDir = backupDirExists();
		if (backupDir == null)
		{
			if (createBackupDir())
			{
				backupDir = backupDirExists();
				if (backupDir != null) return;
			}
			// Reached when both lookup and creation fail; backupDir stays null, so later backup
			// and restore calls return false or null.
			String msg = "WARNING: SDCARD is not available, 'bak' and 'restor' commands will fail";
			Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
			Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
		}
	}

	public File getBackupDir()
	{
		return (backupDir);
	}

	/**
	 * After the fixed prefix, the pattern MMddyy_hhmmss gives 13 characters: six date digits, an
	 * underscore and six time digits. file2tds depends on exactly this layout.
	 */
	public String getBackupFilename(boolean json)
	{
		// +-----------------------------------
		// | 1. Get Current Time and Date
		// +-----------------------------------
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyy_hhmmss");

		// +-----------------------------------
		// | 2. Create Backup Filename
		// +-----------------------------------
		if (!json) return ("keydirector_bak_" + sdf.format(date));
		else return ("keydirector_bak_" + sdf.format(date) + ".json");
	}

	/**
	 * Returns true, after a warning toast, when the launcher contains '|'. Callers skip such
	 * launchers only in CSV mode.
	 */
	private boolean checkLauncherForIllegalSeparators(Context c, LauncherObj lo)
	{
		boolean result = false;

		if (lo.containsSeparators())
		{
			Toast
					.makeText(c, "Launcher '" + lo.getKeys() + "' contains illegal separator '|', will not be backed up.",
							Toast.LENGTH_LONG).show();
			result = true;
		}
		return (result);
	}

	/**
	 * Returns true only if every write and the close succeed. Output order is sorted launchers,
	 * then non-null transcript lines, then settings in JSON mode. Pruning of old backups runs
	 * afterwards even when the write failed.
	 */
	public boolean writeBackupFile(Context c, String[] trlines, boolean deleteExtraBackups, boolean json)
	{
		boolean result = false;

		// +-----------------------------------
		// | 1. Get Backup Directory
		// +-----------------------------------
		File bdir = getBackupDir();
		if (bdir == null) return (false);

		// +-----------------------------------
		// | 2. Open Backup File
		// +-----------------------------------
		BufferedWriter out = null;
		try
		{
			File txtfile = new File(bdir.getAbsolutePath(), getBackupFilename(json));
			FileWriter txtwriter = new FileWriter(txtfile);
			out = new BufferedWriter(txtwriter);

			// +---------------------------------------
			// | 3. Backup Launcher DB
			// +---------------------------------------
			LauncherDB ldb = new LauncherDB(c);
			List<LauncherObj> klist = ldb.sort();
			ldb.cleanup("Backup: writeToBackupFile:");
			// sort() may give null here, in which case the launcher section, including its
			// analytics event, is skipped.
			if (klist != null)
			{
				Map<String, String> obj = new HashMap<String, String>();
				// The launcher count is sent to Flurry as a string-valued event parameter.
				obj.put("kd_total_launchers", Integer.toString(klist.size()));
				FlurryAgent.onEvent("kd_total_launchers", obj);
				for (int i = 0; i < klist.size(); i++)
				{
					LauncherObj lo = klist.get(i);
					if (!json)
					{
						// In CSV mode, launchers containing '|' are left out of the file; JSON
						// mode writes every launcher.
						if (!checkLauncherForIllegalSeparators(c, lo)) out.write(lo.toCSV(c));
					}
					else out.write(lo.toJSON());
				}
			}

			// +---------------------------------------
			// | 4. Backup Transcript (HISTORY) DB
			// +---------------------------------------
			if (trlines == null);
			else
			{
				Map<String, String> obj = new HashMap<String, String>();
				obj.put("kd_total_transcripts", Integer.toString(trlines.length));
				FlurryAgent.onEvent("kd_total_transcripts", obj);
				for (int i = 0; i < trlines.length; i++)
				{
					String trline = trlines[i];
					// Null entries in trlines are skipped, so the array may have gaps.
					if (trline != null) out.write(trline);
				}
			}

			// +-----------------------------------
			// | 5. Any other options to backup?
			// +-----------------------------------
			if (json) settingsToJSON(c, out, false);

			// +-----------------------------------
			// | 6. Cleanup
			// +-----------------------------------
			out.close();
			// Set only after close, so a failure while flushing buffered data also yields false.
			result = true;
		}
		catch (IOException e)
		{
			Log.e("KeyDirector", "Backup: writeToBackupFile: Exception: e: " + e.toString());
			// The file is left incomplete, but its handle is released.
			try { if (out != null) out.close(); } catch (IOException e2) { }
		}

		// +-----------------------------------
		// | 7. Delete old backup files
		// +-----------------------------------
		if (deleteExtraBackups) deleteExtraBackupFiles();

		return (result);
	}

	/**
	 * Builds the same content as writeBackupFile, one list entry per launcher, transcript line or
	 * setting, without touching the backup folder. Here the launcher list and trlines must both be
	 * non-null.
	 */
	public ArrayList<String> getBackupLines(Context c, String[] trlines, boolean json)
	{
		ArrayList<String> lines = new ArrayList<String>();

		// +---------------------------------------
		// | 1. Backup Launcher DB
		// +---------------------------------------
		LauncherDB ldb = new LauncherDB(c);
		List<LauncherObj> klist = ldb.sort();
		ldb.cleanup("Backup: getBackupLines:");
		for (int i = 0; i < klist.size(); i++)
		{
			LauncherObj lo = klist.get(i);
			if (!json)
			{
				if (!checkLauncherForIllegalSeparators(c, lo)) lines.add(lo.toCSV(c));
			}
			else lines.add(lo.toJSON());
		}

		// +---------------------------------------
		// | 2. Backup Transcript (HISTORY) DB
		// +---------------------------------------
		for (int i = 0; i < trlines.length; i++)
		{
			String trline = trlines[i];
			if (trline != null) lines.add(trline);
		}

		// +-----------------------------------
		// | 3. Any other options to backup?
		// +-----------------------------------
		if (json)
		{
			// tolines=true makes settingsToJSON return its records instead of writing them, which
			// is why no writer is passed.
			ArrayList<String> setlines = settingsToJSON(c, null, true);
			lines.addAll(setlines);
		}

		return (lines);
	}

	/**
	 * Only .json backups are counted. The list is sorted newest first, so everything from index
	 * MAXBACKUPS onward is deleted: with 13 files, indices 12, 11 and 10 go and the ten newest
	 * remain.
	 */
	private void deleteExtraBackupFiles()
	{
		ArrayList<File> fl = getJSONBackupFilesOnSDCARD();
		if (fl == null) return;
		if (fl.size() <= MAXBACKUPS) return;
		int i;

		// +-----------------------------------
		// | 1. Delete all backups size 0
		// +-----------------------------------
		for (i = 0; i < fl.size(); i++)
		{
			File file = fl.get(i);
			// Empty files are deleted but stay in fl, so they still hold positions in the count
			// used below.
			if (file.length() == 0L) file.delete();
		}

		// +-----------------------------------
		// | 2. Delete all past MAXBACKUPS
		// +-----------------------------------
		if (fl.size() > 0)
		{
			for (i = (fl.size() - 1); i >= MAXBACKUPS; i--)
			{
				fl.get(i).delete();
			}
		}
	}

	/**
	 * Both inner branches return true, so every name is accepted except those ending in .mp3; the
	 * .json test does not narrow the result.
	 */
	@Override
	public boolean accept(File dir, String name)
	{
		return (name.endsWith(".mp3") ? false : (name.endsWith(".json") ? true : true));
	}

	// Sorts files most recently modified first
	class SortFilesRecent implements Comparator<File>
	{
		/**
		 * Returns -1 when f1 is newer, which puts newer files first. Equal times give 0, and
		 * Collections.sort keeps their listing order.
		 */
		@Override
		public int compare(File f1, File f2)
		{
			long f1lm = f1.lastModified();
			long f2lm = f2.lastModified();

			return ((f1lm == f2lm) ? 0 : (f1lm > f2lm ? -1 : 1));
		}
	}

	/**
	 * Returns every readable regular file in the folder except .mp3 names, newest first. Returns
	 * null if the folder is missing or anything thrown during listing or sorting is caught.
	 */
	public ArrayList<File> getBackupFilesOnSDCARD()
	{
		File bdir = getBackupDir();
		if (bdir == null) return (null);

		ArrayList<File> fl = new ArrayList<File>();
		try
		{
			File[] files = bdir.listFiles(this);
			File file;
			for (int i = 0; i < files.length; i++)
			{
				file = files[i];
				if (file.isFile() && file.canRead()) fl.add(file);
			}
			SortFilesRecent sfr = new SortFilesRecent();
			Collections.sort(fl, sfr);
			return (fl);
		}
		catch (Throwable t)
		{
			Log.e("KeyDirector", "getBackupFilesOnSDCARD: t: " + t.toString());
		}
		return (null);
	}

	/**
	 * Keeps only names ending in .json; deleteExtraBackupFiles relies on the newest-first order.
	 */
	public ArrayList<File> getJSONBackupFilesOnSDCARD()
	{
		File bdir = getBackupDir();
		if (bdir == null) return (null);

		ArrayList<File> fl = new ArrayList<File>();
		try
		{
			File[] files = bdir.listFiles(this);
			File file;
			for (int i = 0; i < files.length; i++)
			{
				file = files[i];
				if (file.isFile() && file.canRead() && file.getName().endsWith(".json")) fl.add(file);
			}
			SortFilesRecent sfr = new SortFilesRecent();
			Collections.sort(fl, sfr);
			return (fl);
		}
		catch (Throwable t)
		{
			Log.e("KeyDirector", "getBackupFilesOnSDCARD: t: " + t.toString());
		}
		return (null);
	}

	/**
	 * Takes a name relative to the backup folder and returns its lines without terminators.
	 * Returns null for a missing folder, any read error or a file with no lines.
	 */
	public ArrayList<String> readBackupFileOnSDCARD(String filename)
	{
		// +---------------------------------------
		// | 1. Make sure backup dir exists
		// +---------------------------------------
		File bdir = getBackupDir();
		if (bdir == null) return (null);

		// +---------------------------------------
		// | 2. Open and Read selected file
		// +---------------------------------------
		BufferedReader in;
		String line;
		ArrayList<String> lines = new ArrayList<String>();

		try
		{
			File txtfile = new File(bdir, filename);
			FileReader txtreader = new FileReader(txtfile);
			in = new BufferedReader(txtreader);
			while ((line = in.readLine()) != null)
			{
				lines.add(line);
			}
			in.close();
			if (lines.size() > 0) return (lines);
		}
		catch (Throwable t)
		{
			Log.e("KeyDirector", "readBackupFileOnSDCARD exception: filename: " + filename + " t: "
					+ t.toString());
		}
		return (null);
	}

	/**
	 * Lists only the top level of external storage, not subfolders; returns null if the root is
	 * absent or unreadable, or if listing throws.
	 */
	private ArrayList<File> getAllFilesOnSDCARD()
	{
		ArrayList<File> fl = new ArrayList<File>();

		try
		{
			File root = Environment.getExternalStorageDirectory();

			if (!root.exists() || !root.canRead()) return (null);

			File[] files = root.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				fl.add(files[i]);
			}
			return (fl);
		}
		catch (Throwable t)
		{
			Log.e("KeyDirector", "getAllFilesOnSDCARD: t: " + t.toString());
		}
		return (null);
	}

	/**
	 * Creates a single folder, keydirector_bak, directly under the storage root, refusing up front
	 * when the root is not readable and writable. mkdir also returns false if the folder already
	 * exists.
	 */
	public boolean createBackupDir()
	{
		try
		{
			File root = Environment.getExternalStorageDirectory();
			if (root == null) return (false);

			if (!root.exists() || !root.canRead() || !root.canWrite()) return (false);

			File bdir = new File(root.getPath(), "keydirector_bak");
			return (bdir.mkdir());
		}
		catch (Throwable t)
		{
			Log.e("KeyDirector", "createBackupDir: t: " + t.toString());
		}
		return (false);
	}

	/**
	 * Returns the first top-level entry named keydirector_bak that is a readable, writable
	 * directory. A folder lacking either permission is treated as missing.
	 */
	private File backupDirExists()
	{
		ArrayList<File> fl = getAllFilesOnSDCARD();
		if (fl == null);
		else if (fl.size() > 0)
		{
			File file;
			for (int i = 0; i < fl.size(); i++)
			{
				file = fl.get(i);
				if (file.isDirectory() && file.canRead() && file.canWrite()
						&& (file.getName().equals("keydirector_bak"))) return (file);
			}
		}
		return (null);
	}

	// Converts a backup filename into a readable "mm/dd/yy at hh:mi:ss" string
	public String file2tds(String filename)
	{
		if (filename == null || filename.equals("")) return ("");

		String fname = filename;
		// Removing the .json suffix lets both backup formats parse the same way.
		if (filename.endsWith(".json"))
		{
			fname = filename.replace(".json", "");
		}

		// Once the prefix is cut off, characters 0-5 are MMddyy and 7-12 are hhmmss, and index 6,
		// the underscore, is skipped. A name shorter than the getBackupFilename layout throws
		// StringIndexOutOfBoundsException.
		String time_date = fname.substring("keydirector_bak_".length(), fname.length());
		String mm = time_date.substring(0, 2);
		String dd = time_date.substring(2, 4);
		String yy = time_date.substring(4, 6);

		String hh = time_date.substring(7, 9);
		String mi = time_date.substring(9, 11);
		String ss = time_date.substring(11, 13);
		String tds = mm + "/" + dd + "/" + yy + " at " + hh + ":" + mi + ":" + ss;
		return (tds);
	}

	// ********************************************************************
	//
	// Settings to JSON
	//
	// Each setting is written as one record per line:
	//	{ Rec: SETTING, Type: x, Datatype: y }	(boolean settings)
	//	{ Rec: SETTING, Type: x, Subtype: y }	(string settings)
	//
	// Boolean types: togac, appicons, upgrade, logging, debug,
	//				launcher, startuplauncher
	// String types: sort, startuplaunchername
	//
	// ********************************************************************
	private ArrayList<String> settingsToJSON(Context c, BufferedWriter out, boolean tolines)
	{
		// Filled only when tolines is true. The writer path returns null instead, so out may be
		// null only when tolines is true.
		ArrayList<String> lines = new ArrayList<String>();

		// +-----------------------------------
		// | 1. Get current pref settings
		// +-----------------------------------
		SharedPreferences prefs = c.getSharedPreferences(c.getString(R.string.settingprefs), Context.MODE_PRIVATE);
		// Each preference is read with its own default, so a setting that was never saved is
		// backed up as that default, for example togac as true and appicons as false.
		boolean curAC = prefs.getBoolean(c.getString(R.string.prefs_togac), true);
		String togacline = "{ Rec: SETTING, Type: togac, Datatype: " + curAC + " }\n";
		boolean appicons = prefs.getBoolean(c.getString(R.string.prefs_app_icons_display), false);
		String appiconsline = "{ Rec: SETTING, Type: appicons, Datatype: " + appicons + " }\n";
		boolean upgrade = prefs.getBoolean(c.getString(R.string.upgradepref), true);
		String upgradeline = "{ Rec: SETTING, Type: upgrade, Datatype: " + upgrade + " }\n";
		String sorttype = prefs.getString(c.getString(R.string.prefs_transcript_sorting),
						c.getString(R.string.entries_default_list_preference));
		String sortline = "{ Rec: SETTING, Type: sort, Subtype: " + sorttype + " }\n";
		boolean sendDataOn = prefs.getBoolean(c.getString(R.string.senddatapref), true);
		String logging = "{ Rec: SETTING, Type: logging, Datatype: " + sendDataOn + " }\n";
		boolean sendDebugOn = prefs.getBoolean(c.getString(R.string.senddebugpref), true);
		String debug = "{ Rec: SETTING, Type: debug, Datatype: " + sendDebugOn + " }\n";
		boolean appLauncherPromptOn = prefs.getBoolean(c.getString(R.string.launchernamepref), true);
		String applauncher = "{ Rec: SETTING, Type: launcher, Datatype: " + appLauncherPromptOn + " }\n";
		boolean startupLauncherOn = prefs.getBoolean(c.getString(R.string.startuplauncherpref), false);
		String stlauncher = "{ Rec: SETTING, Type: startuplauncher, Datatype: " + startupLauncherOn + " }\n";
		String stlname = prefs.getString(c.getString(R.string.startuplaunchernamepref),
						c.getString(R.string.startuplaunchernamepref_default));
		String stlaunchername = "{ Rec: SETTING, Type: startuplaunchername, Subtype: " + stlname + " }\n";

		// +-----------------------------------
		// | 2. Convert Settings to JSON
		// +-----------------------------------
		if (tolines)
		{
			lines.add(togacline);
			lines.add(appiconsline);
			lines.add(upgradeline);
			lines.add(sortline);
			lines.add(logging);
			lines.add(debug);
			lines.add(applauncher);
			lines.add(stlauncher);
			lines.add(stlaunchername);
			return (lines);
		}
		else
		{
			try
			{
				out.write(togacline);
				out.write(appiconsline);
				out.write(upgradeline);
				out.write(sortline);
				out.write(logging);
				out.write(debug);
				out.write(applauncher);
				out.write(stlauncher);
				out.write(stlaunchername);
			}
			catch (IOException e)
			{
				// Write errors here are only logged, so writeBackupFile can still return true
				// after a partial settings section.
				Log.e("KeyDirector", "Backup: settingsToJSON: e: " + e.toString());
			}
		}
		return (null);
	}

}
