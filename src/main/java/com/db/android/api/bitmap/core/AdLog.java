package com.db.android.api.bitmap.core;

import com.db.android.api.utils.Logger;

/**
 * SDK log entry points; every message goes to Logger, so AdSystem.setLogState switches them all.
 */
public final class AdLog {

	/**
	 * All five entry points call Logger.debug alike; the method name picks nothing.
	 */
	public static void print(String msg) {
		Logger.debug(msg);
	}

	public static void log(String msg) {
		Logger.debug(msg);
	}

	public static void logD(String msg) {
		Logger.debug(msg);
	}

	public static void logI(String msg) {
		Logger.debug(msg);
	}

	public static void logParams(String msg) {
		Logger.debug(msg);
	}
}
