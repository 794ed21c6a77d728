/*
 * Creates a BaseAdView ad view for a given integer type.
 */
package com.db.android.api.factory;

import com.db.android.api.view.BaseAdView;

/**
 * AdViewFactory
 * 广告视图生成器接口
 *
 */
public interface AdViewFactory {
	
	public abstract BaseAdView generateAd(int type);
	
}
