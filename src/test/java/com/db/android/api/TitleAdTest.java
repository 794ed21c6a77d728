/*
 * Robolectric tests of TitleAd, the ad opened inside a RelativeLayout: its size from the
 * ViewConfig, the resize toggle, opening next to a PauseAd, removal when its picture is missing,
 * and counting for a video ad. Each test starts from Platform.init with the stock ads, a fresh
 * activity and a layout set as the activity's content view. The shared events listener records
 * callbacks as strings such as "opened:true", which the tests poll with waitFor. open() attaches
 * the listener before calling open, so the open result reaches it.
 */
package com.db.android.api;

import static com.db.android.api.Platform.fetch;
import static com.db.android.api.Platform.idleFor;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.db.android.api.type.PauseAd;
import com.db.android.api.type.ScreenAd;
import com.db.android.api.type.SplashAd;
import com.db.android.api.type.TitleAd;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.view.BaseAdView;
import com.db.android.api.view.VideoAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TitleAdTest {

	private Application app;
	private Activity activity;
	private RelativeLayout layout;
	/**
	 * The first two numbers are the width and height the test below expects on the view, 320 by
	 * 180.
	 */
	private final ViewConfig config = new ViewConfig(320, 180, 12, 8);
	private final Platform.Events events = new Platform.Events();

	@Before
	public void setUp() throws Exception {
		app = Platform.init(Platform.stockAds());
		activity = Platform.activity();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
	}

	private TitleAd open() {
		TitleAd ad = new TitleAd(activity, layout, config);
		ad.setmListener(events);
		ad.open();
		return ad;
	}

	@Test
	public void pictureInConfiguredSizeAndResizeTogglesFullScreen() throws Exception {
		fetch(3, this::open);
		// Emptying the layout after the first fetch makes the ad opened next the only child, at
		// index 0.
		layout.removeAllViews();
		TitleAd ad = open();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		View view = layout.getChildAt(0);
		assertEquals("isshowad 1 shows the label", View.VISIBLE, ((BaseAdView) view).adLabelView.getVisibility());
		assertEquals(320, view.getLayoutParams().width);
		assertEquals(180, view.getLayoutParams().height);
		// Resize toggles: the first call widens the view to MATCH_PARENT, and the second brings
		// back the configured height of 180.
		ad.resize();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		ad.resize();
		assertEquals(180, view.getLayoutParams().height);
	}

	@Test
	public void opensBesideAPauseAdThatLoadsAtTheSameTime() throws Exception {
		fetch(3, this::open);
		fetch(4, () -> new PauseAd(activity, layout, config).open());
		// The fetch calls above used the same listener, so clearing it leaves only the callbacks
		// from the opens below.
		events.seen.clear();
		Platform.Events pauseEvents = new Platform.Events();
		open();
		// A second size, 200 by 100, goes into the same layout, and each ad must report success on
		// its own listener.
		PauseAd pause = new PauseAd(activity, layout, new ViewConfig(200, 100, 12, 8));
		pause.setmListener(pauseEvents);
		pause.open();
		waitFor("both opened", () -> events.seen.contains("opened:true") && pauseEvents.seen.contains("opened:true"));
	}

	@Test
	public void missingImageFailsTheOpenAndDeletesTheAd() throws Exception {
		Platform.storeMissingPicture("title-gone", 3);
		open();
		waitFor("failed", () -> events.seen.contains("opened:false"));
		// findByAdId still returns an object here; a null ad id is how the test sees that the row
		// was deleted.
		assertNull(AdDatabase.getInstance(app).findByAdId("title-gone").getAdId());
		assertTrue(layout.getChildCount() == 0);
	}

	@Test
	public void missingFirstPictureWithoutAListenerStillTakesTheViewDown() throws Exception {
		// The content frame holds the layout as its one child, so a count of 1 below means the
		// splash or screen view has been taken off again.
		ViewGroup content = activity.findViewById(android.R.id.content);
		Platform.storeMissingPicture("title-gone", 3);
		// No listener is set, so the view must come down without one.
		new TitleAd(activity, layout, config).open();
		waitFor("title down", () -> layout.getChildCount() == 0 && AdDatabase.getInstance(app).findByAdId("title-gone").getAdId() == null);
		Platform.storeMissingPicture("splash-gone", 1);
		new SplashAd(activity).open();
		waitFor("splash down", () -> content.getChildCount() == 1 && AdDatabase.getInstance(app).findByAdId("splash-gone").getAdId() == null);
		Platform.storeMissingPicture("screen-gone", 2);
		new ScreenAd(activity).open();
		waitFor("screen down", () -> content.getChildCount() == 1 && AdDatabase.getInstance(app).findByAdId("screen-gone").getAdId() == null);
	}

	@Test
	public void touchAfterAVideoHasClosedDoesNotCountItAgain() throws Exception {
		Platform.ads("{\"3\":[" + Platform.ad("title-video", "clip.mp4", 2, "/track/view?ad=title-video") + "]}");
		fetch(3, this::open);
		// Robolectric's MediaInfo takes a duration and a preparation delay: here, a 2000 ms clip
		// that prepares at once.
		ShadowMediaPlayer.addMediaInfo(Platform.clip(), new ShadowMediaPlayer.MediaInfo(2000, 0));
		TitleAd ad = new TitleAd(activity, layout, config);
		ad.setmListener(events);
		ad.open(false);
		VideoAdView view = (VideoAdView) layout.getChildAt(0);
		Platform.createSurface(view.videoView);
		idleFor(10);
		assertTrue(events.seen.contains("opened:true"));
		// Running the clock for 2100 ms passes the end of the 2000 ms clip, after which the ad is
		// expected to report closed.
		idleFor(2100);
		waitFor("closed", () -> events.seen.contains("closed"));
		// Wall-clock time also passes the clip length before the touch is sent.
		Thread.sleep(2100);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idleFor(10);
		// One view only: the count from playback stands, and the touch after close adds nothing.
		assertEquals(1, AdDatabase.getInstance(app).findByAdId("title-video").getTimes());
	}
}
