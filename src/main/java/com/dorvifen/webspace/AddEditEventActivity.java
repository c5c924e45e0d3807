/*
 * Lets the user create or edit one calendar event through a form, send it to the server, or delete
 * an existing one. onCreate wires the widgets and seeds the shared startDate and endDate to 8:00
 * and 18:00 today. A day from the launching Intent can move both, and an "ID" extra switches the
 * screen to editing. Picking a time chains a date dialog into a time dialog through showDialog,
 * onCreateDialog and onPrepareDialog. These write straight into startDate, endDate and the two
 * text fields, and resetTimes re-parses the text to undo a cancelled pick. saveEvent and
 * deleteEvent build a "Data" map for makeRequest, and onRequestCompleted handles each response by
 * its request type, either filling the form through updateFields or finishing with a result.
 */
package com.dorvifen.webspace;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses app, isOnline, showToast, makeRequest, getEventInfo and the onRequestCompleted callback,
 * none of which are declared here, so they come from BWWAsyncActivity.
 */
public class AddEditEventActivity extends BWWAsyncActivity {

	EditText titleEditText;
	EditText descriptionEditText;
	EditText startEditText;
	EditText endEditText;
	CheckBox allDayCheckbox;
	EditText locationTitleEditText;
	EditText addressEditText;
	EditText cityEditText;
	EditText zipEditText;
	EditText nonUSZipEditText;
	Button saveButton;
	
	/**
	 * The start and end text fields hold dateFormatter text while the all-day box is checked and
	 * dateTimeFormatter text otherwise. resetTimes must parse with the matching one or parsing
	 * fails.
	 */
	SimpleDateFormat dateTimeFormatter;
	SimpleDateFormat dateFormatter;
	
	/**
	 * The working start and end values. Dialog listeners, the checkbox, loading and saving all
	 * read and change these same objects in place rather than replacing them.
	 */
	Date startDate;
	Date endDate;
	
	Spinner countryDropdown;
	Spinner stateDropdown;
	ArrayList<String> stateList;
	/** The country position whose states stateList holds. */
	int stateListCountry;
	ArrayAdapter<String> stateAdapter;
	ArrayAdapter<String> countryAdapter;
	
	/**
	 * Stays 0 for a new event. Any other value comes from the "ID" extra, shows the delete button
	 * and is sent back with save and delete.
	 */
	int eventID;
	
	int memberID;
	
