/*
 * Lets the user pick a contact, or one child entry of a contact, from an expandable list and hands
 * the choice back as the activity result. onCreate and onResume load group rows (one per contact,
 * key "name") and child rows (keys "number" and "type") from ContactQuery into a
 * SimpleExpandableListAdapter. Three paths end in saveAllValues, which sets the result and
 * finishes: tapping a child, long-pressing and choosing select, or collapsing the childless group
 * that was last picked. mGroupPos is shared by the click, collapse and key listeners so that a
 * collapse made by the code never counts as a pick. Key presses and the search dialog only move
 * the selection and never return a result.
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

/**
 * Shows the contacts with their phone numbers and emails in an ExpandableListView and returns the
 * selected contact, or the selected number/email of a contact, to the calling activity.
 */
public class ContactInfo extends ExpandableListActivity
{

    /**
     * Context-menu ids; they reuse the same Menu.FIRST-based values as the options-menu ids below,
     * which works because onContextItemSelected and onOptionsItemSelected dispatch them
     * separately.
     */
    private static final int SELECT_ID = Menu.FIRST;
    
    /**
     * Id passed to showDialog; onCreateDialog builds this dialog once, and onPrepareDialog resets
     * its text before each later showing.
     */
    private static final int DIALOG_SEARCH = 1;
    
    private static final int EDITCON_ID = Menu.FIRST + 1;
    private static final int INSERTCON_ID = Menu.FIRST + 2;
    
    /**
     * Options-menu ids; their order values in onCreateOptionsMenu put search first, then add
     * contact, then help.
     */
    private static final int SEARCH_MENU_ID = Menu.FIRST;
    private static final int INSERTCONTACT_ID = Menu.FIRST +1;
    private static final int HELP_MENU_ID = Menu.FIRST +2;
    
    private static final boolean TRACE = false;
    private static final boolean DEBUG = false;

    /**
     * Parallel lists: childData.get(i) holds the children of the contact at groupData.get(i), so
     * onCreate and onResume always replace both together.
     */
    List<Map<String, String>> groupData;
    List<List<Map<String, String>>> childData;
    
    private ExpandableListAdapter mAdapter;
    ExpandableListView  elv;
    /**
     * Null until onCreateDialog inflates the search layout; both the OK handler and
     * onPrepareDialog read the search EditText from it.
     */
    View dialogView = null;
  
