/*
 * Supplies the day cells of a month grid. refreshDays lays the month's day numbers into a
 * week-aligned array with blank padding. getView draws each cell, disabling blanks and showing a
 * dot where the owning CalendarActivity reports an event on that day.
 */
package com.dorvifen.webspace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {
	
	public String[] days;
	private Calendar month;
    private Calendar selectedDate;
    private CalendarActivity mActivity;
    private ArrayList<String> items;
    
    public CalendarAdapter(Context c, Calendar monthCalendar) {
        // Keeps the caller's Calendar itself rather than a copy, so the activity's changes to
        // selectedDate show up on the next refreshDays.
        month = monthCalendar;
        selectedDate = (Calendar) monthCalendar.clone();
        // The context must be a CalendarActivity; any other Context fails this cast.
        mActivity = (CalendarActivity) c;
        items = new ArrayList<String>();
        refreshDays();
    }
    
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Cells may be recycled, so each branch below sets enabled state and dot visibility
        // explicitly.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, parent, false);
        }
        
        // Blank padding cells are disabled, which the activity's grid click listener checks before
        // parsing a day.
        if (days[position].equals("")) {
        	v.setEnabled(false);
        	v.findViewById(R.id.dotView).setVisibility(View.GONE);
        }
        else {
        	v.setEnabled(true);
        	if (mActivity.isAppointmentOnDate(Integer.parseInt(days[position]))) {
        		v.findViewById(R.id.dotView).setVisibility(View.VISIBLE);
        	}
        	else {
        		v.findViewById(R.id.dotView).setVisibility(View.GONE);
        	}
        }
        ((TextView) v.findViewById(R.id.date)).setText(days[position]);
        
        return v;
    }
    
    public void refreshDays() {
        items.clear();
        
        int lastDay = 0;
        Calendar firstDayOfMonth = (Calendar) month.clone();
        firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastDay = firstDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so firstDay - 1 blanks put the 1st
        // under its weekday column.
        int firstDay = firstDayOfMonth.get(Calendar.DAY_OF_WEEK);
        // The array is padded up to whole weeks; e.g. a 31-day month starting on Wednesday gives 3
        // + 31 = 34 cells, remainder 6, so 35 cells, while a 28-day month starting on Sunday gives
        // exactly 28.
        int remainder = (firstDay - 1 + lastDay) % 7;
        if (remainder > 0)
        	days = new String[firstDay - 1 + lastDay + (7 - remainder)];
        else
        	days = new String[firstDay - 1 + lastDay];
        
        for (int i = 0; i < firstDay - 1; i++) {
        	days[i] = "";
        }
        
        int dayNumber = 1;
        for (int i = firstDay - 1; i < (firstDay - 1) + lastDay; i++) {
        	days[i] = String.valueOf(dayNumber++);
        }
        
        for (int i = (firstDay - 1) + lastDay; i < days.length; i++) {
        	days[i] = "";
        }
        
        notifyDataSetChanged();
    }
}
