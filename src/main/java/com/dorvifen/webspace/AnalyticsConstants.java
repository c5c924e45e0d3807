/*
 * Fixed strings for analytics logging: event names say what happened, and the KEY strings are
 * parameter-map keys sent with them, as when a prospect is added or removed and its name goes
 * under ANALYTICS_KEY_PROSPECT_NAME.
 */
package com.dorvifen.webspace;

public class AnalyticsConstants {

    // Unique API key
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    // Events (format: Event)
    public static final String ANALYTICS_EVENT_ADD = "Added Event";
    public static final String ANALYTICS_EVENT_REMOVE = "Removed Event";

    // Videos (format: Event)
    public static final String ANALYTICS_VIDEO_VIEW = "Viewed Video";
    public static final String ANALYTICS_VIDEO_DOWNLOAD = "Downloaded Video";
    public static final String ANALYTICS_VIDEO_REMOVE = "Removed Video from Downloaded";

    // Prospects (format: Event)
    public static final String ANALYTICS_PROSPECT_ADD = "Added Prospect";
    public static final String ANALYTICS_PROSPECT_REMOVE = "Removed Prospect";

    // Event Legends (format: Key)
    public static final String ANALYTICS_KEY_EVENT_NAME = "Event Name";
    public static final String ANALYTICS_KEY_VIDEO_NAME = "Video Name";
    /**
     * Paired with ANALYTICS_PROSPECT_ADD and ANALYTICS_PROSPECT_REMOVE.
     */
    public static final String ANALYTICS_KEY_PROSPECT_NAME = "Prospect Name";
}
