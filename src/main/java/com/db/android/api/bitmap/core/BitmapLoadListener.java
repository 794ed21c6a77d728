/*
 * Callbacks for one BitmapLoader.display: a decoded bitmap with its URL, or a failure.
 */
package com.db.android.api.bitmap.core;

import android.graphics.Bitmap;

/**
 * Outcome of BitmapLoader.display.
 */
public interface BitmapLoadListener {
	void onBitmapLoaded(Bitmap bitmap, String url);

	void onLoadFailed();
}
