/*
 * Hosts a DBVideoView together with the inherited countdown and ad label TextViews. The video
 * surface is set to draw above the window and as a media overlay. Both init and invalidate lay out
 * the children with onViewShown's fixed coordinates, whatever the ViewConfig says, so this class
 * never calls onViewHidden.
 */
package com.db.android.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.db.android.api.ui.factory.ViewConfig;

/**
 * 视频广告View
 * <p>
 * 视频广告, 用于显示视频
 */
public class VideoAdView extends BaseAdView {

	/** 视频View */
	public DBVideoView videoView;

	public VideoAdView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The superclass stores the mode, but no branch in init reads it.
	 */
	public VideoAdView(Context context, int model) {
		super(context, model);
		init(context);
	}

	public VideoAdView(Context context, ViewConfig viewConfig) {
		super(context, viewConfig);
		init(context);
	}

	public VideoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public final void setAdLabelVisible(boolean visible) {
		if (visible) {
			adLabelView.setVisibility(VISIBLE);
		} else {
			adLabelView.setVisibility(GONE);
		}
	}

	@Override
	public void invalidate() {
		// Both branches call onViewShown, so each invalidate reapplies the fixed layout to the
		// video and overlays.
		if (config != null && !config.isFullScreen) {
			onViewShown(videoView);
		} else {
			onViewShown(videoView);
		}
		super.invalidate();
	}

	/**
	 * 子视图初始化
	 * @param context
	 */
	private void init(Context context) {
		this.videoView = new DBVideoView(context);
		this.addView(videoView);
		// These z-order calls must run before the view is attached to a window, as they do here on
		// the constructor path.
		videoView.setZOrderOnTop(true);
		videoView.setZOrderMediaOverlay(true);

		// 展示时长文本视图初始化
		timerView = new TextView(context);
		this.addView(timerView);
		// 广告标注视图初始化
		adLabelView = new TextView(context);
		this.addView(adLabelView);

		if (config != null && !config.isFullScreen) {
			onViewShown(videoView);
		} else {
			onViewShown(videoView);
		}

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
		// Drops references only; it does not call stopPlayback or release on the player.
		videoView = null;
		timerView = null;
		adLabelView = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

}
