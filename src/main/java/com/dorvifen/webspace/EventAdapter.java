/*
 * Fills each event row with the trimmed title and either "All Day" or a start time, and sets
 * italics according to the member id. Rows are recycled, so every branch sets the text and
 * typeface again.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventAdapter extends ArrayAdapter<ListedEvent>
{
	Activity activity;
	ArrayList<ListedEvent> events;

	public EventAdapter(Context context, int textViewId, ArrayList<ListedEvent> newEvents)
	{
		super(context, textViewId, newEvents);
		// The context must be an Activity, whose layout inflater creates new rows.
		activity = (Activity) context;
		events = newEvents;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		
		if (convertView != null)
			v = convertView;
		else
			v = activity.getLayoutInflater().inflate(R.layout.listed_event, null);
		
		ListedEvent event = events.get(position);
		TextView titleView = (TextView) v.findViewById(R.id.eventTitle);
		TextView timeView = (TextView) v.findViewById(R.id.eventTime);
		titleView.setText(event.title.trim());
		
		if (event.isAllDay)
			timeView.setText("All Day");
		else
		{
			SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
			Date realStartTime = event.startTime;
			// Open meetings show the time parsed from dbStartTime rather than startTime; if that
			// parse throws, startTime is kept.
			if (event.isOpenMeeting)
			{
				SimpleDateFormat dateParser = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
				try {
					realStartTime = dateParser.parse(event.dbStartTime);
				} catch (Exception e) { }
			}
			
			// A start of 14:05 shows as 2:05 PM in an English locale.
			timeView.setText(timeFormat.format(realStartTime));
		}
		
		// A memberId of 0 shows the row in italics; the else branch resets recycled views to
		// normal, from the italic face's normal style, since passing an italic face with NORMAL
		// keeps it italic.
		if (event.memberId == 0)
		{
			titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
			timeView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
		}
		else
		{
			titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
			timeView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
		}
		
		return v;
	}
}
