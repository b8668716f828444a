/*
 * Shows a welcome screen while a background task builds an AppDB and runs its cleanup, then closes
 * the activity. UpdateTask drives the flow: onPreExecute shows the progress dialog on the UI
 * thread, doInBackground does the database work off it, and onPostExecute dismisses the dialog,
 * shows a toast and finishes. onCreateDialog builds the dialog on request and keeps it in pDialog
 * for later dismissal. Flurry sessions open in onStart and close in onStop.
 */
package com.jalronia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class RefApp extends Activity {
    /**
     * Assigned on the background thread inside doInBackground.
     */
    AppDB ac;
    ProgressDialog pDialog;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        (new UpdateTask()).execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dial = null;
        switch (id) {
        // Only this id yields a dialog; any other id returns null.
        case KLConstants.PROGRESS_WHEEL:
            dial = new ProgressDialog(RefApp.this);
            dial.setMessage("Please wait while refreshing App List...");
            dial.setIndeterminate(true);
            dial.setCancelable(true);
            pDialog = dial;
            break;
        default:
        }
        return dial;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }    

    class UpdateTask extends AsyncTask<Void, Void, String> 
    {
        @Override
        protected String doInBackground(Void... params) {
            ac = new AppDB(RefApp.this, "RefApp: updateTask");
            ac.cleanup("RefApp.doInBackground");
            return "";
        }
        
        protected void onProgressUpdate(Void status) {
        }
        
        @Override
        protected void onPreExecute()
        {
            showDialog(KLConstants.PROGRESS_WHEEL);
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
            // pDialog is set only when onCreateDialog builds the dialog, so it can still be null here.
            if (pDialog != null) pDialog.dismiss();
            Toast.makeText(RefApp.this, result, Toast.LENGTH_LONG).show();
            // Ends the activity once cleanup completes, so the welcome screen lasts only as long
            // as the task.
            finish();
        }
    }

    
    
    
    
}
