package com.db.android.api.bitmap.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache of byte records by 64-bit key, one file per record in its own sub-folder, so other
 * files in the cache folder are never touched. Past maxEntries or maxBytes the least recently used
 * records are dropped.
 */
final class DiskLruCache {
	private static final String SUFFIX = ".rec";

	private final File dir;
	private final int maxEntries;
	private final int maxBytes;
	/** key -> record size, least recently used first */
	private final LinkedHashMap<Long, Integer> entries = new LinkedHashMap<Long, Integer>(16, 0.75f, true);
	private long totalBytes;

	DiskLruCache(String path, int maxEntries, int maxBytes, boolean reset) throws IOException {
		this.dir = new File(path, "bitmaps");
		this.maxEntries = maxEntries;
		this.maxBytes = maxBytes;
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		if (reset) {
			// reset wipes existing records and starts empty instead of loading them.
			delete();
			return;
		}
		File[] files = recordFiles();
		// Oldest first, so the order of use survives a restart as well as it can.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File f : files) {
			String name = f.getName();
			try {
				// Strips ".rec"; a name that is not a long, such as "abc.rec", has its file
				// deleted.
				long key = Long.parseLong(name.substring(0, name.length() - SUFFIX.length()));
				entries.put(key, (int) f.length());
				totalBytes += f.length();
			} catch (NumberFormatException e) {
				f.delete();
			}
		}
	}

	private File[] recordFiles() {
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.endsWith(SUFFIX);
			}
		});
		// listFiles gives null when the folder is missing or unreadable; that counts as no
		// records.
		return files == null ? new File[0] : files;
	}

	private File fileFor(long key) {
		return new File(dir, key + SUFFIX);
	}

	synchronized void insert(long key, byte[] data) throws IOException {
		dir.mkdirs();
		// Written under a temporary name and then renamed, so lookup never reads a half-written
		// record.
		File tmp = new File(dir, key + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(fileFor(key))) {
			tmp.delete();
			throw new IOException("cannot write record " + key);
		}
		Integer old = entries.put(key, data.length);
		// Only the change counts when a key is rewritten: replacing 300 bytes with 500 adds 200.
		totalBytes += data.length - (old == null ? 0 : old);
		Iterator<Map.Entry<Long, Integer>> it = entries.entrySet().iterator();
		// Evicts from the least recently used end until both limits hold. The record just inserted
		// is skipped, so a single record over maxBytes stays alone.
		while ((entries.size() > maxEntries || totalBytes > maxBytes) && it.hasNext()) {
			Map.Entry<Long, Integer> eldest = it.next();
			// The Long is unboxed, so this compares values.
			if (eldest.getKey() == key) {
				continue;
			}
			fileFor(eldest.getKey()).delete();
			totalBytes -= eldest.getValue();
			it.remove();
		}
	}

	/**
	 * Fills record.buffer (reused when large enough) and record.length for record.key.
	 */
	synchronized boolean lookup(DiskCacheRecord record) throws IOException {
		// get rather than containsKey, so a hit also marks the key most recently used.
		if (entries.get(record.key) == null) {
			return false;
		}
		File f = fileFor(record.key);
		if (!f.isFile()) {
			// A file removed behind the cache's back is forgotten and its size taken off the
			// total.
			totalBytes -= entries.remove(record.key);
			return false;
		}
		// The length comes from the file, not from entries.
		int length = (int) f.length();
		if (record.buffer == null || record.buffer.length < length) {
			record.buffer = new byte[length];
		}
		FileInputStream in = new FileInputStream(f);
		try {
			int read = 0;
			// read may return fewer bytes than asked, so the loop runs until length is filled or
			// the file ends early.
			while (read < length) {
				int n = in.read(record.buffer, read, length - read);
				if (n < 0) {
					throw new IOException("record " + record.key + " shorter than expected");
				}
				read += n;
			}
		} finally {
			in.close();
		}
		record.length = length;
		return true;
	}

	/**
	 * Removes every record.
	 */
	synchronized void delete() {
		for (File f : recordFiles()) {
			f.delete();
		}
		entries.clear();
		totalBytes = 0;
	}

	/**
	 * Records are whole files, written before insert returns, so there is nothing to flush and the
	 * cache stays usable.
	 */
	synchronized void close() {
	}
}
