/*
 * Hosts a content view with a countdown TextView and an ad label TextView over it, and places the
 * two overlays in one of two ways. onViewShown uses fixed coordinates through UIFactory and Axis.
 * onViewHidden sizes and places the overlays as fractions of the ViewConfig width and height,
 * right-aligned to the content view. Subclasses must create both TextViews before either method
 * runs.
 */
package com.db.android.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.android.api.inter.ViewVisibilityListener;
import com.db.android.api.ui.factory.Axis;
import com.db.android.api.ui.factory.UIFactory;
import com.db.android.api.ui.factory.ViewConfig;

public class BaseAdView extends RelativeLayout implements ViewVisibilityListener {

	/** 子视图的ID */
	int viewId = 1038;
	/** 展示时长指示器的大小占整个播放区域的比例 */
	private float timerWidthRatio = 0.041666668f;
	private float timerHeightRatio = 0.074074075f;
	/** 广告标注的大小占整个播放区域的比例 */
	private float cornerHeightRatio = 0.02037037f;
	private float cornerWidthRatio = 0.028125f;

	private static int FULL_SCREEN_MODEL = 2;
	private static String AD_LABEL_TEXT = "广告";

	/** 展示时间的视图 */
	public TextView timerView;
	/** 广告标注的视图 */
	public TextView adLabelView;

	/**
	 * Null unless the ViewConfig constructor ran; onViewHidden reads it without a check.
	 */
	ViewConfig config;

	/**
	 * Set only by the int constructor; subclasses test it against 2.
	 */
	int mModel;

	public BaseAdView(Context context) {
		super(context);
	}

	public BaseAdView(Context context, int model) {
		super(context);
		mModel = model;
	}

	public BaseAdView(Context context, ViewConfig viewConfig) {
		super(context);
		this.config = viewConfig;
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private BaseAdView(Context context, AttributeSet attrs, int defStyle, int defAttr) {
		super(context, attrs, defStyle, defAttr);
	}

	/**
	 * Shows the ad label for true and hides it for false.
	 */
	public void setAdLabelVisible(boolean visible) {
		if (visible) {
			adLabelView.setVisibility(VISIBLE);
		} else {
			adLabelView.setVisibility(GONE);
		}
	}

	public final void setText(int timer) {
		if (timerView != null) {
			// Shows the number as plain decimal text, so 5 displays as 5.
			timerView.setText(timer + "");
		}
	}

	public final void hideTimer() {
		if (timerView != null) {
			timerView.setVisibility(GONE);
		}
	}

	public void clear() {
		timerView = null;
		adLabelView = null;
	}

	public void invalidate() {
		super.invalidate();
	}

	@Override
	public final void onViewShown(View view) {
		view.setLayoutParams(UIFactory.createRelativeLayoutParams(0, 0, -2, -2, false));

		timerView.setLayoutParams(UIFactory.createRelativeLayoutParams(1740, 60, 80, 80, false));
		// setTextSize(float) reads its argument as sp, so dividing by scaledDensity makes the
		// drawn size equal the pixel value from Axis.scale.
		timerView.setTextSize(Axis.scale(44) / getResources().getDisplayMetrics().scaledDensity);

		adLabelView.setLayoutParams(UIFactory.createRelativeLayoutParams(1866, 1058, 54, 22, false));
		adLabelView.setTextSize(Axis.scale(16) / getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	public final void onViewHidden(View view) {
		view.setLayoutParams(UIFactory.createRelativeLayoutParams(0, 0, -2, -2, false));
		// The id must be set before the rules below refer to it.
		view.setId(viewId);

		RelativeLayout.LayoutParams timerViewParams = new RelativeLayout.LayoutParams((int) (config.width * timerWidthRatio), (int) (config.height * timerHeightRatio));
		timerViewParams.addRule(RelativeLayout.ALIGN_RIGHT, viewId);

		// At 1920x1080 the box is 80 by 80, and setMargins(left, top, right, bottom) gives a top
		// of 60 (240/4) and a right of 100 (400/4).
		timerViewParams.setMargins(0,
				(int) (config.width * timerWidthRatio * 3.0f) / 4,
				(int) (config.height * timerHeightRatio * 5.0f) / 4, 0);
		timerView.setLayoutParams(timerViewParams);

		timerView.setTextSize(config.timerFontSize);

		RelativeLayout.LayoutParams cornerViewParams = new RelativeLayout.LayoutParams(
				(int) (config.width * cornerWidthRatio), 
				(int) (config.height * cornerHeightRatio));
		cornerViewParams.addRule(RelativeLayout.ALIGN_RIGHT, viewId);

		// A top margin of the full height minus the label height pins the label to the bottom
		// edge; at 1920x1080 the label is 54 wide.
		cornerViewParams.setMargins(0, config.height - (int) (config.height * cornerHeightRatio), 0, 0);
		adLabelView.setLayoutParams(cornerViewParams);
		adLabelView.setTextSize(config.adCornerFontSize);
	}

}
