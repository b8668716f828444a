/*
 * Holds the program's fixed values in one uninstantiated holder with no methods and no mutable
 * state, so nothing here depends on call order. It covers feature flags, the pipe-separated record
 * format, database column names and their "Label: " counterparts, request, option and notification
 * codes, fixed cursor positions, type and subtype tags, kd_-prefixed identifier strings,
 * preference keys, grid sizes and JSON text pieces. Each field is a compile-time constant, so
 * other classes compile the value into their own code, and a changed value only takes effect in
 * classes that are recompiled with it.
 */
package com.jalronia;

/**
 * Keydirector constants
 * 
 */
public final class KLConstants {
	/*
	 * Constants
	 */
	public static final boolean ACUPDATE = false;

	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	public static final String DEV_FLURRY_KEY = "YOUR_DEV_FLURRY_API_KEY";
	public static final String PROD_FLURRY_KEY_11 = "YOUR_PROD_FLURRY_API_KEY";
	
    public final static String DEBUG_TAG = "jbh";
    public static final String TRANSCRIPTFILE = "transcript.dat";

	/**
	 * Being a constant false, any if (CHECKFORSTALEAPPS) block can be left out by the compiler, so
	 * turning it on needs a rebuild, not a setting.
	 */
	public static final boolean CHECKFORSTALEAPPS = false;
	
    /**
     * INVALIDCMD is 7 and shares no value with INVALID (-1) or VALID_OK (0), so all three can be
     * returned from one method and told apart.
     */
    public static final int INVALIDCMD = 7;
    public static final String KILLCLOSECHARACTER = ".";
    public static final String KILLEXITCHARACTER = "!";

    /**
     * The separator exists in char form for character scans and replacements and in String form
     * for concatenation; CSVREPLACE is a different character, so a field with it swapped in for
     * the separator no longer holds any separator.
     */
    public static final char CSVSEPARATOR = '|';
    public static final String STRCSVSEPARATOR = "|";
    /**
     * The backslash escape is needed because String.split takes a regular expression, where a bare
     * "|" is an empty alternation that matches at every position and splits "a|b" into single
     * characters instead of "a" and "b".
     */
    public static final String REGEXCSVSEPARATOR = "\\|";
    public static final char CSVREPLACE = '_';
    public static final String COLON = ":";

    /**
     * The int and long invalid markers share the value -1, which lies outside the non-negative
     * range of row ids and counts.
     */
    public static final int INVALID = -1;
    public static final long INVALIDLONG = -1;
    public static final int VALID_OK = 0;
    public static final int BUILD_APP_PROGRESS = 9;
    public static final int BUILD_ANCHORDB_PROGRESS = 13;
	public static final int MAX_APP_PROGRESS = 100; 

	/**
	 * Database column names; several differ from their field names (CATEGORYCOL is "class", KTCOL
	 * is "killtype"), so queries must use the constant, not a name guessed from the field.
	 */
	public static final String COUNTCOL="count";
	public static final String TITLECOL="title";
	public static final String KEYSCOL="keys";
	public static final String DESCRCOL="descr";
	public static final String CATEGORYCOL="class";
	public static final String NAMECOL="name";
	public static final String PKGCOL="pkg";
	public static final String CLSCOL="cls";
	public static final String TYPECOL="type";
	public static final String ENTRYCOL="entry";
	public static final String EXPANDEDCOL="expanded";
	public static final String URLCOL="url";
	public static final String TIMECOL="time";
	public static final String KTCOL="killtype";
	public static final String CONTCOL="contact";
	public static final String PHONECOL="phone";
	public static final String EMAILCOL="email";
	public static final String MSGCOL="msg";

