/*
 * Loads the native dbapi library and holds the Application for the SDK. init stores the keys in
 * AppConfig, creates and opens up the image and video cache directories under the app cache
 * directory, and then initializes AdManager, ImageLoader and AdDatabase in that order. The cache
 * paths must be set before ImageLoader.init, because its constructor passes
 * AppConfig.imageCacheDir to BitmapLoader.
 */
package com.db.android.api;

import android.app.Application;
import android.content.Context;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.ui.factory.Axis;
import com.db.android.api.utils.BitmapCommonUtils;

import java.io.File;

public class AdSystem {

	public Application context;
	private static volatile AdSystem instance = null;
	public static boolean isLoadLib = false;

	static {
		try {
			System.loadLibrary("dbapi");
			isLoadLib = true;
		} catch (Throwable e) {
			isLoadLib = false;
		}
	}

	private AdSystem(Application context) {
		this.context = context;
	}

	public static native String getValidateParams();

	public static native String getParams();

	/**
	 * While the library is not loaded, every call retries loading from the app's lib directory;
	 * only the first Application passed is kept.
	 */
	public static AdSystem getInstance(Application context) {
		checkIsLoadLib(context);
		if (instance == null) {
			synchronized (AdSystem.class) {
				if (instance == null) {
					instance = new AdSystem(context);
				}
			}
		}
		return instance;
	}

	private static void checkIsLoadLib(Context ctx) {
		if (!isLoadLib) {
			if (ctx != null) {
				try {
					// The path is the parent of the private "lib" dir plus "/lib/libdbapi.so"; if
					// getDir returns /data/data/pkg/app_lib, this loads
					// /data/data/pkg/lib/libdbapi.so.
					String path = ctx.getDir("lib", Context.MODE_PRIVATE).getParentFile()
							.getAbsolutePath()
							+ File.separator
							+ "lib"
							+ File.separator + "libdbapi.so";
					AdLog.print("lib:" + path);
					System.load(path);
					isLoadLib = true;
				} catch (Throwable e) {
					isLoadLib = false;
				}
			}
		}
	}

	public void init(String appkey, String appsecret) {
		AdLog.print("init 配置");
		AppConfig.setAppKey(appkey);
		AppConfig.setAppSecret(appsecret);
		Axis.init(context);
		AppConfig.imageCacheDir = context.getCacheDir() + "/images";
		AppConfig.videoCacheDir = context.getCacheDir() + "/videos";
		BitmapCommonUtils.createDirectory(AppConfig.videoCacheDir);
		BitmapCommonUtils.createDirectory(AppConfig.imageCacheDir);
		BitmapCommonUtils.chmodFile(AppConfig.imageCacheDir);
		BitmapCommonUtils.chmodFile(AppConfig.videoCacheDir);
		// AdManager.init runs after the app key is set because the upload it schedules calls
		// fillCommonParams.
		AdManager.init(context);
		ImageLoader.init(context);
		AdDatabase.init(context);
	}

	public void init(String appkey, String appsecret, String channel) {
		AdLog.print("init 配置");
		AppConfig.setAppKey(appkey);
		AppConfig.setAppSecret(appsecret);
		Axis.init(context);
		// Unlike the two-argument init, this overload also stores the channel; the other leaves
		// AppConfig.channel unchanged.
		AppConfig.channel = channel;
		AppConfig.imageCacheDir = context.getCacheDir() + "/images";
		AppConfig.videoCacheDir = context.getCacheDir() + "/videos";
		BitmapCommonUtils.createDirectory(AppConfig.videoCacheDir);
		BitmapCommonUtils.createDirectory(AppConfig.imageCacheDir);
		BitmapCommonUtils.chmodFile(AppConfig.imageCacheDir);
		BitmapCommonUtils.chmodFile(AppConfig.videoCacheDir);
		AdManager.init(context);
		ImageLoader.init(context);
		AdDatabase.init(context);
	}

	/**
	 * 设置log輸出開關，debug下 应当设为true, release下应当为flase
	 */
	public static void setLogState(boolean logState) {
		// Only sets the flag; whether logs are printed depends on readers of AppConfig.logEnabled.
		AppConfig.logEnabled = logState;
	}

}
