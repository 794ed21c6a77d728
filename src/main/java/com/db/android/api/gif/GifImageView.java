/*
 * ImageView that decodes GIF bytes with GifDecoder and plays the frames on a background thread,
 * using itself as the Runnable. setBytes and start call startWorker, which spawns a thread only
 * when canStart finds a reason to run, a decoder and no recorded worker. run advances and decodes
 * frames, posts each one to the main thread through frameUpdater, and sleeps the frame delay minus
 * the decode time. The flags animating, frameRequested and cleared are shared between the UI
 * thread and the worker. Detaching from the window clears the view.
 */
package com.db.android.api.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.db.android.api.bitmap.core.BitmapFrameProcessor;

public class GifImageView extends ImageView implements Runnable {

	/**
	 * Bound to the main looper so frameUpdater and clearRunnable run on the UI thread while
	 * decoding runs on the worker.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	GifDecoder decoder;
	private boolean animating;
	private boolean frameRequested;
	Thread worker;
	boolean cleared;
	private BitmapFrameProcessor frameProcessor = null;
	/**
	 * -1 means the GIF's own delays are used; a positive value replaces the sleep time.
	 */
	private long frameDelay = -1;
	private BitmapFrameProcessor frameCallback = null;
	Bitmap currentFrame;

	private static final String TAG = "GifDecoderView";

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public GifImageView(Context context) {
		super(context);
	}

	/**
	 * A decode failure keeps the decoder that a running worker uses (none at first, so nothing is
	 * shown); after a success the view either starts animating or prepares one frame.
	 */
	public final void setBytes(byte[] bytes) {
		GifDecoder next = new GifDecoder();
		try {
			next.read(bytes);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return;
		}
		decoder = next;

		if (animating) {
			startWorker();
		} else {
			prepareFrame(0);
		}
	}

	private long getFrameDelay() {
		return frameDelay;
	}

	private void setFrameDelay(long frameDelay) {
		this.frameDelay = frameDelay;
	}

	public final void start() {
		// Must be set before startWorker, because canStart requires animating or frameRequested.
		animating = true;
		startWorker();
	}

	private boolean isAnimating() {
		return animating;
	}

	private void stop() {
		animating = false;

		if (worker != null) {
			// The interrupt wakes the worker from its sleep. The exception is swallowed, and the
			// following animating check ends the loop.
			worker.interrupt();
			worker = null;
		}
	}

	private void prepareFrame(int currentFrame) {
		if (decoder.getFrameCount() == 0) {
			return;
		}

		// When not animating, frameRequested lets canStart pass, so the worker decodes one frame
		// and then exits.
		if (decoder.setFrameIndex(-1)
				&& !this.animating) {
			this.frameRequested = true;
			this.startWorker();
		}

	}

	private void rewind() {
		decoder.resetFrameIndex();
		prepareFrame(0);
	}

	private void clear() {
		animating = false;
		frameRequested = false;
		// Makes the worker post clearRunnable again when it exits, in addition to the post below.
		cleared = true;
		stop();
		handler.post(clearRunnable);
	}

	private boolean canStart() {
		return (animating || frameRequested) && decoder != null && worker == null;
	}

	private int getGifWidth() {
		return decoder.getWidth();
	}

	private int getGifHeight() {
		return decoder.getHeight();
	}

	@Override
	public void run() {
		while (animating || frameRequested) {
			boolean advance = decoder.advance();

			// 解码当前帧所用的毫秒数，从帧间隔中扣除
			long decodeTime = 0;

			try {
				long start = System.nanoTime();

				this.currentFrame = decoder.getNextFrame();

				if (this.frameProcessor != null) {
					currentFrame = this.frameProcessor.process();
				}

				// Converts nanoseconds to whole milliseconds, e.g. 12,500,000 ns gives 12.
				decodeTime = (System.nanoTime() - start) / 1000000;
				handler.post(frameUpdater);

			} catch (Exception e) {
				Log.w(TAG, e);
			}

			// A single-frame request is satisfied after one pass.
			frameRequested = false;

			if (!animating || !advance) {
				animating = false;
				break;
			}

			try {
				if (decoder != null) {
					int delay = decoder.getNextDelay();
					// With a delay of 100 ms and 12 ms of decoding, the worker sleeps 88 ms, or
					// frameDelay if that is positive. If decoding took at least the delay, it does
					// not sleep.
					int sleepTime = (int) (delay - decodeTime);
					if (sleepTime > 0) {
						Thread.sleep(frameDelay > 0 ? frameDelay : sleepTime);
					}
				}
			} catch (InterruptedException e) {

			}

			if (!animating)
				break;
		}

		if (cleared) {
			handler.post(clearRunnable);
		}

		// Clearing the reference lets canStart spawn a new thread later.
		worker = null;
	}

	private BitmapFrameProcessor getFrameProcessor() {
		return this.frameProcessor;
	}

	private void setFrameProcessor(BitmapFrameProcessor frameProcessor) {
		this.frameProcessor = frameProcessor;
	}

	private BitmapFrameProcessor getFrameCallback() {
		return this.frameCallback;
	}

	private void setFrameCallback(BitmapFrameProcessor frameCallback) {
		this.frameCallback = frameCallback;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.clear();
	}

	private final Runnable frameUpdater = new UpdateFrameTask(this);

	private final Runnable clearRunnable = new ClearFrameTask(this);

	private void startWorker() {
		if (canStart()) {
			worker = new Thread(this);
			worker.start();
		}
	}
}
