package com.jalronia;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows FAQ categories as groups and their questions as children, both read from AnchorDB. Search
 * needs the anchor database to be built first, which onSearchRequested arranges.
 */
public class Faq extends ExpandableListActivity {
    // **************************************************************
    // ****               Local Variables & Defines              ****
    // **************************************************************
	List<List<Map<String, String>>> childData;
	List<Map<String, String>> groupData;
	
	/**
	 * Stays -1 until a group is clicked.
	 */
	int mGroupPos = -1;

	private static final boolean DEBUG = false;

	private static final int COLLAPSE_ALL_MENU_ID	= Menu.FIRST;
	private static final int EXPAND_ALL_MENU_ID = Menu.FIRST + 1;
	private static final int SEARCH_MENU_ID		= Menu.FIRST + 2;
	private static final int HELP_MENU_ID		= Menu.FIRST + 3;

	private ExpandableListAdapter mAdapter;
	
	SharedPreferences prefs;
	
    // anchor index totals returned by BuildAnchorDB...
	private int mAnchorTotal = 0;
	private int mAnchorSearchTotal = 0;	

	ExpandableListView elv;

    // **************************************************************
    // ****                 Local Routines                       ****
    // **************************************************************
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howdoi);

        // Typing on this screen starts a local search instead of being ignored.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);           // typing starts a local search ...

	     prefs = getSharedPreferences(getString(R.string.settingprefs), MODE_PRIVATE); // Local Name for preference data

	     // Note: even if anchors are not loaded, view the list of topics, don't
        // need to disable selections, the anchor db is built if the
        // user attempts to run search and anchors are not loaded...
        
        buildGroupAndChildData(); // load expandable list

        elv = (ExpandableListView) findViewById(android.R.id.list);

        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
       	  public boolean onGroupClick(ExpandableListView parent, View v,
                         int groupPosition, long id) {
       		  
       		  mGroupPos = groupPosition;  // save current selection...
       		  
      		  elv.setSelectedGroup(groupPosition);

      		  // An empty category still expands normally. It only shows a toast explaining why
      		  // nothing appears.
      		  if(childData.get(mGroupPos).size() <= 0){
	       		    String category = (groupData.get(mGroupPos).get(getString(R.string.category)));
	       		    String msg = "Category '" + category + "' has no FAQ questions.";
	       		    
	       		    Toast.makeText(Faq.this, msg, Toast.LENGTH_LONG).show();
        		  }

      		  // Returning false lets the list do its own expand or collapse.
      		  return false; // allow result...
         }
      });        

	      	if(groupData.size() <= 0){ // there are no categories to select
    		   Toast.makeText(Faq.this, "ERROR: No Categories To Select...", Toast.LENGTH_LONG).show();
	      	}

		 	    // Set up our adapter
		 	    mAdapter = new SimpleExpandableListAdapter(
		 	            this,
		 	            groupData,
		 	            android.R.layout.simple_expandable_list_item_1,
		 	            new String[] { getString(R.string.category) },
		 	            new int[] { android.R.id.text1 },
		 	            childData,
		 	            android.R.layout.simple_list_item_2,
		 	            new String[] { getString(R.string.faq_title), getString(R.string.faq_descr) },
		 	            new int[] { android.R.id.text1, android.R.id.text2 }
		 	            );

			setListAdapter(mAdapter);

    } // end of onCreate
    
    /**
     * Build both child and group data...
     * 
     * Group (categories) : List <Map<name, string>> 
     * Child (questions)   : List <List <Map<name, String>>>
     */    
    private void buildGroupAndChildData(){

    	int i,j;

       // Note: open anchor db once for all categories (since description data is built from it)...
       AnchorDB adb = new AnchorDB(this,"Faq: buildGroupAndChildData");
       

       // Position i in groupData and position i in childData must describe the same category.
       // onGroupClick and onChildClick index both lists by group position.
       List<String> sclist = adb.getOrderedSubCategories("KeyDirector FAQs");
       List<AnchorObj> catQuestList = null;

        groupData = new ArrayList<Map<String, String>>(sclist.size());
        childData = new ArrayList<List<Map<String, String>>>();
        
        for (i = 0; i < sclist.size(); ++i) {
    	    Map<String, String> pobj = new HashMap<String, String>();
    	    List<Map<String, String>> qolist = null;
    	    
            String subcat = sclist.get(i);
            pobj.put(getString(R.string.category), subcat);
            
            groupData.add(pobj);
             	
         	catQuestList = adb.getSortedQuestions("KeyDirector FAQs",subcat);				

             // Note: create child list for this parent node (category)...
                qolist = new ArrayList<Map<String, String>>(catQuestList.size());
             	
            // get all questions that match selected group name...
            for (j=0;j<catQuestList.size();++j){ // create question entries for this group...
         	    AnchorObj ao = catQuestList.get(j);
         	    Map<String, String> qobj = new HashMap<String, String>();

         	    qobj.put(getString(R.string.faq_title), ao.getTitle());
            	    // The description line is built from the category and id, not from the
            	    // question text.
            	    qobj.put(getString(R.string.faq_descr), AnchorObj.categoryFormat(ao.getCategory(),null,ao.getId()));
         	    qobj.put(getString(R.string.faq_url), ao.getUrl());
         	    // Stored as a string. onChildClick treats only the exact text "true" as set.
         	    qobj.put(getString(R.string.faq_hyper), ao.getHyperlinksStr());

                qolist.add(qobj);
            }

        // Added even when the category has no questions, so child lists stay aligned with groups.
        childData.add(qolist);  // add group to childData list...
        } // end of categories loop ...

        // Released once, after all categories have been read through the same handle.
        adb.cleanup("Faq: buildGroupAndChildData");
	
    } // end of buildGroupAndChildData
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
// Launch url for this faq question...
    	String url = childData.get(groupPosition).get(childPosition).get(getString(R.string.faq_url));
    	// Any stored value other than "true" gives false.
    	boolean hyperlinks = childData.get(groupPosition).get(childPosition).get(getString(R.string.faq_hyper)).equals("true");

     		Intent i = new Intent(this, Help.class );
     		
     		// Help gets the page as the intent data and the hyperlink flag as an extra under the
     		// faq_hyper key.
     		i.setData(Uri.parse(url)); // set intent URI data
 	    	i.putExtra(getString(R.string.faq_hyper), hyperlinks);
     		
            i.setAction(Intent.ACTION_VIEW);
            
      	     startActivity(i); // show the faq page in Help ...

       return(true); // item clicked - no further processing
    }
    
	private void collapseOrExpandAllGroups(boolean bCollapse){
        
        // groupData has one entry per list group, so this covers every group.
        for(int i=0; i < groupData.size(); i++)
          if(bCollapse)
       	   elv.collapseGroup(i);
          else
       	   elv.expandGroup(i);
   	
   } // end of collapseOrExpandAllGroups
   
     @Override
     public boolean onPrepareOptionsMenu(Menu menu){

       super.onPrepareOptionsMenu(menu);

       return true;
      }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       
       menu.add(0, COLLAPSE_ALL_MENU_ID, 1, "Collapse All");
       menu.add(0, EXPAND_ALL_MENU_ID, 2, "Expand All");
       menu.add(0, SEARCH_MENU_ID, 3, "SEARCH").setIcon(android.R.drawable.ic_menu_search);
       menu.add(0, HELP_MENU_ID, 4, "HELP").setIcon(android.R.drawable.ic_menu_help);

       return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retStat = false;
        
        switch (item.getItemId()) {
            case COLLAPSE_ALL_MENU_ID: // collapse all groups...
          	   collapseOrExpandAllGroups(true);
                return true;
            case EXPAND_ALL_MENU_ID: // expand all groups...
           	   collapseOrExpandAllGroups(false);
                return true;
            case SEARCH_MENU_ID: // process search of title text specified...
            	     onSearchRequested();
                 return true;
            case HELP_MENU_ID:
            	Intent i = new Intent(this, Help.class );

            	 startActivity(i);

                return true;
        } // end of menu selections

        // Process any other options using super ...
         retStat = super.onOptionsItemSelected(item);

         return retStat;
    }

	public void onStart()
	{
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}   
	
	public void onStop()
	{
		super.onStop();

		FlurryAgent.onEndSession(this);
	}  
	
    /**
     * If the anchor database is not yet marked loaded, this starts BuildAnchorDB and returns
     * false. The search itself is started again from onActivityResult.
     */
    public boolean onSearchRequested(){

	     boolean done = false;
	     boolean anchordbloaded = prefs.getBoolean(getString(R.string.anchor_db_loaded), false);

   if(!anchordbloaded){
	     Intent i = new Intent().setClass(Faq.this, BuildAnchorDB.class);
  	     // The request code must match the case in onActivityResult.
  	     startActivityForResult(i, KLConstants.BUILDANCHORDBREQUEST); // start activity

  	     done = false;
      }
      else {
    	  FlurryAgent.onEvent("kd_help_faq_search");
    	  
     	   startSearch(null, false, null, false); // bring up the search function
     	   
      done = true;
      }
 
      return done;
    }
    
    // NOTE: Called after the anchor db is built not at startup
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

         super.onActivityResult(requestCode, resultCode, intent);

    	 // On cancel the loaded flag stays unset, so the next search attempt rebuilds the
    	 // database.
    	 if(resultCode == RESULT_CANCELED) {

    		     mAnchorTotal = 0;
    		     mAnchorSearchTotal = 0;  
     		     Toast.makeText(this, "ERROR: Search Index Init failed, please notify developer.", Toast.LENGTH_LONG).show();
    	     
		    return;
    	 }
    	 
	     switch(requestCode) { 

    	     case KLConstants.BUILDANCHORDBREQUEST :{

    		     Bundle extras = intent.getExtras();

    	    	 mAnchorTotal = extras.getInt(getString(R.string.ANCHOR_TOTAL));
    	    	 mAnchorSearchTotal = extras.getInt(getString(R.string.ANCHOR_SEARCH_TOTAL));  

    		     // mark as loaded...
    		     SharedPreferences.Editor editor = prefs.edit();
    		     // The flag must be committed before calling onSearchRequested below. Otherwise
    		     // that call would start BuildAnchorDB again instead of searching.
    		     editor.putBoolean(getString(R.string.anchor_db_loaded),true);
    		     editor.commit();
    		     
    		     onSearchRequested(); // now do search ...
    		    } break;
    	    
	     } // end of switch
    }

} // end of Faq class
