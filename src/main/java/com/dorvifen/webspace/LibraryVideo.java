/*
 * Holds one library video's metadata, cached thumbnail and group-header flag.
 */
package com.dorvifen.webspace;

import android.graphics.Bitmap;

public class LibraryVideo {
    public String title, language, group, thumbnailUrl, lowResUrl, highResUrl;

	public String[] slideshowUrls;

	public Bitmap thumbnail;

	public boolean showHeader;
}
