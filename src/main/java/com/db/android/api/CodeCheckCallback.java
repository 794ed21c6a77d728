/*
 * Interprets replies to AdManager.postWithParams before the caller sees them. A body whose "code"
 * is 0, or missing since optInt then gives 0, is passed on unchanged. A nonzero code becomes 10002
 * with the server's "msg", an empty or unparseable body becomes 10003, and transport failures
 * become 10001.
 */
package com.db.android.api;

import android.text.TextUtils;

import com.db.android.api.callback.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class CodeCheckCallback extends RequestCallback {
	private final RequestCallback callback;

	CodeCheckCallback(RequestCallback callback) {
		this.callback = callback;
	}

	public final void onSuccess(String url, String responseMessage) {
		if (TextUtils.isEmpty(responseMessage)) {
			callback.onFail(10003, "JSON_ERROR");
			return;
		}
		try {
			JSONObject json = new JSONObject(responseMessage);
			int code = json.optInt("code");
			String msg = json.optString("msg");
			if (code == 0) {
				callback.onSuccess(url, responseMessage);
			} else {
				callback.onFail(10002, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onFail(10003, "JSON_ERROR");
		}
	}

	public final void onFail(int errorCode, String errorMessage) {
		// The incoming error code is dropped; only the message is kept.
		callback.onFail(10001, errorMessage);
	}

}
