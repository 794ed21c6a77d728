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
		// STATE_PLAYBACK_COMPLETED
		videoView.currentState = 5;
		videoView.updateState(videoView.currentState);
		videoView.targetState = 5;
		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}
		if (videoView.onCompletionListener != null) {
			videoView.onCompletionListener.onCompletion(mp);
		}
	}
}
