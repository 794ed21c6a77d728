/*
 * Checks that closing a pause ad counts it as shown only after a forbidden time has passed. A
 * close right after opening removes the view silently. A close after 1.3 s raises closed,
 * increments times and reports the view.
 */
package com.db.android.api;

import static com.db.android.api.Platform.fetch;
import static com.db.android.api.Platform.idleFor;
import static com.db.android.api.Platform.requested;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.widget.RelativeLayout;

import com.db.android.api.type.PauseAd;
import com.db.android.api.ui.factory.ViewConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseAdTest {

	@Test
	public void closeCountsTheShowOnlyAfterTheForbiddenTime() throws Exception {
		Application app = Platform.init(Platform.stockAds());
		Activity activity = Platform.activity();
		RelativeLayout layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		ViewConfig config = new ViewConfig(400, 300, 12, 8);
		// Fetches and stores the position-4 ad, then clears any view that this first open left in
		// the layout.
		fetch(4, () -> new PauseAd(activity, layout, config).open());
		layout.removeAllViews();

		Platform.Events events = new Platform.Events();
		PauseAd early = new PauseAd(activity, layout, config);
		early.setmListener(events);
		early.open();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		// Closing at once removes the view but fires no closed callback and leaves times at 0.
		early.close();
		idleFor(10);
		assertEquals(0, layout.getChildCount());
		assertFalse(events.seen.contains("closed"));
		assertEquals(0, AdDatabase.getInstance(app).findByAdId("pause-1").getTimes());

		events.seen.clear();
		PauseAd late = new PauseAd(activity, layout, config);
		late.setmListener(events);
		late.open();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		// 1.3 s of real time is past the forbidden time, so this close counts the show.
		Thread.sleep(1300);
		late.close();
		idleFor(10);
		assertEquals("closed", events.seen.get(events.seen.size() - 1));
		assertEquals(1, AdDatabase.getInstance(app).findByAdId("pause-1").getTimes());
		// The show is posted to transmitResult.do, and the ad's view-tracking URL is hit.
		waitFor("reported", () -> requested("transmitResult.do {adid:pause-1") && requested("/track/view?ad=pause-1"));
	}
}
