package com.db.android.api.view;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

/**
 * Marks the player prepared, tells the app, applies a pending seek and starts playback when it
 * was asked for.
 */
final class PreparedListener implements OnPreparedListener {

	private DBVideoView videoView;

	PreparedListener(DBVideoView videoView) {
		this.videoView = videoView;
	}

	public final void onPrepared(MediaPlayer mp) {
		videoView.currentState = DBVideoView.STATE_PREPARED;
		videoView.updateState(videoView.currentState);
		// These flags are set only after preparation, so pausing and seeking are allowed once the
		// player is ready.
		videoView.canPauseFlag = true;
		videoView.canSeekBackwardFlag = true;
		videoView.canSeekForwardFlag = true;
		videoView.videoWidth = mp.getVideoWidth();
		videoView.videoHeight = mp.getVideoHeight();
		// The app hears of preparation before the pending seek and start run.
		if (videoView.mOnPreparedListener != null) {
			videoView.mOnPreparedListener.onPrepared(mp);
		}
		// A seekPosition of 0 means no seek is pending; any other value is applied now that the
		// player can seek.
		if (videoView.seekPosition != 0) {
			videoView.seekTo(videoView.seekPosition);
		}
		// Playback starts only if the target state is playing; otherwise the player waits
		// prepared.
		if (videoView.targetState == DBVideoView.STATE_PLAYING) {
			videoView.start();
		}
	}
}