	/**
	 * Ids passed to showDialog. Once a date is set for a timed event, each date dialog opens the
	 * matching time dialog.
	 */
	private static final int DIALOG_STARTDATE_PICKER = 0;
	private static final int DIALOG_STARTTIME_PICKER = 1;
	private static final int DIALOG_ENDDATE_PICKER = 2;
	private static final int DIALOG_ENDTIME_PICKER = 3;
	
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_event_activity);
        
        dateTimeFormatter = new SimpleDateFormat("MM/dd/yyyy h:mm a");
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
        stateList = new ArrayList<String>();
        
        // Text fields
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        
        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        
        startDate = new Date();
        
        // Only the hour and minute change, so seconds and milliseconds stay from the moment of
        // creation. The formats never show them.
        startDate.setHours(8);
        startDate.setMinutes(0);
        
        startEditText = (EditText) findViewById(R.id.startTimeEditText);
        startEditText.setText(dateTimeFormatter.format(startDate));
        startEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_STARTDATE_PICKER);
			}
		});
        
        endDate = new Date();
        endDate.setHours(18);
        endDate.setMinutes(0);
        
        endEditText = (EditText) findViewById(R.id.endTimeEditText);
        endEditText.setText(dateTimeFormatter.format(endDate));
        endEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_ENDDATE_PICKER);
			}
		});
        
        allDayCheckbox = (CheckBox) findViewById(R.id.allDayCheckbox);
        // Toggling only swaps the text format. startDate and endDate keep their hours, so
        // unchecking brings back the earlier times.
        allDayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {

				if (checked) {
					startEditText.setText(dateFormatter.format(startDate));
					endEditText.setText(dateFormatter.format(endDate));
				}
				else {
					startEditText.setText(dateTimeFormatter.format(startDate));
					endEditText.setText(dateTimeFormatter.format(endDate));
				}
			}
		});
        
        locationTitleEditText = (EditText) findViewById(R.id.locationTitleEditText);
        
        addressEditText = (EditText) findViewById(R.id.locationAddressEditText);
        
        cityEditText = (EditText) findViewById(R.id.locationCityEditText);
        
        zipEditText = (EditText) findViewById(R.id.locationZipEditText);
        
        nonUSZipEditText = (EditText) findViewById(R.id.locationNonUSZipEditText);
        
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both a new and an existing event go through saveEvent; without a connection the
				// user only gets a toast and nothing is sent.
				if (isOnline()) {
					saveEvent();
				}
				else {
					showToast("Unable to save event. Please check your internet connection.", Toast.LENGTH_SHORT);
				}
			}
		});
        
        countryDropdown = (Spinner) findViewById(R.id.locationCountryDropdown);
        countryDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The spinner reports a selection after layout; a country whose states are
				// already listed keeps its state, such as the one loaded with an event.
				if (position != stateListCountry)
					setStateList(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        
        stateDropdown = (Spinner) findViewById(R.id.locationStateDropdown);
        
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, app.countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryDropdown.setAdapter(countryAdapter);
        
        stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stateList);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateDropdown.setAdapter(stateAdapter);
        
        // Fills the states for position 0 before any selection arrives. This also sets
        // stateListCountry to 0, so the spinner's first report of position 0 leaves the list
        // alone.
        setStateList(0);
        
        // extras may fill in the start and end dates; an ID means an existing event
        // is being edited and its info is loaded from the server
        
        Intent i = getIntent();
        
        // The extras use java.util.Date conventions: year counted from 1900 and month counted from
        // 0. Each value falls back to the current field when its extra is missing. Start and end
        // get the same day, and their hours are kept. The day goes to 1 first and is set last, so
        // a 31st does not roll the new year or month over into the next month.
        if (i.hasExtra("year")) {
        	int day = i.getIntExtra("day", startDate.getDate());
        	startDate.setDate(1);
        	startDate.setYear(i.getIntExtra("year", startDate.getYear()));
        	startDate.setMonth(i.getIntExtra("month", startDate.getMonth()));
        	startDate.setDate(day);
        	startEditText.setText(dateTimeFormatter.format(startDate));
        	endDate.setDate(1);
        	endDate.setYear(i.getIntExtra("year", endDate.getYear()));
        	endDate.setMonth(i.getIntExtra("month", endDate.getMonth()));
        	endDate.setDate(day);
        	endEditText.setText(dateTimeFormatter.format(endDate));
        }
        
        // A missing extra gives 0, which keeps the screen in add mode.
        eventID = i.getIntExtra("ID", 0);
        
        if (eventID != 0) {
        	getEventInfo(eventID);
        	
        	Button deleteButton = (Button) findViewById(R.id.deleteButton);
        	deleteButton.setVisibility(View.VISIBLE);
        	deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					// setCancelable(false) keeps the back key from dismissing the question, so
					// only Yes or No closes it. Yes checks the connection again before
					// deleteEvent.
					builder.setMessage("Are you sure you want to delete this event?")
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           public void onClick(final DialogInterface dialog, final int id) {
					               if (isOnline()) {
										deleteEvent();
									}
									else {
										showToast("Unable to delete event. Please check your internet connection.", Toast.LENGTH_SHORT);
									}
					           }
					       })
					       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					           public void onClick(final DialogInterface dialog, final int id) {
					                dialog.cancel();
					           }
					       });
					final AlertDialog alert = builder.create();
					alert.show();
				}
			});
        }
        
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch(id) {
    	case DIALOG_STARTDATE_PICKER:
    		DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker arg0, int year, int monthOfYear,
						int dayOfMonth) {
					
					// DatePicker gives a full year and a 0-based month. Date stores the year minus
					// 1900, for example 2024 becomes 124. The day goes to 1 first, so a 31st does
					// not roll the new year or month over into the next month.
					startDate.setDate(1);
					startDate.setYear(year-1900);
					startDate.setMonth(monthOfYear);
					startDate.setDate(dayOfMonth);
					
					// All-day events skip the time dialog, so the date is final here.
					if (allDayCheckbox.isChecked()) {
						startEditText.setText(dateFormatter.format(startDate));
						
						// When the new start passes the end, the end copies the whole start
						// timestamp, hours included. For example, start 8:00 on the 12th against
						// end 18:00 on the 10th makes the end 8:00 on the 12th.
						if (startDate.after(endDate)) {
							endDate.setTime(startDate.getTime());
							endEditText.setText(dateFormatter.format(endDate));
						}
						
					}
					else {
						// startDate already holds the new day while its text still shows the old
						// one. If the time dialog is cancelled, resetTimes restores the old day
						// from the text.
						showDialog(DIALOG_STARTTIME_PICKER);
					}
				}

    		};
    		// Date counts years from 1900, so adding 1900 gives the picker a full year; the month
    		// is 0-based in both.
    		DatePickerDialog startDatePicker = new DatePickerDialog(this, startDateListener, startDate.getYear()+1900, startDate.getMonth(), startDate.getDate());
    		startDatePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface arg0) {
    				resetTimes();
    			}
    		});
    		dialog = startDatePicker;
    		break;
    	case DIALOG_STARTTIME_PICKER:
    		TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {				
				
				@Override
				public void onTimeSet(TimePicker arg0, int hourOfDay, int minute) {
					startDate.setHours(hourOfDay);
					startDate.setMinutes(minute);
					
					startEditText.setText(dateTimeFormatter.format(startDate));
					
					// Same clamp as the all-day path, so the end is never left earlier than the
					// start.
					if (startDate.after(endDate)) {
						endDate.setTime(startDate.getTime());
						endEditText.setText(dateTimeFormatter.format(endDate));
					}
					
				}
    			
    		};
    		// false puts the picker in 12-hour mode, which matches the h:mm a text.
    		TimePickerDialog startTimePicker = new TimePickerDialog(this, startTimeListener, startDate.getHours(), startDate.getMinutes(), false);
    		startTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface arg0) {
    				resetTimes();
    			}
    		});
    		dialog = startTimePicker;
    		break;
    	case DIALOG_ENDDATE_PICKER:
    		DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker arg0, int year,
						int monthOfYear, int dayOfMonth) {
					// Same day-to-1 ordering as the start listener, so a 31st cannot roll the new
					// month over.
					endDate.setDate(1);
					endDate.setYear(year-1900);
					endDate.setMonth(monthOfYear);
					endDate.setDate(dayOfMonth);
					
					if (allDayCheckbox.isChecked()) {
						// The clamp runs before the text is written, so the field shows the
						// clamped value, not the picked one.
						if (startDate.after(endDate)) {
							endDate.setTime(startDate.getTime());
						}
						
						endEditText.setText(dateFormatter.format(endDate));
					}
					else {
						showDialog(DIALOG_ENDTIME_PICKER);
					}
				}
    		};
    		DatePickerDialog endDatePicker = new DatePickerDialog(this, endDateListener, endDate.getYear()+1900, endDate.getMonth(), endDate.getDate());
    		endDatePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface arg0) {
    				resetTimes();
    			}
    		});
    		dialog = endDatePicker;
    		break;
    	case DIALOG_ENDTIME_PICKER:
    		TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker arg0, int hourOfDay, int minute) {
					endDate.setHours(hourOfDay);
					endDate.setMinutes(minute);
					
					if (startDate.after(endDate)) {
						endDate.setTime(startDate.getTime());
					}
					
					endEditText.setText(dateTimeFormatter.format(endDate));
				}
			};
			TimePickerDialog endTimePicker = new TimePickerDialog(this, endTimeListener, endDate.getHours(), endDate.getMinutes(), false);
			endTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface arg0) {
    				resetTimes();
    			}
    		});
    		dialog = endTimePicker;
    		break;
    	}
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch (id) {
    	case DIALOG_STARTDATE_PICKER:
    		((DatePickerDialog) dialog).updateDate(startDate.getYear()+1900, startDate.getMonth(), startDate.getDate());
    		break;
    	case DIALOG_STARTTIME_PICKER:
    		((TimePickerDialog) dialog).updateTime(startDate.getHours(), startDate.getMinutes());
    		break;
    	case DIALOG_ENDDATE_PICKER:
    		((DatePickerDialog) dialog).updateDate(endDate.getYear()+1900, endDate.getMonth(), endDate.getDate());
    		break;
    	case DIALOG_ENDTIME_PICKER:
    		((TimePickerDialog) dialog).updateTime(endDate.getHours(), endDate.getMinutes());
    		break;
    	}
    }
    
    /**
     * Posts the work to the UI thread, so the widgets are changed there whichever thread calls
     * this.
     */
    private void updateFields(final String title, final String description, final int timezone, final String start, final String end, final boolean allDay, final String location, final String address, final String city, final int country, final int state, final String zip, final String nonUSZip) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				titleEditText.setText(title);
		    	descriptionEditText.setText(description);
		    	startEditText.setText(start);
		    	endEditText.setText(end);
		    	allDayCheckbox.setChecked(allDay);
		    	locationTitleEditText.setText(location);
		    	addressEditText.setText(address);
		    	cityEditText.setText(city);
		    	// setStateList runs right after the country is selected. That makes
		    	// stateListCountry equal the country, so the spinner's later selection report does
		    	// not rebuild the list and lose the loaded state.
		    	countryDropdown.setSelection(country, true);
		    	setStateList(country);
		    	nonUSZipEditText.setText(nonUSZip);
		    	// Comes after setStateList, because setStateList resets the state selection to 0.
		    	stateDropdown.setSelection(state, true);
		    	zipEditText.setText(zip);
			}
		});
    }
    
    private void saveEvent() {
    	
    	TimeZone tz = TimeZone.getDefault();
    	Date now = new Date();
    	// Integer division turns the device's offset into whole hours. For example, -18000000 ms
    	// becomes -5, and a half-hour zone such as +5:30 truncates to 5. The result is then
    	// matched against app.timezones by TimezoneOffset.
    	int offsetFromUtc = tz.getOffset(now.getTime()) / (1000*60*60);

    	Timezone selectedTimezone = null;
    	for (Timezone t : app.timezones) {
    		if (t.TimezoneOffset == offsetFromUtc) {
    			selectedTimezone = t;
    			break;
    		}
    	}
    	
		// Negates the offset, so a -5 zone gives +18000000 ms. Adding it shifts the local times to
		// offset zero before they are formatted for the request.
		long diff = -1 * (selectedTimezone.TimezoneOffset * 60 * 60 * 1000);
		
		// Shifting clones leaves startDate and endDate in local time, so the form is unchanged if
		// the save fails.
		Date modifiedStart = (Date) startDate.clone();
		Date modifiedEnd = (Date) endDate.clone();
		
		modifiedStart.setTime(modifiedStart.getTime() + diff);
		modifiedEnd.setTime(modifiedEnd.getTime() + diff);
		
    	String title = titleEditText.getText().toString().trim();
    	String description;
    	String start = dateTimeFormatter.format(modifiedStart);
    	String end = dateTimeFormatter.format(modifiedEnd);
    	
    	if (title.equals("")) {
    		showToast("Please enter a title for the event.", Toast.LENGTH_SHORT);
    	}
    	else if (start.equals("")) {
    		showToast("Please enter a start time for the event.", Toast.LENGTH_SHORT);
    	}
    	else if (end.equals("")) {
    		showToast("Please enter an end time for the event.", Toast.LENGTH_SHORT);
    	}
    	else {
    		boolean isAllDay = allDayCheckbox.isChecked();
	    	String location = "";
	    	String address = "";
	    	String city = "";
	    	int timezoneID;
	    	int nationId;
	    	int stateId = 0;
	        String zip = "";
	        String nonUSZip = "";
	        
	        description = descriptionEditText.getText().toString().trim();
	        location = locationTitleEditText.getText().toString().trim();
	        // The dropdown position plus one is the country id sent to the server. Position 0
	        // becomes 1, and loading subtracts 1 again.
	        nationId = countryDropdown.getSelectedItemPosition()+1;
	        address = addressEditText.getText().toString().trim();
	        city = cityEditText.getText().toString().trim();
	        
	        timezoneID = selectedTimezone.TimezoneID;
	        
	        if (stateDropdown.isEnabled()) {
	        	// The dropdown shows State.code, but the request carries State.id, looked up by
	        	// the same position in that country's list. A disabled dropdown leaves stateId at
	        	// 0.
	        	stateId = app.states.get(nationId - 1).get(stateDropdown.getSelectedItemPosition()).id;
	        }
	        zip = zipEditText.getText().toString().trim();
	        nonUSZip = nonUSZipEditText.getText().toString().trim();
	        
	        
	        HashMap<String, HashMap<String, String>> params = new HashMap<String, HashMap<String, String>>();
			HashMap<String, String> data = new HashMap<String, String>();
			
			// Reads the stored login token, or an empty string when none is saved.
			data.put("Token", getSharedPreferences("LoginInfo", MODE_PRIVATE).getString("Token", ""));
			// "0" for a new event. Adding and editing use the same request type, and only this ID
			// tells them apart.
			data.put("ID", String.valueOf(eventID));
			data.put("Title", title);
			data.put("Description", description);
			// String.valueOf gives "true" or "false".
			data.put("IsAllDay", String.valueOf(isAllDay));
			data.put("StartDate", start);
			data.put("EndDate", end);
			data.put("Location", location);
			data.put("LocationAddress", address);
			data.put("LocationCity", city);
			data.put("LocationCountryID", String.valueOf(nationId));
			data.put("LocationNonUSPostalCode", nonUSZip);
			data.put("LocationStateID", String.valueOf(stateId));
			data.put("LocationZip", zip);
			data.put("TimeZoneID", String.valueOf(timezoneID));
			
			params.put("Data", data);
			
			// The response comes back through onRequestCompleted under
			// REQUEST_EDIT_CALENDAR_EVENT.
			makeRequest(REQUEST_EDIT_CALENDAR_EVENT, params);
    	}
    }
    
    private void deleteEvent() {
    	HashMap<String, HashMap<String, String>> params = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("Token", getSharedPreferences("LoginInfo", MODE_PRIVATE).getString("Token", ""));
		data.put("ID", String.valueOf(eventID));
		
		params.put("Data", data);
		
		// Handled in onRequestCompleted under REQUEST_DELETE_CALENDAR_EVENT.
		makeRequest(REQUEST_DELETE_CALENDAR_EVENT, params);
    }
    
    /**
     * Rebuilds the same stateList object that stateAdapter wraps, so the adapter needs only
     * notifyDataSetChanged at the end. A null app.states, or a position past its end, disables the
     * state dropdown and zipEditText and leaves only nonUSZipEditText usable.
     */
    private void setStateList(int country) {
    	stateListCountry = country;
    	stateList.clear();
    	if (app.states != null && country < app.states.size()) {
	    	for (State s : app.states.get(country)) {
	    		stateList.add(s.code);
	    	}
	    	stateDropdown.setEnabled(true);
	    	// Every rebuild starts at the first state, so any saved state selection must be
	    	// applied after this call.
	    	stateDropdown.setSelection(0);
	    	
	    	// Position 0 enables zipEditText; any other country with states enables
	    	// nonUSZipEditText instead.
	    	if (country == 0) {
	    		zipEditText.setEnabled(true);
	    		nonUSZipEditText.setEnabled(false);
	    	}
	    	else {
	    		zipEditText.setEnabled(false);
	    		nonUSZipEditText.setEnabled(true);
	    	}
    	}
    	else {
    		stateDropdown.setEnabled(false);
    		zipEditText.setEnabled(false);
    		nonUSZipEditText.setEnabled(true);
    		
    	}
    	
    	stateAdapter.notifyDataSetChanged();
    }
    
    /**
     * Undoes a cancelled date or time pick by parsing the text fields, which only change when a
     * pick completes. The checkbox chooses the format. On a parse error the stack trace is printed
     * and the dates keep whatever the dialogs left in them.
     */
    private void resetTimes() {
    	try {
    		if (allDayCheckbox.isChecked()) {
        		startDate.setTime(dateFormatter.parse(startEditText.getText().toString()).getTime());
        		endDate.setTime(dateFormatter.parse(endEditText.getText().toString()).getTime());
        	}
        	else {
        		startDate.setTime(dateTimeFormatter.parse(startEditText.getText().toString()).getTime());
        		endDate.setTime(dateTimeFormatter.parse(endEditText.getText().toString()).getTime());
        	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }

    @Override
	protected void onRequestCompleted(String requestType, JSONObject result) {
		// Every branch follows the same shape: a null result gives a short generic toast, a
		// non-blank "Error" is shown as a long toast, and anything else counts as success.
		if (requestType.equals(REQUEST_GET_CALENDAR_EVENT_DETAILS)) {
			if (result != null) {
				try {
					if (!result.isNull("Error") && !result.getString("Error").trim().equals("")) {
						showToast(result.getString("Error"), Toast.LENGTH_LONG);
					}
					else {
						String title = "";
				    	String description = "";
				    	int timezone = 0;
				    	String start = "";
				    	String end = "";
				    	boolean allDay = false;
				    	String location = "";
				    	String address = "";
				    	String city = "";
				    	int country = 0;
				    	String nonUSZip = "";
				    	int state = 0;
				    	String zip = "";
				    	
				    	if (!result.isNull("MemberID")) {
				    		memberID = result.getInt("MemberID");
				    	}
    	
				    	
				    	if (!result.isNull("Title")) {
				    		title = result.getString("Title");
				    	}
				    	
				    	if (!result.isNull("Description")) {
				    		description = result.getString("Description");
				    	}
				    	
				    	if (!result.isNull("TimeZoneID")) {
				    		// Turns the server's one-based id into a zero-based index.
				    		timezone = result.getInt("TimeZoneID")-1;
				    	}
				    	
				    	if (!result.isNull("Start")) {
				    		// The cast to long happens before multiplying by 1000, so fractional
				    		// seconds are dropped. For example, 1000.9 becomes 1000 and then
				    		// 1000000 ms.
				    		startDate.setTime((long)result.getDouble("Start") * 1000);
				    		start = dateTimeFormatter.format(startDate);
				    	}

				    	if (!result.isNull("End")) {
				    		endDate.setTime((long)result.getDouble("End") * 1000);
				    		end = dateTimeFormatter.format(endDate);
				    	}
				    	
				    	if (!result.isNull("IsAllDay")) {
				    		allDay = result.getBoolean("IsAllDay");
				    	}
				    	
				    	if (!result.isNull("Location")) {
				    		location = result.getString("Location");
				    	}
				    	
				    	if (!result.isNull("LocationAddress")) {
				    		address = result.getString("LocationAddress");
				    	}

				    	if (!result.isNull("LocationCity")) {
				    		city = result.getString("LocationCity");
				    	}
				    	
				    	// Turns the one-based country id into a dropdown position. A missing, 0 or
				    	// negative id keeps position 0.
				    	if (!result.isNull("LocationCountryID") && result.getInt("LocationCountryID") > 0) {
				    		country = result.getInt("LocationCountryID") - 1;
				    	}
				    	
				    	if (!result.isNull("LocationNonUSPostalCode")) {
				    		nonUSZip = result.getString("LocationNonUSPostalCode");
				    	}
				    	
				    	// Checks the country index against app.states before using it. It then
				    	// searches that country's list for the State whose id matches and keeps
				    	// its position; when none matches, the state stays at 0.
				    	if (!result.isNull("LocationStateID") && result.getInt("LocationStateID") > 0 
				    			&& result.getInt("LocationCountryID")-1 >= 0 && result.getInt("LocationCountryID")-1 < app.states.size()) {
				    		ArrayList<State> theStates = app.states.get(result.getInt("LocationCountryID") - 1);
				    		for (int i = 0; i < theStates.size(); i++) {
				    			if (theStates.get(i).id == result.getInt("LocationStateID")) {
				    				state = i;
				    				break;
				    			}
				    		}
				    	}
				    	
				    	if (!result.isNull("LocationZip")) {
				    		zip = result.getString("LocationZip");
				    	}
					
				    	// Passes the collected values to updateFields, which writes them into the
				    	// widgets on the UI thread.
				    	updateFields(title, description, timezone, start, end, allDay, location, address, city, country, state, zip, nonUSZip);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				showToast("There was an error loading event details.", Toast.LENGTH_SHORT);
			}
		} else if (requestType.equals(REQUEST_EDIT_CALENDAR_EVENT)) {
			if (result != null) {
				try {
					if (!result.isNull("Error") && !result.getString("Error").trim().equals("")) {
						showToast(result.getString("Error"), Toast.LENGTH_LONG);
					}
					else {
						showToast("Event saved.", Toast.LENGTH_SHORT);
			        	HashMap<String, String> eventParameters = new HashMap<String, String>();
			        	eventParameters.put(AnalyticsConstants.ANALYTICS_KEY_EVENT_NAME, titleEditText.getText().toString().trim());
			            // Logs the save to Flurry under the event title, then returns RESULT_OK
			            // with no data.
			            FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_EVENT_ADD, eventParameters);
						setResult(RESULT_OK);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				showToast("There was an error saving the event.", Toast.LENGTH_SHORT);
			}
		} else if (requestType.equals(REQUEST_DELETE_CALENDAR_EVENT)) {
			if (result != null) {
				try {
					if (!result.isNull("Error") && !result.getString("Error").trim().equals("")) {
						showToast(result.getString("Error"), Toast.LENGTH_LONG);
					}
					else if (!result.isNull("WasDeleted") && result.getBoolean("WasDeleted")) {
						showToast("Event deleted.", Toast.LENGTH_SHORT);
						HashMap<String, String> eventParameters = new HashMap<String, String>();
			        	eventParameters.put(AnalyticsConstants.ANALYTICS_KEY_EVENT_NAME, titleEditText.getText().toString().trim());
			            FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_EVENT_REMOVE, eventParameters);
			            Intent i = new Intent();
			            // The "deleted" extra lets the caller tell a deletion apart from a save,
			            // since both return RESULT_OK.
			            i.putExtra("deleted", true);
						setResult(RESULT_OK, i);
						finish();
					}
					else {
						showToast("There was an error deleting the event.", Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				showToast("There was an error deleting the event.", Toast.LENGTH_SHORT);
			}
		}
	}

}
