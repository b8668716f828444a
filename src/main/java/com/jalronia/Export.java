/*
 * Collects a destination email address, builds a text backup from the transcript data and hands it
 * to an email app. The address is typed in a field pre-filled from the private preference key
 * export_email, or picked in EmailContactInfo and returned through onActivityResult. submitEmail
 * checks the address, saves it under that key and starts ExportBackupTask. The task reads the data
 * off the UI thread, then in onPostExecute reads the saved address back as the recipient, joins
 * the lines into one message and opens an email chooser, so the address must be committed before
 * the task runs.
 */
package com.jalronia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class Export extends Activity {
	
	// **************************************************************
	// ****                      Local Defines                   ****
	// **************************************************************

	private static boolean DEBUG = false;
	/**
	 * Offset from Menu.FIRST gives the help item the id that onOptionsItemSelected matches.
	 */
	private static final int HELP_MENU_ID  = Menu.FIRST;

	// **************************************************************
	// ****                     Local Variables                  ****
	// **************************************************************
	private Bundle bundle = new Bundle();
	Intent mIntent = new Intent();
	private EditText emailet;
	private Button emailbtn;
	private ProgressDialog pDialog;
	/**
	 * Read by onCreateDialog; onPreExecute sets it before it shows the dialog.
	 */
	String mProgWheelMsg = null;
	// **************************************************************
	// ****                  Local Routines                      ****
	// **************************************************************

    /**
     * Named callback function called when the class is first loaded.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export);
        
        // NOTE: the last submitted email address is used as the default value below...
        emailet = (EditText)findViewById(R.id.etid);
	    // Same preference file and key that submitEmail writes and onPostExecute reads; the field
	    // shows an empty string until an address has been saved once.
	    SharedPreferences shared = getSharedPreferences("export_shared_pref", MODE_PRIVATE);
        String email = shared.getString("export_email", "");
        emailet.setText(email);
        
        emailbtn = (Button)findViewById(R.id.selectemail);
        emailbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent i = new Intent().setClass(Export.this, EmailContactInfo.class);
        		
        		// The request code must match the case in onActivityResult, or the picked contact
        		// is ignored.
        		startActivityForResult(i, KLConstants.EMAILCONTACTREQUEST); // start activity
            }
        });
        
        // The field is reused for the submit button; the pick button keeps the listener set above.
        emailbtn = (Button)findViewById(R.id.submitemail);
        emailbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	submitEmail();
            }
        });

        // Note: process the ENTER key...
        emailet.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press submits once instead of on both down and
                // up; other keys return false and reach the text field as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        	submitEmail();
                            return true;
                        default:
                        	break;
                    }
                }
                return false;
            }
        });

    } // end of onCreate

    private void submitEmail( ) {
        String email = emailet.getText().toString().trim();

        // Rejects only a blank value or one with no '@'; for example "a@" passes and
        // "user.example" fails.
        if (email.equals("") || email.indexOf('@') < 0 ) {
        	Toast.makeText(Export.this, "ERROR: Email Address is blank or does not contain '@', Please Re-Try", Toast.LENGTH_LONG).show();
        }
        else {
	        SharedPreferences shared = getSharedPreferences("export_shared_pref", MODE_PRIVATE);
	        SharedPreferences.Editor editor = shared.edit();
	        editor.putString("export_email", email);
	        // commit writes synchronously, so the address is stored before the task's
	        // onPostExecute reads it back.
	        editor.commit();
            
	        new ExportBackupTask().execute();            
        }
        
    } // end of submitEmail trap


	@Override
    protected void onActivityResult(int requestCode, int resultCode, 
      Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent); 
        
        // A cancelled pick leaves the current text untouched.
        if(resultCode == Activity.RESULT_CANCELED) {
		    return;
        }

	    switch(requestCode) { 
		    case KLConstants.EMAILCONTACTREQUEST :{
		    	// Contact from the EmailContactInfo was selected, now fill in the email address...
		    	 Bundle extras = intent.getExtras();
		    	 String email = extras.getString(getString(R.string.CONTDATA));

		    	 // A picked address that fails the check clears the field rather than keeping the
		    	 // previous text.
		    	 if (email.equals("") || email.indexOf('@') < 0 ) {
		    		 Toast.makeText(Export.this, "ERROR: Email Address is blank or does not contain '@', Please Re-Try", Toast.LENGTH_LONG).show();
		    		 emailet.setText("");
		    	 }
		    	 else {
		    		 emailet.setText(email);
		    	 }
		       } break;
       
        } // end of outer switch
    }
	 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       
       menu.add(0, HELP_MENU_ID, 0, "HELP")
       .setIcon(android.R.drawable.ic_menu_help);

       return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
         super.onPrepareOptionsMenu(menu);

         return true;
     }
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         boolean retStat = false;

         switch (item.getItemId()) {
             case HELP_MENU_ID:
             	Intent i = new Intent(this, Help.class);
             	startActivity(i);
                 return true;
         } // end of menu selections

         // Process any other options using super ...
          retStat = super.onOptionsItemSelected(item);

          return retStat;
     } // end of onOptionsItemSelected

     /**
      * Opens the transcript database, converts its records to text lines through toLines with
      * doEmail passed through, and closes it before returning; it runs on the background thread
      * from doInBackground.
      */
     private String [] transcriptToLines(boolean doEmail){  	
 	   // Note: make sure to clean up database -->
 	   TranscriptDB tdb = new TranscriptDB(this);
 	   String [] lines = new String[tdb.size()];

 	   lines = tdb.toLines(this,doEmail);  	

 	   // Closing here means each export opens and releases its own database connection.
 	   tdb.cleanup("Export: transcriptToLines");  // always close database ...
 	   
 	   return lines;
    } // end of transcriptToLines
     
     /**
      * The id matches showDialog in onPreExecute. mProgWheelMsg must already be set, because
      * this is only called the first time the dialog is shown.
      */
     protected Dialog onCreateDialog(int id) {
         Dialog dialog = null;
         switch(id) {
             case KLConstants.PROGRESS_WHEEL:
                	pDialog = new ProgressDialog(Export.this);
                 	pDialog.setMessage(mProgWheelMsg);
                 	pDialog.setIndeterminate(true);
                 	// Cancelable lets the back key dismiss the wheel, but the task keeps running.
                 	pDialog.setCancelable(true);

                    dialog = pDialog;
 		           break;
     
             default:
     	         break;
         }
         return dialog;	   	 	     	     	   
     }

     /**
      * Follows the AsyncTask order: onPreExecute shows the wheel on the UI thread, doInBackground
      * reads the data, and onPostExecute dismisses the wheel and sends mail back on the UI thread.
      * A null result means there is nothing to export.
      */
     class ExportBackupTask extends AsyncTask<Void, Void, ArrayList<String>> {

    	    @Override
    	    protected ArrayList<String> doInBackground(Void... unused) {

	        	  Backup bak = new Backup(Export.this);
    	       
	        	  // Transcript lines are read first and passed to Backup, which returns the full
	        	  // backup as a list of lines.
	        	  ArrayList<String> list = bak.getBackupLines(Export.this,transcriptToLines(true),true);
 
    	       return(list);
    	    }

    	    protected void onProgressUpdate(Void unused) {
    	     }

    	    @Override
    	    protected void onPreExecute() {
   	        	mProgWheelMsg = "Please wait while Exporting Backup...";
   	        	Export.this.showDialog(KLConstants.PROGRESS_WHEEL);
    	    }

    	    @Override
    	    protected void onPostExecute(ArrayList<String> list) {

    	    	// pDialog stays null if onCreateDialog never ran.
    	    	if(pDialog!=null) {
    	      		pDialog.dismiss();
            	}

    	    	if(list != null){

    	    		int i;
    	    		String exportemail = "";

    		        SharedPreferences shared = getSharedPreferences("export_shared_pref", MODE_PRIVATE);
    		        exportemail = shared.getString("export_email", "");
    		        
    		        String line = "";
    		        String emailmsg = "";

    	    		// get the data from the array list of lines...
    	    		for(i=0;i<list.size();++i){
    	    			line = list.get(i);
    	    	    	// No separator is added between lines, so any line break must already be
    	    	    	// in each line; for example "a" and "b" become "ab".
    	    	    	emailmsg = emailmsg.concat(line);
    	    		}

     		       Toast.makeText(Export.this, "Starting Email Chooser...", Toast.LENGTH_LONG).show();
               	   	    		   
    	   	       // now send mail, based on selected email option...
    	   		   	String subject = "'export' of " + getString(R.string.app_name) + " Backup Data...";

    	    	    Intent mail = new Intent();  // use intent chooser...
    	    		mail.setAction(Intent.ACTION_SEND);
    	    		mail.setType("plain/text");

    	    		// EXTRA_EMAIL takes an array; here it holds only the one saved address.
    	    		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { exportemail });
    	    		mail.putExtra(Intent.EXTRA_SUBJECT, subject);
    	    		mail.putExtra(Intent.EXTRA_TEXT,emailmsg);

    	    		startActivity(Intent.createChooser(mail, "Choose Email Client:"));
    	    		
    	    		// The activity ends right after the chooser starts, so coming back from the
    	    		// email app does not return to this screen.
    	    		Export.this.finish();  // exit export...
    	    	}
    	    	else {
    	    		String errmsg = "ERROR: No backup data or read failed, 'export' cancelled...";

    	    		Toast.makeText(Export.this, errmsg, Toast.LENGTH_LONG).show();
    	    	}
    	    }  // end of on post execute trap
     	}// end of ExportBackuptask 

	public void onStart()
	{
		super.onStart();

		// Opens an analytics session when the activity becomes visible; onStop closes it, so each
		// visible period counts as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}   
	
	public void onStop()
	{
		super.onStop();

		FlurryAgent.onEndSession(this);
	}  
}
