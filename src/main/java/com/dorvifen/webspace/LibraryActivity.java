/*
 * Loads the video list with a token request on creation and fills videos and languages from the
 * reply. The videos are sorted by group for LibraryListAdapter, and the language spinner's
 * selection drives the adapter's search filter, so only one language's videos are visible. A
 * receiver registered in onCreate and removed in onDestroy redraws rows on REFRESH_FAVORITES. A
 * tap opens either a slideshow or the high-resolution video, then logs a view event to Flurry.
 */
package com.dorvifen.webspace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video library: the service's videos ordered by group, shown one language at a time. A tap
 * plays a video or opens a slideshow; rows are redrawn when the download queue changes.
 */
public class LibraryActivity extends BWWAsyncActivity {
	/**
	 * Backing list of the adapter; the reply refills this same object in place.
	 */
	private ArrayList<LibraryVideo> videos;
	/**
	 * Distinct languages in order of first appearance in the reply; backs the spinner.
	 */
	private ArrayList<String> languages;
	private LibraryListAdapter adapter;
	private ArrayAdapter<String> languageAdapter;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws; no data is reloaded.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_activity);

		videos = new ArrayList<LibraryVideo>();
		languages = new ArrayList<String>();

		adapter = new LibraryListAdapter(this, 0, videos);
		ListView videoList = (ListView) findViewById(R.id.videoList);
		videoList.setAdapter(adapter);
		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is taken against the adapter, not the videos list.
				openVideo(adapter.getItem(position));
			}
		});

		Spinner languageDropdown = (Spinner) findViewById(R.id.languageDropdown);
		languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languages);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageDropdown.setAdapter(languageAdapter);
		languageDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection filters the adapter by that language string.
				adapter.getSearchFilter().filter(languages.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		registerReceiver(refreshReceiver, new IntentFilter(BackgroundDownloadReceiver.REFRESH_FAVORITES));

		// The reply arrives in onRequestCompleted.
		makeTokenRequest(REQUEST_GET_VIDEO_LIST);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	private void openVideo(LibraryVideo vid) {
		// Slideshow URLs take priority over the video URL.
		if (vid.slideshowUrls != null) {
			Intent i = new Intent(getApplicationContext(), SlideshowFlipActivity.class);
			i.putExtra("slideshow_urls", vid.slideshowUrls);
			startActivity(i);
		}
		else
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(vid.highResUrl), "video/*"));

		// The view is logged after either kind of open.
		HashMap<String, String> eventParameters = new HashMap<String, String>();
		eventParameters.put(AnalyticsConstants.ANALYTICS_KEY_VIDEO_NAME, vid.title);
		FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_VIDEO_VIEW, eventParameters);
	}

	@Override
	protected void onRequestCompleted(String requestType, JSONObject result) {
		if (result == null) {
			showToast("There was an error fetching the video library.", Toast.LENGTH_SHORT);
			return;
		}
		try {
			// A blank or whitespace-only Error counts as no error, e.g. " " lets parsing go on.
			if (!result.isNull("Error") && !result.getString("Error").trim().equals("")) {
				showToast(result.getString("Error"), Toast.LENGTH_LONG);
				return;
			}
			// Cleared so a repeated reply does not duplicate rows; languages are not cleared, but
			// the contains check below keeps them distinct.
			videos.clear();
			JSONArray array = result.getJSONArray("Videos");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				LibraryVideo vid = new LibraryVideo();
				vid.title = object.getString("Title");
				vid.language = object.getString("Language");
				vid.group = object.getString("Group");
				vid.thumbnailUrl = object.getString("ThumbnailUrl");
				// The null default leaves an absent URL as null instead of an empty string.
				vid.lowResUrl = object.optString("LowResUrl", null);
				vid.highResUrl = object.optString("HighResUrl", null);
				// Only a present SlideshowUrls array sets slideshowUrls; otherwise it stays null
				// and a tap plays the video.
				JSONArray slides = object.optJSONArray("SlideshowUrls");
				if (slides != null) {
					vid.slideshowUrls = new String[slides.length()];
					for (int j = 0; j < slides.length(); j++)
						vid.slideshowUrls[j] = slides.getString(j);
				}
				videos.add(vid);
				if (!languages.contains(vid.language))
					languages.add(vid.language);
			}

			// The adapter puts a header over the first video of each group, so equal groups must
			// be next to each other; the sort is stable and keeps the service's order inside one.
			Collections.sort(videos, new Comparator<LibraryVideo>() {
				// String.compareTo is case-sensitive, so "Basics" sorts before "advanced" because
				// uppercase letters come first.
				public int compare(LibraryVideo lhs, LibraryVideo rhs) {
					return lhs.group.compareTo(rhs.group);
				}
			});
			// Choosing a language (the first one on arrival) filters the list.
			languageAdapter.notifyDataSetChanged();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
