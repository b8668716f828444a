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
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * <p>This database keeps track of anchor objects used for Anchor/Links within the Help sections. 
 * <br/>Guidelines for internal links within the help tutorials support this,
 * see {@link com.jalronia.AnchorObj AnchorObj} for more info.</p>
 * 
 * @see        com.jalronia.AnchorObj
 */
public class AnchorDB {
	/**
	 * The database version no.
	 */
	public static final int    DBVERSION     = 1;
	/**
	 * The name of the database used.
	 */
	public static final String DBNAME        = "anchordb.db";
	/**
	 * The name of the table used for anchors.
	 */
	public static final String DBANCHOR      = "anchortable";
	/**
	 * The name of the table used for searches.
	 */
	public static final String DBSEARCH      = "searchtable";
	private static final boolean DEBUG       = false;
	
	/**
	 * Column lists for both DB table structures.
	 */
	private static final String[] ANCHORCOLS  = {  "_id", "numcol",  "titlecol",   "catcol",   "subcatcol",
		                                           "urlcol",   "orderingcol",     "kwcol",     "hlcol"  };
	/**
	 * The cursor reads and the CREATE statements use these arrays by position. Reordering either
	 * array changes which column every index refers to.
	 */
	private static final String[] SEARCHCOLS  = {  "_id", "qcol",    "numcol"  };
	
	/**
	 * A handle to the Database.
	 */
	private SQLiteDatabase db;
	/**
	 * Helper used to open or create the database.
	 */
	private final DBOpenHelper dbOpenHelper;
	/**
	 * A hashmap of anchors, filled by buildAnchorHash().
	 */
	private Map<Integer, AnchorObj> anchorHash = null;
	
	/**
	 * Constructor for this database class, insures DB has been initialized and or created upon data member construction.
	 * @param ctxt           The context.
	 * @param src            The calling source.
	 */
	public AnchorDB( Context ctxt, String src )
	{
		dbOpenHelper = new DBOpenHelper(ctxt, DBNAME, DBVERSION);
		establishDb(ctxt, src);
	}
	
	/**
	 * Connect to the Anchor Database, open for read and writes.
	 * @param ctxt           The context.
	 * @param src            The calling source.
	 */
	private void establishDb( Context ctxt, String src )
    {
    	// If opening fails, the exception is dropped and db stays null. The query methods then
    	// catch the resulting NullPointerException and return empty results, while inserts, exists
    	// and size throw it, and the transaction methods do nothing.
    	if ( db == null ) {
    		// Open for read / writes...
        	try {
        		db = dbOpenHelper.getWritableDatabase();
        	}
        	catch ( SQLiteException e ) {
        	}
        }
    }
	
	/**
	 * Closes the database.
	 * @param src            The calling source.
	 */
	public void cleanup( String src )
    {        
        if ( db != null )
        {
        	db.close();
        	// Nothing in this class reopens the database. After cleanup or purge, further queries
        	// need a new AnchorDB.
        	db = null;
        }
    }
	
	/**
	 * Tells whether the database is open or not.
	 * @return               true if db is open.
	 */
	public boolean isOpen() {
		return ( db == null ? false : db.isOpen() );
	}
	
	/**
	 * Closes the database and deletes its file if the file exists and is readable.
	 */
	public void purge()
	{
		// The open database's own file. If the file is missing or unreadable, the database stays
		// open and nothing is deleted.
		File f = new File( db.getPath() );
		if ( f.isFile() && f.canRead() ) {
		    // The handle is closed before the file goes. Afterwards db is null and isOpen returns
		    // false.
		    cleanup("From purge");
		    f.delete();
		}
	}
	
	/**
	 * Insert a Search Id into the Search Table in anchordb.
	 * @param qry        The query we want to have a correpsonding id insert into DB for.
	 * @param id         The actual id represented by the query.
	 * @return           The row id inserted, -1 if failure to.
	 */
	public long insertSearchId( Context ctxt, String qry, int id )
    {
    	// Create row's data:
    	ContentValues values = new ContentValues();
    	values.put( SEARCHCOLS[2], id  );
    	values.put( SEARCHCOLS[1], qry );
    
    	// Insert it into the database, return insert row id:
    	long rid = db.insert(DBSEARCH, null, values);
    	if ( rid == -1 )
    	{
    		StringBuilder msg = new StringBuilder(128);
    		msg.append("KeyDirector Search Table Insertion Failure...");
    		
        	// The failure is both logged and shown to the user, and the -1 is still returned to
        	// the caller.
        	String lmsg = new String("Help Search index could not be inserted into KeyDirector DB, Contact Developer");
        	notify(ctxt, msg.toString(), lmsg);
    	}
    	return rid;
    }
	
