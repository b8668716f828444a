/*
 * Offers an upgrade with yes and no buttons and a "stop" checkbox. Yes backs up the transcript
 * database to a file, opens the upgrade target URI and closes the screen. No just closes the
 * screen. Ticking or unticking the checkbox stores the opposite boolean under the upgrade
 * preference. Analytics sessions track the activity between onStart and onStop.
 */
package com.jalronia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class Upgrade extends Activity {
	SharedPreferences prefs;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Inflate our UI from its XML layout description.
    	setContentView(R.layout.upgrade);
    	
    	// The checkbox listener writes through this field, so it is assigned before the listener
    	// is attached.
    	prefs = getSharedPreferences(getString(R.string.settingprefs),MODE_PRIVATE);

    	Button ybtn = (Button) findViewById(R.id.yes);
    	ybtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			//backup KD database before launching upgrade target
    			backupKeyDirector();
    			// The backup runs synchronously on the UI thread and finishes before the view
    			// intent starts.
    			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.upgrade_target)));
        		startActivity(i);
        		finish();
    		}
    	});

    	Button nbtn = (Button) findViewById(R.id.no);
    	nbtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});


    	CheckBox cb = (CheckBox) findViewById(R.id.stop);
    	cb.setChecked(false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	SharedPreferences.Editor editor = prefs.edit();
            	// Checked stores false and unchecked stores true; commit writes the change
            	// synchronously.
            	if(isChecked==true){
            		editor.putBoolean(getString(R.string.upgradepref),false);
            	}else{
            		editor.putBoolean(getString(R.string.upgradepref),true);
            	}
       			editor.commit();
            }
        });
 
    }
	
	private void backupKeyDirector() {
		TranscriptDB tdb = new TranscriptDB(this);
		// Passing true selects JSON, so no line is dropped for containing '|'. The database is
		// closed straight after reading.
		String[] lines=tdb.toLines(this,true);
		tdb.cleanup("Upgrade: backupKeyDirector:");
		Backup bak = new Backup(this);
		// Only the boolean result of the write picks which toast is shown.
		if(bak.writeBackupFile(this, lines, true,true)){
			Toast.makeText(this, "Backup Saved on SDCard.",Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, "Backup failed...please check SDCard",Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}

}
