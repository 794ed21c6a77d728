package com.db.android.api.listener;

/**
 * 广告事件监听器
 * 
 *
 */
public interface AdBaseListener {

	/**
	 * 广告关闭时回调
	 */
	void onAdCloseed();
	
	/**
	 * 广告关闭时回调
	 */
	void onAdCloseed(String type,int error);
	
	/**
	 * 广告打开时回调
	 */
	void onAdOpened(boolean willLeaveApplication);
	
	/**
	 * 按返回按钮退出时候的回调
	 */
	void onAdKeyDownExit();
	
	/**
	 * 广告展示结束时回调
	 */
	void onAdScreenEnd(String type,int error);
	
	/**
	 * 广告被点击时回调
	 */
	void onAdClick();

}