	/**
	 * Insert an AnchorObj into the Anchor Table in anchordb.
	 * @param ao         A populated anchor obj..
	 * @return           The row id inserted, -1 if failure to.
	 */
	public long insertAnchor( Context ctxt, AnchorObj ao )
    {
    	// Get row's data from anchor object:
    	ContentValues values = ao.getValues();
    
    	// Insert it into the database, issue caution on failure:
    	long rid = db.insert(DBANCHOR, null, values);
    	if ( rid == -1 )
    	{
    		StringBuilder msg = new StringBuilder(128);
    		msg.append("KeyDirector Anchor Table Insertion Failure...");
    		
        	String lmsg = new String("Help Search anchors could not be inserted into KeyDirector DB, Contact Developer");
        	notify(ctxt, msg.toString(), lmsg);
    	}
    	
    	return rid;
    }
	
	/**
	 * Notify the user with an urgent msg.
	 * @param ctxt       Context of caller.
	 * @param smsg       Small msg n statusbar
	 * @param lmsg       Large msg shown in drawer.
	 * @return void
	 */
	private void notify( Context ctxt, String smsg, String lmsg )
	{
		// Let the user know something is amiss:
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager)ctxt.getSystemService(ns); 

        // Every insertion failure shows this same ticker text. The table-specific detail goes in
        // smsg and lmsg.
        CharSequence tickerText = "Error during Help Search DB Initialize";
        
        Notification notif = new Notification(android.R.drawable.stat_sys_warning,
        		tickerText,
        		System.currentTimeMillis());
        
