/*
 * A Meeting with a title, an all-day flag and a member id.
 */
package com.dorvifen.webspace;

public class ListedEvent extends Meeting {
    public String title;

    public boolean isAllDay;
    public int memberId;
}
