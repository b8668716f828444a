/*
 * Tests for the launcher commands on KeyDirector's command line. They add each launcher kind
 * through a driven EditKeys, run it and check the started intent, and cover edla, rnla and dela
 * with their dialogs and the stale-launcher dialogs. setUp registers a contacts provider, installs
 * and lists one launchable app, then starts KeyDirector; its controller c and activity kd are kept
 * so that a child activity's result can be handed back. The static helpers are shared:
 * LauncherListsTest reuses installApp, extras, next, menu, urlPick and editKeys, and also takes an
 * instance of this class as its fixture.
 */
package com.jalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The launcher jobs on KeyDirector's command line: add each kind through EditKeys, run it, edla/rnla/dela, stale dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
	/**
	 * Package and activity of the fake Notes app that setUp installs and lists for every test.
	 */
	static final String PKG = "com.example.notes", CLS = "com.example.notes.Main";
	final Context ctx = TestSupport.context();
	/**
	 * Set in setUp; tests add and remove people, phones and emails through it to make contact
	 * launchers valid or stale.
	 */
	LegacyContactsProvider contacts;
	/**
	 * Kept so that results from EditKeys and the pickers can be returned to KeyDirector through
	 * TestSupport.returnResult.
	 */
	ActivityController<KeyDirector> c;
	KeyDirector kd;

	/** A launchable app in the package manager and in the app list. */
	static void installApp(String pkg, String cls, String label) {
		Context ctx = TestSupport.context();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, cls));
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, cls), f);
	}

	@Before
	public void setUp() {
		// Registered before KeyDirector starts, so contact lookups go to this provider from the
		// first command.
		contacts = LegacyContactsProvider.register();
		installApp(PKG, CLS, "Notes");
		// Installing alone does not put the app in the app list; listApp adds the matching entry
		// there.
		TestSupport.listApp("Notes", PKG, CLS);
		c = TestSupport.startKeyDirector(null);
		kd = c.get();
	}

	/** The next activity KeyDirector (or a) started. */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Takes alternating key and value strings, e.g. extras("APPNAME", "Notes", "APPPKG", PKG) puts
	 * two extras; an odd count throws at kv[n + 1].
	 */
	static Intent extras(String... kv) {
		Intent i = new Intent();
		for (int n = 0; n < kv.length; n += 2) i.putExtra(kv[n], kv[n + 1]);
		return i;
	}

	/** Drives the EditKeys that KeyDirector started: name, one pick through the toggle, kill type, OK; hands the result back. */
	EditKeys editKeys(Intent started, String name, int toggle, Intent pick, int kill) {
		return editKeys(c, started, name, toggle, pick, kill);
	}

	/**
	 * The controller to report to is a parameter, so the caller of EditKeys can be KeyDirector or
	 * a list activity.
	 */
	static EditKeys editKeys(ActivityController<?> to, Intent started, String name, int toggle, Intent pick, int kill) {
		ActivityController<EditKeys> e = Robolectric.buildActivity(EditKeys.class, started).setup();
		EditKeys ek = e.get();
		// A null name leaves the field as EditKeys filled it, which is how edit mode is tested.
		if (name != null) ((EditText) ek.findViewById(R.id.etid)).setText(name);
		// A toggle of 0 skips the picker and changes only the kill type.
		if (toggle != 0) {
			ToggleButton t = ek.findViewById(toggle);
			if (t.isChecked()) t.performClick(); // a held selection is cleared first, as the user does
			t.performClick();
			Intent picker = next(ek);
			// Maps each picker toggle to the activity it should start; any toggle not named here
			// is expected to open BuiltinInfo.
			String want = toggle == R.id.selectapp ? "AppInfoIcons" : toggle == R.id.contactselect ? "ContactInfo"
					: toggle == R.id.smsselect ? "SMSContactInfo" : toggle == R.id.selecturl ? "UrlInfo" : "BuiltinInfo";
			assertEquals("com.jalronia." + want, picker.getComponent().getClassName());
			// The pick is returned to EditKeys as the picker's OK result, so EditKeys fills its
			// fields the way a real pick does.
			TestSupport.returnResult(e, picker, Activity.RESULT_OK, pick);
		}
		ek.findViewById(kill).performClick();
		ek.findViewById(R.id.submit).performClick();
		// A result goes back only if EditKeys finished; a refused name keeps it open and nothing
		// is delivered, which the refusal test relies on.
		if (ek.isFinishing()) TestSupport.returnResult(to, started, shadowOf(ek).getResultCode(), shadowOf(ek).getResultIntent());
		return ek;
	}

	void add(String name, int toggle, Intent pick, int kill) {
		// Starts EditKeys the way a user does, through the add command, and checks that it is what
		// KeyDirector started.
		TestSupport.command(kd, "add");
		Intent started = next(kd);
		assertEquals(EditKeys.class.getName(), started.getComponent().getClassName());
		editKeys(started, name, toggle, pick, kill);
	}

	/** Picks the options-menu item with this title, as the menu key and a tap do. */
	static void menu(Activity a, String title) {
		// A fresh RoboMenu is created and prepared as the framework does, and the first item whose
		// title matches is selected; idle lets posted work run. If no title matches, the test
		// fails.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				a.onOptionsItemSelected(item);
				TestSupport.idle();
				return;
			}
		}
		fail("no menu item " + title);
	}

	void seed(LauncherObj lo) {
		LauncherDB ldb = new LauncherDB(ctx);
		// Asserts the store accepted the launcher, so seeding a taken name fails the test at once.
		assertTrue(ldb.add(lo, false));
		ldb.cleanup("test");
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int button, String text) {
		// Text goes into rename_edit before the button is pressed; that field is used by the
		// rename dialog and by the name prompts, while yes/no dialogs get null.
		if (text != null) ((EditText) d.findViewById(R.id.rename_edit)).setText(text);
		d.getButton(button).performClick();
		TestSupport.idle();
	}

	LauncherObj stored(String name) {
		LauncherDB ldb = new LauncherDB(ctx);
		// Gives null when nothing is stored under the name; tests assert that to check deletes and
		// renames.
		LauncherObj lo = ldb.get(name);
		ldb.cleanup("test");
		return lo;
	}

	@Test
	public void appLauncherAddedThroughEditKeysStartsTheApp() {
		add("nt", R.id.selectapp, extras("APPNAME", "Notes", "APPPKG", PKG, "APPCLASS", CLS), R.id.resume);
		AppLauncher al = (AppLauncher) stored("nt");
		assertEquals(CLS, al.getCls());
		// The resume button is stored as the kill type "Continue".
		assertEquals("Continue", al.getKillType());
		assertEquals("Add launcher 'nt'", TestSupport.row(kd, "add").get("EXPANDED"));

		TestSupport.command(kd, "nt");
		Intent run = next(kd);
		// The run intent names the app's component and carries the launcher category, and
		// KeyDirector keeps running afterwards.
		assertEquals(new ComponentName(PKG, CLS), run.getComponent());
		assertTrue(run.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertNotNull(TestSupport.row(kd, "nt"));
		assertFalse(kd.isFinishing());
	}

	@Test
	public void contactLauncherViewsTheContact() {
		long ann = contacts.addPerson("Ann Lee");
		// With empty CONTTYPE and CONTDATA the pick yields a ContactLauncher; the next tests show
		// that MOBILE: with a number gives PhoneContact and WORK: with an address gives
		// MailContact.
		add("ann", R.id.contactselect, extras("CONTNAME", "Ann Lee", "CONTTYPE", "", "CONTDATA", ""), R.id.resume);
		assertEquals(ContactLauncher.class, stored("ann").getClass());

		TestSupport.command(kd, "ann");
		Intent run = next(kd);
		assertEquals(Intent.ACTION_VIEW, run.getAction());
		// The view URI ends with the row id that addPerson returned.
		assertEquals(Uri.parse("content://contacts/people/" + ann), run.getData());
		assertEquals("Contact: Ann Lee", TestSupport.row(kd, "ann").get("EXPANDED"));
	}

	@Test
	public void phoneLauncherCallsTheNumber() {
		long ann = contacts.addPerson("Ann Lee");
		contacts.addPhone(ann, 2, "555-123-4567");
		add("call", R.id.contactselect, extras("CONTNAME", "Ann Lee", "CONTTYPE", "MOBILE:", "CONTDATA", "555-123-4567"), R.id.resume);
		assertEquals(PhoneContact.class, stored("call").getClass());

		TestSupport.command(kd, "call");
		Intent run = next(kd);
		assertEquals(Intent.ACTION_CALL, run.getAction());
		assertEquals(Uri.parse("tel:555-123-4567"), run.getData());
	}

	@Test
	public void mailLauncherOpensTheMailChooser() {
		long ann = contacts.addPerson("Ann Lee");
		contacts.addEmail(ann, 2, "ann@example.com");
		add("mail", R.id.contactselect, extras("CONTNAME", "Ann Lee", "CONTTYPE", "WORK:", "CONTDATA", "ann@example.com"), R.id.resume);
		assertEquals(MailContact.class, stored("mail").getClass());

		TestSupport.command(kd, "mail");
		Intent run = next(kd);
		assertEquals(Intent.ACTION_CHOOSER, run.getAction());
		Intent send = run.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("ann@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void smsLauncherSendsTheTypedWordsAndStoresThem() {
		long ann = contacts.addPerson("Ann Lee");
		contacts.addPhone(ann, 2, "5551234567");
		add("txt", R.id.smsselect, extras("CONTNAME", "Ann Lee", "CONTTYPE", "MOBILE:", "CONTDATA", "5551234567"), R.id.resume);

		// The words after the launcher name become the message; they are both sent and stored on
		// the launcher.
		TestSupport.command(kd, "txt see you at six");
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234567", sent.getDestinationAddress());
		assertEquals("see you at six", sent.getText());
		assertEquals("see you at six", ((SMSContact) stored("txt")).getMsg());
	}

	@Test
	public void smsOfExactlyTheLimitIsSentWholeAndLongerIsCutToIt() {
		long ann = contacts.addPerson("Ann Lee");
		contacts.addPhone(ann, 2, "5551234567");
		add("txt", R.id.smsselect, extras("CONTNAME", "Ann Lee", "CONTTYPE", "MOBILE:", "CONTDATA", "5551234567"), R.id.resume);
		StringBuilder full = new StringBuilder();
		// Each pass appends one digit and nine letters, so 16 passes give 160 characters.
		for (int i = 0; i < 16; i++) full.append(i % 10).append("abcdefghi");

		// The 160-character text is sent unchanged, and adding ten more characters sends only the
		// first 160 again.
		TestSupport.command(kd, "txt " + full);
		assertEquals(full.toString(), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		TestSupport.command(kd, "txt " + full + "0123456789");
		assertEquals(full.toString(), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void urlLauncherFromTheOptionsMenuOpensTheUrlAndItsCloseKillTypeApplies() {
		menu(kd, "Add launcher");
		Intent started = next(kd);
		editKeys(started, "news", R.id.selecturl, urlPick("News.Example.org/Top?Id=A1"), R.id.close);
		assertEquals("Close", stored("news").getKillType());
		// The Close kill type does not finish KeyDirector when the launcher is added, only when it
		// runs.
		assertFalse(kd.isFinishing());

		TestSupport.command(kd, "news");
		Intent run = next(kd);
		assertEquals(Intent.ACTION_VIEW, run.getAction());
		assertEquals(Uri.parse("http://news.example.org/Top?Id=A1"), run.getData());
		assertTrue(kd.isFinishing());
	}

	static Intent urlPick(String url) {
		return new Intent().putExtra("URL", url).putExtra("URLBOOL", true);
	}

	@Test
	public void builtinLauncherRunsItsBuiltinWithTheArgsAndItsExitKillType() {
		// The builtin is stored by its title srch; the Exit kill type later adds an "exit" row and
		// finishes KeyDirector.
		add("g", R.id.selectbuiltin, extras("BUILTINTITLE", "srch", "BUILTINDESCR", "Search the web"), R.id.exit);
		assertEquals("srch", ((BuiltinLauncher) stored("g")).getTitle());

		TestSupport.command(kd, "g cats");
		Intent run = next(kd);
		assertEquals(Intent.ACTION_CHOOSER, run.getAction());
		// The words after the name reach the builtin as the query extra of the intent wrapped by
		// the chooser.
		assertEquals("cats", ((Intent) run.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra("query"));
		assertEquals("cats", TestSupport.row(kd, "g").get("EXPANDED"));
		assertNotNull(TestSupport.row(kd, "exit"));
		assertTrue(kd.isFinishing());
	}

	@Test
	public void editKeysRefusesABuiltinATakenNameAndASeparator() {
		seed(new UrlLauncher("news", "news.example.org", "(no title)", "Continue"));
		// Each case pairs a refused name with a fragment of the toast it must show: a builtin, a
		// stored name and a name with the separator.
		String[][] cases = { { "date", "matches Builtin" }, { "news", "already defined" }, { "a|b", "cannot contain" } };
		for (String[] cs : cases) {
			TestSupport.command(kd, "add");
			Intent started = next(kd);
			EditKeys ek = editKeys(started, cs[0], R.id.selecturl, urlPick("other.example.org"), R.id.resume);
			// A refused name keeps EditKeys open, so nothing is returned to KeyDirector.
			assertFalse(cs[0], ek.isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(cs[1]));
		}
		// The refusals left the stored launcher unchanged and stored nothing under the builtin's
		// name.
		assertEquals("http://news.example.org", ((UrlLauncher) stored("news")).getExpandedUrl());
		assertNull(stored("date"));
	}

	@Test
	public void edlaOpensEditKeysInEditModeAndItsCloseEndingWaitsForTheResult() {
		seed(new UrlLauncher("news", "news.example.org", "(no title)", "Continue"));
		// The command word is typed with a trailing dot here and is still handled as edla.
		TestSupport.command(kd, "edla. news");
		assertFalse(kd.isFinishing());
		Intent started = next(kd);
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		assertEquals("news", started.getStringExtra("KEYSTRING"));

		EditKeys ek = editKeys(started, null, R.id.selecturl, urlPick("paper.example.org"), R.id.exit);
		// In edit mode EditKeys fills the name from KEYSTRING and disables the field, so only the
		// target and kill type can change.
		assertEquals("news", ((EditText) ek.findViewById(R.id.etid)).getText().toString());
		assertFalse(ek.findViewById(R.id.etid).isEnabled());
		UrlLauncher ul = (UrlLauncher) stored("news");
		assertEquals("http://paper.example.org", ul.getExpandedUrl());
		assertEquals("Exit", ul.getKillType());
		assertEquals("Edit launcher 'news'", TestSupport.row(kd, "edla").get("EXPANDED"));
		// KeyDirector was still running right after the command and finishes only once the edit
		// with the Exit kill type comes back.
		assertTrue(kd.isFinishing());
	}

	@Test
	public void rnlaRenamesAndRefusesABuiltinOrTakenName() {
		seed(new UrlLauncher("news", "news.example.org", "(no title)", "Continue"));
		seed(new UrlLauncher("web", "example.org", "(no title)", "Continue"));
		for (String refused : new String[] { "date", "web" }) {
			// Each refused name is tried from a new dialog, and "news" stays in place each time.
			TestSupport.command(kd, "rnla news");
			press(dialog(), AlertDialog.BUTTON_POSITIVE, refused);
			assertNotNull(stored("news"));
		}
		TestSupport.command(kd, "rnla news");
		assertEquals("Rename Launcher \"news\"", shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE, "paper");
		assertNull(stored("news"));
		assertEquals("http://news.example.org", ((UrlLauncher) stored("paper")).getExpandedUrl());
		assertEquals("Rename launcher 'news' to 'paper'", TestSupport.row(kd, "rnla").get("EXPANDED"));

		// the store keeps both launchers when asked to move one onto a taken name
		LauncherDB ldb = new LauncherDB(ctx);
		// update returns false and changes neither launcher.
		assertFalse(ldb.update("paper", new UrlLauncher("web", "other.example.org", "(no title)", "Continue")));
		ldb.cleanup("test");
		assertEquals("http://news.example.org", ((UrlLauncher) stored("paper")).getExpandedUrl());
		assertEquals("http://example.org", ((UrlLauncher) stored("web")).getExpandedUrl());
	}

	@Test
	public void delaAsksThenDeletesAndCancelKeeps() {
		seed(new UrlLauncher("news", "news.example.org", "(no title)", "Continue"));
		TestSupport.command(kd, "dela news");
		assertEquals("Delete Launcher \"news\"?", shadowOf(dialog()).getTitle().toString());
		// Cancel leaves the launcher in place; only the positive button deletes it.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE, null);
		assertNotNull(stored("news"));

		TestSupport.command(kd, "dela news");
		press(dialog(), AlertDialog.BUTTON_POSITIVE, null);
		assertNull(stored("news"));
		assertEquals("Delete launcher 'news'", TestSupport.row(kd, "dela").get("EXPANDED"));

		TestSupport.command(kd, "dela news");
		// A third dela finds no launcher and reports it with a toast instead of a dialog.
		assertEquals("Launcher \"news\" not found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void edlaRnlaAndDelaWithoutANameAskForIt() {
		seed(new UrlLauncher("news", "news.example.org", "(no title)", "Continue"));
		// Without a name, the first dialog asks for one and then opens the same dialog that rnla
		// news shows.
		TestSupport.command(kd, "rnla");
		assertEquals("Rename launcher", shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE, "news");
		assertEquals("Rename Launcher \"news\"", shadowOf(dialog()).getTitle().toString());
		dialog().cancel();

		TestSupport.command(kd, "edla");
		press(dialog(), AlertDialog.BUTTON_POSITIVE, "news");
		Intent started = next(kd);
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		assertEquals("news", started.getStringExtra("KEYSTRING"));

		TestSupport.command(kd, "dela");
		assertEquals("Delete launcher", shadowOf(dialog()).getTitle().toString());
		// dela without a name needs two presses: one for the name prompt, one for the
		// confirmation.
		press(dialog(), AlertDialog.BUTTON_POSITIVE, "news");
		press(dialog(), AlertDialog.BUTTON_POSITIVE, null);
		assertNull(stored("news"));
	}

	@Test
	public void removedContactOpensTheStaleDialogWhoseEditRepicksTheContact() {
		long ann = contacts.addPerson("Ann Lee");
		seed(new ContactLauncher("ann", "Ann Lee", "Continue"));
		// The person the launcher pointed to is removed and a different one added, so the stored
		// launcher no longer matches anyone.
		contacts.removePerson(ann);
		long bob = contacts.addPerson("Bob Roe");

		TestSupport.command(kd, "ann");
		assertEquals("Contact launcher is stale", shadowOf(dialog()).getTitle().toString());
		// Item 0 of the stale dialog opens EditKeys in edit mode with the contact name cleared, so
		// a new contact must be picked.
		shadowOf(dialog()).clickOnItem(0);
		TestSupport.idle();
		Intent started = next(kd);
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		assertEquals("", started.getStringExtra("CONTNAME"));
		editKeys(started, null, R.id.contactselect, extras("CONTNAME", "Bob Roe", "CONTTYPE", "", "CONTDATA", ""), R.id.resume);

		TestSupport.command(kd, "ann");
		// The launcher kept its name and now views the newly picked person.
		assertEquals(Uri.parse("content://contacts/people/" + bob), next(kd).getData());
	}

	@Test
	public void removedNumberOpensTheStalePhoneDialogWhoseDeleteRemovesTheLauncher() {
		long ann = contacts.addPerson("Ann Lee");
		contacts.addPhone(ann, 2, "5551234567");
		seed(new PhoneContact("call", "Ann Lee", "5551234567", "MOBILE:", "Continue"));
		contacts.removePerson(ann);
		// The person is added again under the same name but with a different number, so the stored
		// number no longer matches.
		contacts.addPhone(contacts.addPerson("Ann Lee"), 2, "5559876543");

		TestSupport.command(kd, "call");
		// A stale launcher starts nothing; it only shows the dialog.
		assertNull(next(kd));
		assertEquals("Phone launcher is stale", shadowOf(dialog()).getTitle().toString());
		// Item 1 deletes the launcher and confirms it with a toast.
		shadowOf(dialog()).clickOnItem(1);
		TestSupport.idle();
		assertNull(stored("call"));
		assertEquals("Launcher 'call' has been deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uninstalledAppOpensTheStaleAppDialogWhoseEditRepicksTheApp() {
		// A second app is installed so something is left to pick once Notes is removed.
		installApp("com.example.mail", "com.example.mail.Inbox", "Mail");
		seed(new AppLauncher("nt", "Notes", PKG, CLS, "Continue"));
		shadowOf(ctx.getPackageManager()).removePackage(PKG);

		TestSupport.command(kd, "nt");
		assertEquals("Application launcher is stale", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(0);
		TestSupport.idle();
		Intent started = next(kd);
		// The stale app dialog's edit item clears APPPKG, so EditKeys needs a new app pick.
		assertEquals("", started.getStringExtra("APPPKG"));
		editKeys(started, null, R.id.selectapp, extras("APPNAME", "Mail", "APPPKG", "com.example.mail", "APPCLASS", "com.example.mail.Inbox"), R.id.resume);

		TestSupport.command(kd, "nt");
		assertEquals("com.example.mail.Inbox", next(kd).getComponent().getClassName());
	}
}
