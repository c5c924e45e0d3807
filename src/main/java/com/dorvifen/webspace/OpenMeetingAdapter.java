/*
 * Binds open meetings to rows that show the city, the start time, and a day header on the first
 * meeting of each calendar day. notifyDataSetChanged flags those first meetings by comparing each
 * one's date to the last flagged date, so the list is expected to be in start-time order. getView
 * labels the header Today, Tomorrow, or a short date.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OpenMeetingAdapter extends ArrayAdapter<ListedOpenMeeting>
{
    Activity activity;

    ArrayList<ListedOpenMeeting> meetings;

    public OpenMeetingAdapter(Context context, int textViewResourceId, ArrayList<ListedOpenMeeting> objects)
    {
        super(context, textViewResourceId, objects);

        this.activity = (Activity)context;
        this.meetings = objects;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		if (convertView != null)
			v = convertView;
		else
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.listed_open_meeting, null);
		}

		ListedOpenMeeting meeting = this.meetings.get(position);

        TextView eventCity = (TextView)v.findViewById(R.id.eventCity);
        TextView eventTime = (TextView)v.findViewById(R.id.eventDate);

        eventCity.setText(meeting.city);

        // Reparses dbStartTime, written in month/day/year h:mm:ss AM/PM form, for display; if
        // parsing fails, startTime is used unchanged.
        SimpleDateFormat openMeetingParser = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
        Date realStartTime = meeting.startTime;
        try
        {
        	realStartTime = openMeetingParser.parse(meeting.dbStartTime);
        }
        catch(Exception e)
        {
        }

        // "h:mma" prints a twelve-hour time with the marker attached, such as 2:05PM.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mma");
        eventTime.setText(timeFormatter.format(realStartTime));

        TextView header = (TextView)v.findViewById(R.id.headerView);
		if (meeting.showHeader)
		{
			Calendar today = Calendar.getInstance();
            Calendar meetingTime = Calendar.getInstance();
            meetingTime.setTime(meeting.startTime);

            // Day-of-year decides the label. The same day gives Today; the next day gives
            // Tomorrow, which also covers the year wrap: with today as day 365 of a 365-day year
            // and the meeting on day 1, the label is Tomorrow.
            if (today.get(Calendar.DAY_OF_YEAR) == meetingTime.get(Calendar.DAY_OF_YEAR))
                header.setText("Today");
            else if (today.get(Calendar.DAY_OF_YEAR) == meetingTime.get(Calendar.DAY_OF_YEAR) - 1 || (today.get(Calendar.DAY_OF_YEAR) == today.getActualMaximum(Calendar.DAY_OF_YEAR) && meetingTime.get(Calendar.DAY_OF_YEAR) == meetingTime.getActualMinimum(Calendar.DAY_OF_YEAR)))
                header.setText("Tomorrow");
            else
            {
                // Reuses the formatter with a weekday, abbreviated month and two-digit day pattern
                // for dates further away.
                timeFormatter.applyPattern("EEE, MMM dd");
                header.setText(timeFormatter.format(realStartTime));
            }

			header.setVisibility(View.VISIBLE);
		}
		else
			header.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void notifyDataSetChanged()
	{
		Date previousDate = null;
		for (int i = 0; i < meetings.size(); i++)
		{
			ListedOpenMeeting meeting = this.meetings.get(i);

			// The first meeting always gets a header; a later one gets a header only when its
			// month, day or year differs from the last flagged meeting.
			if (previousDate == null || previousDate.getMonth() != meeting.startTime.getMonth() || previousDate.getDate() != meeting.startTime.getDate() || previousDate.getYear() != meeting.startTime.getYear())
			{
				meeting.showHeader = true;
				previousDate = meeting.startTime;
			}
		}

		super.notifyDataSetChanged();
	}
}
