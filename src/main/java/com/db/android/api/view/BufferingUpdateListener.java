/*
 * Copies each buffering percentage that the MediaPlayer reports into the view's bufferPercentage
 * field, overwriting the previous value.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;

final class BufferingUpdateListener implements OnBufferingUpdateListener {

	private DBVideoView videoView;

	BufferingUpdateListener(DBVideoView videoView) {
		this.videoView = videoView;
	}

	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		videoView.bufferPercentage = percent;
	}
}
