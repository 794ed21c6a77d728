/*
 * Runnable that reports a request exception to a RequestCallback's onFail with code 10001 and
 * "msg:" plus the exception message; a null exception sends nothing.
 */
package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;

/**
 * 请求异常时的失败通知
 */
final class RequestFailNotifier implements Runnable {
	private final Exception error;
	private final RequestCallback listener;
	
	RequestFailNotifier(Exception error, RequestCallback listener){
		this.error = error;
		this.listener = listener;
	}

	@Override
	public final void run() {
		if(error!=null){
			listener.onFail(10001,"msg:"+error.getMessage());
		}
	}

}
