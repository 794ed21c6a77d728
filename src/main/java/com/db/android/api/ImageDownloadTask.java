package com.db.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.bitmap.core.BitmapLoader;
import com.db.android.api.bitmap.download.HttpDownloader;
import com.db.android.api.entity.InfoEntity;

/**
 * Stores the entity, which ImageLoader marked saved before its downloads began, once the bitmap is
 * cached or downloaded with a nonempty body; an empty or null body marks it unsaved.
 */
final class ImageDownloadTask implements Runnable {
	private final String url;
	private final InfoEntity entity;
	private final Context context;
	private ImageLoader imageLoader;

	ImageDownloadTask(ImageLoader loader, String url, InfoEntity entity, Context context) {
		this.imageLoader = loader;
		this.url = url;
		this.entity = entity;
		this.context = context;
	}

	public final void run() {
		Bitmap bitmap = imageLoader.bitmapLoader.getCachedBitmap(url);
		if (bitmap == null) {
			AdLog.print("download from net");
			HttpDownloader httpDownloader = new HttpDownloader();
			byte[] byteArray = httpDownloader.download(url, null);
			if (byteArray != null && byteArray.length > 0) {
				// Writes straight to the static diskCache, which must already exist from
				// BitmapLoader.create.
				BitmapLoader.diskCache.writeToDisk(url, byteArray);
			} else {
				entity.setIsSave(0);
				AdDatabase.getInstance(context).save(entity);
				return;
			}
		}
		AdDatabase.getInstance(context).save(entity);

	}

}
