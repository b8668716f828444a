/*
 * Restores launchers, transcript entries and, for JSON backups, settings from a backup file whose
 * name and merge-or-replace flag come from the launching Intent. onCreate reads every line of the
 * file at once and rejects a missing or oversized file. It then clears the launcher database in
 * replace mode, or loads the current transcript in merge mode, and starts RestoreBackupTask. The
 * task scans the same line list in separate passes: launchers go straight to LauncherDB,
 * transcript entries collect in the in-memory mItems list, and two settings are held in fields.
 * onPostExecute rewrites the transcript table from mItems, stores the held settings, shows a
 * summary toast and finishes with RESULT_OK.
 */
package com.jalronia;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs as a short-lived Activity that always ends with finish(). The result is RESULT_CANCELED
 * when the file cannot be used and RESULT_OK once the background restore completes.
 */
public class Restore extends Activity {
   /**
    * Static and false, so the debug toasts and Log.d calls below stay off unless this value is
    * changed.
    */
   private static boolean DEBUG = false;
   /**
    * Holds the app-icons setting until onPostExecute writes it to prefs. It is seeded from prefs
    * in onCreate, so it keeps its current value unless a JSON "appicons" setting line replaces it.
    */
   private boolean mAppicons;
   /**
    * Holds the upgrade setting in the same way as mAppicons. It defaults to true when the
    * preference has never been set.
    */
   private boolean mUpgrade;
   /**
    * Set by onPreExecute before showDialog, because onCreateDialog reads it as the dialog message.
    */
   String mProgWheelMsg = null;
   private ProgressDialog pDialog;
   LauncherDB ldb;
   TranscriptDB tdb;
   /**
    * In merge mode it starts with every existing transcript entry. In replace mode it starts
    * empty. Restored entries are appended to it, and saveTranscriptToDB writes the whole list
    * back.
    */
   private ArrayList<Map<String, String>> mItems; // Transcript items array
   boolean mReplace;
   /**
    * Both the restore path and the format choice depend on it: a name ending in ".json" selects
    * the JSON parsers.
    */
   String mBakfile = null;
   /**
    * Every line of the backup file. One list is shared by all parse passes, and each pass skips
    * the lines that belong to the others.
    */
   ArrayList<String> mLines;
   SharedPreferences prefs;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.buildapplist);
      // Assumes the Intent carries extras. Both the file name and the merge/replace flag are read
      // from string-resource keys.
      Bundle b = getIntent().getExtras();
      mBakfile = b.getString(getString(R.string.RESTOREFILE));
      mReplace = b.getBoolean(getString(R.string.MERGEREPLACE));
      if(DEBUG) {
         Toast.makeText(this, "Restore: " + mBakfile +
          " mReplace: " + mReplace, Toast.LENGTH_LONG).show();
      }
      Backup bak = new Backup(this);
      mLines = bak.readBackupFileOnSDCARD(mBakfile);
      // A null list is treated as an unreadable file or an unavailable card. Nothing has been
      // changed yet, so cancelling here leaves both databases untouched.
      if(mLines == null) {
         String errmsg = 
          "ERROR: SDCARD not available or read failed, 'restor' cancelled...";
         Toast.makeText(this,errmsg,Toast.LENGTH_LONG).show();
         setResult(RESULT_CANCELED,null);
         Restore.this.finish();
      } else {
         // The size check runs before any database is touched, so rejecting a file this large
         // cannot leave a half-cleared launcher table.
         if(mLines.size() > KLConstants.BACKUP_RESTORE_MAXLINES) {
            mLines.clear();// free up some heap sooner
            String msg = "ERROR: Restore file '" + mBakfile + "' " +
             "too large (might not be a backup), please select another file.";
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED,null);
            Restore.this.finish();
	    // Return is needed here because finish() does not stop the rest of onCreate from running.
	    return;
         }
         prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE);
         // Initialize mAppicons,mUpgrade, just in case they are not restored.
         mAppicons = prefs.getBoolean(getString(R.string.prefs_app_icons_display), false);
         // Both values are seeded from current prefs before parsing. onPostExecute always writes
         // them back, so a pipe-format backup, which has no settings pass, leaves them unchanged.
         mUpgrade = prefs.getBoolean(getString(R.string.upgradepref), true);
         ldb = new LauncherDB(this);
         tdb = new TranscriptDB(this);
         // Replace mode empties the launcher table up front. Merge mode keeps it, and ldb.restore
         // receives mReplace for each record.
         if(mReplace) { // Replace mode, drop existing data
            ldb.removeAll();
            mItems = new ArrayList<Map<String, String>>();
         } else {
            // Merge mode seeds mItems with the existing transcript. Restored entries are then
            // compared against these entries for duplicate counts, and saveTranscriptToDB keeps
            // them because it rewrites the table from the full list.
            mItems = tdb.getAll(this);// get all of what we got in transcript
         }//Cross-ref vs. what we will get from restore
         tdb.cleanup("Restore:onCreate");
         if(Restore.DEBUG) ldb.dump();
         //Do async task to add data to the DBs, slow
         (new RestoreBackupTask()).execute(new Void[0]);
         //Now return to the Activity that called me.
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dial = null;
      switch (id) {
         case KLConstants.PROGRESS_WHEEL:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(mProgWheelMsg);
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(true);
            dial = pDialog;
            break;
         default:
            break;
      }
      return dial;
   }

   // Pickup in in-Memory transcript list and save in DB
   private void saveTranscriptToDB() {
      tdb = new TranscriptDB(this);
      tdb.removeAll();
      tdb.beginTransaction();
      for(int i=0; i< mItems.size(); i++) {
         Map<String, String> obj = mItems.get(i);
         tdb.add(this, obj);
      }
      tdb.endTransaction();
      tdb.cleanup("Restore: postExecute");
   }
   
   // return counts of proper items, not lines consumed
   private int restoreLaunchersFromBackup(String bakfile, ArrayList<String> lines, boolean replace) {
      NotificationManager nm =
       (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      String tickerText = getString(R.string.restore_errmsg);
      Notification notif = new Notification(android.R.drawable.stat_sys_warning, 
                tickerText,System.currentTimeMillis());
      int cnt = 0;
      for(int i=0; i< lines.size(); i++) {
         String line = lines.get(i);
         // String.split drops trailing empty fields. For example, a line like "tag|k|APP|a|b|"
         // yields five tokens, not six, and fails the six-field check below.
         String tokens[] = line.split("\\|");
         if(DEBUG) Log.d("jbh","restoreLaunchers: tokens "+tokens);
         LauncherObj lo;
         if(tokens[0].equals(getString(R.string.launcher))) {
            lo = null;
            if(tokens.length < 3) {
               // No type field: reported below as unrecognized.
            } else if(tokens[2].equals("APP")) {
               // APP needs exactly six fields. Fields 1, 3, 4 and 5 go to AppLauncher, and field 2
               // is the type itself.
               if(isTokenErr(nm, notif, bakfile, line, tokens.length, 6)) continue;
               lo = new AppLauncher(tokens[1],tokens[3],tokens[4],tokens[5],"Continue");
            } else if(tokens[2].equals("BUILTIN")) {
               if(isTokenErr(nm, notif, bakfile, line, tokens.length, 5)) continue;
               lo = new BuiltinLauncher(tokens[1],tokens[3],tokens[4],"Continue");
            } else if(tokens[2].equals("URL")) {
               // URL also needs exactly six fields, but field 4 is not passed to UrlLauncher; only
               // fields 1, 3 and 5 are used.
               if(isTokenErr(nm, notif, bakfile, line, tokens.length, 6)) continue;
               lo = new UrlLauncher(tokens[1],tokens[3],tokens[5],"Continue");
            } else if(tokens[2].equals("CONTACT")) {
               // Four or fewer fields means a contact with no subtype, which must have exactly
               // four fields. A three-field CONTACT line therefore reaches isTokenErr and is
               // discarded.
               if(tokens.length <= 4) {// non-subtyped contact
                  if(isTokenErr(nm, notif, bakfile, line, tokens.length, 4)) continue;
                  lo = new ContactLauncher(tokens[1],tokens[3],"Continue");
               } else if(tokens[4].equals("PHONE")) {
                  if(isTokenErr(nm, notif, bakfile, line, tokens.length, 7)) continue;
                  lo = new PhoneContact(tokens[1],tokens[3],tokens[5],tokens[6],"Continue");
               } else if(tokens[4].equals("EMAIL")) {
                  if(isTokenErr(nm, notif, bakfile, line, tokens.length, 7)) continue;
                  lo = new MailContact(tokens[1],tokens[3],tokens[5],tokens[6],"Continue");
               } else if(tokens[4].equals("SMS")) {
                  // SMS needs eight fields: the same seven as PHONE and EMAIL, plus the message
                  // text in field 7, which is set after construction.
                  if(isTokenErr(nm, notif, bakfile, line, tokens.length, 8)) continue;
                  lo = new SMSContact(tokens[1],tokens[3],tokens[5],tokens[6],"Continue");
                  SMSContact sc = ((SMSContact)lo);
                  sc.setMsg(tokens[7]);
               }
            }
            // The open check runs after each launcher record is parsed. If the database has
            // closed, the count so far is returned and the remaining lines are left unprocessed.
            if(!ldb.isOpen()) {
               TranscriptDB.notifyUser(this,nm, notif,
                "'restor' interrupted & failed...",
                "Please restart 'restor' of " + bakfile);
               return cnt;
            }
            if(lo != null) {// processed a real item
               // cnt rises before ldb.restore runs, so a record whose update returns an error
               // message is still included in the returned count.
               cnt++;
               String lmsg = ldb.restore(replace, lo);
               if(lmsg != null) {
                  String smsg = "During 'restor' database update";
                  TranscriptDB.notifyUser(this,nm, notif, smsg,lmsg);
                  // On a database error the pass stops; later launcher lines are not attempted.
                  return cnt;
               }
            } else {
               String smsg = "Launcher record invalid or unrecognized.";
               String lmsg = "Line: '" + line + "'";
               TranscriptDB.notifyUser(this,nm, notif, smsg,lmsg);
            }
         } else if(line.startsWith(getString(R.string.launcher))) {
            TranscriptDB.notifyUser(this,nm, notif,
             "Bad first token, line discarded",line);
         }
      }
      return cnt;
   }

   // Bak file is screwed up, notify user.
   private boolean isTokenErr(NotificationManager nm, Notification notif, 
                              String bakfile, String line, int cnt, int expectedCnt) {
      if(cnt != expectedCnt) {
         String smsg = "on 'restor' of '" + bakfile + "', ";
         String lmsg = "Last line discarded:'" + line + "'";
         TranscriptDB.notifyUser(this,nm, notif, smsg,lmsg);
         return true;
      }
      return false;
   }
   
   // Cross references new transcript find to old, sets correct count.
   private void restoreToTranscriptFromBackup(String name, String exp_result, int count) {
      if(!name.equals("")) { // Try to get rid of extraneous junk that might break parsing
         String stripname = name.replace('"', ' ').trim();
         String stripexp =  exp_result.replace('"', ' ').trim();
               
         // The stripped name may still contain a count, which removeCountFromTranscriptEntry
         // removes. The returned text is stored under both ENTRY and NAME.
         String stripcntname = TranscriptDB.removeCountFromTranscriptEntry(stripname);
         // Cross-ref and increment count for any duplicate entries already found
         int finalcnt = TranscriptDB.getDuplicateCount(this, mItems, stripcntname, count);
         Map<String, String> hobj = new HashMap<String,String>();
         hobj.put(getString(R.string.ENTRY),stripcntname);
         hobj.put(getString(R.string.EXPANDED),stripexp);
         hobj.put(getString(R.string.COUNT),Integer.toString(finalcnt));
         hobj.put(getString(R.string.NAME), stripcntname);
         Date d = new Date();
         // The timestamp is the time of the restore, not a value read from the backup.
         hobj.put(getString(R.string.TIME),Long.toString(d.getTime()));
         mItems.add(hobj);
      }// eliminate goofy stuff without names basically
   }

   // Just add stuff to in-memory list, will post to DB after all done.
   private int restoreTranscriptFromBackup(ArrayList<String> lines) {
      int cnt = 0;
      NotificationManager nm =
       (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      String tickerText = getString(R.string.restore_errmsg);
      Notification notif = new Notification(android.R.drawable.stat_sys_warning, 
                tickerText,System.currentTimeMillis());
      for(int i=0; i< lines.size(); i++) {
         String line = lines.get(i);
         String tokens[] = line.split("\\|");
         // Launcher lines were already handled by the launcher pass over the same list, so they
         // are skipped here. Any other line, including a blank one whose single token is "", is
         // reported as an error.
         if(tokens[0].equals(getString(R.string.launcher))) continue;// ignore
         else if(tokens[0].equals(getString(R.string.transcript))) {
            // Exactly six fields: field 2 is the expansion, 3 the count (a number), 4 the name.
            if(tokens.length == 6 && tokens[3].matches("[0-9]{1,9}")) {
               // The 1-to-9-digit rule keeps parseInt within int range: the largest value allowed,
               // 999999999, is below 2147483647. Fields 1 and 5 are not used.
               restoreToTranscriptFromBackup(tokens[4],tokens[2],Integer.parseInt(tokens[3]));
               cnt++;
            } else {
               String smsg = "Transcript line token error...";
               String lmsg = "Transcript line: '" + line +
                "' does not have correct # of tokens or a count, discarded.";
               TranscriptDB.notifyUser(this,nm, notif, smsg,lmsg);
            }
         } else {
            String smsg = "Transcript line first token in error...";
            String lmsg = "Transcript line: '" + line +
             "' does not start with 'TRANSCRIPT', discarded.";
            TranscriptDB.notifyUser(this,nm, notif, smsg,lmsg);
         }
      }
      // Applied once after all lines are added, so any trimming sees the merged and restored
      // entries together.
      TranscriptDB.checkTranscriptLimit(this, mItems);
      return cnt;
   }

   // return counts of proper items, not lines consumed
   private int restoreLaunchersFromJSONBackup(String bakfile, ArrayList<String> lines, boolean replace) {
      NotificationManager nm =
       (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      String tickerText = getString(R.string.restore_errmsg);
      Notification notif = new Notification(android.R.drawable.stat_sys_warning, 
                tickerText,System.currentTimeMillis());
      int cnt = 0;
      for(int i=0; i< lines.size(); i++) {
         String line = lines.get(i);
         if(line.startsWith("{ Rec: LAUNCHER")) {
            JSONObject json; 
            try {
                 json = new JSONObject(line);
            } catch(Exception e) {
                 Log.e("jbh","Restore: JSON Object creation exception: " + e);
                 TranscriptDB.notifyUser(this,nm, notif,
                  "Launcher Parsing error, line discarded",line);
                 continue;
            }
            String ltype;
            String keys;
            String killtype;
            try {
                 ltype  = json.getString("Type");
                 // Type, Keys and Kill are all required: getString throws when a key is missing,
                 // and the whole line is discarded.
                 keys   = json.getString("Keys");
                 killtype  = json.getString("Kill");
            } catch(Exception e) {
                 Log.e("jbh","Restore: JSON Parsing exception: " + e);
                 TranscriptDB.notifyUser(this,nm, notif,
                  "Launcher Keys Parsing error, line discarded",line);
                 continue;
            }
            LauncherObj lo;
            if(ltype.equals("app")) {
              lo = AppLauncher.parseJSON(this,json,nm, notif,keys,killtype,line);
              if(lo == null) continue;
            } else if(ltype.equals("builtin")) {
              lo = BuiltinLauncher.parseJSON(this,json,nm, notif,keys,killtype,line);
              if(lo == null) continue;
            } else if(ltype.equals("url")) {
              lo = UrlLauncher.parseJSON(this,json,nm, notif,keys,killtype,line);
              if(lo == null) continue;
            } else if(ltype.equals("contact")) {
              // Contacts first get their stripped name from ContactLauncher.parseJSON. A missing
              // or empty Subtype gives a plain ContactLauncher; contemail, contphone and contsms
              // go to their own parsers.
              String stripname = ContactLauncher.parseJSON(this,json,nm, notif,line);
              if(stripname == null) continue;
              String subtype = json.optString("Subtype","");
              if(subtype.equals("")) {
                  lo = new ContactLauncher(keys,stripname,killtype);
               } else if(subtype.equals("contemail")) {
                  lo = MailContact.parseJSON(this,json,nm, notif,
                               keys, stripname,killtype,line);
                  if(lo == null) continue;
               } else if(subtype.equals("contphone")) {
                  lo = PhoneContact.parseJSON(this,json,nm, notif,
                              keys,stripname,killtype,line);
                  if(lo == null) continue;
               } else if(subtype.equals("contsms")) {
                  lo = SMSContact.parseJSON(this,json,nm, notif,
                              keys,stripname,killtype,line);
                  if(lo == null) continue;
               } else {
                   Log.e("jbh","Restore: JSON Contact sub-type error, subtype : " + subtype);
                   TranscriptDB.notifyUser(this,nm, notif,
                    "Launcher Parsing error, line discarded",line);
                   continue;
               }
            } else { 
                Log.e("jbh","Restore: JSON Launcher type error, ltype : " + ltype);
                TranscriptDB.notifyUser(this,nm, notif,
                 "Launcher Parsing error, line discarded",line);
                continue;
            }
            if(!ldb.isOpen()) {
               TranscriptDB.notifyUser(this,nm, notif,
                "'restor' interrupted & failed...",
                "Please restart 'restor' of " + bakfile);
               return cnt;
            }
            if(lo != null) {// processed a real item
               cnt++;
               String lmsg = ldb.restore(replace, lo);
               // Unlike the pipe-format pass, a database error message here is reported and the
               // loop continues with the next line.
               if(lmsg != null) {
                  String smsg = "During 'restor' database update";
                  TranscriptDB.notifyUser(this,nm, notif, smsg,lmsg);
               }
            } else {
               String smsg = "Launcher record invalid or unrecognized.";
               String lmsg = "Line: '" + line + "'";
               TranscriptDB.notifyUser(this,nm, notif, smsg,lmsg);
            }
         } 
      }
      return cnt;
   }

   /**
    * Reads lines starting with "{ Rec: TRANSCRIPT" and appends each valid record to mItems through
    * restoreToTranscriptFromBackup. It returns the number of records accepted.
    */
   private int restoreTranscriptFromJSONBackup(ArrayList<String> lines) {
      int cnt = 0;
      NotificationManager nm =
       (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      String tickerText = getString(R.string.restore_errmsg);
      Notification notif = new Notification(android.R.drawable.stat_sys_warning, 
                tickerText,System.currentTimeMillis());
      for(int i=0; i< lines.size(); i++) {
         String line = lines.get(i);
         if(line.startsWith("{ Rec: TRANSCRIPT")) {
            JSONObject json; 
            try {
                 json = new JSONObject(line);
            } catch(Exception e) {
                 Log.e("jbh","Restore: JSON Transcript Object creation exception: " + e);
                 TranscriptDB.notifyUser(this,nm, notif,
                  "Transcript Parsing error, line discarded",line);
                 continue;
            }
            String name;
            String strip;
            String expanded;
            String stripexp;
            int count;
            try {
                 name  = json.getString("Name");
                 strip = name.replace('"', ' ').trim();
                 expanded = json.getString("Expanded");
                 stripexp = expanded.replace('"',' ').trim();
                 // getInt throws if Count is missing or not numeric. The catch discards the line,
                 // and cnt is not incremented because the throw comes first.
                 count = json.getInt("Count");
                 restoreToTranscriptFromBackup(strip,stripexp,count);
                 cnt++;
            } catch(Exception e) {
                 Log.e("jbh","Restore: JSON Transcript Parsing exception: " + e);
                 TranscriptDB.notifyUser(this,nm, notif,
                  "Transcript Keys Parsing error, line discarded",line);
                 continue;
            }
         } 
      }
      TranscriptDB.checkTranscriptLimit(this, mItems);
      return cnt;
   }

   /**
    * Applies "{ Rec: SETTING" lines. Most boolean settings are committed to prefs at once.
    * appicons and upgrade only update fields, which onPostExecute writes back. Unknown Type values
    * are ignored without a notification.
    */
   private void restoreSettingsFromJSONBackup(Context context, ArrayList<String> lines) {
      NotificationManager nm =
       (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      String tickerText = getString(R.string.restore_errmsg);
      Notification notif = new Notification(android.R.drawable.stat_sys_warning, 
                tickerText,System.currentTimeMillis());
      for(int i=0; i< lines.size(); i++) {
         String line = lines.get(i);
         if(line.startsWith("{ Rec: SETTING")) {
            JSONObject json; 
            try {
                 json = new JSONObject(line);
            } catch(Exception e) {
                 Log.e("jbh","Restore: JSON Settings Object creation exception: " + e);
                 TranscriptDB.notifyUser(this,nm, notif,"Settings JSON Parsing error, line discarded",line);
                 continue;
            }
            String stype;
            try {
                 stype  = json.getString("Type");
            } catch(Exception e) {
                 Log.e("jbh","Restore: JSON Settings Type Parsing exception: " + e);
                 TranscriptDB.notifyUser(this,nm, notif,
                  "Settings Type Parsing error, line discarded",line);
                 continue;
            }
            if(stype.equals("togac") || stype.equals("appicons") || stype.equals("logging") || stype.equals("debug") || stype.equals("launcher") || stype.equals("startuplauncher") || stype.equals("upgrade")) {
                 boolean datatype;
                 try {
                     // getBoolean requires a Datatype key holding a boolean or the text true or
                     // false; anything else discards the line.
                     datatype = json.getBoolean("Datatype");
                 } catch(Exception e) {
                     Log.e("jbh","Restore: JSON Settings Datatype Parsing exception: " + e);
                     TranscriptDB.notifyUser(this,nm, notif,
                      "Settings Datatype Parsing error, line discarded",line);
                     continue;
                 }
                 if(stype.equals("togac")) {
                    prefs.edit().putBoolean(context.getString(R.string.prefs_togac),datatype).commit();
                 } else if(stype.equals("appicons")) {
                    mAppicons = datatype;
                 } else if(stype.equals("upgrade")) {
                    mUpgrade = datatype;
                 } else if(stype.equals("logging")) {
                    // The logging setting is applied twice: it is passed to FlurryAgent
                    // immediately and also saved in prefs.
                    FlurryAgent.setLogEnabled(datatype);
                    prefs.edit().putBoolean(context.getString(R.string.senddatapref),datatype).commit();
                 } else if(stype.equals("debug")) {
                    prefs.edit().putBoolean(context.getString(R.string.senddebugpref),datatype).commit();
                 } else if(stype.equals("launcher")) {
                    prefs.edit().putBoolean(context.getString(R.string.launchernamepref),datatype).commit();
                 } else if(stype.equals("startuplauncher")) {
                    prefs.edit().putBoolean(context.getString(R.string.startuplauncherpref),datatype).commit();
                 }
             } else if(stype.equals("sort")) {
                 String subtype;
                 try {
                     subtype = json.getString("Subtype");
                 } catch(Exception e) {
                     Log.e("jbh","Restore: JSON Sort Setting SubType Parsing exception: " + e);
                     TranscriptDB.notifyUser(this,nm, notif,
                      "Settings SubType Parsing error, line discarded",line);
                     continue;
                 }
                 // The sort setting is stored as the Subtype text without any check of its value.
                 prefs.edit().putString(context.getString(R.string.prefs_transcript_sorting),subtype).commit();
            } else if(stype.equals("startuplaunchername")) {
                String subtype;
                 try {
                     subtype = json.getString("Subtype");
                 } catch(Exception e) {
                     Log.e("jbh","Restore: JSON Sort Setting SubType Parsing exception: " + e);
                     TranscriptDB.notifyUser(this,nm, notif,
                      "Settings SubType Parsing error, line discarded",line);
                     continue;
                 }
                 prefs.edit().putString(context.getString(R.string.startuplaunchernamepref),subtype).commit();
            }
         } 
      }
   }

   /**
    * Runs the parse passes off the UI thread while the progress wheel shows. The result string
    * becomes the final toast.
    */
   class RestoreBackupTask extends AsyncTask<Void, Void, String> {
      @Override
      protected String doInBackground(Void... unused) {
         int trancnt;
         int launcnt;
         if(mLines.size() < 10) SystemClock.sleep(500); // cheap & dirty
         String msg; 
         // The ".json" suffix decides the format. For JSON, launchers are restored first, then
         // transcript entries, then settings. The pipe format has no settings pass, so its message
         // does not mention settings.
         if(mBakfile.endsWith(".json")) {
            launcnt = restoreLaunchersFromJSONBackup(mBakfile, mLines, mReplace);
            trancnt = restoreTranscriptFromJSONBackup(mLines);
            restoreSettingsFromJSONBackup(Restore.this, mLines);
            msg = "Restored '"+mBakfile+"' containing "+launcnt+" Launchers, "+trancnt+" Transcript items and All Settings";
         } else {
            launcnt = restoreLaunchersFromBackup(mBakfile, mLines, mReplace);
            trancnt = restoreTranscriptFromBackup(mLines);
            msg = "Restored '"+mBakfile+"' containing "+
             launcnt+" Launchers, "+trancnt+" Transcript items.";
         }
         return(msg);
      }

      protected void onProgressUpdate(Void unused) { }

      @Override
      protected void onPreExecute() {
         mProgWheelMsg = getString(R.string.waitwhilerestor);
         // The id must match the case in onCreateDialog, otherwise no dialog is built and pDialog
         // stays null.
         showDialog(KLConstants.PROGRESS_WHEEL);
      }

      // All done: get Transcript array & launcher now in mem by restore & write Transcript to Db
      @Override
      protected void onPostExecute(String result) {
         if(pDialog != null) pDialog.dismiss();
               ldb.cleanup("Restore: postExecute");
               saveTranscriptToDB();          
               prefs.edit().putBoolean(getString(R.string.prefs_app_icons_display),mAppicons).commit();
               if (mAppicons && AppDB.imageHash.isEmpty()) {
                  if(Restore.DEBUG) Log.d("jbh","Restore: onPostExecute: mAppicons is TRUE and imageHash EMPTY, refreshing ...");
               }
               // Turning app icons off empties the shared AppDB.imageHash cache.
               if (!mAppicons) {
                  if(Restore.DEBUG) Log.d("jbh","Restore: onPostExecute: mAppicons is FALSE, clearing imageHash ...");
                  AppDB.imageHash.clear();
               }
               prefs.edit().putBoolean(getString(R.string.upgradepref),mUpgrade).commit();
               // UpdateHelper is created only when the restored or retained upgrade setting is
               // true.
               if(mUpgrade) {
                 if(DEBUG) Log.d("jbh","Restore: onPostExecute: mUpgrade: " + mUpgrade + " Calling UpdateHelper...");
                 new UpdateHelper(Restore.this);
               }

               Toast.makeText(Restore.this,result,Toast.LENGTH_LONG).show();
               // RESULT_OK is returned even if some lines were discarded; those lines were
               // reported only through notifications.
               setResult(RESULT_OK,null);
               Restore.this.finish();
      }
   } // End of AsyncTask
   
   @Override
      public void onStart() {
         super.onStart();
         FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
      }

   @Override
      public void onStop() {
         super.onStop();
         FlurryAgent.onEndSession(this);
      }
}
