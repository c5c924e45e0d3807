/*
 * Robolectric tests that drive the calendar screens end to end. Each test seeds events with
 * addEvent, opens CalendarActivity on a date and waits until its reply has arrived. It then checks
 * the month grid, the day's event list, the viewer and the editor by reading their views and
 * fields directly. Months are zero-based everywhere here, in local() and in the "date" extra
 * alike, so "2030-11-10" is 10 December 2030. Grid checks go through adapter.days, whose cells are
 * day numbers as strings with "" for padding, and list checks build rows straight from the list
 * adapter, so no layout pass is needed.
 */
package com.dorvifen.webspace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.dorvifen.webspace.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/**
	 * Builds a wall-clock time on the hour in the default time zone. clear() first zeroes every
	 * field, so minutes, seconds and milliseconds are exact and event times compare and print
	 * cleanly; local(2030, 11, 10, 15) is 3:00 PM on 10 December 2030.
	 */
	private static Calendar local(int year, int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, 0);
		return calendar;
	}

	/** Opens the calendar on a day (month zero-based) and waits for that month's events. */
	private static CalendarActivity openCalendar(String date) throws Exception {
		// The token goes in before setup(), because setup() runs the activity's creation at once
		// and with it the first month load.
		storeToken();
		return waitForReply(Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtra("date", date)).setup().get());
	}

	/**
	 * Ready means both that the progress dialog has closed and that the app's timezone list is
	 * filled, which also covers the list options loaded alongside it. The same activity is
	 * returned so a call can wrap its construction.
	 */
	private static <T extends BWWAsyncActivity> T waitForReply(final T activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !activity.progressDialog.isShowing() && !activity.app.timezones.isEmpty();
			}
		});
		return activity;
	}

	/**
	 * Only x varies between the fling events: y is fixed at 100 and both timestamps are now, so
	 * the distance the gesture sees is purely horizontal.
	 */
	private static MotionEvent at(float x) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 100, 0);
	}

	/**
	 * Asks the adapter for a fresh row at the position, with no recycled view, and reads the text
	 * of one of its children, e.g. R.id.eventTime of row 0.
	 */
	private static String row(CalendarActivity calendar, int position, int id) {
		ListView list = (ListView) calendar.findViewById(R.id.eventList);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Scans the cells for the first whose label equals the day; padding cells are "", so "1" can
	 * never match a blank. A day not in the shown month ends the scan and fails with the day as
	 * the message.
	 */
	private static boolean dot(CalendarActivity calendar, String day) {
		GridView grid = (GridView) calendar.findViewById(R.id.gridview);
		for (int i = 0; i < calendar.adapter.days.length; i++)
			if (calendar.adapter.days[i].equals(day))
				return shown(grid.getAdapter().getView(i, null, grid).findViewById(R.id.dotView));
		throw new AssertionError(day);
	}

	private static void clickDay(CalendarActivity calendar, String day) {
		GridView grid = (GridView) calendar.findViewById(R.id.gridview);
		// A cell's index in days is also its grid position, padding included, so in January 2031
		// the "1" is at position 3.
		int position = java.util.Arrays.asList(calendar.adapter.days).indexOf(day);
		// Clicks with a freshly built cell view and id 0, which fires the grid's item click
		// listener as a tap would.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
	}

	@Test
	public void goodLoginOpensMainTabsOnTheCalendarWhichLoadsListOptions() throws Exception {
		MainTabActivity tabs = login();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("calendar", tabs.getTabHost().getCurrentTabTag());
		final CalendarActivity calendar = (CalendarActivity) tabs.getCurrentActivity();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !calendar.app.timezones.isEmpty();
			}
		});
		// states is indexed like countries: list 0 holds the United States, starting with AL, and
		// list 1 holds the next country's codes, starting with AB.
		assertEquals("United States", calendar.app.countries.get(0));
		assertEquals("AL", calendar.app.states.get(0).get(0).code);
		assertEquals("AB", calendar.app.states.get(1).get(0).code);
		assertEquals(27, calendar.app.timezones.size());
		// Scans every broadcast the app has sent for DOWNLOAD_FAVORITE; the OR keeps the result
		// true once any one matched, whatever its place in the list.
		boolean resumed = false;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			resumed |= BackgroundDownloadReceiver.DOWNLOAD_FAVORITE.equals(sent.getAction());
		assertTrue(resumed);
		tabs.getTabHost().setCurrentTabByTag("prospects");
		assertTrue(tabs.getCurrentActivity() instanceof ProspectActivity);
	}

	@Test
	public void monthGridMarksEventDaysAndListsTheSelectedDaysEventsInTimeOrder() throws Exception {
		// The day's events are added out of time order (3 PM, 9 AM, then an all-day event from
		// midnight lasting 23 hours), so the list order asserted below comes from sorting.
		addEvent("Team call", local(2030, 11, 10, 15), 1, false);
		addEvent("Breakfast", local(2030, 11, 10, 9), 1, false);
		addEvent("Planning day", local(2030, 11, 10, 0), 23, true);
		addEvent("Review", local(2030, 11, 20, 11), 1, false);
		CalendarActivity calendar = openCalendar("2030-11-10");

		assertEquals("December 2030", calendar.title.getText().toString());
		// December 2030 starts on a Sunday, so its 31 day cells need no leading blanks and four
		// trailing ones fill the fifth week: 31 + 4 = 35.
		assertEquals(35, calendar.adapter.days.length);
		assertTrue(dot(calendar, "10"));
		assertTrue(dot(calendar, "20"));
		assertFalse(dot(calendar, "11"));
		assertEquals(3, calendar.events.size());
		// The all-day event sorts first, at midnight, and shows "All Day" instead of a time.
		assertEquals("Planning day", row(calendar, 0, R.id.eventTitle));
		assertEquals("All Day", row(calendar, 0, R.id.eventTime));
		assertEquals("9:00 AM", row(calendar, 1, R.id.eventTime));
		assertEquals("3:00 PM", row(calendar, 2, R.id.eventTime));

		clickDay(calendar, "20");
		assertEquals(1, calendar.events.size());
		assertEquals("Review", row(calendar, 0, R.id.eventTitle));

		// Refresh brings an event that was added elsewhere.
		addEvent("Late addition", local(2030, 11, 20, 18), 1, false);
		// Refresh requests the month again, and waitForReply blocks until that reply has been
		// handled.
		shadowOf(calendar).clickMenuItem(R.id.refresh);
		waitForReply(calendar);
		assertEquals(2, calendar.events.size());
		assertEquals("Late addition", row(calendar, 1, R.id.eventTitle));
	}

	@Test
	public void monthsChangeByButtonsAndSwipesWrappingTheYear() throws Exception {
		// Opening on 31 December, "next" moves to January and resets the selected day to 1 rather
		// than keeping the 31st.
		CalendarActivity calendar = openCalendar("2030-11-31");
		click(calendar, R.id.next);
		assertEquals("January 2031", calendar.title.getText().toString());
		assertEquals(1, calendar.selectedDate.get(Calendar.DATE));
		// January 2031 starts on a Wednesday: three blank cells, then whole weeks.
		assertEquals("", calendar.adapter.days[2]);
		assertEquals("1", calendar.adapter.days[3]);
		// Three blanks plus 31 days make 34 cells, padded to 35.
		assertEquals(35, calendar.adapter.days.length);
		// A month change loads the new month's events, so the reply is awaited before further
		// clicks.
		waitForReply(calendar);

		// Two steps back from January cross the year boundary to November 2030.
		click(calendar, R.id.previous);
		click(calendar, R.id.previous);
		assertEquals("November 2030", calendar.title.getText().toString());
		// A fling from x 400 to 100 with velocity -1000 is a leftward swipe and moves to the next
		// month, and the reverse fling moves back. The handler returns true only when it acted.
		assertTrue(calendar.new MyGestureDetector().onFling(at(400), at(100), -1000, 0));
		assertEquals("December 2030", calendar.title.getText().toString());
		assertTrue(calendar.new MyGestureDetector().onFling(at(100), at(400), 1000, 0));
		assertEquals("November 2030", calendar.title.getText().toString());
		// A short or slow fling is not a swipe.
		assertFalse(calendar.new MyGestureDetector().onFling(at(100), at(150), 1000, 0));
		// The distance of 300 equals that of the accepted swipes above, so only the velocity of
		// 100 makes this one fail.
		assertFalse(calendar.new MyGestureDetector().onFling(at(100), at(400), 100, 0));
		assertEquals("November 2030", calendar.title.getText().toString());
	}

	@Test
	public void landscapeShowsTheDatePickerWhichSelectsTheDay() throws Exception {
		// Events on 25 November and 5 December 2030, one on each side of a month boundary.
		addEvent("Picked", local(2030, 10, 25, 10), 1, false);
		addEvent("Next month", local(2030, 11, 5, 10), 1, false);
		storeToken();
		// The controller is kept, unlike in openCalendar, because the configuration changes below
		// need it; "2030-10-3" is 3 November 2030.
		ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtra("date", "2030-10-3")).setup();
		CalendarActivity calendar = waitForReply(controller.get());
		// Switching the qualifiers and passing the resulting configuration delivers a landscape
		// configuration change, in which the grid hides, the date picker shows and the title
		// carries the full date.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(calendar.getResources().getConfiguration()));
		assertFalse(shown(calendar.findViewById(R.id.calendarLayout)));
		assertTrue(shown(calendar.findViewById(R.id.datePickerLayout)));
		assertEquals("November 03, 2030", calendar.title.getText().toString());

		// The 25th is in the month already loaded, so its event is read at once with no wait.
		pickDate(calendar, R.id.datePickerButton, 2030, 10, 25);
		assertEquals("November 25, 2030", calendar.title.getText().toString());
		assertEquals("Picked", row(calendar, 0, R.id.eventTitle));

		// Another month's day brings that month's events, and its grid once back in portrait.
		pickDate(calendar, R.id.datePickerButton, 2030, 11, 5);
		// December is a different month, so its events come from a new request that must be
		// awaited.
		waitForReply(calendar);
		assertEquals("Next month", row(calendar, 0, R.id.eventTitle));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(calendar.getResources().getConfiguration()));
		// Back in portrait, the grid is rebuilt for December, whose first cell is "1" since the
		// month starts on a Sunday.
		assertEquals("December 2030", calendar.title.getText().toString());
		assertEquals("1", calendar.adapter.days[0]);
		assertTrue(dot(calendar, "5"));
	}

	@Test
	public void tappedEventShowsDetailsAndOnlyAMembersOwnEventOffersEdit() throws Exception {
		// The fourth argument is a length in hours: 10 AM plus 2 gives the 12 PM end shown below.
		addEvent("Own event", local(2031, 0, 15, 10), 2, false);
		CalendarActivity calendar = openCalendar("2031-0-15");
		ListView list = (ListView) calendar.findViewById(R.id.eventList);
		// An item click with no view and id 0 is enough to trigger the list's listener for row 0.
		list.performItemClick(null, 0, 0);
		final ViewEventActivity view = started(ViewEventActivity.class);
		// The viewer loads the event's details asynchronously, so a non-empty title marks the load
		// as done.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) view.findViewById(R.id.eventTitle)).getText().length() > 0;
			}
		});
		assertEquals("Own event", ((TextView) view.findViewById(R.id.eventTitle)).getText().toString());
		assertEquals("01/15/2031 10:00 AM - 01/15/2031 12:00 PM", ((TextView) view.findViewById(R.id.eventTime)).getText().toString());
		click(view, R.id.editButton);
		Intent edit = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(AddEditEventActivity.class.getName(), edit.getComponent().getClassName());
		// The editor is opened for the same event ID that the calendar listed.
		assertEquals(calendar.events.get(0).id, edit.getIntExtra("ID", 0));

		// A delete in the editor closes the view and tells the calendar.
		shadowOf(view).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("deleted", true));
		assertTrue(view.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(view).getResultCode());

		Intent other = new Intent().putExtra("ID", calendar.events.get(0).id);
		// An intent carrying only the ID, unlike the one the calendar sent, leaves the edit button
		// hidden.
		assertFalse(shown(Robolectric.buildActivity(ViewEventActivity.class, other).setup().get().findViewById(R.id.editButton)));
	}

	@Test
	public void eventsAreAddedEditedAndDeletedThroughTheEditor() throws Exception {
		// "2031-2-12" is 12 March 2031, and a new event on that day defaults to 8:00 AM until 6:00
		// PM.
		final CalendarActivity calendar = openCalendar("2031-2-12");
		shadowOf(calendar).clickMenuItem(R.id.add_event);
		final AddEditEventActivity editor = started(AddEditEventActivity.class);
		assertEquals("03/12/2031 8:00 AM", ((TextView) editor.findViewById(R.id.startTimeEditText)).getText().toString());
		assertEquals("03/12/2031 6:00 PM", ((TextView) editor.findViewById(R.id.endTimeEditText)).getText().toString());
		((CheckBox) editor.findViewById(R.id.allDayCheckbox)).setChecked(true);
		// Checking all day drops the time part from the shown start.
		assertEquals("03/12/2031", ((TextView) editor.findViewById(R.id.startTimeEditText)).getText().toString());
		((CheckBox) editor.findViewById(R.id.allDayCheckbox)).setChecked(false);

		click(editor, R.id.saveButton);
		// Saving with an empty title shows this toast and keeps the editor open.
		assertEquals("Please enter a title for the event.", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.titleEditText, "Workshop");
		click(editor, R.id.saveButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		// The editor's own result code is handed to the calendar, whose onActivityResult reloads
		// the month.
		shadowOf(calendar).callOnActivityResult(0, shadowOf(editor).getResultCode(), null);
		waitForReply(calendar);
		assertEquals("Workshop", row(calendar, 0, R.id.eventTitle));
		assertEquals("8:00 AM", row(calendar, 0, R.id.eventTime));

		// Editing loads the details and saves the change under the same ID.
		int id = calendar.events.get(0).id;
		// An editor built with an ID loads that event, so the wait is for its title to arrive.
		final AddEditEventActivity change = Robolectric.buildActivity(AddEditEventActivity.class, new Intent().putExtra("ID", id)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) change.findViewById(R.id.titleEditText)).getText().length() > 0;
			}
		});
		assertEquals("Workshop", ((TextView) change.findViewById(R.id.titleEditText)).getText().toString());
		type(change, R.id.titleEditText, "Workshop moved");
		click(change, R.id.saveButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return change.isFinishing();
			}
		});
		shadowOf(calendar).callOnActivityResult(0, android.app.Activity.RESULT_OK, null);
		waitForReply(calendar);
		assertEquals("Workshop moved", row(calendar, 0, R.id.eventTitle));
		// The edit kept the ID, so it updated the event instead of adding one.
		assertEquals(id, calendar.events.get(0).id);

		// Delete asks first.
		final AddEditEventActivity remove = Robolectric.buildActivity(AddEditEventActivity.class, new Intent().putExtra("ID", id)).setup().get();
		click(remove, R.id.deleteButton);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return remove.isFinishing();
			}
		});
		assertTrue(shadowOf(remove).getResultIntent().getBooleanExtra("deleted", false));
		shadowOf(calendar).callOnActivityResult(0, android.app.Activity.RESULT_OK, null);
		waitForReply(calendar);
		assertTrue(calendar.events.isEmpty());
	}

	@Test
	public void eventsWithoutAMemberShowInItalics() throws Exception {
		// The adapter is built directly on a one-event list, so the row style depends only on that
		// event's fields.
		CalendarActivity calendar = openCalendar("2031-2-12");
		ArrayList<ListedEvent> events = new ArrayList<ListedEvent>();
		events.add(new ListedEvent());
		events.get(0).title = "Seminar";
		events.get(0).startTime = new Date();
		EventAdapter adapter = new EventAdapter(calendar, 0, events);
		View row = adapter.getView(0, null, null);
		// memberId is left unset here, which gives an italic title; the value 1001 below gives a
		// normal one.
		assertTrue(italic(row));
		events.get(0).memberId = 1001;
		assertFalse(italic(adapter.getView(0, null, null)));
		// A recycled italic row is set back to normal.
		assertFalse(italic(adapter.getView(0, row, null)));
	}

	private static boolean italic(View row) {
		TextView title = (TextView) row.findViewById(R.id.eventTitle);
		// Without an italic face the text is slanted instead.
		return (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.ITALIC) != 0) || title.getPaint().getTextSkewX() != 0;
	}

	@Test
	public void editorPickersKeepThePickedDayAndLoadingKeepsTheEventsState() throws Exception {
		// "2031-2-31" is 31 March 2031.
		final CalendarActivity calendar = openCalendar("2031-2-31");
		shadowOf(calendar).clickMenuItem(R.id.add_event);
		AddEditEventActivity editor = started(AddEditEventActivity.class);
		assertEquals("03/31/2031 8:00 AM", ((TextView) editor.findViewById(R.id.startTimeEditText)).getText().toString());
		// From the 31st, a day of a shorter month stays in that month.
		((CheckBox) editor.findViewById(R.id.allDayCheckbox)).setChecked(true);
		// With the day still 31, a lenient Calendar moved to February would roll on into March, so
		// "02/10" shows the day is set while the month is kept.
		pickDate(editor, R.id.startTimeEditText, 2031, 1, 10);
		assertEquals("02/10/2031", ((TextView) editor.findViewById(R.id.startTimeEditText)).getText().toString());
		pickDate(editor, R.id.endTimeEditText, 2031, 1, 20);
		assertEquals("02/20/2031", ((TextView) editor.findViewById(R.id.endTimeEditText)).getText().toString());

		// An event in Canada, Ontario, loads with that state.
		shadowOf(calendar).clickMenuItem(R.id.add_event);
		final AddEditEventActivity place = started(AddEditEventActivity.class);
		((Spinner) place.findViewById(R.id.locationCountryDropdown)).setSelection(1);
		// Choosing a country fills the state list through posted work. Idling the main looper lets
		// that finish before a state is chosen, and index 2 of the second country's list is "ON".
		ShadowLooper.idleMainLooper();
		((Spinner) place.findViewById(R.id.locationStateDropdown)).setSelection(2);
		type(place, R.id.titleEditText, "Toronto");
		click(place, R.id.saveButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return place.isFinishing();
			}
		});
		shadowOf(calendar).callOnActivityResult(0, android.app.Activity.RESULT_OK, null);
		waitForReply(calendar);
		// The Toronto event is the only event saved in this test, so it is the first listed.
		final AddEditEventActivity loaded = Robolectric.buildActivity(AddEditEventActivity.class,
				new Intent().putExtra("ID", calendar.events.get(0).id)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) loaded.findViewById(R.id.titleEditText)).getText().length() > 0;
			}
		});
		// The spinners restore their selections through posted work, so the looper is idled before
		// they are read.
		ShadowLooper.idleMainLooper();
		assertEquals("Canada", ((Spinner) loaded.findViewById(R.id.locationCountryDropdown)).getSelectedItem());
		assertEquals("ON", ((Spinner) loaded.findViewById(R.id.locationStateDropdown)).getSelectedItem());
	}

	@Test
	public void refreshDaysPadsToWholeWeeks() throws Exception {
		// "2015-1-10" is 10 February 2015.
		CalendarActivity calendar = openCalendar("2015-1-10");
		// February 2015 starts on a Sunday and has 28 days: exactly four weeks, no padding.
		assertEquals(28, calendar.adapter.days.length);
		assertEquals("1", calendar.adapter.days[0]);
		// May 2021 starts on a Saturday: six blanks, 31 days, five more blanks.
		calendar.selectedDate.set(2021, 4, 1);
		calendar.adapter.refreshDays();
		assertEquals(42, calendar.adapter.days.length);
		assertEquals("", calendar.adapter.days[5]);
		assertEquals("1", calendar.adapter.days[6]);
		assertEquals("31", calendar.adapter.days[36]);
		assertEquals("", calendar.adapter.days[41]);
	}

	@Test
	public void meetingTimeComparatorOrdersByStart() {
		ArrayList<Meeting> meetings = new ArrayList<Meeting>();
		// Start times of 3000, 1000 and 2000 ms are added out of order; each ListedEvent goes into
		// a list of Meeting.
		for (long time : new long[] { 3000, 1000, 2000 }) {
			ListedEvent event = new ListedEvent();
			event.startTime = new Date(time);
			meetings.add(event);
		}
		Collections.sort(meetings, new MeetingTimeComparator());
		assertEquals(1000, meetings.get(0).startTime.getTime());
		assertEquals(3000, meetings.get(2).startTime.getTime());
		// Comparing an event with itself yields 0.
		assertEquals(0, new MeetingTimeComparator().compare(meetings.get(0), meetings.get(0)));
	}
}
