/*
 * Lets the user pick one phone number of one contact and returns it to the calling activity as a
 * result. onCreate and onResume load contacts and their phone numbers from ContactQuery into a
 * two-level list of groups and children. A child click passes the contact name, number type and
 * number to saveAllValues, which sets RESULT_OK with those extras and finishes; an empty contact
 * list cancels instead. Pressing a letter key jumps to the first contact starting with that
 * letter, and the search dialog jumps to the first name with a typed prefix. The listeners share
 * mGroupPos, groupData and childData, and onResume replaces both lists.
 */
package com.jalronia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Map;

public class SMSContactInfo extends ExpandableListActivity {

    private static final boolean DEBUG = false;

    /**
     * Item ids for the long-press context menu; onContextItemSelected switches on them, so they
     * only need to differ from each other within that menu.
     */
    private static final int EDITCON_ID=1;
    private static final int INSERTCON_ID=2;

    /**
     * Returned by both search methods when no group matches, and stored in mGroupPos when no
     * contact is selected.
     */
    private static final int INVALID = -1;

   private static final int SEARCH_MENU_ID=Menu.FIRST;
   private static final int INSERTCONTACT_ID=Menu.FIRST+1;
   private static final int HELP_MENU_ID=Menu.FIRST+2;
   /**
    * Id passed to showDialog; onCreateDialog builds the search dialog for it, and onPrepareDialog
    * clears its text field each time it is shown.
    */
   private static final int DIALOG_SEARCH=1;

    private ExpandableListAdapter mAdapter;
    /**
     * One map per contact, with the display name under "name". Entry i here pairs with list i in
     * childData, whose maps hold "number" and "type".
     */
    List<Map<String,String>>  groupData;
    List<List<Map<String, String>>> childData;
    ExpandableListView  elv;

    /**
     * Reused for every result; saveAllValues overwrites the same three keys each time.
     */
    private Bundle bundle=new Bundle();
    int mGroupPos = INVALID;  //position of the currently selected contact group

