/*
 * Reads the event ID and the is_editable flag from the intent, then loads the event with
 * getEventInfo and fills the title, description, time and location views from the reply. Edit
 * opens AddEditEventActivity for a result. An OK result is passed on, then either closes this view
 * when the editor reports a delete or reloads the details.
 */
package com.dorvifen.webspace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one event's details. An editable event (one of the member's own) offers Edit; a save or
 * delete there is passed back to the calendar as RESULT_OK, and a delete closes this view.
 */
public class ViewEventActivity extends BWWAsyncActivity {
	private static final int EDIT_EVENT_ACTIVITY = 0;

	private int eventID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_event_activity);

		// A missing ID reads as 0.
		eventID = getIntent().getIntExtra("ID", 0);

		Button editButton = (Button) findViewById(R.id.editButton);
		if (getIntent().getBooleanExtra("is_editable", false)) {
			editButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(getApplicationContext(), AddEditEventActivity.class);
					i.putExtra("ID", eventID);
					startActivityForResult(i, EDIT_EVENT_ACTIVITY);
				}
			});
		}
		else
			editButton.setVisibility(View.GONE);

		getEventInfo(eventID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_EVENT_ACTIVITY && resultCode == RESULT_OK) {
			// Set before either branch, so the calendar gets OK whether this view finishes now or
			// later by Back.
			setResult(RESULT_OK);
			if (data != null && data.getBooleanExtra("deleted", false))
				finish();
			else
				getEventInfo(eventID);
		}
	}

	@Override
	protected void onRequestCompleted(String requestType, JSONObject result) {
		if (result == null) {
			showToast("There was an error loading event details.", Toast.LENGTH_SHORT);
			return;
		}
		try {
			if (!result.isNull("Error") && !result.getString("Error").trim().equals("")) {
				showToast(result.getString("Error"), Toast.LENGTH_LONG);
				return;
			}
			// All-day events show only month, day and year; others add hour, minute and AM/PM.
			SimpleDateFormat format = new SimpleDateFormat(result.optBoolean("IsAllDay") ? "MM/dd/yyyy" : "MM/dd/yyyy h:mm a");
			// Start and End are seconds; the cast happens before the multiply, so 1.5 becomes 1
			// and then 1000 ms.
			Date start = new Date((long) result.getDouble("Start") * 1000);
			Date end = new Date((long) result.getDouble("End") * 1000);

			((TextView) findViewById(R.id.eventTitle)).setText(result.optString("Title"));
			((TextView) findViewById(R.id.eventDescription)).setText(result.optString("Description"));
			((TextView) findViewById(R.id.eventTime)).setText(format.format(start) + " - " + format.format(end));
			((TextView) findViewById(R.id.eventLocation)).setText((result.optString("Location") + "\n"
					+ result.optString("LocationAddress") + "\n" + result.optString("LocationCity")).trim());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
