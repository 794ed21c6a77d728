package com.db.android.api.bitmap.core;

import android.widget.ImageView;

/**
 * One URL being loaded into one ImageView.
 */
public final class ImageTarget {
	final ImageView view;
	final String url;

	/**
	 * Compared by identity, not by URL, so two loads of one URL differ.
	 */
	ImageTarget(ImageView view, String url) {
		this.view = view;
		this.url = url;
	}
}
