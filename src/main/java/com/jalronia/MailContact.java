/*
 * Stores and launches a contact's email address, adding "email" and "type" columns to the contact
 * row and opening a chooser of apps that send to that address. isValid first defers to the contact
 * check, then confirms that the address still belongs to the named contact in the system contacts
 * data. populateIntentBundle turns the resulting code into editor extras. toCSV and toJSON extend
 * the parent's text, and parseJSON rebuilds an instance from an imported JSON record and reports
 * bad lines to the user.
 */
package com.jalronia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Email launcher for a contact. It adds an address and its type label to
 * the ContactLauncher fields.
 */
class MailContact extends ContactLauncher implements Serializable {
    static final long serialVersionUID=1;
    private String email = "";	// email address off the contact
    private String type = "";	// Home, Work

    public MailContact(String keys, String contactName, String email, String type, String killtype) {
        super(keys, contactName, killtype);

        this.email = email;
        this.type = type;
    }

    public int getCategory() { return KLConstants.CONTACTEMAILLAUNCHER; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getExpandedDescr() { 
    	return "Contact: " + getContactName() + " Email: " + email + " Type: " + type;
    }

    public String toString() {
        String s = super.toString();
        s += ("\t\t" + "CONTACT EMAIL " + "'" + email + "'" + " Type: '" + type + "'\n");
	return s;
   }

    /**
     * Sends ACTION_SEND with any MIME type and the address as the single EXTRA_EMAIL entry,
     * wrapped in a chooser; any Throwable from starting it removes this launcher through
     * processLaunchException.
     */
    public void launch(Context ctxt, LauncherDB db) {
        FlurryAgent.onEvent("launch_contemail");

        Intent thisIntent = new Intent();
        thisIntent.setAction(Intent.ACTION_SEND);
        thisIntent.setType("*/*");

        String emails[] = { email };
        thisIntent.putExtra(Intent.EXTRA_EMAIL, emails);

        try {
            ctxt.startActivity(Intent.createChooser(thisIntent, "Select Email client: "));
        } catch (Throwable t) {
            processLaunchException(ctxt, t, db);
        }
    }

    public int isValid(Context ctxt) {
        int c = super.isValid(ctxt);
        // a stale contact is returned as is; otherwise the email decides
        if (c != KLConstants.STALE_CONTACT) {
            // The address counts as valid only when isValidEmail finds it and its type code maps
            // to a non-empty label, so a match whose type lies outside 0 to 3 also yields
            // STALE_EMAIL.
            String etype = isValidEmail(ctxt, getEmail());
            c = (etype == null || etype.equals("")) ? KLConstants.STALE_EMAIL : KLConstants.VALID_OK;
        }

        return c;
    }

    /**
     * A stale email keeps the contact name but blanks type and data. A stale contact blanks every
     * field. Any other code sends the full record.
     */
    public void populateIntentBundle(Context ctxt, Intent edintent, int validCode) {
    	edintent.putExtra(ctxt.getString(R.string.KEYSTRING), getKeys());
    	if (validCode == KLConstants.STALE_EMAIL) {
    		edintent.putExtra(ctxt.getString(R.string.EKCODE), KLConstants.CONTACTREQUEST);
        	edintent.putExtra(ctxt.getString(R.string.CONTNAME), getContactName());
        	edintent.putExtra(ctxt.getString(R.string.CONTTYPE),"");
        	edintent.putExtra(ctxt.getString(R.string.CONTDATA),"");
    	} else if (validCode == KLConstants.STALE_CONTACT) {
        	edintent.putExtra(ctxt.getString(R.string.EKCODE), KLConstants.NOREQUEST);
        	edintent.putExtra(ctxt.getString(R.string.CONTNAME), "");
        	edintent.putExtra(ctxt.getString(R.string.CONTTYPE), "");
        	edintent.putExtra(ctxt.getString(R.string.CONTDATA), "");
    	} else {
    		edintent.putExtra(ctxt.getString(R.string.EKCODE), KLConstants.CONTACTREQUEST); 
        	edintent.putExtra(ctxt.getString(R.string.CONTNAME), getContactName());
        	edintent.putExtra(ctxt.getString(R.string.CONTTYPE), type);
        	edintent.putExtra(ctxt.getString(R.string.CONTDATA), email);
    	}
        // The kill type is sent for every code, stale or not.
        edintent.putExtra(ctxt.getString(R.string.killtype), getKillType());
    }

    /**
     * Returns the type label of the contact's first email entry that equals emaddr after trimming,
     * or null when none matches or the contact has no rows. The context must be an Activity, since
     * the query goes through managedQuery and the Activity manages the cursor. The contact name is
     * escaped with sqlEscapeString before it goes into the where clause.
     */
    public String isValidEmail(Context ctxt, String emaddr) {
        emaddr = emaddr.trim();

        String where = "name=" + DatabaseUtils.sqlEscapeString(getContactName());

         Activity act = (Activity)ctxt;
         Cursor cur = act.managedQuery(android.provider.Contacts.ContactMethods.CONTENT_URI, null, where, null, null);

         if (cur.moveToFirst()) {
            int emailcol = cur.getColumnIndexOrThrow("data");
            int typecol = cur.getColumnIndexOrThrow("type");
            int kindcol = cur.getColumnIndexOrThrow("kind");

            do {
               // Rows for other kinds of contact method, such as postal addresses, are skipped.
               if (cur.getInt(kindcol) != android.provider.Contacts.KIND_EMAIL) {
                  continue;
               }

               String email = cur.getString(emailcol);
               String type = emailType2Str(ctxt, cur.getInt(typecol));

               if (emaddr.equals(email.trim())) {
                  return type;
               }

            } while (cur.moveToNext());
         }
         return null;
      }

    /**
     * Codes 0 to 3 give the Custom, Home, Work and Other labels; any other code gives "", which
     * isValid treats as stale.
     */
    private String emailType2Str(Context ctxt, int type) {
        String desc;
            switch (type) {
            case 0: desc=ctxt.getString(R.string.CUSTOM); break;
            case 1: desc=ctxt.getString(R.string.HOME); break;
            case 2: desc=ctxt.getString(R.string.WORK); break;
            case 3: desc=ctxt.getString(R.string.OTHER); break;
            default: desc=""; break;
            }
            return desc;
    }

    /**
     * Appends "EMAIL|address|type" and a newline to the parent's record; newlines in the parent's
     * text are first turned into '|' so the whole launcher stays on one line.
     */
    public String toCSV(Context ctxt) {
        String s = super.toCSV(ctxt);
        s = s.replace('\n', '|');	// remove \n from local var created in super's method
        s += "EMAIL";		// no localization for CSVs
        s += ("|" + email + "|");
        s += (type + "\n");
        return s;
    }

    /**
     * True when '|' appears in any parent field, the address or the type, since such a value would
     * split wrongly in the '|'-separated CSV.
     */
    public boolean containsSeparators() {
        if (super.containsSeparators())
            return true;
        if (email.indexOf('|') != -1)
            return true;
        if (type.indexOf('|') != -1)
            return true;
        return false;
    }

    /**
     * Adds this type's columns to the parent's values before LauncherDB inserts them.
     */
    public ContentValues getValues() {
        ContentValues values;
        values = super.getValues();
        // This must match getCategory and LauncherDB.buildLauncherObject.
        values.put("class", KLConstants.CONTACTEMAILLAUNCHER);
        values.put("email", email);
        values.put("type", type);
        values.put("killtype", getKillType());
        return values;
    }

    /**
     * If the parent's text ends its record with " }\n", that closing becomes ", " so the email
     * fields join the same record, which this method then closes.
     */
    public String toJSON() 
    {
    	String p = super.toJSON();
    	p = p.replace(" }\n", ", ");
    	StringBuilder sb = new StringBuilder();
    	sb.append(p);
    	sb.append("Subtype: ").append("contemail").append(", ");
    	sb.append("Email: ").append('"').append(email).append('"').append(", ");
    	sb.append("Datatype: ").append('"').append(type).append('"').append(" }\n");

    	return sb.toString();
    }

   public static MailContact parseJSON(Context ctxt, JSONObject json, NotificationManager nm, Notification n,
		   		 			String keys, String name, String killtype, String line) 
   {
	    String email;
	    String type;
   		try {
   			email = json.getString("Email");
   			email = email.replace('"', ' ').trim();

   			type = json.getString("Datatype");
   			type = type.replace('"', ' ').trim();
   		} catch (Exception e) {
   			Log.e("jbh", "LauncherObj: JSON Contact Email Parsing exception: " + e);
   			TranscriptDB.notifyUser(ctxt, nm, n, "Launcher Parsing error, line discarded", line);
   			return null;
   		}
   		
   		return new MailContact(keys, name, email, type, killtype);
   }
}
