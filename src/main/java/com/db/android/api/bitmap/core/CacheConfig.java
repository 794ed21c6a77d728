package com.db.android.api.bitmap.core;

import java.io.File;

/**
 * Settings of the image cache (HttpParamsEncoder): 8 MiB in memory, 10 000 files and 50 MiB on
 * disk under the given folder.
 */
public final class CacheConfig {
	public boolean memoryCacheEnabled = true;
	public boolean unboundedMemoryCache = false;
	/** in bytes, the unit BitmapSizedCache.sizeOf reports */
	public int memoryCacheSize = 1024 * 1024 * 8;
	public boolean diskCacheEnabled = true;
	public File diskCacheDir;
	public int diskCacheMaxEntries = 10 * 1000;
	/**
	 * 52 428 800 bytes, computed in int and far below 2^31.
	 */
	public int diskCacheMaxBytes = 1024 * 1024 * 50;

	public CacheConfig(String cacheDir) {
		diskCacheDir = new File(cacheDir);
	}
}
