/*
 * A video preview widget that wraps a PLVideoTextureView with a cover image and a loading spinner.
 * init inflates the layout, hands the cover and spinner to the player, applies options and
 * registers the listener objects, each of which holds this view as its owner. Callers set a source
 * with setVideoPath or setSourceUri before startPlayback. forceStopped and autoReplay are read by
 * the completion listener and DelayedStartTask to decide whether a finished video restarts.
 */
package com.ralrodex.zmh.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnSeekCompleteListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.video.MediaController;
import com.ralrodex.zmh.view.video.VideoCacheConfig;

import app.util.DebugLog;

public class PreVideoView extends RelativeLayout{
	/**
	 * Package-private so the listener classes can drive the player directly.
	 */
	PLVideoTextureView videoView;

	private ProgressBar loadingView;

	private ImageView coverView;

	private String videoPath;

	private int playState = 0;

	private Toast toast = null;

	private long position;

	/**
	 * The listeners are built in field initializers, before init runs, so init can register them.
	 */
	private PLOnInfoListener infoListener = new PlayerInfoListener(this);

	private PLOnErrorListener errorListener = new PlayerErrorListener(this);

	private PLOnCompletionListener completionListener = new PlayerCompletionListener(this);

	private PLOnBufferingUpdateListener bufferingListener = new PlayerBufferingListener(this);

	private PLOnSeekCompleteListener seekListener = new PlayerSeekListener(this);

	private PLOnVideoSizeChangedListener sizeListener = new PlayerVideoSizeListener(this);

	private MediaController.ControlListener controlListener = new PlayerControlListener(this);
	
	/**
	 * Read by PlayerCompletionListener: when true, a finished video restarts after 500 ms.
	 */
	boolean autoReplay;

	/**
	 * Set by forceStop and cleared by startPlayback. DelayedStartTask checks it so that a
	 * scheduled restart does not undo a stop.
	 */
	boolean forceStopped;

	public PreVideoView(Context context) {
		this(context, null);
	}

	public PreVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.custom_videoview, this, true);

		this.videoView = ((PLVideoTextureView) this.findViewById(R.id.qiniuVideoView));

		this.coverView = ((ImageView) this.findViewById(R.id.coverView));
		this.videoView.setCoverView(this.coverView);

		this.loadingView = ((ProgressBar) this.findViewById(R.id.loadingView));

		// The player shows and hides the spinner while buffering; it starts hidden.
		this.videoView.setBufferingIndicator(loadingView);
		this.loadingView.setVisibility(View.GONE);

		this.configurePlayer();

		this.videoView.setOnInfoListener(this.infoListener);
		this.videoView.setOnVideoSizeChangedListener(this.sizeListener);
		this.videoView.setOnBufferingUpdateListener(this.bufferingListener);
		this.videoView.setOnCompletionListener(this.completionListener);
		this.videoView.setOnErrorListener(this.errorListener);

	}

	private void configurePlayer() {
		AVOptions options = new AVOptions();
		options.setInteger("timeout", 10000);
		options.setInteger("live-streaming", 0);
		options.setInteger("mediacodec", 0);
		options.setInteger("log-level", 5);
		// cache-dir takes the static VideoCacheConfig path, so every PreVideoView uses the same
		// directory.
		options.setString("cache-dir", VideoCacheConfig.cacheDir);
		this.videoView.setAVOptions(options);
	}

	/**
	 * Pauses only when the video is playing. Unlike forceStop, it leaves forceStopped unchanged.
	 */
	public void pausePlayback() {
		DebugLog.logDebugFormat("startPlay --> isPlaying:%b", this.videoView.isPlaying());
		if (this.videoView.isPlaying()) {
			this.videoView.pause();
		}
	}

	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * Clears the old cover, then for a non-empty path loads a new cover from the same URL with a
	 * fixed suffix appended; for example, "a.mp4" becomes "a.mp4?vframe/jpg/offset/1".
	 */
	public void setVideoPath(String video) {
		this.videoPath = video;
		this.videoView.setVideoPath(video);
		this.coverView.setImageDrawable(null);
		if (video != null && video.length() > 0) {
			video = video + "?vframe/jpg/offset/1";
			ServerApi.getInstance().loadImage(video, this.coverView);
		}
	}

	/**
	 * A video of the device (a content or file URI), which has no cover frame on the server.
	 */
	public void setSourceUri(Uri uri) {
		this.videoPath = uri.toString();
		this.videoView.setVideoPath(this.videoPath);
		this.coverView.setImageDrawable(null);
	}

	/**
	 * On top, the video is drawn over the cover, under the loading indicator.
	 */
	public void setOnTop(boolean onTop) {
		// Passing false changes nothing; an earlier change to the order is not undone.
		if (onTop) {
			this.videoView.bringToFront();
			this.loadingView.bringToFront();
		}
	}

	public void startPlayback() {
		// A null or empty path makes this call a no-op, and forceStopped keeps its value.
		if (this.videoPath == null || this.videoPath.length() == 0) {
			return;
		}
		this.forceStopped = false;
		DebugLog.logDebugFormat("startPlay --> isPlaying:%b", this.videoView.isPlaying());

		if (!this.videoView.isPlaying()) {
			this.videoView.start();
		}
	}

	/**
	 * The flag is set before pausing, so a pending DelayedStartTask, which checks it when it runs,
	 * will not restart playback.
	 */
	public void forceStop() {
		this.forceStopped = true;
		this.setPosition(0L);
		this.videoView.pause();
	}

	public ImageView getCoverView() {
		return this.coverView;
	}
	
	public void setAutoReplay(boolean autoReplay) {
		this.autoReplay=autoReplay;
	}
}
