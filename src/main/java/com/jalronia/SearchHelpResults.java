/*
 * Handles help search in two ways. An ACTION_VIEW intent carries a help URL, which is opened in
 * Help with its hyperlinks flag looked up in AnchorDB. An ACTION_SEARCH intent takes the first
 * word of the query, searches AnchorDB's index and lists the matching anchors through
 * AnchorAdapter, which draws each row and opens the clicked anchor's URL. Both paths open Help
 * through startBrowser, which finishes this activity, and each AnchorDB is cleaned up right after
 * its query; any other action finishes at once.
 */
package com.jalronia;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.flurry.android.FlurryAgent;

import java.util.List;

public class SearchHelpResults extends Activity {
   private ListView mList;
   boolean DEBUG=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first launch and any later intent delivered to a running instance both go through
        // onNewIntent.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        final String action = intent.getAction();

        if (intent == null) {
          if (DEBUG) Log.d("jbh", "SearchHelpResults: onNewIntent: ERROR: invalid intent or action...");
          finish();
        }

        if (DEBUG) {
            Log.d("jbh", "Help: onCreate intent: " + intent.toString() +
                                " action: " + intent.getAction().toString());

            if (intent.getExtras() != null) {
                Log.d("jbh", "\tnon null extras: " + intent.getExtras().keySet().toString());
            }
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            //note that the ACTION_VIEW case is for the new code that passes this activity
            //the url to start to browse to specific search results

            FlurryAgent.onEvent("kd_help_search_suggest");
            String url=intent.getDataString();

            //need to call this here, because the start browser command
            //finishes this activity....
            boolean hyperlinks=getHyperlinksFlagForUrl(url);

            if (DEBUG) Log.d("jbh", "SearchHelpResults: onNewIntent: ACTION_VIEW: url: " + url);

            startBrowser(url, hyperlinks);
        } else if (Intent.ACTION_SEARCH.equals(action)) {

            // Only the first word of the query is searched; for example, "send sms" searches
            // "send".
            String query = getFirstWord(intent.getStringExtra(SearchManager.QUERY));
            String uquery = intent.getStringExtra(SearchManager.USER_QUERY);

            if (DEBUG) Log.d("jbh", "SearchHelpResults: onCreate: ACTION_SEARCH " +
                         "query: " + query + " uquery: " + uquery);

            if (query == null || query.length() <= 0) {
               Toast.makeText(this, "No search results for empty or invalid query.",
                                  Toast.LENGTH_LONG).show();
               finish();
               return;
            }

            setContentView(R.layout.searchhelp);

                mList=(ListView) findViewById(R.id.list);

            setTitle("Search Results for '" + query + "'");

            // The adapter receives the list that searchIndex returns, so the database is cleaned
            // up before that list is shown.
            AnchorDB adb = new AnchorDB(this, "SearchHelpResults: onNewIntent");

                AnchorAdapter anchorAdapter = new AnchorAdapter(adb.searchIndex(query, false));
                adb.cleanup("SearchHelpResults: onCreate");

                // With no hits, a toast names the query and the activity finishes without showing
                // an empty list.
                if (anchorAdapter.isEmpty()) {
                    Toast.makeText(this, "No search results found for '" + query + "'" ,
                              Toast.LENGTH_LONG).show();
                    finish();
                } else {
               mList.setAdapter(anchorAdapter);
                    // The same adapter object supplies the rows and handles their clicks.
                    mList.setOnItemClickListener(anchorAdapter);

               FlurryAgent.onEvent("kd_help_search_results");
            }
        } else {
         if (DEBUG) Log.e("jbh", "SearchHelpResults: onNewIntent: ERROR: invalid intent or action...");
                finish();
        }
    }

   //this func extracts and returns the first word in the extras search
   // sugest string. this is needed because more search terms are returned
   // that cause the search to fail to return any urls and workaround that
   // only use first word.

   private String getFirstWord(String str) {
      // For example, "  wifi setup " is trimmed to "wifi setup" and returns "wifi". Null or empty
      // input gives null, which the ACTION_SEARCH path reports as an empty query.
      String result=null;

      if (TextUtils.isEmpty(str)) {
         return null;
      }

      //first trim leading trailing spaces of search string so don't accidentally return just
      //empty space as the first word...
      String trimstr=str.trim();

      int idx=trimstr.indexOf(' ');
      if (idx != -1) {
         result=trimstr.substring(0, idx);
         result=result.trim();
      }
      else {
         result = trimstr;
      }

      return result;
   }




   /**
    * Parses an anchor id from the URL with AnchorObj.getIdFromUrl, loads that anchor and returns
    * its hyperlinks flag. An empty URL or no anchor for the id gives false.
    */
   private boolean getHyperlinksFlagForUrl(String url) {

      boolean result=false;
      AnchorObj ao=null;

      if (TextUtils.isEmpty(url)) {
           result = false;
     }
      else {
             AnchorDB adb = new AnchorDB(this, "SearchHelpResults: getHyperlinksFlagForUrl");

              int id = AnchorObj.getIdFromUrl(url);
             ao = adb.getAnchorForId(id);

             adb.cleanup("SearchHelpResults: getHyperlinksForUrl");

          if (ao == null) {
                   result = false;
           }
             else {
                   if (DEBUG) Log.d("jbh", "SearchHelpResults: getHyperlinksFlagForUrl: ACTION_VIEW: " +
                                  "url: " + url + " anchor obj: " + ao.toString() );
                   result=ao.getHyperlinks();
               }
         }

      return result;
   }



    @Override
    public boolean onSearchRequested() {
      // Returning false declines the search key, so a new search does not start from this results
      // screen.
      return false;
    }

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

   private void startBrowser(String url, boolean hyperlinks) {

         // The hyperlinks flag travels as a boolean extra under the faq_hyper resource key. Since
         // the activity finishes after starting Help, a click in the results list also closes that
         // list.
         Intent intent = new Intent(SearchHelpResults.this, Help.class);
         intent.setData(Uri.parse(url));
         intent.putExtra(getString(R.string.faq_hyper),  hyperlinks );
         intent.setAction(Intent.ACTION_VIEW);  //need to set same action to get launched activity
              //to translate whether to allow http links or not

         startActivity(intent);
         finish();

    }


    /**
     * Holds the search results for the list. getItem and getItemId just return the position, and
     * onItemClick reads the anchor by position from mAnchors.
     */
    class AnchorAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private final List<AnchorObj> mAnchors;
        private final LayoutInflater mInflater;

        public AnchorAdapter(List<AnchorObj> anchors) {
            mAnchors = anchors;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mAnchors.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TwoLineListItem item;
            // A recycled row is reused as it is and only rebound; new rows come from createView.
            if (convertView != null) {
                item = (TwoLineListItem) convertView;
            } else {
                item = createView(parent);
            }
            bindView(item, mAnchors.get(position));
            return item;
        }

        private TwoLineListItem createView(ViewGroup parent) {
            TwoLineListItem item = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2,
                    parent, false);
            // The second line is held to a single line with an ellipsis at the end, so long
            // category text does not make the row taller.
            item.getText2().setSingleLine();
            item.getText2().setEllipsize(TextUtils.TruncateAt.END);
            return item;
        }

        private void bindView(TwoLineListItem view, final AnchorObj anchor) {
            view.getText1().setText(anchor.getTitle());
            // The second line shows the anchor's category, subcategory and id, joined by
            // AnchorObj.categoryFormat.
            String descr=AnchorObj.categoryFormat(anchor.getCategory(),
                 anchor.getSubcategory(),anchor.getId());
            view.getText2().setText(descr);
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

               FlurryAgent.onEvent("kd_help_search_select");
            // The URL and the hyperlinks flag both come from the clicked anchor and are passed on
            // to startBrowser together.
            String url = mAnchors.get(position).getUrl();
            boolean hyperlinks=mAnchors.get(position).getHyperlinks();

            if (DEBUG) Log.d("jbh", "SearchHelpResults: onItemClick: fullUrl: " + url);

            startBrowser(url, hyperlinks);

        }
    }
}
