package com.db.android.api.bitmap.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.db.android.api.bitmap.download.HttpDownloader;

/**
 * Loads pictures into ImageViews through the image cache: memory, then disk, then the network.
 */
public final class BitmapLoader {

	/** The image cache; ImageDownloadTask writes to it and ImageLoader.releaseLoader closes it. */
	public static HttpParamsEncoder diskCache;

	private final Resources resources;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BitmapLoadListener listener;

	private BitmapLoader(Context context) {
		resources = context.getResources();
	}

	public static BitmapLoader create(Context context, String cacheDir) {
		// Static, so each create replaces the cache that every earlier loader also uses.
		diskCache = new HttpParamsEncoder(new CacheConfig(cacheDir));
		return new BitmapLoader(context);
	}

	public BitmapLoader setLoadListener(BitmapLoadListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * From memory, else from disk; null when the URL is not cached.
	 */
	public Bitmap getCachedBitmap(String url) {
		Bitmap bitmap = diskCache.getBitmap(url);
		if (bitmap != null) {
			return bitmap;
		}
		CacheResult result = new CacheResult();
		// A zero-length record is what removeEntry leaves behind.
		if (!diskCache.readFromDisk(url, result) || result.length <= 0) {
			return null;
		}
		return decode(url, result.data, result.offset, result.length);
	}

	private Bitmap decode(String url, byte[] data, int offset, int length) {
		DisplayMetrics dm = resources.getDisplayMetrics();
		Bitmap bitmap = BitmapMemoryCache.decodeSampledByteArray(data, offset, length, dm.widthPixels, dm.heightPixels);
		diskCache.putBitmap(url, bitmap);
		return bitmap;
	}

	/**
	 * Loads off the main thread, then sets the bitmap on the view and tells the listener that was
	 * set when this load began, unless the view has been given another load since.
	 */
	public void display(final ImageView view, final String url) {
		final ImageTarget target = new ImageTarget(view, url);
		// Read once now, so a later setLoadListener does not redirect this load's result.
		final BitmapLoadListener listener = this.listener;
		// The view is emptied at once and carries the target, which the posted check below
		// compares.
		view.setImageDrawable(new RecyclingBitmapDrawable(resources, (Drawable) null, target));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getCachedBitmap(url);
				if (bitmap == null) {
					// Cache miss: downloaded on this worker thread; a failed or empty body leaves
					// bitmap null.
					byte[] data = new HttpDownloader().download(url, null);
					if (data != null && data.length > 0) {
						// Raw bytes go to disk before decoding, so later loads find them in the
						// cache.
						diskCache.writeToDisk(url, data);
						bitmap = decode(url, data, 0, data.length);
					}
				}
				final Bitmap loaded = bitmap;
				// Views may only be touched on the main thread, hence the post.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Drawable shown = view.getDrawable();
						// Identity check: if a newer display took this view, or its drawable
						// changed, the result is dropped and no listener is told.
						if (!(shown instanceof TargetHolder) || ((TargetHolder) shown).getTarget() != target) {
							return;
						}
						if (loaded == null) {
							if (listener != null) {
								listener.onLoadFailed();
							}
							return;
						}
						view.setImageDrawable(new RecyclingBitmapDrawable(resources, loaded, target));
						if (listener != null) {
							listener.onBitmapLoaded(loaded, url);
						}
					}
				});
			}
		}).start();
	}

	public void removeCache(String url) {
		diskCache.removeEntry(url);
	}

	public void clearCache() {
		diskCache.clearCache();
	}
}
