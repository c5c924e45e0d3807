/*
 * Shows a form that adds a new prospect or edits a stored one, and keeps each prospect in the
 * private "Prospects" preferences as separate entries keyed by its numeric id followed by a field
 * name. onCreate picks the mode from the launching intent's "ID" extra, loads any stored fields
 * into the text boxes and wires the buttons and date field. The date picker edits selectedDate,
 * which the save step reads through prospect.nextAction. Saving or deleting commits the
 * preferences, sets RESULT_OK and finishes. A new prospect saved while online is also logged to
 * analytics and posted to the email-contact web request, whose reply arrives in
 * onRequestCompleted.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEditProspectActivity extends BWWAsyncActivity {
	
	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog switch on it to build and
	 * refresh the date picker.
	 */
	private static final int DIALOG_DATE_PICKER = 0;
	
	EditText firstNameEditText, lastNameEditText, emailEditText, phoneEditText, nextActionEditText, notesEditText;
	Button saveButton, deleteButton;
	SimpleDateFormat dateFormatter;
	
	/**
	 * True when the intent has no "ID" extra; it hides the delete button and decides whether
	 * saving advances "Count" and sends the email request.
	 */
	boolean isNewProspect;
	
	// The current prospect being edited
	Prospect prospect;
	
	// The date chosen in the date picker
	Date selectedDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_edit_prospect_activity);
		
		dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
		
		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		phoneEditText = (EditText) findViewById(R.id.phoneEditText);
		
		nextActionEditText = (EditText) findViewById(R.id.nextActionEditText);
		// Tapping the field opens the date picker; this code sets the field's text only from the
		// stored or picked date.
		nextActionEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_DATE_PICKER);
			}
		});
		
		notesEditText = (EditText) findViewById(R.id.notesEditText);
		
		// Delete prospect listener
		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			    // Not cancelable, so Back or a touch outside does not close it; only Yes or No
			    // does.
			    builder.setMessage("Are you sure you want to delete this prospect?")
			    	   .setCancelable(false)
			    	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    		   public void onClick(DialogInterface dialog, int id) {
			    			   deleteProspect();
			    		   }
			    	   })
			    	   .setNegativeButton("No", new DialogInterface.OnClickListener() {
			    		   public void onClick(DialogInterface dialog, int id) {
			    			   dialog.cancel();
			    		   }
			    	   });
		    
			    // Display the alert dialog
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		});
		
		// Done editing, save the prospect
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveProspect();	
			}
		});
		
		// Check to see if we are adding or editing a prospect
		prospect = new Prospect();
		SharedPreferences userProspects = getSharedPreferences("Prospects", MODE_PRIVATE);
		Intent intent = getIntent();
		
		// Start filling out our data
		if (intent.hasExtra("ID")) {
			isNewProspect = false;
			
			// Keys join the id and the field name, so id 3 reads "3FirstName", "3LastName" and so
			// on; a missing key loads as an empty string.
			prospect.id = intent.getIntExtra("ID", 0);
			prospect.firstName = userProspects.getString(prospect.id + "FirstName", "");
			prospect.lastName = userProspects.getString(prospect.id + "LastName", "");
			prospect.email = userProspects.getString(prospect.id + "Email", "");
			prospect.phone = userProspects.getString(prospect.id + "Phone", "");
			
			// NextAction is optional and stored as epoch milliseconds; when it is absent the field
			// stays blank, prospect.nextAction stays null and the picker opens on today.
			if (userProspects.contains(prospect.id + "NextAction")) {
				prospect.nextAction = new Date(userProspects.getLong(prospect.id + "NextAction", 0));
				
				// selectedDate and prospect.nextAction are now the same Date object, so the
				// picker's in-place edits change the prospect as well.
				selectedDate = prospect.nextAction;
				
				nextActionEditText.setText(dateFormatter.format(selectedDate));
			}
			else {
				selectedDate = new Date();
			}
			
			prospect.notes = userProspects.getString(prospect.id + "Notes", "");
			
			firstNameEditText.setText(prospect.firstName);
			lastNameEditText.setText(prospect.lastName);
			emailEditText.setText(prospect.email);
			phoneEditText.setText(prospect.phone);
			notesEditText.setText(prospect.notes);
		}
		else {
			isNewProspect = true;
			
			// A new prospect takes the current "Count" as its id, 0 when nothing has been saved;
			// saving stores id + 1, so the next new prospect gets the following id.
			prospect.id = userProspects.getInt("Count", 0);
			selectedDate = new Date();
			
			deleteButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than DIALOG_DATE_PICKER.
		Dialog dialog = null;
		
		switch (id) {
			// Date picker for the next action call
			case DIALOG_DATE_PICKER:
				DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Date.setYear takes years since 1900, so a picked 2012 is stored as 112;
						// the months are 0-based on both sides. The day goes to 1 first, so a 31st
						// does not roll the new year or month over into the next month.
						selectedDate.setDate(1);
						selectedDate.setYear(year-1900);
						selectedDate.setMonth(monthOfYear);
						selectedDate.setDate(dayOfMonth);
						
						// Also gives a prospect with no stored date a nextAction, which is what
						// makes saving write the NextAction key.
						prospect.nextAction = selectedDate;
						
						nextActionEditText.setText(dateFormatter.format(selectedDate));
					}
				};
				
				// Date keeps years since 1900, so 1900 is added back for the picker; the activity
				// reuses this dialog, and later openings take their date from onPrepareDialog.
				dialog = new DatePickerDialog(this, mDateSetListener, selectedDate.getYear()+1900, selectedDate.getMonth(), selectedDate.getDate());
				
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			// Because the dialog is reused, each opening resets it to selectedDate, such as the
			// last picked date or the stored next action.
			case DIALOG_DATE_PICKER:
				((DatePickerDialog)dialog).updateDate(selectedDate.getYear()+1900, selectedDate.getMonth(), selectedDate.getDate());
				
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Validates the input and saves the prospect to the preferences
	 */
	private void saveProspect() {
		// Make sure the first name is at least provided
		if (firstNameEditText.getText().toString().trim().equals("")) {
			// The text is trimmed before the check, so a name of only spaces counts as empty;
			// nothing is saved and the form stays open.
			showToast("Please enter a first name for your prospect.", Toast.LENGTH_LONG);
		}
		// Validate the email address, if one is provided
		else if (!emailEditText.getText().toString().trim().equals("") && !isValidEmail(emailEditText.getText().toString().trim())) {
			showToast("Please enter a valid email address.", Toast.LENGTH_LONG);
		}
		// Everything is valid, save the data
		else {
			SharedPreferences userProspects = getSharedPreferences("Prospects", MODE_PRIVATE);
			Editor editor = userProspects.edit();
			// Every text field is written trimmed, empty ones included, so clearing a box on edit
			// clears the stored value; for id 3 this writes "3FirstName" and so on.
			editor.putString(prospect.id + "FirstName", firstNameEditText.getText().toString().trim());
			editor.putString(prospect.id + "LastName", lastNameEditText.getText().toString().trim());
			editor.putString(prospect.id + "Email", emailEditText.getText().toString().trim());
			editor.putString(prospect.id + "Phone", phoneEditText.getText().toString().trim());
			// With no stored or picked date, no NextAction key is written.
			if (prospect.nextAction != null) editor.putLong(prospect.id + "NextAction", prospect.nextAction.getTime());
			editor.putString(prospect.id + "Notes", notesEditText.getText().toString().trim());
			// Count goes into the same commit as the fields, so both are stored together.
			if (isNewProspect) editor.putInt("Count", prospect.id + 1);	// Increase our count of prospects
			editor.commit();
			
			// Edits are saved locally only; just a new prospect, and only while online, is logged
			// and emailed.
			if (isNewProspect && isOnline()) {
				// Log the event
				HashMap<String, String> FlurryHashMap = new HashMap<String, String>();
				FlurryHashMap.put(AnalyticsConstants.ANALYTICS_KEY_PROSPECT_NAME, firstNameEditText.getText().toString().trim());
				FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_PROSPECT_ADD, FlurryHashMap);
				
				// Email the prospect information
				sendEmail();
			}
			
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Deletes a prospect from the preferences
	 */
	private void deleteProspect() {
		SharedPreferences userProspects = getSharedPreferences("Prospects", MODE_PRIVATE);
		Editor editor = userProspects.edit();
		// Removes the six field keys that saving writes; Count is left unchanged.
		editor.remove(prospect.id + "FirstName");
		editor.remove(prospect.id + "LastName");
		editor.remove(prospect.id + "Email");
		editor.remove(prospect.id + "Phone");
		editor.remove(prospect.id + "NextAction");
		editor.remove(prospect.id + "Notes");
		editor.commit();
		
		// Log the event
		HashMap<String, String> FlurryHashMap = new HashMap<String, String>();
		// The name is read from the text box, so any unsaved edit made before deleting is what
		// gets logged.
		FlurryHashMap.put(AnalyticsConstants.ANALYTICS_KEY_PROSPECT_NAME, firstNameEditText.getText().toString().trim());
		FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_PROSPECT_REMOVE, FlurryHashMap);
		
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * Sends this prospect's information to the email contact service
	 */
	private void sendEmail() {
		if (isOnline()) {
			HashMap<String, String> params = new HashMap<String, String>();
			// Unlike the saved copy, these values are sent untrimmed; with no date chosen
			// NextActionDate is sent as "01/01/1970", otherwise as the field's MM/dd/yyyy text.
			params.put("FirstName", firstNameEditText.getText().toString());
			params.put("LastName", lastNameEditText.getText().toString());
			params.put("Email", emailEditText.getText().toString());
			params.put("Phone", phoneEditText.getText().toString());
			
			// Set the next action date
			if (!nextActionEditText.getText().toString().equals("")) params.put("NextActionDate", nextActionEditText.getText().toString());
			else params.put("NextActionDate", "01/01/1970");
			
			params.put("Note", notesEditText.getText().toString());
			
			makeRequest(BWWAsyncActivity.REQUEST_EMAIL_CONTACT, params);
		}
	}
	
	// Regular expression for email
	private boolean isValidEmail(String email) {
	    Pattern pattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	    Matcher matcher = pattern.matcher(email);
	    return matcher.matches();
	}

	@Override
	protected void onRequestCompleted(String request, JSONObject result) {
		// Only the email-contact reply is handled: a null result shows a short error toast, and a
		// non-blank "d" string in the reply is shown to the user as is.
		if (request.equals(BWWAsyncActivity.REQUEST_EMAIL_CONTACT)) {
			if (result != null) {
				try {
					if (!result.isNull("d") && !result.getString("d").trim().equals("")) {
						showToast(result.getString("d"), Toast.LENGTH_LONG);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				showToast("There was an error sending the email request.", Toast.LENGTH_SHORT);
			}
		}
	}
}
