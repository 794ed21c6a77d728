/*
 * Copies the decoded video size from the MediaPlayer into DBVideoView's fields and, when both
 * values are nonzero, fixes the surface buffer to that size; a zero width or height leaves the
 * surface unchanged.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnVideoSizeChangedListener;

final class VideoSizeListener implements OnVideoSizeChangedListener {

	private DBVideoView videoView;

	VideoSizeListener(DBVideoView videoView) {
		this.videoView = videoView;
	}

	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// 获取视频数据的实际宽度
		videoView.videoWidth = mp.getVideoWidth();
		// 获取视频数据的实际高度
		videoView.videoHeight = mp.getVideoHeight();
		// 调整显示尺寸
		if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
			videoView.getHolder().setFixedSize(
					videoView.videoWidth, videoView.videoHeight);
		}
	}
}
