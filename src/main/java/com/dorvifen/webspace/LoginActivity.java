/*
 * Login screen that requires a non-empty IBO Number and password, posts them nested under
 * "Credentials" through makeRequest, and handles the reply in onRequestCompleted. On success, it
 * saves or clears the remembered credentials according to the checkbox, stores the email and a
 * session token with a one-week renewal time, then opens MainTabActivity and finishes. On an error
 * reply, it shows the message and clears the saved credentials. The LoginInfo shared preferences
 * are both the store written here and the source used to prefill the fields on creation.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BWWAsyncActivity
{
	public static final int APP_TYPE = 0;

	private EditText loginField;
	private EditText passwordField;

	private CheckBox rememberMeBox;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.login_activity);

    	this.loginField = (EditText)findViewById(R.id.loginEditText);
    	this.passwordField = (EditText)findViewById(R.id.passwordEditText);

    	Button loginButton = (Button)findViewById(R.id.loginButton);
    	loginButton.setOnClickListener(new View.OnClickListener()
        {
	   		public void onClick(View view)
	   		{
	   			// Values are trimmed first, so a field holding only spaces counts as empty.
	   			if (loginField.getText() == null || loginField.getText().toString().trim().length() == 0)
	   			{
	   				showToast("IBO Number is required.", Toast.LENGTH_LONG);
	   				return;
	   			}

	   			if (passwordField.getText() == null || passwordField.getText().toString().trim().length() == 0)
	   			{
	   				showToast("Owner Password is required.", Toast.LENGTH_LONG);
	   				return;
	   			}

	   			loginWithEnteredCredentials(loginField.getText().toString().trim(), passwordField.getText().toString().trim());
	    	}
        });

    	SharedPreferences prefs = getSharedPreferences("LoginInfo", Activity.MODE_PRIVATE);

    	// Prefills the fields from remembered values, or with empty text when none are saved.
    	this.loginField.setText(prefs.getString("Username", ""));
    	this.passwordField.setText(prefs.getString("Password", ""));

    	this.rememberMeBox = (CheckBox)findViewById(R.id.rememberMeCheckbox);
    	// Checked exactly when a Username is stored, which only a successful remembered login
    	// leaves in place.
    	this.rememberMeBox.setChecked(prefs.contains("Username"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void loginWithEnteredCredentials(String username, String password)
	{
		// When offline, no request is made and only a toast is shown.
		if (isOnline())
		{
			HashMap<String, HashMap<String, String>> postValues = new HashMap<String, HashMap<String, String>>();

			HashMap<String, String> credentials  = new HashMap<String, String>();

			credentials.put("Username", username);
			credentials.put("Password", password);

			postValues.put("Credentials", credentials);

			makeRequest(REQUEST_LOGIN, postValues);
		}
		else
			showToast("Login failed. Please check your internet connection.", Toast.LENGTH_LONG);
	}

	@Override
	protected void onRequestCompleted(final String requestType, final JSONObject result)
	{
		if (requestType.equals(REQUEST_LOGIN))
		{
			if (result != null)
			{
				try
				{
					// Success means "Error" is absent, null, or blank after trimming.
					if (result.isNull("Error") || result.getString("Error").trim().equals(""))
					{
						SharedPreferences prefs = getSharedPreferences("LoginInfo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();

						// Reads the fields again at reply time, so what is saved is their current
						// trimmed text.
						if (this.rememberMeBox.isChecked())
						{
							editor.putString("Username", this.loginField.getText().toString().trim());
							editor.putString("Password", this.passwordField.getText().toString().trim());
							editor.putBoolean("AutoLogin", true);
						}
						else
						{
							editor.remove("Username");
		   					editor.remove("Password");
		   					editor.remove("AutoLogin");
						}

						// The email becomes the analytics user id and is also saved for later use.
						if (!result.isNull("UserEmail"))
						{
							FlurryAgent.setUserId(result.getString("UserEmail"));

							String email = result.getString("UserEmail");
							editor.putString("UserEmail", email);
						}

						// The editor is committed only on this path; without a token, the changes
						// are discarded and the user stays on this screen.
						if (!result.isNull("SessionToken"))
		   				{
		   					editor.putString("Token", result.getString("SessionToken"));

		   					// Session is renewed after one week
		   					long renewalTime = System.currentTimeMillis() + 604800000L;
		   					// 604800000 ms is 7 × 24 × 3600 × 1000, so a login at time t renews at
		   					// t plus one week.
		   					editor.putLong("RenewalTime", renewalTime);
		   					editor.commit();

		   					Intent i = new Intent(getApplicationContext(), MainTabActivity.class);
		   					startActivity(i);

		   					// Finishing removes the login screen so that back does not return to
		   					// it.
		   					finish();
		   				}
		   				else
		   					Log.e("BWW", "No session token in login response!");
					}
					else
					{
						showToast(result.getString("Error"), Toast.LENGTH_LONG);

						SharedPreferences prefs = getSharedPreferences("LoginInfo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Removing Username makes the remember-me box start unchecked on the next
						// visit.
						editor.remove("Username");
						editor.remove("Password");
						editor.commit();

						FlurryAgent.setUserId("");
					}
				}
				catch (JSONException e)
				{
					// A malformed reply is only logged; the user sees no message.
					e.printStackTrace();
				}
			}
			else showToast("There was an error logging in.", Toast.LENGTH_LONG);
		}
	}
}
