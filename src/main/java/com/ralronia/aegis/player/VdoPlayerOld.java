/*
 * Streams video by handing bytes from a native fragment cache to a native media player through
 * NativeOPIntf; offline playback goes through separate native calls that use a token, size and
 * byte positions. The native side pulls data through java_vdo_fread, usually via
 * readEPC_jvf_wrapper. The reader consumes fragmentCache at the (selectedReso, fragmentPointer,
 * fragmentBytePointer) position, advances it, and evicts fragments it has used up. On a gap it
 * returns filler bytes and marks the player starved. FragmentWaiter re-checks the cache every 300
 * ms on mainHandler, pausing and reporting buffering until enough bytes are ready, then runs a
 * callback. seekTo, restart and the reader all install their waiter into the shared fragmentWaiter
 * field. After release or cleanUp most fields are null, so no other method should be called.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralronia.aegis.network.SessionHandler;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.DebugLog;
import com.ralronia.aegis.player.internal.FragmentResult;
import com.ralronia.aegis.player.internal.InternalPlayer;
import com.ralronia.aegis.player.internal.NativeOPIntf;
import com.ralronia.aegis.player.internal.StreamController;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VdoPlayer implementation based on old approach.
 */
public final class VdoPlayerOld implements VdoPlayer {

    private static final String TAG = "VdoPlayerOld";
    /**
     * Set once by the static initializer; when false, getCurrentTime reports 0 instead of calling
     * into the native library.
     */
    private static boolean nativeLoaded;

    private VdoInitParams initParams;
    /**
     * otp is passed to NativeOPIntf.createEngine by recreatePlayer and appears, truncated and then
     * redacted, in error reports.
     */
    private String otp, videoId;
    /**
     * released is set by stop, release and cleanUp; prepared is cleared by stop and must be true
     * for a FragmentWaiter to resume playback it paused.
     */
    private boolean released, prepared;

    private Context context;
    private InternalPlayer.AnnotationListener annotationListener;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;

    /**
     * Read only when building an error report.
     */
    private UUID sessionId;
    private Handler mainHandler;

    /**
     * Re-posted 200 ms after every addPlaybackEventListener call; earlier pending posts are
     * removed first, so a burst of additions runs it once.
     */
    private Runnable listenerNotifier;
    /**
     * A copy-on-write set, so listeners can be added or removed while the main thread iterates
     * over it for notifications.
     */
    private CopyOnWriteArraySet<PlaybackEventListener> playbackListeners;

    /**
     * A non-null session is what the notify and send helpers test before doing remote-control
     * work; cleanUp closes it.
     */
    private SessionHandler session;
    private SessionHandler.SessionListener sessionCallback;

    /**
     * Endpoint that reportError posts its two form fields to.
     */
    private static final String API_ERROR_LOG = "https://logs.example/site/postEmail/";

    /**
     * OTP text in reports is cut to this many characters; the video id and package name are cut to
     * half of it, 50.
     */
    private static final int STRING_PEEK = 100;
    private static final String SDK_VER = "1.0.0-beta3";
    /**
     * buffering holds the last buffering state sent to listeners, so updateBuffering posts only on
     * a change. endNotified keeps notifyEnded to one call until recreatePlayer clears it.
     */
    private boolean buffering, endNotified;
    private BitrateSwitch bitrateSwitch;
    /**
     * Only removed and nulled in cleanUp.
     */
    private Runnable seekRunnable;
    private Runnable resumeRunnable;

    /**
     * currentOffset is the fragment index the eviction rules treat as the fetch front.
     * readFragmentBytes moves it to a missing fragment, and setDiscontinuityPoints copies
     * targetOffset into it after a pending switch.
     */
    private int currentOffset, targetOffset;
    private int targetReso, selectedReso;
    /**
     * Decremented by cancelRequests only when a cancelled key was still in streamList.
     */
    private int ongoingStreams;
    /**
     * Kept in step with cacheList: every removal from the list also decrements this counter.
     */
    private int cacheLength;
    private boolean needsRecreate;

    private StreamController streamController;
    /**
     * Keyed by cacheKey strings such as "480_7"; cancelRequests removes an entry only when its
     * cancel succeeds.
     */
    private Map<String, RequestHandle> requestHandles;
    private AsyncHttpClient httpClient;
    private JSONArray bitrates;
    /**
     * Keys of fragments held in fragmentCache; the eviction loops parse the fragment number back
     * out of each key.
     */
    private ArrayList<String> cacheList;
    /**
     * Keys of fragments being downloaded; readFragmentBytes treats a key here like a cached
     * fragment and does not start the missing-fragment path.
     */
    private ArrayList<String> streamList;
    /**
     * Read position inside the current fragment. It is changed by the reader under
     * synchronized(this), and by seek, restart and setDiscontinuityPoints.
     */
    private int fragmentPointer = 0;
    private int fragmentBytePointer = 0;
    /**
     * Per resolution, entry i is treated as the start time in seconds of fragment i:
     * computeSeekFragments compares seek seconds against it and getBufferedTime multiplies it by
     * 1000.
     */
    private SparseArray<double[]> fragmentDurations;
    private SparseArray<Integer> fragmentCounts;
    private SparseArray<int[]> fragmentOffsets;

    /**
     * starved is set when the reader returns filler bytes; while it is true, play() retries
     * through resumeAfterStarve instead of starting normally.
     */
    private boolean offline, starved, playing;
    /**
     * Set by the reader on exhaustion or read errors, and only in a runnable posted to the main
     * thread at fp == count. A seek taken while it is true recreates the player instead of setting
     * a discontinuity.
     */
    private boolean endOfStream = false;
    /**
     * seekState is null-checked inside the seek callback; cleanUp nulls it, so a seek waiter that
     * fires after cleanup returns at once.
     */
    private StateBase shadowState, seekState = new DefaultState();
    private DefaultState defaultState;

    private RequestHandle mPointsRequestHandle;
    private String offlineToken;
    private long offlineSize;
    private long duration;
    /**
     * Used as a byte length when mapping an offline seek time to a byte offset; zero means offline
     * seeking is refused.
     */
    private long offlineDuration;

    /**
     * The single current waiter. Each new waiter removes the previous one from mainHandler, and a
     * waiter re-posts whatever this field holds. Its paused flag also feeds isPlaying.
     */
    private FragmentWaiter fragmentWaiter;
    /**
     * Chooses between the time-table seek and the proportional seek, and gates getBufferedTime and
     * switchBitrate.
     */
    private boolean hasFragmentInfo = false;
    private boolean bitrateSwitchPending = false;
    private StreamController fragmentCache;
    /**
     * Set on the main thread by the reader at the end of data; onStreamEnd calls notifyEnded only
     * once this is true.
     */
    private boolean streamEnded;
    /**
     * While set, the reader skips installing its own waiter so the seek's waiter is not replaced.
     * It is cleared when discontinuity points are applied or when a seek recreates an ended
     * player.
     */
    private boolean seekPending;
    /**
     * stop() sets it and nothing in this class clears it; once set, play, pause, seekTo, stop and
     * the reader return immediately.
     */
    private boolean stopping;
    private boolean playRequested;
    private boolean playPending;
    private int targetFragment = 0; //the fragment we're supposed to begin from when playing.

    // discontinuity points, applied in setDiscontinuityPoints()
    private int discFp = -1, discFbp = -1, discReso = -1;
    /**
     * Set by setDiscontinuity and cleared by setDiscontinuityPoints; switchBitrate refuses to
     * start a switch while it is set.
     */
    private boolean discontinuityPending;

