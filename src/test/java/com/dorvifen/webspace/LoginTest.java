/*
 * Robolectric tests drive the login tab screen: each builds LoginTabActivity, takes one of its tab
 * children through AppDriver, types into fields, clicks buttons, and then checks toasts, the
 * LoginInfo shared preferences and the activity launched next. online(...) is called before the
 * tab activity is built, so the screen is set up with the intended network state. Replies that
 * come back from the service are awaited with waitFor conditions instead of fixed delays.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.VideoView;


import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.dorvifen.webspace.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Sets the network state before the tab activity is built and set up, then returns the child
	 * activity kept under the tab tag "login".
	 */
	private LoginActivity openLogin(boolean online) throws Exception {
		online(online);
		LoginTabActivity tabs = Robolectric.buildActivity(LoginTabActivity.class).setup().get();
		return child(tabs, "login");
	}

	/**
	 * The "LoginInfo" store, where the tests below expect the token, the remembered credentials
	 * and the user's email after a login.
	 */
	private SharedPreferences loginInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo", Activity.MODE_PRIVATE);
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
		LoginActivity login = openLogin(true);
		click(login, R.id.loginButton);
		// With both fields empty, only the IBO message appears, so the number is checked before
		// the password.
		assertEquals("IBO Number is required.", ShadowToast.getTextOfLatestToast());
		// Spaces around the number are accepted, but a password made only of spaces still counts
		// as missing, so both fields must be trimmed before the checks.
		type(login, R.id.loginEditText, " 1001 ");
		type(login, R.id.passwordEditText, "  ");
		click(login, R.id.loginButton);
		assertEquals("Owner Password is required.", ShadowToast.getTextOfLatestToast());
		// With no progress dialog showing, validation stopped the login before any request was
		// sent.
		assertFalse(login.progressDialog.isShowing());
	}

	@Test
	public void goodLoginStoresTokenAndRememberedCredentialsThenOpensMainTabs() throws Exception {
		final LoginActivity login = openLogin(true);
		type(login, R.id.loginEditText, "1001");
		type(login, R.id.passwordEditText, "owner1");
		((CheckBox) login.findViewById(R.id.rememberMeCheckbox)).setChecked(true);
		click(login, R.id.loginButton);
		// The login activity finishing marks the end of the round trip and the switch to the main
		// tabs, so the stored values are read only after that.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// The "" default makes a missing token fail here as length 0 instead of throwing.
		assertEquals(36, loginInfo().getString("Token", "").length());
		assertEquals("1001", loginInfo().getString("Username", null));
		// With remember-me checked, the password is stored exactly as typed.
		assertEquals("owner1", loginInfo().getString("Password", null));
		assertEquals("pat@example.com", loginInfo().getString("UserEmail", null));
		// The next activity launched must be MainTabActivity.
		started(MainTabActivity.class);

		// The next start fills the saved credentials and keeps remember-me checked.
		LoginActivity again = openLogin(true);
		assertEquals("1001", ((TextView) again.findViewById(R.id.loginEditText)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.rememberMeCheckbox)).isChecked());
	}

	@Test
	public void refusedLoginShowsServiceErrorAndClearsSavedCredentials() throws Exception {
		// Seeds a remembered user 1001 so that the screen fills in the number, and only the
		// password is typed below. The failed login must then remove both saved entries.
		loginInfo().edit().putString("Username", "1001").putString("Password", "old").commit();
		LoginActivity login = openLogin(true);
		type(login, R.id.passwordEditText, "wrong");
		click(login, R.id.loginButton);
		// The refusal arrives as a service reply, so the test waits for that exact toast text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Invalid IBO number or password.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(loginInfo().contains("Username"));
		assertFalse(loginInfo().contains("Password"));
		// A refused login also leaves no token, and the activity stays open for another try.
		assertFalse(loginInfo().contains("Token"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void offlineLoginShowsMessage() throws Exception {
		// Offline, the message is checked right after the click with no waiting, so the connection
		// check runs before any request is made.
		LoginActivity login = openLogin(false);
		type(login, R.id.loginEditText, "1001");
		type(login, R.id.passwordEditText, "owner1");
		click(login, R.id.loginButton);
		assertEquals("Login failed. Please check your internet connection.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsCarryIconsAndColoursAndTheWatermarkHidesOnLoginOnly() throws Exception {
		online(true);
		LoginTabActivity tabs = Robolectric.buildActivity(LoginTabActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		TabWidget widget = host.getTabWidget();
		// Labels in tab index order, with index 0 as the starting tab.
		String[] labels = { "Login", "BWW Video", "Help" };
		assertEquals(3, widget.getTabCount());
		for (int i = 0; i < 3; i++) {
			TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(labels[i], title.getText().toString());
			// Each title uses the tab_text colour state list and each icon is a state list
			// drawable, so both can change with the tab's state.
			assertEquals(tabs.getResources().getColorStateList(R.color.tab_text), title.getTextColors());
			ImageView icon = (ImageView) widget.getChildTabViewAt(i).findViewById(android.R.id.icon);
			assertTrue(icon.getDrawable() instanceof StateListDrawable);
		}
		// The watermark is hidden on the starting login tab, shown on the two other tabs, and
		// hidden again after returning to login, so it is updated on every tab change.
		assertFalse(shown(tabs.findViewById(R.id.watermark)));
		host.setCurrentTabByTag("why");
		assertTrue(shown(tabs.findViewById(R.id.watermark)));
		host.setCurrentTabByTag("help");
		assertTrue(shown(tabs.findViewById(R.id.watermark)));
		host.setCurrentTabByTag("login");
		assertFalse(shown(tabs.findViewById(R.id.watermark)));
	}

	@Test
	public void videoTabPlaysPublicVideoAndHelpTabShowsHelpText() throws Exception {
		online(true);
		LoginTabActivity tabs = Robolectric.buildActivity(LoginTabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTabByTag("why");
		// The video view belongs to the child activity of the "why" tab, which is looked up after
		// that tab is made current.
		final VideoView video = (VideoView) child(tabs, "why").findViewById(R.id.videoView);
		// The URI is set only after the service replies, so the test waits for a non-null URI
		// before it checks the path and that playback was started.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(video).getVideoURIString() != null;
			}
		});
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/files/video/public.mp4"));
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		tabs.getTabHost().setCurrentTabByTag("help");
		final TextView help = (TextView) child(tabs, "help").findViewById(R.id.helpText);
		// The help text is also loaded by a request, so empty text means the reply has not arrived
		// yet.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return help.getText().length() > 0;
			}
		});
		assertTrue(help.getText().toString().startsWith("Log in with your IBO number"));
	}

	/**
	 * No activity is built here, so only application startup can have started the agent that this
	 * event needs.
	 */
	@Test
	public void analyticsAreStartedWithTheApp() {
		// Events are recorded only once the application has started the analytics agent.
		assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded,
				FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_VIDEO_VIEW, new HashMap<String, String>()));
	}
}