        notifyUser(ctxt, nm, notif, smsg, lmsg);
	}
	
	/**
	 * Start a db transaction
	 */
	public void beginTransaction()
	{
		
		if ( isOpen() )
			db.beginTransaction();
	}
	
	/**
	 * Call end transaction.
	 */
	public void endTransaction()
	{
		if ( isOpen() ) {
			// Every transaction ends as successful, so all inserts made since beginTransaction are
			// committed even when the caller hit an error part-way. With no transaction in
			// progress, setTransactionSuccessful throws IllegalStateException, so this must pair
			// with beginTransaction on the same open handle.
			db.setTransactionSuccessful();
		    db.endTransaction();
		}
	}
	
	/**
	 * Get all fields in AnchorObj for passed numcol value.
	 * @sql          SELECT * FROM anchortable WHERE numcol= 'id';
	 * @return       the AnchorObj.
	 */
	public AnchorObj getAnchorForId( int id )
	{
		AnchorObj ao = null;
		// Invalid ids return null without touching the database.
		if ( !AnchorObj.idIsValid(id) ) {
			return ao;
		}
		
		Cursor cursor = null;
        try 
        {
            // The id is quoted in the selection, yet it still matches because numcol has INTEGER
            // affinity, so SQLite turns '5' into 5 before comparing.
            cursor = db.query( true, DBANCHOR, ANCHORCOLS, ANCHORCOLS[1] + "= '" + id + "'", 
            		null, null, null, null, null );
            if ( cursor != null ) {	
            	// numcol is UNIQUE, so the count is 0 or 1. A count of 0 leaves ao null.
            	if ( cursor.getCount() == 1 ) {
				    cursor.moveToFirst();	
                
				    // Get the vals:
				    ao = new AnchorObj( id, 
                            cursor.getString(2),     // title
                            cursor.getString(3),     // category
                            cursor.getString(4),     // sub cat
                            cursor.getString(5),     // url
                            cursor.getInt(6),        // ordering
                            cursor.getString(7),     // kw's
                            cursor.getInt(8)    == 1 // hyperlinks
               ); 
            	}
            }
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "AnchorDB: get: SQLException: " + e.getMessage());
        } catch (NullPointerException e) 
        {
            Log.e("jbh", "AnchorDB: get: NullPointerException: " + e.getMessage());
        }

        if (cursor != null) {
        	if ( !cursor.isClosed() ) cursor.close();
        }
        else
        {
        	// Reached only when the query returned no cursor. A zero-row result is closed above
        	// and returns null without logging.
        	Log.e("jbh", "AnchorDB: get: ERROR: null cursor or > 1 rec " +
        			     "returned from query for '" + id + "'");        	
        }
        
        return ao;
	}
	
	/**
	 * Retrieve all AnchorObj's from DB, store in ArrayList.
	 * @return           ArrayList of all AnchorObj's which currently exsit in DB.
	 */
	public ArrayList<AnchorObj> getAllAnchors()
	{
		ArrayList<AnchorObj> anchorList = new ArrayList<AnchorObj>();
		
		Cursor cursor = null;    
        try 
        {
            cursor = db.query( DBANCHOR, ANCHORCOLS, null, null, null, null, null );
            if ( cursor != null ) {	
            	int numrecs = cursor.getCount();
				// On an empty table moveToFirst fails, but numrecs is 0, so the loop never reads a
				// row.
				cursor.moveToFirst();	
                for ( int i=0; i < numrecs; i++ )
                {
				    AnchorObj ao = new AnchorObj( 
                        cursor.getInt(1),      // KD Id
                        cursor.getString(2),   // title
                        cursor.getString(3),   // category
                        cursor.getString(4),   // sub cat
                        cursor.getString(5),   // url
                        cursor.getInt(6),      // ordering
                        cursor.getString(7),   // kw's
                        cursor.getInt(8)  == 1 // hyperlinks
                   ); 
				   anchorList.add(ao);
                   cursor.moveToNext();
                }
            }
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "AnchorDB: get: SQLException: " + e.getMessage());
        } catch (NullPointerException e) 
        {
            Log.e("jbh", "AnchorDB: get: NullPointerException: " + e.getMessage());
        }

        if (cursor != null) {
        	if ( !cursor.isClosed() ) cursor.close();
        }
        else
        {
        	Log.e("jbh", "AnchorDB: get: ERROR: null cursor returned from query ALL '*'");        	
        }
		
		return anchorList;
	}
	
	/**
	 * Get all the search index entries in DB, for test.
	 * @return           ArrayList of String containing each index entry.
	 */
	public ArrayList<String> getAllIndexes()
	{
		ArrayList<String> indexList = new ArrayList<String>();
		
		Cursor cursor = null;    
        try 
        {
            cursor = db.query( DBSEARCH, SEARCHCOLS, null, null, null, null, null );
            if ( cursor != null ) {	
            	int numrecs = cursor.getCount();
				cursor.moveToFirst();	
                for ( int i=0; i < numrecs; i++ )
                {
				   StringBuilder sb = new StringBuilder(32);
				   sb.append(cursor.getString(1));
				   sb.append(":");
				   sb.append(cursor.getInt(2));
				   indexList.add(sb.toString());
                   cursor.moveToNext();
                }
            }
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "AnchorDB: getAllIndexes: SQLException: " + e.getMessage());
        } catch (NullPointerException e) 
        {
            Log.e("jbh", "AnchorDB: getAllIndexes: NullPointerException: " + e.getMessage());
        }

        if (cursor != null) {
        	if ( !cursor.isClosed() ) cursor.close();
        }
        else
        {
        	Log.e("jbh", "AnchorDB: get: ERROR: null cursor returned from query ALL '*'");        	
        }
		
        // Sorting compares the whole "qry:num" string, so "help:10" comes before "help:2".
        Collections.sort(indexList);
        
        return indexList;
	}
	
	/**
	 * Query for all ids in index which match passed query.
	 * @param qry        The query (a word in KW's for an anchor) to lookup in db
	 *                   and get range of valid Ids.
	 * @return           ArrayList of matching id's as int any which match query.
	 */
	public ArrayList<Integer> getIdsForQuery(String qry)
	{
		ArrayList<Integer> idList = null;
		
		// Null or empty input returns null, not an empty list. searchIndex only calls this with a
		// non-empty trimmed query, so its results never hit the null.
		if ( TextUtils.isEmpty(qry) )
			return idList;
		
		idList = new ArrayList<Integer>();
		Cursor cursor = null;
        try 
        {
            cursor = db.query( true, DBSEARCH, new String[] { SEARCHCOLS[2] }, 
            		SEARCHCOLS[1] + "= ?", new String[] { qry }, null, null, null, null );
            if (cursor != null) {	
            	int numrecs = cursor.getCount();
				cursor.moveToFirst();	
                for ( int i=0; i < numrecs; i++ ) {
				    int id = cursor.getInt(0);
				    idList.add(Integer.valueOf(id));
                    cursor.moveToNext();
                }
            }
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "AnchorDB: getIdsForQuery: SQLException: " + e.getMessage());
        } catch (NullPointerException e) 
        {
            Log.e("jbh", "AnchorDB: getIdsForQuery: NullPointerException: " + e.getMessage());
        }

        if (cursor != null) {
        	if ( !cursor.isClosed() ) cursor.close();
        }
        else
        {
        	Log.w("jbh", "AnchorDB: getIdsForQuery: WARNING: null cursor for query: '" + qry + "'" );        	
        }
		
		return idList;
	}
	
	/**
	 * Queries the DB based on a range of Ids and returns all anchors which
	 * fall in Id range.
	 * @param idlist     ArrayList of Integers of the Ids to do the search for.
	 * @return           List of all AnchorObj's within range.
	 */
	public List<AnchorObj> queryDBAnchorsForIds( ArrayList<Integer> idlist )
	{
		AnchorObj ao;
		ArrayList<AnchorObj> anchorList = new ArrayList<AnchorObj>();
		
		for ( int i=0; i < idlist.size(); i++ ) {
			int id = idlist.get(i).intValue();
			ao = getAnchorForId(id);
			if ( ao != null )
			    anchorList.add(ao);
		}
		
		return anchorList;
	}
	
	/**
	 * Heavy DB number crunching, slow.
	 * <br/>Note: DB not closed in this method.
	 * @return           HashMap of all Anchors all kept in memory mapped
	 *                   by their id.
	 */
	public Map<Integer, AnchorObj> buildAnchorHash()
	{
		// Each call replaces the map with a fresh one. numcol is UNIQUE, so no two anchors share a
		// key.
		anchorHash = new HashMap<Integer, AnchorObj>();
		
	    ArrayList<AnchorObj> anchorList = getAllAnchors();
	    for ( int i=0; i < anchorList.size(); i++ )
	    {
	    	AnchorObj ao = anchorList.get(i);
	    	anchorHash.put(ao.getId(), ao);
	    }
	    
	    return anchorHash;
	}
	
	/**
	 * Queries the in-memory Anchors based on a range of Ids and returns 
	 * all anchors which fall in Id range.
	 * @param idlist     ArrayList of Integers of the Ids to do the search for.
	 * @return           List of all AnchorObj's within range.
	 */
	private List<AnchorObj> queryAnchorHashForIds( ArrayList<Integer> idlist )
	{
		AnchorObj ao;
		ArrayList<AnchorObj> anchorList = new ArrayList<AnchorObj>();
		
		// Returns an immutable empty list when the map is unbuilt or empty, so callers that add to
		// the result must copy it first.
		if ( anchorHash == null || anchorHash.isEmpty() ) 
			return Collections.emptyList();
		
		for ( int i=0; i < idlist.size(); i++ ) {
			ao = anchorHash.get(idlist.get(i));
			if ( ao != null )
			    anchorList.add(ao);
		}
		
		return anchorList;
	}
	
	/**
	 * Method for querying User query string; returns Anchor
	 * items which are indexed by the query.
	 * @param qry        user query.
	 * @param fromHash   indicates if we should query DB or Anchor Hash for results.
	 * @return           all AnchorObj's which match passed user query.
	 */
	public List<AnchorObj> searchIndex( String qry, boolean fromHash )
	{		
		// The query is trimmed before lookup, so " help " and "help" find the same entries. Blank
		// input returns an immutable empty list.
		if ( qry == null || TextUtils.isEmpty(qry.trim()) ) 
			return Collections.emptyList();
		
		
		// With fromHash set, results come from the map built by buildAnchorHash. If that was never
		// called, or found no anchors, the result is empty even when the table has matches.
		List<AnchorObj> results = (!fromHash ?
			queryDBAnchorsForIds( getIdsForQuery( qry.trim() ) ) :
			queryAnchorHashForIds( getIdsForQuery( qry.trim() ) ) );
		
		return results;
	}
	
	/**
	 * Checks whether an Anchor or Search table id exists in main db, checks either table 
	 * based on passed Table name and id.
	 * @param tbl           Table name we are querying.
	 * @param id            the id to lookup in passed table.
	 */
	public boolean exists( String tbl, int id )
	{		
		String[] TABLE_COLS = null;
		if ( tbl.equals(DBANCHOR) )
			TABLE_COLS = ANCHORCOLS;
		else if ( tbl.equals(DBSEARCH) )
			TABLE_COLS = SEARCHCOLS;
		else
		{
			return false;
		}
		
		
		if ( (!tbl.equals(DBANCHOR) && (!tbl.equals(DBSEARCH))) ) {
			return false;
		}
		
		if ( !AnchorObj.idIsValid(id) ) {
		    return false;
		}
		
		Cursor cursor = null;
        try 
        {
            cursor = db.query( true, tbl, TABLE_COLS, 
            		TABLE_COLS[1] + "= '" + id + "'", null, null, null, null, null );
            if (cursor != null) {	
            	// The cursor is closed here before the early return; the other paths close it
            	// below.
            	if ( cursor.getCount() > 0 ) {
            		cursor.close();
            		return true;
            	}
            }
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "AnchorDB: exists: SQLException: " + e.getMessage());
        } 

        if (cursor != null) {
        	if ( !cursor.isClosed() ) cursor.close();
        }
        else
        {
        	Log.e("jbh", "AnchorDB: exists: ERROR: null cursor returned from query " +
        			     "for " + id);        	
        }
		
		return false;
	}
	
	/**
	 * Check number of rows in passed db table.
	 * @param tbl           Table name for the id.
	 * @return               the number of entries in table.
	 */
	public int size( String tbl )
	{		
		String[] TABLE_COLS = null;
		if ( tbl.equals(DBANCHOR) )
			TABLE_COLS = ANCHORCOLS;
		else if ( tbl.equals(DBSEARCH) )
			TABLE_COLS = SEARCHCOLS;
		else
			return 0;
		
		try 
        {
            // Every call runs a full query just to count the rows.
            Cursor cursor = db.query(tbl, TABLE_COLS, null, null, null, null, null);
            if (cursor != null) {	
            	int sz = cursor.getCount();
            	if ( !cursor.isClosed() )
                    cursor.close();
            	return sz;
            }
            else
            	Log.e("jbh", "AnchorDB: size: ERROR: null cursor returned from query.");	
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "size: AnchorDB: size: SQLException: " + e.getMessage());
        }
		
		return 0;
		
	}
	
	/**
	 * Used for debugging purposes, dumps Anchor DB to logcat.
	 */
	public void dumpAnchors()
	{
		List<AnchorObj> anchorList = getAllAnchors();
		
		if ( anchorList.size() <= 0 )
		{
			Log.d("jbh", "AnchorDB: dumpAnchors: No Anchors are currently defined.");
		}
		else
		{
			Log.d("jbh", "AnchorDB: dumpAnchors: ==================================" +
				    "=================================");
			
			for ( int i=0; i < anchorList.size(); i++ )
			{
				AnchorObj ao = anchorList.get(i);
				Log.d("jbh", "Anchor: " + ao.toString() );
			}
		}
	}
	
	/**
	 * Used for debugging purposes, dumps Search table to logcat.
	 */
	public void dumpIndexes()
	{
		List<String> indexList = getAllIndexes();
		
		if ( indexList.size() <= 0 )
		{
			Log.d("jbh", "AnchorDB: dumpIndexes: No Indexes are currently defined.");
		}
		else
		{
			Log.d("jbh", "AnchorDB: dumpIndexes: ==================================" +
				    "=================================");
			
			for ( int i=0; i < indexList.size(); i++ )
				Log.d("jbh", indexList.get(i) + "\n");
		}
	}
	
	/**
	 * User notification with details (mainly for db injection problems).
	 * @param c              The Context.
	 * @param nm             The notification manager.
	 * @param notif          The Notification.
	 * @param smsg           The title or small text.
	 * @param lmsg           The large text in notif drawer.
	 * @return               void
	 */
	private void notifyUser( Context c, NotificationManager nm, Notification notif, String smsg, String lmsg )
	{
		Log.e("jbh", smsg + lmsg);
        
        // Fire off the message at the statusbar tray:
        Intent notIntent = new Intent(c, Help.class);
        PendingIntent contentIntent = 
        	PendingIntent.getActivity(c, 0, notIntent, 0);
        notif.setLatestEventInfo( c, "Anchor Insertion ERROR " + smsg, 
        	                     lmsg, contentIntent );
        
        // The pattern is in milliseconds: wait 100, vibrate 250, pause 100, vibrate 500.
        long[] vibrate = {100,250,100,500};
        notif.vibrate = vibrate;
        // The Notification is built fresh on every call, so number goes from 0 to 1 each time
        // rather than counting failures.
        notif.number++;
        // The fixed id of 1 means each new failure notification replaces the previous one instead
        // of stacking.
        nm.notify(1, notif);
	}
	
	/**
	 * Parse the Anchors XML file and insert the valid anchors into the DB.
	 * @param c                 The context of program
	 * @return                  0 if no anchors were inserted successfully or size of anchors.
	 */
	public int parseAnchorXML(Context c )
	{
		String hl, category, subcategory, url, title, keywords;
		int size, i, intid, intord, cnt = 0;
		
		// Anchors now specified in res/xml:
		XmlPullParser parser = c.getResources().getXml(R.xml.anchors);
		
		// Open for read and writes:
		beginTransaction();
		
		try
		{
		    // Do until parser is gets to END_DOCUMENT in XML File:
		    while ( parser.next() != XmlPullParser.END_DOCUMENT )
		    {
			    String tag = parser.getName();		    
		        // Any event named "anchor" enters here, whether it is the start tag or the end
		        // tag.
		        if ( tag != null && tag.equals("anchor") )
			    {
			        // Reset attribut values (null vals will crash insertion):
				    hl = category = subcategory = url = title = keywords = "";
				    intid = intord = 0;
				    
				    size = parser.getAttributeCount();
				    // On an end tag getAttributeCount returns -1, so this skips it. Each anchor
				    // element is therefore handled once, on its start tag.
				    if ( size < 1 ) continue;
					
				    boolean hyperlinks = false;
				        
				    // Loop through all attribs and store:
				    for ( i=0; i < size; i++ )
				    {
				        String name = parser.getAttributeName(i);
					    String val  = parser.getAttributeValue(i);
					    // A non-numeric id or ordering makes parseInt throw, and that ends the
					    // whole parse, not just this anchor.
					    if ( name != null && name.equals("id") )
					        intid = Integer.parseInt(val);
					    else if ( name != null && name.equals("ordering") )
					        intord = Integer.parseInt(val);
					    else if ( name != null && name.equals("title") )
					        title = val;
					    else if ( name != null && name.equals("category") )
					        category = val;
					    else if ( name != null && name.equals("subcategory") )
					        subcategory = val;
					    else if ( name != null && name.equals("url") )
					        url = val;
					    else if ( name != null && name.equals("keywords") )
					        keywords = val;
					    else if ( name != null && name.equals("hyperlinks") )
					    {
					        hl = val;
					        // Only the exact lowercase "true" sets hyperlinks. Values such as
					        // "True" or "yes" leave it false.
					        hyperlinks = ( hl.equals("true") ? true : false );
					    }
				    }
				        
				    // Check vals prior to inserting object into db:
				    AnchorObj ao = new AnchorObj( intid, title, category, subcategory, 
				    	         url, intord, keywords, hyperlinks );
				    
				    // The row goes in only when id, ordering and category are all valid. Title,
				    // url and the other text fields are not checked here.
				    if ( ao != null &&
				    	 AnchorObj.idIsValid(intid) &&
				    	 AnchorObj.orderingIsValid(intord) &&
				    	 AnchorObj.categoryIsValid(category) )
				    {
				        insertAnchor(c, ao);
				        // cnt counts anchors that passed validation, including any whose insert
				        // returned -1. It can therefore exceed the number of rows actually stored.
				        cnt++;
				    }
				    else
				    	Log.e("jbh", "parseAnchorXML: Anchor Object DB insertion " +
				    			"failure for: " + ao.toString() );				    
			    }
		    }
		    
		}
		catch( Exception e )
		{
			// Parsing stops at the first exception, but control still reaches endTransaction
			// below, which commits every anchor inserted before the failure.
			Log.e("jbh", "parseAnchorXML: exception: " + e.getMessage(), e);
		}
		
		// Close DB:
		endTransaction();
		
		// Done:
		return cnt;
	}
	
	/**
	 * Query into the DB for sorted questions per passed category and sub-category.
	 * @param cat        Category which anchors are contained in.
	 * @param subcat     Sub-category each anchor has.
	 * @return           Ordered list of applicable anchors.
	 */
	public List<AnchorObj> getSortedQuestions( String cat, String subcat )
	{
		List<AnchorObj> alist = new ArrayList<AnchorObj>();
		
		if ( TextUtils.isEmpty(cat) || 
			 !AnchorObj.categoryIsValid(cat) ||
			 TextUtils.isEmpty(subcat) )
			return alist;
		
		String colcat = ANCHORCOLS[3];  // catcol
		StringBuilder selcols = new StringBuilder(256);
		selcols.append( colcat  + "= ? " );
		
		colcat = ANCHORCOLS[4];          // subcatcol
		selcols.append(" AND " + colcat + "= ?" );
		
		Cursor cursor = null;    
        try 
        {
           // sorted by ordering col:
           cursor = db.query( true, DBANCHOR, ANCHORCOLS, 
        		   selcols.toString(), new String[] { cat, subcat }, null, null, ANCHORCOLS[6], null );
           if ( cursor != null ) {	
            	int numrecs = cursor.getCount();
				cursor.moveToFirst();	
                for ( int i=0; i < numrecs; i++ )
                {
				    AnchorObj anchorObj = new AnchorObj( 
                        cursor.getInt(1),      // KD Id
                        cursor.getString(2),   // title
                        cursor.getString(3),   // category
                        cursor.getString(4),   // sub cat
                        cursor.getString(5),   // url
                        cursor.getInt(6),      // ordering
                        cursor.getString(7),   // kw's
                        cursor.getInt(8)  == 1 // hyperlinks
                   ); 
				   
                   alist.add(anchorObj);
                   cursor.moveToNext();
                }
            }
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "AnchorDB: getSortedQuestions: SQLException: " + e.getMessage());
        } catch (NullPointerException e) 
        {
            Log.e("jbh", "AnchorDB: getSortedQuestions: NullPointerException: " + e.getMessage());
        }
    	if ( cursor != null && !cursor.isClosed() )
            cursor.close();
		
		return alist;
	}
	
	/**
	 * Query for ordered list of sub categories for anchors in passed category.
	 * @param cat        Category name
	 * @return           List of sub categories as they appear in 1 main category.     
	 */
	public List<String> getOrderedSubCategories( String cat )
	{
		List<String> alist = new ArrayList<String>();
		
		// An empty category returns null, while an empty or failed query returns an empty list.
		if ( TextUtils.isEmpty(cat) )
			return null;
		
		String colcat = ANCHORCOLS[3]; 
		StringBuilder selcols = new StringBuilder(256);
		selcols.append( colcat + "= ? " );
		
		Cursor cursor = null;    
        try 
        {
           cursor = db.query( true, DBANCHOR, ANCHORCOLS, 
        		   selcols.toString(), new String[] { cat }, null, null, null, null );
           if ( cursor != null ) {	
            	int numrecs = cursor.getCount();
            	String sc, previous = null;                   // not real efficient, but in-place
				cursor.moveToFirst();	
                for ( int i=0; i < numrecs; i++ )
                {
				    sc = cursor.getString(4);
				    // Only adjacent repeats are collapsed, and the query has no ORDER BY. A
				    // sub-category appears once only if its rows come back together; otherwise it
				    // is listed again for each separate run.
				    if ( (previous == null) || !sc.equals(previous) ) {
                        alist.add(sc);
                        previous = sc;
				    }
                    cursor.moveToNext();
                }
            }
        
        } catch (SQLException e) 
        {
            Log.e("jbh", "AnchorDB: getOrderedSubCategories: SQLException: " + e.getMessage());
        } catch (NullPointerException e) 
        {
            Log.e("jbh", "AnchorDB: getOrderedSubCategories: NullPointerException: " + e.getMessage());
        }
    	if ( cursor != null && !cursor.isClosed() )
            cursor.close();
    	
		return alist;		
	}
	
	/**
	 * Simply get the version tag used for Docs XML tree pointers.
	 * @param c                 The context of program
	 * @return                  version string, null if could not be parsed.
	 */
	public static String parseDocsVersionFromAnchorXML(Context c ) 
	{
		// Anchors now specified in res/xml:
		XmlPullParser parser = c.getResources().getXml(R.xml.anchors);
		
		int cnt = 0;
		try
		{
		    // Do until parser is gets to END_DOCUMENT in XML File:
		    while ( parser.next() != XmlPullParser.END_DOCUMENT )
		    {
		    	// Only the first five events returned by next() are examined, and whitespace text
		    	// between tags counts as an event. The version element must therefore sit right at
		    	// the top of the file.
		    	if ( cnt >= 5 ) break;  // these are at the top of file
		    	cnt++;
			    String tag = parser.getName();		    
		        if ( tag != null && tag.equals("version") )
			    {
				    int size = parser.getAttributeCount();
				    // The version element must carry exactly one attribute, named docsversion. Any
				    // other shape falls through and returns null.
				    if ( size == 1 )
				    {   
					    String name = parser.getAttributeName(0);
					    String val  = parser.getAttributeValue(0);
					    if ( name != null && name.equals("docsversion") )
					        return val;
				    }
				}
			}
		}
		catch( Exception e )
		{
			Log.e("jbh", "parseDocsVersionFromAnchorXML: exception: " + e.getMessage(), e);
		}
		
		return null;
	}
	
    // Handles the creation and upgrade of the database tables:
    private static class DBOpenHelper extends SQLiteOpenHelper {
    	
    	// Create the database table for Anchors:
        private static final String DBCREATEANCHOR =
                "CREATE TABLE " + DBANCHOR + " (" + 
                ANCHORCOLS[0] + " INTEGER PRIMARY KEY, " + 
                ANCHORCOLS[1] + " INTEGER UNIQUE NOT NULL, " +     // numcol
                ANCHORCOLS[2] + " TEXT NOT NULL, " +               // titlecol
                ANCHORCOLS[3] + " TEXT NOT NULL, " +               // catcol
                ANCHORCOLS[4] + " TEXT, " +                        // subcatcol
                ANCHORCOLS[5] + " TEXT NOT NULL, " +               // urlcol
                ANCHORCOLS[6] + " INTEGER NOT NULL, " +            // orderingcol
                ANCHORCOLS[7] + " TEXT, " +                        // kwcol
                ANCHORCOLS[8] + " INTEGER);";                      // hlcol

        // Create the database table for Search indexes:
        private static final String DBCREATESEARCH =
                "CREATE TABLE " + DBSEARCH + " (" + 
                SEARCHCOLS[0] + " INTEGER PRIMARY KEY, " + 
                SEARCHCOLS[1] + " TEXT NOT NULL, " +
                SEARCHCOLS[2] + " INTEGER NOT NULL);";
        
        // Constructor:
        public DBOpenHelper(Context context, String name, int version) {
        	super(context, name, null, version);
        }
        
        // Create the db tables on the first use:
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// 1st the anchor table:
        	try
        	{
        	    db.execSQL(DBCREATEANCHOR);
        	}
        	catch( SQLException e )
        	{
        		// A failed CREATE is only logged. The helper still records the version, so
        		// onCreate does not run again for the missing table.
        		Log.e("jbh", "AnchorDB: onCreate Anchor Table: SQLException: " + e.getMessage());
        	}
        	
        	// ... and 2nd the search table:
        	try
        	{
                db.execSQL(DBCREATESEARCH);
        	}
        	catch( SQLException e )
        	{
        		Log.e("jbh", "AnchorDB: onCreate Search Table: SQLException: " + e.getMessage());
        	}
        	
        }
        
    	@Override
    	public void onOpen(SQLiteDatabase db) {
    		super.onOpen(db);
        }
        
        /**
         * Upgrade the DB.
         * @param db         The database.
         * @param oV         The old version.
         * @param nV         The new version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oV, int nV) {
        	// Drop & recreate:
        	db.execSQL("DROP TABLE IF EXISTS " + DBANCHOR);
        	// Upgrading drops both tables with all their rows and recreates them empty.
        	db.execSQL("DROP TABLE IF EXISTS " + DBSEARCH);
        	onCreate(db);
        }
    }

}
