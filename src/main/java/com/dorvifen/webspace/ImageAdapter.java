/*
 * Supplies the slideshow gallery with one full-size ImageView per slide file path. The constructor
 * either copies the given paths at once, when the activity is local, or starts a
 * DownloadSlidesTask that fills imageFilePaths later. getCount follows the list's current size, so
 * the gallery grows as paths are added.
 */
package com.dorvifen.webspace;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The slideshow gallery's slides. Local slides are shown at once; remote ones are downloaded by
 * DownloadSlidesTask into the cache and appear in order as each arrives.
 */
public class ImageAdapter extends BaseAdapter {
	public ArrayList<String> imageFilePaths;
	private SlideshowFlipActivity activity;

	public ImageAdapter(SlideshowFlipActivity activity, String[] slideshowUrls) {
		this.activity = activity;
		imageFilePaths = new ArrayList<String>();
		// isLocal is read only here, so it must be set on the activity before the adapter is
		// built.
		if (activity.isLocal)
			Collections.addAll(imageFilePaths, slideshowUrls);
		else
			new DownloadSlidesTask(this, activity).execute(slideshowUrls);
	}

	public int getCount() {
		return imageFilePaths.size();
	}

	public Object getItem(int position) {
		return imageFilePaths.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(activity);
		imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Each call decodes the file from disk again; nothing is cached between calls.
		imageView.setImageBitmap(BitmapFactory.decodeFile(imageFilePaths.get(position)));
		return imageView;
	}
}
