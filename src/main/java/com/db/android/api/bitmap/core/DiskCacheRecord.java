package com.db.android.api.bitmap.core;

/**
 * One disk cache lookup: the key asked for, and the buffer and length that the cache fills.
 */
final class DiskCacheRecord {
	long key;
	/**
	 * Reused by lookup when large enough; bytes past length are stale.
	 */
	byte[] buffer;
	int length;
}
