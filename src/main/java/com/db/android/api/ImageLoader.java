package com.db.android.api;

import android.content.Context;
import android.widget.ImageView;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.bitmap.core.BitmapLoader;
import com.db.android.api.callback.ImageCallback;
import com.db.android.api.entity.InfoEntity;

import java.util.List;

/**
 * Singleton wrapper over BitmapLoader, rooted at AppConfig.imageCacheDir. That directory must be
 * set before the instance is first built.
 */
public class ImageLoader {

	private static volatile ImageLoader instance;
	BitmapLoader bitmapLoader;
	private Context mContext;

	private ImageLoader(Context context) {
		bitmapLoader = BitmapLoader.create(context, AppConfig.imageCacheDir);
	}

	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Rebuilds the loader unconditionally so it picks up the cache directory that AdSystem.init
	 * has just set.
	 */
	public static void init(Context context) {
		instance = new ImageLoader(context);
	}

	// 异步加载bitmap
	private void displayImage(final ImageView view, final String url) {
		bitmapLoader.display(view, url);
	}

	// 异步加载bitmap,附带回调
	public final void displayImageWithCallback(final ImageView view, final String url,
			final ImageCallback callback) {
		// Each display keeps the listener set just before it, so overlapping calls each hear their
		// own load.
		bitmapLoader.setLoadListener(new ImageLoadListener(url, callback, view)).display(view,
				url);
	}

	// 开启多线程 下载ImageLoader
	public final void downloadImages(Context context, String id) {
		InfoEntity tempEntity = AdDatabase.getInstance(context).findByAdId(id);
		if (tempEntity != null) {
			List<String> imageUrlList = InfoEntity.parJSONArray(tempEntity
					.getAdMediaUrls());
			// Assumes parJSONArray never returns null here, unlike downloadAdMedia, which checks
			// for an empty list.
			AdLog.print("downloadImage:" + imageUrlList.size());
			tempEntity.setIsSave(1);
			for (int i = 0; i < imageUrlList.size(); i++) {
				String url = imageUrlList.get(i);
				// Starts one thread per URL. All threads write the same entity; a failed download
				// marks it unsaved, and no later thread marks it saved again.
				new Thread(new ImageDownloadTask(this, url, tempEntity, context)).start();
			}
		}
	}

	public final void removeCachedUrls(String delCachedUrls) {
		// Expects a comma-separated list; an empty string gives one empty entry.
		String[] delArray = delCachedUrls.split(",");
		int size = delArray.length;
		for (int i = 0; i < size; i++) {
			bitmapLoader.removeCache(delArray[i]);
		}
	}

	// 清理缓存
	@SuppressWarnings("unused")
	private void clearCache() {
		bitmapLoader.clearCache();
	}

	// 释放Loader 的资源
	public final void releaseLoader() {
		if (BitmapLoader.diskCache != null) {
			BitmapLoader.diskCache.close();
		}
	}

}
