/*
 * Reports a download exception to a RequestCallback through onFail with code 10001 and a
 * "msg:"-prefixed message; a null exception reports nothing.
 */
package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;

/**
 * 下载失败通知
 */
final class DownloadFailNotifier implements Runnable {
	private final Exception error;
	private final RequestCallback listener;
	
	DownloadFailNotifier(Exception error, RequestCallback listener){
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
