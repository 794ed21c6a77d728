/*
 * Plays the two stock screen ads of position 2 in turn on the activity's content view. It then
 * checks the screen-end callback, the removal of the view and the reports for both ads. Finally it
 * shows that the back key ends the ad only once 1.2 s have passed.
 */
package com.db.android.api;

import static com.db.android.api.Platform.fetch;
import static com.db.android.api.Platform.idleFor;
import static com.db.android.api.Platform.requested;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.db.android.api.type.ScreenAd;
import com.db.android.api.view.PictureAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdTest {

	@Test
	public void picturesInTurnThenScreenEndAndKeyExit() throws Exception {
		Application app = Platform.init(Platform.stockAds());
		Activity activity = Platform.activity();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// fetch returns once one ad is available, while the second picture may still be
		// downloading, hence the wait for a list of two.
		fetch(2, () -> new ScreenAd(activity).open());
		waitFor("both pictures", () -> AdDatabase.getInstance(app).getAdList(2).size() == 2);

		Platform.Events events = new Platform.Events();
		ScreenAd ad = new ScreenAd(activity);
		ad.setmListener(events);
		ad.open();
		PictureAdView view = (PictureAdView) Platform.lastChild(content);
		// pixel is 0 until a bitmap is shown, so a nonzero value means the first picture is up.
		waitFor("first picture", () -> events.seen.contains("opened:true") && Platform.pixel(view.pictureView) != 0);
		int first = Platform.pixel(view.pictureView);
		// After 2 s the first ad closes and a different picture replaces it, but screenend has not
		// fired yet.
		idleFor(2000);
		waitFor("second picture", () -> events.seen.contains("closed") && Platform.pixel(view.pictureView) != first && Platform.pixel(view.pictureView) != 0);
		assertFalse(events.seen.contains("screenend"));
		// Another 2 s ends the second ad, which raises screenend and removes the view.
		idleFor(2000);
		waitFor("end", () -> events.seen.contains("screenend"));
		assertEquals(0, content.getChildCount());
		waitFor("both shows reported", () -> requested("transmitResult.do {adid:screen-1") && requested("transmitResult.do {adid:screen-2"));

		events.seen.clear();
		ScreenAd again = new ScreenAd(activity);
		again.setmListener(events);
		again.open();
		waitFor("opened again", () -> events.seen.contains("opened:true"));
		// On a TV, out of touch mode, the ad view keeps the focus that its constructor asks for;
		// Robolectric's phone counts a detached view as in touch mode and refuses it.
		Platform.lastChild(content).requestFocus();
		// The back key is sent once right after opening, where it must be swallowed, and again
		// after a real 1.3 s pause, where it raises keyexit and removes the view.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Platform.lastChild(content).dispatchKeyEvent(back);
		idleFor(10);
		assertFalse("a key within 1.2 s is swallowed", events.seen.contains("keyexit"));
		Thread.sleep(1300);
		Platform.lastChild(content).dispatchKeyEvent(back);
		idleFor(10);
		assertTrue(events.seen.contains("keyexit"));
		assertEquals(0, content.getChildCount());
	}
}
