package com.db.android.api;

import static com.db.android.api.Platform.idleFor;
import static com.db.android.api.Platform.requested;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.db.android.api.entity.InfoEntity;
import com.db.android.api.type.SplashAd;
import com.db.android.api.view.PictureAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Platform.start(Platform.stockAds());
		app = RuntimeEnvironment.getApplication();
		AdSystem.getInstance(app).init(Platform.KEY, Platform.SECRET);
	}

	@Test
	public void picturesShowInTurnThenCountAndReport() throws Exception {
		Activity activity = Platform.activity();
		Platform.Events events = new Platform.Events();
		SplashAd first = new SplashAd(activity);
		first.setmListener(events);
		first.open();
		assertEquals("opened:false", events.seen.get(0));
		waitFor("picture stored", () -> {
			InfoEntity e = AdDatabase.getInstance(app).getAvailableAd(1);
			return e != null;
		});
		assertTrue(requested("getMaterials.do {") && requested("adposition:1"));
		assertTrue(requested("GET /media/banner.png"));

		events.seen.clear();
		SplashAd second = new SplashAd(activity);
		second.setmListener(events);
		second.open();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		PictureAdView view = (PictureAdView) findAd(activity);
		assertNotNull(view.pictureView.getDrawable());
		assertEquals("3", view.timerView.getText().toString());
		idleFor(1000);
		assertEquals("2", view.timerView.getText().toString());
		idleFor(3000);
		waitFor("closed and reported", () -> events.seen.contains("closed") && requested("transmitResult.do"));
		waitFor("impression hit", () -> requested("/track/view?ad=splash-1"));
		assertEquals(1, AdDatabase.getInstance(app).findByAdId("splash-1").getTimes());
	}

	@Test
	public void okKeyLaunchesInstalledTargetAndCountsClick() throws Exception {
		PackageInfo target = new PackageInfo();
		target.packageName = "com.example.target";
		shadowOf(app.getPackageManager()).installPackage(target);
		Activity activity = Platform.activity();
		new SplashAd(activity).open();
		waitFor("picture stored", () -> AdDatabase.getInstance(app).getAvailableAd(1) != null);

		Platform.Events events = new Platform.Events();
		SplashAd ad = new SplashAd(activity);
		ad.setmListener(events);
		ad.open();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		Thread.sleep(1300);
		findAd(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(events.seen.contains("click"));
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.target", launched.getPackage());
		waitFor("click hit", () -> requested("/track/click?ad=splash-1"));
	}

	static android.view.View findAd(Activity activity) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildAt(content.getChildCount() - 1);
	}
}
