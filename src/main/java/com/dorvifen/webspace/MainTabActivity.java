package com.dorvifen.webspace;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Tab host opened by a good login: Calendar (shown first), Library, Favorites and Prospects.
 */
public class MainTabActivity extends TabActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("calendar").setIndicator("Calendar").setContent(new Intent(this, CalendarActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("library").setIndicator("Library").setContent(new Intent(this, LibraryActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator("Favorites").setContent(new Intent(this, FavoritesActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("prospects").setIndicator("Prospects").setContent(new Intent(this, ProspectActivity.class)));

        // Goes on with a download queue left from an earlier run.
        sendBroadcast(new Intent(BackgroundDownloadReceiver.DOWNLOAD_FAVORITE));
    }
}
