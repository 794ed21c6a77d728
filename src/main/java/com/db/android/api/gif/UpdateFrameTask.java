package com.db.android.api.gif;

/**
 * Shows the view's current frame, on the main thread.
 */
final class UpdateFrameTask implements Runnable {
	private final GifImageView view;

	UpdateFrameTask(GifImageView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		// Skips a frame that ClearFrameTask removed or that was recycled, which the view could not
		// draw.
		if (view.currentFrame != null && !view.currentFrame.isRecycled()) {
			view.setImageBitmap(view.currentFrame);
		}
	}
}
