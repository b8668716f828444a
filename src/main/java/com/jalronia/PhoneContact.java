/*
 * Adds a phone number and a data type to the shared ContactLauncher fields and fills in what the
 * launcher needs for this kind: placing a call, a validity check, result-intent extras, and CSV,
 * JSON and ContentValues forms. launch checks the call state before it starts an ACTION_CALL
 * intent, and hands any failure to processLaunchException. populateIntentBundle chooses its extras
 * by an error code of the kind isValid returns. parseJSON reads back the Phone and Datatype fields
 * that toJSON writes. It returns null after notifying the user when they can't be read.
 */
package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A contact launcher that dials a stored number. Its category matches the "class" value written
 * by getValues.
 */
class PhoneContact extends ContactLauncher implements Serializable {
   /**
    * Java compares this id when deserializing stored instances, so serialized objects only load
    * while it matches.
    */
   static final long serialVersionUID = 1L;
   /**
    * Used as written after "tel:" in launch. No formatting or checking is applied here.
    */
   private String phone;
   private String type;

   public PhoneContact(String keys, String contactName, String phone, String type, String killType) {
      super(keys, contactName, killType);
      this.phone = phone;
      this.type = type;
   }

   public int getCategory() {
      return KLConstants.CONTACTPHONELAUNCHER;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getPhone() {
      return this.phone;
   }

   public void setPhone(String phone) {
      this.phone = phone;
   }

   public String getExpandedDescr() {
      return "Contact: " + this.getContactName() + " Phone: " + this.phone + " Type: " + this.type;
   }

   public String toString() {
      String retval = super.toString() + "\t\tCONTACT PHONE '" + this.phone + "' Type: '" + this.type + "'\n";
      return retval;
   }

   public void launch(Context context, LauncherDB launcherDB) {
      FlurryAgent.onEvent("launch_contphone");
      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      int callState = tm.getCallState();
      // only place the call when the phone is idle
      if(callState == TelephonyManager.CALL_STATE_IDLE) {
         // A null phone would produce the URI "tel:null" rather than failing here.
         Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.phone));

         try {
            // ACTION_CALL dials without user confirmation and needs the CALL_PHONE permission.
            // Without it, startActivity throws a SecurityException, which lands in the catch
            // below.
            context.startActivity(callIntent);
         } catch (Throwable throwable) {
            // Catching Throwable sends every launch failure, including missing activities and
            // permission errors, to the shared handler instead of crashing the caller.
            this.processLaunchException(context, throwable, launcherDB);
         }
      } else {
         Toast.makeText(context, "Call canceled, phone is currently in use", Toast.LENGTH_LONG).show();
      }

   }

   public int isValid(Context context) {
      // A stale contact from the parent is returned at once, without checking the phone. Any other
      // parent result is replaced by the phone check.
      int errv = super.isValid(context);
      if(errv == KLConstants.STALE_CONTACT) {
         return errv;
      } else {
         // isValidPhone reports an empty or null string when the number no longer checks out. For
         // example, "" becomes STALE_PHONE, while any non-empty string counts as VALID_OK.
         String retv = this.isValidPhone(context, this.getPhone());
         if(TextUtils.isEmpty(retv)) {
            errv = KLConstants.STALE_PHONE;
         } else {
            errv = KLConstants.VALID_OK;
         }

         return errv;
      }
   }

   public void populateIntentBundle(Context context, Intent resultIntent, int errv) {
      resultIntent.putExtra(context.getString(R.string.KEYSTRING), this.getKeys());
      // A stale contact blanks the name and data extras. A stale phone sends only the name. The
      // kill type is always added.
      if(errv == KLConstants.STALE_CONTACT) {
         resultIntent.putExtra(context.getString(R.string.EKCODE), KLConstants.NOREQUEST);
         resultIntent.putExtra(context.getString(R.string.CONTNAME), "");
         resultIntent.putExtra(context.getString(R.string.CONTTYPE), "");
         resultIntent.putExtra(context.getString(R.string.CONTDATA), "");
      } else if(errv == KLConstants.STALE_PHONE) {
         resultIntent.putExtra(context.getString(R.string.EKCODE), KLConstants.CONTACTREQUEST);
         resultIntent.putExtra(context.getString(R.string.CONTNAME), this.getContactName());
         resultIntent.putExtra(context.getString(R.string.CONTTYPE), "");
         resultIntent.putExtra(context.getString(R.string.CONTDATA), "");
      } else {
         resultIntent.putExtra(context.getString(R.string.EKCODE), KLConstants.CONTACTREQUEST);
         resultIntent.putExtra(context.getString(R.string.CONTNAME), this.getContactName());
         resultIntent.putExtra(context.getString(R.string.CONTTYPE), this.type);
         resultIntent.putExtra(context.getString(R.string.CONTDATA), this.phone);
      }

      resultIntent.putExtra(context.getString(R.string.killtype), this.getKillType());
   }

   public String toCSV(Context context) {
      // The parent's CSV line ends in a newline. Replacing every '\n' with '|' joins it to the
      // phone fields, so a parent "A|B\n" becomes "A|B|PHONE|555|mobile\n".
      String retval = super.toCSV(context).replace('\n', '|');
      retval = retval + "PHONE" + '|' + this.phone + '|' + this.type + "\n";
      return retval;
   }

   public boolean containsSeparators() {
      boolean retv = super.containsSeparators();
      // '|' is the field separator toCSV writes. A null phone or type throws here.
      return retv?true:(this.phone.indexOf('|') != -1?true:this.type.indexOf('|') != -1);
   }

   public ContentValues getValues() {
      ContentValues vals = super.getValues();
      // Matches getCategory, so a row read back from storage can be recognised as this launcher
      // kind.
      vals.put("class", KLConstants.CONTACTPHONELAUNCHER);
      vals.put("phone", this.phone);
      vals.put("type", this.type);
      vals.put("killtype", this.getKillType());
      return vals;
   }

   public String toJSON() {
      // Drops the parent's closing " }\n" and continues with ", ". This keeps Subtype, Phone and
      // Datatype inside the same object as the parent's fields.
      String retval = super.toJSON().replace(" }\n", ", ");
      retval = retval + "Subtype: " + "contphone" + ", " + "Phone: " + '\"' + this.phone + '\"' + ", " + "Datatype: " + '\"' + this.type + '\"' + " }\n";
      return retval;
   }

   public static PhoneContact parseJSON(Context context, JSONObject launcherJSONObj, NotificationManager nm, Notification notifyObj, String keys, String stripname, String killtype, String jsonENTRY) {
      String stripphone;
      String stripdt;
      try {
         // toJSON wraps values in quotes. Turning every quote into a space and trimming recovers
         // the value, for example "\"555\"" becomes "555". A quote inside the value becomes a
         // space.
         stripphone = launcherJSONObj.getString("Phone").replace('\"', ' ').trim();
         stripdt = launcherJSONObj.getString("Datatype").replace('\"', ' ').trim();
      } catch (Exception e) {
         Log.e("jbh", "LauncherObj: JSON Contact Phone Parsing exception: " + e);
         TranscriptDB.notifyUser(context, nm, notifyObj, "Launcher Parsing error, line discarded", jsonENTRY);
         // Null tells the caller to skip this entry. The user has already been notified through
         // TranscriptDB with the offending line.
         return null;
      }

      return new PhoneContact(keys, stripname, stripphone, stripdt, killtype);
   }
}
