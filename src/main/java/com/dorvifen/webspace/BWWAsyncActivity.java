package com.dorvifen.webspace;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base for screens that call the web service; subclasses handle replies in onRequestCompleted,
 * keyed by request URL.
 */
public abstract class BWWAsyncActivity extends BWWActivity {
	
	// The service address; the "bww.host" system property points a run at another server.
	private static final String HOST = System.getProperty("bww.host", "https://services.prospect-host.example/V2");
	
	// Web service requests
	public static final String REQUEST_LOGIN					= HOST + "/Mobile.asmx/Login";
	public static final String REQUEST_GET_CALENDAR_LIST_OPTIONS= HOST + "/Mobile.asmx/GetCalendarListOptions";
	public static final String REQUEST_GET_CALENDAR_EVENTS		= HOST + "/Mobile.asmx/GetCalendarEvents";
	public static final String REQUEST_GET_CALENDAR_EVENT_DETAILS=HOST + "/Mobile.asmx/GetCalendarEventDetails";
	public static final String REQUEST_EDIT_CALENDAR_EVENT		= HOST + "/Mobile.asmx/EditCalendarEvent";
	public static final String REQUEST_DELETE_CALENDAR_EVENT	= HOST + "/Mobile.asmx/DeleteCalendarEvent";
	public static final String REQUEST_GET_DOWNLOAD_SPEED_TEST	= HOST + "/Mobile.asmx/GetDownloadSpeedTest";
	public static final String REQUEST_GET_VIDEO_LIST			= HOST + "/Mobile.asmx/GetVideoList";
	public static final String REQUEST_GET_PUBLIC_VIDEO			= HOST + "/Mobile.asmx/GetPublicVideo";
	public static final String REQUEST_GET_OPEN_MEETINGS		= HOST + "/Mobile.asmx/GetUpcomingOpenMeetings";
	public static final String REQUEST_GET_HELP_TEXT			= HOST + "/Mobile.asmx/GetHelpText";
	public static final String REQUEST_EMAIL_CONTACT			= HOST + "/Mobile.asmx/EmailContact";
	
	// Helpers for requests
	protected MyProgressDialog progressDialog;
	
	protected BWWApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast needs BWWApplication to be the application class declared in the manifest.
		app = (BWWApplication)getApplicationContext();
		
		// Built here so onDestroy can always dismiss it.
		progressDialog = MyProgressDialog.build(this, null, null, true);
	}
	
	@Override
	protected void onDestroy() {
		progressDialog.dismiss();
		
		super.onDestroy();
	}
	
	/**
	 * Makes a web request
	 * 
	 * @param request
	 * 	The request to make
	 * @param params
	 * 	A map containing values to be used with the request
	 */
	protected void makeRequest(String request, HashMap params) {
		if (isOnline()) {
			BetterAsyncTask async = new BetterAsyncTask(this, request);
			async.execute(new HashMap[]{params});
		}
		else {
			showToast(getStringFromResource(R.string.toast_offline), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Makes a web request whose Data holds only the stored session token
	 */
	protected void makeTokenRequest(String request) {
		HashMap<String, HashMap<String, String>> args = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Token", getSharedPreferences("LoginInfo", MODE_PRIVATE).getString("Token", ""));
		args.put("Data", params);
		makeRequest(request, args);
	}
	
	/**
	 * Asks for one event's details; the event editor and the event view both show them
	 */
	protected void getEventInfo(int eventID) {
		HashMap<String, HashMap<String, String>> params = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> requestParams = new HashMap<String, String>();
		
		// The token and offset come from the "LoginInfo" preferences. A missing token is sent as
		// an empty string, and a missing offset as 0.
		SharedPreferences prefs = getSharedPreferences("LoginInfo", MODE_PRIVATE);
		requestParams.put("Token", prefs.getString("Token", ""));
		requestParams.put("ID", String.valueOf(eventID));
		requestParams.put("UTCOffset", String.valueOf(prefs.getInt("TimezoneOffset", 0)));
		
		params.put("Data", requestParams);
		
		makeRequest(REQUEST_GET_CALENDAR_EVENT_DETAILS, params);
	}
	
	/**
	 * Handles the retrieved data of a finished request
	 * 
	 * @param request
	 * 	The type of request that was made
	 * @param resultData
	 * 	The resulting data
	 */
	protected abstract void onRequestCompleted(String request, JSONObject resultData);
}
