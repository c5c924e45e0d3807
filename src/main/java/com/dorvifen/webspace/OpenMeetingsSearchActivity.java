/*
 * Lets the user pick a state from a spinner and lists upcoming open meetings for it, opening a
 * meeting's details on tap. The spinner is filled from the first list in app.states, with a
 * placeholder at index 0. Choosing a real state sends a request with a stored token and the state
 * id. onRequestCompleted then parses the JSON reply into openMeetingsList, sorts it and refreshes
 * the ListView that shares that list.
 */
package com.dorvifen.webspace;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenMeetingsSearchActivity extends BWWAsyncActivity {
	private ArrayList<ListedOpenMeeting> openMeetingsList;
	private ArrayList<String> stateList;
	private Spinner stateDropdown;
	private ArrayAdapter<String> stateAdapter;
	private ListView openMeetingsListView;
	private OpenMeetingAdapter openMeetingAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.open_meetings_search_activity);

		// Without states the spinner could not map a selection to an id, so the screen closes at
		// once; the return keeps the rest of onCreate from running after finish().
		if (app.states == null || app.states.size() <= 0)
		{
			showToast("State list not found.", Toast.LENGTH_SHORT);
			finish();
			return;
		}

        openMeetingsList = new ArrayList<ListedOpenMeeting>();
        stateList = new ArrayList<String>();
        
     // Initialize the ListView
		openMeetingsListView = (ListView)findViewById(R.id.meetingsList);

		// The adapter and the click listener both read openMeetingsList, so results are filled
		// into this same list in place rather than into a new one.
		openMeetingAdapter = new OpenMeetingAdapter(this, 0, openMeetingsList);
		openMeetingsListView.setAdapter(openMeetingAdapter);

		stateDropdown = (Spinner)findViewById(R.id.stateDropdown);
		stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stateList);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateDropdown.setAdapter(stateAdapter);
		
		openMeetingsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent i = new Intent(getApplicationContext(), ViewEventActivity.class);
				// The event id goes under the ID extra; positions match list indices because the
				// adapter is backed by this same list.
				i.putExtra("ID", openMeetingsList.get(position).id);
				startActivity(i);
			}
		});

		stateDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

			// Selecting position 3 loads the id of app.states.get(0).get(2), since stateList is
			// offset by the placeholder; re-selecting the placeholder leaves the current results
			// shown.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the "No selection" entry
				if (position > 0)
					getOpenMeetings(app.states.get(0).get(position - 1).id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
			}			
		});
		
		getStateList();
    }
	
	private void getStateList()
	{
		// stateList keeps the order of app.states.get(0) after the placeholder, which the
		// selection listener relies on to map positions back to ids.
		stateList.clear();
		stateList.add("No selection");
		for (State state : app.states.get(0)) {
			stateList.add(state.code);
		}
		
		stateAdapter.notifyDataSetChanged();
	}
	
	private void getOpenMeetings(int stateId)
	{
		// Old results are dropped before the request, and the view is told at once, since a failed
		// reply tells it nothing.
		openMeetingsList.clear();
		openMeetingAdapter.notifyDataSetChanged();
		
		HashMap<String, HashMap<String, String>> args = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The token comes from the LoginInfo preferences and is empty if none is stored; the
		// params are nested under Data in the request arguments.
		SharedPreferences preferences = getSharedPreferences("LoginInfo", MODE_PRIVATE);
		
		params.put("Token", preferences.getString("Token", ""));
		params.put("StateId", String.valueOf(stateId));
		
		args.put("Data", params);
		
		makeRequest(REQUEST_GET_OPEN_MEETINGS, args);
	}

	@Override
	protected void onRequestCompleted(String requestType, JSONObject result) {
		// Responses are matched by the same address passed to makeRequest in getOpenMeetings.
		if (requestType.equals(REQUEST_GET_OPEN_MEETINGS))
		{
	    	if (result != null)
			{
				try {
					// A null or blank Error field counts as success; otherwise its text is shown
					// as a long toast.
					if (result.isNull("Error") || result.getString("Error").trim().equals("")) {
						JSONArray meetingsArray = result.getJSONArray("OpenMeetings");
						for (int i = 0; i < meetingsArray.length(); i++)
						{
							JSONObject jsonMeeting = meetingsArray.getJSONObject(i);
								
							ListedOpenMeeting meeting = new ListedOpenMeeting();
							meeting.id = jsonMeeting.getInt("EventId");
							meeting.city = jsonMeeting.getString("City");
							// UtcOffset is in hours, so -5 gives -5 * 3600 * 1000 = -18,000,000
							// ms.
							meeting.utcOffsetMillis = jsonMeeting.getInt("UtcOffset") * 3600 * 1000;
							
							// The cast binds before the multiply, so fractional seconds are
							// dropped first: a Start of 1700.9 becomes 1,700,000 ms, and the
							// offset is then added.
							meeting.startTime = new Date((long)jsonMeeting.getDouble("Start") * 1000 + meeting.utcOffsetMillis);
							meeting.endTime = new Date((long)jsonMeeting.getDouble("End") * 1000 + meeting.utcOffsetMillis);
							meeting.isOpenMeeting = true;

							// DbStart and DbEnd are optional: any failure here is only logged and
							// the meeting is still added.
							try {
								meeting.dbStartTime = jsonMeeting.getString("DbStart");
	            				meeting.dbEndTime = jsonMeeting.getString("DbEnd");
	            			} catch (Exception ex) { ex.printStackTrace(); }

	            			openMeetingsList.add(meeting);
						}
						// Sorting happens before the refresh so rows appear in
						// MeetingTimeComparator order.
						Collections.sort(openMeetingsList, new MeetingTimeComparator());
						openMeetingAdapter.notifyDataSetChanged();
					} else
						showToast(result.getString("Error"), Toast.LENGTH_LONG);
				} catch (JSONException e) {
					// A malformed reply is only logged, and no message is shown to the user.
					e.printStackTrace();
				}
			} else
				showToast("There was an error fetching calendar events.", Toast.LENGTH_SHORT);
		}
	}
}
