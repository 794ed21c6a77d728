/*
 * Records a successful device-info upload in the "dbfile" preferences, so
 * uploadDeviceInfosIfNeeded skips later uploads. A failure is only logged and leaves the flag
 * unset, so the upload is scheduled again on the next init.
 */
package com.db.android.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.callback.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfoUploadCallback extends RequestCallback {
	private final SharedPreferences preferences;

	DeviceInfoUploadCallback(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void onSuccess(String url, String responseMessage) {
		if (TextUtils.isEmpty(responseMessage)) {
			return;
		}
		try {
			// Only checks that the body parses as a JSON object; its fields are not read, since
			// CodeCheckCallback has already passed on only code 0.
			new JSONObject(responseMessage);
			// commit writes synchronously, so the flag is on disk when this returns.
			preferences.edit().putBoolean("isUploadDeviceInfos", true).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AdLog.print("postDeviceInfo success" + responseMessage);
	}

	@Override
	public void onFail(int errorCode, String errorMessage) {
		AdLog.print("postDeviceInfo fail" + "code:" + errorCode + ",msg:"
				+ errorMessage);
	}

}
