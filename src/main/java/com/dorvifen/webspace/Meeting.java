/*
 * Base fields for listed meetings: an id, an open-meeting flag, start and end times, a UTC offset,
 * and raw database time strings.
 */
package com.dorvifen.webspace;

import java.util.Date;

public abstract class Meeting {
    protected int id;

    protected boolean isOpenMeeting;

    protected Date startTime;
    protected Date endTime;

    protected long utcOffsetMillis;

    protected String dbStartTime;
    protected String dbEndTime;
}
