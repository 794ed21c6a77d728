/*
 * Shows a static image ad in an ImageView stretched with FIT_XY, with the inherited countdown and
 * ad label TextViews added after it so they draw on top. init creates the children and lays them
 * out once, either with the mode-2 anchored label or through the base class layout methods. Before
 * each redraw, invalidate repeats the base class choice: proportional when a ViewConfig exists and
 * is not fullscreen, fixed otherwise.
 */
package com.db.android.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.android.api.ui.factory.Axis;
import com.db.android.api.ui.factory.UIFactory;
import com.db.android.api.ui.factory.ViewConfig;

/**
 * 图片广告View
 * <p>
 * 图片广告, 用于显示普通图片
 */
public class PictureAdView extends BaseAdView {

	/** 图片视图 */
	public ImageView pictureView;

	public PictureAdView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * init runs after the superclass constructor stores the mode, so the mode-2 branch in init
	 * sees it.
	 */
	public PictureAdView(Context context, int model) {
		super(context, model);
		init(context);
	}

	public PictureAdView(Context context, ViewConfig viewConfig) {
		super(context, viewConfig);
		init(context);
	}

	public PictureAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PictureAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void invalidate() {
		// The mode-2 layout is not reapplied here: in every mode, invalidate switches to
		// onViewShown or onViewHidden.
		if (config != null && !config.isFullScreen) {
			onViewHidden(pictureView);
		} else {
			onViewShown(pictureView);
		}

		super.invalidate();
	}

	/**
	 * 子视图初始化
	 * @param context
	 */
	private void init(Context context) {
		this.pictureView = new ImageView(context);
		this.pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
		this.pictureView.setBackgroundColor(0xFF000000);
		// 添加视图
		this.addView(pictureView);
		// 展示时长文本视图初始化
		timerView = new TextView(context);
		this.addView(timerView);
		// 广告标注视图初始化
		adLabelView = new TextView(context);
		this.addView(adLabelView);

		if (mModel == 2) {
			pictureView.setLayoutParams(UIFactory.createRelativeLayoutParams(0, 0, -1, -1, false));
			// The id lets the label's ALIGN_RIGHT rule below target this image.
			pictureView.setId(viewId);

			// Replaces the black background set above with a fully transparent one, only in this
			// mode.
			pictureView.setBackgroundColor(0x00000000);

			RelativeLayout.LayoutParams cornerViewParams = new RelativeLayout.LayoutParams(
					Axis.scaleX(54), Axis.scaleY(23));
			cornerViewParams.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
			adLabelView.setLayoutParams(cornerViewParams);
			adLabelView.setTextSize(Axis.scale(16) / getResources().getDisplayMetrics().scaledDensity);
		} else {
			if (config != null && !config.isFullScreen) {
				onViewHidden(pictureView);
			} else {
				onViewShown(pictureView);
			}
		}

		timerView.setBackgroundColor(0x33000000);
		timerView.setTextColor(0x99FFFFFF);
		timerView.setGravity(Gravity.CENTER);

		// Alpha 0x66 makes the label background partly see-through.
		adLabelView.setBackgroundColor(0x66B5BCC2);
		adLabelView.setTextColor(0xFFFCFDFD);
		adLabelView.setGravity(Gravity.CENTER);
		adLabelView.setText("广告");

		this.setFocusable(true);
		this.requestFocus();
	}

	/**
	 * Shows the ad label for true and hides it for false, as the base class does.
	 */
	@Override
	public final void setAdLabelVisible(boolean visible) {
		if (visible) {
			adLabelView.setVisibility(VISIBLE);
		} else {
			adLabelView.setVisibility(GONE);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public final void clear() {
		// Only the references are dropped; the child views stay attached to this layout.
		pictureView = null;
		timerView = null;
		adLabelView = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

}