	/**
	 * Each XKEY is the bare label and each X is that label followed by ": ", for example KEYS
	 * evaluates to "Keys: ". Building one from the other keeps the two forms matched when a label
	 * is renamed.
	 */
	public static final String KEYSKEY="Keys";
	public static final String KEYS=KEYSKEY+": ";
	public static final String DESCRKEY="Descr";
	public static final String DESCR=DESCRKEY+": ";
	public static final String CLSKEY="Cls";
	public static final String CLS=CLSKEY+": ";
	public static final String COUNTKEY="Count";
	public static final String COUNT=COUNTKEY+": ";
	public static final String PKGKEY="Pkg";
	public static final String PKG=PKGKEY+": ";
	public static final String NAMEKEY="Name";
	public static final String NAME=NAMEKEY+": ";
	public static final String TYPEKEY="Type";
	public static final String TYPE=TYPEKEY+": ";
	public static final String SUBTYPEKEY="Subtype";
	public static final String SUBTYPE=SUBTYPEKEY+": ";
	public static final String ENTRYKEY="Entry";
	public static final String ENTRY=ENTRYKEY+": ";
	public static final String EXPANDEDKEY="Expanded";
	public static final String EXPANDED=EXPANDEDKEY+": ";
	public static final String URLKEY="Url";
	public static final String URL=URLKEY+": ";
	public static final String TITLEKEY="Title";
	public static final String TITLE=TITLEKEY+": ";
	public static final String TIMEKEY="Time";
	public static final String TIME=TIMEKEY+": ";
	public static final String KILLKEY="Kill";
	public static final String KILL=KILLKEY+": ";
	public static final String EMAILKEY="Email";
	public static final String EMAIL=EMAILKEY+": ";
	public static final String PHONEKEY="Phone";
	public static final String PHONE=PHONEKEY+": ";
	public static final String SMSKEY="Sms";
	public static final String SMS=SMSKEY+": ";
	public static final String MSGKEY="Msg";
	public static final String MSG=MSGKEY+": ";
	/**
	 * REC has no separate key constant, and DATATYPE is spelled out in full, yet it still equals
	 * DATATYPEKEY + ": ".
	 */
	public static final String REC="Rec: ";
	public static final String DATATYPE="Datatype: ";
	public static final String DATATYPEKEY="Datatype";

	// Intent request codes
	public static final int NOREQUEST=0;
	/**
	 * Request codes 1 to 6 here also appear among the launcher codes below (CONTACTLAUNCHER
	 * through CONTACTSMSLAUNCHER are 1 to 4, APPREQUEST is 5, URLREQUEST is 6), so a handler that
	 * switches on an int cannot tell a request from a launcher with the same value.
	 */
	public static final int EDITKEYSREQUEST=1;
	public static final int BOOKMARKREQUEST=2;
	public static final int CONTACTREQUEST=3;
	public static final int BUILTINREQUEST=4;
	/**
	 * APPLAUNCHER and APPREQUEST are both 5, and BUILTINLAUNCHER and URLREQUEST are both 6.
	 */
	public static final int APPLAUNCHER=5;
	public static final int BUILTINLAUNCHER=6;
	public static final int CONTACTLAUNCHER=1;
	public static final int CONTACTEMAILLAUNCHER=2;
	public static final int CONTACTPHONELAUNCHER=3;
	public static final int CONTACTSMSLAUNCHER=4;
	public static final int APPREQUEST=5;
	public static final int URLREQUEST=6;
	/**
	 * URLLAUNCHER and HISTORYURLREQUEST both hold 7, and no code in this list takes the value 8.
	 */
	public static final int URLLAUNCHER=7;
	public static final int HISTORYURLREQUEST=7;
	public static final int KEYLAUNCHERREQUEST=9;
	public static final int SMSREQUEST=10;
	public static final int BUILDAPPREQUEST=11;
	public static final int RESTOREREQUEST=12;
	public static final int EMAILCONTACTREQUEST=13;
	public static final int EXPORTREQUEST=14;
	public static final int IMPORTREQUEST=15;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 16;
	public static final int SYSSPAREREQUEST = 17;
	public static final int GRIDLAUNCHERREQUEST=18;
	public static final int KEYDIRECTORREQUEST=19;
	public static final int RESTOREFINISHREQUEST=20;
	public static final int BUILDANCHORDBREQUEST=21;
	public static final int DELETEREQUEST=22;
	public static final int EULAREQUEST=23;
	
