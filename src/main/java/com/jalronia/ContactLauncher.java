/*
 * Launcher tied to one contact, kept by display name and resolved to a Contacts.People row id each
 * time it is used. findId does that lookup; launch, isValid and getContactNameId all build on it,
 * with -1 meaning the contact is gone. The remaining methods write the launcher out as an intent
 * bundle, ContentValues, a CSV line or a JSON-like line, and parseJSON reads the name back.
 * isValidPhone and phoneLookup check or describe a phone number against the contacts provider.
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
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Launcher bound to a contact by display name. Its category matches the "class" value in
 * getValues.
 */
class ContactLauncher extends LauncherObj implements Serializable
{
    /**
     * Both the constructor and the setter pass the name through the inherited
     * removeWrappingQuotes; findId compares this value exactly with provider names.
     */
    private String contactName;

    static final long serialVersionUID = 0x0001L;

    public ContactLauncher(String k,String cn,String kt)
    {
        super(k,kt);
        contactName = removeWrappingQuotes(cn);
    }
    
    public String getContactName() { return(contactName); }
    public int getCategory() { return(KLConstants.CONTACTLAUNCHER); }
    public void setContactName(String cn) {contactName = removeWrappingQuotes(cn); }
    public String getExpandedDescr() {return("Contact: " + contactName); }
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("\tCONTACT Name: '").append(contactName).append("'\n");
        return(sb.toString());
    }
    
    protected long getContactNameId(Context c)
    {
        // Same lookup as findId, plus a toast telling the user when the contact no longer
        // resolves.
        long id = findId(c);
        if(id == -1)
        {
            Toast.makeText(c, "INTERNAL ERROR: Contact '" + contactName + "' no longer exists.", Toast.LENGTH_LONG).show();
        }
        return(id);
    }
    
    public void launch(Context c,LauncherDB ldb)
    {
        FlurryAgent.onEvent("launch_contact");
        // Nothing starts when the id is -1; the toast from getContactNameId is then the only
        // feedback.
        long id = getContactNameId(c);
        if(id != -1)
        {
            String uri = "content://contacts/people" + "/" + id;
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
            // c must be an Activity, or this cast throws; findId and isValidPhone cast the same
            // way.
            Activity act = (Activity)c;
            
            try {
                act.startActivity(i);
            }
            catch(Throwable t)
            {
                // A failure to start the view activity is passed on to processLaunchException,
                // together with the launcher database.
                processLaunchException(c,t,ldb);
            }
        }
    }
    
    /**
     * Returns STALE_CONTACT when the name no longer resolves and VALID_OK otherwise;
     * populateIntentBundle treats the STALE_CONTACT code specially.
     */
    public int isValid(Context c)
    {
        int err = KLConstants.VALID_OK;
        long id = findId(c);
        if(id == -1)
        {
            err = KLConstants.STALE_CONTACT;
        }
        return(err);
    }
    
    /**
     * Maps contactName to a Contacts.People _ID, or -1. A name containing an apostrophe goes
     * through a LIKE query on part of the name, then an exact equals test on each row. Any other
     * name uses a direct equality clause and takes the first row.
     */
    protected long findId(Context c)
    {
        long id = -1;
        String[] PROJ = new String[] { Contacts.People._ID, Contacts.People.NAME };
        Activity act = (Activity)c;
        String where = null;
        
        int pos = contactName.indexOf('\'');
        if(pos != -1)
        {
            int lpos = contactName.lastIndexOf('\'');
            int size = contactName.length();
            // lsize counts the characters after the last apostrophe. For "O'Brien": pos 1, lpos 1,
            // size 7, so lsize is 5.
            int lsize = size - lpos - 1;
            
            //This case will happen when there is a single quote in the first position and none at the end
            //We will ignore this case
            if(pos == 0 && lsize == 0)
            {
                // Example: "'Tom'" gives pos 0 and lsize 0, so no query runs and -1 is returned.
                return(-1L);
            }
            
            String substr = null;
            // Picks the LIKE fragment: from the first apostrophe onward when at least pos
            // characters follow the last one, otherwise the text before it. For "O'Brien", 5 >= 1
            // gives "'Brien". sqlEscapeString then wraps %fragment% in quotes and doubles the
            // apostrophe inside the literal.
            if(lsize >= pos)
            {
                //Do the substring from the pos char onwards
                substr = contactName.substring(pos);
            }
            else
            {
                //Do the substring up to the ending char pos
                substr = contactName.substring(0,pos);
            }
            where = Contacts.People.NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%" + substr + "%");
            
            Cursor cur = act.managedQuery(Contacts.People.CONTENT_URI,PROJ,where,null,null);
            if(cur.getCount() <= 0)
            {
                id = -1;
            }
            else
            {
                //Iterate through the list and match the exact name
                if(cur.moveToFirst() == false)
                {
                    id = -1;
                }
                else
                {
                    do {
                        int idcol = cur.getColumnIndexOrThrow(Contacts.People._ID);
                        int nameCol = cur.getColumnIndexOrThrow(Contacts.People.NAME);
                        String dbname = cur.getString(nameCol);
                        // LIKE only narrows the rows; this exact, case-sensitive equals decides
                        // the id, and -1 results when no row passes.
                        if(dbname.equals(contactName) == true)
                        {
                            return(cur.getLong(idcol));
                        }
                    } while(cur.moveToNext() != false);
                    id = -1;
                }
            }
        }
        else
        {
            where = Contacts.People.NAME + "='" + contactName + "'";
            // Here the name sits between single quotes in the where clause; when several contacts
            // share the name, the first returned row's id is used.
            Cursor cur = act.managedQuery(Contacts.People.CONTENT_URI,PROJ,where,null,null);
            if(cur.getCount() <= 0)
            {
                id = -1;
            }
            else
            {
                if(cur.moveToFirst() == false)
                {
                    id = -1;
                }
                else
                {
                    int idcol = cur.getColumnIndexOrThrow(Contacts.People._ID);
                    id = cur.getLong(idcol);
                }
            }
        }
        return(id);
    }

    public void populateIntentBundle(Context c,Intent i,int code)
    {
        i.putExtra(c.getString(R.string.KEYSTRING),getKeys());
        // A stale contact sends an empty name; any other code sends this contact's name. Type and
        // data are always empty for a contact launcher.
        if(code == KLConstants.STALE_CONTACT)
        {
            i.putExtra(c.getString(R.string.EKCODE), KLConstants.NOREQUEST);
            i.putExtra(c.getString(R.string.CONTNAME), "");
        }
        else
        {
            i.putExtra(c.getString(R.string.EKCODE), KLConstants.CONTACTREQUEST);
            i.putExtra(c.getString(R.string.CONTNAME), this.contactName);
        }
        i.putExtra(c.getString(R.string.CONTTYPE), "");
        i.putExtra(c.getString(R.string.CONTDATA), "");
        i.putExtra(c.getString(R.string.killtype), getKillType());
    }
    
    /**
     * Returns the type label of this contact's number that equals phone after both go through
     * purgeSpacesDashes, or null when none does or the contact has no phone rows.
     */
    public String isValidPhone(Context c,String phone)
    {
        String found = null;
        String clphone = purgeSpacesDashes(phone);
        final String[] PROJECTION = new String[] { Contacts.People.NAME,Contacts.Phones.TYPE,Contacts.Phones.NUMBER };
        // Rows are limited to this contact's name, escaped as an SQL literal, and sorted by name.
        String where = Contacts.People.NAME + '=' + DatabaseUtils.sqlEscapeString(contactName);
        Activity act = (Activity)c;
        Cursor cur = act.managedQuery(Contacts.Phones.CONTENT_URI,PROJECTION,where,null,"name ASC");
        if(cur.moveToFirst())
        {
            int numcol = cur.getColumnIndexOrThrow(Contacts.PhonesColumns.NUMBER);
            int typecol = cur.getColumnIndexOrThrow(Contacts.PhonesColumns.TYPE);
            boolean loopexit = false;
            do {
                String number = cur.getString(numcol);
                int typeval = cur.getInt(typecol);

                String type = phoneType2Str(c,typeval);
                String clnumber = purgeSpacesDashes(number);

                if(clphone.equals(clnumber) == true)
                {
                    //PhoneNumber must be valid!
                    found = type;
                    loopexit = true;
                    break;
                }
            }while(cur.moveToNext() == true && loopexit == false);
        }
        return(found);
}

    /**
     * Returns "name, type" for the first row the phone filter URI matches, or null when nothing
     * matches or the query gives no cursor. Tabs in the name become spaces, and colons are removed
     * from the type label.
     */
    public String phoneLookup(Context c,String phone)
    {
        String ret = null;
        final String[] PROJECTION = new String[] { Contacts.People.NAME,Contacts.Phones.TYPE,Contacts.Phones.NUMBER };

        // Uri.encode keeps characters such as '+' or spaces in the number from breaking the
        // appended path segment.
        Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,Uri.encode(phone));
        Cursor cur = c.getContentResolver().query(contactUri,PROJECTION,null,null,null);
        if(cur == null)
        {
            ret = null;
        }
        else if(cur.moveToFirst())
        {
            int typecol = cur.getColumnIndexOrThrow(Contacts.PhonesColumns.TYPE);
            int namecol = cur.getColumnIndexOrThrow(Contacts.People.NAME);
            int typeval = cur.getInt(typecol);
            String type = phoneType2Str(c,typeval);
            String name = cur.getString(namecol);
            StringBuilder sb = new StringBuilder();
            sb.append(name.replaceAll("\t", " ")).append(", ").append(type.replaceAll(":", ""));
            ret = sb.toString();
        } 
        // Closed here because this query goes straight through the content resolver, unlike the
        // managed queries above.
        if(cur != null)
            cur.close();
        
        return(ret);
}
    
    /**
     * Appends "CONTACT|" and the quoted name to the parent's CSV text; containsSeparators checks
     * the name for that same '|' character.
     */
    public String toCSV(Context c)
    {
        String type = "CONTACT";
        StringBuilder sb = new StringBuilder(super.toCSV(c));
        sb.append(type).append('|');
        sb.append('"').append(contactName).append('"').append("\n");
        return(sb.toString());
    }
    
    public boolean containsSeparators()
    {
        return(contactName.indexOf('|') != -1);
    }
    
    /**
     * True only for a non-empty str that holds ':' or ','; null or empty input gives false. toJSON
     * uses both characters around its fields, as in "Type: contact, Name: ...".
     */
    public boolean containsJSONSeparators(String str)
    {
        boolean ret = false;
        if(str != null && str.equals("") == false)
        {
            if(str.indexOf(':') != -1)
            {
                ret = true;
            }
            else if(str.indexOf(',') != -1)
            {
                ret = true;
            }
            else
            {
                ret = false;
            }
        }
        return(ret);
    }
    
    public ContentValues getValues()
    {
        ContentValues values = new ContentValues();
        values.put("keys", getKeys());
        values.put("class", KLConstants.CONTACTLAUNCHER);
        values.put("contact", contactName);
        values.put("killtype", getKillType());
        return(values);
    }
    
    /**
     * Extends the parent's text with Type: contact, Name: "<name>" and a closing brace; only the
     * name is quoted, and parseJSON reads the Name field back.
     */
    public String toJSON()
    {
        String type = "contact";
        StringBuilder sb = new StringBuilder(super.toJSON());
        sb.append("Type: ").append(type).append(", ");
        sb.append("Name: ").append('"').append(contactName).append('"');
        sb.append(" }\n");
        return(sb.toString());
    }
    
    public static String parseJSON(Context ctxt,JSONObject json,
            NotificationManager nm,Notification notif,String line)
   {   
       String name = null;
       try {
           name = json.getString("Name");
           // Quote characters become spaces and are then trimmed, so a value of "Ann" with quotes
           // around it comes back as Ann.
           name = name.replace('"', ' ').trim();
       }
       catch(Exception e)
       {
           Log.e("jbh","LauncherObj: JSON Contact Parsing exception: " + e);
           TranscriptDB.notifyUser(ctxt,nm,notif,"Launcher Parsing error, line discarded",line);
       }
      return(name);
   }
}
