package com.db.android.api.bitmap.core;

import android.graphics.Bitmap;

/**
 * Bitmaps kept in memory by URL.
 */
public interface MemoryCache {
	void put(String key, Bitmap bitmap);

	Bitmap get(String key);

	void remove(String key);

	void evictAll();
}
