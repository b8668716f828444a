/*
 * Asks the user whether to email a stack trace that arrives in the starting intent's extras under
 * the STACKTRACE resource key. Yes opens an email chooser with the trace as the message body and
 * closes the activity; No just closes it. A checkbox writes the senddebugpref boolean into the
 * settingprefs preferences file.
 */
package com.jalronia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.flurry.android.FlurryAgent;

public class EmailStackTrace extends Activity {
    String mStackTrace;
    SharedPreferences prefs;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.emailstack);

	Bundle b = getIntent().getExtras();
	mStackTrace = b.getString(getString(R.string.STACKTRACE));

	prefs = getSharedPreferences(getString(R.string.settingprefs),
		MODE_PRIVATE);

	Button ybtn = (Button) findViewById(R.id.yes);
	ybtn.setOnClickListener(new Button.OnClickListener() {
	    public void onClick(View v) {
		Intent i = new Intent();

		i.setAction(android.content.Intent.ACTION_SEND);
		i.setType("plain/text");
		i
			.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "developer@mail.example" });
		i.putExtra(android.content.Intent.EXTRA_SUBJECT,
			"KeyDirector Stack Trace for " + getString(R.string.version));
		i.putExtra(android.content.Intent.EXTRA_TEXT, mStackTrace);

		// The chooser lets the user pick the mail app. finish runs at once, so this screen is gone
		// when the mail app returns.
		startActivity(Intent.createChooser(i, "Choose Email Client:"));
		finish();
	    }
	});

	Button nbtn = (Button) findViewById(R.id.no);
	nbtn.setOnClickListener(new Button.OnClickListener() {
	    public void onClick(View v) {
		finish();
	    }
	});

	CheckBox cb = (CheckBox) findViewById(R.id.stop);
	// Checked before the listener is attached, so this initial state writes nothing; the
	// preference is written only once the user toggles the box.
	cb.setChecked(true);
	cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	    public void onCheckedChanged(CompoundButton buttonView,
		    boolean isChecked) {
		SharedPreferences.Editor editor = prefs.edit();
		if (isChecked) {
		    editor.putBoolean(
			    getString(R.string.senddebugpref), true);
		} else {
		    editor.putBoolean(
			    getString(R.string.senddebugpref), false);
		}
		// commit writes synchronously, so the value is stored before the activity can close.
		editor.commit();
	    }
	});

    }

    public void onStart() {
	super.onStart();
	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    public void onStop() {
	super.onStop();
	FlurryAgent.onEndSession(this);
    }

}
