package com.db.android.api.bitmap.core;

import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;

import java.lang.ref.WeakReference;

/**
 * A NinePatchDrawable that keeps a weak reference to its ImageTarget.
 */
public final class RecyclingNinePatchDrawable extends NinePatchDrawable implements TargetHolder {
	/**
	 * A weak reference, so the drawable never keeps its ImageTarget reachable. getTarget returns
	 * null after collection.
	 */
	private final WeakReference<ImageTarget> target;

	/**
	 * Prepares a new RecyclingNinePatchDrawable.
	 * 
	 * @param patch The nine patch.
	 * @param imageTargetIn The ImageTarget object this drawable is representing.
	 * @see RecyclingNinePatchDrawable#getTarget
	 */
	public RecyclingNinePatchDrawable(NinePatch patch, ImageTarget imageTargetIn) {
		super(patch);
		this.target = new WeakReference<ImageTarget>(imageTargetIn);
	}

	@Override
	public ImageTarget getTarget() {
		return target.get();
	}
}