    static {
        // A failed library load is caught and recorded in nativeLoaded instead of failing class
        // initialization.
        try {
            System.loadLibrary("native-media-jni");
            nativeLoaded = true;
            logInfo("native", "native loaded");
        } catch (UnsatisfiedLinkError ex) {
            nativeLoaded = false;
            DebugLog.error("native", "native load failed: " + Log.getStackTraceString(ex));
        }
    }

    @Override
    public void load(VdoInitParams initParams) {
    }

    public void loadImmediate(InternalPlayer.PlaybackRequest request) {
    }

    /**
     * Also true while a waiter has paused playback for buffering, so it reports the intent to play
     * rather than the native player state.
     */
    public boolean isPlaying() {
        if (playing) {
            return true;
        }
        if (fragmentWaiter == null) {
            return false;
        }
        return fragmentWaiter.paused;
    }

    @Override
    public long getBufferedTime() {
        // Without fragment info there is no time table to index into, so nothing counts as
        // buffered.
        if (!hasFragmentInfo) {
            return 0;
        }
        int fragReso = selectedReso;
        int fragPointer, i;
        // Snapshot of the read position under the same lock the reader holds. Example:
        // fragmentPointer 3 with fragments 3 and 4 cached and 5 missing leaves fragPointer at 5.
        synchronized (this) {
            fragPointer = fragmentPointer - 1;
            while (fragmentCache.contains(fragReso, ++fragPointer)) {
                // skip cached fragments
            }
        }
        i = fragPointer;
        // i is one more than the highest index cached

        boolean uncachedReached = i >= fragmentCounts.get(fragReso);
        // Returns the start time of the first uncached fragment in whole milliseconds, or the full
        // duration once every fragment up to the count is cached; with fragment 5 starting at 50.0
        // s this returns 50000.
        return uncachedReached ? duration : (int)(fragmentDurations.get(selectedReso)[i] * 1000);
    }

    /**
     * Missing or non-integer entries become 0 and the result is sorted ascending, so [720, 240,
     * 480] yields [240, 480, 720].
     */
    public int[] getAvailableBitrates() {
        int[] ret = new int[bitrates.length()];
        for (int i = 0; i < bitrates.length(); i++) {
            ret[i] = bitrates.optInt(i, 0);
        }
        Arrays.sort(ret);
        return ret;
    }

    /**
     * Pending posts are removed before the runnables are nulled; otherwise a queued waiter or
     * notifier could still run against fields that cleanUp is about to clear.
     */
    private void releaseHandlers() {
        playbackListeners.clear();
        streamController = null;
        mainHandler.removeCallbacks(fragmentWaiter);
        mainHandler.removeCallbacks(resumeRunnable);
        mainHandler.removeCallbacks(listenerNotifier);
        fragmentWaiter = null;
        resumeRunnable = null;
        listenerNotifier = null;
    }

