/*
 * Adapts BitmapLoader load events to the ImageCallback given to
 * ImageLoader.displayImageWithCallback, and carries the requested URL and target view.
 */
package com.db.android.api;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.db.android.api.bitmap.core.BitmapLoadListener;
import com.db.android.api.callback.ImageCallback;

final class ImageLoadListener implements BitmapLoadListener {
	private final ImageView view;
	private final String url;
	private final ImageCallback callback;

	ImageLoadListener(String url, ImageCallback callback, ImageView view) {
		this.url = url;
		this.callback = callback;
		this.view = view;
	}

	@Override
	public final void onBitmapLoaded(Bitmap bitmap, String url) {
		// A bitmap for a different URL, or any bitmap when the requested URL is empty, is dropped
		// and the callback hears nothing.
		if (!TextUtils.isEmpty(this.url) && this.url.equals(url)) {
			callback.onImageSuccess(this.url, view, bitmap);
		}
	}

	@Override
	public final void onLoadFailed() {
		// Every load failure is reported as 10000 "MISSING_IMAGE_SRC", whatever its cause.
		callback.onFail(10000, "MISSING_IMAGE_SRC");
	}
}
