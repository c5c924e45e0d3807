/*
 * Lets the user reorder and delete downloaded favorites, keeping every change in memory until Save
 * writes it back. getFavorites builds the list from folders under BWW in the app's external files
 * directory, keeping only folders whose names are keys in the Favorites preferences; those keys
 * hold each favorite's order and group. The list is reordered either through the adapter's buttons
 * or by long-pressing a row and dragging a floating copy of it, and deletions are only queued.
 * Save rewrites the preferences from list order, removes the queued folders and their keys, then
 * finishes.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class EditFavoritesActivity extends Activity
{
	/**
	 * Result code set when the user asks to add a favorite; the activity then finishes without
	 * saving.
	 */
	public static final int RESULT_ADD_FAVORITE = 2;
	
	private EditFavoriteListAdapter adapter;
	private ArrayList<Favorite> deletedFavorites;
	private ArrayList<Favorite> favorites;
	private GridView grid;
	private ListView list;
	/**
	 * Position of the row being dragged, or -1 when no drag is in progress.
	 */
	private int selectedIndex;
	/** The pressed row's view, faded while its favorite is dragged. */
	private View selectedView;
	/**
	 * Set by a long press and cleared on release, so touch moves only shift the floating cell
	 * during a drag.
	 */
	private boolean isMovingCell;
	/**
	 * A detached copy of a row's layout that follows the finger during a drag and stays GONE
	 * otherwise.
	 */
	private View floatingCell;
	private AdapterView.OnItemLongClickListener longClickListener;
	AlphaAnimation alphaDown;
	AlphaAnimation alphaUp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_favorites_activity);
		
		selectedIndex = -1;
		// Zero-duration animations with fill-after instantly set a row to 30% opacity while it is
		// dragged, hold it there, and restore it afterwards.
		alphaDown = new AlphaAnimation(1.0f, 0.3f);
		alphaDown.setDuration(0);
		alphaDown.setFillAfter(true);
		alphaUp = new AlphaAnimation(0.3f, 1.0f);
		alphaUp.setDuration(0);
		alphaUp.setFillAfter(true);
		
		floatingCell = getLayoutInflater().inflate(R.layout.edit_favorite_cell, null);
		floatingCell.setVisibility(View.GONE);
		ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
		// The layout's root must be a RelativeLayout, since the floating cell is positioned by its
		// margins inside that root.
		RelativeLayout container = (RelativeLayout) group.getChildAt(0);
		
		container.addView(floatingCell);
		
		// The saved lists are used only when both are present, so in-memory order and queued
		// deletions survive recreation; otherwise the list is read fresh from storage.
		if (savedInstanceState == null || !savedInstanceState.containsKey("favorite_list") || !savedInstanceState.containsKey("deleted_list"))
		{
			deletedFavorites = new ArrayList<Favorite>();
			favorites = getFavorites(this);
		}
		else
		{
			favorites = savedInstanceState.getParcelableArrayList("favorite_list");
			deletedFavorites = savedInstanceState.getParcelableArrayList("deleted_list");
		}
		
		adapter = new EditFavoriteListAdapter(this, 0, favorites);
		
		longClickListener = new AdapterView.OnItemLongClickListener()
    	{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectedIndex = position;
				selectedView = view;
				
				TextView tv = (TextView) floatingCell.findViewById(R.id.favoriteTitle);
				tv.setText(((TextView) view.findViewById(R.id.favoriteTitle)).getText().toString());
				tv = (TextView) floatingCell.findViewById(R.id.favoriteGroup);
				tv.setText(((TextView) view.findViewById(R.id.favoriteGroup)).getText().toString());
				
				if (floatingCell.findViewById(R.id.favoriteThumbnail) != null)
					((ImageView) floatingCell.findViewById(R.id.favoriteThumbnail)).setImageDrawable(((ImageView) view.findViewById(R.id.favoriteThumbnail)).getDrawable());
				
				int[] location = new int[2];
				view.getLocationInWindow(location);
				// Placing the copy at the pressed row's window location makes it appear over that
				// row before any movement.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingCell.getLayoutParams();
				params.setMargins(location[0], location[1], 0, 0);
				floatingCell.setLayoutParams(params);
				floatingCell.setVisibility(View.VISIBLE);
				
				view.startAnimation(alphaDown);
				isMovingCell = true;
				
				return false;
			}
    	};
		
		if (findViewById(R.id.favoritesList) != null)
		{
			list = (ListView) findViewById(R.id.favoritesList);
			list.setAdapter(adapter);
			list.setOnItemLongClickListener(longClickListener);
			list.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_MOVE && isMovingCell && selectedIndex >= 0)
					{
						float x = event.getX();
						float y = event.getY();
						// Centres the floating cell on the finger, then clamps it so it stays
						// within the list's width and height.
						int left = (int) x - floatingCell.getWidth() / 2;
						int top = (int) y - floatingCell.getHeight() / 2;
						
						if (left < 0)
							left = 0;
						else if (left > list.getWidth() - floatingCell.getWidth())
							left = list.getWidth() - floatingCell.getWidth();
						
						if (top < 0)
							top = 0;
						else if (top > list.getHeight() - floatingCell.getHeight())
							top = list.getHeight() - floatingCell.getHeight();
						
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingCell.getLayoutParams();
						params.setMargins(left, top, 0, 0);
						floatingCell.setLayoutParams(params);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP && isMovingCell && selectedIndex >= 0)
					{
						isMovingCell = false;
						
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingCell.getLayoutParams();
						// The drop point is the floating cell's centre, not the raw touch point.
						int x = params.leftMargin + floatingCell.getWidth() / 2;
						int y = params.topMargin + floatingCell.getHeight() / 2;
						
						for (int i = 0; i < favorites.size(); i++)
						{
							if (i != selectedIndex)
							{
								// getChildAt counts visible children, so a scrolled list's
								// position is taken from its first visible one.
								View hoverView = list.getChildAt(i - list.getFirstVisiblePosition());
								// Only rows currently laid out have a view
								if (hoverView == null)
									continue;
								int[] location = new int[2];
								hoverView.getLocationInWindow(location);
								
								if (location[0] <= x && location[0] + hoverView.getWidth() > x && location[1] <= y && location[1] + hoverView.getHeight() > y)
								{
									Favorite f = favorites.get(selectedIndex);
									favorites.remove(f);
									// Removing the dragged item shifts later rows up by one, so a
									// target after it is adjusted. For example, dragging row 1
									// onto the lower half of row 3 removes it, makes i 2, and
									// inserts at 3, just below the old row 3; dropping on the
									// upper half inserts at 2, just above it.
									if (i > selectedIndex)
										i--;
									
									if (y <= location[1] + hoverView.getHeight() / 2)
										favorites.add(i, f);
									else
										favorites.add(i + 1, f);
									
									// Each index follows its new place, as moving up or down and
									// deleting expect.
									for (int j = 0; j < favorites.size(); j++)
										favorites.get(j).index = j;
									
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
						
						// This runs whether or not a target row was found, so a drop outside every
						// row leaves the order unchanged.
						floatingCell.setVisibility(View.GONE);
						selectedView.startAnimation(alphaUp);
						selectedIndex = -1;
						return false;
					}
					
					return false;
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Pending moves and deletions are kept until Save, across a rotation too.
		outState.putParcelableArrayList("favorite_list", favorites);
		outState.putParcelableArrayList("deleted_list", deletedFavorites);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_favorites_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.save:
				saveFavorites();
				break;
			case R.id.addFavorite:
				// Finishes without saving, so pending moves and queued deletions are not written
				// to storage.
				setResult(RESULT_ADD_FAVORITE);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Reads the downloaded favorites in their saved order; FavoritesActivity lists them through
	 * this too.
	 */
	static ArrayList<Favorite> getFavorites(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
		ArrayList<Favorite> favorites = new ArrayList<Favorite>();
		// Each favorite is a folder under BWW; mkdirs creates that parent folder on first use so
		// it can be listed.
		File parentDir = new File(context.getExternalFilesDir(null).getPath() + "/BWW");
		parentDir.mkdirs();
		
		if (parentDir.isDirectory())
		{
			for (File dir : parentDir.listFiles())
			{
				// Folders without an order key are ignored. A missing group key gives an empty
				// group.
				if (prefs.contains(dir.getName()))
				{
					// Look for thumbnail
					Favorite f = new Favorite();
					f.title = dir.getName();
					f.index = prefs.getInt(f.title, 0);
					f.group = prefs.getString(f.title + "-group", "");
					
					for (File file : dir.listFiles())
					{
						if (!file.isDirectory())
						{
							// Files are matched by name without the extension, so any thumbnail.*
							// file counts and the first match wins.
							String filename = file.getName().substring(0, file.getName().lastIndexOf("."));
							if (filename.equals("thumbnail"))
							{
								f.thumbnail = BitmapFactory.decodeFile(file.getPath());
								break;
							}
						}
					}
					
					// Populate list with paths of photos, if any
					File slideDir = new File(dir.getPath() + File.separator + "slides");
		    		// A slides folder makes this a photo favorite, with every file in it as a
		    		// slide; a video.* file is looked for only when there is no slides folder.
		    		if (slideDir.exists())
		    		{
			    		ArrayList<String> paths = new ArrayList<String>();
			    		File[] slides = slideDir.listFiles();
			    		for (File slide : slides)
			    			paths.add(slide.getPath());
			    		
			    		// Slide paths are sorted by slide number, so 10.jpg comes after 9.jpg.
			    		Collections.sort(paths, new SlidePathComparator());
			    		f.slidePaths = new String[paths.size()];
			    		paths.toArray(f.slidePaths);
		    		}
		    		else // Find path to video if there are no photos
		    		{
		    			for (File file : dir.listFiles())
						{
		    				if (!file.isDirectory())
		    				{
		    					String filename = file.getName().substring(0, file.getName().lastIndexOf("."));
								if (filename.equals("video"))
								{
									f.videoPath = file.getPath();
									break;
								}
		    				}
						}
		    		}
					
					favorites.add(f);
				}
			}
			
			// Sorting by stored index gives the saved order; ties keep folder-listing order, since
			// Collections.sort is stable.
			Collections.sort(favorites, new FavoriteComparator());
		}
		
		return favorites;
	}
	
	private void saveFavorites()
	{
		SharedPreferences.Editor editor = getSharedPreferences("Favorites", MODE_PRIVATE).edit();
		
		// Clearing first and writing only the current favorites drops the keys of removed ones.
		// Each stored order is the list position, so stored orders run 0 to n-1 without gaps.
		editor.clear();
		
		for (int i = 0; i < favorites.size(); i++)
		{
			Favorite f = favorites.get(i);
			editor.putInt(f.title, i);
			editor.putString(f.title + "-group", f.group);
		}
		
		// Queued deletions touch storage only here; deleteFavorite removes each folder and both of
		// its keys.
		for (int i = 0; i < deletedFavorites.size(); i++)
		{
			Favorite f = deletedFavorites.get(i);
			deleteFavorite(f.title);
		}
		
		editor.commit();
		finish();
	}
	
	/**
	 * Removes f by its index, which must equal its list position; later favorites' indexes drop by
	 * one to keep that true. For example, deleting index 2 from five favorites turns indexes 3 and
	 * 4 into 2 and 3.
	 */
	public void queueFavoriteForDeletion(Favorite f)
	{
		deletedFavorites.add(f);
		favorites.remove(f.index);
		
		for (Favorite fave : favorites)
			if (fave.index > f.index)
				fave.index--;
	}
	
	/**
	 * Returns true only if the favorite's folder existed, in which case the folder and its order
	 * and group keys are removed; otherwise nothing changes.
	 */
	private boolean deleteFavorite(String title)
	{
		boolean result = false;
		SharedPreferences prefs = getSharedPreferences("Favorites", MODE_PRIVATE);
		File dir = new File(getExternalFilesDir(null).getPath() + "/BWW/" + title);
		if (dir.isDirectory())
		{
			deleteFolder(dir.getPath());
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(title);
			editor.remove(title + "-group");
			editor.commit();
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Deletes depth-first, emptying each folder before deleting it, because File.delete fails on a
	 * non-empty directory.
	 */
	private void deleteFolder(String fileOrDirectory)
	{
		File fileOrDir = new File(fileOrDirectory);
		for (File file : fileOrDir.listFiles())
		{
			if (file.isDirectory())
				deleteFolder(file.getPath());
			else
				file.delete();
		}
		
		fileOrDir.delete();
	}
}
