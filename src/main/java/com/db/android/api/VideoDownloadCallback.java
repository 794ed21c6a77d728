/*
 * Completion callback for AdManager.downloadAdMedia. Both outcomes clear the downloading flag and
 * store the entity: success marks it saved, so later calls skip it, and failure marks it unsaved,
 * so the next downloadAdMedia call tries again.
 */
package com.db.android.api;

import android.content.Context;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;

import java.io.File;

final class VideoDownloadCallback extends RequestCallback {
	private final InfoEntity entity;
	private final Context context;

	VideoDownloadCallback(InfoEntity entity, Context context) {
		this.entity = entity;
		this.context = context;
	}

	public void onDownloadSuccess(String url, File file) {
		if (entity != null) {
			AdLog.print("download video or gif onSuccess: id:"
					+ entity.getAdId());
			entity.setIsSave(1);
			entity.setIsDownloading(0);
			AdDatabase.getInstance(context).save(entity);
		}

	}

	public void onFail(int code, String message) {
		if (entity != null) {
			AdLog.print("download video or gif fail: id:"
					+ entity.getAdId());
			entity.setIsSave(0);
			entity.setIsDownloading(0);
			AdDatabase.getInstance(context).save(entity);
		}

		// After the flags are stored, RequestCallback's default failure handling still runs.
		super.onFail(code, message);
		return;
	}

}