    @Override
    public void setPlayWhenReady(boolean playRequested) {
        if (playRequested) {
            play();
        } else {
            pause();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return isPlaying();
    }

    /**
     * When stopping or not playing it does nothing. A not-yet-prepared player is only logged and
     * still paused natively before the flag flips and listeners are told.
     */
    public void pause() {
        if (stopping) {
            logDebug(TAG, "pause: player stopping or stopped. returning");
            return;
        }
        if (!playing) {
            logDebug(TAG, "already paused, returning");
            return;
        }
        if (!prepared) {
            logInfo(TAG, "alert: pause not prepared");
        }
        logInfo(TAG, "Pausing playback");
        NativeOPIntf.setPlayingStreamingMediaPlayer(false);
        playing = false;
        notifyPaused();
        logInfo(TAG, "mIsPlayingStreaming " + playing);
    }

    /**
     * On the main thread, listeners and the remote-control hook are both notified. From other
     * threads only the listener loop is posted to mainHandler, and a null listener there is caught
     * and logged.
     */
    private void notifyPaused() {
        boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (mainThread) {
            Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
            while (iterator.hasNext()) {
                PlaybackEventListener listener = iterator.next();
                listener.onPlayerStateChanged(false, getPlaybackState());
            }
            try {
                notifyPlayState(false);
            } catch (Exception ex) {
                DebugLog.error(TAG, Log.getStackTraceString(ex));
            }
        } else {
            logDebug(TAG, "ALERT! sendPaused called from non-main thread");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
                        while (iterator.hasNext()) {
                            PlaybackEventListener listener = iterator.next();
                            listener.onPlayerStateChanged(false, getPlaybackState());
                        }
                    } catch (NullPointerException ex) {
                        logDebug(TAG, "pause: playbacklistener listener null");
                    }
                }
            });
        }
    }

    public void play() {
        // Recorded before the stopping check, so it is set even when play does nothing else.
        playRequested = true;

        if (stopping) {
            logDebug(TAG, "play: player stopping or stopped. returning");
            return;
        }
        // Any deferred play request is dropped here, offline or not, because this call now handles
        // it.
        if (playPending || offline) {
            try {
                playPending = false;
            } catch (Exception ex) {
                logInfo(TAG, Log.getStackTraceString(ex));
            }
        }
        // A starved native player cannot simply be flagged as playing; it needs forceEnqueue, so
        // this path returns without touching playing.
        if (starved) {
            logDebug(TAG, "play: native player starved, trying to forceEnqueue");
            resumeAfterStarve();
            return;
        }
        if (playing) {
            logDebug(TAG, "already playing, returning");
            return;
        }
        if (!prepared) {
            logInfo(TAG, "alert: play not prepared");
        }
        logInfo(TAG, "Resuming playback");
        NativeOPIntf.setPlayingStreamingMediaPlayer(true);
        playing = true;
        notifyPlaying();
    }

    /**
     * Retries 300 ms later on the main thread. starved is cleared only when forceEnqueue succeeds;
     * a failure is just logged, and a later play() call schedules another attempt.
     */
    private void resumeAfterStarve() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (forceEnqueueResume()) {
                        logDebug(TAG, "player started after forceEnqueue");
                        starved = false;
                    } else {
                        logDebug(TAG, "resumeByForceEnqueue failed in playAfterStarved");
                    }
                } catch (Exception ex) {
                    logDebug(TAG, Log.getStackTraceString(ex));
                }
            }
        }, 300);
    }

    /**
     * Same threading split as notifyPaused: a direct listener loop plus remote-control hook on the
     * main thread, and a posted listener loop elsewhere.
     */
    private void notifyPlaying() {
        boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (mainThread) {
            Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
            while (iterator.hasNext()) {
                PlaybackEventListener listener = iterator.next();
                listener.onPlayerStateChanged(true, getPlaybackState());
            }
            try {
                notifyPlayState(true);
            } catch (Exception ex) {
                DebugLog.error(TAG, Log.getStackTraceString(ex));
            }
        } else {
            logDebug(TAG, "ALERT! sendPlaying called from non-main thread");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
                        while (iterator.hasNext()) {
                            PlaybackEventListener listener = iterator.next();
                            listener.onPlayerStateChanged(true, getPlaybackState());
                        }
                    } catch (NullPointerException ex) {
                        logDebug(TAG, "play: playbacklistener listener null");
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        if (stopping) {
            logDebug(TAG, "player stopping or stopped. returning");
            return;
        }
        try {
            // The points handle or request map may be null or already finished, so each
            // cancellation is wrapped and failures are only logged.
            mPointsRequestHandle.cancel(true);
        } catch (Exception ex) {
            logDebug(TAG, "Points not cancelled when stopping. " + Log.getStackTraceString(ex));
        }
        try {
            cancelRequests();
        } catch (Exception ex) {
            logDebug(TAG, "Error cancelling requests: " + Log.getStackTraceString(ex));
        }
        // pause() must run before stopping is set, because pause returns early once stopping is
        // true and the native player would keep playing.
        pause();
        prepared = false;
        stopping = true;
        released = true;
        try {
            notifyStopped();
        } catch (Exception ex) {
            DebugLog.error(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Reports endOfStream, which the reader sets, not the stopping flag.
     */
    public boolean isStopped() {
        return endOfStream;
    }

    /**
     * On success the player counts as playing again and endOfStream is cleared so a later seek
     * uses a discontinuity instead of recreating the player.
     */
    private boolean forceEnqueueResume() {
        if (NativeOPIntf.forceEnqueue()) {
            logDebug(TAG, "forceEnqueue successful");
            playing = true;
            notifyPlaying();
            endOfStream = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Offline: rebuilds the native engine and offline player from the stored token and size.
     * Online: waits until fragment 0 of selectedReso is ready from byte 0, then rewinds the
     * pointers and recreates the player.
     */
    public void restart() {
        playing = false;
        if (offline) {
            NativeOPIntf.createEngine(this, null, true);
            NativeOPIntf.createOfflineStreamingMediaPlayer(offlineToken, offlineSize);
        } else {
            FragmentWaiter old = fragmentWaiter;
            if (old != null) {
                // The previous waiter is removed from the handler so only the restart waiter keeps
                // polling.
                mainHandler.removeCallbacks(old);
            }
            fragmentWaiter = new FragmentWaiter(new Runnable() {
                @Override
                public void run() {
                    logInfo(TAG, "done preparing after restart");
                    fragmentPointer = 0;
                    fragmentBytePointer = 0;

                    if (recreatePlayer()) {
                        play();
                    } else {
                        reportError("restart: failed to restart", new Throwable("RESTART_FAILED"));
                    }
                }
            }, selectedReso, 0, 0, false);
            // If fragment 0 is already cached with enough bytes, the callback runs synchronously
            // inside this call.
            fragmentWaiter.run();
        }
    }

    /**
     * Rebuilds the online engine with the OTP. End and starvation flags are reset only when the
     * native player is created, so a failure leaves the ended state in place.
     */
    private boolean recreatePlayer() {
        NativeOPIntf.createEngine(this, otp, false);
        if (NativeOPIntf.createStreamingMediaPlayer()) {
            starved = false;
            endOfStream = false;
            streamEnded = false;
            needsRecreate = false;
            endNotified = false;
            logDebug(TAG, "player recreated successfully");
            return true;
        } else {
            logDebug(TAG, "player recreation FAILED");
            return false;
        }
    }

    @Override
    public void release() {
        // Listeners receive the pause before they are cleared. Clearing them before stop() means
        // stop's own pause is a no-op and sends nothing.
        pause();
        logDebug(TAG, "release: shutting down");
        released = true;
        playbackListeners.clear();
        context = null;
        try {
            stop();
            cleanUp();
        } catch (Exception ex) {
            logDebug(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Callbacks are removed before the fields they read are nulled. After this, fragmentCache and
     * the lists are null, so the reader or a waiter would fail if called again.
     */
    protected void cleanUp() {
        logDebug(TAG, "clean up");
        pause();

        // release client/session objects
        sessionCallback = null;
        if (session != null) {
            session.close();
        }
        // release handlers
        releaseHandlers();
        mainHandler.removeCallbacks(seekRunnable);
        seekRunnable = null;

        // clear network services
        mPointsRequestHandle = null;
        // Drops the Cookie header from the shared HTTP client so later requests on it do not carry
        // this session's cookie.
        httpClient.removeHeader("Cookie");

        // clear variables
        context = null;
        streamController = null;
        initParams = null;
        annotationListener = null;
        playbackListeners.clear();

        released = true;

        // Release native
        fragmentCache.release();
        fragmentCache = null;

        // Release lists
        cacheList.clear();
        cacheList = null;

        requestHandles.clear();
        requestHandles = null;

        streamList.clear();
        streamList = null;

        fragmentDurations.clear();
        fragmentDurations = null;

        fragmentOffsets.clear();
        fragmentOffsets = null;

        // And other stuff
        bitrateSwitch = null;
        surfaceView = null;
        surfaceHolder = null;

        // release states
        shadowState = null;
        defaultState = null;
        seekState = null;
    }

    /**
     * Track selection, speed control, adaptivity and media info are not supported here: these
     * methods return empty arrays, 1, false or null and ignore their inputs.
     */
    @Override
    public Track[] getSelectedTracks() {
        return new Track[0]; // ignore
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        // ignore
    }

    @Override
    public Track[] getAvailableTracks() {
        return new Track[0]; // ignore
    }

    @Override
    public float getPlaybackSpeed() {
        return 1f; // ignore
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // ignore
    }

    @Override
    public boolean isSpeedControlSupported() {
        return false;
    }

    @Override
    public boolean isAdaptive() {
        return false; // ignore
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return null; // ignore
    }

    @Override
    public Object getPlaybackProperty(String name) {
        return null; // ignore
    }

    /**
     * Returns STATE_READY regardless of state; buffering and ended states reach callers only
     * through listener callbacks.
     */
    @Override
    public int getPlaybackState() {
        return STATE_READY;
    }

    @Override
    public long getCurrentTime() {
        return nativeLoaded ? NativeOPIntf.getPosition() : 0;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * Returns {fragment, byte offset} for a seek time, with the byte offset fixed at 0. Example
     * with start times [0, 10, 20, 30] and count 4: 25000 ms stops at fragment 2 because 25 − 30 <
     * 0, and 35000 ms stops at fragment 3, the last one.
     */
    private int[] computeSeekFragments(int seekReso, long timeInMillis) {
        int fp, fbp = 0;
        if (hasFragmentInfo) {
            logDebug(TAG, "seek target: " + timeInMillis + " current fp: " + fragmentPointer + " current fbp: " + fragmentBytePointer);

            int fCount = fragmentCounts.get(seekReso);
            fp = -1;
            // fp var will be equal to the fragment containing timeInMillis at end of this loop
            while (true) {
                int next = fp + 1;
                // The loop stops before reading past the last index, because fp reaching fCount −
                // 1 breaks out first.
                if (!(((double) timeInMillis / 1000 - fragmentDurations.get(seekReso)[next]) >= 0)) {
                    break;
                }
                fp = next;
                if (fp == fCount - 1) {
                    // last fragment is included regardless of end time
                    break;
                }
            }

            // A time before the first start time leaves fp at −1, so it is clamped to fragment 0.
            if (fp <= 0) {
                if (fp < 0) {
                    logInfo(TAG, "ALERT! target fragment < 0");
                    fp = 0;
                }
            }
            logInfo(TAG, "seek target fragment = " + fp);
            // fbp is always 0 => seek will begin from start of fp
            logInfo(TAG, "seek target fbp = " + 0);
        } else {
            // Without a time table the fragment is chosen proportionally: count 4, duration 40000
            // ms and target 25000 ms give (int)(4 × 0.625) = 2.
            fp = (int) (fragmentCounts.get(seekReso) * ((double) timeInMillis / duration));
            logDebug(TAG, "seek target: " + timeInMillis + " current fp: " + fragmentPointer + " future fragmentPointer to seek to: " + fp);
            if (fp == fragmentCounts.get(seekReso)) {
                // timeInMillis = end time of stream
                fp--;
            }
        }
        return new int[]{fp, fbp};
    }

    @Override
    public void seekTo(long timeInMillis) {
        if (stopping) {
            logDebug(TAG, "player stopping or stopped. returning");
            return;
        }
        // Valid targets are 0 ≤ time < duration; anything else is dropped without notifying
        // listeners.
        if (timeInMillis < 0 || timeInMillis >= duration) {
            logDebug(TAG, "Seek target outside video bounds.");
            return;
        }
        if (offline) {
            boolean seekAllowed = offlineDuration != 0;
            if (!seekAllowed) {
                logInfo(TAG, "seek method called without offline init");
                return;
            }
            if (timeInMillis >= duration) {
                logDebug(TAG, "Seek target beyond maximum duration of video.");
                return;
            }
            // map to a byte offset
            long offSetInBytes = (long)(offlineDuration * ((double)timeInMillis / duration));
            long offSetInBytesCorrected = offSetInBytes - (offSetInBytes % 1880); // rounded down to a multiple of 1880

            long seekTarget = offSetInBytesCorrected;
            logDebug(TAG, "J: seek method called correctly " + seekTarget + " of " + offlineDuration);

            // The position is set first and the native player is then rewound to it; listeners get
            // the requested time, not a measured one.
            NativeOPIntf.setPosition(seekTarget);
            NativeOPIntf.rewindStreamingMediaPlayer();

            for (PlaybackEventListener listener : playbackListeners) {
                listener.onSeekTo(timeInMillis);
            }
            return;
        }
        try {
            // Whole seconds are sent to the remote-control hook before the seek starts; the
            // callback sends the end notice with the same value.
            int seekTargetSecs = (int) timeInMillis / 1000;
            sendSeekTarget(true, seekTargetSecs);
        } catch (Exception ex) {
            DebugLog.error(TAG, Log.getStackTraceString(ex));
        }

        // runnable performs the actual seek
        synchronized (this) {
            // get seek info immediately i.e. before any seek-initiated switch
            bitrateSwitchPending = bitrateSwitch.isActive();
            // A pending switch is folded into the seek: the seek lands on the switch's target
            // resolution, and the switch itself is cleared.
            final int seekTargetReso = bitrateSwitchPending ? bitrateSwitch.targetReso : selectedReso;
            bitrateSwitch.clearSwitch();

            int[] fpfbp = computeSeekFragments(seekTargetReso, timeInMillis);
            final int seekTargetFp = fpfbp[0];
            final int seekTargetFbp = fpfbp[1];

            // update target fp/fbp for discontinuity points set (and readFragmentBytes processing)
            // later.
            targetFragment = seekTargetFp;
            if (bitrateSwitchPending) {
                targetReso = seekTargetReso;
                targetOffset = seekTargetFp;
            }

            logDebug(TAG, "fPointer = " + fragmentPointer + " seekTargetReso = " + seekTargetReso +
                    " fCount = " + fragmentCounts.get(seekTargetReso) + " timeInMillis = " +
                    timeInMillis + " vdo_duration = " + duration);

            logDebug(TAG, "Loading icon appears here. nope");
            // Downloads for the old position are cancelled before the new waiter starts fetching
            // for the seek target.
            cancelRequests();
            if (fragmentWaiter != null) {
                mainHandler.removeCallbacks(fragmentWaiter);
            }
            // Runs once the seek target has enough bytes cached. It either recreates an ended
            // player at the target or sets a discontinuity for the live one, then resumes and
            // notifies listeners.
            fragmentWaiter = new FragmentWaiter(new Runnable() {
                @Override
                public void run() {
                    if (seekState == null) {
                        return;
                    }
                    logDebug(TAG, "Rewind is resuming the playback.");

                    // recreate player if it has reached the end of stream,
                    // otherwise set a discontinuity for the native end
                    if (endOfStream) {
                        // The pointers are set directly here because a recreated player starts
                        // reading from them at once; no discontinuity will arrive to apply them.
                        selectedReso = seekTargetReso;
                        fragmentPointer = seekTargetFp;
                        fragmentBytePointer = seekTargetFbp;
                        seekPending = false;

                        if (recreatePlayer()) {
                            logInfo(TAG, "player recreated after seek");
                            play();
                        } else {
                            logInfo(TAG, "failed to restart after seek");
                            reportError("seekTo: failed to restart after seek", new Throwable("Seek_end_restart_failed"));
                            return;
                        }
                    } else {
                        // The target is only recorded here; the pointers move when
                        // setDiscontinuityPoints is later called.
                        setDiscontinuity(false, seekTargetReso, seekTargetFp, seekTargetFbp);
                        play();
                    }

                    // notify listeners with the current position
                    Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onSeekTo(getCurrentTime());
                    }

                    try {
                        int endTimeSecs = (int) timeInMillis / 1000;
                        sendSeekTarget(false, endTimeSecs);
                    } catch (Exception ex) {
                        DebugLog.error(TAG, Log.getStackTraceString(ex));
                    }
                }
            }, seekTargetReso, seekTargetFp, seekTargetFbp, true);

            // request start of seek and wait for it to complete
            if (playing) {
                fragmentWaiter.paused = true;
                pause();
            }
            // Set before the waiter runs so a reader call in between skips replacing
            // fragmentWaiter.
            seekPending = true;
            // May finish synchronously when the target fragment is already buffered.
            fragmentWaiter.run();
        }
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        // A null listener is ignored, but the notifier is still rescheduled.
        if (listener != null) {
            playbackListeners.add(listener);
        }
        mainHandler.removeCallbacks(listenerNotifier);
        mainHandler.postDelayed(listenerNotifier, 200);
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        if (listener != null) {
            playbackListeners.remove(listener);
        }
    }

    /**
     * Example: (480, 7) gives "480_7"; the eviction loops recover the fragment number with
     * split("_").
     */
    private String cacheKey(int reso, int fragment) {
        return String.valueOf(reso) + "_" + String.valueOf(fragment);
    }

    private void cancelRequests() {
        synchronized (this) {
            Iterator<String> it = requestHandles.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                RequestHandle handle = requestHandles.get(key);
                // Only handles whose cancel succeeds are dropped; others stay in the map and are
                // tried again on the next call.
                if (handle.cancel(true)) {
                    it.remove();
                    if (streamList.remove(key)) {
                        ongoingStreams--;
                    }
                    logInfo(TAG, "CANCELLED " + key);
                }
            }
        }
        logCacheState();
    }

    /**
     * Returns the cached bytes of a fragment of selectedReso, or an empty array when the index is
     * beyond the count or the fragment is neither cached nor downloading. Before that it evicts
     * cached fragments outside a window around the read position.
     */
    private byte[] readFragmentBytes(final int fragmentIndex) {
        if (fragmentIndex >= fragmentCounts.get(selectedReso)) {
            logDebug(TAG, "WHY WILL YOU DO THIS TO ME???");
            return new byte[0];
        }

        // evict cached fragments of the selected resolution that are no longer needed
        synchronized (this) {
            for (Iterator<String> it = cacheList.iterator(); it.hasNext(); ) {
                String itemName = it.next();
                if (itemName.startsWith(String.valueOf(selectedReso))) {
                    String[] toks = itemName.split("_");
                    int cacheFragment = Integer.valueOf(toks[1]);
                    // Fragments fp and fp+1 are kept. With fp = index = 10 and currentOffset 0,
                    // fragments 10 to 16 stay and anything below 10 or above 16 is evicted.
                    if (cacheFragment != fragmentPointer && cacheFragment != (fragmentPointer + 1)
                            && (cacheFragment >= currentOffset || cacheFragment <= fragmentIndex)
                            && (cacheFragment > (fragmentIndex + 10 - 4) || cacheFragment < fragmentIndex)) {
                        fragmentCache.remove(selectedReso, cacheFragment);
                        it.remove();
                        cacheLength--;
                    }
                }
            }
        }
        logCacheState();

        //fragment is not present
        if (!(fragmentCache.contains(selectedReso, fragmentIndex)) && (!streamList.contains(cacheKey(selectedReso, fragmentIndex)))) {
            logDebug(TAG, "Bytes not found " + fragmentIndex + "; ongoing streams: " + ongoingStreams);
            logCacheState();
            synchronized (this) {
                for (Iterator<String> it = cacheList.iterator(); it.hasNext(); ) {
                    String itemName = it.next();
                    if (itemName.startsWith(String.valueOf(selectedReso))) {
                        String[] toks = itemName.split("_");
                        int cacheFragment = Integer.valueOf(toks[1]);
                        // The missing-fragment pass is stricter: it evicts every fragment of this
                        // resolution except fp, fp+1 and the requested index.
                        if (cacheFragment != fragmentPointer && cacheFragment != (fragmentPointer + 1)
                                && (cacheFragment > fragmentIndex || cacheFragment < fragmentIndex)) {
                            fragmentCache.remove(selectedReso, cacheFragment);
                            it.remove();
                            cacheLength--;
                        }
                    }
                }
            }

            logCacheState();
            if (currentOffset != fragmentIndex) {
                logDebug(TAG, "Taking drastic action, setting offset to " + fragmentIndex);
            }
            // Moves the fetch front to the missing fragment, which the first eviction rule
            // measures against.
            currentOffset = fragmentIndex;

        } else {
            return fragmentCache.readBytes(selectedReso, fragmentIndex); //fragment is present
        }
        return new byte[0];
    }

    /**
     * Negative indexes and fragments that are not cached are ignored, so removing twice leaves
     * cacheLength unchanged.
     */
    private void removeFragment(int fReso, int fragmentNum) {
        if (fragmentNum < 0) {
            return;
        } else {
            synchronized (this) {
                if (fragmentCache.contains(fReso, fragmentNum)) {
                    fragmentCache.remove(fReso, fragmentNum);
                    cacheList.remove(cacheKey(fReso, fragmentNum));
                    cacheLength--;
                }
            }
            logCacheState();
        }
    }

    /**
     * List entries are matched by their resolution prefix and counted down, then the native cache
     * for that resolution is cleared in one call.
     */
    private void clearResolution(int fReso) {
        //clears resolution fReso from C++ cache
        synchronized (this) {
            for (Iterator<String> it = cacheList.iterator(); it.hasNext(); ) {
                String item = it.next();
                if (item.startsWith(String.valueOf(fReso))) {
                    it.remove();
                    cacheLength--;
                }
            }
            fragmentCache.clear(fReso);
        }
    }

    /**
     * Besides logging, this calls fragmentCache.start() on every call, so callers such as
     * cancelRequests, removeFragment and readFragmentBytes trigger it too.
     */
    private void logCacheState() {
        String cacheItems = "";
        String streaming = "";
        String ongoing = "";
        synchronized (this) {
            Iterator<String> iterator = cacheList.iterator();
            while (iterator.hasNext()) {
                cacheItems += ", " + iterator.next();
            }
        }
        logInfo(TAG, "Cached " + cacheLength + " items: " + cacheItems);
        fragmentCache.start();
        synchronized (this) {
            Iterator<String> iterator = streamList.iterator();
            while (iterator.hasNext()) {
                streaming += iterator.next() + ", ";
            }
            Iterator<String> requestIterator = requestHandles.keySet().iterator();
            while (requestIterator.hasNext()) {
                ongoing += requestIterator.next() + ", ";
            }
        }
        logInfo(TAG, "Streaming " + ongoingStreams + " through this instance of total " + streamList.size() + "; All streaming items: " + streaming + "; offset = " + currentOffset + "; targetOffset = " + targetOffset);
        logInfo(TAG, "ongoing requests: " + ongoing);
        int activeStreams = streamList.size();
        int handleMapSize = requestHandles.size();
        int streamerList = streamList.size();
    }

    private void setDiscontinuity(boolean seeking, int tReso, int tFp, int tFbp) {
        //function does not clear caches, but sets discontinuity points temporarily
        //results of calling this method are reset in setDiscontinuityPoints()
        discontinuityPending = true;
        // seekTo passes seeking = false to the native side; the stored target waits for
        // setDiscontinuityPoints.
        logInfo(TAG, "setting discFp = " + tFp + ", discFbp = " + tFbp);
        discReso = tReso;
        discFp = tFp;
        discFbp = tFbp;
        NativeOPIntf.setDiscontinuity(seeking);
    }

    public void setDiscontinuityPoints() {
        //assuming correct (reso,fp,fbp) at the moment 'discontinuity' was set, this
        //method sets discFp and discFbp as current. All subsequent clearing operations are
        //to be performed based on current fragmentPointer
        if (!(discReso < 0 || discFp < 0 || discFbp < 0)) {
            selectedReso = discReso;
            fragmentPointer = discFp;
            fragmentBytePointer = discFbp;
            logInfo(TAG, "DISCONTINUITY POINTS SET");
            seekPending = false;
        }
        //clear cache of all resolutions except the selected one
        clearOtherResolutions(selectedReso);
        // Resetting to −1 makes the points single-use.
        discReso = -1;
        discFp = -1;
        discFbp = -1;
        // After a switch, the fetch front moves to the offset recorded for the target resolution.
        if (bitrateSwitchPending) {
            logDebug(TAG, "setting current reso offset to target reso offset " + targetOffset);
            currentOffset = targetOffset;
        }
        bitrateSwitchPending = false;
        discontinuityPending = false;
    }

    /**
     * Listeners get STATE_ENDED only after the reader has posted streamEnded and only once; the
     * remote-control end event is sent on every call.
     */
    public void onStreamEnd() {
        logDebug(TAG, "NOW IT ENDS!");
        if (streamEnded && !endNotified) {
            notifyEnded();
        }
        try {
            sendPlaybackEnd("playbackEnd");
        } catch (Exception ex) {
            DebugLog.error(TAG, Log.getStackTraceString(ex));
        }
    }

    private void notifyEnded() {
        // Set before any posting, so a second call while the post is queued is suppressed by
        // onStreamEnd's check.
        endNotified = true;

        boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (mainThread) {
            Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
            while (iterator.hasNext()) {
                PlaybackEventListener listener = iterator.next();
                listener.onPlayerStateChanged(false, STATE_ENDED);
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
                        while (iterator.hasNext()) {
                            PlaybackEventListener listener = iterator.next();
                            listener.onPlayerStateChanged(false, STATE_ENDED);
                        }
                    } catch (NullPointerException ex) {
                        logDebug(TAG, Log.getStackTraceString(ex));
                    }
                }
            });
        }
    }

    /**
     * Offline playback keeps no per-resolution fragment cache here, so nothing is cleared. A
     * bitrate entry that cannot be read as an integer is logged and skipped.
     */
    private void clearOtherResolutions(int resoToKeep) {
        if (offline) {
            return;
        }
        for (int i = 0; i < bitrates.length(); i++) {
            try {
                int clearedReso = bitrates.getInt(i);
                if (clearedReso != resoToKeep) {
                    clearResolution(clearedReso);
                }
            } catch (JSONException ex) {
                logDebug(TAG, "Could not clear reso at mobiles index " + i);
            }
        }
    }

    /**
     * size counts 188-byte units. Example: 10 requests 1880 bytes and a full read returns 10.
     * Empty or null output maps to −1, and the 11-byte filler maps to 0.
     */
    public FragmentResult readEPC_jvf_wrapper(int size) {
        byte[] ret = java_vdo_fread(size * 188);
        size = (ret == null || ret.length == 0) ? -1 : (ret.length == 11) ? 0 : ret.length / 188;
        return new FragmentResult(false, 0, size, ret);
    }

    /**
     * Returns up to requiredLength bytes from the read position. The result may be a shorter tail
     * of the current fragment, the 11-byte filler, or empty at the end or on an error, and each
     * case sets flags the rest of the player reacts to.
     */
    public byte[] java_vdo_fread(int requiredLength) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (stopping) {
            logDebug(TAG, "player stopping or stopped. skipping jvf");
            return baos.toByteArray();
        }

        // Reaching the fragment count means all data was handed over; the end flags are posted to
        // the main thread, where the other end logic runs.
        if (fragmentPointer == fragmentCounts.get(selectedReso)) {
            logInfo(TAG, "sending EOS when fp == fc. shutting down");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    endOfStream = true;
                    streamEnded = true;
                    logCacheState();
                }
            });
            return baos.toByteArray();
        }

        synchronized (this) {
            logDebug(TAG, "Java: required length = " + requiredLength + "; mSelReso = " + selectedReso + "; fPointer = " + fragmentPointer + "; fBytePointer = " + fragmentBytePointer + "; fpSize = " + fragmentCache.getLength(selectedReso, fragmentPointer));

            // The whole request fits in the current fragment. Example: length 18800, offset 17860
            // and 940 bytes requested copy bytes 17860–18800; the offset then equals the length,
            // so the fragment is dropped and reading moves to the next one at 0.
            if (fragmentBytePointer + requiredLength <= fragmentCache.getLength(selectedReso, fragmentPointer)) {
                logInfo(TAG, "in the ifff");
                try {
                    byte[] bytes = readFragmentBytes(fragmentPointer);
                    baos.write(Arrays.copyOfRange(bytes, fragmentBytePointer, fragmentBytePointer + requiredLength));
                    fragmentBytePointer += requiredLength;

                    baos.flush();
                    if (fragmentBytePointer == fragmentCache.getLength(selectedReso, fragmentPointer)) {
                        logInfo(TAG, "switching to next fp");
                        removeFragment(selectedReso, fragmentPointer);
                        fragmentPointer++;
                        fragmentBytePointer = 0;
                    }
                } catch (Exception ex) {
                    // Any read failure ends the stream: the output is reset to empty and the
                    // failure is reported with the exception as its cause.
                    endOfStream = true;
                    logInfo(TAG, "Could not write to baos Exception: " + Log.getStackTraceString(ex));
                    logInfo(TAG, "streamlength = " + ongoingStreams + ", streamerListSize = " + streamList.size() + ", handleMapSize = " + requestHandles.size());
                    baos.reset();
                    logInfo(TAG, "Preparing and sending empty byte[]");
                    reportError("jvf: in the ifff", new Throwable("jvf_iff_" + ex.getClass().getSimpleName(), ex));
                }

            } else if (fragmentCache.contains(selectedReso, fragmentPointer) && fragmentCache.contains(selectedReso, fragmentPointer+1) && fragmentPointer + 1 < fragmentCounts.get(selectedReso)) {
                logInfo(TAG, "not in the ifff");
                try {
                    logInfo(TAG, "Length " + requiredLength + " from array #" + fragmentPointer + " from " + fragmentBytePointer + " to " + fragmentCache.getLength(selectedReso, fragmentPointer) + " from total " + fragmentCache.getLength(selectedReso, fragmentPointer));
                    byte[] bs = readFragmentBytes(fragmentPointer);
                    byte[] bytes = Arrays.copyOfRange(bs, fragmentBytePointer, fragmentCache.getLength(selectedReso, fragmentPointer));
                    baos.write(bytes);

                    //fragment is eligible for eviction from cache once it has been read
                    removeFragment(selectedReso, fragmentPointer);

                    //increment file number
                    fragmentPointer++;
                    fragmentBytePointer = 0;

                    if (fragmentCache.getLength(selectedReso, fragmentPointer) == 0) {
                        Log.wtf(TAG, "hue hue hue");
                    }
                    baos.flush();
                } catch (Exception ex) {
                    endOfStream = true;
                    logDebug(TAG, "EOS. shutting down. Exception: " + Log.getStackTraceString(ex));
                    logInfo(TAG, "baos: " + baos.toByteArray().length);
                    baos.reset();
                    logDebug(TAG, "Preparing and sending empty byte[]");
                    reportError("jvf: EOS not in the ifff.", new Throwable("jvf_not_iff_" + ex.getClass().getSimpleName(), ex));
                }

            } else if (fragmentPointer >= fragmentCounts.get(selectedReso)) {
                logDebug(TAG, "fp > fc. End of playback reached. Sending an EOS. shutting down");
                reportError("jvf: EOS fp > fc.", new Throwable("EOS_fp_beyond_fc"));
            } else {
                // True when this is the last fragment and the request needs more than its
                // remaining bytes; that case ends playback with empty output instead of filler.
                boolean playbackEndEos = ((fragmentPointer + 1) == fragmentCounts.get(selectedReso)) && fragmentCache.contains(selectedReso, fragmentPointer) && ((fragmentBytePointer + requiredLength) > (fragmentCache.getLength(selectedReso, fragmentPointer)));
                logDebug(TAG, "playback end eos " + playbackEndEos);
                if (playbackEndEos) {
                    logInfo(TAG, "bytes untouched = " + (fragmentCache.getLength(selectedReso, fragmentPointer) - fragmentBytePointer));
                }
                if (!playbackEndEos) {
                    // send 11 filler bytes and mark the native player as starved
                    byte[] dummy = new byte[11];
                    new Random().nextBytes(dummy);
                    baos.reset();
                    baos.write(dummy, 0, dummy.length);
                    starved = true;
                }
                logDebug(TAG, "EOS no bytes. shutting down");
                endOfStream = true;
                logCacheState();
                // An empty read anywhere but the last fragment is also reported as an error.
                if (fragmentPointer + 1 != fragmentCounts.get(selectedReso)) {
                    logInfo(TAG, "fp, fc " + fragmentPointer + ", " + fragmentCounts.get(selectedReso));
                    reportError("jvf: EOS no bytes.", new Throwable("EOS_no_bytes"));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        streamEnded = true;
                    }
                });
            }

            if (!playing) {
                int playState = NativeOPIntf.getPlayState();
                String nativePlayState = (playState == 1) ? "PLAYING" : (playState == 2) ? "PAUSED" : (playState == 3) ? "STOPPED" : "UNKNOWN";
                logDebug(TAG, "residual jvf call. native playstate = " + nativePlayState);
            }

            // wait for next
            try {
                // While a seek is pending, the seek's waiter owns fragmentWaiter and is left in
                // place.
                if (seekPending) {
                    logDebug(TAG, "skipping jvf waitfornext while seeking");
                } else {
                    if (bitrateSwitch.isActive()) {
                        logDebug(TAG, "jvf bSwitch active");

                        // Once the read position reaches the switch's hint position, a waiter for
                        // the target resolution finishes the switch under the player lock. That
                        // waiter gets targetBitrate and currentBitrate in its fragment and byte
                        // slots.
                        if (isAfterPosition(fragmentPointer, fragmentBytePointer, bitrateSwitch.fragmentHint, bitrateSwitch.bytesHint)) {
                            logDebug(TAG, "bswitch wait runnable");

                            fragmentWaiter = new FragmentWaiter(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (VdoPlayerOld.this) {
                                        bitrateSwitch.finishSwitch();
                                    }
                                }
                            }, bitrateSwitch.targetReso, bitrateSwitch.targetBitrate, bitrateSwitch.currentBitrate, true);
                            fragmentWaiter.run();
                        }
                    } else {
                        // Normal reading: a fresh waiter checks that enough data follows the new
                        // position, pausing and reporting buffering if not.
                        targetFragment = fragmentPointer;

                        boolean waitAlreadyRunnable = fragmentWaiter != null;
                        boolean alreadyPaused = waitAlreadyRunnable && fragmentWaiter.paused;
                        if (waitAlreadyRunnable) {
                            mainHandler.removeCallbacks(fragmentWaiter);
                        }

                        fragmentWaiter = new FragmentWaiter(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }, selectedReso, fragmentPointer, fragmentBytePointer, false);
                        // The paused mark carries over, so a pause made by the replaced waiter is
                        // still undone when data arrives.
                        fragmentWaiter.paused = alreadyPaused;
                        fragmentWaiter.run();
                    }
                }
            } catch (Exception ex) {
                logDebug(TAG, "fread wait set exception " + Log.getStackTraceString(ex));
            }

            return baos.toByteArray();
        }
    }

    /**
     * Returns false offline, without fragment info, for the current resolution, for a bitrate not
     * in the list, on a JSON error, or while another switch or a discontinuity is pending. On
     * success it records the target for the next seek or discontinuity.
     */
    public boolean switchBitrate(int desiredBitrate) {
        if (offline || !hasFragmentInfo) {
            return false;
        }
        if (desiredBitrate == selectedReso) {
            logInfo(TAG, "Target bitrate is same as current bitrate!");
            return false;
        }
        boolean bitrateOk = false;
        try {
            for (int i = 0; i < bitrates.length(); i++) {
                if (desiredBitrate == bitrates.getInt(i)) {
                    bitrateOk = true;
                    break;
                }
            }
        } catch (JSONException ex) {
            logInfo(TAG, "Bitrate can't be checked!");
            return false;
        }
        if (!bitrateOk) {
            logInfo(TAG, "Bitrate not available!");
            return false;
        }
        logInfo(TAG, "Bitrate available! Proceeding.");
        boolean switched = false;
        synchronized (this) {
            if (bitrateSwitch.isActive()) {
                logDebug(TAG, "Cannot switch while another switch request is active.");
            } else if (discontinuityPending) {
                logDebug(TAG, "Cannot switch while a discontinuity request is active.");
            } else {
                try {
                    switched = bitrateSwitch.requestSwitch(desiredBitrate);
                } catch (Exception ex) {
                    logDebug(TAG, "ERROR SWITCHING BITRATE!\n" + Log.getStackTraceString(ex));
                }
            }
        }

        if (switched) {
            targetReso = desiredBitrate;
            // The switch's targetBitrate value is what setDiscontinuityPoints later copies into
            // currentOffset.
            targetOffset = bitrateSwitch.targetBitrate;
            bitrateSwitchPending = true;
            return true;
        }
        logDebug(TAG, "BITRATE WON'T BE SWITCHED");
        return false;
    }

    private int fragmentLength(int fReso, int fp) {
        //returns number of bytes stored for indexed fragment at given resolution in native fragment cache, or zero if error
        if (fp >= fragmentCounts.get(fReso)) {
            return 0;
        }
        try {
            return fragmentCache.getLength(fReso, fp);
        } catch (NullPointerException ex) {
            logInfo(TAG, "fragment " + fp + " not available");
        }
        return 0;
    }

    /**
     * Adds up bytes from offset fbp through the following cached fragments, stopping at the first
     * gap or the last fragment. Example: need 150400, current 100000 from offset 20000, next
     * 60000, then a gap: 140000 falls short.
     */
    private boolean hasEnoughBytes(int minBytes, int fReso, int fp, int fbp) {
        //returns true if available fragment length (fragmentLen(fp) - fbp) + all following fragments >= minimumBytes
        //else returns false
        if (fragmentLength(fReso, fp) == 0) {
            return false;
        }
        int availableBytes = fragmentLength(fReso, fp) - fbp;
        while (availableBytes < minBytes) {
            if (fragmentLength(fReso, fp + 1) == 0) {
                break;
            }
            if (fp + 1 >= fragmentCounts.get(fReso)) {
                break;
            }
            availableBytes += fragmentLength(fReso, ++fp);
        }
        return availableBytes >= minBytes;
    }

    /**
     * Checks every fragment from fp to the last inclusive; an fp at or beyond the count leaves the
     * loop empty and returns true.
     */
    private boolean allFragmentsCached(int fReso, int fp) {
        for (int i = fp, len = fragmentCounts.get(fReso) - 1; i <= len; i++) {
            if (!fragmentCache.contains(fReso, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Polls the cache for one position and resolution. While data is short it pauses playback,
     * reports buffering and requests the missing fragment, then re-posts the current
     * fragmentWaiter 300 ms later. When ready it runs onReady, ends buffering and resumes playback
     * it paused.
     */
    private class FragmentWaiter implements Runnable {

        private boolean fromSeek;
        private int reso, fragmentIndex, fragmentBytes;

        private Runnable onReady;
        /**
         * Marks that this waiter, or a seek on its behalf, paused playback, so it calls play()
         * once data is ready.
         */
        public boolean paused = false;

        public FragmentWaiter(Runnable onReady, int fReso, int fragment, int fbpOrM, boolean fromSeek) {
            this.reso = fReso;
            this.fragmentIndex = fragment;
            this.fragmentBytes = fbpOrM;
            this.fromSeek = fromSeek;
            this.onReady = onReady;
        }

        @Override
        public void run() {
            try {
                // At the fragment count there is nothing to wait for; onReady is not run and
                // polling stops.
                if (fragmentIndex == fragmentCounts.get(reso)) {
                    logDebug(TAG, "END OF THE STREAM");
                    return;
                }
                boolean waitForFragment = !fragmentCache.contains(reso, fragmentIndex);
                boolean fragmentNotLast = ((fragmentIndex + 1) != fragmentCounts.get(reso));
                boolean notReady = (!hasEnoughBytes(150400, reso, fragmentIndex, fragmentBytes)); //800*188 = 150400
                // Waiting continues unless this is the last fragment, at least 150400 bytes follow
                // the position, or every remaining fragment is cached.
                boolean waitForAllFragments = fragmentNotLast && notReady && !allFragmentsCached(reso, fragmentIndex);
                if (waitForFragment || waitForAllFragments) {
                    logInfo(TAG, "waiting for next. fromSeek = " + fromSeek + ", fReso = " + reso + ", fp = " + fragmentPointer + ", fbp = " + fragmentBytePointer + ", fFp = " + fragmentIndex + ", fFbpOrM = " + fragmentBytes + ", fl[ffp] = " + fragmentCache.getLength(reso, fragmentIndex));
                    updateBuffering(true);
                    if (playing) {
                        paused = true;
                        pause();
                    }
                    if (!fragmentCache.contains(reso, fragmentIndex)) {
                        logInfo(TAG, "waiting for " + fragmentIndex + " fragment pointer location is null...  early bird catches boolean");
                        readFragmentBytes(fragmentIndex); //fetch required fragment if not present
                    } else if (!fromSeek && ((fragmentIndex + 2) <= fragmentCounts.get(reso)) && !fragmentCache.contains(reso, (fragmentIndex + 1))) {
                        logDebug(TAG, "next fp not available; getting bytes");
                        readFragmentBytes(fragmentIndex + 1); //fetch next fragment if not present
                    }
                    if (fragmentWaiter != null) {
                        mainHandler.removeCallbacks(fragmentWaiter);
                    }
                    // Posts the field, not this instance, so a newer waiter that replaced this one
                    // takes over polling.
                    mainHandler.postDelayed(fragmentWaiter, 300); //check every 300 ms
                } else {
                    // onReady runs before buffering is cleared, so a seek callback's play()
                    // happens while listeners still see buffering.
                    onReady.run();
                    updateBuffering(false);
                    if (paused && prepared) {
                        play();
                    }
                    paused = false;
                }
            } catch (Exception ex) {
                logInfo(TAG, "Runnable Exception: " + Log.getStackTraceString(ex));
            }
        }
    }

    private void updateBuffering(boolean adding) {
        // With no listeners the flag is left unchanged, so the first transition after a listener
        // is added still notifies.
        if (playbackListeners.isEmpty()) {
            return;
        }
        if (adding) {
            if (!buffering) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean mainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
                        logInfo(TAG, "onBuffering, " + (mainThread ? "MAIN" : "ALERT. DIFFERENT") + " THREAD");
                        try {
                            Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
                            while (iterator.hasNext()) {
                                PlaybackEventListener listener = iterator.next();
                                listener.onPlayerStateChanged(true, STATE_BUFFERING);
                            }
                        } catch (NullPointerException ex) {
                            logDebug(TAG, "ERROR!! Playback listener was null.");
                        }
                        try {
                            notifyBufferingState(true);
                        } catch (Exception ex) {
                            DebugLog.error(TAG, Log.getStackTraceString(ex));
                        }
                    }
                });
                // The flag flips at once while the notification is posted, so repeated calls
                // before the post runs do not queue duplicates.
                buffering = true;
            }
        } else {
            if (buffering) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean mainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
                        logInfo(TAG, "onBuffering, " + (mainThread ? "MAIN" : "ALERT. DIFFERENT") + " THREAD");
                        try {
                            Iterator<PlaybackEventListener> iterator = playbackListeners.iterator();
                            while (iterator.hasNext()) {
                                PlaybackEventListener listener = iterator.next();
                                listener.onPlayerStateChanged(true, STATE_READY);
                            }
                        } catch (NullPointerException ex) {
                            logDebug(TAG, "ERROR!! Playback listener was null.");
                        }
                        try {
                            notifyBufferingState(false);
                        } catch (Exception ex) {
                            DebugLog.error(TAG, Log.getStackTraceString(ex));
                        }
                    }
                });
                buffering = false;
            }
        }
    }

    private class BitrateSwitch {
        // state of a pending bitrate switch

        protected int targetBitrate;
        protected int currentBitrate;
        private int targetReso;
        /**
         * fragmentHint and bytesHint are the read position at which the reader finishes the
         * switch, compared through isAfterPosition.
         */
        private int fragmentHint;
        private int bytesHint;

        boolean isActive() {
            return false;
        }

        boolean requestSwitch(int bitrate) {
            return false;
        }

        void finishSwitch() {

        }

        void clearSwitch() {

        }
    }

    // utility methods
    private boolean isAfterPosition(int fragment, int offset, int thresholdFragment, int thresholdOffest) {
        // Inclusive at the threshold: (5, 100) against (5, 100) is true, while (4, 999) against
        // (5, 0) is false.
        return fragment > thresholdFragment
                || (fragment == thresholdFragment && offset >= thresholdOffest);
    }

    private void notifyPlayState(boolean playing) throws JSONException {
        boolean remoteControl = session != null;
        if (remoteControl) {
            JSONObject params = new JSONObject();
        }
    }

    private void notifyStopped() throws JSONException {
        boolean remoteControl = session != null;
        if (remoteControl) {
            JSONObject params = new JSONObject();
        }
    }

    private void notifyBufferingState(boolean buffering) throws JSONException {
        boolean remoteControl = session != null;
        if (remoteControl) {
            JSONObject params = new JSONObject();
        }
    }

    private void sendSeekTarget(boolean seeking, int seekTarget) throws JSONException {
        boolean remoteControl = session != null;
        if (remoteControl) {
            JSONObject params = new JSONObject().put("target", seekTarget);
        }
    }

    private void sendPlaybackEnd(String eventName) throws JSONException {
        boolean remoteControl = session != null;
        if (remoteControl) {
            JSONObject params = new JSONObject();
        }
    }


    /**
     * Posts to the main thread, then builds a report of ids, device, package, player counters, the
     * message and up to 500 characters of stack trace. The OTP is redacted, both fields are
     * logged, and they are sent as v1 and v2. The response is only logged.
     */
    private void reportError(final String errorMsg, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String subject = "AEGIS_ERROR_LOG_" + error.getMessage();
                StringBuilder body = new StringBuilder();
                body.append(String.format(Locale.US, "selectedReso = %d, fp = %d, fbp = %d, ffp = %d, " + "offset = %d\n", selectedReso, fragmentPointer, fragmentBytePointer, targetFragment, currentOffset));
                body.append(String.format(Locale.US, "cacheLength = %d, cacheList.size = %d, streamlength = %d, " + "streamList.size = %d, handleMap.size = %d", cacheLength, cacheList.size(), ongoingStreams, streamList.size(), requestHandles.size()));

                StringBuilder msgBuilder = new StringBuilder();
                msgBuilder.append("SDK_VER = ").append(truncate(SDK_VER, 20)).append("\n----------\n");
                msgBuilder.append("OTP = ").append(truncate(otp, STRING_PEEK)).append("\n----------\n");
                msgBuilder.append("VIDEO_ID = ").append(truncate(videoId, STRING_PEEK / 2)).append("\n----------\n");
                msgBuilder.append("UNIQUE SESSION ID = ").append(sessionId).append("\n----------\n");
                String deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT;
                msgBuilder.append("DEVICE INFO\n").append(deviceInfo).append("\n----------\n");

                String packageName = "";
                try {
                    if (context != null) {
                        packageName = context.getPackageName();
                    }
                } catch (Exception ex) {
                    logDebug(TAG, "ERROR adding info: " + Log.getStackTraceString(ex));
                }
                msgBuilder.append("PKGNAME").append(" ").append(truncate(packageName, STRING_PEEK / 2)).append("\n----------\n");
                msgBuilder.append("PLAYER STATE\n").append(body.toString()).append("\n----------\n");
                msgBuilder.append("ERROR MESSAGE\n").append(errorMsg).append("\n----------\n");
                // The cause's trace is preferred because the reader wraps the real exception as
                // the cause of its tagged Throwable.
                String stack = error.getCause() == null ? Log.getStackTraceString(error) : Log.getStackTraceString(error.getCause());
                msgBuilder.append("STACK TRACE\n").append(truncate(stack, 500)).append("\n----------\n");
                // the OTP is a credential; keep it out of the error log and the local log
                String message = msgBuilder.toString().replace("OTP = " + truncate(otp, STRING_PEEK), "OTP = <redacted>");

                RequestParams params = new RequestParams();
                params.put("v1", subject);
                params.put("v2", message);

                logDebug("errorLog", subject);
                logDebug("errorLog", message);

                httpClient.post(API_ERROR_LOG, params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        logInfo(TAG, "Error log posted successfully. status: " + statusCode + " " + responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        logInfo(TAG, "Posting error log failed. status: " + statusCode + " " + responseString);
                    }
                });
            }
        });
    }

    /**
     * Example: ("abcdef", 4) gives "abcd" and a shorter input is returned whole; null gives
     * "NULLSTRING" and an end index ≤ 0 gives "INVALIDINDEX".
     */
    private static String truncate(String input, int endIndex) {
        if (input == null) return "NULLSTRING";
        if (endIndex <= 0) return "INVALIDINDEX";
        int e = Math.min(input.length(), endIndex);
        return input.substring(0, e);
    }

    private static void logInfo(String tag, String message) {
        DebugLog.info(tag, message);
    }

    private static void logDebug(String tag, String message) {
        DebugLog.debug(tag, message);
    }

    /**
     * Only used as the type of shadowState and seekState; the seek callback tests seekState for
     * null.
     */
    static abstract class StateBase {
    }

    static class DefaultState extends StateBase {

    }
}
