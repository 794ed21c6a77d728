/*
 * Runs one HTTP request on the thread that executes it and reports the outcome through the
 * dispatcher's main-thread handler. A null params map means a GET; otherwise the params are sent
 * as a form-encoded POST body. A 200 response has its body read in full as UTF-8 and passed to
 * onSuccess. Any other status posts ResponseErrorNotifier, and any exception posts
 * RequestFailNotifier.
 */
package com.db.android.api.http;

import com.db.android.api.callback.RequestCallback;
import com.db.android.api.https.SystemTrustManager;
import com.db.android.api.utils.BitmapCommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One request: a GET, or a form-encoded POST when params are given. The outcome is posted to the
 * dispatcher's handler.
 */
final class RequestTask implements Runnable {
	private final ResponseDispatcher dispatcher;
	private final String url;
	private final Map<String, String> params;
	private final RequestCallback listener;

	RequestTask(ResponseDispatcher dispatcher, String url, Map<String, String> params, RequestCallback listener) {
		this.dispatcher = dispatcher;
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public final void run() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// For HTTPS, a TLS context is built with SystemTrustManager as its only trust manager,
			// and its socket factory is set before the connection is used.
			if (con instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new SystemTrustManager() }, null);
				((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			con.setConnectTimeout(8000);
			con.setReadTimeout(8000);
			// The body must be written before getResponseCode, which sends the request.
			if (params != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(BitmapCommonUtils.buildQueryString(params).getBytes("UTF-8"));
				out.close();
			}
			// Redirect and error statuses alike count as failure here, and no body is read.
			if (con.getResponseCode() != 200) {
				dispatcher.mHandler.post(new ResponseErrorNotifier(listener));
				return;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			// The body is decoded after it is fully read. The callback is posted so that it runs
			// on the main thread rather than this worker thread.
			final String response = body.toString("UTF-8");
			dispatcher.mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(url, response);
				}
			});
		} catch (Exception e) {
			// Errors from the URL, TLS setup, writing or reading all end up here.
			dispatcher.mHandler.post(new RequestFailNotifier(e, listener));
		} finally {
			// Disconnect runs on every path, including the early return after a non-200 status.
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
