package com.db.android.api.callback;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Result of loading one picture into a view.
 */
public interface ImageCallback {

	void onImageSuccess(String url, ImageView view, Bitmap bitmap);

	void onFail(int code, String message);
}
