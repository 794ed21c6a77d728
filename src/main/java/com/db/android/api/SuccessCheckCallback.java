/*
 * Interprets replies to AdManager.requestWithCallback. Unlike CodeCheckCallback, it passes a
 * nonzero server code through unchanged, and it uses 10002 both for empty or malformed bodies and
 * for transport failures.
 */
package com.db.android.api;

import android.text.TextUtils;

import com.db.android.api.callback.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class SuccessCheckCallback extends RequestCallback {
	private final RequestCallback callback;

	SuccessCheckCallback(RequestCallback callback) {
		this.callback = callback;
	}

	public final void onSuccess(String url, String responseMessage) {
		if (TextUtils.isEmpty(responseMessage)) {
			callback.onFail(10002, "JSON_ERROR");
			return;
		}
		try {
			JSONObject json = new JSONObject(responseMessage);
			int code = json.optInt("code");
			String msg = json.optString("msg");
			// A missing "code" reads as 0 through optInt and counts as success.
			if (code == 0) {
				callback.onSuccess(url, responseMessage);
			} else {
				// For example, {"code":5,"msg":"x"} becomes onFail(5, "x").
				callback.onFail(code, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onFail(10002, "JSON_ERROR");
		}
	}

	public final void onFail(int errorCode, String errorMessage) {
		// The transport error code is replaced by 10002 and only the message is kept.
		callback.onFail(10002, errorMessage);
	}
}
