/*
 * Runnable that reports a rejected HTTP response through onFail with code 10001 and a fixed
 * message.
 */
package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;

/**
 * 响应码非200时的失败通知
 */
final class ResponseErrorNotifier implements Runnable {
	private final RequestCallback listener;
	
	ResponseErrorNotifier(RequestCallback listener){
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.onFail(10001,"msg:response code not 200");
	}

}
