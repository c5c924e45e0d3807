package com.dorvifen.webspace;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Base of every screen: connectivity check, toasts and string lookup.
 */
public abstract class BWWActivity extends Activity {

	/**
	 * True only while the active network reports a connection.
	 */
	public boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void showToast(String message, int duration) {
		Toast.makeText(this, message, duration).show();
	}

	public String getStringFromResource(int id) {
		return getResources().getString(id);
	}
}