	/**
	 * OPENING_MESSAGE and PROGRESS_WHEEL reuse 11 and 12, the same values as BUILDAPPREQUEST and
	 * RESTOREREQUEST, so they belong to a different code space from the requests.
	 */
	public static final int OPENING_MESSAGE=11;
	public static final int PROGRESS_WHEEL=12;

	// Notification ids
	public static final int NOTIF_IDREF=1;
	public static final int NOTIF_TRAYLAUNCHER=2;
	public static final int NOTIF_MESSAGES=3;

	public static final String TYPE_CONTACT="contact";
	public static final String TYPE_APP="app";
	public static final String TYPE_URL="url";
	public static final String TYPE_BUILTIN="builtin";
	public static final String TYPE_DEBUG="debug";
	public static final String TYPE_LOGGING="logging";
	public static final String TYPE_STARTUPLAUNCHER="startuplauncher";
	public static final String TYPE_STARTUPLAUNCHERNAME="startuplaunchername";
	public static final String TYPE_APPICONS="appicons";	
	public static final String TYPE_UPGRADE="upgrade";		
	public static final String TYPE_TOGAC="togac";		
	public static final String TYPE_SORT="sort";		
	public static final String TYPE_LAUNCHER="launcher";

	// Transcript cursor columns
	public static final int TRANSCRIPTENTRYIDX=1;
	/**
	 * Token positions inside one transcript record. TRANSCRIPTNUMTOKENS is 6, one past the highest
	 * index 5, so a split record needs at least six tokens before index 5 can be read.
	 */
	public static final int TRANSCRIPTEXPANDEDIDX=2;
	public static final int TRANSCRIPTCOUNTIDX=3;
	public static final int TRANSCRIPTNAMEIDX=4;
	public static final int TRANSCRIPTTIMEIDX=5;
	public static final int TRANSCRIPTNUMTOKENS=6;
	public static final int TRANSCRIPT_MAX=100;

	// Applications cursor columns
	public static final int TYPEIDX=0;
	/**
	 * Positions are 0-based cursor column indices, so the order of columns in the query that fills
	 * the cursor must match these numbers exactly.
	 */
	public static final int KEYSIDX=1;
	public static final int LAUNCHERTYPEIDX=2;
	public static final int APPNAMEIDX=3;
	public static final int APPPKGIDX=4;
	public static final int APPCLSIDX=5;

	// Contacts cursor columns
	public static final int CONTACTTYPEIDX=4;
	/**
	 * The contact positions depend on which contact subtype the cursor holds. Email, phone and SMS
	 * data all sit at index 5 and their type at index 6, and only the SMS layout adds a message at
	 * index 7.
	 */
	public static final int CONTACTNAMEIDX=3;
	public static final int CONTACTEMAILIDX=5;
	public static final int CONTACTEMAILTYPEIDX=6;
	public static final int CONTACTPHONEIDX=5;
	public static final int CONTACTPHONETYPEIDX=6;
	public static final int CONTACTSMSPHONEIDX=5;
	public static final int CONTACTSMSTYPEIDX=6;
	public static final int CONTACTSMSMSGIDX=7;

	public static final String CONTACTS_PEOPLE="content://contacts/people/";

	// History URL cursor columns
	public static final int URLTITLEIDX=5;
	/**
	 * The history URL layout puts the URL at 3, the expanded form at 4 and the title at 5, which
	 * is not the order of the field declarations.
	 */
	public static final int URLURLIDX=3;
	public static final int URLEXPANDEDIDX=4;

	// Builtin columns
	public static final int BUILTINTITLEIDX=3;
	public static final int BUILTINDESCRIDX=4;

	// Backup restore
	public static final int BACKUP_RESTORE_MAXLINES=3000;
	/**
	 * BACKUP_FILE_PREFIX evaluates to "keydirector_bak_", so renaming BACKUPDIR also changes the
	 * prefix of the backup file names.
	 */
	public static final String JSONEXT=".json";
	public static final String BACKUPDIR="keydirector_bak";
	public static final String BACKUP_FILE_PREFIX=BACKUPDIR+"_";

