/*
 * Downloads one URL into a file on whatever thread runs it, then posts the outcome to the
 * ResponseDispatcher's handler. Success posts a DownloadSuccessNotifier with the written file. Any
 * exception thrown along the way posts a DownloadFailNotifier instead. The URL goes through
 * BitmapCommonUtils.urlEncode before connecting, and the target directory and file are created
 * when absent.
 */
package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;
import com.db.android.api.utils.BitmapCommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class FileDownloader implements Runnable {
	
	private ResponseDispatcher dispatcher;

	private final String savePath ;
	private final String url ;
	private final RequestCallback listener;
	
	FileDownloader(ResponseDispatcher dispatcher , String savePath,String url , RequestCallback listener){
		this.dispatcher = dispatcher;
		this.savePath = savePath;
		this.url = url;
		this.listener = listener;
		
	}

	@Override
	public final void run() {
		
		// savePath must contain a "/", because it is split at the last one: "/sdcard/ad/a.mp4"
		// gives directory "/sdcard/ad" and name "a.mp4". With no "/", the substring call throws
		// before the try block.
		String directoryPath = savePath.substring(0, savePath.lastIndexOf("/"));
		String fileName = savePath.substring(savePath.lastIndexOf("/")+1);
		URL fileURL = null;
		HttpURLConnection con = null;
		InputStream in = null;
		OutputStream out = null;
		File file = null;
		File directory = null;
		try {
			fileURL = new URL(BitmapCommonUtils.urlEncode(url));
			con = (HttpURLConnection) fileURL.openConnection();
			con.setRequestProperty("accept", "*/*");
			con.setRequestProperty("connection", "Keep-Alive");
			// Connect and read timeouts are 8 seconds each. A timeout, or an HTTP error status
			// raised by getInputStream, ends in the catch and posts a failure notice.
			con.setConnectTimeout(8000);
			con.setReadTimeout(8000);
			in = new BufferedInputStream(con.getInputStream());
			directory = new File(directoryPath);
			if (!directory.exists()) {
				directory.mkdir();
			}
			file = new File(directory+File.separator+fileName);
			if (!file.exists()) {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();					
			}
			out = new FileOutputStream(file);
			byte[] buf = new byte[8096];
			int n = 0;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
			dispatcher.mHandler.post(new DownloadSuccessNotifier(listener, url, file));
		} catch (Exception e) {
			dispatcher.mHandler.post(new DownloadFailNotifier(e, listener));
			e.printStackTrace();
		} finally{
			try {
				if(out!=null){
					out.close();
				}
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
