package com.db.android.api;

import static com.db.android.api.Platform.fetch;
import static com.db.android.api.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.db.android.api.entity.InfoEntity;
import com.db.android.api.type.PauseAd;
import com.db.android.api.type.TitleAd;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.view.BaseAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleAdTest {

	private Application app;
	private Activity activity;
	private RelativeLayout layout;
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
		layout.removeAllViews();
		TitleAd ad = open();
		waitFor("opened", () -> events.seen.contains("opened:true"));
		View view = layout.getChildAt(0);
		assertEquals("isshowad 1 shows the label", View.VISIBLE, ((BaseAdView) view).adLabelView.getVisibility());
		assertEquals(320, view.getLayoutParams().width);
		assertEquals(180, view.getLayoutParams().height);
		ad.resize();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		ad.resize();
		assertEquals(180, view.getLayoutParams().height);
	}

	@Test
	public void opensBesideAPauseAdThatLoadsAtTheSameTime() throws Exception {
		fetch(3, this::open);
		fetch(4, () -> new PauseAd(activity, layout, config).open());
		events.seen.clear();
		Platform.Events pauseEvents = new Platform.Events();
		open();
		PauseAd pause = new PauseAd(activity, layout, new ViewConfig(200, 100, 12, 8));
		pause.setmListener(pauseEvents);
		pause.open();
		waitFor("both opened", () -> events.seen.contains("opened:true") && pauseEvents.seen.contains("opened:true"));
	}

	@Test
	public void missingImageFailsTheOpenAndDeletesTheAd() throws Exception {
		InfoEntity ad = new InfoEntity();
		ad.setAdId("title-gone");
		ad.parser(new org.json.JSONObject("{\"admediaurls\":\"[\\\"" + Platform.server.baseUrl()
				+ "media/none.png\\\"]\",\"seconds\":3,\"opendate\":\"0\",\"closedate\":\"4102444800000\"}"), "k", 3);
		ad.setIsSave(1);
		AdDatabase.getInstance(app).save(ad);
		open();
		waitFor("failed", () -> events.seen.contains("opened:false"));
		assertNull(AdDatabase.getInstance(app).findByAdId("title-gone").getAdId());
		assertTrue(layout.getChildCount() == 0);
	}
}
