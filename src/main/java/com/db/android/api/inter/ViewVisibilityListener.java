package com.db.android.api.inter;

import android.view.View;

/**
 * 视图可见性监听器接口
 * 
 */
public interface ViewVisibilityListener {

	/**
	 * 视图显示时回调
	 * 
	 * @param view
	 *            相关视图
	 */
	void onViewShown(View view);

	/**
	 * 视图隐藏时回调
	 * 
	 * @param view
	 *            相关视图
	 */
	void onViewHidden(View view);

}
