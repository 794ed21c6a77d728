/*
 * Runs on the Handler about five seconds after AdManager.init. It builds the common parameters
 * plus OS level, MAC, CPU, memory and storage, encrypts them and posts them to the device-register
 * URL. The reply goes through CodeCheckCallback and then DeviceInfoUploadCallback, which marks the
 * upload done.
 */
package com.db.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.db.android.api.bitmap.core.HttpParamsEncoder;
import com.db.android.api.url.ApiUrl;
import com.db.android.api.utils.DeviceInfo;
import com.db.android.api.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

final class DeviceInfoUploadTask implements Runnable {
	private final Context context;
	private final SharedPreferences preferences;

	DeviceInfoUploadTask(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
	}
	public final void run() {
		Map<String, String> params = new HashMap<String, String>();
		AdManager.getInstance(context).fillCommonParams(
				params);
		// The "model" key carries the SDK level as a string, for example "19"; the device name is
		// already sent as "devicename".
		params.put("model", Build.VERSION.SDK_INT
				+ "");
		params.put("mac", DeviceUtils.getMacAddress(context));
		params.put("cpu", DeviceInfo.getCpuInfo());
		// memTotal was filled by DeviceInfo.loadMemInfo before this task was scheduled.
		params.put("men", DeviceInfo.memTotal);
		params.put("storage",
				DeviceInfo.getTotalStorage(context));
		AdManager.getInstance(context).postWithParams(
				ApiUrl.deviceRegisterUrl, HttpParamsEncoder.encryptParams(params),
				new DeviceInfoUploadCallback(preferences));

	}	
}
