/*
 * Orders meetings by ascending startTime, treats equal times as equal, and needs a non-null
 * startTime on both.
 */
package com.dorvifen.webspace;

import java.util.Comparator;

public class MeetingTimeComparator implements Comparator<Meeting>
{
	@Override
	public int compare(Meeting m1, Meeting m2)
	{
		if(m1.startTime.before(m2.startTime))
	    {
	      return -1;
	    }
	    else if(m1.startTime.after(m2.startTime))
	    {
	      return 1;
	    }
		return 0;
	}
}
