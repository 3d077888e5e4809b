package com.alvomex.android.browser.players;

import android.graphics.Bitmap;

/**
 * Receives a bitmap once it has been loaded.
 */
public interface ImageCallback {
	/**
	 * Player implements this with an empty body, so only subclasses that load images override it.
	 */
	void onBitmapLoaded(Bitmap bitmap);
}
