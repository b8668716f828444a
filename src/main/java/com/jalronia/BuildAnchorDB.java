/*
 * Loads the raw index resource into the anchor database as query-to-search-id rows, shows a
 * progress dialog while it works, and reports counts back through the activity result. onStart
 * first counts the resource's lines with getLineCount and cancels if there are none. Otherwise it
 * shows the dialog, and buildAnchors runs parseIndexFile on a background thread inside one
 * database transaction. The isRunning flag, cleared by onStop, is checked once per line, so a
 * stopped activity abandons the parse and answers RESULT_CANCELED. On success the result carries
 * the anchor table size read before parsing and the number of search ids inserted.
 */
package com.jalronia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BuildAnchorDB extends Activity {

	private static final boolean DEBUG = false;

	/**
	 * Opened by the background thread in buildAnchors and null until then, which is why onStop and
	 * onSaveInstanceState check it before cleanup.
	 */
	AnchorDB adb;
	/**
	 * Line count of the index resource set in onStart; zero or less cancels the build, otherwise
	 * it becomes the progress dialog maximum.
	 */
	private int mLineCnt = 0;
	ProgressDialog mProgressDialog;

	// flag to track when the activity stops running, used to cancel build loop
	private boolean isRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buildapplist);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dial = null;
		switch (id) {
		// Runs on the first showDialog call from onStart, which relies on mProgressDialog being
		// assigned here before it sets progress and max.
		case KLConstants.BUILD_ANCHORDB_PROGRESS:
			mProgressDialog = new ProgressDialog(BuildAnchorDB.this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(getString(R.string.build_anchordb));
			mProgressDialog.setMessage(getString(R.string.build_anchordb_message));
			mProgressDialog.setIndeterminate(true);
			dial = mProgressDialog;
			break;
		}
		return dial;
	}

	/**
	 * Counts lines by reading the whole index resource once, and rethrows an IOException
	 * unchecked. A three-line file whose last line has no newline still counts 3, because readLine
	 * returns that final partial line.
	 */
	public int getLineCount(Context c) {
		try {
			int cnt = 0;
			InputStream inputStream = c.getResources().openRawResource(
					R.raw.index);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			try {
				while (true) {
					String s = reader.readLine();
					if (s == null) {
						break;
					}
					++cnt;
				}
			} finally {
				// Closing the reader also closes the raw resource stream under it.
				reader.close();
			}
			return cnt;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(BuildAnchorDB.this, "YOUR_FLURRY_API_KEY");
		mLineCnt = getLineCount(this);
		// There is nothing to import, so the activity answers RESULT_CANCELED with no intent and
		// closes.
		if (mLineCnt <= 0) {
			Toast.makeText(
					this,
					"CANCELED: Anchor DB Search Index file is empty or has no lines!",
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			isRunning = true;
			// This must come before the next two lines, because showDialog is what creates
			// mProgressDialog through onCreateDialog.
			showDialog(KLConstants.BUILD_ANCHORDB_PROGRESS);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMax(mLineCnt);
			buildAnchors();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(BuildAnchorDB.this);
		// Clearing the flag makes parseIndexFile stop at its next per-line check.
		isRunning = false;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (null != adb) {
			adb.cleanup("BuildAnchorDB: onStop: cleaning up the DB");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != adb) {
			adb.cleanup("BuildAnchorDB: onSaveInstanceState: cleaning up the DB");
		}
	}

	private void buildAnchors() {
		Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					adb = new AnchorDB(BuildAnchorDB.this, "BuildAnchorDB: buildAnchors thread");

					// Taken before parseIndexFile runs, so it reflects the table as it was when
					// the build started.
					int anchorCnt = adb.size("anchortable");
					int cnt = parseIndexFile(BuildAnchorDB.this);
					// A stop cancelled the parse, which has already answered RESULT_CANCELED.
					if (isFinishing()) return;

					adb.cleanup("BuildAnchorDB: buildAnchors-normal");

					mProgressDialog.dismiss();

					Bundle b = new Bundle();
					b.putInt(getString(R.string.ANCHOR_TOTAL), anchorCnt);
					b.putInt(getString(R.string.ANCHOR_SEARCH_TOTAL), cnt);

					Intent i = new Intent();
					i.putExtras(b);
					setResult(RESULT_OK, i);
					finish();

				} catch (Throwable t) {
					// Reached for any Throwable, including a NumberFormatException from a
					// non-numeric id in the index.
					adb.cleanup("BuildAnchorDB: buildAnchors-caught thread exception");
					Log.e("kando", "BuildAnchorDB: caught thread exception: "
							+ t.getMessage() + " local msg: "
							+ t.getLocalizedMessage());
					isRunning = false;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					setResult(RESULT_CANCELED, null);
					finish();
				}
			}
		});
		background.start();
	}

	/**
	 * Inserts one row per search id and returns how many were inserted. The line "maps,12,40"
	 * gives query "maps" and ids 12 and 40, adding 2 to the count.
	 */
	private int parseIndexFile(Context c) {
		try {
			int cnt = 0;
			InputStream inputStream = c.getResources().openRawResource(
					R.raw.index);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			try {
				adb.beginTransaction();
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}

					// Checked before each line is parsed. On a stop it closes the database,
					// answers RESULT_CANCELED and breaks out, after which the caller sees
					// isFinishing and returns.
					if (!isRunning) {
						adb.endTransaction();
						adb.cleanup("BuildAnchorDB: parseIndexFile: activity STOPPED, canceling... ");
						reader.close();
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						setResult(RESULT_CANCELED, null);
						finish();
						break;
					}

					// each line: query, followed by one or more search ids
					String[] tokens = TextUtils.split(line.trim(), ",");
					// Lines with fewer than two tokens, such as blank lines or a query without
					// ids, add nothing.
					if (tokens.length >= 2) {
						String query = tokens[0].trim();
						for (int i = 1; i < tokens.length; i++) {
							// Ids are parsed untrimmed, so each must be an integer with no
							// surrounding spaces; anything else throws into the thread's catch
							// block.
							adb.insertSearchId(c, query, Integer
									.parseInt(tokens[i]));
							++cnt;
						}
					}
				}
			} finally {
				// Runs on normal end, on cancel and on an exception, so the transaction is ended
				// and the database cleaned up on every exit from the loop.
				adb.endTransaction();
				adb.cleanup("BuildAnchorDB: parseIndexFile: finally block");
				reader.close();
			}
			return cnt;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
