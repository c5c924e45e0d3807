/*
 * Gallery whose fast flings step one item at a time instead of scrolling freely.
 */
package com.dorvifen.webspace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class BWWGallery extends Gallery {

	/**
	 * Horizontal fling speed in pixels per second that a fling must exceed; slower flings do
	 * nothing.
	 */
	private static final float MIN_VELOCITY = 1000;
	
	public BWWGallery(Context context) {
		super(context);
	}

	public BWWGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BWWGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Fast flings move a single item, like pressing the D-pad
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > MIN_VELOCITY) {
			// Positive velocity means the finger moved right, which brings in the item on the
			// left.
			if (velocityX > 0) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			}
			else {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		}
		
		// Returning false without calling super drops Gallery's own fling scrolling.
		return false;
	}
}
