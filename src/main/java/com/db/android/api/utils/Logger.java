/*
 * Writes debug and error messages to the Android log under one tag, and does so only while
 * AppConfig.logEnabled is true.
 */
package com.db.android.api.utils;

import android.util.Log;

import com.db.android.api.AppConfig;

public final class Logger {
	
	private static String TAG = "adSdkLog";

	public static void debug(String msg) {
		if (AppConfig.logEnabled){
			Log.d(TAG, msg);
		}
	}
	
	public static void error(String msg) {
		if (AppConfig.logEnabled){
			Log.e(TAG, msg);
		}
	}
}
