package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.db.android.api.AdDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Runs ExampleActivity under Robolectric against the platform that -Ddbapi.url points at.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// setup() runs onCreate, which already opens one splash.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The first open fetched the ads; wait for the picture to be downloaded.
		for (int i = 0; i < 500 && AdDatabase.getInstance(activity).getAvailableAd(1) == null; i++) {
			// Each round lets queued main-thread work run: at most 500 rounds of 20 ms, about 10
			// s, whether or not an ad arrives.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		activity.showSplash();
		// Let the picture load, then run the countdown out and let the reports go.
		for (int i = 0; i < 100; i++) {
			// 100 steps of 100 ms move the main looper's clock on by 10 s in all.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
