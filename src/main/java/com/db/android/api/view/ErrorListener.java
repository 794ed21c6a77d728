package com.db.android.api.view;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;

/**
 * Marks the player failed and tells the app; the error counts as handled. openVideo calls it
 * with a null player when the media cannot be opened.
 */
final class ErrorListener implements OnErrorListener {

	private DBVideoView videoView;

	ErrorListener(DBVideoView videoView) {
		this.videoView = videoView;
	}

	public final boolean onError(MediaPlayer mp, int what, int extra) {
		videoView.currentState = DBVideoView.STATE_ERROR;
		videoView.updateState(videoView.currentState);
		// targetState also leaves playing, so surfaceChanged will not try to start a failed
		// player.
		videoView.targetState = DBVideoView.STATE_ERROR;
		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}
		if (videoView.mOnErrorListener != null) {
			videoView.mOnErrorListener.onError(mp, what, extra);
		}
		// Returning true marks the error handled, so MediaPlayer does not go on to call the
		// completion listener.
		return true;
	}
}
