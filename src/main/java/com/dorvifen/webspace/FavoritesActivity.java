/*
 * Lists the downloaded favorites and, above them, the download queue, and keeps both in step with
 * broadcasts. onCreate builds one adapter over each list, registers a receiver for
 * REFRESH_FAVORITES and REFRESH_DOWNLOAD, then calls refresh to load both lists. refresh reloads
 * from EditFavoritesActivity.getFavorites and the "Downloads" preferences. A REFRESH_DOWNLOAD
 * broadcast only stores the head's new percentage and redraws the queue. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
 * activity.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * The downloaded favorites in their saved order, above them the queued downloads with the head's
 * progress and a cancel each. A tap plays a video or opens a slideshow; the menu opens the editor.
 */
public class FavoritesActivity extends BWWActivity {
	/**
	 * Request code for the editor; onActivityResult matches it to tell the editor's return from
	 * any other.
	 */
	private static final int EDIT_FAVORITES_ACTIVITY = 0;

	/**
	 * Backing list of favoritesAdapter; refresh clears and refills this same object, so the
	 * adapter never needs a new list.
	 */
	private ArrayList<Favorite> favorites = new ArrayList<Favorite>();
	/**
	 * Queued titles, with the head, the one being downloaded, at index 0.
	 */
	private ArrayList<String> downloads = new ArrayList<String>();
	/**
	 * Progress of the head download only; refresh resets it to 0 whenever the head changes.
	 */
	private int downloadPercentage;
	private ArrayAdapter<Favorite> favoritesAdapter;
	private ArrayAdapter<String> downloadsAdapter;

	/**
	 * REFRESH_DOWNLOAD redraws the queue with the new percentage; the only other registered
	 * action, REFRESH_FAVORITES, reloads everything.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BackgroundDownloadReceiver.REFRESH_DOWNLOAD)) {
				// A broadcast without the extra reads as 0.
				downloadPercentage = intent.getIntExtra("percentage", 0);
				downloadsAdapter.notifyDataSetChanged();
			}
			else
				refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_activity);

		// URLDecoder.decode turns stored titles back into text, e.g. "My%20Talk" or "My+Talk" both
		// show as "My Talk".
		favoritesAdapter = new ArrayAdapter<Favorite>(this, 0, favorites) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.favorite_cell, null);
				Favorite f = favorites.get(position);
				((ImageView) v.findViewById(R.id.favoriteThumbnail)).setImageBitmap(f.thumbnail);
				((TextView) v.findViewById(R.id.favoriteTitle)).setText(URLDecoder.decode(f.title));
				((TextView) v.findViewById(R.id.favoriteGroup)).setText(f.group);
				return v;
			}
		};
		ListView favoritesList = (ListView) findViewById(R.id.favoritesList);
		favoritesList.setAdapter(favoritesAdapter);
		favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Favorite f = favorites.get(position);
				// Slides are checked first, so a favorite with both slides and a video opens as a
				// slideshow; one with neither ignores the tap.
				if (f.slidePaths != null) {
					Intent i = new Intent(getApplicationContext(), SlideshowFlipActivity.class);
					i.putExtra("slideshow_urls", f.slidePaths);
					startActivity(i);
				}
				else if (f.videoPath != null)
					startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(f.videoPath)), "video/*"));
			}
		});

		downloadsAdapter = new ArrayAdapter<String>(this, 0, downloads) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.download_cell, null);
				final String title = downloads.get(position);
				((TextView) v.findViewById(R.id.favoriteTitle)).setText(URLDecoder.decode(title));
				// Only the head of the queue is being downloaded.
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				// Both branches set visibility because rows are recycled; INVISIBLE keeps the
				// bar's space, so every row has the same height.
				progressBar.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
				progressBar.setProgress(downloadPercentage);
				// A new listener is set on each getView so a recycled row cancels its current
				// title, not the one it showed before.
				v.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						sendBroadcast(new Intent(BackgroundDownloadReceiver.CANCEL_DOWNLOAD).putExtra("title", title));
					}
				});
				return v;
			}
		};
		((ListView) findViewById(R.id.downloadsList)).setAdapter(downloadsAdapter);

		IntentFilter filter = new IntentFilter(BackgroundDownloadReceiver.REFRESH_FAVORITES);
		filter.addAction(BackgroundDownloadReceiver.REFRESH_DOWNLOAD);
		registerReceiver(refreshReceiver, filter);

		// Runs after both adapters exist, since refresh notifies them.
		refresh();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.favorites_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.editFavorites) {
			// Started for a result so that onActivityResult reloads the lists when the editor
			// closes.
			startActivityForResult(new Intent(getApplicationContext(), EditFavoritesActivity.class), EDIT_FAVORITES_ACTIVITY);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_FAVORITES_ACTIVITY) {
			// Reloads whatever the result, since the editor may have changed order or groups
			// before any exit.
			refresh();
			// Switching tabs casts getParent to TabActivity, so this only works while the screen
			// runs as a tab of one.
			if (resultCode == EditFavoritesActivity.RESULT_ADD_FAVORITE)
				((TabActivity) getParent()).getTabHost().setCurrentTabByTag("library");
		}
	}

	/**
	 * Reloads the favorites as the editor reads them, and the queued titles from the Downloads
	 * preferences, where slot 1 is the head.
	 */
	private void refresh() {
		favorites.clear();
		favorites.addAll(EditFavoritesActivity.getFavorites(this));

		SharedPreferences downloadPrefs = getSharedPreferences("Downloads", Activity.MODE_PRIVATE);
		// The old head is kept before the clear so its progress can survive a reload.
		String head = downloads.isEmpty() ? null : downloads.get(0);
		downloads.clear();
		// Keys are the slot number plus "title", e.g. queue_count 2 reads "1title" and "2title"; a
		// missing title becomes "".
		for (int i = 1; i <= downloadPrefs.getInt("queue_count", 0); i++)
			downloads.add(downloadPrefs.getString(i + "title", ""));
		// Progress is kept only if the same title is still first; e.g. old head "A", new queue
		// ["B"] resets it to 0.
		if (downloads.isEmpty() || !downloads.get(0).equals(head))
			downloadPercentage = 0;

		favoritesAdapter.notifyDataSetChanged();
		downloadsAdapter.notifyDataSetChanged();
	}
}
