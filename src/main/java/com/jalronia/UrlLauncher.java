package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A launcher that opens a URL in whatever app handles ACTION_VIEW for it. It is stored as url,
 * expanded URL and title.
 */
class UrlLauncher extends LauncherObj implements Serializable {
	static final long serialVersionUID = 1L;
	
	private String url;
	private String expandedUrl;
	private String title;
	
	public UrlLauncher(String k, String u, String t, String kt) {
		super(k, kt);
		
		url = u;
		// The expanded form is computed once from the raw text. The raw url is kept unchanged for
		// storage and export.
		expandedUrl = buildExpandedUrl(url);
		title = removeWrappingQuotes(t);
	}
	
	@Override
	public int getCategory() {
		return KLConstants.URLLAUNCHER;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getExpandedUrl() {
		return expandedUrl;
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getExpandedDescr() {
		String result = "URL: " + expandedUrl + " Title: " + title; 
		return result;
	}
	
	@Override
	public String toString() {
		String result = super.toString() + "\tURL Launcher url: '" + url + "' expandedUrl: '" + expandedUrl + "' title: '" + title + "'\n";
		return result;
	}
	
	@Override
	public void launch(Context c, LauncherDB ldb) {
		FlurryAgent.onEvent("launch_url");
		Uri uri = Uri.parse(expandedUrl);
	   	Intent i = new Intent(Intent.ACTION_VIEW,uri);
	   	
	   	try {
	   		// Throwable is caught so that a URI no app can handle, or any other start failure,
	   		// goes to processLaunchException instead of crashing.
	   		c.startActivity(i);
	   	} catch ( Throwable t ) {
			processLaunchException(c, t, ldb);
	   	}
	}

	@Override
	public int isValid(Context c) {
		return KLConstants.VALID_OK;
	}
	
	@Override
	public void populateIntentBundle(Context c, Intent i, int code) {
		i.putExtra(c.getString(R.string.KEYSTRING), getKeys());

		if ( code == KLConstants.STALE_URL) {
			i.putExtra(c.getString(R.string.EKCODE), KLConstants.NOREQUEST);
			i.putExtra(c.getString(R.string.BOOKMARKURL), "");	        				
			i.putExtra(c.getString(R.string.URL), "");
			// Both branches send URLBOOL false, so the receiver never treats this URL as typed by
			// hand.
			i.putExtra(c.getString(R.string.URLBOOL), false);		// user manually entered
		} else {
			i.putExtra(c.getString(R.string.EKCODE), KLConstants.URLREQUEST);
	        i.putExtra(c.getString(R.string.URL), expandedUrl);
			i.putExtra(c.getString(R.string.URLBOOL), false);		// user manually entered
		}

		i.putExtra(c.getString(R.string.killtype), getKillType());
	}

	//
	// This attempts to create a URL for the user if they do not follow
	// the precise rules of the URL syntax...
	//
	
	   public String buildExpandedUrl(String s) {
			String h, ww, m, t;
			String s1;
			String s2 = s.trim();
			// Only the scheme and host are lower-cased; a path or query keeps its case.
			int hosti = s2.indexOf("://");
			int pathi = s2.indexOf('/', (hosti == -1) ? 0 : hosti + 3);
			if (pathi == -1) pathi = s2.length();
			s2 = s2.substring(0, pathi).toLowerCase() + s2.substring(pathi);
			
			h = ww = m = t = "";
			if (s2.equals("")) {
				s1 = "http://";
			} else {
		        // If user typed a space in url, I only want up to space...
		        // Java MatchResults object would be useful, see API
		        
		        int spi = s2.indexOf(' ');
		        
		        if ( spi != -1) {
		        	s2 = s2.substring(0, spi);
		        }
		        
		        // I'm getting copy n' paste of url lines with tabs...
		        // maybe a spearator char?
		        int tabi = s2.indexOf('\t');
		        
		        if ( tabi != -1) {
		        	s2 = s2.substring(0, tabi);
		        }

		        // If user typed slash on end..otherwise my .com check fails
				int len = s2.length();
				// A trailing slash is dropped so that the endsWith checks for .com, .org and .net
				// can match.
				if ( s2.charAt(len-1) == '/') { 
					s2 = s2.substring(0, len-1);
				}
					
				m = s2;
				
				if (s2.contains("https://")) {
					h = "https://";
					m = m.replaceAll("https://", "");
				} 
				
				if (s2.contains("http://")) {
					h = "http://";
					m = m.replaceAll("http://", "");
				}	
	
				if (h.equals("")) {
					h = "http://";
				}
					
				// Could use a regex thingy here
					
				if (s2.contains("www.")) {
					ww = "www.";
					m = m.replace("www.", "");
				}
					
				// Only one suffix is kept, and only its last occurrence is cut from the middle part m.
				if (s2.endsWith(".com")) {
					t = ".com";
					m = m.replaceFirst("\\.com$", "");
				}
					
				if (s2.endsWith(".org")) {
					t = ".org";
					m = m.replaceFirst("\\.org$", "");
				}
				
				if (s2.endsWith(".net")) {
					t = ".net";
					m = m.replaceFirst("\\.net$", "");
				}

				// Nothing matched .<domain>, then make '.com' default the previous would have already existed
				
				if (s2.indexOf('.') == -1) {
					t = ".com";
				}
					
				s1 = h+ww+m+t;
			}

			return s1;
		}
	
	@Override
	public boolean containsSeparators() {
		// '|' is the field separator in toCSV. A value that contains it would split into extra
		// fields.
		return (url.indexOf('|') != -1) ? true:(expandedUrl.indexOf('|') != -1) ? true:title.indexOf('|') != -1;
	}

	@Override
	public String toCSV(Context c) {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toCSV(c));
		sb.append("URL").append('|').append(url).append('|').
		append(expandedUrl).append('|').
		append('\"').append(title).append('\"').
		append("\n");
		return sb.toString();
	}
	
	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		
		values.put("keys", getKeys());
		// Same class value that getCategory returns. The expanded URL is stored in the descr
		// column.
		values.put("class", KLConstants.URLLAUNCHER);
		values.put("title", title);
		values.put("url", url);
		values.put("descr", expandedUrl);	// expandedurl
		values.put("killtype", getKillType());
		return values;
	}
	
	@Override
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toJSON());
		sb.append("Type: ").append("url").append(", ");
		sb.append("Url: ").append('\"').append(escapeJSON(url)).append('\"').append(", ");
		sb.append("Expanded: ").append('\"').append(escapeJSON(expandedUrl)).append('\"').append(", ");
		sb.append("Title: ").append('\"').append(escapeJSON(title)).append('\"').append(" }\n");
		return sb.toString();
	}
	
	public static UrlLauncher parseJSON(Context ctxt, JSONObject json, NotificationManager nm, Notification notif, String keys, String killtype, String line) {
		String stripurl, striptitle;
		
		try {
			// Quotes become spaces and are then trimmed, which strips the quotes toJSON puts
			// around each value. Any inner quote is left as a space.
			stripurl = json.getString("Url").replace('\"', ' ').trim();
			striptitle = json.getString("Title").replace('\"', ' ').trim();
		} catch ( Exception e ) {
			Log.e("jbh", "Restore: JSON URL Parsing exception: " + e);
			TranscriptDB.notifyUser(ctxt, nm, notif, "Launcher Parsing error, line discarded",line);
			// Returns null when a key is missing, so callers must check for null before using the
			// result.
			return null;
		}
		
		return new UrlLauncher(keys, stripurl, striptitle, killtype);
	}

}
