/*
 * Holds an SMS launcher entry, which adds a phone number, a phone type and a message to the keys,
 * contact name and kill type kept by the parent class, and sends the message when launched. The
 * phone loses spaces and dashes whenever it is set, and setMsg cleans the message and caps it at
 * SMSMAX characters. The fields are written out as a CSV line, as JSON-like text and as
 * ContentValues for the database. parseJSON rebuilds an entry from the JSON form. isValid combines
 * the parent's name check with a phone check, and populateIntentBundle uses the resulting code to
 * pick which fields go into an Intent.
 */
package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.Serializable;

import org.json.JSONObject;

/*
 * [-] CONTSMS|x:x:x:x|CONTNAME|SMS|PHONE|TYPE|MSG
 *
 * Remember to make all serializable items ONLY Strings
 * since bundling not possible with using a Serializable
 */

class SMSContact extends ContactLauncher implements Serializable 
{
	static final int SMSMAX=160;		// SMS limit is 160, so cap it there...
	static final long serialVersionUID = 1L;
	private String phone;
	private String type;
	private String msg;
    /**
     * The message is not a constructor argument and starts empty; parseJSON fills it through
     * setMsg afterwards.
     */
    public SMSContact(String k, String cn, String p, String t, String kt) {
    	super(k,cn,kt);					// building constructor
        phone=purgeSpacesDashes(p);
        type=t;
        msg="";
    }
	@Override
	public int getCategory() {
		return KLConstants.CONTACTSMSLAUNCHER;	// SMS contact category
	}
	public String getType() {
		return type;
	}
	public void setType(String t) {
		type=t;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String p) {
		phone=purgeSpacesDashes(p);
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String m) {
		String tmp=removeWrappingQuotes(
				replaceSeparators(m
				));
		// A 200-character message keeps characters 0 to 159, while one of 159 or fewer is kept
		// whole.
		msg=(tmp.length()<SMSMAX)?tmp:tmp.substring(0,SMSMAX);
	}
	@Override
	public String getExpandedDescr() {	// may be extended to/from an InetContact
		return "SMS Contact: "+getContactName()+" Phone: "+phone+" Type: "+type+" Msg: `"+msg+"`";
	}
    @Override
    public String toString() 
    {
    	String result=super.toString();
    	result+=	  "\t\tCONTACT SMS PHONE '"+phone+"' Type: '"+type+" Msg: "+msg+"'\n";
    	return result;
    }
    @Override
    public void launch(Context c, LauncherDB ldb) {
    	FlurryAgent.onEvent("launch_contsms");
    	SmsManager mgr=SmsManager.getDefault();

    	// The sent and delivered PendingIntents carry action strings from resources, and the
    	// receivers below are registered with filters on the same two actions.
    	Intent si=new Intent(c.getString(R.string.sent_sms_action));
    	PendingIntent spi=PendingIntent.getBroadcast(c, 0, si, 0);
    	Intent di=new Intent(c.getString(R.string.delivered_sms_action));
    	PendingIntent dpi=PendingIntent.getBroadcast(c, 0, di, 0);
    	 
    	//---when the SMS has been sent---
    	c.registerReceiver(new BroadcastReceiver(){
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	        // Each receiver unregisters itself on its first broadcast, so one send adds and
    	        // removes one receiver per action.
    	        context.unregisterReceiver(this);
    	        switch (getResultCode())
    	        {
    	            default:
    	                return;
    	        }                            
    	    }
    	}, new IntentFilter(c.getString(R.string.sent_sms_action)));     
    	//---when the SMS has been delivered---
    	c.registerReceiver(new BroadcastReceiver(){
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	        context.unregisterReceiver(this);
    	    }
    	}, new IntentFilter(c.getString(R.string.delivered_sms_action)));     
    	//---send SMS message---               
    	mgr.sendTextMessage(phone, null, msg, spi, dpi);                
	}
    @Override
    public int isValid(Context c) {
    	int code;
    	code=super.isValid(c);
    	// A stale contact from the parent is returned as it is.
    	if (code!=KLConstants.STALE_CONTACT) {		// name is valid, check the phone
	    	String type=isValidPhone(c,getPhone());
	    	// An empty or null result from isValidPhone marks the phone stale; any non-empty
	    	// result counts as valid.
	    	code=(TextUtils.isEmpty(type)?KLConstants.STALE_PHONE:KLConstants.VALID_OK);
    	}
	    return code;
    }
	/*
	 * populateIntentBundle
	 * 
	 * Pushes the keys, contact name, type, phone and kill type onto incoming Intent bundle
	 */
	public void populateIntentBundle(Context c,Intent i, int code) {
		// Keys and, at the end, kill type are sent for every code; only the contact fields depend
		// on the code.
		i.putExtra(c.getString(R.string.KEYSTRING),getKeys());
		// A stale contact clears every contact field. A stale phone keeps only the name. Any other
		// code sends name, type and phone.
		if (code==KLConstants.STALE_CONTACT) {
		    i.putExtra(c.getString(R.string.EKCODE),KLConstants.NOREQUEST);
			i.putExtra(c.getString(R.string.CONTNAME),"");
			i.putExtra(c.getString(R.string.CONTTYPE),"");
			i.putExtra(c.getString(R.string.CONTDATA),"");
		} else if(code==KLConstants.STALE_PHONE) {
		    i.putExtra(c.getString(R.string.EKCODE),KLConstants.SMSREQUEST);
		    i.putExtra(c.getString(R.string.CONTNAME),getContactName());
			i.putExtra(c.getString(R.string.CONTTYPE),"");
			i.putExtra(c.getString(R.string.CONTDATA),"");
		} else {
		    i.putExtra(c.getString(R.string.EKCODE),KLConstants.SMSREQUEST);
		    i.putExtra(c.getString(R.string.CONTNAME),getContactName());
			i.putExtra(c.getString(R.string.CONTTYPE),type);
			i.putExtra(c.getString(R.string.CONTDATA),phone);
		}
		i.putExtra(c.getString(R.string.killtype), getKillType());
	}
    @Override
    public String toCSV(Context c) {
    	String parent=super.toCSV(c);
    	// The parent's trailing newline becomes a separator so the whole record stays on one line.
    	// For example, "A|B\n" becomes "A|B|" and is followed by SMS|phone|type|"msg" and a
    	// newline.
    	String result=parent.replace('\n','|');
    	result+=
    		"SMS"+'|'+
    		phone+'|'+
    		type+'|'+
    		'"'+msg+'"'+
    		"\n";
    	return result;
    }
	/**
	 * Reports whether any field holds '|', the CSV separator, checking the parent's fields first
	 * and stopping at the first hit.
	 */
	public boolean containsSeparators() {
		boolean b=super.containsSeparators();
		if (b) return b;
		b=(phone.indexOf('|')!=-1);
		if (b) return true;
		b=(type.indexOf('|')!=-1);
		if (b) return true;
		b=(msg.indexOf('|')!=-1);
		return b;
	}
	public ContentValues getValues(){
		ContentValues values=super.getValues();
		values.put("class", KLConstants.CONTACTSMSLAUNCHER);
		values.put("phone", phone);
		values.put("type", type);
		values.put("msg", msg);
		values.put("killtype", getKillType());
		return values;
	}
	public String toJSON() {
		String parent=super.toJSON();

		// The parent text closes with " }\n". Replacing that with ", " reopens the object, so the
		// SMS fields can be appended and the object closed again.
		String result=parent.replace(" }\n",", ");
		result+=
			"Subtype: "		+ "contsms" + ", "+
			"Sms: "			+ '"' + phone + '"' + ", "+
			"Datatype: " 	+ '"' +	type 	+ '"' + ", "+
			"Msg: "			+ '"' +	msg 	+ '"' + " }\n"
			;
		return result;
	}
	public static SMSContact parseJSON(Context ctxt,JSONObject json,NotificationManager nm,Notification notif,
			String keys, String stripname, String killtype,
			String line) {
		String stripphone,stripdt,msg;
		try {
			// Quote marks become spaces and are trimmed away, so a value written as "555" reads
			// back as 555. The message is read as it stands and cleaned later by setMsg.
			stripphone=json.getString("Sms").replace('"',' ').trim();
			stripdt=json.getString("Datatype").replace('"',' ').trim();
			msg=json.getString("Msg");
		} catch (Exception e) {
				Log.e("jbh","LauncherObj: JSON Contact SMS Parsing exception: "+e);
				TranscriptDB.notifyUser(
						ctxt,
						nm,
						notif,
						"Launcher Parsing error, line discarded",
						line
						);	// Notify the user of the problem (STICKY transaction)
				return null;
		}
		SMSContact sc=new SMSContact(keys,stripname,stripphone,stripdt,killtype);
		sc.setMsg(msg);
		return sc;
	}

}
