package com.db.android.api.bitmap.core;

/**
 * Implemented by Drawable objects that retain a reference to the ImageTarget object they encapsulate.
 */
public interface TargetHolder {
    
	/**
     * @return the ImageTarget object associated with this Drawable.
     */
    public abstract ImageTarget getTarget();
    
}
