package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;

/**
 * 请求异常时的失败通知
 */
final class RequestFailNotifier implements Runnable {
	private RequestTask task;
	private final Exception error;
	private final RequestCallback listener;
	
	/**
	 * Only the error and listener are kept; the task argument is not stored.
	 */
	RequestFailNotifier(RequestTask task ,Exception error, RequestCallback listener){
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
