/*
 * Keeps bitmaps by key in a plain map with no size limit or eviction, so an entry stays until
 * remove or evictAll; each method forwards straight to the map.
 */
package com.db.android.api.bitmap.core;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache without a size bound.
 */
final class UnboundedMemoryCache implements MemoryCache {
	/**
	 * Wrapped with synchronizedMap so that each put, get and remove from different threads is one
	 * locked step.
	 */
	private final Map<String, Bitmap> map = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	@Override
	public void put(String key, Bitmap bitmap) {
		map.put(key, bitmap);
	}

	@Override
	public Bitmap get(String key) {
		return map.get(key);
	}

	@Override
	public void remove(String key) {
		map.remove(key);
	}

	@Override
	public void evictAll() {
		map.clear();
	}
}
