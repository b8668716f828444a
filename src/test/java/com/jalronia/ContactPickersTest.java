/*
 * Tests the three contact pickers the way a user reaches them. A button on EditKeys or Export
 * starts a picker, and the test builds it from the started intent. It then taps rows, long-press
 * menu items, options menu items or letter keys, and hands the result back. Finally it checks the
 * caller's toggle button, address field or submitted bundle. contacts() fills the legacy contacts
 * shadow: the first person has a mobile number and a work email, and the other two have neither.
 * Groups sort by name, so groups 0, 1 and 2 are those three people in order. The started field
 * links open() to handBack(), so handBack must follow the open of the picker it returns from.
 */
package com.jalronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact pickers (ContactInfo, SMSContactInfo, EmailContactInfo), each started by its own screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickersTest {
	/**
	 * MOBILE and WORK share the code 2: it labels phones "MOBILE" and emails "WORK", as the
	 * assertions show.
	 */
	private static final int MOBILE = 2, HOME = 1, WORK = 2;
	private LegacyContactsProvider p;
	private long ann, bob, zoe;
	/**
	 * Holds the intent the latest picker was built from, so handBack can pass it back as the
	 * original request.
	 */
	private Intent started;

	@Before
	public void contacts() {
		// A fresh provider is registered for every test, so contacts added in one test never reach
		// another.
		p = LegacyContactsProvider.register();
		ann = p.addPerson("Ann Lee");
		p.addPhone(ann, MOBILE, "5551234");
		p.addEmail(ann, WORK, "ann@work.example");
		bob = p.addPerson("Bob Ray");
		zoe = p.addPerson("Zoe Kim");
	}

	// ---- driving the screens as a user does ----

	/** Clicks the caller's select button and starts the picker it asked for. */
	private <T extends Activity> ActivityController<T> open(Activity caller, int button, Class<T> picker) {
		caller.findViewById(button).performClick();
		started = shadowOf(caller).getNextStartedActivity();
		assertEquals(picker.getName(), started.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(picker, started).setup();
		// idle() lets the picker finish its load before the test looks at its list.
		TestSupport.idle();
		return c;
	}

	private static ActivityController<EditKeys> editKeys() {
		return Robolectric.buildActivity(EditKeys.class).setup();
	}

	/** The list row at a packed position, its group expanded first for a child row. */
	private static View row(ExpandableListActivity a, long packed) {
		ExpandableListView elv = a.getExpandableListView();
		// A child row has no flat position until its group is expanded. getChildAt is offset by
		// the first visible position, so only rows on screen are found.
		if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			elv.expandGroup(ExpandableListView.getPackedPositionGroup(packed));
			TestSupport.idle();
		}
		int flat = elv.getFlatListPosition(packed);
		return elv.getChildAt(flat - elv.getFirstVisiblePosition());
	}

	private static void tap(ExpandableListActivity a, long packed) {
		ExpandableListView elv = a.getExpandableListView();
		View v = row(a, packed);
		int flat = elv.getFlatListPosition(packed);
		// The click carries the flat position, which the list's listener turns back into a group
		// and child.
		elv.performItemClick(v, flat, elv.getItemIdAtPosition(flat));
		TestSupport.idle();
	}

	private static long child(int g, int c) {
		return ExpandableListView.getPackedPositionForChild(g, c);
	}

	private static long group(int g) {
		return ExpandableListView.getPackedPositionForGroup(g);
	}

	/** Long-presses a row and picks the context menu item with this title. */
	private static void contextItem(ExpandableListActivity a, long packed, String title) {
		// The context menu appears as an AlertDialog whose list holds the item titles. An item is
		// found by title, and a missing title fails the test.
		assertTrue(a.getExpandableListView().showContextMenuForChild(row(a, packed)));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter items = menu.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItem(i).toString())) {
				menu.performItemClick(items.getView(i, null, menu), i, items.getItemId(i));
				TestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	/** Picks the options menu item with this title. */
	private static void optionsItem(Activity a, String title) {
		// The PopupMenu only supplies an empty Menu. Create and prepare fill it as the options
		// panel would, and onMenuItemSelected with FEATURE_OPTIONS_PANEL delivers the pick through
		// the normal path.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			if (title.equals(m.getItem(i).getTitle().toString())) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(i));
				TestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Hands the picker's result back to its caller in the old platform's order. */
	private void handBack(ActivityController<? extends Activity> caller, Activity picker) {
		assertTrue(picker.isFinishing());
		TestSupport.returnResult(caller, started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** EditKeys' result once the user names the launcher and presses OK. */
	private static Bundle submit(EditKeys ek, String name) {
		((EditText) ek.findViewById(R.id.etid)).setText(name);
		// Pressing OK makes EditKeys finish. Its extras are the bundle a launcher would be built
		// from.
		ek.findViewById(R.id.submit).performClick();
		TestSupport.idle();
		assertTrue(ek.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ek).getResultCode());
		return shadowOf(ek).getResultIntent().getExtras();
	}

	private static int selectedGroup(ExpandableListActivity a) {
		// The selected position is packed, so its group is taken out of it.
		return ExpandableListView.getPackedPositionGroup(a.getExpandableListView().getSelectedPosition());
	}

	// ---- the jobs ----

	@Test
	public void contactInfoNumberTapMakesAPhoneSelectionInEditKeys() {
		ActivityController<EditKeys> ek = editKeys();
		ContactInfo ci = open(ek.get(), R.id.contactselect, ContactInfo.class).get();
		// Child 0 of group 0 is the first contact's phone number.
		tap(ci, child(0, 0));
		handBack(ek, ci);

		ToggleButton contog = ek.get().findViewById(R.id.contactselect);
		assertTrue(contog.isChecked());
		assertEquals("Ann Lee, MOBILE: 5551234", contog.getText().toString());
		Bundle b = submit(ek.get(), "annph");
		// EKCODE 3 marks a contact launcher; the SMS picker's launcher below gives 10. The type
		// keeps a trailing colon.
		assertEquals(3, b.getInt("EKCODE"));
		assertEquals("annph", b.getString("KEYS"));
		assertEquals("Ann Lee", b.getString("CONTNAME"));
		assertEquals("MOBILE:", b.getString("CONTTYPE"));
		assertEquals("5551234", b.getString("CONTDATA"));
	}

	@Test
	public void contactInfoSelectItemMakesANameOnlyContactSelection() {
		ActivityController<EditKeys> ek = editKeys();
		ContactInfo ci = open(ek.get(), R.id.contactselect, ContactInfo.class).get();
		// The second contact has no data, so selecting the name alone leaves CONTDATA empty.
		contextItem(ci, group(1), "Select contact");
		handBack(ek, ci);

		assertTrue(((ToggleButton) ek.get().findViewById(R.id.contactselect)).isChecked());
		Bundle b = submit(ek.get(), "bobc");
		assertEquals(3, b.getInt("EKCODE"));
		assertEquals("Bob Ray", b.getString("CONTNAME"));
		assertEquals("", b.getString("CONTDATA"));
	}

	@Test
	public void contactInfoWithNoContactsToastsAndCancels() {
		// All three people are removed, so the picker has nothing to list.
		p.removePerson(ann);
		p.removePerson(bob);
		p.removePerson(zoe);
		ActivityController<EditKeys> ek = editKeys();
		ContactInfo ci = open(ek.get(), R.id.contactselect, ContactInfo.class).get();
		// An empty list toasts and cancels. Handing that back leaves the caller's toggle
		// unchecked.
		assertEquals("ERROR: No Contacts To Select...", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ci).getResultCode());
		handBack(ek, ci);
		assertFalse(((ToggleButton) ek.get().findViewById(R.id.contactselect)).isChecked());
	}

	@Test
	public void aFailedContactQueryIsReportedAndThePickerStaysOpen() {
		ShadowContentResolver.registerProviderInternal("contacts", null); // the query gives no cursor
		ActivityController<EditKeys> ek = editKeys();
		ExpandableListActivity[] pickers = { open(ek.get(), R.id.contactselect, ContactInfo.class).get(),
				open(ek.get(), R.id.smsselect, SMSContactInfo.class).get() };
		for (ExpandableListActivity a : pickers) {
			// Both pickers start EmailStackTrace and do not finish.
			assertEquals(EmailStackTrace.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void smsContactInfoNumberTapMakesAnSmsSelectionInEditKeys() {
		ActivityController<EditKeys> ek = editKeys();
		SMSContactInfo si = open(ek.get(), R.id.smsselect, SMSContactInfo.class).get();
		assertEquals(1, si.getExpandableListAdapter().getChildrenCount(0)); // numbers only
		tap(si, child(0, 0));
		handBack(ek, si);

		ToggleButton smstog = ek.get().findViewById(R.id.smsselect);
		assertTrue(smstog.isChecked());
		assertEquals("Ann Lee, MOBILE: 5551234", smstog.getText().toString());
		Bundle b = submit(ek.get(), "annsms");
		assertEquals(10, b.getInt("EKCODE"));
		assertEquals("5551234", b.getString("CONTDATA"));
	}

	@Test
	public void emailContactInfoAddressTapFillsExportsAddress() {
		ActivityController<Export> ex = Robolectric.buildActivity(Export.class).setup();
		// The email picker is reached from Export, and its pick fills Export's address field.
		EmailContactInfo ei = open(ex.get(), R.id.selectemail, EmailContactInfo.class).get();
		assertEquals(1, ei.getExpandableListAdapter().getChildrenCount(0)); // addresses only
		tap(ei, child(0, 0));
		handBack(ex, ei);
		assertEquals("ann@work.example", ((EditText) ex.get().findViewById(R.id.etid)).getText().toString());
	}

	/** The three pickers, each opened from the screen that starts it. */
	private ExpandableListActivity[] allPickers() {
		ActivityController<EditKeys> ek = editKeys();
		return new ExpandableListActivity[] {
				open(ek.get(), R.id.contactselect, ContactInfo.class).get(),
				open(ek.get(), R.id.smsselect, SMSContactInfo.class).get(),
				open(Robolectric.buildActivity(Export.class).setup().get(), R.id.selectemail, EmailContactInfo.class).get() };
	}

	@Test
	public void searchAndLetterJumpInEachPicker() {
		for (ExpandableListActivity a : allPickers()) {
			String who = a.getClass().getSimpleName();
			optionsItem(a, "SEARCH");
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.search_contactlist)).setText("bO");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.idle();
			assertEquals(who, "Bob Ray", ShadowToast.getTextOfLatestToast());
			assertEquals(who, 1, selectedGroup(a));

			a.getExpandableListView().requestFocus();
			// A letter key jumps to the first name starting with that letter and toasts the
			// letter.
			assertTrue(who, a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
			TestSupport.idle();
			assertEquals(who, "Z", ShadowToast.getTextOfLatestToast());
			assertEquals(who, 2, selectedGroup(a));

			optionsItem(a, "SEARCH");
			((EditText) d.findViewById(R.id.search_contactlist)).setText("Q");
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.idle();
			assertEquals(who, "No Match...", ShadowToast.getTextOfLatestToast());
			assertFalse(who, a.isFinishing());
		}
	}

	@Test
	public void addAndEditContactIntentsInEachPicker() {
		for (ExpandableListActivity a : allPickers()) {
			String who = a.getClass().getSimpleName();
			// The options item and the group context item both start an INSERT.
			optionsItem(a, "Add contact");
			Intent add = shadowOf(a).getNextStartedActivity();
			assertEquals(who, Intent.ACTION_INSERT, add.getAction());
			assertEquals(who, "content://contacts/people/", add.getDataString());

			contextItem(a, group(1), "Add contact");
			assertEquals(who, Intent.ACTION_INSERT, shadowOf(a).getNextStartedActivity().getAction());

			// Edit on a child row opens that person, with the person's id appended to the people
			// URI.
			contextItem(a, child(0, 0), "Edit contact");
			Intent edit = shadowOf(a).getNextStartedActivity();
			assertEquals(who, Intent.ACTION_EDIT, edit.getAction());
			assertEquals(who, "content://contacts/people/" + ann, edit.getDataString());
			assertFalse(who, a.isFinishing());
		}
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void contactAddedInTheContactsAppShowsOnReturn() {
		ActivityController<EditKeys> ek = editKeys();
		ActivityController<ContactInfo> c = open(ek.get(), R.id.contactselect, ContactInfo.class);
		optionsItem(c.get(), "Add contact");
		// Stopping the picker stands in for leaving it for the contacts app. The contact is added
		// while the picker is stopped.
		c.pause().stop();
		p.addPhone(p.addPerson("Cal Fox"), HOME, "5550000");
		c.restart().start().resume();
		TestSupport.idle();
		// After resuming, the list is read again. The new contact sorts third (group 2), before
		// the last contact.
		tap(c.get(), child(2, 0));
		handBack(ek, c.get());
		assertEquals("Cal Fox, HOME: 5550000",
				((ToggleButton) ek.get().findViewById(R.id.contactselect)).getText().toString());
	}

	@Test
	public void nameWithSurroundingSpacesKeepsItsNumbersAndAddresses() {
		// The spaces make this name sort before every other, so it is group 0. The row shows it
		// trimmed.
		long cy = p.addPerson(" Cy Dale ");
		p.addPhone(cy, HOME, "5559876");
		p.addEmail(cy, HOME, "cy@home.example");
		ActivityController<EditKeys> ek = editKeys();
		ContactInfo ci = open(ek.get(), R.id.contactselect, ContactInfo.class).get();
		assertNull(shadowOf(ci).getNextStartedActivity()); // no stack-trace mail
		// The phone and the email both appear, phone first, so child 1 is the email.
		assertEquals(2, ci.getExpandableListAdapter().getChildrenCount(0));
		tap(ci, child(0, 1));
		handBack(ek, ci);
		assertEquals("Cy Dale, HOME: cy@home.example",
				((ToggleButton) ek.get().findViewById(R.id.contactselect)).getText().toString());
	}

	@Test
	public void contactInfoGroupTaps() {
		ActivityController<EditKeys> ek = editKeys();
		ContactInfo ci = open(ek.get(), R.id.contactselect, ContactInfo.class).get();
		// a contact with numbers opens and closes without picking
		tap(ci, group(0));
		tap(ci, group(0));
		assertFalse(ci.isFinishing());
		// one without: the first tap explains, tapping it closed picks the name
		tap(ci, group(1));
		assertEquals("Contact 'Bob Ray' has no email or phone numbers. Long-Press to select this Contact",
				ShadowToast.getTextOfLatestToast());
		assertFalse(ci.isFinishing());
		tap(ci, group(1));
		assertEquals("Bob Ray", shadowOf(ci).getResultIntent().getStringExtra("CONTNAME"));
		assertEquals("", shadowOf(ci).getResultIntent().getStringExtra("CONTDATA"));
		handBack(ek, ci);
		assertTrue(((ToggleButton) ek.get().findViewById(R.id.contactselect)).isChecked());
	}

	@Test
	public void contactInfoLetterKeysPickNothing() {
		ContactInfo ci = open(editKeys().get(), R.id.contactselect, ContactInfo.class).get();
		ExpandableListView elv = ci.getExpandableListView();
		elv.requestFocus();
		// Z jumps to Zoe Kim (no numbers); A must move on to Ann Lee, not pick Zoe
		assertTrue(ci.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
		assertTrue(ci.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		TestSupport.idle();
		assertFalse(ci.isFinishing());
		assertEquals(0, selectedGroup(ci));
		// after a tap on Zoe, a letter still picks nothing; tapping her open and closed does
		tap(ci, group(2));
		elv.requestFocus();
		assertTrue(ci.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		TestSupport.idle();
		assertFalse(ci.isFinishing());
		tap(ci, group(2));
		tap(ci, group(2));
		assertEquals("Zoe Kim", shadowOf(ci).getResultIntent().getStringExtra("CONTNAME"));
	}

	@Test
	public void callersRefuseUnusablePicks() {
		// This name sorts first, so child(0, 0) below is its number. EditKeys refuses the pick and
		// leaves its toggle unchecked.
		p.addPhone(p.addPerson("Al|Bo"), HOME, "5551111");
		ActivityController<EditKeys> ek = editKeys();
		ContactInfo ci = open(ek.get(), R.id.contactselect, ContactInfo.class).get();
		tap(ci, child(0, 0));
		handBack(ek, ci);
		assertEquals("Data contains illegal separator '|', Launcher not allowed.", ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) ek.get().findViewById(R.id.contactselect)).isChecked());

		// An address without '@'. Export clears its field and toasts when handed such a pick.
		p.addEmail(bob, HOME, "bob.example");
		ActivityController<Export> ex = Robolectric.buildActivity(Export.class).setup();
		EditText address = ex.get().findViewById(R.id.etid);
		address.setText("old@mail.example");
		EmailContactInfo ei = open(ex.get(), R.id.selectemail, EmailContactInfo.class).get();
		tap(ei, child(2, 0)); // Bob, after "Al|Bo" and Ann
		handBack(ex, ei);
		assertEquals("ERROR: Email Address is blank or does not contain '@', Please Re-Try", ShadowToast.getTextOfLatestToast());
		assertEquals("", address.getText().toString());
	}

	@Test
	public void contactInfoSelectItemOnANumberPicksTheNumber() {
		ContactInfo ci = open(editKeys().get(), R.id.contactselect, ContactInfo.class).get();
		// Select on a child row picks that row's data: here the first contact's email, typed
		// "WORK:".
		contextItem(ci, child(0, 1), "Select contact");
		assertTrue(ci.isFinishing());
		assertEquals("ann@work.example", shadowOf(ci).getResultIntent().getStringExtra("CONTDATA"));
		assertEquals("WORK:", shadowOf(ci).getResultIntent().getStringExtra("CONTTYPE"));
	}
}
