package com.db.android.api.gif;

/**
 * Drops the frame and the decoder and empties the view, on the main thread.
 */
final class ClearFrameTask implements Runnable {
	private final GifImageView view;

	ClearFrameTask(GifImageView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		// The fields are cleared before the view, so a pending UpdateFrameTask finds no frame to
		// show.
		view.currentFrame = null;
		view.decoder = null;
		view.setImageBitmap(null);
	}
}
