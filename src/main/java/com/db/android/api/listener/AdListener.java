/*
 * Implements every AdBaseListener callback as an empty method, so a subclass overrides only the
 * events it needs, and any event it leaves alone is ignored.
 */
package com.db.android.api.listener;

/**
 * AdBaseListener 的空实现
 * 
 * 
 */
public class AdListener implements AdBaseListener {

	@Override
	public void onAdCloseed() {

	}

	@Override
	public void onAdCloseed(String type, int error) {

	}

	@Override
	public void onAdOpened(boolean willLeaveApplication) {

	}

	@Override
	public void onAdKeyDownExit() {
	}

	@Override
	public void onAdScreenEnd(String type, int error) {
		
	}

	@Override
	public void onAdClick() {
		
	}

}
