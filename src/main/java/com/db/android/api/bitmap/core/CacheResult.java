package com.db.android.api.bitmap.core;

/**
 * Image bytes read from the disk cache: data[offset, offset + length).
 */
final class CacheResult {
	byte[] data;
	int offset;
	/**
	 * Zero or less is treated as a miss by getCachedBitmap.
	 */
	int length;
}
