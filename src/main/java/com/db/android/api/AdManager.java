/*
 * Singleton that stamps outgoing requests with shared device and app parameters, screens each call
 * on network state and process, and hands it to the ResponseDispatcher wrapped in a callback that
 * interprets the reply. Media downloads use the stored isSave and isDownloading flags in
 * AdDatabase so one ad is not fetched twice at once, and the download callbacks clear the
 * downloading flag afterwards. init replaces any existing instance and schedules a device-info
 * upload, which is skipped once an earlier upload was recorded in preferences. AdSystem.init sets
 * AppConfig before calling init, so fillCommonParams sees the app key.
 */
package com.db.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.db.android.api.bitmap.core.HttpParamsEncoder;
import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.http.ResponseDispatcher;
import com.db.android.api.retry.RetryScheduler;
import com.db.android.api.url.ApiUrl;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.DeviceInfo;
import com.db.android.api.utils.DeviceUtils;
import com.db.android.api.utils.Md5Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdManager {
	private Context mContext;
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile AdManager instance;

	/**
	 * Only the context of the call that creates the instance is kept; contexts passed on later
	 * calls are ignored.
	 */
	public static AdManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager(context);
				}
			}
		}
		return instance;
	}

	private AdManager(Context context) {
		mContext = context;
		// Obtains the dispatcher singleton up front with this context; the returned reference is
		// not kept.
		ResponseDispatcher.getInstance(mContext);
	}

	public static void init(Context context) {
		// Overwrites any existing instance without locking, so the getInstance call below returns
		// this new object.
		instance = new AdManager(context);
		AdManager adManager = AdManager.getInstance(context);
		adManager.uploadDeviceInfosIfNeeded(context);
	}

	public final void fillCommonParams(Map<String, String> params) {
		params.put("deviceid", DeviceUtils.getDeviceId(mContext));
		params.put("appkey", AppConfig.getAppKey());
		// appid is the MD5 of device id, package name and app key joined with no separator; for
		// example "d1", "com.x" and "k" hash the string "d1com.xk".
		params.put("appid", Md5Util.md5(DeviceUtils.getDeviceId(mContext)
				+ mContext.getPackageName() + AppConfig.getAppKey()));
		params.put("packagename", mContext.getPackageName());
		params.put("version", AppConfig.VERSION);
		params.put("channel", BitmapCommonUtils.getChannel(mContext));
		String model = Build.MODEL;
		// A null or empty model is sent as "".
		if (model == null || model.length() == 0) {
			model = "";
		}
		params.put("devicename", model);
		// The validate value comes from the native library, so it is sent only when that library
		// loaded; otherwise the key is absent.
		if (AdSystem.isLoadLib) {
			params.put("validate",AdSystem.getValidateParams());
		}
	}

	/**
	 * A network type of "0" fails at once with 10001; outside the main process the call returns
	 * and the callback is never invoked.
	 */
	private void requestWithCallback(String url, RequestCallback callback) {
		String netWorkType = DeviceInfo.getNetworkType(mContext);
		if (netWorkType.equals("0")) {
			callback.onFail(10001, "NET_ERROR");
			return;
		}
		// 检查是否处于主进程中
		if (!BitmapCommonUtils.isMainProcess(mContext)) {
			return;
		}
		ResponseDispatcher dispatcher = ResponseDispatcher.getInstance(mContext);
		// Replies pass through SuccessCheckCallback, which turns empty or malformed JSON and a
		// nonzero "code" into onFail.
		dispatcher.request(url, new SuccessCheckCallback(callback));
	}

	/**
	 * Same gating as requestWithCallback, but replies pass through CodeCheckCallback, which
	 * reports a nonzero server code as 10002 and transport failures as 10001.
	 */
	public final void postWithParams(String url,
			Map<String, String> params, RequestCallback callback) {
		String netWorkType = DeviceInfo.getNetworkType(mContext);
		if (netWorkType.equals("0")) {
			callback.onFail(10001, "NET_ERROR");
			return;
		}
		// 检查是否处于主进程中
		if (!BitmapCommonUtils.isMainProcess(mContext)) {
			return;
		}
		ResponseDispatcher dispatcher = ResponseDispatcher.getInstance(mContext);
		dispatcher.requestWithParams(url, params,
				new CodeCheckCallback(callback));
	}

	public final void downloadAdMedia(final Context context, final String savePath,
			final InfoEntity entity) {
		// The flags are read from the stored copy found by ad id, not from the entity passed in;
		// an ad not in the database is skipped.
		InfoEntity tempEntity = AdDatabase.getInstance(context).findByAdId(
				entity.getAdId());
		if (tempEntity != null && tempEntity.getIsSave() != 1
				&& tempEntity.getIsDownloading() != 1) {
			List<String> imageUrlList = InfoEntity.parJSONArray(tempEntity
					.getAdMediaUrls());
			if (BitmapCommonUtils.isListEmpty(imageUrlList)) {
				return;
			}
			// Only the first media URL is downloaded.
			String adImageUrl = imageUrlList.get(0);
			// The downloading flag is stored before the download starts, so a second call for the
			// same ad skips it until VideoDownloadCallback resets the flag.
			tempEntity.setIsDownloading(1);
			AdDatabase.getInstance(context).save(tempEntity);
			BitmapCommonUtils.chmodFile(savePath);
			ResponseDispatcher.getInstance(mContext).download(adImageUrl,
					savePath, new VideoDownloadCallback(tempEntity, context));
		}
	}

