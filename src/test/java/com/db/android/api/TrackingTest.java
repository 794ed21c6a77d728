/*
 * Robolectric tests of how tracking hits are sent, kept and retried. A failed hit is stored in
 * DescriptorCache and sent again when an ad is next built, and URL macros are replaced with device
 * values. The cache drops hits by failure count and by age, and it caps how many it holds. The
 * local server answers paths under /fail/ with 500, and the tests check requests through count.
 */
package com.db.android.api;

import static com.db.android.api.Platform.count;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.db.android.api.entity.DescriptorEntity;
import com.db.android.api.retry.DescriptorCache;
import com.db.android.api.retry.RetrySender;
import com.db.android.api.type.SplashAd;
import com.db.android.api.utils.Md5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private Application app;
	private DescriptorCache cache;

	@Before
	public void setUp() throws Exception {
		app = Platform.init(Platform.stockAds());
		cache = DescriptorCache.getInstance(app);
	}

	@Test
	public void failedHitIsKeptAndSentAgainWhenTheNextAdIsBuilt() throws Exception {
		// The one-element JSON array holds a URL under /fail/, so the first send fails and the hit
		// stays cached.
		AdManager.getInstance(app).retryFromJson("[\"" + Platform.server.baseUrl() + "fail/view?ad=1\"]");
		waitFor("kept", () -> count("/fail/view") == 1 && cache.getAll().size() == 1);
		// Only constructing the SplashAd, without open, is expected to resend the hit, and its
		// times then reads 2.
		new SplashAd(Platform.activity());
		waitFor("sent again", () -> count("/fail/view") == 2 && cache.getAll().get(0).getTimes() == 2);
	}

	@Test
	public void macrosGetTheDeviceValues() throws Exception {
		String url = Platform.server.baseUrl() + "track/m?a=__mac__&b=__MAC__&c=_mac_&d=_MAC_&e=%MAC%&f=%mac%&g=%dm%"
				+ "&h=__ANDROID__&i=__ANDROIDID__&j=__android__&k=_ANDROID_&l=__IMEI__";
		new RetrySender(app, new DescriptorEntity(url)).send();
		// Each MAC spelling is expected to become the MD5 of an empty string, %dm% the package
		// name, each ANDROID spelling the MD5 of the id string given here, and __IMEI__ the MD5 of
		// an empty string.
		String mac = Md5Util.md5("");
		String android = Md5Util.md5("0a1b2c3d4e5f6789");
		assertEquals(1, count("/track/m?a=" + mac + "&b=" + mac + "&c=" + mac + "&d=" + mac + "&e=" + mac + "&f=" + mac
				+ "&g=" + app.getPackageName() + "&h=" + android + "&i=" + android + "&j=" + android + "&k=" + android
				+ "&l=" + Md5Util.md5("")));
		// A hit that succeeds leaves nothing in the cache.
		assertTrue(cache.getAll().isEmpty());
	}

	@Test
	public void cacheDropsAHitAfterTenFailuresOrSevenHoursAndEvictsTheOldestPast120() throws Exception {
		DescriptorEntity hit = new DescriptorEntity("http://127.0.0.1:1/x");
		for (int i = 0; i < 10; i++) {
			cache.save(hit, false);
		}
		assertEquals(10, cache.getAll().get(0).getTimes());
		// The eleventh failed save drops the hit instead of counting it to 11.
		cache.save(hit, false);
		assertTrue(cache.getAll().isEmpty());

		DescriptorEntity old = new DescriptorEntity("http://127.0.0.1:1/old");
		// The hit is seven hours and two seconds old: the first save keeps it and the second drops
		// it.
		old.setTimestamp(System.currentTimeMillis() - 7 * 3600 * 1000L - 2000);
		cache.save(old, false);
		assertEquals(1, cache.getAll().size());
		cache.save(old, false);
		assertTrue(cache.getAll().isEmpty());

		// 121 hits get timestamps from 1000000 to 1000120. The limit of 120 evicts the oldest,
		// 1000000, which the loop below confirms.
		for (int i = 0; i < 121; i++) {
			DescriptorEntity e = new DescriptorEntity("http://127.0.0.1:1/" + i);
			e.setTimestamp(1000000L + i);
			cache.save(e, false);
		}
		List<DescriptorEntity> all = cache.getAll();
		assertEquals(120, all.size());
		for (DescriptorEntity e : all) {
			assertTrue(e.getTimestamp() > 1000000L);
		}
		// Saving with true removes the given hit, which leaves 119.
		cache.save(all.get(0), true);
		assertEquals(119, cache.getAll().size());
	}
}