	/**
	 * The kd_ strings are plain identifiers whose text is their only content. Two distinct
	 * constants must never share a string, or readers could not tell them apart.
	 */
	public static final String KD_WELCOM="kd_welcom"; 
	public static final String KD_HELP="kd_help";
	public static final String KD_FAQ="kd_faq";
	public static final String KD_HELP_WELCOM="kd_help_welcom";
	public static final String KD_HELP_HOWDOI="kd_help_howdoi";
	public static final String KD_HELP_FAQ="kd_help_faq";
	public static final String KD_HELP_FAQ_SEARCH="kd_help_faq_search";
	public static final String KD_HELP_HOWDOI_SEARCH="kd_help_howdoi_search";
	public static final String KD_HELP_QUESTION="kd_help_question";
	public static final String KD_HELP_SEARCH="kd_help_search";
	public static final String KD_HELP_SEARCH_RESULTS="kd_help_search_results";
	public static final String KD_HELP_SEARCH_SUGGEST="kd_help_search_suggest";
	public static final String KD_HELP_SEARCH_SELECT="kd_help_search_select";
	
	public static final String KD_ONCREATE="kd_oncreate";
	public static final String WELCOM_ONCREATE="welcom_oncreate";
	public static final String URL_ONCREATE="url_oncreate";
	public static final String KD_KDSET="kd_kdset";
	public static final String KD_MSTAT="kd_mstat";
	public static final String KD_TOTAL_APPS="kd_total_apps";
	public static final String KD_TOTAL_CONTACTS="kd_total_contacts";
	public static final String KD_TOTAL_LAUNCHERS="kd_total_launchers";
	public static final String KD_TOTAL_TRANSCRIPTS="kd_total_transcripts";
	public static final String KD_TOTAL_SEARCH="kd_total_search";
	public static final String KD_TOTAL_CLOSE="kd_total_close";
	public static final String KD_TOTAL_KILL="kd_total_kill";
	public static final String KD_SRCH="kd_srch";
	public static final String KD_CONT="kd_cont";
	public static final String KD_APP="kd_app";
	public static final String KD_BUILTIN="kd_builtin";
	public static final String KD_APPLICATION="kd_application";
	public static final String KD_WEBURL="kd_weburl";
	public static final String KD_HIST="kd_hist";
	public static final String KD_BOOK="kd_book";
	public static final String KD_GRID="kd_grid";
	public static final String KD_KEYL="kd_keyl";
	public static final String KD_CLBH="kd_clbh";
	public static final String KD_CLKL="kd_clkl";
	public static final String KD_CLTR="kd_cltr";
	public static final String KD_GRID_SELECT="kd_grid_select";
	public static final String KD_GRID_EDIT="kd_grid_edit";
	public static final String KD_GRID_DELETE="kd_grid_delete";
	public static final String KD_GRID_RENAME="kd_grid_rename";
	public static final String KD_KEYL_SELECT="kd_keyl_select";
	public static final String KD_KEYL_EDIT="kd_keyl_edit";
	public static final String KD_KEYL_DELETE="kd_keyl_delete";
	public static final String KD_KEYL_RENAME="kd_keyl_rename";
	public static final String KD_HOWDOI="kd_howdoi";
	public static final String KD_MENU_SETTINGS="kd_view_settings";
	public static final String KD_MENU_VIEWAPPS="kd_menu_view_apps";
	public static final String KD_MENU_VIEWLAUNCHERS="kd_menu_view_launchers";
	public static final String KD_MENU_VIEWBUILTINS="kd_menu_view_builtins";
	public static final String KD_MENU_HELP="kd_menu_help";
	public static final String KD_MENU_ADD="kd_menu_add";
	public static final String KD_STARTUP_LAUNCHER_INVOKE="kd_startup_launcher_invoke";
	public static final String KD_ADD="kd_add";
	public static final String KD_SRTHA="kd_srtha";
	public static final String KD_SRTHD="kd_srthd";
	public static final String KD_SRTFA="kd_srtfa";
	public static final String KD_SRTFD="kd_srtfd";
	public static final String KD_VOICE="kd_voice";