    //The Activity must use these to tell the parent what it found
    private Bundle bundle = new Bundle();
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.contactinfo);    
        
        // Any failure while querying or wiring the list is caught below; if the query itself
        // throws, groupData stays null, and onResume checks for that.
        try {
            ContactQuery cq = new ContactQuery(this,true,true);
            groupData = cq.getGroupData();
            childData = cq.getChildData();
            
            elv = (ExpandableListView)findViewById(android.R.id.list);
            
            elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()  {
                public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
                    // Records the group the user tapped, so the collapse listener can tell this
                    // tap apart from collapses made by the code.
                    mGroupPos = groupPosition;
                    elv.setSelectedGroup(groupPosition);
                    // A contact with no children has nothing to expand, so the toast points the
                    // user to the long-press select route instead.
                    if(childData.get(groupPosition).size() <= 0)
                    {
                        //This group has no children. Allow the selection of this name
                        String name = groupData.get(mGroupPos).get("name");
                        Toast.makeText(ContactInfo.this, "Contact '" + name + "' has no email or phone numbers. Long-Press to select this Contact", Toast.LENGTH_LONG).show();
                    }
                    return false;  //ret false if you want to allow the group to open/close and show its children
                }
            });
            
            elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                public void onGroupCollapse(int pos)
                {
                    // When a childless group collapses and it is the group last picked, the bare
                    // contact is returned. Example: a tap on group 3, which has no children, sets
                    // mGroupPos to 3; the collapse of group 3 then calls saveAllValues(false,
                    // name, "", "").
                    if(pos != -1 && childData.get(pos).size() <= 0)
                    {
                        //This group has no children. Allow the selection of this name
                        if(pos == mGroupPos)
                        {
                            String contname = groupData.get(mGroupPos).get("name");
                            saveAllValues(false,contname,"","");
                        }
                    }
                    
                }
            });
            
            //No contacts at all: cancel the selection
            if(groupData.size() <= 0)
            {
                Toast.makeText(this,"ERROR: No Contacts To Select...",Toast.LENGTH_LONG).show();
                // saveAllValues(true, ...) sets RESULT_CANCELED and calls finish; the setup below
                // still runs in this call, because finish does not return early from onCreate.
                saveAllValues(true,"","","");
            }
            
            // Group rows show "name" in text1; child rows show "number" in text1 and "type" in
            // text2 of the two-line item layout.
            mAdapter = new SimpleExpandableListAdapter(this,groupData,android.R.layout.simple_expandable_list_item_1,new String[] { "name" },new int[] { android.R.id.text1 },childData,android.R.layout.simple_expandable_list_item_2,new String[] { "number","type" },new int[] {android.R.id.text1,android.R.id.text2 });
            setListAdapter(mAdapter);
            
            //Pressing a Key will immediately navigate to the Contacts starting with the matching character.
            elv.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Only key-down is handled; other actions return false and are left to the
                    // list.
                    if(event.getAction() != KeyEvent.ACTION_DOWN)
                    {
                        ret = false;
                    }
                    else
                    {
                        char ch = event.getDisplayLabel();
                        // Only characters listed in the alphakeys string resource trigger a jump;
                        // any other key returns false, so the list keeps its own handling.
                        String alphakeys = getText(R.string.alphakeys).toString();
                        int pos = alphakeys.indexOf(ch);
                        if(pos == -1)
                        {
                            ret = false;
                        }
                        else
                        {
                            // Example: pressing 'm' finds the first group whose trimmed name
                            // starts with 'm' or 'M'; if no group does, the key is not consumed.
                            int grp = searchForMatchingGroupByChar(ch);
                            if(grp == -1)
                            {
                                ret = false;
                            }
                            else
                            {
                                // Collapse everything first so the chosen group is selected
                                // without other groups' children open around it. A key is no
                                // tap, so these collapses must pick nothing.
                                mGroupPos = -1;
                                collapseAllGroups();
                                setSelectedGroup(grp);
                                // Set only after the collapses, so the group reached by key
                                // becomes the last pick that the collapse listener compares
                                // against.
                                mGroupPos = grp;
                                Toast.makeText(ContactInfo.this, String.valueOf(ch), Toast.LENGTH_SHORT).show();
                                ret = true;
                            }
                        }
                    }
                    return(ret);
                }
            });
            
            // A long press on a group or a child opens the menu built in onCreateContextMenu.
            registerForContextMenu(getExpandableListView());
        }
        catch(Throwable t)
        {
            // StackDump formats the throwable. Its trace goes to the EmailStackTrace activity when
            // the send-debug preference is on, which is the default when the preference is unset;
            // otherwise the user only gets a toast.
            StackDump sd = new StackDump(t);
            
            SharedPreferences sp = getSharedPreferences(getString(R.string.settingprefs),MODE_PRIVATE);
            boolean senddebug = sp.getBoolean(getString(R.string.senddebugpref),true);
            if(senddebug == true)
            {
                Bundle b = new Bundle();
                b.putString(getString(R.string.STACKTRACE), sd.getStackTrace());
                Intent i = new Intent().setClass(this,EmailStackTrace.class);
                i.putExtras(b);
                startActivity(i);
            }
            else
            {
            	Toast.makeText(this, "ERROR: KeyDirector found an internal error. Enable 'Send Debug Info' in MENU > Settings if you want to help Debug", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public boolean onChildClick(ExpandableListView parent,View v,int groupPos,int childPos,long id) 
    {
        // Clears the last pick so that no collapse can return a bare contact once a child has been
        // chosen.
        mGroupPos = -1;
        String contname = groupData.get(groupPos).get("name");
        String number = childData.get(groupPos).get(childPos).get("number");
        String type = childData.get(groupPos).get(childPos).get("type");
        // Returns the contact name with the tapped child's type and number. onContextItemSelected
        // also calls this method with null views and id 0 for a long-pressed child; that works
        // because parent, v and id are not read here.
        saveAllValues(false,contname,type,number);

        return true;
    }

    /**
     * Ends the activity with a result. With cancel set, it returns RESULT_CANCELED with no data.
     * Otherwise the name, type and phone go into the bundle field under the CONTNAME, CONTTYPE and
     * CONTDATA resource keys, and RESULT_OK is returned with that bundle. Callers pass empty type
     * and phone when only a contact is chosen.
     */
    public void saveAllValues(boolean cancel,String name,String type,String phone)
    {
        if(cancel==true)
        {
            setResult(RESULT_CANCELED,null);
            finish();
        }
        else
        {
            bundle.putString(getString(R.string.CONTNAME),name);
            bundle.putString(getString(R.string.CONTTYPE),type);
            bundle.putString(getString(R.string.CONTDATA),phone);
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }
    
    /**
     * Group last picked by tap or key, or -1 when none; the collapse listener reads it to decide
     * whether a collapse selects that contact.
     */
    int mGroupPos = -1;
    
    /**
     * Collapses every group index; for each group that was open, this fires the collapse listener,
     * which is why the key handler sets mGroupPos to -1 first.
     */
    private void collapseAllGroups()
    {
        for(int i=0;i < groupData.size();i++)
        {
            elv.collapseGroup(i);
        }
    }
    
    /**
     * Returns the index of the first group whose trimmed name begins with ch in either case, or
     * -1. Groups are scanned in list order, so with "anna" at index 0 and "Adam" at index 1, 'A'
     * returns 0.
     */
    private int searchForMatchingGroupByChar(char ch)
    {
        char lch = Character.toLowerCase(ch);
        char uch = Character.toUpperCase(ch);
        
        for(int i=0;i < groupData.size();i++)
        {
            String cont = groupData.get(i).get("name").trim();
            char fc = cont.charAt(0);
            if(fc == uch || fc == lch)
            {
                return(i);
            }
        }
        return(-1);
    }
    
    /**
     * Prefix match on trimmed names that ignores case; returns the first matching index, or -1 for
     * null, empty or unmatched input. The lower-cased pair decides mixed-case input: "jo" matches
     * "John" because "john" starts with "jo".
     */
    private int searchForMatchingGroupByStr(String str)
    {
        if(str != null && !str.equals(""))
        {
            String lcstr = str.toLowerCase();
            for(int i=0;i < groupData.size();i++)
            {
                String cont = groupData.get(i).get("name").toUpperCase().trim();
    
                String lccont = cont.toLowerCase();
                if(cont.startsWith(str) || lccont.startsWith(lcstr) == true)
                {
                    return(i);
                }
            }
        }
        return(-1);
   }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        // The same three items are offered for groups and for children; onContextItemSelected
        // tells the two apart by the packed position type.
        menu.setHeaderTitle(getString(R.string.contact_contextmenu));
        menu.add(0, SELECT_ID, 0, R.string.select_contactname);
        menu.add(0, EDITCON_ID, 0, R.string.edit_contactname);
        menu.add(0, INSERTCON_ID, 0, R.string.insert_contact);

    }

    @Override
    public boolean  onContextItemSelected(MenuItem item) {
        // The packed position encodes the long-pressed row; the group index is read first because
        // every branch below needs it.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        boolean ret = false;
        switch(item.getItemId())
        {
            case SELECT_ID:
                {
                    // A group row returns only the contact name; a child row reuses onChildClick,
                    // so it returns name, type and number just as a tap would.
                    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                    switch(type)
                    {
                        case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                            if(groupPos != -1)
                            {
                               String contname = groupData.get(groupPos).get("name");
                               saveAllValues(false,contname,"","");
                            }
                            else
                            {
                                Toast.makeText(this, "INTERNAL ERROR: Group selected but position invalid", Toast.LENGTH_SHORT).show();
                            }
                            ret = true;
                            break;
                        case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                            onChildClick(null,null,groupPos,childPos,0L);
                            ret = true;
                            break;
                        default:
                            ret = false;
                            break;
                    }
                }
                break;
            case EDITCON_ID:
                {
                    // ContactLauncher is built here only to run its name lookup. If no provider
                    // row matches, nothing opens and false is returned.
                    String contname = groupData.get(groupPos).get("name");
                    ContactLauncher cl = new ContactLauncher(getString(R.string.dummyapp), contname, "Continue");
                    long id = cl.findId(this);
                    if(id == -1)
                    {
                        ret = false;
                    }
                    else
                    {
                        Intent i = new Intent(Intent.ACTION_EDIT);
                        i.setData(Uri.parse("content://contacts/people/" + String.valueOf(id)));
                        startActivity(i);
                        ret = true;
                    }
                    break;
                }
            case INSERTCON_ID:
                // Opens the system insert screen; the new contact appears when onResume reloads
                // the list.
                addContact("ContactInfo: onContextItemselected: add contact ");
                ret = true;
                break;
            
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate's query failed and was reported, so there is nothing to reload.
        if(groupData == null)
            return;
        
        // Runs each time the activity comes back, including right after onCreate, so contacts
        // added or edited through the insert and edit intents show up. The adapter is rebuilt
        // because it was bound to the old list objects.
        childData.clear();
        groupData.clear();
        ContactQuery cq = new ContactQuery(this,true,true);
        groupData = cq.getGroupData();
        childData = cq.getChildData();
        
        //No contacts at all: cancel the selection
        if(groupData.size() <= 0)
        {
            Toast.makeText(this,"ERROR: No Contacts To Select...",Toast.LENGTH_LONG).show();
            saveAllValues(true,"","","");
        }
        
        mAdapter = new SimpleExpandableListAdapter(this,groupData,android.R.layout.simple_expandable_list_item_1,new String[] { "name" },new int[] { android.R.id.text1 },childData,android.R.layout.simple_expandable_list_item_2,new String[] { "number","type" },new int[] {android.R.id.text1,android.R.id.text2 });
        setListAdapter(mAdapter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

  @Override 
  public boolean onPrepareOptionsMenu (Menu menu)
  {
      super.onPrepareOptionsMenu(menu);
      return true;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
      super.onCreateOptionsMenu(menu);
      MenuItem item1 = menu.add(Menu.NONE,SEARCH_MENU_ID,1,"SEARCH");
      item1.setIcon(android.R.drawable.ic_menu_search);
      
      MenuItem item2 = menu.add(Menu.NONE,INSERTCONTACT_ID,2,R.string.addcontact);
      item2.setIcon(android.R.drawable.ic_menu_add);
      
    MenuItem item3 = menu.add(Menu.NONE, HELP_MENU_ID, 3, "HELP");
    item3.setIcon(android.R.drawable.ic_menu_help);

      return(true);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
      boolean ret = true;
      // Unknown ids go to the superclass so that its default handling applies.
      switch(item.getItemId())
      {
          case SEARCH_MENU_ID:
              showDialog(DIALOG_SEARCH);
              ret = true;
              break;
          case INSERTCONTACT_ID:
              addContact("ContactInfo: onOptionsItemSelected: add contact ");
              ret = true;
              break;
        case HELP_MENU_ID:
            Intent i = new Intent(this, Help.class);
            startActivity(i);
            ret = true;
            break;
          default:
              ret = super.onOptionsItemSelected(item);
              break;
      }
      return ret;
  }
  
  /**
   * Starts an insert intent on the people URI; the contact added there shows up on the next
   * onResume reload.
   */
  private void addContact(String msg)
  {
          Intent i = new Intent(Intent.ACTION_INSERT);
          i.setData(Uri.parse("content://contacts/people/"));
          startActivity(i);
  }
  
  @Override
  protected void onPrepareDialog(int id,Dialog dialog)
  {
      // onCreateDialog runs once per id and the dialog is then reused, so the search field is
      // emptied here before each showing.
      super.onPrepareDialog(id, dialog);
      if(dialogView != null)
      {
          EditText et = (EditText)dialogView.findViewById(R.id.search_contactlist);
          et.setText("");
      }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
      Dialog dialog = null;
      switch(id)
      {
          case DIALOG_SEARCH:
              {
              LayoutInflater factory = LayoutInflater.from(this);
              dialogView = factory.inflate(R.layout.search_contactlist, null);
              // OK trims the text. For non-empty input, it moves the selection to the first group
              // whose name starts with the text and shows that contact's name. No result is
              // returned; the user still has to pick.
              dialog = new AlertDialog.Builder(ContactInfo.this).setIcon(android.R.drawable.ic_menu_search).setTitle(R.string.search_contact_title).setView(dialogView).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,int whichButton) {
                      EditText et = (EditText)dialogView.findViewById(R.id.search_contactlist);
                      String str = et.getText().toString().trim();
                      if(str != null && !str.equals(""))
                      {
                          int pos = searchForMatchingGroupByStr(str);
                          if(pos == -1)
                          {
                              Toast.makeText(ContactInfo.this, "No Match...", Toast.LENGTH_SHORT).show();
                          }
                          else
                          {
                              setSelectedGroup(pos);
                              String contname = groupData.get(pos).get("name").trim();
                              Toast.makeText(ContactInfo.this, contname, Toast.LENGTH_SHORT).show();
                          }
                      }
                      
                      }
              }).create();
            }
              break;
          default:
              dialog = null;
              break;
      }
      return(dialog);
  }
  
  @Override
  public boolean onSearchRequested()
  {
      showDialog(DIALOG_SEARCH);
      return(true);
  }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session runs from onStart to onEnd in onStop, so each visible period of
        // the activity counts as one session.
        FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
