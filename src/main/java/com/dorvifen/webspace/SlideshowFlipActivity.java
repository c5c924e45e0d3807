/*
 * Shows a swipeable gallery of slide images from the slideshow_urls extra, with a toolbar that a
 * tap on any slide shows or hides. Previous and next buttons move the gallery selection one step,
 * staying within bounds. The back button closes the screen.
 */
package com.dorvifen.webspace;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

public class SlideshowFlipActivity extends BWWActivity {
	private BWWGallery gallery;
	private int index;
	private String[] slideshowUrls;
	private ImageAdapter adapter;
	private RelativeLayout toolbarLayout;
	public boolean isLocal;
	View.OnTouchListener gestureListener;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow_flip_activity);
		
		toolbarLayout = (RelativeLayout)findViewById(R.id.toolbarLayout);
		
		// The extra must be present and non-empty, since its first element is read at once.
		slideshowUrls = getIntent().getStringArrayExtra("slideshow_urls");
		index = -1;
		// Only the first entry decides isLocal: a leading slash marks the set as file paths rather
		// than remote addresses.
		if (slideshowUrls[0].startsWith("/")) {
			isLocal = true;
		} else {
			isLocal = false;
		}
		
		gallery = (BWWGallery)findViewById(R.id.gallery);
		adapter = new ImageAdapter(this, slideshowUrls);
		gallery.setAdapter(adapter);
		gallery.setSpacing(20);

		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Each tap on a slide flips the toolbar between visible and gone.
				if (toolbarLayout.getVisibility() == View.VISIBLE)
					toolbarLayout.setVisibility(View.GONE);
				else
					toolbarLayout.setVisibility(View.VISIBLE);
			}
		});

		
		Button previousSlideButton = (Button)findViewById(R.id.previousSlideButton);
		previousSlideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// At position 0 the button does nothing; passing true to setSelection animates the
				// move.
				if (gallery.getSelectedItemPosition() - 1 >= 0)
					gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
			}
		});
		
		Button nextSlideButton = (Button)findViewById(R.id.nextSlideButton);
		nextSlideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stops at the last slide, index slideshowUrls.length - 1.
				if (gallery.getSelectedItemPosition() + 1 < slideshowUrls.length)
					gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
			}
		});
		
		Button backButton = (Button)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
    }

    @Override
    protected void onDestroy() { 	
    	super.onDestroy();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    }
}
