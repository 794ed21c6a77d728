/*
 * Shows a GIF ad in a GifImageView stretched over a black background, with the inherited countdown
 * and ad label TextViews added after it so they draw on top. init builds the children and then
 * lays them out once. Before every redraw, invalidate repeats that layout, using the proportional
 * layout only when a ViewConfig is present and not fullscreen.
 */
package com.db.android.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.android.api.gif.GifImageView;
import com.db.android.api.ui.factory.Axis;
import com.db.android.api.ui.factory.UIFactory;
import com.db.android.api.ui.factory.ViewConfig;

/**
 * GIF广告View
 * <p>
 * 图片广告, 用于显示GIF图片
 */
public class GifAdView extends BaseAdView {

	/** GIF图片视图 */
	public GifImageView gifView;

	public GifAdView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The superclass constructor has already stored mModel and config when init runs, so init can
	 * branch on them.
	 */
	public GifAdView(Context context, int model) {
		super(context, model);
		init(context);
	}

	public GifAdView(Context context, ViewConfig viewConfig) {
		super(context, viewConfig);
		init(context);
	}

	public GifAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GifAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void invalidate() {
		// Because the layout is applied here, each invalidate rebuilds the LayoutParams of the
		// content view and both overlays.
		if (config != null && !config.isFullScreen) {
			onViewHidden(gifView);
		} else {
			onViewShown(gifView);
		}
		super.invalidate();
	}

	/**
	 * 子视图初始化
	 * @param context
	 */
	private void init(Context context) {
		this.gifView = new GifImageView(context);
		this.gifView.setScaleType(ScaleType.FIT_XY);
		this.gifView.setBackgroundColor(0xFF000000);
		// 添加视图
		this.addView(gifView);
		// 展示时长文本视图初始化
		timerView = new TextView(context);
		this.addView(timerView);
		// 广告标注视图初始化
		adLabelView = new TextView(context);
		this.addView(adLabelView);

		// In this branch the label gets an Axis-scaled size aligned to the GIF's right edge, and
		// the timer keeps the default LayoutParams it got from addView.
		if (mModel == 2) {
			gifView.setLayoutParams(UIFactory.createRelativeLayoutParams(0, 0, -1, -1, false));
			gifView.setId(viewId);

			RelativeLayout.LayoutParams cornerViewParams = new RelativeLayout.LayoutParams(
					Axis.scaleX(54), Axis.scaleY(23));
			cornerViewParams.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
			adLabelView.setLayoutParams(cornerViewParams);
			adLabelView.setTextSize(Axis.scale(16) / getResources().getDisplayMetrics().scaledDensity);
		} else {
			if (config != null && !config.isFullScreen) {
				onViewHidden(gifView);
			} else {
				onViewShown(gifView);
			}
		}

		// Colors are ARGB: the timer gets a translucent black background and semi-transparent
		// white text.
		timerView.setBackgroundColor(0x33000000);
		timerView.setTextColor(0x99FFFFFF);
		timerView.setGravity(Gravity.CENTER);

		adLabelView.setBackgroundColor(0x66B5BCC2);
		adLabelView.setTextColor(0xFFFCFDFD);
		adLabelView.setGravity(Gravity.CENTER);
		adLabelView.setText("广告");

		this.setFocusable(true);
		this.requestFocus();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public final void clear() {
		// After this, invalidate and setAdLabelVisible must not be called, because they
		// dereference these fields.
		gifView = null;
		timerView = null;
		adLabelView = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

}
