/*
 * A Meeting carrying its city and a day-header flag.
 */
package com.dorvifen.webspace;

public class ListedOpenMeeting extends Meeting
{
    public String city;
    public boolean showHeader;
}
