/*
 * Static holder for settings shared across the SDK: the app key and secret stored by AdSystem.init
 * and read by AdManager.fillCommonParams, the cache directory paths, the log switch, the channel
 * and the version string sent with requests.
 */
package com.db.android.api;

public final class AppConfig {
	/**
	 * Null until AdSystem.init calls setAppKey, so requests built earlier carry a null appkey.
	 */
	private static String appKey;
	private static String appSecret;
	/**
	 * Sent as the "version" parameter on every request built by fillCommonParams.
	 */
	public static String VERSION = "12";
	
	public static boolean logEnabled = false;
	public static String channel = null;

	private static int codeMissingImageSrc = 10000;
	private static int codeNetError = 10001;
	private static int codeJsonError = 10002;
	private static int codeUnknownError = 10003;
	
	private static String appKeyMissingMessage = "appkey not exist";
	private static String databaseName = "dbinfo.db";

	/**
	 * Both cache paths stay null until AdSystem.init sets them under the app cache directory.
	 */
	public static String imageCacheDir;
	public static String videoCacheDir;

	private static int mediaTypeImage = 1;
	private static int mediaTypeVideo = 1;
	private static int mediaTypeText = 2;
	private static int mediaTypeGif = 3;
	private static int mediaTypeAudio = 4;
	private static int mediaTypeOther=5;

	private static int sizeSmall = 1;
	private static int sizeMedium = 2;
	private static int sizeLarge = 3;
	public static String getAppKey(){
		return appKey;
	}
	
	public static void setAppKey(String key){
		appKey = key;
	}
	
	public static String getAppSecret(){
		return appSecret;
	}
	
	public static void setAppSecret(String secret){
		appSecret = secret;
	}

}
