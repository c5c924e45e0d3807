/*
 * Robolectric tests cover the prospect list and its add/edit screen, the open-meetings search and
 * its adapter, and the UTC helper. The prospect tests log in through AppDriver, switch
 * MainTabActivity to the prospects tab and open AddEditProspectActivity from the list. Each
 * editor's result code is then handed back to the list by hand with callOnActivityResult. Saved
 * prospects are read back from the "Prospects" shared preferences, where each field's key starts
 * with the prospect's numeric id and a "Count" entry sits beside them. Requests to email a contact
 * are observed through the contacts list of MobileService.start().
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import webservice.MobileService;

import static com.dorvifen.webspace.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProspectTest {

	/**
	 * Mode 0 is MODE_PRIVATE. Prospects are kept here under keys that start with their id, such as
	 * "0FirstName".
	 */
	private static SharedPreferences prospects() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Prospects", 0);
	}

	/**
	 * Builds a row view for each adapter position and joins the prospectName texts, each followed
	 * by ';'. An empty list gives "" and a single prospect gives "Ann Lee;".
	 */
	private static String names(ProspectActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.prospectList);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.prospectName)).getText()).append(';');
		return names.toString();
	}

	/** Runs the editor that the prospect list asked for and hands its result back. */
	private static AddEditProspectActivity editor(ProspectActivity list, int index) {
		// A non-negative index opens that row for editing, and a negative one uses the add button
		// instead.
		if (index >= 0)
			((ListView) list.findViewById(R.id.prospectList)).performItemClick(null, index, 0);
		else
			click(list, R.id.addProspectButton);
		return started(AddEditProspectActivity.class);
	}

	/**
	 * The editor must already be finishing. Its result code is then passed to the list's
	 * onActivityResult with request code 0 and no data, and the list's rows are checked after
	 * that.
	 */
	private static void finish(ProspectActivity list, AddEditProspectActivity editor) {
		assertTrue(editor.isFinishing());
		shadowOf(list).callOnActivityResult(0, shadowOf(editor).getResultCode(), null);
	}

	@Test
	public void prospectsAreAddedWithChecksEmailedEditedAndDeleted() throws Exception {
		MainTabActivity tabs = login();
		tabs.getTabHost().setCurrentTabByTag("prospects");
		ProspectActivity list = child(tabs, "prospects");
		// While online, the open-meetings search button starts out enabled. The end of the test
		// checks that it is disabled after going offline.
		assertTrue(list.findViewById(R.id.openMeetingsSearchButton).isEnabled());

		final AddEditProspectActivity add = editor(list, -1);
		// A new prospect has nothing to delete, so the delete button is hidden.
		assertFalse(shown(add.findViewById(R.id.deleteButton)));
		click(add, R.id.saveButton);
		// The first name is checked before the email, so a form with every field empty fails on
		// the name.
		assertEquals("Please enter a first name for your prospect.", ShadowToast.getTextOfLatestToast());
		type(add, R.id.firstNameEditText, "Ann");
		type(add, R.id.lastNameEditText, "Lee");
		// A domain with no top-level part is rejected, while the plus sign and subdomains in the
		// next address are accepted.
		type(add, R.id.emailEditText, "ann@example");
		click(add, R.id.saveButton);
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		type(add, R.id.emailEditText, "ann.lee+work@mail.example.com");
		// The contact count before saving gives the index, sent, where this save's request must
		// appear.
		final int sent = MobileService.start().contacts.size();
		click(add, R.id.saveButton);
		// Saving a new prospect that has an email sends it to the service. The wait ends once the
		// request has been recorded and the progress dialog has closed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MobileService.start().contacts.size() > sent && !add.progressDialog.isShowing();
			}
		});
		assertEquals("ann.lee+work@mail.example.com", MobileService.start().contacts.get(sent).getString("Email"));
		assertEquals("Contact information for Ann was sent.", ShadowToast.getTextOfLatestToast());
		finish(list, add);
		assertEquals("Ann Lee;", names(list));

		AddEditProspectActivity edit = editor(list, 0);
		assertEquals("Ann", ((TextView) edit.findViewById(R.id.firstNameEditText)).getText().toString());
		type(edit, R.id.firstNameEditText, "Anne");
		click(edit, R.id.saveButton);
		finish(list, edit);
		assertEquals("Anne Lee;", names(list));
		// Editing keeps the prospect's id, so Count stays 1, and no second email is sent, so the
		// total stays at sent + 1.
		assertEquals(1, prospects().getInt("Count", 0));
		assertEquals(sent + 1, MobileService.start().contacts.size());

		AddEditProspectActivity remove = editor(list, 0);
		click(remove, R.id.deleteButton);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper completes the work posted by the dialog's positive button before
		// the editor is checked for finishing.
		ShadowLooper.idleMainLooper();
		finish(list, remove);
		assertEquals("", names(list));

		// A new prospect never takes a deleted one's id.
		AddEditProspectActivity next = editor(list, -1);
		type(next, R.id.firstNameEditText, "Bo");
		click(next, R.id.saveButton);
		finish(list, next);
		// Ann had id 0. Deleting her did not lower Count, so Bo receives id 1 and slot 0 stays
		// empty.
		assertEquals("Bo", prospects().getString("1FirstName", null));
		assertFalse(prospects().contains("0FirstName"));

		// The menu items open the same activities as the matching buttons.
		shadowOf(list).clickMenuItem(R.id.add_prospect);
		started(AddEditProspectActivity.class);
		shadowOf(list).clickMenuItem(R.id.openMeetingsSearch);
		started(OpenMeetingsSearchActivity.class);
		online(false);
		// Leaving the prospects tab and coming back makes it check the network state again, which
		// now disables the search button.
		tabs.getTabHost().setCurrentTabByTag("calendar");
		tabs.getTabHost().setCurrentTabByTag("prospects");
		assertFalse(list.findViewById(R.id.openMeetingsSearchButton).isEnabled());
	}

	@Test
	public void listSkipsDeletedSlotsAndANextActionOnThe31stTakesAShorterMonth() throws Exception {
		// Month 2 is March in Calendar, so this is March 31, 2031, at the current time of day.
		Calendar march31 = Calendar.getInstance();
		march31.set(2031, 2, 31);
		// Count 3 with only slots 0 and 2 filled leaves slot 1 as a deleted prospect, which the
		// list must skip.
		prospects().edit().putInt("Count", 3).putString("0FirstName", "Al").putString("0LastName", "One")
				.putString("2FirstName", "Cy").putString("2LastName", "Three").putLong("2NextAction", march31.getTimeInMillis()).commit();
		ProspectActivity list = Robolectric.buildActivity(ProspectActivity.class).setup().get();
		assertEquals("Al One;Cy Three;", names(list));
		// Row 1 is the second prospect shown, Cy, whose stored id is 2. The intent carries the id,
		// not the row position.
		AddEditProspectActivity editor = editor(list, 1);
		assertEquals(2, editor.getIntent().getIntExtra("ID", -1));
		// Month 1 is February, which has 28 days in 2031. If the day stayed at 31 while only the
		// month changed, the date would roll over to March 3, so the expected text shows the day
		// is set along with the month.
		pickDate(editor, R.id.nextActionEditText, 2031, 1, 10);
		assertEquals("02/10/2031", ((TextView) editor.findViewById(R.id.nextActionEditText)).getText().toString());
	}

	@Test
	public void openMeetingsOfAStateAreListedInTimeOrderAndOpenTheirEvent() throws Exception {
		// The calendar tab is current right after login. The test waits until its app has loaded
		// states before it builds the search screen.
		final CalendarActivity calendar = (CalendarActivity) login().getCurrentActivity();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !calendar.app.states.isEmpty();
			}
		});
		final OpenMeetingsSearchActivity search = Robolectric.buildActivity(OpenMeetingsSearchActivity.class).setup().get();
		Spinner states = (Spinner) search.findViewById(R.id.stateDropdown);
		// Position 0 is the "No selection" entry, so the 8 entries are that entry plus seven
		// states, starting with AL.
		assertEquals("No selection", states.getAdapter().getItem(0));
		assertEquals("AL", states.getAdapter().getItem(1));
		assertEquals(8, states.getAdapter().getCount());

		final ListView meetings = (ListView) search.findViewById(R.id.meetingsList);
		states.setSelection(4);
		// Running the main looper lets the selection handler run and start the search.
		ShadowLooper.idleMainLooper();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return meetings.getAdapter().getCount() == 3 && !search.progressDialog.isShowing();
			}
		});
		// The expected rows are in start-time order, not alphabetical order.
		String[] cities = { "Macon", "Atlanta", "Savannah" };
		for (int i = 0; i < 3; i++) {
			View row = meetings.getAdapter().getView(i, null, meetings);
			assertEquals(cities[i], ((TextView) row.findViewById(R.id.eventCity)).getText().toString());
			// Times show the hour and zero minutes with AM or PM, such as "4:00PM".
			assertTrue(((TextView) row.findViewById(R.id.eventDate)).getText().toString().matches("\\d{1,2}:00[AP]M"));
			// Every row shows a header, and the adapter shows a header only over a day's first
			// meeting, so these three meetings fall on three different days.
			assertTrue(shown(row.findViewById(R.id.headerView)));
		}
		// Clicking row 1 must start ViewEventActivity with that meeting's id in the "ID" extra.
		meetings.performItemClick(null, 1, 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ViewEventActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(((ListedOpenMeeting) meetings.getAdapter().getItem(1)).id, view.getIntExtra("ID", 0));

		// A state's past meetings are not listed.
		states.setSelection(7);
		ShadowLooper.idleMainLooper();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return meetings.getAdapter().getCount() == 1 && !search.progressDialog.isShowing();
			}
		});
		assertEquals("Dallas", ((ListedOpenMeeting) meetings.getAdapter().getItem(0)).city);

		// A refused reply leaves the list empty, and the list knows it.
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo", 0).edit().putString("Token", "expired").commit();
		states.setSelection(4);
		ShadowLooper.idleMainLooper();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Your session has expired. Please log in again.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The count is taken from the ListView itself, so the view, and not only its data, must
		// have no rows.
		assertEquals(0, meetings.getCount());
	}

	/**
	 * Only startTime and city are set, which is all the header and row text in this test need.
	 */
	private static ListedOpenMeeting meeting(Calendar start) {
		ListedOpenMeeting meeting = new ListedOpenMeeting();
		meeting.startTime = start.getTime();
		meeting.city = "City";
		return meeting;
	}

	@Test
	public void openMeetingHeadersSayTodayTomorrowOrTheDateOverEachDaysFirstMeeting() {
		Activity activity = Robolectric.buildActivity(ProspectActivity.class).setup().get();
		ArrayList<ListedOpenMeeting> list = new ArrayList<ListedOpenMeeting>();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		// getTime() makes a new Date on each call, so later changes to day do not affect meetings
		// already in the list.
		list.add(meeting(day));
		list.add(meeting(day));
		day.add(Calendar.DATE, 1);
		list.add(meeting(day));
		// Month 5 is June, so this is June 3, 2031, a Tuesday, shown as "Tue, Jun 03".
		day.set(2031, 5, 3);
		list.add(meeting(day));
		OpenMeetingAdapter adapter = new OpenMeetingAdapter(activity, 0, list);
		adapter.notifyDataSetChanged();
		// null marks a row whose header is hidden: the second meeting of today shares its day with
		// the first.
		String[] headers = { "Today", null, "Tomorrow", "Tue, Jun 03" };
		for (int i = 0; i < 4; i++) {
			TextView header = (TextView) adapter.getView(i, null, null).findViewById(R.id.headerView);
			assertEquals(headers[i], shown(header) ? header.getText().toString() : null);
		}
	}

	@Test
	public void utcHelperShiftsByTheZonesCurrentOffset() {
		// The default zone applies to the whole process, so it is restored in finally even when an
		// assertion fails.
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
			// GMT+03:00 has no daylight saving, so its offset is always 10800000 ms. Local 7200000
			// ms (2 h) becomes UTC -1 h, and the reverse conversion gives 5 h.
			assertEquals(7200000L - 10800000L, UTCHelper.convertLocalTimestampToUtc(7200000L));
			assertEquals(7200000L + 10800000L, UTCHelper.convertUtcToLocalTimestamp(7200000L));
		}
		finally {
			TimeZone.setDefault(saved);
		}
	}
}