	public static final String KD_RESTOR="kd_restor";
	public static final String KD_BAK="kd_bak";
	public static final String KD_DATE="kd_date";
	public static final String KD_REFAPP="kd_refapp";
	public static final String KD_DELA="kd_dela";
	public static final String KD_EDLA="kd_edla";
	public static final String KD_RNLA="kd_rnla";
	public static final String KD_EXPORT="kd_export";
	public static final String KD_EXIT="kd_exit";
	
	public static final String KD_TRANSCRIPT_CLICK="kd_transcript_click";

	/**
	 * Upper-case record kind tags, kept separate from the lower-case TYPE_ values above so the two
	 * sets of strings cannot be confused.
	 */
	public static final String REC_TRANSCRIPT="TRANSCRIPT";
	public static final String REC_PREFERENCE="PREFERENCE";
	public static final String REC_LAUNCHER="LAUNCHER";
	public static final String REC_SETTING="SETTING";

	public static final String KD_BROW="kd_brow";

	// Default sub types
	public static final String SUBTYPE_CONTPHONE="contphone";
	public static final String SUBTYPE_CONTEMAIL="contemail";
	public static final String SUBTYPE_CONTSMS="contsms";
	/**
	 * Each sort subtype is the matching kd_ identifier with its "kd_" prefix removed, for example
	 * KD_SRTHA "kd_srtha" and SUBTYPE_SRTHA "srtha".
	 */
	public static final String SUBTYPE_SRTHA="srtha";
	public static final String SUBTYPE_SRTHD="srthd";
	public static final String SUBTYPE_SRTFA="srtfa";
	public static final String SUBTYPE_SRTFD="srtfd";

	// Intents
	public static final String LAUNCH_APP="launch_app";
	/**
	 * The launch strings follow the pattern "launch_" plus a TYPE_ or contact SUBTYPE_ value, so
	 * LAUNCH_CONTPHONE equals "launch_" + SUBTYPE_CONTPHONE.
	 */
	public static final String LAUNCH_CONTACT="launch_contact";
	public static final String LAUNCH_BUILTIN="launch_builtin";
	public static final String LAUNCH_URL="launch_url";
	public static final String LAUNCH_CONTEMAIL="launch_contemail";
	public static final String LAUNCH_CONTPHONE="launch_contphone";
	public static final String LAUNCH_CONTSMS="launch_contsms";

	/**
	 * Stale kinds are numbered 1 to 6 with no gaps, and 0 is left free.
	 */
	public static final int STALE_CONTACT=1;
	public static final int STALE_PHONE=2;
	public static final int STALE_EMAIL=3;
	public static final int STALE_BUILTIN=4;
	public static final int STALE_APP=5;
	public static final int STALE_URL=6;

	/**
	 * The stored key "applist_built" differs from the field name, so saved preferences are read
	 * and written only under the string value.
	 */
	public static final String PREFERENCES_FIRST_TIME="applist_built";
	public static final String PREFERENCES_OPENMSG="openmsg";
	public static final String PREFERENCES_OPENMSGDONE="openmsgdone";
	public static final String PREFERENCES_HISTORY_TRANS="history_trans";
	public static final String PREFERENCES_GRID_BIG_SMALL="grid_big_small";

	public static final String PREFERENCES_EULA="eula";
	/**
	 * The dotted key "eula.accepted" extends PREFERENCES_EULA. It is an ordinary preference key
	 * and the dot has no special meaning.
	 */
	public static final String PREFERENCES_EULA_ACCEPTED="eula.accepted";
	public static final String PREFERENCES_LAUNCHER_ICONS_DISPLAY="launcher_icons_display";

	public static final String MESSAGES_URL="http://messages.example/index.php?option=com_content&view=category&id=64&Itemid=64";

