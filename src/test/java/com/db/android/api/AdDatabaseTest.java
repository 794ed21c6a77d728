/*
 * Checks how AdDatabase picks a playable ad for position 3, using rows written straight into the
 * database instead of fetched ones. The checks cover frequency caps and open/close time windows.
 * Each test starts from Platform.init with an empty ads object, so the server offers nothing and
 * only rows saved by stored() exist. getAvailableAd is expected to remove expired rows itself,
 * together with their cached picture and their local GIF file.
 */
package com.db.android.api;

import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.db.android.api.entity.InfoEntity;
import com.db.android.api.utils.BitmapCommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdDatabaseTest {

	private Application app;
	private AdDatabase db;

	@Before
	public void setUp() throws Exception {
		app = Platform.init("{}");
		db = AdDatabase.getInstance(app);
	}

	/**
	 * Saves an ad for position 3 with one media URL, written as a one-element JSON array, and a
	 * media type derived from that URL. Open, close and creation times are stored as millisecond
	 * strings, and isSave is set to 1.
	 */
	private InfoEntity stored(String id, String media, long open, long close, int daily, int total, int times) {
		InfoEntity ad = new InfoEntity();
		ad.setAdId(id);
		ad.setAdMediaUrls("[\"" + media + "\"]");
		ad.setAdType(BitmapCommonUtils.getMediaType(media));
		ad.setAdPosition(3);
		ad.setOpendate(open + "");
		ad.setClosedate(close + "");
		ad.setCtime(System.currentTimeMillis() + "");
		ad.setDailyfreq(daily);
		ad.setTotalfreq(total);
		ad.setTimes(times);
		ad.setIsSave(1);
		db.save(ad);
		return ad;
	}

	/**
	 * Stores an ad whose window opened a second ago and stays open a minute, with the given caps
	 * and showing count. It asks whether position 3 has an available ad, then deletes the row so
	 * the next call starts empty.
	 */
	private boolean available(int daily, int total, int times) {
		long now = System.currentTimeMillis();
		stored("f", "http://h/a.png", now - 1000, now + 60000, daily, total, times);
		boolean found = db.getAvailableAd(3) != null;
		db.deleteByAdId("f");
		return found;
	}

	@Test
	public void frequencyLimits() {
		// The cases mean: with a daily cap of 2, one showing still passes but two do not; with a
		// total cap of 3, two showings pass but three do not; with both caps at 0 nothing limits
		// it, even after 50 showings.
		assertEquals(true, available(2, 0, 1));
		assertEquals(false, available(2, 0, 2));
		assertEquals(true, available(0, 3, 2));
		assertEquals(false, available(0, 3, 3));
		assertEquals(true, available(0, 0, 50));
	}

	@Test
	public void timeWindowKeepsAFutureAdAndDeletesAnExpiredOneWithItsMedia() throws Exception {
		long now = System.currentTimeMillis();
		// This window opens an hour from now, so the ad must not be offered yet but must still be
		// kept in the database.
		stored("later", "http://h/later.png", now + 3600000, now + 7200000, 0, 0, 0);
		assertNull(db.getAvailableAd(3));
		assertEquals("later", db.findByAdId("later").getAdId());
		db.deleteByAdId("later");

		// The picture is written into BitmapLoader's disk cache under its URL, so the test can
		// later see it disappear with its ad.
		String picture = Platform.server.baseUrl() + "media/banner.png";
		byte[] png = Files.readAllBytes(new File(Platform.MEDIA, "banner.png").toPath());
		com.db.android.api.bitmap.core.BitmapLoader.diskCache.writeToDisk(picture, png);
		assertNotNull(ImageLoader.getInstance(app).bitmapLoader.getCachedBitmap(picture));
		stored("old-picture", picture, now - 7200000, now - 3600000, 0, 0, 0);
		// Nothing downloads this GIF here, so three bytes are written by hand at the local path
		// derived from its media URL array.
		InfoEntity gif = stored("old-gif", "http://h/old.gif", now - 7200000, now - 3600000, 0, 0, 0);
		File gifFile = new File(BitmapCommonUtils.getLocalPathForUrl(gif.getAdMediaUrls()));
		Files.write(gifFile.toPath(), new byte[] { 1, 2, 3 });

		// Both ads closed an hour ago, and asking for an ad is what removes them: findByAdId then
		// returns an entity with no id, and the cached picture is gone.
		assertNull(db.getAvailableAd(3));
		assertNull(db.findByAdId("old-picture").getAdId());
		assertNull(db.findByAdId("old-gif").getAdId());
		assertNull(ImageLoader.getInstance(app).bitmapLoader.getCachedBitmap(picture));
		// The GIF file's removal is polled for instead of asserted at once, as it may finish after
		// getAvailableAd returns.
		waitFor("gif deleted", () -> !gifFile.exists());
	}
}
