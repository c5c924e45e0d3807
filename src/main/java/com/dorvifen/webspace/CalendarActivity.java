/*
 * Shows a month of server-fetched events in one of two layouts: a day grid in portrait, or a
 * single date with a picker dialog in landscape. Both layouts sit above a list of the events on
 * the chosen day. selectedDate is the one shared cursor. The grid adapter reads that same Calendar
 * object, month navigation and the picker write it, and getEventList sends its month and year to
 * the service. The reply arrives in onRequestCompleted, which rebuilds allEvents, filters it into
 * events for the selected day and redraws both adapters. Viewing or adding an event opens another
 * screen, and its RESULT_OK triggers a re-fetch.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends BWWAsyncActivity {

	/**
	 * Swipe limits used by MyGestureDetector.onFling: a fling must travel more than 120 pixels
	 * sideways, drift no more than 250 pixels vertically, and move faster than 200 pixels per
	 * second horizontally.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Request code shared by the view-event and add-event screens, so onActivityResult reloads
	 * after either one returns RESULT_OK.
	 */
	private static final int ADD_EDIT_ACTIVITY = 0;
	/**
	 * Id passed to showDialog; onCreateDialog builds the picker once, and onPrepareDialog resets
	 * its date on each later show.
	 */
	private static final int DIALOG_DATE_PICKER = 0;
	
	private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
	public CalendarAdapter adapter;
	/**
	 * The single date cursor for the whole screen; CalendarAdapter holds a reference to this same
	 * object, so it is changed in place rather than replaced.
	 */
	public Calendar selectedDate;
	public ArrayList<String> items;
	/**
	 * Events of the selected day, backing eventAdapter; it is cleared and refilled rather than
	 * reassigned, because the adapter holds this list instance.
	 */
	public ArrayList<ListedEvent> events;
	/**
	 * All events of the fetched month, in MeetingTimeComparator order; isAppointmentOnDate and
	 * filterEventList compare only their day of month.
	 */
	public ArrayList<ListedEvent> allEvents;
	
	private EventAdapter eventAdapter;
	/**
	 * Bound to R.id.title in the grid layout and to R.id.dateLabel in the picker layout, whichever
	 * init ran last.
	 */
	TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.calendar);
	    selectedDate = Calendar.getInstance();
	    
	    // Sets selectedDate from the launching intent's date extra, or to today, before the
	    // adapter is built from it.
	    onNewIntent(getIntent());
	    
	    items = new ArrayList<String>();
	    allEvents = new ArrayList<ListedEvent>();
	    events = new ArrayList<ListedEvent>();
	    adapter = new CalendarAdapter(this, selectedDate);
	    eventAdapter = new EventAdapter(this, 0, events);
	    
	    // Only one of the two layouts is shown; onConfigurationChanged later switches between them
	    // without rebuilding the adapters.
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
	    	initCalendar();
	    else
	    	initDatePicker();
	    
		ListView eventList = (ListView) findViewById(R.id.eventList);
        eventList.setAdapter(eventAdapter);
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              if (isOnline()) {
	            Intent i = new Intent(getApplicationContext(), ViewEventActivity.class);
	            i.putExtra("ID", events.get(position).id);
	            // Events with a non-zero memberId are marked editable for the detail screen.
	            if (events.get(position).memberId != 0)
	            	i.putExtra("is_editable", true);
	            startActivityForResult(i, ADD_EDIT_ACTIVITY);
              }
              else
            	showToast("Unable to view event. Please check your internet connection.", Toast.LENGTH_SHORT);
            }
          });
        // Requests the selected month; the list and grid fill only when onRequestCompleted
        // receives the reply, and nothing is requested while offline.
        getEventList();
        
        // The list options that the event editor and the open meetings search read are loaded
        // once, by this first tab.
        if (app.countries.isEmpty() && isOnline())
        	makeTokenRequest(REQUEST_GET_CALENDAR_LIST_OPTIONS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the grid selection for selectedDate each time the screen comes back to the
		// front.
		highlightSelectedDate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case(ADD_EDIT_ACTIVITY):
				if (resultCode == Activity.RESULT_OK) {
					// A changed event may move to another day or month, so both the day grid and
					// the month's events are reloaded.
					refreshCalendar();
					getEventList();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.calendar_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Evaluated each time the menu is shown, so both server-backed actions follow the current
		// connectivity.
		if (!isOnline()) {
			menu.findItem(R.id.add_event).setEnabled(false);
			menu.findItem(R.id.refresh).setEnabled(false);
		}
		else {
			menu.findItem(R.id.add_event).setEnabled(true);
			menu.findItem(R.id.refresh).setEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.add_event:
	        	Intent i = new Intent(getApplicationContext(), AddEditEventActivity.class);
	        	// The year is sent as an offset from 1900, the java.util.Date convention, so 2013
	        	// goes out as 113; month stays zero-based and day is the day of month.
	        	i.putExtra("year", selectedDate.get(Calendar.YEAR) - 1900);
	        	i.putExtra("month", selectedDate.get(Calendar.MONTH));
	        	i.putExtra("day",  selectedDate.get(Calendar.DATE));
	            startActivityForResult(i, ADD_EDIT_ACTIVITY);
	            
	            return true;
	        case R.id.refresh:
				refreshCalendar();
	        	getEventList();
	        	
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Each init rebinds title to its own layout's label, so it has to run before anything
		// writes the title.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			initCalendar();
			highlightSelectedDate();
		}
		else
			initDatePicker();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_DATE_PICKER:
				// Applies the picked date to selectedDate and re-filters the loaded allEvents for
				// it. Another month drops the loaded events, rebuilds the day grid and asks for
				// that month's events, as the month buttons do.
				DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						boolean otherMonth = year != selectedDate.get(Calendar.YEAR) || month != selectedDate.get(Calendar.MONTH);
						selectedDate.set(Calendar.YEAR, year);
				    	selectedDate.set(Calendar.MONTH, month);
				    	selectedDate.set(Calendar.DAY_OF_MONTH, day);
				    	if (otherMonth) {
				    		allEvents.clear();
				    		getEventList();
				    	}
				    	refreshCalendar();
				    	filterEventList();
				    	eventAdapter.notifyDataSetChanged();
					}
				};
				dialog = new DatePickerDialog(this, datePickerListener, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case DIALOG_DATE_PICKER:
				DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
				// showDialog caches the dialog after its first creation, so its date is reset to
				// selectedDate before every display.
				datePickerDialog.updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
				break;
		}
	}
	
	public void refreshCalendar() {
    	// Rebuilds the day array from selectedDate's month; the title format follows the current
    	// orientation.
    	adapter.refreshDays();
    	
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    		title.setText(DateFormat.format("MMMM yyyy", selectedDate));
    	else
    		title.setText(DateFormat.format("MMMM dd, yyyy", selectedDate));
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		String date = intent.getStringExtra("date");
		if (date != null) {
			// Expects year-month-day separated by hyphens; the middle number goes to Calendar.set
			// unchanged, so it is taken as a zero-based month index, e.g. "2013-0-15" means
			// January 15, 2013.
			String[] dateArr = date.split("-");
			selectedDate.set(Integer.parseInt(dateArr[0]), Integer.parseInt(dateArr[1]), Integer.parseInt(dateArr[2]));
		}
		else {
			Calendar cal = Calendar.getInstance();
			// Only the date fields are set, so selectedDate keeps its existing time of day.
			selectedDate.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		}
	}
	
    private void getEventList() {
		if (isOnline()) {
			HashMap<String, HashMap<String, String>> args = new HashMap<String, HashMap<String, String>>();
			HashMap<String, String> params = new HashMap<String, String>();
			// The session token saved under LoginInfo; the empty default is sent when none was
			// stored.
			SharedPreferences prefs = getSharedPreferences("LoginInfo", MODE_PRIVATE);
	    	params.put("Token", prefs.getString("Token", ""));
			// Calendar months are zero-based and the month is sent one-based, e.g. MONTH 0 goes
			// out as "1".
			params.put("Month", String.valueOf(selectedDate.get(Calendar.MONTH) + 1));
			params.put("Year", String.valueOf(selectedDate.get(Calendar.YEAR)));
			args.put("Data", params);
			
			// The same URL string identifies this reply in onRequestCompleted.
			makeRequest(REQUEST_GET_CALENDAR_EVENTS, args);
		}
    }

    private void filterEventList() {
    	// Compares only the day of month, which is enough because allEvents holds one fetched
    	// month; the sorted order is preserved.
    	events.clear();
    	for (ListedEvent event: allEvents) {
    		if (selectedDate.get(Calendar.DATE) == event.startTime.getDate()) {
    			events.add(event);
    		}
    	}
    }

	/**
	 * Called by CalendarAdapter.getView for each numbered cell to decide whether to show the event
	 * dot.
	 */
	public boolean isAppointmentOnDate(int day) {
		for (ListedEvent event: allEvents) {
    		if (event.startTime.getDate() == day) {
    			return true;
    		}
    	}
		return false;
	}
	
	public void highlightSelectedDate() {
	    GridView grid = (GridView) findViewById(R.id.gridview);
	    
	    // Leading blank cells only push a day to a later index, so day d sits at index d-1 or
	    // after; e.g. if the 1st is a Wednesday, three blanks put the 10th at index 12 and the
	    // search starts at 9.
	    for (int i = selectedDate.get(Calendar.DATE) - 1; i < adapter.days.length; i++) {
	    	if (adapter.days[i].equals(String.valueOf(selectedDate.get(Calendar.DATE)))) {
				grid.setSelection(i);
				// A GridView in touch mode does not draw its selection, so the grid is taken out
				// of touch mode and the selection applied again afterwards.
				grid.requestFocusFromTouch();
				grid.setSelection(i);
				break;
	    	}
	    }
	}
	
	private void initCalendar() {
		// Show Calendar
		findViewById(R.id.datePickerLayout).setVisibility(View.GONE);
		findViewById(R.id.calendarLayout).setVisibility(View.VISIBLE);
			
	    GridView gridview = (GridView) findViewById(R.id.gridview);
	    gridview.setAdapter(adapter);
	    
	    // Add Gesture detector to listen to swipes.
	    gestureDetector = new GestureDetector(new MyGestureDetector());
	    gestureListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            return gestureDetector.onTouchEvent(event);
	        }
	    };
	    gridview.setOnTouchListener(gestureListener);
	    
	    title = (TextView) findViewById(R.id.title);
	    title.setText(DateFormat.format("MMMM yyyy", selectedDate));
	    
	    TextView previous = (TextView) findViewById(R.id.previous);
	    previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOnline()) {
					// Going back from January wraps to December of the previous year. The day is
					// set to 1 so that, e.g., moving back from March 31 lands on February 1
					// instead of overflowing past February's end.
					if (selectedDate.get(Calendar.MONTH) == selectedDate.getActualMinimum(Calendar.MONTH)) {
						selectedDate.set((selectedDate.get(Calendar.YEAR) - 1),
								selectedDate.getActualMaximum(Calendar.MONTH), 1);
					} else {
						selectedDate.set(selectedDate.get(Calendar.YEAR),
								selectedDate.get(Calendar.MONTH) - 1, 1);
					}
					refreshCalendar();
					getEventList();
				}
				else
					showToast("Unable to view calendar events. Please check your internet connection.", Toast.LENGTH_SHORT);
			}
		});

	    TextView next = (TextView) findViewById(R.id.next);
	    next.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if (isOnline()) {
		    		// Mirrors the previous button: December wraps to January of the next year,
		    		// again on day 1.
		    		if (selectedDate.get(Calendar.MONTH) == selectedDate.getActualMaximum(Calendar.MONTH)) {
		    			selectedDate.set((selectedDate.get(Calendar.YEAR) + 1),
		    					selectedDate.getActualMinimum(Calendar.MONTH), 1);
		    		} else {
		    			selectedDate.set(selectedDate.get(Calendar.YEAR),
		    					selectedDate.get(Calendar.MONTH) + 1, 1);
		    		}
		    		refreshCalendar();
		    		getEventList();
	    		}
	    		else
	    			showToast("Unable to view calendar events. Please check your internet connection.", Toast.LENGTH_SHORT);
	    	}
	    });
	    
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            // CalendarAdapter.getView disables blank padding cells, so only real days reach
	            // the parse below.
	            if (v.isEnabled()) {
		            // The day number is read back from the cell's label text.
		            selectedDate.set(Calendar.DATE, Integer.parseInt(((TextView) v.findViewById(R.id.date)).getText().toString()));
		            filterEventList();
		            eventAdapter.notifyDataSetChanged();
		            parent.requestFocusFromTouch();
		            parent.setSelection(position);
	            }
	        }
	    });
	}
	
	private void initDatePicker() {
		// Show Date Picker
		findViewById(R.id.calendarLayout).setVisibility(View.GONE);
		findViewById(R.id.datePickerLayout).setVisibility(View.VISIBLE);

	    // In landscape the title shows the full selected date, matching refreshCalendar's
	    // landscape format.
	    title = (TextView) findViewById(R.id.dateLabel);
	    title.setText(DateFormat.format("MMMM dd, yyyy", selectedDate));
	    
	    Button pickerButton = (Button) findViewById(R.id.datePickerButton);
	    pickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATE_PICKER);
			}
		});
	}
	
	/**
	 * Turns horizontal flings on the grid into month changes, using the same wrap and day-1 rules
	 * as the previous and next buttons.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean eventHandled = false;
        	
        	try {
                // A fling that drifts more than 250 pixels vertically is not treated as a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return eventHandled;
                // Offline the month stays, as with the buttons, since its events can't be fetched.
                if (!isOnline()) {
                	showToast("Unable to view calendar events. Please check your internet connection.", Toast.LENGTH_SHORT);
                	return eventHandled;
                }
                
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            		if (selectedDate.get(Calendar.MONTH) == selectedDate.getActualMaximum(Calendar.MONTH)) {
            			selectedDate.set((selectedDate.get(Calendar.YEAR) + 1),
            					selectedDate.getActualMinimum(Calendar.MONTH), 1);
            		} else {
            			selectedDate.set(selectedDate.get(Calendar.YEAR),
            					selectedDate.get(Calendar.MONTH) + 1, 1);
            		}
            		refreshCalendar();
            		getEventList();
            		eventHandled = true;
                }  
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
           		
            		if (selectedDate.get(Calendar.MONTH) == selectedDate.getActualMinimum(Calendar.MONTH)) {
            			selectedDate.set((selectedDate.get(Calendar.YEAR) - 1),
            					selectedDate.getActualMaximum(Calendar.MONTH), 1);
            		} else {
            			selectedDate.set(selectedDate.get(Calendar.YEAR),
            					selectedDate.get(Calendar.MONTH) - 1, 1);
            		}
            		refreshCalendar();
            		getEventList();
            		eventHandled = true;
                }
            } 
        	catch (Exception e) { /* Do nothing */ }
            // Any exception in the handling above is swallowed; eventHandled is set last, so such
            // a fling is reported as unhandled.
            return eventHandled;
        }
    }
	
	@Override
	protected void onRequestCompleted(String requestType, JSONObject result) {
		if (requestType.equals(REQUEST_GET_CALENDAR_EVENTS)) {
			if (result != null) {
				try {
					// A non-empty Error string is shown to the user, and the current events stay
					// as they were.
					if (!result.isNull("Error") && !result.getString("Error").trim().equals(""))
						showToast(result.getString("Error"), Toast.LENGTH_LONG);
					else {
						// Cleared before parsing; if a JSONException stops the loop, allEvents
						// keeps only the events read so far, which the catch below shows.
						allEvents.clear();
						
						JSONArray array = result.getJSONArray("CalendarEvents");
						for (int i = 0; i < array.length(); i++) {
							JSONObject eventObject = array.getJSONObject(i);
							ListedEvent event = new ListedEvent();
							event.id = eventObject.getInt("ID");
							event.memberId = eventObject.getInt("MemberID");
							event.title = eventObject.getString("Title");
							event.isAllDay = eventObject.getBoolean("IsAllDay");
							// True for the Type values Open Meeting, Seminar and Major Conference;
							// any other type gives false.
							event.isOpenMeeting = (eventObject.getString("Type").equals("Open Meeting") || eventObject.getString("Type").equals("Seminar") || eventObject.getString("Type").equals("Major Conference"));
							// UtcOffset is in hours; e.g. -5 becomes -18,000,000 milliseconds.
							event.utcOffsetMillis = (eventObject.getInt("UtcOffset")) * 60 * 60 * 1000;
							// Start and End are seconds since the epoch; the cast drops the
							// fraction before multiplying, e.g. 1357000000.7 becomes 1357000000000
							// ms.
							event.startTime = new Date((long)eventObject.getDouble("Start") * 1000);
							event.endTime = new Date((long)eventObject.getDouble("End") * 1000);
							
							// Database start and end time
							try {
								// DbStart and DbEnd are optional; when either is missing, the
								// fields keep their defaults.
								event.dbStartTime = eventObject.getString("DbStart");
								event.dbEndTime = eventObject.getString("DbEnd");
							}
							catch (Exception e) {
								// Do nothing
							}
							
							allEvents.add(event);
						}
						
						// Sort the list by time
						Collections.sort(allEvents, new MeetingTimeComparator());
						
						// Filter out only the events for displaying
						filterEventList();
						
						// Redraws the grid cells so the event dots reflect the new allEvents.
						adapter.notifyDataSetChanged();
						eventAdapter.notifyDataSetChanged();
						
						// The grid was just redrawn, so the selected day is highlighted again.
						highlightSelectedDate();
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
					filterEventList();
					adapter.notifyDataSetChanged();
					eventAdapter.notifyDataSetChanged();
					showToast("There was an error fetching calendar events.", Toast.LENGTH_SHORT);
				}
			}
			else
				showToast("There was an error fetching calendar events.", Toast.LENGTH_SHORT);
		}
		else if (requestType.equals(REQUEST_GET_CALENDAR_LIST_OPTIONS) && result != null) {
			try {
				// Country IDs are 1-based positions, so each country's states go to the list at
				// its ID - 1.
				JSONArray countries = result.getJSONArray("Countries");
				for (int i = 0; i < countries.length(); i++) {
					app.countries.add(countries.getJSONObject(i).getString("Name"));
					app.states.add(new ArrayList<State>());
				}
				JSONArray states = result.getJSONArray("States");
				for (int i = 0; i < states.length(); i++) {
					State state = new State();
					state.id = states.getJSONObject(i).getInt("ID");
					state.countryCode = states.getJSONObject(i).getInt("CountryID");
					state.code = states.getJSONObject(i).getString("Code");
					app.states.get(state.countryCode - 1).add(state);
				}
				JSONArray timezones = result.getJSONArray("Timezones");
				for (int i = 0; i < timezones.length(); i++) {
					Timezone timezone = new Timezone();
					timezone.TimezoneID = timezones.getJSONObject(i).getInt("TimezoneID");
					timezone.DisplayName = timezones.getJSONObject(i).getString("DisplayName");
					timezone.TimezoneOffset = timezones.getJSONObject(i).getInt("TimezoneOffset");
					app.timezones.add(timezone);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
