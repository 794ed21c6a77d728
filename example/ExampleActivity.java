/*
 * Shows how an app uses the ad SDK: on creation it initialises AdSystem for the application,
 * switches SDK logging on, then builds a splash ad whose listener prints each callback to standard
 * output and opens it. showSplash is public so it can run again after creation, as ExampleRun does
 * once an ad is cached.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.db.android.api.AdSystem;
import com.db.android.api.listener.AdListener;
import com.db.android.api.type.SplashAd;

/**
 * An app's Activity that shows a splash ad and prints what the ad tells it.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialisation comes first because the splash ad below is created right after it; both
		// strings are passed exactly as written.
		AdSystem.getInstance(getApplication()).init("demokey", "0123456789abcdef");
		AdSystem.setLogState(true);
		showSplash();
	}

	public void showSplash() {
		SplashAd splash = new SplashAd(this);
		splash.setmListener(new AdListener() {
			@Override
			public void onAdOpened(boolean opened) {
				System.out.println("onAdOpened(" + opened + ")");
			}

			@Override
			public void onAdCloseed() {
				System.out.println("onAdCloseed()");
			}

			@Override
			public void onAdCloseed(String url, int seconds) {
				System.out.println("onAdCloseed(" + url + ", " + seconds + ")");
			}

			@Override
			public void onAdClick() {
				System.out.println("onAdClick()");
			}
		});
		// The listener is set before open so that no callback fired during opening is lost.
		splash.open();
	}
}
