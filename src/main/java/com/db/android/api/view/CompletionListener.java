/*
 * When playback ends, marks the view's current and target state as completed, hides the media
 * controller and passes the event to the app's listener if one is set.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

/**
 * Marks playback completed and tells the app.
 */
final class CompletionListener implements OnCompletionListener {

	private DBVideoView videoView;

	CompletionListener(DBVideoView videoView) {
		this.videoView = videoView;
	}

	public final void onCompletion(MediaPlayer mp) {
		videoView.currentState = DBVideoView.STATE_PLAYBACK_COMPLETED;
		videoView.updateState(videoView.currentState);
		// Setting targetState as well stops SurfaceCallback.surfaceChanged from restarting
		// playback, because it restarts only when the target is playing.
		videoView.targetState = DBVideoView.STATE_PLAYBACK_COMPLETED;
		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}
		if (videoView.onCompletionListener != null) {
			videoView.onCompletionListener.onCompletion(mp);
		}
	}
}
