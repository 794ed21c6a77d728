/*
 * Completion callback for AdManager.downloadEntity; the flags are written to AdDatabase before the
 * caller's callback runs, so the caller already sees the updated stored state.
 */
package com.db.android.api;

import android.content.Context;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;

import java.io.File;

/**
 * Like VideoDownloadCallback, clears the downloading flag on both outcomes, and passes each on to
 * the caller's callback.
 */
final class VideoDownloadListenerCallback extends RequestCallback {
	private final Context context;
	private final RequestCallback callback;
	private final InfoEntity entity;

	public VideoDownloadListenerCallback(InfoEntity entity,
			Context context, RequestCallback call) {
		super();
		this.entity = entity;
		this.context = context;
		this.callback = call;
	}

	public void onDownloadSuccess(String url, File file) {
		// With a null entity nothing is stored and the success is not passed on to the caller.
		if (entity != null) {
			AdLog.print("download video or gif onSuccess: id:"
					+ entity.getAdId());
			entity.setIsSave(1);
			entity.setIsDownloading(0);
			AdDatabase.getInstance(context).save(entity);
			if (callback != null) {
				callback.onDownloadSuccess(url, file);
			}
		}
	}

	public void onFail(int code, String message) {
		if (entity != null) {
			entity.setIsSave(0);
			entity.setIsDownloading(0);
			AdDatabase.getInstance(context).save(entity);
		}
		// Failures reach the caller whether or not an entity was given, and RequestCallback's
		// default handling runs after that.
		if (callback != null) {
			callback.onFail(code, message);
		}
		super.onFail(code, message);
	}

}
