package com.db.android.api.bitmap.core;

import android.graphics.Bitmap;

/**
 * Hook that may replace a decoded frame before it is shown.
 */
public interface BitmapFrameProcessor {
	/**
	 * Takes no arguments, so an implementation must hold the frame itself.
	 */
	Bitmap process();
}
