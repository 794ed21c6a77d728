package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;

/**
 * 下载失败通知
 */
final class DownloadFailNotifier implements Runnable {
	private FileDownloader downloader;
	private final Exception error;
	private final RequestCallback listener;
	
	/**
	 * The downloader argument is not stored; only the error and listener are kept.
	 */
	DownloadFailNotifier(FileDownloader downloader , Exception error, RequestCallback listener){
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
