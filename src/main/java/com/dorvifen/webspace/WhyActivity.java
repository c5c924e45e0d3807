/*
 * On creation posts an empty-parameter request for the public video; the reply's VideoUrl is
 * parsed into a URI and played in videoView, while a failed request or a missing or null VideoUrl
 * shows an error toast.
 */
package com.dorvifen.webspace;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BWW Video tab: asks the service for the public video and plays it.
 */
public class WhyActivity extends BWWAsyncActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.why_activity);

		makeRequest(REQUEST_GET_PUBLIC_VIDEO, new HashMap<String, String>());
	}

	@Override
	protected void onRequestCompleted(String request, JSONObject result) {
		try {
			if (result == null || result.isNull("VideoUrl"))
				showToast("There was an error loading the video.", Toast.LENGTH_SHORT);
			else {
				VideoView videoView = (VideoView) findViewById(R.id.videoView);
				videoView.setVideoURI(Uri.parse(result.getString("VideoUrl")));
				// Playback begins with no user action; VideoView waits until the stream is ready
				// before it plays.
				videoView.start();
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
