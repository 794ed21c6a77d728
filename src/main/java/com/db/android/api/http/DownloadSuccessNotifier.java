/*
 * Runnable that delivers a finished download's URL and saved File to onDownloadSuccess;
 * FileDownloader posts it to the dispatcher's handler, so the callback runs on that handler's
 * thread.
 */
package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;

import java.io.File;

/**
 * 下载成功通知
 */
final class DownloadSuccessNotifier implements Runnable {
	private final String url;
	private final File saveFile;
	private final RequestCallback listener;
	
	DownloadSuccessNotifier(RequestCallback listener , String url, File file){
		this.listener = listener;
		this.url = url;
		this.saveFile = file;
	}

	@Override
	public final void run() {
		listener.onDownloadSuccess(url, saveFile);
	}

}
