package com.db.android.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.db.android.api.entity.InfoEntity;
import com.db.android.api.listener.AdListener;
import com.db.android.api.view.DBVideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/**
 * Test support: the stand-in platform in-process (dbapi.url points at it), a fresh SDK per test,
 * and the main Looper driven while background threads work.
 */
final class Platform {
	static final String KEY = "testkey";
	static final String SECRET = "0123456789abcdef";
	static final File MEDIA = new File("stubs/media");
	private static File adsFile;
	static AdServer server;

	/** Starts the stand-in once, serving the given ads file text, and a fresh SDK state. */
	static AdServer start(String ads) throws Exception {
		// The server and its ads file are made once per JVM; later tests only rewrite the file.
		if (server == null) {
			adsFile = File.createTempFile("ads", ".json");
			server = new AdServer(KEY, SECRET, adsFile, MEDIA).start(0);
			System.setProperty("dbapi.url", server.baseUrl());
		}
		// Let the last test's downloads finish, or they write into this test's database.
		for (int i = 0; i < 250 && sdkThreadsRunning(); i++) {
			Thread.sleep(20);
		}
		// and drop what they posted back, which would run in this test
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		ads(ads);
		server.requests.clear();
		// Static state of these classes is cleared so each test gets fresh singletons.
		for (Class<?> c : new Class<?>[] { AdSystem.class, AdManager.class, AdDatabase.class, ImageLoader.class,
				com.db.android.api.retry.DescriptorCache.class, com.db.android.api.retry.RetryScheduler.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// A primitive cannot take null, so long fields get 0L and boolean fields are
				// skipped.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() != boolean.class) {
					f.setAccessible(true);
					f.set(null, f.getType() == long.class ? (Object) 0L : null);
				}
			}
		}
		// AppConfig is outside the loop above, so its log switch is reset here.
		AppConfig.logEnabled = false;
		// a real device has one; Robolectric's has none
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789");
		return server;
	}

	/**
	 * True while any other thread has a frame from this package on its stack; tells when
	 * background SDK work has ended.
	 */
	static boolean sdkThreadsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				if (t.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.db.android.api.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** start(ads), then the app's AdSystem init; returns the app. */
	static Application init(String ads) throws Exception {
		start(ads);
		Application app = RuntimeEnvironment.getApplication();
		AdSystem.getInstance(app).init(KEY, SECRET);
		return app;
	}

	static void ads(String ads) throws Exception {
		Files.write(adsFile.toPath(), ads.getBytes(StandardCharsets.UTF_8));
	}

	static String stockAds() throws Exception {
		return new String(Files.readAllBytes(new File("stubs/ads.json").toPath()), StandardCharsets.UTF_8);
	}

	/** One ad of the ads file: media named in stubs/media, shown for the given seconds. */
	static String ad(String id, String media, int seconds, String viewUrl) {
		return "{\"adid\":\"" + id + "\",\"media\":[\"" + media + "\"],\"seconds\":" + seconds
				+ ",\"dailyfreq\":0,\"totalfreq\":0,\"opendate\":\"0\",\"closedate\":\"4102444800000\",\"isshowad\":0,"
				+ "\"clickparams\":\"\",\"viewurls\":[\"" + viewUrl + "\"],\"clickurls\":[]}";
	}

	/** Stores a picture ad for the position whose image the platform does not have. */
	static void storeMissingPicture(String id, int position) throws Exception {
		InfoEntity ad = new InfoEntity();
		ad.setAdId(id);
		ad.parser(new org.json.JSONObject("{\"admediaurls\":\"[\\\"" + server.baseUrl()
				+ "media/none.png\\\"]\",\"seconds\":3,\"opendate\":\"0\",\"closedate\":\"4102444800000\"}"), "k", position);
		ad.setIsSave(1);
		AdDatabase.getInstance(RuntimeEnvironment.getApplication()).save(ad);
	}

	/** Opens an ad once and waits until what it fetched for the position is stored with its media. */
	static void fetch(int position, Runnable open) throws InterruptedException {
		open.run();
		// Holds once the ad is available, which needs its media as well.
		waitFor("ad " + position + " stored", () -> AdDatabase.getInstance(RuntimeEnvironment.getApplication()).getAvailableAd(position) != null);
	}

	/** The stand-in's clip as the player sees it, to register with ShadowMediaPlayer. */
	static DataSource clip() {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(server.baseUrl() + "media/clip.mp4"));
	}

	/** Creates the video view's surface, which Robolectric never does by itself. */
	static void createSurface(DBVideoView video) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** The top-left pixel that an ImageView shows, 0 when it shows no bitmap. */
	static int pixel(ImageView view) {
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
	}

	static View lastChild(ViewGroup parent) {
		// Null when the parent has no children.
		return parent.getChildAt(parent.getChildCount() - 1);
	}

	static Activity activity() {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main Looper until the condition holds, for up to 10 s. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Real time, not Looper time: each pass runs what background threads have posted so far.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// Checks once more so that a timeout fails with the name of what was awaited.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	static void idleFor(long ms) {
		// Advances the paused Looper's clock and runs tasks due within it; background threads get
		// no extra time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static boolean requested(String part) {
		return count(part) > 0;
	}

	static int count(String part) {
		int n = 0;
		// Server threads add to this list while the test reads it.
		synchronized (server.requests) {
			for (String r : server.requests) {
				n += r.contains(part) ? 1 : 0;
			}
		}
		return n;
	}

	/** An AdListener that records each callback. */
	static final class Events extends AdListener {
		final List<String> seen = new ArrayList<String>();

		@Override
		public void onAdOpened(boolean ok) {
			seen.add("opened:" + ok);
		}

		@Override
		public void onAdCloseed() {
			seen.add("closed");
		}

		@Override
		public void onAdKeyDownExit() {
			seen.add("keyexit");
		}

		@Override
		public void onAdScreenEnd(String url, int seconds) {
			seen.add("screenend");
		}

		@Override
		public void onAdClick() {
			seen.add("click");
		}
	}
}
