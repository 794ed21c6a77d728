/*
 * JUnit tests of DiskLruCache in a temporary folder. The bounds on entry count and bytes evict the
 * least recently used record. Records survive close and reopen, lookup fills the caller's buffer,
 * and delete leaves other files in the folder.
 */
package com.db.android.api.bitmap.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class DiskLruCacheTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static boolean has(DiskLruCache cache, long key) throws Exception {
		DiskCacheRecord r = new DiskCacheRecord();
		r.key = key;
		return cache.lookup(r);
	}

	@Test
	public void boundsDropTheLeastRecentlyUsed() throws Exception {
		DiskLruCache cache = new DiskLruCache(folder.getRoot().getPath(), 2, 100, false);
		cache.insert(1, new byte[10]);
		cache.insert(2, new byte[10]);
		// This lookup makes key 1 the most recent, so inserting 3 past the two-entry bound evicts
		// key 2.
		assertTrue(has(cache, 1));
		cache.insert(3, new byte[10]);
		assertFalse(has(cache, 2));
		assertTrue(has(cache, 1) && has(cache, 3));

		// Two 10-byte records exceed the 15-byte bound, so the first one is evicted.
		DiskLruCache small = new DiskLruCache(folder.newFolder().getPath(), 10, 15, false);
		small.insert(1, new byte[10]);
		small.insert(2, new byte[10]);
		assertFalse(has(small, 1));
		assertTrue(has(small, 2));
	}

	@Test
	public void recordsOutliveCloseAndReopenAndDeleteSparesOtherFiles() throws Exception {
		File gif = folder.newFile("ad.gif");
		DiskLruCache cache = new DiskLruCache(folder.getRoot().getPath(), 10, 100, false);
		cache.insert(-7, new byte[] { 1, 2, 3 });
		cache.close();
		cache.insert(8, new byte[] { 4 });
		DiskCacheRecord r = new DiskCacheRecord();
		r.key = -7;
		r.buffer = new byte[16];
		byte[] buffer = r.buffer;
		assertTrue(new DiskLruCache(folder.getRoot().getPath(), 10, 100, false).lookup(r));
		// The 16-byte buffer is large enough for the 3 stored bytes, so lookup fills it in place
		// and sets length to 3.
		assertSame(buffer, r.buffer);
		assertEquals(3, r.length);
		assertEquals(3, r.buffer[2]);
		cache.delete();
		assertFalse(has(cache, 8));
		assertTrue(gif.exists());
	}
}
