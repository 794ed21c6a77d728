/*
 * Tests AdManager's HTTP layer and media downloads against the local AdServer. It checks how
 * answers and failures reach a RequestCallback and how downloads set an ad's isDownloading and
 * isSave fields. It also checks that ad-type opens whose answer lacks an ads array store nothing.
 * Each test starts from Platform.init with the stock ads. Results from background threads are read
 * through the database or a captured array, while waitFor keeps the main Looper running.
 */
package com.db.android.api;

import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.widget.RelativeLayout;

import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.type.PauseAd;
import com.db.android.api.type.PopupAd;
import com.db.android.api.type.ScreenAd;
import com.db.android.api.type.SplashAd;
import com.db.android.api.type.TitleAd;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.url.ApiUrl;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Platform.init(Platform.stockAds());
	}

	/** Posts as the ad types do and returns what the caller heard. */
	private String post(String url) throws Exception {
		// A one-slot array lets the anonymous callback write the result that the waitFor lambda
		// reads.
		String[] heard = new String[1];
		Map<String, String> params = new HashMap<String, String>();
		// Common parameters are filled first and position 5 is added after them. The whole map is
		// encrypted before posting.
		AdManager.getInstance(app).fillCommonParams(params);
		params.put("adposition", "5");
		AdManager.getInstance(app).postWithParams(url, com.db.android.api.bitmap.core.HttpParamsEncoder.encryptParams(params), new RequestCallback() {
			@Override
			public void onSuccess(String u, String response) {
				heard[0] = response;
			}

			@Override
			public void onFail(int code, String message) {
				// Failures are flattened to "code message" so they can be compared as plain
				// strings.
				heard[0] = code + " " + message;
			}
		});
		waitFor("answer from " + url, () -> heard[0] != null);
		return heard[0];
	}

	@Test
	public void answersAndFailuresReachTheCallerWithTheirCodes() throws Exception {
		// The expected codes are: 10001 for a non-200 status or an unreachable host, 10003 for a
		// 200 answer that is not JSON, and 10002 with the server's message for an unknown app key.
		assertEquals(true, post(ApiUrl.materialsUrl).contains("\"adid\":\"popup-1\""));
		String base = Platform.server.baseUrl();
		assertEquals("10001 msg:response code not 200", post(base + "fail/x"));
		// Nothing is expected to listen on port 1 of the loopback address, and the message text
		// varies, so only the code prefix is fixed.
		assertEquals(true, post("http://127.0.0.1:1/x").startsWith("10001 msg:"));
		assertEquals("10003 JSON_ERROR", post(base + "track/not-json"));
		AppConfig.setAppKey("unknown");
		assertEquals("10002 appkey not exist", post(ApiUrl.materialsUrl));
	}

	/**
	 * Saves a bare ad with one server media URL and starts downloading it into the videos cache
	 * folder. isDownloading must read 1 as soon as the call returns. The method then waits for it
	 * to drop back to 0 and returns the reloaded row.
	 */
	private InfoEntity download(String media) throws Exception {
		InfoEntity ad = new InfoEntity();
		ad.setAdId("dl-" + media);
		ad.setAdMediaUrls("[\"" + Platform.server.baseUrl() + "media/" + media + "\"]");
		AdDatabase.getInstance(app).save(ad);
		String path = app.getCacheDir() + "/videos/" + media;
		AdManager.getInstance(app).downloadAdMedia(app, path, ad);
		assertEquals(1, AdDatabase.getInstance(app).findByAdId(ad.getAdId()).getIsDownloading());
		waitFor("download of " + media, () -> AdDatabase.getInstance(app).findByAdId(ad.getAdId()).getIsDownloading() == 0);
		return AdDatabase.getInstance(app).findByAdId(ad.getAdId());
	}

	@Test
	public void downloadWritesTheMediaAndMarksTheAdSavedOrNot() throws Exception {
		// A served clip is copied byte for byte and sets isSave to 1, while a URL the server has
		// no file for leaves isSave at 0.
		assertEquals(1, download("clip.mp4").getIsSave());
		assertArrayEquals(Files.readAllBytes(new File(Platform.MEDIA, "clip.mp4").toPath()),
				Files.readAllBytes(new File(app.getCacheDir() + "/videos/clip.mp4").toPath()));
		assertEquals(0, download("missing.mp4").getIsSave());
	}

	@Test
	public void aFailedPictureKeepsTheAdUnsavedWhenAnotherFinishesLater() throws Exception {
		// The latch holds back the slow server's answer until the first picture has failed, so the
		// failure is recorded before the success.
		CountDownLatch failed = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try {
				// The five-second cap keeps the handler from waiting forever if the latch is never
				// released.
				failed.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] png = Files.readAllBytes(new File(Platform.MEDIA, "green.png").toPath());
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		slow.start();
		InfoEntity ad = new InfoEntity();
		ad.setAdId("two-pictures");
		// There are two pictures: one the main server does not have and one from the slow server.
		ad.setAdMediaUrls("[\"" + Platform.server.baseUrl() + "media/none.png\",\"http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.png\"]");
		AdDatabase.getInstance(app).save(ad);
		ImageLoader.getInstance(app).downloadImages(app, ad.getAdId());
		// After none.png has been requested, a short real pause gives its failure time to land
		// before the slow picture is released.
		waitFor("the missing picture", () -> Platform.requested("none.png"));
		Thread.sleep(300);
		failed.countDown();
		waitFor("both downloads", () -> !Platform.sdkThreadsRunning());
		slow.stop(0);
		// The later success must not set isSave back to 1.
		assertEquals(0, AdDatabase.getInstance(app).findByAdId("two-pictures").getIsSave());
	}

	@Test
	public void answersWithoutAnAdsArrayStoreNothingForEachAdType() throws Exception {
		// An empty object has no position arrays, so every ad type's request gets an answer
		// without ads.
		Platform.ads("{}");
		Activity activity = Platform.activity();
		RelativeLayout layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		ViewConfig config = new ViewConfig(320, 180, 12, 8);
		new SplashAd(activity).open();
		new ScreenAd(activity).open();
		new TitleAd(activity, layout, config).open();
		new PauseAd(activity, layout, config).open();
		new PopupAd(activity, layout).open();
		// Each of the five opens requests materials once. The wait also requires the SDK threads
		// to be done, so nothing can be stored after the check.
		waitFor("five answers", () -> Platform.count("getMaterials.do") == 5 && !Platform.sdkThreadsRunning());
		Platform.idleFor(10);
		// Checks positions 1 to 5 in turn, and none may have an available ad.
		for (int position = 1; position <= 5; position++) {
			assertNull(AdDatabase.getInstance(app).getAvailableAd(position));
		}
	}
}