/**
 * 只是下载
 */
	private void downloadEntity(Context context, String url, String savePath,
			InfoEntity entity, RequestCallback callback) {
		File file = new File(AppConfig.videoCacheDir);
		if (!file.exists() && !file.isDirectory()) {
			// mkdir creates only the last path element, so the cache directory's parent must
			// already exist.
			file.mkdir();
		}
		InfoEntity tempEntity = AdDatabase.getInstance(context).findByAdId(
				entity.getAdId());
		if (tempEntity != null && tempEntity.getIsSave() != 1
				&& tempEntity.getIsDownloading() != 1) {
			tempEntity.setIsDownloading(1);
			AdDatabase.getInstance(context).save(tempEntity);
			BitmapCommonUtils.chmodFile(savePath);
			ResponseDispatcher.getInstance(mContext).download(url,
					savePath, new VideoDownloadListenerCallback(tempEntity,
							context, callback));
		}
	}

	/**
	 * 删除本地缓存文件
	 */
	public static void deleteFile(String path) {
		// Deletion runs on a new thread and the caller gets no result.
		new Thread(new FileDeleteTask(path)).start();
	}

	private void uploadDeviceInfosIfNeeded(Context context) {
		final String configSp = "dbfile";
		SharedPreferences preferences = context.getSharedPreferences(
				configSp, Context.MODE_PRIVATE);
		// DeviceInfoUploadCallback sets this flag once the server's reply parses as JSON.
		boolean d = preferences.getBoolean("isUploadDeviceInfos", false);
		if(d){
			return;
		}
		DeviceInfo.loadMemInfo();
		// Memory info is loaded first because the task reads DeviceInfo.memTotal; the Handler uses
		// the calling thread's Looper and runs the task 5000 ms later.
		new Handler().postDelayed(new DeviceInfoUploadTask(context, preferences), 5000);
	}

	/**
	 * Each URL in the JSON array is handed to RetryScheduler in list order; an empty or
	 * unparseable array does nothing.
	 */
	public final synchronized void retryFromJson(String json) {
		List<String> urlList = InfoEntity.parJSONArray(json);
		if (BitmapCommonUtils.isListEmpty(urlList)) {
			return;
		}

		for (int i = 0; i < urlList.size(); i++) {
			RetryScheduler.enqueue(mContext, urlList.get(i));
		}
	}

	/**
	 * 错误上報
	 */

	public static void reportError(Context context, String id, int code) {
		// The id is sent under "msg" and the code as a decimal string, and the encrypted
		// parameters are posted with a callback that does nothing extra with the reply.
		Map<String, String> params = new HashMap<String, String>();
		AdManager.getInstance(context).fillCommonParams(params);
		params.put("code", code + "");
		params.put("msg", id);
		AdManager.getInstance(context).postWithParams(ApiUrl.postActivityInfoUrl, HttpParamsEncoder.encryptParams(params), new EmptyRequestCallback());
	}

}
