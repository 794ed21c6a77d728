/*
 * Sends one cached tracking request and records the outcome in DescriptorCache. getURL fills
 * device placeholders in the stored URL, and openConnection applies a timeout chosen by network
 * type. send treats response codes 0 to 399 as success and deletes the cached row. Other codes and
 * thrown failures save the entity as failed, so it is retried later or dropped.
 */
package com.db.android.api.retry;

import android.content.Context;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.entity.DescriptorEntity;
import com.db.android.api.utils.DeviceInfo;
import com.db.android.api.utils.DeviceUtils;
import com.db.android.api.utils.Md5Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 重试上报发送类
 */
public final class RetrySender {

	/**
	 * Timeouts in milliseconds: 5000 when the network type is "1", otherwise 10000; the chosen
	 * value is used for both connect and read.
	 */
	private static int shortTimeoutMs = 5 * 1000;

	private static int longTimeoutMs = 10 * 1000;

	private DescriptorEntity entity;

	private Context context;

	public RetrySender(Context c, DescriptorEntity entity) {

		this.context = c.getApplicationContext();
		this.entity = entity;
	}

	private HttpURLConnection openConnection() throws IOException {
		final URL url = getURL();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		int currentTimeout = 0;
		if (DeviceInfo.getNetworkType(context).equals("1")) {
			currentTimeout = shortTimeoutMs;
		} else {
			currentTimeout = longTimeoutMs;
		}

		connection.setReadTimeout(currentTimeout);
		connection.setConnectTimeout(currentTimeout);
		connection.setUseCaches(false);
		// Caching and redirect following are off, so a 3xx response comes back as it is and, being
		// below 400, counts as success.
		connection.setInstanceFollowRedirects(false);

		return connection;
	}

	public final void send() {
		HttpURLConnection connection = null;

		DescriptorCache cache = DescriptorCache.getInstance(context);
		try {
			// A null URL from getURL makes openConnection throw NullPointerException, which is
			// caught below and recorded as a failure.
			connection = openConnection();
			if (connection != null) {
				connection.connect();
				int code = connection.getResponseCode();
				if (code >= 0 && code < 400) {
					AdLog.log("retry  status: ok ,times" + entity.getTimes());
					cache.save(entity, true);
				} else {
					AdLog.log("retry status: fail ,times"+entity.getTimes());
					cache.save(entity, false);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AdLog.log("retry  status: fail,times" + entity.getTimes());
			cache.save(entity, false);
		} catch (NullPointerException e) {
			e.printStackTrace();
			cache.save(entity, false);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private URL getURL() {
		String url = entity.getURLTrackingCode();
		try {
			// Each MAC form becomes Md5Util.md5 of the DeviceUtils.getMacAddress value.
			// Double-underscore forms go first: replacing "_mac_" first would turn "a__mac__b"
			// into "a_X_b" with stray underscores.
			if (url.contains("__mac__")) {
				url = url.replace("__mac__", Md5Util.md5(DeviceUtils.getMacAddress(context)));
			}
			if (url.contains("__MAC__")) {
				url = url.replace("__MAC__", Md5Util.md5(DeviceUtils.getMacAddress(context)));
			}
			if (url.contains("_mac_")) {
				url = url.replace("_mac_", Md5Util.md5(DeviceUtils.getMacAddress(context)));
			}
			if (url.contains("_MAC_")) {
				url = url.replace("_MAC_", Md5Util.md5(DeviceUtils.getMacAddress(context)));
			}
			if (url.contains("%MAC%")) {
				url = url.replace("%MAC%", Md5Util.md5(DeviceUtils.getMacAddress(context)));
			}
			if (url.contains("%mac%")) {
				url = url.replace("%mac%", Md5Util.md5(DeviceUtils.getMacAddress(context)));
			}
			// %dm% becomes the app's package name. The Android ID forms take the
			// DeviceUtils.getAndroidId value as it is, with "__ANDROID__" replaced before
			// "_ANDROID_" for the same reason.
			if (url.contains("%dm%")) {
				url = url.replace("%dm%", context.getPackageName());
			}
			if (url.contains("__ANDROID__")) {
				url = url.replace("__ANDROID__", DeviceUtils.getAndroidId(context));
			}
			if (url.contains("__ANDROIDID__")) {
				url = url.replace("__ANDROIDID__", DeviceUtils.getAndroidId(context));
			}
			if (url.contains("__android__")) {
				url = url.replace("__android__", DeviceUtils.getAndroidId(context));
			}
			if (url.contains("_ANDROID_")) {
				url = url.replace("_ANDROID_", DeviceUtils.getAndroidId(context));
			}
			// __IMEI__ becomes Md5Util.md5 of the DeviceUtils.getImei value.
			if (url.contains("__IMEI__")) {
				url = url.replace("__IMEI__", Md5Util.md5(DeviceUtils.getImei(context)));
			}
			AdLog.log("retry after url:"+url);
			return new URL(url);
		} catch (MalformedURLException e) {
			// A malformed result is printed, and getURL returns null.
			e.printStackTrace();
			return null;
		}
	}
}
