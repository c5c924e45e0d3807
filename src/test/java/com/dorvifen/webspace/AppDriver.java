package com.dorvifen.webspace;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvifen.webspace.host.Start;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does, against the stand-in service. */
class AppDriver {

	/** Runs the main looper until the condition holds: replies, broadcasts and filters arrive there. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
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

	/** Runs a started activity that the app asked for, of the expected class. */
	static <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in from the launcher as member 1001 and opens the main tabs. */
	static MainTabActivity login() throws Exception {
		Start.online(true);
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
}
