/*
 * Wraps one InternalPlayer at a time behind the VdoPlayer calls. Each load first releases the
 * current player and announces onLoading. It then gets the metadata, either from the download
 * database or by an HTTP request, and only when that arrives does play() build the player, attach
 * the listeners and start it. Until then player is null, so each delegating call checks it and
 * returns a default. playWhenReady and lastState carry the caller's wish and the last position
 * across the gap between players.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.view.SurfaceView;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.media.util.ErrorMessages;
import com.ralronia.aegis.media.util.HttpLoader;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.network.SessionHandler;
import com.ralronia.aegis.offline.db.DownloadDbAdapter;
import com.ralronia.aegis.player.VdoPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VdoPlayer a VdoPlayerView hands out. load() fetches the video's metadata for its playbackInfo,
 * then plays it with a DashPlayer when the metadata offers "dash" and the device supports Widevine,
 * else with an HlsPlayer; it forwards the video size and watermark callbacks and keeps the playback
 * state that the view restores.
 */
public class PlayerImpl implements VdoPlayer {

    /**
     * The encoded playbackInfo is appended straight after this prefix.
     */
    private static final String META_URL = "https://dev.example/api/meta/";

    private final Context context;
    private SurfaceView surfaceView;
    private final InternalPlayer.VideoSizeListener videoSizeListener;
    private final InternalPlayer.AnnotationListener annotationListener;
    private final SessionHandler sessionHandler;
    /**
     * A copy-on-write set, so the notify loops can run while a callback adds or removes a
     * listener, and adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<PlaybackEventListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Null from load until the metadata is parsed, after any load error, and after release; each
     * delegating method checks it.
     */
    private InternalPlayer player;
    private HttpLoader metaLoader;
    private VdoInitParams initParams;
    /**
     * Offline source JSON for the current load, or null for online playback; handed to the
     * internal player inside the PlaybackRequest.
     */
    private String offlineSource;
    /**
     * The caller's play/pause wish, kept while no player exists and applied by playWhenLoaded once
     * the media reports loaded.
     */
    private boolean playWhenReady;
    /**
     * Snapshot taken just before the last player was released; getLastPlaybackState returns it
     * while no player exists, and it is null before the first release.
     */
    private PlaybackState lastState;

