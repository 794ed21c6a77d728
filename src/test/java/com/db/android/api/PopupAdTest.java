/*
 * Tests how a popup ad shows its GIF at position 5. The cases are frame animation with a countdown
 * close, a corrupt GIF whose MD5 matches, and a GIF whose MD5 does not match. setUp fetches and
 * stores the stock popup ad, then removes the view that first open left and clears the recorded
 * events. Each test therefore opens afresh through the shared Events listener.
 */
package com.db.android.api;

import static com.db.android.api.Platform.fetch;
import static com.db.android.api.Platform.idleFor;
import static com.db.android.api.Platform.pixel;
import static com.db.android.api.Platform.requested;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.RelativeLayout;

import com.db.android.api.entity.InfoEntity;
import com.db.android.api.type.PopupAd;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.view.GifAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {

	private Application app;
	private RelativeLayout layout;
	private final Platform.Events events = new Platform.Events();

	@Before
	public void setUp() throws Exception {
		app = Platform.init(Platform.stockAds());
		Activity activity = Platform.activity();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		fetch(5, this::open);
		layout.removeAllViews();
		events.seen.clear();
	}

	/**
	 * Builds a popup on the layout's activity, wired to the shared listener.
	 */
	private void open() {
		PopupAd ad = new PopupAd((Activity) layout.getContext(), layout);
		ad.setmListener(events);
		ad.open();
	}

	/**
	 * Gives the local path of the stored position-5 GIF, derived from that ad's media URL array.
	 */
	private File gifFile() {
		return new File(BitmapCommonUtils.getLocalPathForUrl(AdDatabase.getInstance(app).getAvailableAd(5).getAdMediaUrls()));
	}

	@Test
	public void gifPlaysItsFramesAndClosesOnItsCountdown() throws Exception {
		open();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		GifAdView view = (GifAdView) layout.getChildAt(0);
		// The pixel moves from the first frame's value to the second's, which shows the frames are
		// cycling.
		waitFor("first frame", () -> pixel(view.gifView) == 0xFFFF0000);
		waitFor("second frame", () -> pixel(view.gifView) == 0xFF0000FF);
		// Swapping in broken GIF bytes mid-play must not stop the animation: the first frame's
		// pixel comes back.
		view.gifView.setBytes("GIF89a broken".getBytes());
		waitFor("the animation goes on", () -> pixel(view.gifView) == 0xFFFF0000);
		// 2.1 s of Looper time runs the countdown out, after which the ad closes, reports to
		// transmitResult.do and leaves the layout empty.
		idleFor(2100);
		waitFor("closed and reported", () -> events.seen.contains("closed") && requested("transmitResult.do {adid:popup-1"));
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void corruptGifLeavesTheViewEmpty() throws Exception {
		Files.write(gifFile().toPath(), "GIF89a broken".getBytes());
		InfoEntity ad = AdDatabase.getInstance(app).getAvailableAd(5);
		// The stored MD5 is updated to match the broken file, so the file passes the check and
		// only decoding fails.
		ad.setMd5s("[\"" + BitmapCommonUtils.getFileMd5(gifFile()) + "\"]");
		AdDatabase.getInstance(app).save(ad);
		open();
		Thread.sleep(300);
		idleFor(10);
		// The view is still added, but it holds no drawable.
		assertNull(((GifAdView) layout.getChildAt(0)).gifView.getDrawable());
	}

	@Test
	public void gifWhoseMd5DoesNotMatchIsDeletedWithItsAd() throws Exception {
		File gif = gifFile();
		Files.write(gif.toPath(), "not the ad's file".getBytes());
		// With no ads served, this open cannot fetch and store the ad again.
		Platform.ads("{}");
		open();
		// A file whose MD5 differs makes the open fail at once and deletes the ad's row. The file
		// is removed afterwards.
		assertTrue(events.seen.contains("opened:false"));
		assertNull(AdDatabase.getInstance(app).findByAdId("popup-1").getAdId());
		waitFor("file deleted", () -> !gif.exists());
	}
}
