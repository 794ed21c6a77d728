package com.db.android.api.bitmap.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.db.android.api.utils.BitmapCommonUtils;

import java.lang.ref.WeakReference;

/**
 * A BitmapDrawable that keeps a weak reference to its ImageTarget.
 */
public final class RecyclingBitmapDrawable extends BitmapDrawable implements TargetHolder {

		/**
		 * A weak reference, so this drawable never keeps its ImageTarget alive.
		 */
		private final WeakReference<ImageTarget> target;

		/**
		 * Prepares a new RecyclingBitmapDrawable.
		 * 
		 * @param res The resources for the drawable.
		 * @param bitmap The bitmap this drawable will display.
		 * @param imageTargetIn The ImageTarget object this drawable is representing.
		 * @see RecyclingBitmapDrawable#getTarget
		 */
		public RecyclingBitmapDrawable(Resources res, Bitmap bitmap, ImageTarget imageTargetIn) {
			super(res, bitmap);
			this.target = new WeakReference<ImageTarget>(imageTargetIn);
		}
		
		/**
		 * Prepares a new RecyclingBitmapDrawable.
		 * 
		 * @param res The resources for the drawable.
		 * @param drawable The drawable whose bitmap this drawable will display.
		 * @param imageTargetIn The ImageTarget object this drawable is representing.
		 * @see RecyclingBitmapDrawable#getTarget
		 */
		public RecyclingBitmapDrawable(Resources res, Drawable drawable, ImageTarget imageTargetIn) {
			// A null drawable yields a BitmapDrawable with no bitmap. Any other drawable is
			// converted to a bitmap first.
			super(res, drawable == null ? null : BitmapCommonUtils.drawableToBitmap(drawable));
			this.target = new WeakReference<ImageTarget>(imageTargetIn);
		}

		/**
		 * Returns null once the target has been garbage-collected, so callers must check for it.
		 */
		@Override
		public ImageTarget getTarget() {
			return target.get();
		}

	}