    public PlayerImpl(Context context, VideoSurfaceView surfaceView, OverlayView overlayView,
                      InternalPlayer.VideoSizeListener videoSizeListener,
                      InternalPlayer.AnnotationListener annotationListener, SessionHandler sessionHandler) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.videoSizeListener = videoSizeListener;
        this.annotationListener = annotationListener;
        this.sessionHandler = sessionHandler;
    }

    @Override
    public void load(VdoInitParams params) {
        load(params, 0);
    }

    private void load(final VdoInitParams params, final int startPosition) {
        // Releasing first also saves the old player's position into lastState, which must happen
        // before initParams is overwritten because the snapshot reads initParams.
        releasePlayer();
        initParams = params;
        for (PlaybackEventListener listener : listeners) {
            // Listeners hear onLoading straight from this set, since no internal player is
            // attached yet to forward it.
            listener.onLoading(params);
        }
        // Cleared here so an online load never reuses the source of an earlier offline one.
        offlineSource = null;
        if (params.offlinePlayback) {
            loadOffline(params, startPosition);
            return;
        }
        String url;
        try {
            // Any failure to encode playbackInfo ends the load with code 4101 and httpCode -1, as
            // no request was made.
            url = META_URL + DebugLog.encode(params.playbackInfo);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
            notifyLoadError(params, 4101, -1);
            return;
        }
        metaLoader = new HttpLoader();
        metaLoader.load(url, params, new HttpLoader.Listener() {
            @Override
            public void onSuccess(Object tag, int httpCode, String meta) {
                play(params, meta, startPosition);
            }

            @Override
            public void onFailure(Object tag, int httpCode, String body, Throwable throwable) {
                // Status ranges are tested before the throwable: 404 gives 5122, 503 gives 5123
                // even with an IOException, a failure without a 4xx/5xx status but with an
                // IOException gives 5124, and anything else gives 5120.
                int code = httpCode >= 400 && httpCode < 500 ? 5122 : httpCode >= 500 && httpCode < 600 ? 5123
                        : throwable instanceof IOException ? 5124 : 5120;
                notifyLoadError(params, code, httpCode);
            }
        });
    }

    private void play(VdoInitParams params, String meta, int startPosition) {
        boolean dash;
        try {
            // Only the presence of a "dash" manifest URL is read here; the whole metadata string
            // goes on to the chosen player.
            dash = new MediaJsonParser(meta).getManifestUrl("dash") != null;
        } catch (JSONException e) {
            // Metadata that does not parse ends the load with 3100, and httpCode 200 is passed
            // even for metadata read offline.
            notifyLoadError(params, 3100, 200);
            return;
        }
        // DASH needs both a dash manifest and DebugLog.isDrmSupported(); if either is missing, the
        // HLS player is used.
        InternalPlayer internal = dash && DebugLog.isDrmSupported()
                ? new DashPlayer(context, surfaceView, sessionHandler)
                : new HlsPlayer(context, surfaceView, sessionHandler);
        internal.setVideoSizeListener(videoSizeListener);
        internal.setAnnotationListener(annotationListener);
        // playWhenLoaded goes on first, then each caller listener, so later add/remove calls must
        // update both this set and the player.
        internal.addPlaybackEventListener(playWhenLoaded);
        for (PlaybackEventListener listener : listeners) {
            internal.addPlaybackEventListener(listener);
        }
        // Assigned before internal.load so callbacks fired during loading, such as
        // playWhenLoaded's onLoaded, find the new player.
        player = internal;
        internal.load(new InternalPlayer.PlaybackRequest(params, meta, startPosition, null, sessionHandler, offlineSource));
    }

    /**
     * Plays a completed offline download: its stored metadata, with its assembled manifest and the key
     * set id of its offline licence ({"ext_manf", "ext_k"}, as DashPlayer reads them).
     */
    private void loadOffline(VdoInitParams params, int startPosition) {
        DownloadDbAdapter downloads = DownloadDbAdapter.getInstance(context);
        String meta;
        try {
            // A JSON or SQLite error in any of the three lookups is treated like missing metadata.
            meta = downloads.getDssMeta(params.mediaId);
            offlineSource = new JSONObject().put("ext_manf", downloads.getManifestPath(params.mediaId))
                    .put("ext_k", downloads.getKeyId(params.mediaId)).toString();
        } catch (JSONException | SQLiteException e) {
            meta = null;
        }
        // A null meta, whether stored as null or set by the catch, ends the load with 4101 before
        // any player is built.
        if (meta == null) {
            notifyLoadError(params, 4101, -1);
            return;
        }
        play(params, meta, startPosition);
    }

    private void notifyLoadError(VdoInitParams params, int code, int httpCode) {
        // Each listener gets the same ErrorDescription: the code, its looked-up message and the
        // HTTP status (-1 when there was none).
        ErrorDescription error = new ErrorDescription(code, ErrorMessages.getMessage(code), httpCode);
        for (PlaybackEventListener listener : listeners) {
            listener.onLoadError(params, error);
        }
    }

    // once the media is ready, play or pause it as asked before
    private final PlaybackEventListener playWhenLoaded = new PlaybackEventListener() {
        // Reads the field at callback time; if the player was released meanwhile, it is null and
        // nothing happens.
        @Override public void onLoaded(VdoInitParams params) {
            InternalPlayer internal = player;
            if (internal != null) internal.setPlayWhenReady(playWhenReady);
        }
        @Override public void onLoading(VdoInitParams params) { }
        @Override public void onLoadError(VdoInitParams params, ErrorDescription error) { }
        @Override public void onError(VdoInitParams params, ErrorDescription error) { }
        @Override public void onMediaEnded(VdoInitParams params) { }
        @Override public void onProgress(long time) { }
        @Override public void onSeekTo(long time) { }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { }
        @Override public void onPlaybackSpeedChanged(float speed) { }
        @Override public void onBufferUpdate(long time) { }
        @Override public void onTracksChanged(Track[] selected, Track[] available) { }
    };

    private void releasePlayer() {
        HttpLoader loader = metaLoader;
        if (loader != null) {
            loader.cancel();
        }
        metaLoader = null;
        InternalPlayer internal = player;
        if (internal != null) {
            // Captured before release, while the player can still report its time and media.
            lastState = getLastPlaybackState();
            internal.release();
            internal.releaseResources();
        }
        player = null;
    }

    public boolean isPlaying() {
        InternalPlayer internal = player;
        return internal != null && internal.getPlayWhenReady() && internal.getPlaybackState() == STATE_READY;
    }

    public boolean isBuffering() {
        InternalPlayer internal = player;
        return internal != null && internal.getPlaybackState() == STATE_BUFFERING;
    }

    /** Loads the state's media into this player again, on surfaceView, from the state's position. */
    public void restoreState(VideoSurfaceView surfaceView, PlaybackState state) {
        // The new surface is stored before load so the next internal player renders on it; the
        // saved position is narrowed to int for load.
        this.surfaceView = surfaceView;
        load(state.initParams, (int) state.position);
    }

    public PlaybackState getLastPlaybackState() {
        InternalPlayer internal = player;
        if (internal == null) {
            return lastState;
        }
        MediaInfo media = internal.getCurrentMedia();
        // Live snapshot: the current params and time, with the media id, or null when no media is
        // current yet.
        return new PlaybackState(initParams, internal.getCurrentTime(), media == null ? null : media.mediaId);
    }

    @Override
    public void release() {
        releasePlayer();
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        // Null and duplicate listeners are ignored; a new one is mirrored onto the current player
        // at once, or picked up by play() later.
        if (listener != null && listeners.add(listener) && player != null) {
            player.addPlaybackEventListener(listener);
        }
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        // Removed from both, so a player built later will not get it either.
        listeners.remove(listener);
        if (player != null) {
            player.removePlaybackEventListener(listener);
        }
    }

    @Override
    public void stop() {
        // Cancels a pending metadata request but keeps the player object, unlike release.
        HttpLoader loader = metaLoader;
        if (loader != null) {
            loader.cancel();
        }
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return player == null ? null : player.getCurrentMedia();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Stored even while no player exists, so the wish survives until playWhenLoaded applies
        // it.
        this.playWhenReady = playWhenReady;
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return player == null ? playWhenReady : player.getPlayWhenReady();
    }

    @Override
    public void seekTo(long seekTime) {
        if (player != null) {
            player.seekTo(seekTime);
        }
    }

    @Override
    public int getPlaybackState() {
        // Defaults while no player exists: STATE_IDLE here, 0 for times, empty track arrays and
        // speed 1.
        return player == null ? STATE_IDLE : player.getPlaybackState();
    }

    @Override
    public long getCurrentTime() {
        return player == null ? 0 : player.getCurrentTime();
    }

    @Override
    public long getBufferedTime() {
        return player == null ? 0 : player.getBufferedTime();
    }

    @Override
    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public Track[] getSelectedTracks() {
        return player == null ? new Track[0] : player.getSelectedTracks();
    }

    @Override
    public Track[] getAvailableTracks() {
        return player == null ? new Track[0] : player.getAvailableTracks();
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        if (player != null) {
            player.setSelectedTracks(tracks);
        }
    }

    @Override
    public boolean isAdaptive() {
        return player != null && player.isAdaptive();
    }

    @Override
    public boolean isSpeedControlSupported() {
        return player != null && player.isSpeedControlSupported();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            player.setPlaybackSpeed(speed);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        return player == null ? 1f : player.getPlaybackSpeed();
    }

    @Override
    public Object getPlaybackProperty(String key) {
        return player == null ? null : player.getPlaybackProperty(key);
    }
}
