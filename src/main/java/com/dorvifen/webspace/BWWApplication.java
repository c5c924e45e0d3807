package com.dorvifen.webspace;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * Holds state for the whole app: cached lookup lists and one shared request queue.
 */
public class BWWApplication extends Application {
	
	// Cached countries, states, and timezones
	public ArrayList<String> countries;
	/**
	 * Each inner list holds the states for one country, kept at the same index as in countries.
	 */
	public ArrayList<ArrayList<State>> states;
	public ArrayList<Timezone> timezones;
	
	public DownloadQueue requestQueue;
	
	public BWWApplication() {}
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        countries = new ArrayList<String>();
        states = new ArrayList<ArrayList<State>>();
    	timezones = new ArrayList<Timezone>();
    	
    	// Queue for asynchronous requests
    	requestQueue = new DownloadQueue();
    	
    	// No download worker outlives its process, so a flag that a killed one left set is cleared;
    	// otherwise no broadcast would start a download again.
    	getSharedPreferences("Downloads", MODE_PRIVATE).edit().putBoolean("is_downloading", false).commit();
    	
    	// Start Flurry
    	new FlurryAgent.Builder().withLogEnabled(false).build(this, AnalyticsConstants.FLURRY_API_KEY);
    }
	
	@Override
	public void onLowMemory() {
		// Pending queued requests are dropped to free memory.
		requestQueue.clear();
		
		super.onLowMemory();
	}
}
