/*
 * Wraps an ExoPlayer instance for the library's player interface, leaving subclasses to build the
 * media source, start playback, map tracks and convert errors. Player, video, analytics, source
 * and text callbacks post messages to a handler on the main looper. handleMessage then reports to
 * the session handler and fans events out to the registered PlaybackEventListeners. A half-second
 * progress task tracks how many seconds were played and how many distinct seconds were covered,
 * and a 15-second heartbeat sends session beats. The stopped, released, prepared and loadReported
 * flags decide which queued messages still reach listeners between load(), stop() and release().
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoListener;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.media.util.ErrorMessages;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.network.SessionHandler;
import com.ralronia.aegis.player.VdoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public abstract class ExoPlayerController implements Handler.Callback, InternalPlayer {

    private static final String TAG = "VdoExo";

    // handler message ids
    private static final int EVENT_LOAD_SUCCESS = 1;
    /**
     * Package-visible, unlike most ids, so other classes in the package can post a load error or a
     * start request to this handler.
     */
    static final int EVENT_LOAD_ERROR = 2;
    private static final int EVENT_BUFFERING_CHANGED = 5;
    private static final int EVENT_PLAYBACK_ERROR = 7;
    private static final int EVENT_TRACKS_CHANGED = 8;
    private static final int EVENT_PLAYER_STATE_CHANGED = 9;
    private static final int EVENT_MEDIA_ENDED = 10;
    private static final int EVENT_SPEED_CHANGED = 11;
    static final int EVENT_START_PLAYBACK = 51;
    private static final int EVENT_ERROR = 52;

    Context context;

    SurfaceView surfaceView;

    AnnotationListener annotationListener;

    /**
     * Bound to the main looper with this class as its callback, so every message posted from
     * player callbacks is handled on the UI thread in handleMessage.
     */
    final Handler handler;
    /**
     * Last state seen by onPlayerStateChanged; buffering start and end are detected by comparing
     * the new state with this one.
     */
    private volatile int playerState = ExoPlayer.STATE_IDLE;
    /**
     * Set on the first STATE_READY after a load and cleared by stop(); while false, the next READY
     * reports load success and sizes the coverage array.
     */
    private volatile boolean prepared = false;
    /**
     * Set once either load success or the first load error has been delivered; later load errors
     * are dropped and generic errors are routed as playback errors instead.
     */
    private volatile boolean loadReported = false;
    /**
     * Set by stop() and cleared by load(); while set, handleMessage drops start, load,
     * playback-error and media-ended messages that were queued before the stop.
     */
    volatile boolean stopped = false; // guard against events after stop
    /**
     * Set by release() and never cleared, so a queued EVENT_START_PLAYBACK is ignored after
     * release.
     */
    private boolean released = false;      // flag to prevent startPlayback

    PlaybackRequest loadRequest;
    MediaInfo currentMedia;
    final List<MediaJsonParser.MediaTrackEntry> loadedItems;
    String mediaId;
    String mediaTitle;
    String mediaDescription;
    int durationMs;

    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> playbackListeners;
    final SessionHandler sessionReporter;
    /**
     * Counts seconds advanced one at a time during normal playback, as sampled by progressTask;
     * seeks are not counted.
     */
    private long totalPlayed = 0L;
    /**
     * Counts distinct seconds of the media reached at least once; only grows while secondCoverage
     * has a slot for that second.
     */
    private long totalCovered = 0L;
    private long lastSecond = 0L;
    /**
     * One counter per second of media; it stays empty until the first READY sizes it from the
     * duration, and then it counts visits to each second.
     */
    private int[] secondCoverage = new int[0];

    private TextOutput textOutputListener;
    private VideoSizeListener videoSizeListener;

    ExoPlayer exoPlayer;
    DefaultTrackSelector trackSelector;

    /**
     * Reports each new video size to the session, then forwards it to the external size listener
     * only when both dimensions are positive.
     */
    VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int w, int h, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            DebugLog.debug(TAG, String.format(Locale.US, "size: %d x %d (pr %f)", w, h, pixelWidthHeightRatio));
            try { EventReporter.reportVideoSize(sessionReporter, w, h, pixelWidthHeightRatio); }
            catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
            // Reads the field into a local once, so a concurrent releaseResources() nulling it
            // cannot cause a null call between the check and the use.
            VideoSizeListener sizeListener = videoSizeListener;
            if (w > 0 && h > 0 && sizeListener != null) {
                sizeListener.onVideoSizeChanged(w, h, pixelWidthHeightRatio);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // do nothing
        }
    };

    /**
     * Reports the decoder name for video and audio tracks to the session; decoders for any other
     * track type are ignored.
     */
    AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
            try {
                if (trackType == C.TRACK_TYPE_VIDEO) {
                    EventReporter.reportVideoCodec(sessionReporter, decoderName);
                    DebugLog.debug("vcdc", decoderName);
                } else if (trackType == C.TRACK_TYPE_AUDIO) {
                    EventReporter.reportAudioCodec(sessionReporter, decoderName);
                    DebugLog.debug("acdc", decoderName);
                }
            } catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        }
    };

    /**
     * Field initializers have already created the anonymous listeners, so the package-visible
     * aliases below point at real instances from the start.
     */
    ExoPlayerController(Context context, SurfaceView surfaceView, SessionHandler sessionReporter) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.handler = new Handler(Looper.getMainLooper(), this);
        // These aliases expose the private listeners to package code, while releaseResources() can
        // null both the alias and the private field.
        cueOutput = cueListener;
        exoEventListener = playerEventListener;
        sourceEventListener = mediaSourceListener;
        playbackListeners = new CopyOnWriteArraySet<>();
        loadedItems = new ArrayList<>();
        this.sessionReporter = sessionReporter;
    }

    /**
     * Init params alone do nothing here; loading goes through load(PlaybackRequest).
     */
    @Override
    public void load(VdoPlayer.VdoInitParams request) {
        // do nothing
    }

    ///////////////// abstract methods for sub-classes //////////////////

    protected abstract void loadSource(PlaybackRequest loadRequest); // prepare exo player for source

    /**
     * Invoked only from handleMessage on EVENT_START_PLAYBACK; any exception is turned into a load
     * error there.
     */
    protected abstract void startPlayback() throws UnsupportedDrmException;

    // view track related
    protected abstract Track[] queryAvailableTracks(); // may be called before load
    protected abstract Track[] querySelectedTracks(); // may be called before load
    /**
     * A NullPointerException from an implementation is caught and logged per track by
     * setSelectedTracks, so the remaining tracks are still applied.
     */
    protected abstract void selectTrack(Track trackEntry) throws NullPointerException;

    protected abstract boolean hasAdaptiveTracks(); // may be called before load

    // create playback error
    protected abstract PlayerError toPlaybackError(ExoPlaybackException exoException);

    ///////////////// load /////////////////////////////

    @Override
    public void load(PlaybackRequest request) {
        // Cleared first, so that messages produced by this new load are no longer dropped by the
        // stopped guard in handleMessage.
        stopped = false;                // clear if stopped
        loadRequest = request;
        loadSource(request);

        // restart the heartbeat
        handler.removeCallbacks(heartbeatTask);
        // Removing before posting keeps a single heartbeat loop alive when load is called more
        // than once.
        handler.post(heartbeatTask);
    }

    /**
     * Breaks references to the context, views and listeners, and closes the session. Both
     * repeating tasks are unscheduled and then nulled, so they cannot be posted again.
     */
    @Override
    public void releaseResources() {
        context = null;

        playbackListeners.clear();
        loadedItems.clear();
        annotationListener = null;
        surfaceView = null;
        videoListener = null;
        analyticsListener = null;
        videoSizeListener = null;
        textOutputListener = null;
        cueOutput = null;
        cueListener = null;
        exoEventListener = null;
        playerEventListener = null;
        sourceEventListener = null;
        mediaSourceListener = null;
        if (sessionReporter != null) {
            sessionReporter.close();
        }

        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(heartbeatTask);
        progressTask = null;
        heartbeatTask = null;
    }

    /////////////////// playback event listeners //////////////////////

    @Override
    public void setAnnotationListener(AnnotationListener listener) {
        annotationListener = listener;
    }

    @Override
    public void setVideoSizeListener(VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    @Override
    public void addTextListener(TextOutput listener) {
        textOutputListener = listener;
    }

    ///////////////// playback control ///////////////////

    @Override
    public long getCurrentTime() {
        // Returns 0 before the player exists, which also makes progressTask report nothing until
        // playback has a position.
        return (exoPlayer != null) ? exoPlayer.getCurrentPosition() : 0L;
    }

    @Override
    public long getDuration() {
        return (exoPlayer != null) ? exoPlayer.getDuration() : 0L;
    }

    @Override
    public long getBufferedTime() {
        // Always 0 in this class, so progressTask's buffer-update branch never fires unless a
        // subclass overrides this.
        return 0;
    }

    @Override
    public int getPlaybackState() {
        // Only BUFFERING, READY and ENDED are passed through; IDLE and any other value collapse to
        // STATE_IDLE, which also covers the case with no player.
        if (exoPlayer != null) {
            int state = exoPlayer.getPlaybackState();
            if (state == ExoPlayer.STATE_BUFFERING || state == ExoPlayer.STATE_READY || state == ExoPlayer.STATE_ENDED) {
                return state;
            }
            return STATE_IDLE;
        }
        return STATE_IDLE;
    }


    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // The play or pause event is sent to the session even when no player exists yet; a
        // reporting failure is only logged.
        try { if (sessionReporter != null) EventReporter.sendNamedEvent(sessionReporter, playWhenReady ? "play" : "pause"); }
        catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (exoPlayer != null) {
            // A speed of zero or below falls back to the default parameters instead of being
            // passed on; pitch is always kept at 1.
            PlaybackParameters parameters = (speed > 0)? new PlaybackParameters(speed, 1f): PlaybackParameters.DEFAULT;
            exoPlayer.setPlaybackParameters(parameters);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        return (exoPlayer != null)? exoPlayer.getPlaybackParameters().speed: 1f;
    }

    @Override
    public void release() {
        // Set before the player is released so that a start message still in the queue will be
        // skipped.
        released = true;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // The session receives the target position in whole seconds, for example 90500 ms gives
        // 90.
        try { if (sessionReporter != null) EventReporter.reportSeek(sessionReporter, true, (int)positionMs/1000); }
        catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        if (exoPlayer != null) {
            exoPlayer.seekTo(positionMs);
        }
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        // Null listeners are ignored; the copy-on-write set also drops duplicates and lets
        // handlers iterate while listeners change.
        if (listener != null) {
            playbackListeners.add(listener);
        }
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            playbackListeners.remove(listener);
        }
    }

    @Override
    public void stop() {
        // Set before anything else so that handler messages already queued from the old playback
        // are discarded.
        stopped = true;
        // Only progress is stopped; the heartbeat keeps running until the next load restarts it or
        // releaseResources removes it.
        handler.removeCallbacks(progressTask);
        setPlayWhenReady(false);
        try { if (sessionReporter != null) EventReporter.sendNamedEvent(sessionReporter, "stop"); }
        catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        if (exoPlayer != null) {
            exoPlayer.stop();
        }

        // Clears per-media state, so the listener-notifying methods that read loadRequest must not
        // run after this point; the stopped guard keeps them from running.
        loadRequest = null;
        mediaId = null;
        mediaTitle = null;
        mediaDescription = null;
        durationMs = 0;
        currentMedia = null;
        loadedItems.clear();

        // Resetting the counters and prepared means the next READY re-sizes coverage and reposts
        // progressTask for the new media.
        lastSecond = 0L;
        totalPlayed = 0L;
        totalCovered = 0L;
        secondCoverage = new int[0];
        prepared = false;
        loadReported = false;
    }

    /////////////////// view track selection (video tracks/ caption tracks) //////////////////

    @Override
    public Track[] getAvailableTracks() {
        return queryAvailableTracks();
    }

    @Override
    public Track[] getSelectedTracks() {
        return querySelectedTracks();
    }

    @Override
    public void setSelectedTracks(Track[] selectedTracks) {
        // A null or empty array is a no-op, and the current selection is left as it is.
        if (selectedTracks == null || selectedTracks.length == 0) {
            return;
        }
        for (Track trackEntry: selectedTracks) {
            try {
                selectTrack(trackEntry);
            } catch (NullPointerException npe) {
                DebugLog.error(TAG, Log.getStackTraceString(npe));
            }
        }
    }

    @Override
    public boolean isAdaptive() {
        return hasAdaptiveTracks();
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return currentMedia;
    }

    @Override
    public Object getPlaybackProperty(String key) {
        return readProperty(key);
    }

    /////////////// message handling (UI thread) //////////////////////////

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for every known id; an unknown id returns false so the Handler falls back
        // to its own handleMessage.
        switch (msg.what) {
            case EVENT_START_PLAYBACK: {
                // Start requests queued before a stop or release are dropped, because the player
                // or its request may be gone.
                if (!stopped && !released) {
                    try {
                        startPlayback();
                    } catch (Exception | NoClassDefFoundError e) {
                        String cause = Log.getStackTraceString(e);
                        DebugLog.error(TAG, cause);
                        LoadErrorInfo details = new LoadErrorInfo("startFail", -1, null, cause);
                        // A DRM exception with reason 1 gets one code, any other DRM reason gets a
                        // second, and every other failure a third; the message is looked up from
                        // that code.
                        int errorCode = (e instanceof UnsupportedDrmException)
                                ? (((UnsupportedDrmException)e).reason == 1)
                                ? 1251
                                : 6151
                                : 6101;
                        // Re-posted as a load error rather than handled inline, so it goes through
                        // the same stopped and first-error checks.
                        handler.obtainMessage(EVENT_LOAD_ERROR, new PlayerError(errorCode, ErrorMessages.getMessage(errorCode), details)).sendToTarget();
                    }
                } else {
                    DebugLog.debug(TAG, "stopped or released, skip start");
                }
                return true;
            }
            case EVENT_LOAD_SUCCESS: {
                if (stopped) return true;
                // Marks the load as reported, so later errors are treated as playback errors
                // rather than load errors.
                loadReported = true;
                notifyLoaded();
                return true;
            }
            case EVENT_LOAD_ERROR: {
                if (stopped) return true;
                // Only the first load error is delivered; once load success or an error has been
                // delivered, later load errors are ignored.
                if (!loadReported) {                                         // report first error
                    loadReported = true;
                    notifyLoadError((PlayerError) msg.obj);
                }
                return true;
            }
            case EVENT_BUFFERING_CHANGED: {
                try { if (sessionReporter != null) EventReporter.reportBuffering(sessionReporter, msg.arg1 == 1); }
                catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
                return true;
            }
            // Generic player errors are routed by timing: before any load outcome they count as
            // load errors, afterwards as playback errors.
            case EVENT_ERROR: {
                DebugLog.error(TAG, "exo error");
                if (!loadReported) {
                    handler.obtainMessage(EVENT_LOAD_ERROR, msg.obj).sendToTarget();    // by default reported as load error
                } else {
                    handler.obtainMessage(EVENT_PLAYBACK_ERROR, msg.obj).sendToTarget();
                }
                return true;
            }
            case EVENT_PLAYBACK_ERROR: {
                if (stopped) return true;
                notifyError((PlayerError) msg.obj);
                return true;
            }
            case EVENT_SPEED_CHANGED: {
                // The speed arrives boxed as a Float from onPlaybackParametersChanged and is
                // unboxed by this cast.
                notifySpeedChanged((float) msg.obj);
                return true;
            }
            case EVENT_TRACKS_CHANGED: {
                try {
                    // The unchecked cast relies on onTracksChanged posting a Pair of available and
                    // selected tracks; a wrong payload is logged and ignored.
                    Pair<Track[], Track[]> pair = (Pair<Track[], Track[]>) msg.obj;
                    notifyTracksChanged(pair.first, pair.second);
                } catch (ClassCastException cce) {
                    DebugLog.error(TAG, Log.getStackTraceString(cce));
                }
                return true;
            }
            case EVENT_PLAYER_STATE_CHANGED: {
                // arg1 carries playWhenReady as 1 or 0, and arg2 carries the raw ExoPlayer state.
                notifyPlayerStateChanged(msg.arg1 != 0, msg.arg2);
                return true;
            }
            case EVENT_MEDIA_ENDED: {
                if (stopped) return true;
                notifyMediaEnded();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The session is told first and then every listener; a session failure is logged and does not
     * stop the listeners.
     */
    private void notifyLoaded() {
        try { if (sessionReporter != null) EventReporter.reportLoaded(sessionReporter); }
        catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        for (VdoPlayer.PlaybackEventListener playbackEventListener: playbackListeners) {
            playbackEventListener.onLoaded(loadRequest.initParams);
        }
    }

    private void notifyLoadError(PlayerError error) {
        // Only JSON and null-pointer failures are caught here, such as a null loadRequest or null
        // error details.
        try { if (sessionReporter != null) EventReporter.reportLoadError(sessionReporter, loadRequest.metaJson, TAG, error); }
        catch (JSONException | NullPointerException e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        for (VdoPlayer.PlaybackEventListener playbackEventListener: playbackListeners) {
            // Every listener receives the code, message and status code of the error;
            // error.errorDetails must be non-null or this throws.
            playbackEventListener.onLoadError(loadRequest.initParams, new ErrorDescription(error.errorCode, error.errorMessage, error.errorDetails.statusCode));
        }
        // Sends the error details to the debug reporter with a throwable named from the code, for
        // example LoadError_6101.
        try { DebugLog.reportError(context, loadRequest, error.errorDetails, new Throwable("LoadError_" + error.errorCode)); }
        catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
    }

    private void notifyPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (VdoPlayer.PlaybackEventListener playbackEventListener: playbackListeners) {
            playbackEventListener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void notifyTracksChanged(Track[] available, Track[] selected) {
        for (VdoPlayer.PlaybackEventListener playbackEventListener: playbackListeners) {
            // Listeners get the selected tracks first and the available tracks second, the reverse
            // of this method's own parameters.
            playbackEventListener.onTracksChanged(selected, available);
        }
    }

    private void notifySpeedChanged(float speed) {
        for (VdoPlayer.PlaybackEventListener playbackEventListener: playbackListeners) {
            playbackEventListener.onPlaybackSpeedChanged(speed);
        }
    }

    private void notifyMediaEnded() {
        try { if (sessionReporter != null)  EventReporter.sendNamedEvent(sessionReporter, "videoEnded"); }
        catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        for (VdoPlayer.PlaybackEventListener playbackEventListener: playbackListeners) {
            playbackEventListener.onMediaEnded(loadRequest.initParams);
        }
    }

    private void notifyError(PlayerError error) {
        try { if (sessionReporter != null) EventReporter.reportError(sessionReporter, error); }
        catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
        for (VdoPlayer.PlaybackEventListener playbackEventListener: playbackListeners) {
            playbackEventListener.onError(loadRequest.initParams, new ErrorDescription(error.errorCode, error.errorMessage, error.errorDetails.statusCode));
        }
    }

    /////////////////////// playback progress /////////////////////////

    private Runnable progressTask = new Runnable() {
        // The last reported position and buffer are kept so listeners are told only when a value
        // changes between ticks.
        private long lastPosition = 0L, lastBuffered = 0L;
        @Override
        public void run() {
            try {
                long currentPosition = getCurrentTime(),
                        currentBuffered = getBufferedTime();

                if (currentPosition != lastPosition) {
                    for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
                        listener.onProgress(currentPosition);
                    }
                }

                if (currentBuffered != lastBuffered) {
                    for (VdoPlayer.PlaybackEventListener listener : playbackListeners) {
                        listener.onBufferUpdate(currentBuffered);
                    }
                }

                // estimate total-played/total-covered
                int currentSecond = (int) TimeUnit.MILLISECONDS.toSeconds(currentPosition);
                // Only a step of exactly one second counts as played. Going from 3 to 4 counts,
                // but a seek from 10 to 3 or 3 to 20 does not, and a later step from 3 to 4 adds
                // to totalPlayed.
                if (currentSecond == lastSecond + 1) {
                    totalPlayed += 1L;
                    // Seconds beyond the array, including every second when the duration was
                    // unknown or too long, add to totalPlayed but never to totalCovered.
                    if (secondCoverage.length > currentSecond) {
                        // The first visit to a second raises totalCovered; replays only raise that
                        // second's count.
                        if (secondCoverage[currentSecond] == 0) {
                            secondCoverage[currentSecond] = 1;
                            totalCovered += 1L;
                        } else {
                            secondCoverage[currentSecond] += 1;
                        }
                    }
                }
                // Always updated, even after a jump, so counting resumes from the new position on
                // the next one-second step.
                lastSecond = currentSecond;

                lastPosition = currentPosition;
                lastBuffered = currentBuffered;
            } catch (Exception e) {
                DebugLog.debug(TAG, Log.getStackTraceString(e));
            }
            // Rescheduled outside the try, so the half-second loop survives errors until stop or
            // releaseResources removes it.
            handler.postDelayed(progressTask, 500L);
        }
    };

    ////////////////////// heart beat (UI thread) /////////////////////

    private Runnable heartbeatTask = new Runnable() {

        @Override
        public void run() {
            // The beat is rebuilt from live player state on each tick; the finally block keeps the
            // 15-second loop going even when building or sending fails.
            try { if (sessionReporter != null) sessionReporter.addBeat(buildSessionReport()); }
            catch (Exception e) { DebugLog.error(TAG, Log.getStackTraceString(e)); }
            finally { handler.postDelayed(heartbeatTask, 15000L); }
        }
    };

    private String buildSessionReport() throws JSONException, NullPointerException {
        // Amount buffered ahead of the playhead, clamped to zero; for example, buffered 25400 and
        // current 10000 gives 15400 ms, sent as 15 s.
        long bufferedPosition = (exoPlayer == null) ? 0L : (exoPlayer.getBufferedPosition() - exoPlayer.getCurrentPosition());
        bufferedPosition = (bufferedPosition > 0) ? bufferedPosition : 0L;
        int syncTime = (sessionReporter == null)? 0: sessionReporter.elapsedTime();
        int currentTime = (exoPlayer == null)? 0: (int) (exoPlayer.getCurrentPosition()/1000L);
        // The play and coverage totals are narrowed to int, the speed is sent as 1.0 regardless of
        // the actual setting, and the buffering flag comes from the mapped playback state.
        return SessionHandler.buildBeat(syncTime, currentTime, (int)(bufferedPosition / 1000L),
                EventReporter.resolveState(prepared, getPlaybackState(), getPlayWhenReady()),
                (int)totalPlayed, (int)totalCovered, 1.0, getPlaybackState() == STATE_BUFFERING, false,
                0, 0, true, true, true).toString();
    }

    //////////////////////// player listeners ///////////

    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            DebugLog.debug(TAG, "groups " + trackGroups.length + ", selections " + trackSelections.length);
            // The tracks are queried here, on the callback thread, and only the notification is
            // deferred to the handler.
            Track[] newTrackList = queryAvailableTracks(), selectedTracks = querySelectedTracks();
            handler.obtainMessage(EVENT_TRACKS_CHANGED, Pair.create(newTrackList, selectedTracks)).sendToTarget();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            DebugLog.debug(TAG, "loading " + isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            DebugLog.debug(TAG, "state changed: " + playWhenReady + " " + DebugLog.stateName(playbackState));
            // The previous state is kept locally, so both the transition and the new state can be
            // checked below.
            int oldState = playerState;
            playerState = playbackState;
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING: {
                    // Buffering start is reported only on entering the state, not on repeated
                    // BUFFERING callbacks.
                    if (oldState != ExoPlayer.STATE_BUFFERING) {
                        handler.obtainMessage(EVENT_BUFFERING_CHANGED, 1, 0).sendToTarget();
                    }
                    break;
                }
                case ExoPlayer.STATE_ENDED: {
                    // Sent on every ENDED callback; handleMessage drops it after stop.
                    handler.obtainMessage(EVENT_MEDIA_ENDED).sendToTarget();
                    break;
                }
                case ExoPlayer.STATE_READY: {
                    // The first READY since load or stop marks the load as successful and starts
                    // progress tracking; later READY states skip this block.
                    if (!prepared) {
                        prepared = true;
                        handler.obtainMessage(EVENT_LOAD_SUCCESS).sendToTarget();

                        long duration = getDuration();
                        // The coverage array gets one slot per second only for durations above 0
                        // and below 10800000 ms (three hours); an unknown or negative duration
                        // gives an empty array, for example 125400 ms gives 125 slots.
                        int size = (duration > 0 && duration < 10800000L)
                                ? (int)TimeUnit.MILLISECONDS.toSeconds(duration): 0;
                        secondCoverage = new int[size];
                        Arrays.fill(secondCoverage, 0);
                        handler.post(progressTask);
                    }

                    // Leaving BUFFERING for READY reports the end of buffering, pairing with the
                    // start sent above.
                    if (oldState == ExoPlayer.STATE_BUFFERING) {
                        handler.obtainMessage(EVENT_BUFFERING_CHANGED, 0, 0).sendToTarget();
                    }
                    break;
                }
                default: {
                    DebugLog.debug(TAG, "unexpected state : " + DebugLog.stateName(playbackState));
                    break;
                }
            }
            // Every state callback is forwarded to listeners, including states that the switch
            // only logs.
            handler.obtainMessage(EVENT_PLAYER_STATE_CHANGED, playWhenReady ? 1 : 0, playbackState).sendToTarget();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // The subclass converts the ExoPlayer error; EVENT_ERROR then decides whether it is a
            // load or playback error.
            PlayerError playbackError = toPlaybackError(e);
            handler.obtainMessage(EVENT_ERROR, playbackError).sendToTarget();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            DebugLog.debug(TAG, "disc");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            DebugLog.debug(TAG, "params changed");
            // The speed is autoboxed into the message object and unboxed in handleMessage.
            handler.obtainMessage(EVENT_SPEED_CHANGED, playbackParameters.speed).sendToTarget();
        }
    };


    Player.EventListener exoEventListener;

    ///////////////////// media source events //////////////////////

    private MediaSourceEventListener mediaSourceListener = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            DebugLog.debug(TAG, "start " + loadEventInfo.dataSpec.toString());
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            DebugLog.debug(TAG, "load cancelled " + loadEventInfo.dataSpec.toString() + "\ntype " + mediaLoadData.dataType + ", trackType " + mediaLoadData.trackType);
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            DebugLog.error(TAG, "load error " + loadEventInfo.dataSpec.toString() + "\ntype " + mediaLoadData.dataType + ", trackType " + mediaLoadData.trackType + ", canc " + wasCanceled);
        }

        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        }
    };
    MediaSourceEventListener sourceEventListener;


    /**
     * Forwards cues to whichever external text listener is set at the time they arrive; they are
     * dropped when none is set.
     */
    private TextOutput cueListener = new TextOutput() {
        @Override
        public void onCues(List<Cue> cues) {
            TextOutput external = textOutputListener;
            if (external != null) {
                external.onCues(cues);
            }
        }
    };

    TextOutput cueOutput;


    /**
     * Returns the played and covered totals as boxed longs; any other key gives null, and a null
     * key throws from the string switch.
     */
    private Object readProperty(String key) {
        switch (key) {
            case "totalPlayed": return totalPlayed;
            case "totalCovered": return totalCovered;
            default: return null;
        }
    }

}
