/*
 * Tests the splash ad at position 1 on the activity's content view. It covers pictures shown in
 * turn with a countdown, the OK key launching an installed app, and video playback through
 * ShadowMediaPlayer, both to completion and on error. An open with nothing stored reports
 * opened:false and starts a fetch. So tests open once to store the ad and again to show it, while
 * the shared Events listener records every callback.
 */
package com.db.android.api;

import static com.db.android.api.Platform.fetch;
import static com.db.android.api.Platform.idleFor;
import static com.db.android.api.Platform.pixel;
import static com.db.android.api.Platform.requested;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.db.android.api.type.SplashAd;
import com.db.android.api.view.DBVideoView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

	/**
	 * These are the top-left pixel values the two stock pictures are expected to show.
	 */
	private static final int RED = 0xFFC81E1E;
	private static final int GREEN = 0xFF1EA03C;

	private Application app;
	private Activity activity;
	private ViewGroup content;
	private final Platform.Events events = new Platform.Events();

	@Before
	public void setUp() throws Exception {
		app = Platform.init(Platform.stockAds());
		activity = Platform.activity();
		content = activity.findViewById(android.R.id.content);
	}

	private SplashAd openSplash() {
		SplashAd ad = new SplashAd(activity);
		ad.setmListener(events);
		ad.open();
		return ad;
	}

	@Test
	public void picturesShowInTurnThenCountAndReport() throws Exception {
		openSplash();
		// Nothing is stored yet, so the first open fails and only fetches.
		assertEquals("opened:false", events.seen.get(0));
		// The wait also requires green.png to have been requested, so the second picture's
		// download has started too.
		waitFor("pictures stored", () -> AdDatabase.getInstance(app).getAvailableAd(1) != null && requested("green.png"));
		assertTrue(requested("getMaterials.do {") && requested("adposition:1"));

		events.seen.clear();
		openSplash();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		PictureAdView view = (PictureAdView) Platform.lastChild(content);
		waitFor("first picture", () -> pixel(view.pictureView) == RED);
		// The timer starts at 3 and loses one for each second of Looper time.
		assertEquals("3", view.timerView.getText().toString());
		idleFor(1000);
		assertEquals("2", view.timerView.getText().toString());
		// After 1.5 s in total the second picture shows. Two more seconds close the ad, which is
		// then reported, counted once and removed from the content view.
		idleFor(500);
		waitFor("second picture", () -> pixel(view.pictureView) == GREEN);
		idleFor(2000);
		waitFor("closed and reported", () -> events.seen.contains("closed") && requested("transmitResult.do {adid:splash-1"));
		waitFor("impression hit", () -> requested("/track/view?ad=splash-1"));
		assertEquals(1, AdDatabase.getInstance(app).findByAdId("splash-1").getTimes());
		assertEquals(-1, content.indexOfChild(view));
	}

	@Test
	public void okKeyLaunchesInstalledTargetAndCountsClick() throws Exception {
		// The OK key can only launch the target if a package with this name is installed.
		PackageInfo target = new PackageInfo();
		target.packageName = "com.example.target";
		shadowOf(app.getPackageManager()).installPackage(target);
		fetch(1, this::openSplash);
		openSplash();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		// 1.3 s of real time passes before the key, the delay that ScreenAdTest shows keys need
		// after opening.
		Thread.sleep(1300);
		// A DPAD_CENTER key-up records a click and starts com.example.target.Main with the extra
		// from=splash. It also hits the click-tracking URL and raises clicktimes to 1.
		Platform.lastChild(content).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(events.seen.contains("click"));
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.target", launched.getPackage());
		assertEquals(new ComponentName("com.example.target", "com.example.target.Main"), launched.getComponent());
		assertEquals("splash", launched.getStringExtra("from"));
		waitFor("click hit", () -> requested("/track/click?ad=splash-1"));
		assertEquals(1, AdDatabase.getInstance(app).findByAdId("splash-1").getClicktimes());
	}

	/**
	 * Serves one two-second video splash ad and stores it. It then tells ShadowMediaPlayer either
	 * to throw for the clip's URL or to play it with the given info. Finally it opens the splash
	 * again and creates the surface of the new video view.
	 */
	private DBVideoView openVideo(ShadowMediaPlayer.MediaInfo info, IOException failure) throws Exception {
		Platform.ads("{\"1\":[" + Platform.ad("splash-video", "clip.mp4", 2, "/track/view?ad=video") + "]}");
		fetch(1, this::openSplash);
		if (failure != null) {
			ShadowMediaPlayer.addException(Platform.clip(), failure);
			Platform.ads("{}"); // or this open's fetch stores the ad again
		} else {
			ShadowMediaPlayer.addMediaInfo(Platform.clip(), info);
		}
		events.seen.clear();
		openSplash();
		DBVideoView video = ((VideoAdView) Platform.lastChild(content)).videoView;
		Platform.createSurface(video);
		return video;
	}

	@Test
	public void videoPlaysThroughPrepareAndCompletion() throws Exception {
		// MediaInfo(2000, 0) gives a 2000 ms clip with no preparation delay.
		openVideo(new ShadowMediaPlayer.MediaInfo(2000, 0), null);
		VideoAdView view = (VideoAdView) Platform.lastChild(content);
		idleFor(10);
		assertTrue(events.seen.contains("opened:true"));
		assertTrue(view.videoView.isPlaying());
		// The timer shows the ad's 2 seconds, the value given to Platform.ad.
		assertEquals("2", view.timerView.getText().toString());
		assertEquals("isshowad 0 hides the label", View.GONE, view.adLabelView.getVisibility());
		// 2.1 s passes the clip's 2000 ms, so completion closes the ad, posts OnCompletion and
		// counts one showing.
		idleFor(2100);
		waitFor("closed and reported", () -> events.seen.contains("closed") && requested("transmitResult.do {adid:splash-video"));
		assertTrue(requested("postActivityInfo.do") && requested("OnCompletion"));
		assertEquals(1, AdDatabase.getInstance(app).findByAdId("splash-video").getTimes());
	}

	@Test
	public void videoErrorDeletesTheAdAndTakesTheViewDown() throws Exception {
		// An IOException registered for the clip makes the player fail.
		openVideo(null, new IOException("no media"));
		idleFor(10);
		// On failure, opened:true never fires, the view is removed, the ad is deleted from
		// position 1, and onError is posted.
		assertFalse(events.seen.contains("opened:true"));
		assertEquals(0, content.getChildCount());
		assertNull(AdDatabase.getInstance(app).getAvailableAd(1));
		waitFor("error reported", () -> requested("postActivityInfo.do") && requested("onError"));
	}
}
