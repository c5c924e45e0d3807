/*
 * Binds library videos to list rows, each showing a decoded title, an optional group header, a
 * thumbnail, and a control that is in one of three states: add, delete, or in-progress. The
 * adapter keeps the full list in videos and the visible subset in filteredVideos. getCount,
 * getItem, getPosition and getView all read filteredVideos, and SearchFilter replaces its contents
 * and then calls notifyDataSetChanged to recompute the headers. The add control broadcasts a
 * download-queue request with a chosen URL. The delete control removes the video's downloaded
 * folder and its Favorites entries, then shifts the remaining favorite indexes down.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LibraryListAdapter extends ArrayAdapter<LibraryVideo>
{
    /**
     * Cast from the constructor's context, so the adapter must be created with a LibraryActivity;
     * it supplies inflation, shared preferences and isOnline.
     */
    LibraryActivity activity;

    /**
     * The same list handed to the ArrayAdapter base; SearchFilter always filters from this full
     * list, never from the current subset.
     */
    ArrayList<LibraryVideo> videos;
	/**
	 * The rows actually displayed; it starts as a copy of every video.
	 */
	ArrayList<LibraryVideo> filteredVideos;

	private Filter filter;

	/**
	 * Its requestQueue receives a GetThumbnailTask for each row bound without a cached thumbnail.
	 */
	BWWApplication app;

    public LibraryListAdapter(Context context, int textViewResourceId, ArrayList<LibraryVideo> objects)
    {
        super(context, textViewResourceId, objects);

        this.activity = (LibraryActivity)context;
        this.videos = objects;
		this.filteredVideos = new ArrayList<LibraryVideo>();
		this.filteredVideos.addAll(this.videos);

		this.app = (BWWApplication)this.activity.getApplicationContext();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		// Recycled rows are reused, so every view state below must be set on every bind, or it
		// keeps the previous video's state.
		if (convertView != null)
			v = convertView;
		else
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.library_cell, null);
		}

		// Indexes the filtered list, matching getCount, so positions never refer to the unfiltered
		// list.
		final LibraryVideo vid = this.filteredVideos.get(position);

		TextView title = (TextView)v.findViewById(R.id.favoriteTitle);
		try
		{
			// Titles are stored URL-encoded; for example "My+Talk%21" displays as "My Talk!". If
			// the decode throws, the text is not set and a recycled row keeps its old title.
			title.setText(URLDecoder.decode(vid.title, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		final Button addButton = (Button)v.findViewById(R.id.addButton);
		final Button deleteButton = (Button)v.findViewById(R.id.deleteButton);

		final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);

		SharedPreferences prefs = activity.getSharedPreferences("Favorites", Activity.MODE_PRIVATE);
		// Favorites holds one key per downloaded favorite, keyed by the raw encoded title; a match
		// selects the delete state.
		if (prefs.contains(vid.title))
		{
			deleteButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
		else
		{
			deleteButton.setVisibility(View.INVISIBLE);
			addButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		SharedPreferences downloadPrefs = activity.getSharedPreferences("Downloads", Activity.MODE_PRIVATE);
        // Downloads lists queued items under the keys "1title" to "<queue_count>title"; for
        // example, a queue_count of 2 means "1title" and "2title" are checked. A match overrides
        // the favorite state with the progress bar.
        if (downloadPrefs.getInt("queue_count", 0) > 0)
        {
        	for (int i = 1; i <= downloadPrefs.getInt("queue_count", 0); i++)
        	{
        		String dTitle = downloadPrefs.getString(i + "title", "");
        		if(dTitle.equals(vid.title))
        		{
        			progressBar.setVisibility(View.VISIBLE);
        			deleteButton.setVisibility(View.INVISIBLE);
        			addButton.setVisibility(View.INVISIBLE);

        			break;
        		}
        	}
        }

		// Listeners are reattached on each bind so that the captured vid and buttons belong to
		// this row's current video.
		deleteButton.setOnClickListener(new View.OnClickListener()
        {
	   		public void onClick(final View view)
	   		{
	   			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
	   		       builder.setMessage("Are you sure you want to delete this favorite?")
	   		             .setCancelable(false)
	   		             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	   		                 public void onClick(DialogInterface dialog, int id) {
	   		                	 // deleteFavorite returns false when no download folder exists;
	   		                	 // the buttons then stay unchanged and no analytics event is
	   		                	 // logged.
	   		                	 boolean deleted = deleteFavorite(vid.title);

	   		                	 if (deleted)
	   		                 	 {
	   		                		deleteButton.setVisibility(View.INVISIBLE);
				        			addButton.setVisibility(View.VISIBLE);

				        			HashMap<String, String> eventParameters = new HashMap<String, String>();
						   			eventParameters.put(AnalyticsConstants.ANALYTICS_KEY_VIDEO_NAME, vid.title);
						   		    FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_VIDEO_REMOVE, eventParameters);
	   		                	 }
	   		                 }
	   		             })
	   		             .setNegativeButton("No", new DialogInterface.OnClickListener() {
	   		                 public void onClick(DialogInterface dialog, int id) {
	   		                      dialog.cancel();
	   		                 }
	   		             });
	   		       AlertDialog alert = builder.create();
	   		       alert.show();
	   		}
        });

		addButton.setOnClickListener(new View.OnClickListener()
        {
	   		public void onClick(View view)
	   		{
	   			// The connectivity check happens before anything is queued; when offline, only a
	   			// toast is shown.
	   			if (LibraryListAdapter.this.activity.isOnline())
	            {
		   			//Add onto Android download queue
	   				addFavorite(vid);
	   				// Switches to the in-progress state immediately rather than waiting for a
	   				// later bind to find the title in the Downloads queue.
	   				progressBar.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.INVISIBLE);
					addButton.setVisibility(View.INVISIBLE);

					HashMap<String, String> eventParameters = new HashMap<String, String>();
		   			eventParameters.put(AnalyticsConstants.ANALYTICS_KEY_VIDEO_NAME, vid.title);
		   		    FlurryAgent.logEvent(AnalyticsConstants.ANALYTICS_VIDEO_DOWNLOAD, eventParameters);
	            }
	            else
	            {
	            	Toast.makeText(LibraryListAdapter.this.activity, "Unable to download favorite. Please check your internet connection.", Toast.LENGTH_LONG).show();
	            }
	    	}
	    });

		TextView header = (TextView)v.findViewById(R.id.headerView);
		// Only the first video of each group run is flagged by notifyDataSetChanged; GONE also
		// removes the header's space from other rows.
		if (vid.showHeader)
		{
			header.setText(vid.group);
			header.setVisibility(View.VISIBLE);
		}
		else
			header.setVisibility(View.GONE);

		ImageView thumbnailView = (ImageView)v.findViewById(R.id.videoThumbnail);

		thumbnailView.setVisibility(View.VISIBLE);

		if (vid.thumbnail == null)
		{
			// Clears any bitmap left by a recycled row before the thumbnail task for this video is
			// queued with a reference to this adapter.
			thumbnailView.setImageBitmap(null);

			this.app.requestQueue.add(new GetThumbnailTask(this.app, this, vid));
		}
		else
			thumbnailView.setImageBitmap(vid.thumbnail);

		return v;
	}

    @Override
    public int getCount()
    {
    	return this.filteredVideos.size();
    }

    @Override
	public LibraryVideo getItem(int position)
    {
    	return filteredVideos.get(position);
	}

    @Override
    public int getPosition(LibraryVideo item)
    {
    	return filteredVideos.indexOf(item);
    }

	/**
	 * Marks the first video of each run of equal group values to show a header, so the list must
	 * already be ordered by group. Every other video's flag is cleared, since a filter may have
	 * made it first before.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		// Tracks the group of the previous row, so a header appears wherever the group value
		// changes.
		String previousHeader = "";
		for (int i = 0; i < filteredVideos.size(); i++)
		{
			LibraryVideo vid = this.filteredVideos.get(i);

			if (!previousHeader.equals(vid.group))
			{
				vid.showHeader = true;
				previousHeader = vid.group;
			}
			else
				vid.showHeader = false;
		}

		super.notifyDataSetChanged();
	}

	/**
	 * Slideshow URLs take precedence over any video URL. Otherwise the LoginInfo "VideoQuality"
	 * setting chooses: 0 sends lowResUrl, 1 sends highResUrl, and any other value (2 when unset)
	 * sends highResUrl on Wi-Fi, lowResUrl on other connected networks, and no URL when not
	 * connected.
	 */
	private void addFavorite(LibraryVideo vid)
	{
		Intent i = new Intent(BackgroundDownloadReceiver.ADD_TO_QUEUE);
        i.putExtra("title", vid.title);
        i.putExtra("group", vid.group);
        i.putExtra("thumbnail_url", vid.thumbnailUrl);
        if (vid.slideshowUrls != null)
        	i.putExtra("slideshow_urls", vid.slideshowUrls);
        else
        {
        	switch (activity.getSharedPreferences("LoginInfo", Activity.MODE_PRIVATE).getInt("VideoQuality", 2))
            {
                case 0:
                {
                    i.putExtra("video_url", vid.lowResUrl);
                }
                break;
                case 1:
                {
                    i.putExtra("video_url", vid.highResUrl);
                }
                break;
                default:
                {
                    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Example: with no VideoQuality saved, the default 2 lands here, and a
                    // connected mobile network then gets lowResUrl.
                    if(manager.getActiveNetworkInfo().isConnected())
                    {
                        if(manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
                        {
                        	i.putExtra("video_url", vid.highResUrl);
                        }
                        else
                        {
                        	i.putExtra("video_url", vid.lowResUrl);
                        }
                    }
                }
                break;
            }
        }

        // The broadcast goes through the application context with the ADD_TO_QUEUE action, so
        // BackgroundDownloadReceiver does the queuing.
        activity.getApplicationContext().sendBroadcast(i);
	}

	/**
	 * Favorites maps each title to an int index, plus a "<title>-group" entry. Deletion happens
	 * only if the folder BWW/<title> under the external files directory exists. Every index above
	 * the removed one is then decremented; for example, deleting index 2 out of 1, 2 and 3 turns 3
	 * into 2. The method returns true only in that case.
	 */
	private boolean deleteFavorite(String title)
	{
		boolean deleted = false;

		SharedPreferences prefs = activity.getSharedPreferences("Favorites", Activity.MODE_PRIVATE);
		// Read before removal; an absent title yields 0.
		int faveIndex = prefs.getInt(title, 0);

		File file = new File(activity.getExternalFilesDir(null).getPath() + "/BWW/" + title);
		if (file.isDirectory())
		{
			deleteFolder(file.getPath());
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(title);
			editor.remove(title + "-group");
			// The first commit makes getAll below exclude the deleted title, so its own index is
			// not shifted.
			editor.commit();

			Map<String, ?> favorites = prefs.getAll();
			Set<String> faveTitles = favorites.keySet();
			for (String faveTitle: faveTitles)
			{
				// Skips the companion "-group" keys so that only index entries are renumbered.
				if (!faveTitle.endsWith("-group"))
				{
					int otherIndex = prefs.getInt(faveTitle, 0);

					if (otherIndex > faveIndex)
						editor.putInt(faveTitle, otherIndex - 1);
				}
			}

			editor.commit();

			deleted = true;
		}

		return deleted;
	}

	/**
	 * Deletes depth-first, removing each directory only after its contents, because File.delete
	 * does not remove a non-empty directory.
	 */
	private void deleteFolder(String path)
	{
		File dir = new File(path);

		// Called only with paths confirmed or found to be directories, where listFiles yields
		// their entries.
		for (File file: dir.listFiles())
		{
			if (file.isDirectory())
				deleteFolder(file.getPath());
			else
				file.delete();
		}

		dir.delete();
	}

	/**
	 * Creates the filter lazily; on the first call it also resets filteredVideos to a fresh copy
	 * of all videos.
	 */
	public Filter getSearchFilter()
	{
		if (this.filter == null)
		{
			this.filteredVideos = new ArrayList<LibraryVideo>();
			this.filteredVideos.addAll(this.videos);

			this.filter = new SearchFilter();
		}
		return this.filter;
	}

	/**
	 * Android's Filter runs performFiltering off the UI thread and publishResults on it. A video
	 * matches when its language equals the constraint, ignoring case: "english" matches "English",
	 * but "eng" does not.
	 */
	private class SearchFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			String cons = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if(cons != null && cons.length() > 0)
			{
				ArrayList<LibraryVideo> filt = new ArrayList<LibraryVideo>();
				ArrayList<LibraryVideo> lItems = new ArrayList<LibraryVideo>();
				synchronized (this)
				{
					// Copies videos into a local snapshot so the loop does not iterate the shared
					// list directly.
					lItems.addAll(videos);
				}

				for(int i = 0, l = lItems.size(); i < l; i++)
				{
					LibraryVideo video = lItems.get(i);
					if(video.language.toLowerCase().equals(cons))
						filt.add(video);
				}
				result.count = filt.size();
				result.values = filt;
			}
			else
			{
				synchronized (this)
				{
					// An empty constraint yields an empty result, so no rows are shown rather than
					// all of them.
					result.values = new ArrayList<LibraryVideo>();
					result.count = 0;
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Refills the existing list in place, since getView and getCount read this same
			// instance.
			filteredVideos.clear();
			if(results != null && results.values != null)
				filteredVideos.addAll((ArrayList<LibraryVideo>) results.values);

			// Recomputes the header flags for the new subset before the list is redrawn.
			notifyDataSetChanged();
		}
	}
}
