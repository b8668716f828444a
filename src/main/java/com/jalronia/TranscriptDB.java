package com.jalronia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TranscriptDB {
	private static final boolean DEBUG=false;
	

	//---------------------------------
	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;
	// define table to read from
    private static final String[] COLS = {
        "_id",       	//  0  the row of the cursor
        "entry",      	//  1  what user entered
        "expanded",     //  2  expansion of entry from text macro
        "count",      	//  3  count associated with user entry (for duplicate tracking)
        "name",      	//  4  name based off entry (for pretty printing in UI)
        "time",      	//  5  time (ms) when entry was entered into transcript
        
    };
    //---------------------------------
    public static final String DBNAME = "transcript.db"; 
	public static final int DBVERSION = 1; 
	public static final String DBTABLE = "transcripttable"; 
	
	public TranscriptDB(Context ctxt){
		// The name and version passed here are not used; DBOpenHelper always opens DBNAME at
		// DBVERSION.
		dbOpenHelper = new DBOpenHelper(ctxt, "WR_DATA", 1);
		//If the conditions are right, this will put the database in a writable state
		establishDb();
	}

	private void establishDb() {
		//Open up the existing database
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}
	
	public void cleanup(String dbg) {
		// A second call does nothing once db is null.
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	
	//ADD: return false on any error
	public boolean add(Context ctxt, Map<String, String> item) {
		ContentValues values = new ContentValues();
		values.put("entry", item.get(ctxt.getString(R.string.ENTRY)));
		values.put("expanded", item.get(ctxt.getString(R.string.EXPANDED)));
		values.put("count", item.get(ctxt.getString(R.string.COUNT)));
		values.put("name", item.get(ctxt.getString(R.string.NAME)));
		// A key absent from item is stored as NULL; every value is kept as TEXT.
		values.put("time", item.get(ctxt.getString(R.string.TIME)));
	    // and now insert it 
		boolean ret=true;
	    long rowID = db.insert(DBTABLE, null, values);
	    if (rowID == -1){
	    	Log.e("jbh","TranscriptDB: add: ERROR: invalid row ID result, insertion failed.");
	    	ret=false;
	    }
	    return(ret);
	}
	
	public void beginTransaction(){
		db.beginTransaction();  //<-- transaction
	}
	
	/**
	 * Must follow beginTransaction; it always commits whatever was written in between.
	 */
	public void endTransaction(){
		db.setTransactionSuccessful();
		db.endTransaction();    //<-- insertions complete
	}

	private void remove(long _rowIndex) {
		db.delete(DBTABLE, "_id=" + _rowIndex, null);
	}

	//This call will remove all entries from the transcript data. 
	public void removeAll() {
		db.delete(DBTABLE, null, null);
	}

	//Get transcript object from DB via index
	public Map<String , String> get(Context ctxt, long _rowIndex) {
		// The result is an empty map, never null, when the row is missing or the query fails.
		Map<String , String> item=new HashMap<String , String>();
		Cursor cursor = null;
		try{
			cursor = db.query(true, DBTABLE, COLS, "_id= '" + _rowIndex +"'", null, null, null, null, null);
		    if ((cursor != null)&&(cursor.getCount() > 0)) {
		       cursor.moveToFirst();
		       item = buildTranscriptObject(ctxt,cursor);
		    } 
		} catch (SQLException e) { 
			Log.e("jbh","TranscriptDB: get: SQLException: "+e.getMessage());
		} catch (NullPointerException ne) {
			Log.e("jbh","TranscriptDB: get: NullPointerException: "+ne.getMessage());
		}
		if (cursor!=null) {
			if (!cursor.isClosed()) cursor.close();
		} else {
			Log.e("jbh","TranscriptDB: get: ERROR: null cursor returned from query for "+_rowIndex);
		}
		return(item);
	}

	/**
	 * Build a transcript object from a cursor
	 */
	private Map<String, String> buildTranscriptObject(Context ctxt, Cursor cursor) {
		// Columns are read by position in the order of COLS; reordering COLS must be
		// matched here.
		Map<String, String> item=null;
		if (cursor != null){
			item=new HashMap<String, String>();
			item.put(ctxt.getString(R.string.ENTRY),cursor.getString(KLConstants.TRANSCRIPTENTRYIDX));
			item.put(ctxt.getString(R.string.EXPANDED),cursor.getString(KLConstants.TRANSCRIPTEXPANDEDIDX));
			item.put(ctxt.getString(R.string.COUNT),cursor.getString(KLConstants.TRANSCRIPTCOUNTIDX));
			item.put(ctxt.getString(R.string.NAME),cursor.getString(KLConstants.TRANSCRIPTNAMEIDX));
			item.put(ctxt.getString(R.string.TIME),cursor.getString(KLConstants.TRANSCRIPTTIMEIDX));
		}
		return(item);
	}
	
	//Check whether a transcript entry exists in DB via index
	public boolean exists(long _rowIndex) 
	{
		Cursor cursor = null;
		try{
			cursor = db.query(true, DBTABLE, COLS, "_id = '" + _rowIndex + "'", null, null, null, null, null);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				//(JAVA) Okay, the object exists
				if (!cursor.isClosed()) cursor.close();
				return(true);
			} 
		} catch (SQLException e) { 
			Log.e("jbh","TranscriptDB: exists: SQLException: "+e.getMessage());
		}
		//When this is reached, we know that one of two things is true: either 
		//1) the transcript entry was not found
		//2) there was an error (e.g. exception thrown, above)
		if (cursor!=null) {
			if (!cursor.isClosed()) cursor.close();
		} else {
			Log.e("jbh","TranscriptDB: exists: ERROR: null cursor returned from query for "+_rowIndex);
		}
		return(false);
	}

	public ArrayList<Map<String, String>> getAll(Context ctxt) {
		ArrayList<Map<String, String>> trlist=new ArrayList<Map<String, String>>(); 
		Cursor cursor = null;
		try{
			// No ORDER BY is given; rows come back in whatever order SQLite returns them.
			cursor = db.query(DBTABLE, COLS, null, null, null, null, null);

			if(cursor != null){
				int numRows = cursor.getCount();
				cursor.moveToFirst();

				for (int i = 0; i < numRows; ++i) {
					Map<String, String> item = buildTranscriptObject(ctxt,cursor);
					trlist.add(item);
					cursor.moveToNext();
				}
			} 
		
		} catch (SQLException e) { 
			Log.e("jbh","TranscriptDB: getAll: SQLException: "+e.getMessage());
		}
		if (cursor!=null) {
			if (!cursor.isClosed()) cursor.close();
		} else {
			Log.e("jbh","TranscriptDB: getAll: ERROR: null cursor returned from query.");
		}
		return(trlist);
	}

	public int size() {
		int cnt = 0;
		try{
			// Counts rows by fetching the whole table.
			Cursor cursor = db.query(DBTABLE, COLS, null, null, null, null, null);
			if (cursor != null){
				cnt = cursor.getCount();
				if (!cursor.isClosed()) cursor.close();
			} else {
				Log.e("jbh","TranscriptDB: size: ERROR: null cursor returned from query.");
			}
		} catch (SQLException e) { 
			Log.e("jbh","size: TranscriptDB: size: SQLException: "+e.getMessage());
		}
		return(cnt);
	}

	public void dump(Context ctxt) {
		ArrayList<Map<String, String>> trlist = getAll(ctxt);
		if(trlist.size()<=0){
			Log.e("jbh","TranscriptDB: dump: No LauncherObj's are currently defined.");
		}else{
			String entry,expanded,count,name,time;
			Log.d("jbh","TranscriptDB: dump: ===================================================================");
			for(int i=0;i<trlist.size();i++){
				Map<String,String> item=trlist.get(i);
				entry=item.get(ctxt.getString(R.string.ENTRY));
				expanded=item.get(ctxt.getString(R.string.EXPANDED));
				count=item.get(ctxt.getString(R.string.COUNT));
				name=item.get(ctxt.getString(R.string.NAME));
				time=item.get(ctxt.getString(R.string.TIME));
				Log.d("jbh",
						  "# "+i
						+ "  entry: "+entry
						+ " expanded: "+expanded
						+ " count: "+count
						+ " name: "+name
						+ " time: "+time
						);
			}
		}
	}
	
	//------------------------------------------------------------
	//TRANSCRIPT - methods
	//supported formats: CSV and JSON
	
	private String toCSV(String entry,String expanded, String count,String name,String time){
		// Example output: TRANSCRIPT|"ab"|"abc def"|2|ab|12345 followed by a newline.
		final char delim='|';
		final char quote='"';
		String tr="TRANSCRIPT"+delim
				+quote+entry+quote+delim				// entry
				+quote+expanded+quote+delim 			// expanded
				+count+delim								// count
				+name+delim								// name
				+time										// time
				+"\n";									// terminator
		return(tr);
	}

	
	public static String transcriptToJSON(String entry, String expanded, String count, String name, String time) {
		// Keys and the Count and Time values are written without quotes, e.g. { Rec: TRANSCRIPT,
		// Entry: "ab", Expanded: "abc", Count: 2, Name: "ab", Time: 12345 }.
		String tr = "{ Rec: TRANSCRIPT, "
			+ "Entry: \"" + LauncherObj.escapeJSON(entry) + "\", "
			+ "Expanded: \"" + LauncherObj.escapeJSON(expanded) + "\", "
			+ "Count: " + count + ", "
			+ "Name: \"" + LauncherObj.escapeJSON(name) + "\", "
			+ "Time: " + time 
			+ " }\n";
		return(tr);
	}
	
	
	// ---------------------------------------------------------------
	/**
	 * Lines containing illegal CSV separators '|' are discarded and
	 * left as null entries in the returned array.
	 */
	public String[] toLines(Context ctxt,boolean json){
		String line;
		ArrayList<Map<String, String>> mitems= getAll(ctxt);
		String[] lines = new String[mitems.size()];
		
		String entry,expanded,count,name,time;
    	NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
		String tickerText=ctxt.getString(R.string.export_restor_errmsg);
		Notification notif = new Notification(android.R.drawable.stat_sys_warning,tickerText,System.currentTimeMillis());
		for(int i=0;i<mitems.size();i++){
			Map<String, String> item=mitems.get(i);
			entry=item.get(ctxt.getString(R.string.ENTRY));
			expanded=item.get(ctxt.getString(R.string.EXPANDED));
			count=item.get(ctxt.getString(R.string.COUNT));
			name=item.get(ctxt.getString(R.string.NAME));
			time=item.get(ctxt.getString(R.string.TIME));
			if(!json){
				// Only entry, expanded and name are checked for '|'; count and time are written
				// unquoted and are not checked.
				line=toCSV(entry,expanded,count,name,time);
				//if check fails, notify user and skip this line
				if(checkTranscriptForIllegalSeparators(ctxt,entry+expanded+name,line)){
					String smsg="Illegal separator | in line... ";
					String lmsg="Transcript line discarded:'" +line+ "'";
					notifyUser(ctxt, nm, notif, smsg, lmsg);
					continue;
				}
			}else{
				line=transcriptToJSON(entry,expanded,count,name,time);
			}
			// A CSV line skipped above leaves null at index i, so callers must expect null
			// entries; JSON mode fills every slot.
			lines[i]=line;
		}
		return(lines);

	}
	
	// ---------------------------------------------------------------
	private boolean checkTranscriptForIllegalSeparators(Context ctxt,String text,String line) {
		final char separator='|';
		boolean found=false;
		if(text.indexOf(separator)!=-1){
			Toast.makeText(ctxt,"Transcript line '"+line+"' contains illegal separator '|', will not be backed up.",Toast.LENGTH_LONG).show();
			found=true;
		}
		return(found);
	}
	
	// ---------------------------------------------------------------
	public static void notifyUser(Context ctxt, NotificationManager nm, Notification notif, String smsg,String lmsg){
		Log.e("jbh",smsg+lmsg);
		PendingIntent pi = PendingIntent.getActivity(ctxt, 0, new Intent(ctxt, Help.class), 0);
		notif.setLatestEventInfo(ctxt,"KeyDirector ERROR "+smsg,lmsg,pi);
    	// Pattern is wait 100 ms, vibrate 250 ms, wait 100 ms, vibrate 500 ms.
    	notif.vibrate = new long[] { 100,250,100,500 };
    	notif.number+=1;
    	// The id is always 1, so each call replaces the previous notification; number counts the
    	// calls made with the same Notification object.
    	nm.notify(1,notif);
	}
	   
	// ---------------------------------------------------------------
	public void sendToTranscript(Context ctxt,ArrayList<Map<String, String>> mItems, String name, String exp_result) {
		// An empty name adds nothing to the transcript.
		if(!name.equals("")){
			// Duplicates are matched on the name with any "(n)" count prefix stripped.
			int finalcnt;
			Map<String, String> hobj;
			//strip off count prefix
			String stripcntname = removeCountFromTranscriptEntry(name);
			finalcnt=getDuplicateCount(ctxt,mItems,stripcntname,1);
			
			hobj = new HashMap<String, String>();
			hobj.put(ctxt.getString(R.string.ENTRY),stripcntname);
			hobj.put(ctxt.getString(R.string.EXPANDED),exp_result);
			hobj.put(ctxt.getString(R.string.COUNT),Integer.toString(finalcnt));
			hobj.put(ctxt.getString(R.string.NAME),stripcntname);
			Date d = new Date();
			hobj.put(ctxt.getString(R.string.TIME),Long.toString(d.getTime()));
			// New items go at the end, so the list runs oldest first; checkTranscriptLimit relies
			// on that order when trimming.
			mItems.add(hobj);
			checkTranscriptLimit(ctxt,mItems);
		}
	}
	// ---------------------------------------------------------------
	/**
	 * Return new cnt by finding duplicate item for name, and incrementing count by input cnt.
	 * The duplicate item is removed from the transcript.
	 * @param Context ctxt
	 * @param ArrayList<Map<String, String>> mItems - the transcript
	 * @param name - name
	 * @param int inputcnt - the launcher entry cnt
	 * @return
	 */
	public static int getDuplicateCount(Context ctxt, ArrayList<Map<String, String>> mItems, String name, int inputcnt) {
		// search transcript for a duplicate item, if found, get count
		int pos=findDuplicateTranscriptItem(ctxt,mItems,name);
		int count=inputcnt;
		if(pos!= -1){
			// The stored count is a string and must parse as an int. Example: a stored "3" with
			// inputcnt 1 gives 4.
			count+=Integer.parseInt(mItems.get(pos).get(ctxt.getString(R.string.COUNT)));
			// The old item is removed so the caller's new item, appended at the end, takes its
			// place as the most recent.
			mItems.remove(mItems.get(pos));
		}
		return count;
	}
	// ---------------------------------------------------------------
	public static int findDuplicateTranscriptItem(Context ctxt,ArrayList<Map<String, String>> mItems,String name){
		for(int i=0;i<mItems.size();i++){
			String itemName=mItems.get(i).get(ctxt.getText(R.string.NAME));
			if(itemName.equals(name))return i;
		}
		return(-1);
	}
	// ---------------------------------------------------------------
	public static void checkTranscriptLimit(Context ctxt,ArrayList<Map<String, String>> mItems) {
		int MAX=KLConstants.TRANSCRIPT_MAX;
		// Checked after every add, so the list reaches at most MAX items before being halved.
		if(mItems.size()>=MAX){
			// Dump 1/2 to ensure responsiveness. The theory here is that the user when viewing the transcript, will
			// look primarily at the most recently entered items.
			int halfcnt=mItems.size()/2;
			for(int i=0;i<halfcnt;i++){
				// Index 1 is removed each time, so the first item always stays and the next
				// halfcnt items go. With 100 items, halfcnt is 50: items 1 to 50 are dropped,
				// leaving item 0 and items 51 to 99.
				mItems.remove(1);
			}
			NotificationManager nm = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
			String tickerText=ctxt.getString(R.string.restore_errmsg);
			Notification notif = new Notification(android.R.drawable.stat_sys_warning,tickerText,System.currentTimeMillis());
			String smsg="Transcript overflow...";
			String lmsg="Transcript exceeds Max: '"+MAX+"'";
			notifyUser(ctxt, nm, notif, smsg, lmsg);
		} 
	}
	// ---------------------------------------------------------------
	/**
	 * Parse count from transcript entry, ie. (6)fds, count is 6. If no count specified, assume count of 1.
	 * 
	 * @param entry
	 * @return
	 */
	public static String parseCountFromTranscriptEntry(String entry) {
		// Precondition: entry is non-empty and, if it starts with '(', contains ')'. Example:
		// "(6)fds" gives "6"; "fds" gives "1".
		if(entry.charAt(0)!='(')return("1");
		else{
			int idx = entry.indexOf(')');
			return(entry.substring(1, idx));
		}
	}
	// ---------------------------------------------------------------
	/**
	 * Strip count info from transcript entry, ie. (6)fds, becomes fds.
	 * 
	 * @param entry
	 * @return
	 */
	public static String removeCountFromTranscriptEntry(String entry) {
		// Examples: "(6)fds" gives "fds", "(6)" gives "", "(6fds" with no ')' is returned
		// unchanged, and null or "" gives "".
		if (TextUtils.isEmpty(entry)) return("");
		if(entry.charAt(0)!='(')return(entry);
		else{
			int idx = entry.indexOf(')');
			if(idx==-1)return(entry);
			else if(idx==(entry.length()-1))return("");
			else return(entry.substring(idx+1));
		}
	}

	
	//---------------------------------------------------------------
	public void saveTranscriptToDB(Context ctxt, ArrayList<Map<String, String>> mItems, String dbg) {
		Map<String , String> item;
		//remove all transcript to start
		removeAll();

		//now add current contents of mItems
		beginTransaction();
		// The removeAll above runs before and outside the transaction, so the old rows stay
		// deleted even if the inserts fail.
		for(int i=0;i<mItems.size();i++){
			item=mItems.get(i);
			add(ctxt,item);
		}
		// Always marks the transaction successful, so rows whose insert failed are simply absent
		// and nothing is rolled back.
		endTransaction();  //<--
		// Closes the database and sets db to null; this instance can run no further queries, so a
		// new TranscriptDB is needed afterwards.
		cleanup(dbg);		
	}
	
	// *************************************************************
	/**
	 * SQLITE oriented support classes.
	 *
	 */
    //---------------------------------
    private static class DBOpenHelper extends SQLiteOpenHelper {
    	private static final String DBCREATE = "CREATE TABLE "+DBTABLE+" "
    	+"(_id INTEGER PRIMARY KEY, entry TEXT, expanded TEXT, count TEXT, name TEXT, time TEXT);";
        public DBOpenHelper(Context context, String dbname, int dbversion){
			super(context,DBNAME,null,DBVERSION);
		}
		//---------------------------------

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failure here is only logged, leaving the table uncreated for later queries.
			try {
				db.execSQL(DBCREATE);
			} catch (SQLException e) { 
				Log.e("jbh","TranscriptDB: onCreate: TranscriptDB SQLException: "+e.getMessage());
			}
		}
		//---------------------------------
		@Override
		public void onOpen(SQLiteDatabase db){
			super.onOpen(db);
		}
		//---------------------------------
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops the table, so all stored transcript rows are lost.
			db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);    		
		    onCreate(db);
		}
    }
}