	/**
	 * Each small grid value has a big counterpart, and the big one is larger in every case: column
	 * 70 vs 92, text 20 vs 34, info bar text 16 vs 20.
	 */
	static public final int GRID_SMALL_COLUMNWIDTH=70;
	static public final int GRID_SMALL_TEXTSIZE=20;
	static public final int GRID_SMALL_INFOBAR_TEXTSIZE=16;
	
	static public final int GRID_BIG_COLUMNWIDTH=92;
	static public final int GRID_BIG_TEXTSIZE=34;
	static public final int GRID_BIG_INFOBAR_TEXTSIZE=20;	
	/**
	 * The big grid's info bar drops from 3 lines in portrait to 2 in landscape, which matches the
	 * small grid's fixed 2 lines.
	 */
	static public final int GRID_BIG_INFOBAR_LINES=3;
	static public final int GRID_BIG_INFOBAR_LINES_LANDSCAPE=2;
	static public final int GRID_SMALL_INFOBAR_LINES=2;
	static public final int LAUNCHER_NAME=17;
	
	static public final String EXPORT_SHARED_PREF="export_shared_pref";
	static public final String EXPORT_EMAIL="export_email";

	/**
	 * SEPARATOR is a spaced dash used to join display text. It is unrelated to the pipe
	 * CSVSEPARATOR.
	 */
	static public final String SEPARATOR = " - ";	// separator
	static public final String jbhemail = "user@mail.example";

	/**
	 * The char forms are the first character of their String counterparts, ':' of JSON_SUFFIX and
	 * ',' of JSON_SEPARATOR_STR, for single-character scans. Joined in order as JSON_OPEN, key,
	 * JSON_SUFFIX, value, JSON_SEPARATOR_STR, key, JSON_SUFFIX, value, JSON_CLOSING, the strings
	 * give "{ a: 1, b: 2 }" and a newline.
	 */
	static public final char JSON_DELIMITER = ':';	
	static public final String JSON_SUFFIX = ": ";	
	static public final String JSON_SEPARATOR_STR = ", ";	
	static public final char JSON_SEPARATOR = ',';	
	static public final String JSON_CLOSING = " }\n";	
	static public final String JSON_OPEN = "{ ";	
	/**
	 * Declared as int, the quote character is widened to its character code. A comparison against
	 * a char still works, but concatenating it into a String appends digits, not a quote mark.
	 */
	static public final int SINGLEQUOTE = '\'';
	static public final char DOUBLEQUOTE = '"';

	static public final String ASSET_EULA="EULA";

	// Global constants
	static public final int BACKUP_MERGE_REPLACE=10;
	/**
	 * CHECK_RESTORE_LAST_BACKUP is 1 and BACKUP_MERGE_REPLACE is 10, two separate values for
	 * separate choices.
	 */
	static public final int CHECK_RESTORE_LAST_BACKUP=1;
	
	// Options
	static public final int DELETE_LAUNCHER=15;	
	/**
	 * The option codes 8, 14, 15 and 16 are all distinct, so a single switch over them is
	 * unambiguous.
	 */
	static public final int RENAME_LAUNCHER=16;	
	static public final int DELETEALLKEYS=8;	
	static public final int TOGGLE_RINGER_MODE=14;	

	/**
	 * KD_TOGAC "kd_togac" is "kd_" plus TYPE_TOGAC "togac", the same prefix pattern as the sort
	 * subtypes.
	 */
	static public final String KD_TOGRM = "kd_togrm";	
	static public final String KD_TOGAC = "kd_togac";
	
	/**
	 * These toggle identifiers correspond to the TYPE_APPICONS, TYPE_UPGRADE and TYPE_LOGGING
	 * tags, each written in full rather than built from that tag.
	 */
	static public final String KD_APPICONS_TOGGLE = "kd_appicons_toggle";
	static public final String KD_UPGRADE_TOGGLE = "kd_upgrade_toggle";
	static public final String KD_RESTORE_LAST_BACKUP = "kd_restore_last_backup";
	static public final String KD_LOGGING_TOGGLE = "kd_logging_toggle";
}
