/*
 * Holds one help entry (a question with its category, subcategory, page url, display order,
 * keywords and a hyperlinks flag) and turns it into ContentValues keyed by the column-name
 * constants below. The constructor and setters keep id and ordering at zero unless given a
 * positive value, and store a category only when it exactly equals FAQ or HOWDOI. Instances sort
 * by ordering, and static helpers build display strings and recover a numeric id from a page url.
 */
package com.jalronia;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

public class AnchorObj implements Comparable<AnchorObj>
{
	/**
	 * Zero means no id; the constructor and setId store only positive values here.
	 */
	private int			id = 0;
	private String			title = "";
	private String			category = "";
	private String			subcategory = "";
	private String			url = "";
	private int			ordering = 0;
	private String			keywords = "";
	private boolean			hyperlinks = false;
	
	final static long serialVersionUID = 1;

	public final boolean		DEBUG = false;

	/**
	 * Column names used as keys by getValues; NUMCOL carries the id.
	 */
	public static final String	QUERYCOL      = "qcol";
	public static final String	TITLECOL      = "titlecol";
	public static final String	CATEGORYCOL   = "catcol";
	public static final String	SUBCATEGORYCOL   = "subcatcol";
	public static final String	URLCOL        = "urlcol";
	public static final String	KEYWORDSCOL   = "kwcol";
	public static final String	ORDERINGCOL   = "orderingcol";
	public static final String	HYPERLINKSCOL   = "hlcol";
	public static final String	NUMCOL        = "numcol";

	public static final String	HOWDOI        = "KeyDirector How Do I";

	public static final String	FAQ        = "KeyDirector FAQs";

	/**
	 * title is assigned before setCategory so that an invalid-category log names the question; url
	 * is assigned directly, so the ".html" check in setUrl is not applied here.
	 */
	public AnchorObj(int newid, String ttl, String cat, String subcat, String u, int ord, String kw, boolean hyp)
	{
		if (newid > 0) id = newid;
		title = ttl;
		setCategory(cat);
		setSubcategory(cat,subcat);
		url = u;
		if (ord > 0) ordering = ord;
		keywords = kw;
		hyperlinks = hyp;
	}

	@Override
	public String toString()
	{
		return "Id: '" + id + "' title: '" + title + "' category: '" + category +
						"' subcategory: '" + subcategory +
						"' url: + '" + url + 
						"' ordering: '" + ordering + "' keywords: '" + keywords +
						"' hyperlinks: '" + hyperlinks;
	}
	
	
	/* 
	 * Static Methods
	 */
	public static boolean idIsValid(int id)
	{
		return (id > 0);
	}

	public static boolean orderingIsValid(int ord)
	{
		return (ord > 0);
	}
	
	public static boolean categoryIsValid(String cat)
	{
		// True only for an exact match with one of the two constants; a null cat throws
		// NullPointerException.
		return (cat.equals(AnchorObj.FAQ) ? true : cat.equals(AnchorObj.HOWDOI)) ;
	}

	
	/*
	 * Getters
	 */

	public int getId()
	{
		return id;
	}

	public int getOrdering()
	{
		return ordering;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCategory()
	{
		return category;
	}

	public String getSubcategory()
	{
		return subcategory;
	}

	public String getUrl()
	{
		return url;
	}

	public String getKeywords()
	{
		return keywords;
	}

	public boolean getHyperlinks()
	{
		return hyperlinks;
	}

	public String getHyperlinksStr()
	{
		return (hyperlinks ? "true" : "false");
	}


	/*
	 * Setters
	 */ 
	public void setId(int newid)
	{
		// Reset first so that a zero or negative argument leaves the id at 0 rather than keeping
		// the old value.
		id = 0;
		if (newid > 0) id = newid;
	}

	public void setOrdering(int newordering)
	{
		ordering = 0;
		if (newordering > 0) ordering = newordering;
	}

	public void setTitle(String newtitle)
	{
		title = newtitle;
	}

	public void setCategory(String newcategory)
	{
		// An invalid category is logged and stored as the empty string, never as the rejected
		// value, so isFaq and isHowDoI both return false for it.
		category = "";
		if (AnchorObj.categoryIsValid(newcategory))
		{
			category = newcategory;
		}
		else
		{
			Log.e("jbh","FATAL ERROR: Invalid category: " + newcategory + " for question: " + title);
			category = "";
		}
	}
	
	public void setSubcategory(String newcategory,String subcat)
	{
		subcategory = subcat;
	}
	
	public void setUrl(String newurl)
	{
		url = newurl;
		// Only logs a warning; the url is stored either way.
		if (!url.endsWith(".html"))
		{
			Log.e("jbh","ERROR: Anchor obj for question: " + title + " has suspicious url: " + url + " may not work!");
		}
	}

	public void setKeywords(String newkw)
	{
		keywords = newkw;
	}

	public void setHyperlinks(boolean newhl)
	{
		hyperlinks = newhl;
	}


	public ContentValues getValues()
	{
		ContentValues values = new ContentValues();

		values.put(NUMCOL, Integer.valueOf(id));
		values.put(TITLECOL, title);
		values.put(CATEGORYCOL, category);
		values.put(SUBCATEGORYCOL, subcategory);
		values.put(URLCOL, url);
		values.put(ORDERINGCOL, Integer.valueOf(ordering));
		values.put(KEYWORDSCOL, keywords);
		values.put(HYPERLINKSCOL, hyperlinks);

		return values;
	}

	public static String searchDescrFormat(String cat, String subcat, String url)
	{
		return cat + ":" + subcat + " " + url;
	}

	public static String categoryFormat(String cat, String subcat, int num)
	{
		String scat = (TextUtils.isEmpty(subcat) ? "" : subcat);
		String buf = ": " + scat + " #" + Integer.toString(num) + "\n";
		return (cat.endsWith(AnchorObj.FAQ) ? AnchorObj.FAQ+buf : AnchorObj.HOWDOI+buf);
	}

	public boolean isFaq()
	{
		return (getCategory().endsWith(AnchorObj.FAQ));
	}

	public boolean isHowDoI()
	{
		return (getCategory().contains(AnchorObj.HOWDOI));
	}


	@Override
	public int compareTo(AnchorObj arg0) {
		// Ascending by ordering, so entries with ordering 0 come first and equal orderings compare
		// as 0.
		Integer io = new Integer(getOrdering());
		return io.compareTo(new Integer(arg0.getOrdering()));
	}

	public static int getIdFromUrl(String url) {
		// For "12.HTML", the lowercase form "12.html" loses ".html" and parses to 12; anything
		// left that is not an integer throws NumberFormatException.
		return Integer.parseInt(url.toLowerCase().replace(".html",""));
	}
}
