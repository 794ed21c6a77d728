/*
 * Ties the player to the surface's life. Creation stores the holder and opens the video, a size or
 * format change resumes playback that was requested, and destruction drops the holder, hides the
 * controller and releases the player.
 */
package com.db.android.api.view;

import android.view.SurfaceHolder;

/**
 * Opens the video once the surface exists, and releases the player when it goes.
 */
final class SurfaceCallback implements SurfaceHolder.Callback {

	private DBVideoView videoView;

	SurfaceCallback(DBVideoView videoView) {
		this.videoView = videoView;
	}

	public final void surfaceCreated(SurfaceHolder holder) {
		videoView.surfaceHolder = holder;
		videoView.openVideo();
	}

	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Restarts only when a player exists and playing is the requested state.
		if (videoView.mediaPlayer != null && videoView.targetState == DBVideoView.STATE_PLAYING) {
			videoView.start();
		}
	}

	public final void surfaceDestroyed(SurfaceHolder holder) {
		// The holder is cleared before release so that nothing uses the destroyed surface.
		videoView.surfaceHolder = null;
		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}
		videoView.release(true);
	}
}
