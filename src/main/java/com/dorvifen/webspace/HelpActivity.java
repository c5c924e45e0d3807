/*
 * Asks the service for the help text on creation, with an empty parameter map, and puts the
 * HelpText reply into the helpText view; a failed request or a missing or null field shows a short
 * error toast instead.
 */
package com.dorvifen.webspace;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Help tab: shows the help text that the service sends.
 */
public class HelpActivity extends BWWAsyncActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		makeRequest(REQUEST_GET_HELP_TEXT, new HashMap<String, String>());
	}

	@Override
	protected void onRequestCompleted(String request, JSONObject result) {
		try {
			// A null result means the request or its parsing failed.
			if (result == null || result.isNull("HelpText"))
				showToast("There was an error loading the help text.", Toast.LENGTH_SHORT);
			else
				((TextView) findViewById(R.id.helpText)).setText(result.getString("HelpText"));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
