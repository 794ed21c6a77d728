package com.db.android.api.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.db.android.api.callback.RequestCallback;

import java.util.Map;

/**
 * Runs requests and downloads on their own threads and hands every result to mHandler, on the
 * main thread.
 */
public final class ResponseDispatcher {

	private static ResponseDispatcher instance;

	/**
	 * Built on the main looper, so results arrive on the main thread whichever thread made the
	 * call.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	private ResponseDispatcher() {
	}

	/**
	 * context is neither kept nor read; one instance serves the whole process.
	 */
	public static synchronized ResponseDispatcher getInstance(Context context) {
		if (instance == null) {
			instance = new ResponseDispatcher();
		}
		return instance;
	}

	/**
	 * GET
	 */
	public void request(String url, RequestCallback callback) {
		// Each call starts a new thread; there is no pool and no limit.
		new Thread(new RequestTask(this, url, null, callback)).start();
	}

	/**
	 * POST, params form-encoded
	 */
	public void requestWithParams(String url, Map<String, String> params, RequestCallback callback) {
		new Thread(new RequestTask(this, url, params, callback)).start();
	}

	public void download(String url, String savePath, RequestCallback callback) {
		new Thread(new FileDownloader(this, savePath, url, callback)).start();
	}
}
