/*
 * Base for every launcher type: it holds the launch keys and a kill type, orders launchers by
 * keys, and supplies shared helpers for names, phone numbers, CSV and JSON text. Subclasses extend
 * toCSV and toJSON by appending to the text this class starts. They also supply the ContentValues
 * LauncherDB stores and report through getCategory the "class" value used to rebuild them. Launch
 * failures go through processLaunchException, which removes the failing record from the database.
 */
package com.jalronia;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.Serializable;

public abstract class LauncherObj implements Serializable, Comparable<LauncherObj> {
    static final long serialVersionUID = 1L;

    public final boolean DEBUG = false;

    public static final String KILLCONTINUE = "Continue";
    public static final String KILLEXIT = "Exit";
    public static final String KILLCLOSE = "Close";

    public static final String KILLDEFAULT = KILLCONTINUE;

    private String keys = "";
    private String killType = KILLDEFAULT; // Continue, Exit, Close

    /**
     * The separator characters '|', ':' and ',' in keys become '_', so "a|b:c" is stored as
     * "a_b_c". The kill type is set to Continue first, so a null, empty or unknown argument leaves
     * that default.
     */
    public LauncherObj(String keys, String killType) {
        this.keys = keys;

        /* replace separator characters in the keys */
        if (keys.indexOf('|') != -1) {
            this.keys = keys.replace('|', '_');
        }
        if (this.keys.indexOf(':') != -1) {
            this.keys = this.keys.replace(':', '_');
        }
        if (this.keys.indexOf(',') != -1) {
            this.keys = this.keys.replace(',', '_');
        }

        this.killType = KILLDEFAULT; /* assume Continue */
        setKillType(killType); /* validates */
    }

    public String getKeys() {
        return keys;
    }

    /**
     * Only '|' is replaced here; ':' and ',' pass through unchanged.
     */
    public void setKeys(String keys) {
        if (keys.indexOf('|') != -1) {
            this.keys = keys.replace('|', '_');
        } else {
            this.keys = keys;
        }
    }

    public String getKillType() {
        return killType;
    }

    /**
     * Accepts only the three KILL constants, matched case-sensitively; anything else keeps the
     * current value.
     */
    public void setKillType(String killType) {
        if (killType == null || killType.equals("")) {
            return;
        }

        if (killType.equals(KILLCONTINUE) || killType.equals(KILLCLOSE) || killType.equals(KILLEXIT)) {
            this.killType = killType;
        }
        // if invalid, silently discard; harmless it's just the KillType
    }

    public String toString() {
        return "LAUNCHER: Keys: " + keys + " KillType: " + killType + "\n";
    }

    /**
     * Case-insensitive, so sorting treats "Mom" and "mom" as equal; equals below compares
     * case-sensitively.
     */
    public int compareTo(LauncherObj lo) {
        return getKeys().compareToIgnoreCase(lo.getKeys());
    }

    public boolean equals(LauncherObj lo) {
        return keys.equals(lo.getKeys());
    }

    /**
     * Trims, then deletes every space, dash and '|'; " 555-123 4567 " becomes "5551234567".
     */
    public static String purgeSpacesDashes(String s) {
        return s.trim()
                .replaceAll(" ", "")
                .replaceAll("-", "")
                .replaceAll("\\|", "");
    }

    /**
     * Maps codes 1 to 7 to localized labels; any other code gives "".
     */
    public static String phoneType2Str(Context ctxt, int type) {
        String desc;
        switch (type) {
        case 1: desc = ctxt.getString(R.string.HOME); break;
        case 2: desc = ctxt.getString(R.string.MOBILE); break;
        case 3: desc = ctxt.getString(R.string.WORK); break;
        case 4: desc = ctxt.getString(R.string.FAX_WORK); break;
        case 5: desc = ctxt.getString(R.string.FAX_HOME); break;
        case 6: desc = ctxt.getString(R.string.PAGER); break;
        case 7: desc = ctxt.getString(R.string.OTHER); break;
        default: desc = ""; break;
        }
        return desc;
    }

