/*
 * An LruCache of bitmaps keyed by string, whose capacity is measured in
 * BitmapCommonUtils.getBitmapSize units rather than entry count, so eviction follows summed bitmap
 * sizes.
 */
package com.db.android.api.bitmap.core;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.db.android.api.utils.BitmapCommonUtils;

/**
 * 内存缓存
 */
final class BitmapSizedCache extends LruCache<String, Bitmap> {
	
	BitmapSizedCache(final int maxkb) {
		super(maxkb);
	}
	
	private static int bitmapSize(Bitmap bitmap) {
		return BitmapCommonUtils.getBitmapSize(bitmap);
	}
	
	@Override
	protected final int sizeOf(String k, Bitmap v) {
		return bitmapSize(v);
	}
	
}
