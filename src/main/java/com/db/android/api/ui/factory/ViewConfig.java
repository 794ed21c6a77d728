/*
 * Mutable holder for a view's size and the font sizes of its timer and ad corner; the
 * four-argument constructor leaves isFullScreen false.
 */
package com.db.android.api.ui.factory;

public class ViewConfig {
	public int width;
	public int height;
	public int timerFontSize;//秒表字体大小
	public int adCornerFontSize;//adTag 字体大小
	public boolean isFullScreen;//是否全屏

	public ViewConfig() {
	}

	public ViewConfig(int width, int height, int timerFontSize,
			int adCornerFontSize) {
		this.width = width;
		this.height = height;
		this.timerFontSize = timerFontSize;
		this.adCornerFontSize = adCornerFontSize;
	}

}
