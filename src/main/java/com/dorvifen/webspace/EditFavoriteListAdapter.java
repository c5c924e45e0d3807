/*
 * Shows each favorite as an editable row with its URL-decoded title, its group, and delete,
 * move-up and move-down buttons. The rows are backed by the same list that the hosting
 * EditFavoritesActivity holds, and each button changes that shared list directly. Reordering
 * relies on each favorite's index matching its list position, and every change refreshes the list
 * so rows redraw in the new order.
 */
package com.dorvifen.webspace;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

public class EditFavoriteListAdapter extends ArrayAdapter<Favorite>
{
	EditFavoritesActivity activity;
	ArrayList<Favorite> favorites;

	public EditFavoriteListAdapter(Context context, int textViewId, ArrayList<Favorite> newFavorites)
	{
		super(context, textViewId, newFavorites);
		// The context must be an EditFavoritesActivity, because deletions are routed through it to
		// be queued rather than applied.
		activity = (EditFavoritesActivity) context;
		favorites = newFavorites;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = null;
		
		if (convertView != null)
			v = convertView;
		else
			v = activity.getLayoutInflater().inflate(R.layout.edit_favorite_cell, null);
		
		TextView tv = (TextView) v.findViewById(R.id.favoriteTitle);
		try
		{
			tv.setText(URLDecoder.decode(favorites.get(position).title, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		tv = (TextView) v.findViewById(R.id.favoriteGroup);
		tv.setText(favorites.get(position).group);
		
		// Listeners are set again on every call, so a recycled row always acts on the position it
		// now shows.
		v.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				activity.queueFavoriteForDeletion(favorites.get(position));
				EditFavoriteListAdapter.this.notifyDataSetChanged();
			}
		});
		
		v.findViewById(R.id.moveUpButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (position > 0)
				{
					// Swapping the two indexes and re-sorting by index exchanges the rows:
					// position 3 gets index 2 and position 2 gets index 3, so the sort puts them
					// back in swapped order.
					favorites.get(position).index = position - 1;
					favorites.get(position - 1).index = position;
					Collections.sort(favorites, new FavoriteComparator());
					EditFavoriteListAdapter.this.notifyDataSetChanged();
				}
			}
		});
		
		v.findViewById(R.id.moveDownButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (position < favorites.size() - 1)
				{
					favorites.get(position).index = position + 1;
					favorites.get(position + 1).index = position;
					Collections.sort(favorites, new FavoriteComparator());
					EditFavoriteListAdapter.this.notifyDataSetChanged();
				}
			}
		});
		
		return v;
	}
}
