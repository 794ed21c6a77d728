/*
 * Runs on a thread started by AdManager.deleteFile, maps the URL to its local cache path and
 * deletes it only if it is a regular file. Missing paths and directories are left alone, and any
 * exception is swallowed.
 */
package com.db.android.api;

import com.db.android.api.utils.BitmapCommonUtils;

import java.io.File;

final class FileDeleteTask implements Runnable {
	private final String path;

	FileDeleteTask(String path) {
		this.path = path;
	}

	public final void run() {
		try {
			File f = new File(BitmapCommonUtils.getLocalPathForUrl(path));
			if (!f.exists()) {
				return;
			}
			if (f.isFile()) {
				f.delete();
			}
		} catch (Exception e) {

		}
	}
}
