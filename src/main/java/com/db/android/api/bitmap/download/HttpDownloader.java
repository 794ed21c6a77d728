package com.db.android.api.bitmap.download;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL's body into memory, on the calling thread.
 */
public final class HttpDownloader {

	/**
	 * @param options not read; ImageDownloadTask passes null
	 * @return the body of a 200 answer, or null on any failure
	 */
	public byte[] download(String url, Object options) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// 8 s for connecting and 8 s for each read wait, not for the whole transfer.
			con.setConnectTimeout(8000);
			con.setReadTimeout(8000);
			// Any status but 200, such as 204 or 206, gives null, the same as an error.
			if (con.getResponseCode() != 200) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
