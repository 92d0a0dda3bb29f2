package com.ralronia.aegis.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;

import com.ralronia.aegis.network.SessionHandler;
import com.ralronia.aegis.player.internal.AspectRatioFrameLayout;
import com.ralronia.aegis.player.internal.AutoSizeFrameLayout;
import com.ralronia.aegis.player.internal.DebugLog;
import com.ralronia.aegis.player.internal.InternalPlayer;
import com.ralronia.aegis.player.internal.OverlayView;
import com.ralronia.aegis.player.internal.PlaybackState;
import com.ralronia.aegis.player.internal.PlayerImpl;
import com.ralronia.aegis.player.internal.VideoSurfaceView;
import com.ralronia.aegis.player.internal.WatermarkView;
import com.ralronia.aegis.player.internal.Annotation;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A view that hosts a VdoPlayer rendering to a surface view, with watermark and overlay layers
 * placed inside an aspect ratio layout.
 *
 * @see VdoPlayer
 */
public class VdoPlayerView extends AutoSizeFrameLayout implements VdoPlayer.PlayerHost {
    private static final String TAG = "VdoPlayerView";

    // initialization listeners
    private final CopyOnWriteArraySet<VdoPlayer.InitializationListener> initListeners = new CopyOnWriteArraySet<>();
    // state
    private PlayerImpl player;
    private float requestedAspectRatio = 16 / 9f;
    private int videoStretchMode = VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO;
    private float videoAspectRatio = 0;  // width/height
    private boolean exited = false;
    // views
    private final VideoSurfaceView surfaceView;
    private final WatermarkView watermarkView;
    private final AspectRatioFrameLayout aspectLayout;
    private final OverlayView overlayView;
    // misc
    private SessionHandler csHandler;
    private boolean surfaceReady = false;
    private boolean initPending = false;
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            DebugLog.log(TAG, "surf ready");
            surfaceReady = true;
            if (exited) {
                DebugLog.log(TAG, "surf: exited before complete");
                return;
            }
            if (initPending) initPlayerIfReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            DebugLog.log(TAG, "surfChanged: " + format + ", " + width + " x " + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            DebugLog.log(TAG, "surfDestroyed");
            surfaceReady = false;
        }
    };

    // listen to video size changes
    private InternalPlayer.VideoSizeListener videoSizeListener = new InternalPlayer.VideoSizeListener() {
        @Override
        public void onVideoSizeChanged(int newWidth, int newHeight, float pixelRatio) {
            if (newWidth > 0 && newHeight > 0) {
                pixelRatio = pixelRatio > 0 ? pixelRatio : 1;
                videoAspectRatio = (newWidth * pixelRatio) / newHeight;
                applyVideoStretchMode(videoStretchMode);
            }
        }
    };

    // listen for watermark annotations
    private InternalPlayer.AnnotationListener annotationListener = new InternalPlayer.AnnotationListener() {
        @Override
        public void onAnnotations(Annotation[] annotations) {
            if (exited) {
                DebugLog.log(TAG, "wm: exited before complete");
                return;
            }
            watermarkView.setWms(annotations);
        }
    };
    private final Handler mainHandler;

    /**
     * Creates a new player view with a backing VideoSurfaceView.
     */
    public VdoPlayerView(Context context) {
        this(context, null);
    }

    /**
     * Creates a new player view with a backing VideoSurfaceView.
     */
    public VdoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new player view with a backing VideoSurfaceView.
     */
    public VdoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainHandler = new Handler(Looper.getMainLooper());

        // create all child views in code
        setBackgroundColor(Color.BLACK);
        surfaceView = new VideoSurfaceView(context, null);
        surfaceView.setSurfCallback(surfaceCallback);
        surfaceView.setId(DebugLog.ids.nextId());
        watermarkView = new WatermarkView(context);
        aspectLayout = new AspectRatioFrameLayout(context);
        LayoutParams svLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        overlayView = new OverlayView(context);
        LayoutParams ovLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        aspectLayout.addView(surfaceView, svLp);
        aspectLayout.addView(watermarkView, svLp);
        aspectLayout.addView(overlayView, ovLp);
        addView(aspectLayout, svLp);
    }

    /**
     * Registers a listener to be notified when player initialization succeeds.
     *
     * @param listener the listener that will be notified of initialization result
     */
    @Override
    public void addInitializationListener(VdoPlayer.InitializationListener listener) {
        if (listener != null)
            initListeners.add(listener);
    }

    /**
     * Removes an initialization listener registered using {@link #addInitializationListener(VdoPlayer.InitializationListener)}.
     *
     * @param listener the listener to remove
     */
    @Override
    public void removeInitializationListener(VdoPlayer.InitializationListener listener) {
        if (listener != null)
            initListeners.remove(listener);
    }

    /**
     * @return a non-null {@link VdoPlayer} if player has been initialized,
     * otherwise throws a {@link VdoPlayer.PlayerHostNotReadyException}.
     */
    @Override
    public VdoPlayer getPlayer() throws VdoPlayer.PlayerHostNotReadyException {
        PlayerImpl player_ = player;
        if (player_ == null)
            throw new VdoPlayer.PlayerHostNotReadyException();
        return player_;
    }

    @Override
    public void initialize(VdoPlayer.InitializationListener initListener) {
        Log.i("VdoPlayer", "Init 1.0.0-beta3");
        addInitializationListener(initListener);
        csHandler = getNewCSHandler();
        initPending = true;
        initPlayerIfReady();
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio > 0) {
            requestedAspectRatio = aspectRatio;
            super.setAspectRatio(aspectRatio);
        }
    }

    /**
     * @return the video stretch mode: 1 (default, keeps the video aspect ratio) or 2 (fill).
     */
    public int getVideoStretchMode() {
        return videoStretchMode;
    }

    /**
     * Sets the video stretch mode. The argument should be 1 (default, keeps the video aspect ratio)
     * or 2 (fill). Default value is 1.
     */
    public void setVideoStretchMode(int mode) {
        if (videoStretchMode == mode) return;

        if (mode == VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO || mode == VIDEO_STRETCH_MODE_STRETCH_TO_FIT) {
            videoStretchMode = mode;
            applyVideoStretchMode(mode);
        } else {
            Log.w(TAG, "Invalid video stretch mode : " + mode);
        }
    }

    /**
     * Returns whether the player is currently playing.
     */
    boolean isPlaying() {
        PlayerImpl player_ = player;
        return player_ != null && player_.isPlaying();
    }

    /**
     * Returns whether the player is currently buffering.
     */
    boolean isBuffering() {
        PlayerImpl player_ = player;
        return player_ != null && player_.isBuffering();
    }

    /**
     * Restores player to a given playback state.
     */
    public void restore(PlaybackState state) {
        exited = false;
        PlayerImpl player_ = player;
        if (player_ != null) {
            player_.restoreState(surfaceView, state);
        }
    }

    /**
     * Returns the last {@link PlaybackState} of {@code player} or {@code null} if unavailable.
     */
    public PlaybackState getLastPlaybackState() {
        PlayerImpl player_ = player;
        if (player_ != null) {
            return player_.getLastPlaybackState();
        }
        return null;
    }

    public void packUp() {
        PlayerImpl player_ = player;
        if (player_ != null)
            player_.release();
        watermarkView.reset();
        exited = true;
    }

    // initialize player once initialization was requested and the surface is ready
    // post-init callbacks are called on the main thread
    private void initPlayerIfReady() {
        if (initPending) {
            // wait for the surface
            if (!surfaceReady) return;
            DebugLog.log(TAG, "rinit");
            // otherwise, complete initialization
            player = new PlayerImpl(getContext(), surfaceView, overlayView, videoSizeListener,
                    annotationListener, csHandler);
            initPending = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // call post-init callbacks
                    for (VdoPlayer.InitializationListener listener : initListeners) {
                        listener.onInitializationSuccess(VdoPlayerView.this, player, false);
                    }
                }
            });
        }
    }

    // sets the video aspect ratio using aspectLayout; mode 1 keeps the video ratio, mode 2 fills the view
    private void applyVideoStretchMode(int videoStretchMode) {
        if (aspectLayout != null && videoAspectRatio != 0) {
            if (videoStretchMode == VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO) {
                aspectLayout.setAspectRatio(videoAspectRatio);
            } else if (videoStretchMode == VIDEO_STRETCH_MODE_STRETCH_TO_FIT) {
                aspectLayout.setAspectRatio(-1.0F);
            }
        }
    }

    private SessionHandler getNewCSHandler() {
        return null;
    }
}