    /**
     * Set by onCreateDialog and null until the search dialog has been built, which onPrepareDialog
     * checks before using it.
     */
    View dialogView=null;

    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.contactinfo);

        try {
           // Everything from the query to the context-menu registration runs inside one try, so a
           // failure at any step skips the rest of the setup and goes to the report in the catch.
           ContactQuery cq = new ContactQuery(this, true, false);
           groupData= cq.getGroupData();
           childData= cq.getChildData();

           elv = (ExpandableListView) findViewById(android.R.id.list);

           //NOTE: remember the clicked group and select it, and warn when the contact
           // has no phone numbers. The click is not consumed.
           elv.setOnGroupClickListener(
                   new ExpandableListView.OnGroupClickListener() {
                       public boolean onGroupClick(ExpandableListView parent, View v,
                           int groupPosition,long id) {
                           mGroupPos = groupPosition;

                           elv.setSelectedGroup(groupPosition);

                           // A contact with at least one number needs nothing more here. Otherwise
                           // a toast names it: for example, an empty child list for "Ann" shows
                           // "Contact 'Ann' has no phone numbers.".
                           if (childData.get(groupPosition).size() > 0) {
                                  return false;
                            }
                           else {
                                   String name = groupData.get(mGroupPos).get("name");
                               Toast.makeText(SMSContactInfo.this, "Contact '" +  name + "' has no phone numbers.",  Toast.LENGTH_LONG).show();
                            }
                           return false;
                       }
                   }
               );

           // With no contacts, the activity cancels and finishes at once, though the adapter and
           // listeners below are still set up on the finishing activity.
           if (groupData.size() <= 0) {
              Toast.makeText(SMSContactInfo.this, "ERROR: No Contacts To Select...", Toast.LENGTH_LONG).show();
               saveAllValues(true, "", "", "");
            }

           // Set up our adapter
           mAdapter = new SimpleExpandableListAdapter(
               this,
               groupData,
               android.R.layout.simple_expandable_list_item_1,
               new String[] { "name" },
               new int[] { android.R.id.text1 },
               childData,
               android.R.layout.simple_expandable_list_item_2,
               new String[] {"number", "type"},
               new int[] { android.R.id.text1, android.R.id.text2 }
               );
           setListAdapter(mAdapter);

           //setup a handler for on key press in the expandable list view
           //remember that the current key event system does not "just work". The OnKeyListener must
           //be set manually here
            elv.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean result = false;


                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                           // Only a key-down for a character found in the alphakeys string
                           // resource can trigger a jump. Every other key returns false, so the
                           // list's normal key handling still applies.
                           char ch = event.getDisplayLabel();
                           String alphakeys = SMSContactInfo.this.getText(R.string.alphakeys).toString();
                           int pos = alphakeys.indexOf(ch);
                           if (pos != -1) {
                                 // pos is reused: the index in alphakeys only tests membership,
                                 // and is then replaced by the matching group index. For example,
                                 // pressing 'b' with contacts "Al", " bob", "Bea" selects group 1,
                                 // because the leading space is trimmed and case is ignored.
                                 pos = searchForMatchingGroupByChar(ch);
                                 if (pos != INVALID) {
                                   // All groups are collapsed before the selection moves, so no
                                   // contact that was opened earlier stays expanded.
                                   collapseAllGroups();  //clear out current setting
                                     setSelectedGroup(pos);
                                     mGroupPos = pos;
                                     Toast.makeText(SMSContactInfo.this, String.valueOf(ch), Toast.LENGTH_SHORT).show();
                                     result = true;
                                  }
                               }
                           }
                        return result;
                    }
                });

            registerForContextMenu(getExpandableListView());

       }
       catch (Throwable t) {
          // Any Throwable during setup becomes a stack trace. If the send-debug preference is on,
          // and it defaults to true when unset, the trace goes to EmailStackTrace as an extra;
          // otherwise only a toast is shown.
          StackDump sd = new StackDump(t);

          SharedPreferences prefs = getSharedPreferences(getString(R.string.settingprefs),
                    MODE_PRIVATE);
          boolean senddebug = prefs.getBoolean(getString(R.string.senddebugpref), true);

          if (senddebug) {
             Bundle extras = new Bundle();
             extras.putString(getString(R.string.STACKTRACE), sd.getStackTrace());

             Intent intent = new Intent().setClass(this, EmailStackTrace.class);
             intent.putExtras(extras);

             startActivity(intent);
          }
          else {
             Toast.makeText(this, "ERROR: KeyDirector found an internal error. Enable 'Send Debug Info' in MENU > Settings if you want to help Debug", Toast.LENGTH_LONG).show();
          }
       }
    }


   /**
    * Choosing a phone number ends the pick. The contact's name and the chosen child's "number" and
    * "type" go back through saveAllValues, which finishes the activity.
    */
   public boolean onChildClick(ExpandableListView parent,
   View v, int groupPosition, int childPosition, long id) {

      mGroupPos = INVALID;

      String contname=groupData.get(groupPosition).get("name");
      String number= childData.get(groupPosition).get(childPosition).get("number");
      String type= childData.get(groupPosition).get(childPosition).get("type");

      saveAllValues(false, contname, type, number) ;

      return true;
   }

   /**
    * Finishes the activity in both cases. With cancel, it sets RESULT_CANCELED with no data and
    * ignores the strings. Otherwise it stores the three values under the CONTNAME, CONTTYPE and
    * CONTDATA resource keys and returns them with RESULT_OK.
    */
   public void saveAllValues(boolean cancel,  String name, String type, String phone) {

      if (cancel == true) {
         setResult(RESULT_CANCELED, null);
         finish();
      }
      else  {

            bundle.putString(getString(R.string.CONTNAME), name);
            bundle.putString(getString(R.string.CONTTYPE), type);
            bundle.putString(getString(R.string.CONTDATA), phone);

            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(RESULT_OK, mIntent);

            finish();
      }
   }

   /**
    * Collapses groups by index over groupData, which relies on the adapter showing that same list
    * of groups.
    */
   private void collapseAllGroups() {
      for (int i=0; i<groupData.size(); i++) {
           elv.collapseGroup(i);
       }
   }

   //this func searches the group data from the start for the first
   // match of the first char of the group name against the searchstr
   private int searchForMatchingGroupByChar(char ch) {

      int pos = INVALID;
      char lch = Character.toLowerCase(ch);
      char uch = Character.toUpperCase(ch);

       for (int i=0; i<groupData.size(); i++) {

           String cont = groupData.get(i).get("name");
           String trimcont = cont.trim();
           // charAt(0) needs a name with at least one non-space character. Trimming keeps leading
           // spaces from hiding the first letter, and both the upper- and lower-case forms of ch
           // are compared.
           char fc = trimcont.charAt(0);

           if ((fc == uch) || (fc == lch)) {
              pos = i;
              break;
            }
       }
       return pos;
   }

   /**
    * Returns the index of the first group whose trimmed name starts with str, or INVALID for null
    * or empty input. For example, "JO" matches "  John" through the upper-case test, and "jo" or
    * "Jo" match it through the test where both sides are lower-cased.
    */
   private int searchForMatchingGroupByStr(String str) {
       if (str == null || str.equals ("")) {
            return INVALID;
       }

       String lcstr = str.toLowerCase();

       for (int i=0; i<groupData.size(); i++) {
           String cont = groupData.get(i).get("name");
           String ucont = cont.toUpperCase();
           String uctrimcont = ucont.trim();
           String lccont = uctrimcont.toLowerCase();

           //Match on upper or lower case string depending on incoming string case
           if (uctrimcont.startsWith(str) || (lccont.startsWith(lcstr))) {
              return i;
            }
       }
       return INVALID;
   }

  public boolean onPrepareOptionsMenu(Menu menu) {
     super.onPrepareOptionsMenu(menu);
     return true;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
     super.onCreateOptionsMenu(menu);

      menu.add(0,SEARCH_MENU_ID, 1, "SEARCH") //group, item id, order, title
      .setIcon(android.R.drawable.ic_menu_search);

      menu.add(0, INSERTCONTACT_ID, 2, R.string.addcontact) //group, item id, order, title
      .setIcon(android.R.drawable.ic_menu_add);

      menu.add(0, HELP_MENU_ID, 3, "HELP")  //group, item id, order, title
      .setIcon(android.R.drawable.ic_menu_help);

     return true;
  }

   public boolean onOptionsItemSelected(MenuItem item) {

      boolean result=false;

      switch (item.getItemId()) {
      case SEARCH_MENU_ID:
          // Opens the same search dialog that the device search key opens through
          // onSearchRequested.
          showDialog(DIALOG_SEARCH);
          result = true;
          break;

      case INSERTCONTACT_ID: //catches events from the options menu

          addContact("SMSContactInfo: onOptionsItemSelected: add contact ");
          result = true;
          break;

      case HELP_MENU_ID:
          startActivity(new Intent(SMSContactInfo.this, Help.class));
          result=true;
          break;

       default:
         result=super.onOptionsItemSelected(item);
      }

      return result;
   }

   /**
    * Opens the system contact editor for a new entry through the people content URI. onResume
    * reloads the list when this activity comes back to the front, so a contact added there
    * appears.
    */
   private void addContact(String msg) {
       Intent intent = new Intent(Intent.ACTION_INSERT);
       intent.setData(Uri.parse("content://contacts/people/"));
       startActivity(intent);
   }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

         // Clearing the field makes each search start empty instead of showing the previous query.
         if (dialogView != null) {
              EditText et=(EditText) dialogView.findViewById(R.id.search_contactlist);
              et.setText("");
          }
   }

   /**
    * Builds the search dialog for DIALOG_SEARCH; any other id gets null.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
       Dialog dialog = null;
       switch (id) {
          case DIALOG_SEARCH:
             LayoutInflater factory = LayoutInflater.from(this);
             dialogView = factory.inflate(R.layout.search_contactlist, null);

             dialog = new AlertDialog.Builder(this)
                      .setIcon(android.R.drawable.ic_menu_search)
                      .setTitle(R.string.search_contact_title)
               .setView(dialogView)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                          EditText et = (EditText)dialogView .findViewById(R.id.search_contactlist);
                          String str = et.getText().toString().trim();

                        // An empty entry just closes the dialog, with no toast.
                        if (str == null || str.equals("")) return;

                        // A match is selected but not expanded. Unlike the key search, this path
                        // leaves mGroupPos and any expanded groups unchanged.
                        int pos = SMSContactInfo.this.searchForMatchingGroupByStr(str);

                        if (pos == INVALID) {
                           Toast.makeText(SMSContactInfo.this, "No Match...", Toast.LENGTH_SHORT).show();
                        }
                        else {
                           SMSContactInfo.this.setSelectedGroup(pos);
                           String contname = (groupData.get(pos).get("name")).trim();
                           Toast.makeText(SMSContactInfo.this, contname, Toast.LENGTH_SHORT).show();
                        }

                  }
             })
                      .create();
             break;
       }

       return dialog;
   }

   @Override
   public boolean onSearchRequested() {
      showDialog(DIALOG_SEARCH);
      return true;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

      String mtitle=getString(R.string.contact_contextmenu);
      menu.setHeaderTitle(mtitle);

      menu.add(0, EDITCON_ID, 0, R.string.edit_contactname);
      menu.add(0, INSERTCON_ID, 0, R.string.insert_contact);
    }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      boolean result = true;

      // The context menu is registered on the expandable list, so menuInfo carries a packed
      // position. Only its group part is used, so a long press on a phone number acts on its
      // contact.
      ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

      int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

      switch (item.getItemId()) {
         case EDITCON_ID: {
            String contname=groupData.get(groupPos).get("name");
            ContactLauncher cl=new ContactLauncher(getString(R.string.dummyapp), contname,
                                      "Continue");
            // ContactLauncher looks up the contact id by name. The code treats -1 as no id found:
            // it reports the item as unhandled and opens nothing.
            long id=cl.findId(this);
            if (id == -1) {
               result = false;
            }
            else {
               Intent intent = new Intent(Intent.ACTION_EDIT);
               Uri uri = Uri.parse("content://contacts/people/" +
                                    String.valueOf(id));

               intent.setData(uri);
               startActivity(intent);
               result=true;
            }
            break;
         }

         case INSERTCON_ID: {
           String msg="SMSContactInfo: onContextItemselected: add contact ";
           addContact(msg);
           result = true;
           break;
         }

         default:
             result = false;
             break;
      }

      return result;
   }

  //reload the contacts on resume...
    @Override
   protected void onResume() {
      super.onResume();
      // onCreate's query failed and was reported, so there is nothing to reload.
      if (groupData == null)
         return;

      // onResume also runs right after onCreate, so on first start the contacts are queried twice.
      // The old lists are emptied, then replaced by fresh ones and a new adapter.
      childData.clear();
      groupData.clear();

      ContactQuery cq = new ContactQuery(this, true, false);
      groupData = cq.getGroupData();
      childData = cq.getChildData();

      // Cancels and finishes, as onCreate does, when the reload finds no contacts.
      if (groupData.size() <= 0) {
            Toast.makeText(SMSContactInfo.this, "ERROR: No Contacts To Select...", Toast.LENGTH_LONG).show();
            saveAllValues(true, "", "", "");
    }

      // Set up our adapter
     mAdapter = new SimpleExpandableListAdapter(
          this,
       groupData,
          android.R.layout.simple_expandable_list_item_1,
       new String[] { "name" },
       new int[] { android.R.id.text1 },
          childData,
       android.R.layout.simple_expandable_list_item_2,
       new String[] {"number", "type"},
       new int[] { android.R.id.text1, android.R.id.text2 }
       );
      setListAdapter(mAdapter);


   }
    @Override
    public void onStart() {
       super.onStart();
       // Each period while the activity is visible is one analytics session, opened here and
       // closed in onStop.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
     public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
}