    /**
     * Starts a '|'-separated record with the localized launcher label and the keys, ending with a
     * '|' for subclasses to append to.
     */
    public String toCSV(Context ctxt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctxt.getString(R.string.launcher)).append('|');
        sb.append(this.keys).append('|');
        return sb.toString();
    }

    protected String replaceSeparators(String field) {
        return (field == null || field.equals("")) ? field : field.replace('|', '_');
    }

    /**
     * Strips one pair of quotes only when both the first and last characters are '"': "\"abc\""
     * gives "abc" and "\"\"" gives "".
     */
    protected String removeWrappingQuotes(String field) {
        if (field == null || field.equals("")) {
           return field;
        }

        int len = field.length();
        if (field.charAt(0) == '"' && field.charAt(len-1) == '"') {
           return (len == 2) ? "" : field.substring(1, len-1);
        } else {
           return field;
        }
    }

    /** Escapes a backslash or double quote so the value can sit inside a quoted JSON string. */
    public static String escapeJSON(String value) {
        return (value == null) ? value : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Leaves the record open after a trailing ", " so a subclass can append its fields and close
     * it.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ").append("Rec: ").append("LAUNCHER").append(", Keys: ").append(this.keys).append(", ");
        sb.append("Kill: ").append(this.killType).append(", ");
        return sb.toString();
    }

    /**
     * Shows the user a toast, then deletes this launcher's row by keys; with a null or empty
     * database only the message is shown.
     */
    protected void processLaunchException(Context ctxt, Throwable t, LauncherDB db) {

        Log.e("jbh", "LauncherObj: launch: exception t:" + t.getMessage());

        Toast.makeText(ctxt,
            "ERROR: a problem was found with '" + getKeys() + "' launcher and it had to be removed. Please redefine it.",
            Toast.LENGTH_LONG).show();

        if (db == null || db.size() <= 0) {
           return;
        }

        db.remove(getKeys());
    }

    // Returns a cleaned up valid "phone number" string, or null if invalid number

    public static String isPhoneNumber(String content) {
        if (TextUtils.isEmpty(content)) {
           return null;
        }

        // Example: "555-1234" purges to "5551234", which has seven digits and is returned;
        // "555-123" has six and gives null.
        String cstr = purgeSpacesDashes(content);

        // A phone number must have at least 7 digits.
        return (TextUtils.isDigitsOnly(cstr) && cstr.length() >= 7) ? cstr : null;
    }

    // WARNING: THIS METHOD ONLY VALIDATES THE FIRST WORD OF NEW NAME!


    public static String validateLauncherName(Context ctxt, String newName, String originalName, boolean discard) {
        // Empty name
        newName = newName.trim();

        // Returns null when the trimmed name is empty, equals originalName, or has a first word
        // that is a builtin command; the toasts explaining a rejection appear only when discard is
        // true.
        if (TextUtils.isEmpty(newName)) {
            if (discard) {
                Toast.makeText(ctxt, "No Name entered. Please enter a name.", Toast.LENGTH_LONG).show();
            }
            return null;
        }

        // Name did not change
        if (newName.equals(originalName)) {
            if (discard) {
                Toast.makeText(ctxt, "Name is unchanged. Please use a different name.", Toast.LENGTH_LONG).show();
            }
            return null;
        }

        // Match a builtin's command's first word
        int sppos = newName.indexOf(' ');
        // Only the text before the first space is kept and returned, so "call mom" is checked and
        // returned as "call"; the unchanged-name test above still compared the full name.
        if (sppos > 0) {
            newName = newName.substring(0, sppos);
        }

        if (stringMatchesBuiltin(ctxt, newName)) {
            if (discard) {
                Toast.makeText(ctxt, "Name \"" + newName + "\" matches Builtin command. Please use a different name.",
                        Toast.LENGTH_LONG).show();
            }
            return null;
        }

     return newName; 
    }
    /**
     * Exact match against the same builtin_cmds resource LauncherDB loads; the array is read from
     * resources again on each call.
     */
    public static boolean stringMatchesBuiltin(Context ctxt, String str) {
        String[] builtins = ctxt.getResources().getStringArray(R.array.builtin_cmds);

        for (int i = 0; i < builtins.length; i++) {
            if (builtins[i].equals(str)) {
               return true;
            }
        }
        return false;
    }

    /**
     * Must equal the "class" value getValues stores, since LauncherDB picks the subclass to
     * rebuild from it.
     */
    public abstract int getCategory();
    public abstract boolean containsSeparators();
    /**
     * Returns a KLConstants status code that populateIntentBundle later receives as validCode.
     */
    public abstract int isValid(Context ctxt);
    public abstract ContentValues getValues();
    public abstract String getExpandedDescr();
    public abstract void populateIntentBundle(Context ctxt, Intent intent, int validCode);
    public abstract void launch(Context ctxt, LauncherDB db);
}
