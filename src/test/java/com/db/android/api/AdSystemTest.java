/*
 * Exercises AdSystem startup and reporting against the local AdServer. It covers cache folders,
 * the delayed one-time device registration, the raw-answer toast switch, error reports and what
 * happens with no network. Each test first runs Platform.start with the stock ads file, which
 * resets the SDK's static state, and then calls init itself. idleFor advances time on the main
 * Looper, while Thread.sleep gives background threads real time to post their results before the
 * Looper runs again.
 */
package com.db.android.api;

import static com.db.android.api.Platform.count;
import static com.db.android.api.Platform.idleFor;
import static com.db.android.api.Platform.requested;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;

import com.db.android.api.type.SplashAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Platform.start(Platform.stockAds());
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void initMakesCacheFoldersAndRegistersTheDeviceOnceAfterFiveSeconds() throws Exception {
		AdSystem.getInstance(app).init(Platform.KEY, Platform.SECRET, "tv-store");
		assertTrue(new File(app.getCacheDir(), "images").isDirectory());
		assertTrue(new File(app.getCacheDir(), "videos").isDirectory());
		// emulated external storage lies on the data partition, counted once
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setIsExternalStorageEmulated(true);
		// ShadowStatFs uses 4096-byte blocks, so 1024 blocks make 4 MB. The storage:4.00MB check
		// below expects that figure rather than twice it.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 0, 0);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 0, 0);
		// 4900 ms plus a 10 ms step stays under five seconds of Looper time, so no registration
		// may have been sent yet. The real pause in between lets any background work post back
		// first.
		idleFor(4900);
		Thread.sleep(300);
		idleFor(10);
		assertFalse(requested("deviceRegister.do"));
		// This step crosses five seconds. After it, both the registration request and the stored
		// isUploadDeviceInfos flag must appear.
		idleFor(200);
		waitFor("registration", () -> requested("deviceRegister.do") && app.getSharedPreferences("dbfile", Context.MODE_PRIVATE).getBoolean("isUploadDeviceInfos", false));
		assertTrue(requested("channel:tv-store"));
		assertTrue(requested("storage:4.00MB"));

		// A second init without a channel, followed by another six seconds, must not register
		// again, so the count stays at one.
		AdSystem.getInstance(app).init(Platform.KEY, Platform.SECRET);
		idleFor(6000);
		Thread.sleep(300);
		idleFor(10);
		assertEquals(1, count("deviceRegister.do"));
	}

	@Test
	public void logSwitchShowsRawAnswerToastsOnlyWhenOn() throws Exception {
		AdSystem.getInstance(app).init(Platform.KEY, Platform.SECRET);
		// With logging off, the fetched answer is still stored, which ends the wait, but no toast
		// may appear.
		AdSystem.setLogState(false);
		new SplashAd(Platform.activity()).open();
		waitFor("answer", () -> AdDatabase.getInstance(app).getAvailableAd(1) != null);
		assertEquals(0, ShadowToast.shownToastCount());

		AdSystem.setLogState(true);
		new SplashAd(Platform.activity()).open();
		waitFor("toast", () -> ShadowToast.shownToastCount() > 0);
		// With logging on, the toast carries the server's raw JSON answer behind a rawJson:
		// prefix.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("rawJson:{\"code\":0"));
	}

	@Test
	public void reportErrorPostsActivityInfo() throws Exception {
		AdSystem.getInstance(app).init(Platform.KEY, Platform.SECRET);
		// Both the message text and code 7 must reach postActivityInfo.do as request parameters.
		AdManager.reportError(app, "AdId:x broken", 7);
		waitFor("report", () -> requested("postActivityInfo.do") && requested("msg:AdId:x broken") && requested("code:7"));
	}

	@Test
	public void withoutNetworkTheAdFailsToOpenAndNothingIsRequested() throws Exception {
		// Only a two-second video splash ad is served, and fetch returns once it is stored for
		// position 1.
		Platform.ads("{\"1\":[" + Platform.ad("splash-video", "clip.mp4", 2, "/track/v") + "]}");
		AdSystem.getInstance(app).init(Platform.KEY, Platform.SECRET);
		Activity activity = Platform.activity();
		Platform.fetch(1, () -> new SplashAd(activity).open());
		// The fetch's requests are cleared, so anything counted below can only come from the
		// offline attempt.
		Platform.server.requests.clear();
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Platform.Events events = new Platform.Events();
		SplashAd ad = new SplashAd(activity);
		ad.setmListener(events);
		ad.open();
		// The failure is reported synchronously inside open(), before any Looper time passes.
		assertEquals("the stored video is not streamed", "opened:false", events.seen.get(0));
		// After both real and Looper time pass, no view may have been added to the content and the
		// server must have received nothing.
		Thread.sleep(300);
		idleFor(6000);
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		assertEquals(0, Platform.server.requests.size());
	}
}
