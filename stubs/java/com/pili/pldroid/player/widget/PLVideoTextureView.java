// Stand-in for the PLDroid video player SDK (not served by a registry): a video view that hands
// playback on to android.media.MediaPlayer, drawing into a TextureView. Info and error codes are
// passed on as MediaPlayer gives them, with an I/O failure reported as the SDK's -3.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

import java.util.HashMap;

public class PLVideoTextureView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final int ERROR_IO = -3;

    private MediaPlayer player;
    private Surface surface;
    private String videoPath;
    private boolean prepared;
    private boolean startWhenPrepared;
    private float speed = 1f;
    private View coverView;
    private View bufferingIndicator;
    private PLOnInfoListener infoListener;
    private PLOnErrorListener errorListener;
    private PLOnCompletionListener completionListener;
    private PLOnBufferingUpdateListener bufferingListener;
    private PLOnVideoSizeChangedListener sizeListener;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCoverView(View view) {
        coverView = view;
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    /** The SDK's decoder options (timeout, codec, cache, log level) have no MediaPlayer counterpart. */
    public void setAVOptions(AVOptions options) {
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnBufferingUpdateListener(PLOnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    /** A new path drops the current player; the next start opens the new one. */
    public void setVideoPath(String path) {
        release();
        videoPath = path;
    }

    public void start() {
        if (videoPath == null || videoPath.length() == 0) {
            return;
        }
        if (player == null) {
            open();
        }
        if (prepared) {
            player.start();
            show(coverView, false);
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /** Speed as the SDK codes it: numerator in the high 16 bits, denominator in the low ones. */
    public void setPlaySpeed(int speed) {
        int denominator = speed & 0xFFFF;
        this.speed = denominator == 0 ? 1f : (speed >>> 16) / (float) denominator;
        applySpeed();
    }

    public HashMap<String, String> getMetadata() {
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("path", videoPath);
        if (player != null && prepared) {
            metadata.put("width", String.valueOf(player.getVideoWidth()));
            metadata.put("height", String.valueOf(player.getVideoHeight()));
            metadata.put("duration", String.valueOf(player.getDuration()));
        }
        return metadata;
    }

    private void open() {
        player = new MediaPlayer();
        prepared = false;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            show(bufferingIndicator, false);
            applySpeed();
            if (startWhenPrepared) {
                startWhenPrepared = false;
                mp.start();
                show(coverView, false);
            }
        });
        player.setOnCompletionListener(mp -> {
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            show(bufferingIndicator, false);
            boolean handled = errorListener != null
                    && errorListener.onError(extra == MediaPlayer.MEDIA_ERROR_IO ? ERROR_IO : what);
            release();
            return handled;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                show(bufferingIndicator, true);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                show(bufferingIndicator, false);
            }
            if (infoListener != null) {
                infoListener.onInfo(what, extra);
            }
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (bufferingListener != null) {
                bufferingListener.onBufferingUpdate(percent);
            }
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (sizeListener != null) {
                sizeListener.onVideoSizeChanged(width, height);
            }
        });
        try {
            player.setDataSource(getContext(), Uri.parse(videoPath));
            if (surface != null) {
                player.setSurface(surface);
            }
            show(bufferingIndicator, true);
            player.prepareAsync();
        } catch (Exception e) {
            show(bufferingIndicator, false);
            if (errorListener != null) {
                errorListener.onError(ERROR_IO);
            }
            release();
        }
    }

    private void applySpeed() {
        if (player != null && prepared && Build.VERSION.SDK_INT >= 23) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
