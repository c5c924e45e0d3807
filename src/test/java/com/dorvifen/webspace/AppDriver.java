package com.dorvifen.webspace;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvifen.webspace.host.Start;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does, against the stand-in service. */
class AppDriver {

	private static PausedExecutorService requests;

	/**
	 * Starts the stand-in service and sets the connection. Requests wait for waitFor, so a reply
	 * never lands while a screen is still being set up.
	 */
	static void online(boolean connected) throws Exception {
		Start.online(connected);
		requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
	}

	/** Runs requests and the main looper until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			requests.runAll();
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T child(ActivityGroup group, String tag) {
		return (T) group.getLocalActivityManager().getActivity(tag);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Taps a date field and picks a day (month zero-based) in the date picker that it opens. */
	static void pickDate(Activity activity, int field, int year, int month, int day) {
		click(activity, field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Runs a started activity that the app asked for, of the expected class. */
	static <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in from the launcher as member 1001 and opens the main tabs. */
	static MainTabActivity login() throws Exception {
		online(true);
		LoginTabActivity tabs = Robolectric.buildActivity(LoginTabActivity.class).setup().get();
		final LoginActivity login = child(tabs, "login");
		type(login, R.id.loginEditText, "1001");
		type(login, R.id.passwordEditText, "owner1");
		click(login, R.id.loginButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		return started(MainTabActivity.class);
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/** Calls the stand-in service directly, as another device would. */
	static JSONObject call(String method, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("bww.host") + "/Mobile.asmx/" + method).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** Logs member 1001 in with the service and stores the token as the app does. */
	static String storeToken() throws Exception {
		online(true);
		JSONObject credentials = new JSONObject().put("Username", "1001").put("Password", "owner1");
		String token = call("Login", new JSONObject().put("Credentials", credentials)).getString("SessionToken");
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo", 0).edit().putString("Token", token).commit();
		return token;
	}

	/** Adds an event of member 1001 at a local start time, in the device's own time zone. */
	static int addEvent(String title, Calendar start, int hours, boolean allDay) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yyyy h:mm a");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, hours);
		int zone = TimeZone.getDefault().getOffset(start.getTimeInMillis()) / 3600000 + 13;
		JSONObject data = new JSONObject().put("Token", storeToken()).put("ID", "0").put("Title", title)
				.put("IsAllDay", String.valueOf(allDay)).put("StartDate", utc.format(start.getTime()))
				.put("EndDate", utc.format(end.getTime())).put("TimeZoneID", String.valueOf(zone));
		return call("EditCalendarEvent", new JSONObject().put("Data", data)).getInt("ID");
	}
}
