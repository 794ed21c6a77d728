/*
 * Runs both notifiers with exceptions that carry no message and expects each to call onFail once;
 * the request timeout is expected to arrive as code 10001 with "msg:null".
 */
package com.db.android.api.http;

import static org.junit.Assert.assertEquals;

import com.db.android.api.callback.RequestCallback;

import org.junit.Test;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class FailNotifierTest {

	@Test
	public void failuresWithoutAMessageStillReachTheCaller() {
		List<String> heard = new ArrayList<String>();
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onFail(int code, String message) {
				heard.add(code + " " + message);
			}
		};
		new RequestFailNotifier(new SocketTimeoutException(), callback).run();
		new DownloadFailNotifier(new EOFException(), callback).run();
		assertEquals(2, heard.size());
		assertEquals("10001 msg:null", heard.get(0));
	}
}
