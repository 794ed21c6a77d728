package com.db.android.api.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.RelativeLayout.LayoutParams;

import com.db.android.api.bitmap.core.BitmapFrameProcessor;

import java.io.IOException;

/**
 * SurfaceView based video player that can be driven by a MediaController.
 */
public class DBVideoView extends SurfaceView 
implements MediaPlayerControl {
	/**
	 * MediaPlayerControl backed by a SurfaceView; playback can begin only once the surface exists
	 * and the player is prepared.
	 */
	String TAG = "VideoView";

	/**
	 * Player is in an error state
	 */
	static int STATE_ERROR = -1;
	/**
	 * Player state is in idle state
	 */
	private static int STATE_IDLE = 0;
	/**
	 * Player state is preparing media to play
	 */
	private static int STATE_PREPARING = 1;
	/**
	 * Player state is prepared
	 */
	static int STATE_PREPARED = 2;
	/**
	 * Player is playing
	 */
	static int STATE_PLAYING = 3;
	/**
	 * Player is paused, 
	 * can be resumed
	 */
	private static int STATE_PAUSED = 4;
	/**
	 * Player's playback has completed
	 */
	static int STATE_PLAYBACK_COMPLETED = 5;
	/**
	 * Player has stopped playback, 
	 * need to be prepare to reuse
	 */
	private static int STATE_STOPPED = 6;

	private static int STATE_SEEKING = 7;

	/**
	 * currentState is what the player is in now; targetState is what callers asked for, kept
	 * across reopen so a later prepare can act on it.
	 */
	int currentState = 0;

	int targetState = 0;

	/**
	 * For handling video display and associated configuration
	 */
	SurfaceHolder surfaceHolder = null;
	/**
	 * For handling video playback issues
	 */
	MediaPlayer mediaPlayer = null;

	private Context mContext;

	int videoWidth;
	int videoHeight;

	/**
	 * Media Files' URI
	 */
	private Uri videoUri;

	/**
	 * For performing common media player actions 
	 */
	MediaController mediaController;
	/**
	 * Listener used to come back to callee 
	 * when playback has completed
	 */
	OnCompletionListener onCompletionListener;
	/**
	 * Listener used to come back to callee 
	 * when media player has been prepared
	 */
	OnPreparedListener mOnPreparedListener;

	/**
	 * Listener used when an errors was raised from underlying player
	 * @see OnErrorListener
	 */
	OnErrorListener mOnErrorListener;

	/**
	 * For getting media's state
	 */
	private BitmapFrameProcessor mediaState;

	/**
	 * For buffer percentage
	 */
	int bufferPercentage;

	/**
	 * Pending seek offset
	 */
	protected int pendingSeek = 0;

	private int duration;

	/**
	 * Returns duration of media player
	 * 
	 * @return duration
	 */
	public int getDuration() {
		// The duration is cached while in a playback state and reset to -1 otherwise, so it is
		// re-read after the next prepare.
		if (isInPlaybackState()) {
			if (duration > 0) {
				return duration;
			}
			duration = mediaPlayer.getDuration();
			return duration;
		} else {
			duration = -1;
		}
		return duration;
	}

	/**
	 * Seek position
	 */
	int seekPosition;

	/**
	 * Capabilities reported to the media controller
	 */
	boolean canPauseFlag;
	boolean canSeekBackwardFlag;
	boolean canSeekForwardFlag;

	public DBVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initVideoView();
	}

	/**
	 * This delegates to the three-argument constructor, which already calls initVideoView, so the
	 * surface callback is added twice.
	 */
	public DBVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.mContext = context;
		initVideoView();
	}

	public DBVideoView(Context context) {
		super(context);
		this.mContext = context;
		initVideoView();
	}

	/**
	 * With exact width and height the spec sizes are used as they are, ignoring the video aspect
	 * ratio.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (specMode == MeasureSpec.EXACTLY
				&& MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private boolean layoutToggle;

	private void toggleLayoutFlag() {
		layoutToggle = !layoutToggle;
		setLayoutParams((LayoutParams)getLayoutParams());
	}

	/**
	 * Clamps a desired size to a measure spec: EXACTLY forces the spec size, AT_MOST caps it,
	 * UNSPECIFIED keeps the desired size.
	 */
	private static int resolveAdjustedSize(int desiredSize, int measureSpec) {
		int result = desiredSize;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		switch (mode) {
		case MeasureSpec.EXACTLY:
			result = size;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(desiredSize, size);
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			result = desiredSize;
			break;
		}
		return result;
	}

	private OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);

	private OnPreparedListener preparedListener = new PreparedListener(this);

	private OnCompletionListener completionListener = new CompletionListener(this);

	private OnErrorListener errorListener = new ErrorListener(this);

	private OnBufferingUpdateListener bufferingListener = new BufferingUpdateListener(this);

	private Callback surfaceCallback = new SurfaceCallback(this);

	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(surfaceCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		currentState = STATE_IDLE;
		this.updateState(currentState);
		targetState = STATE_IDLE;
	}

	public final void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	/**
	 * Sets the video URI and opens it
	 * 
	 * @param uri
	 */
	private void setVideoURI(Uri uri) {
		// Resets any pending seek before opening, so a seek set for the previous URI is dropped.
		Log.w(TAG, "URI : " + uri);
		videoUri = uri;
		seekPosition = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Makes the view invisible only when a player existed; with no player only the state hook
	 * runs.
	 */
	public final void stopPlayback() {
		// 更新播放状态[播放停止]
		this.updateState(STATE_STOPPED);

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			this.updateState(currentState);
			targetState = STATE_IDLE;

			this.setVisibility(View.INVISIBLE);
		}
	}

	void openVideo() {
		if (videoUri == null) {
			return;
		}

		// With no surface yet, opening is deferred; making the view visible leads to surface
		// creation, whose callback opens the video.
		if (surfaceHolder == null) {
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			this.setVisibility(View.VISIBLE);
			return;
		}

		// Asks the stock music service to pause so its audio does not mix with the ad.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		mContext.sendBroadcast(i);

		// Releases any earlier player but keeps targetState, so a start() asked for before the
		// reopen still applies.
		release(false);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			// Clears the cached duration so getDuration reads it from the new player.
			duration = -1;
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			bufferPercentage = 0;
			mediaPlayer.setDataSource(mContext, videoUri);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Prepares asynchronously; the state stays PREPARING until the prepared listener runs,
			// and isInPlaybackState is false until then.
			mediaPlayer.prepareAsync();
			// we don't set the target state here either, but preserve the
			// target state that was there before.
			currentState = STATE_PREPARING;
			this.updateState(currentState);
			attachMediaController();
		} catch (IOException ex) {
			Log.w(TAG, "Unable to open content: " + videoUri, ex);
			currentState = STATE_ERROR;
			this.updateState(currentState);
			targetState = STATE_ERROR;
			// The error listener is called directly so failures to open are reported the same way
			// as playback errors.
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w(TAG, "Unable to open content: " + videoUri, ex);
			currentState = STATE_ERROR;
			this.updateState(currentState);
			targetState = STATE_ERROR;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	private void setMediaController(MediaController controller) {
		if (mediaController != null) {
			mediaController.hide();
		}
		mediaController = controller;
		attachMediaController();
	}

	private void attachMediaController() {
		if (mediaPlayer != null && mediaController != null) {
			mediaController.setMediaPlayer(this);
			// The controller is anchored to the parent view when there is one, otherwise to this
			// view.
			View anchorView = this.getParent() instanceof View ?
					(View) this.getParent() : this;
					mediaController.setAnchorView(anchorView);
					mediaController.setEnabled(isInPlaybackState());
		}
	}

	/**
	 * Register a callback to be invoked when the media file is loaded and ready
	 * to go.
	 * 
	 * @param l The callback that will be run
	 */
	public final void setOnPreparedListener(
			OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	/**
	 * Register a callback to be invoked when the end of a media file has been
	 * reached during playback.
	 * 
	 * @param l The callback that will be run
	 */
	public final void setOnCompletionListener(
			OnCompletionListener l) {
		onCompletionListener = l;
	}

	/**
	 * Register a callback to be invoked when an error occurs during playback or setup.
	 * 
	 * @param l The callback that will be run
	 */
	public final void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	/*
	 * release the media player in any state
	 */
	public final void release(boolean cleartargetstate) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			this.updateState(currentState);
			if (cleartargetstate) {
				targetState = STATE_IDLE;
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaControllerVisibility();
		}
		return false;
	}

	public boolean onTrackballEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaControllerVisibility();
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume, menu and call keys never drive the controller; they always go to the
		// default handling.
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
				keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
				keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
				keyCode != KeyEvent.KEYCODE_MENU &&
				keyCode != KeyEvent.KEYCODE_CALL &&
				keyCode != KeyEvent.KEYCODE_ENDCALL;
		if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
					keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mediaPlayer.isPlaying()) {
					pause();
					mediaController.show();
				} else {
					start();
					mediaController.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					&& mediaPlayer.isPlaying()) {
				pause();
				mediaController.show();
			} else {
				toggleMediaControllerVisibility();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private int getPendingSeek() {
		return pendingSeek;
	}

	private void toggleMediaControllerVisibility() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}

	private boolean suspended = false;

	/**
	 * Playback starts only when not suspended, not paused externally and prepared; targetState is
	 * still set so a later prepare can start it.
	 */
	public void start() {
		if (!suspended
				&& !pausedExternally
				&& isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
			this.updateState(currentState);
		}
		targetState = STATE_PLAYING;
		this.updateState(STATE_SEEKING);
	}

	private boolean pausedExternally = false;

	public void pause() {
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				currentState = STATE_PAUSED;
				this.updateState(currentState);
			}
		}
		targetState = STATE_PAUSED;
	}

	private boolean toggleLayoutFlagAndGet() {
		layoutToggle = !layoutToggle;
		setLayoutParams((LayoutParams)getLayoutParams());
		return layoutToggle;
	}

	/**
	 * Returns current progress time
	 * 
	 * @return int
	 */
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Seeks media to specified position
	 * 
	 * @param msec position
	 */
	public void seekTo(int msec) {
		int tempPos = msec;
		if (tempPos < 1000) {
			tempPos = 1000;
		}

		if (isInPlaybackState()) {
			mediaPlayer.seekTo(tempPos);
			seekPosition = 0;
			pendingSeek = 0;
		} else {
			seekPosition = tempPos;
			pendingSeek = 0;
		}
	}

	private void seekForward() {
		seekTo(getCurrentPosition() + 15000);
	}

	private void rewind() {
		seekTo(getCurrentPosition() - 15000);
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	/**
	 * Returns true when the state is not PAUSED.
	 */
	private boolean isPaused() {
		return currentState != STATE_PAUSED;
	}

	public int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercentage;
		}
		return 0;
	}

	/**
	 * PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED, STOPPED and SEEKING all count as playback
	 * states, as long as a player exists.
	 */
	private boolean isInPlaybackState() {
		return mediaPlayer != null
				&& currentState != STATE_ERROR
				&& currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}
	
	/**
	 * Media player is able to do pause operation
	 */
	public boolean canPause() {
		return canPauseFlag;
	}

	public boolean canSeekBackward() {
		return canSeekBackwardFlag;
	}

	public boolean canSeekForward() {
		return canSeekForwardFlag;
	}

	public int getAudioSessionId() {
		return 0;
	}

	/**
	 * Hook for reporting state changes; currently has no effect
	 * 
	 * @param state
	 */
	final void updateState(int state) {
	}

	private BitmapFrameProcessor getMediaState() {
		return mediaState;
	}

	private void setMediaState(BitmapFrameProcessor mediaState) {
		this.mediaState = mediaState;
	}

	private boolean isSuspended() {
		return suspended;
	}

	private void setSuspended(boolean suspend) {
		this.suspended = suspend;
	}

	private boolean isPausedExternally() {
		return pausedExternally;
	}

	private void setPausedExternally(boolean paused) {
		this.pausedExternally = paused;
	}

}
