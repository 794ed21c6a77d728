package com.db.android.api.callback;

import java.io.File;

/**
 * Result of a request or download; subclasses override the outcomes they care about.
 */
public abstract class RequestCallback {

	public RequestCallback() {
	}

	/**
	 * RequestTask calls this on the main thread with the body decoded as UTF-8.
	 */
	public void onSuccess(String url, String response) {
	}

	public void onFail(int code, String message) {
	}

	public void onDownloadSuccess(String url, File file) {
	}
}
