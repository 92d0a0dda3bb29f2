/*
 * Runs a polling loop on a background thread that moves download specs from a queue into offline
 * entries, then advances each active entry through size estimation, offline license fetch,
 * DownloadManager enqueueing, progress tracking and final media assembly. Each checkForUpdates
 * pass does one piece of work and reschedules itself, and progress is stored through
 * DownloadDbAdapter so the next pass resumes from what the database already holds. Listeners
 * registered through the binder get queued, started, failed and completed events, posted to the
 * main thread. The binder also answers status queries that read the database.
 */
package com.ralronia.aegis.offline;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.offline.db.DownloadDbAdapter;
import com.ralronia.aegis.offline.db.DownloadServiceBinder;
import com.ralronia.aegis.offline.db.DownloadStatusCallback;
import com.ralronia.aegis.offline.db.DownloadSpec;
import com.ralronia.aegis.offline.db.MediaAssembler;
import com.ralronia.aegis.player.internal.DebugLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service whose onBind hands every client the same binder instance, so all clients share one
 * callback set and one worker thread.
 */
public class VdoDlService extends Service {

    /**
     * Delay in milliseconds between normal polling passes: 25 * 100 = 2500 ms. Only the pass that
     * has just promoted a queued spec uses the shorter 1000 ms delay instead.
     */
    public static final int DEFAULT_UPDATE_CHECK_INTERVAL = 25 * 100;

    private static final String TAG = "VdoDlService";

    /**
     * Taken only around the binder's status query, which serializes concurrent
     * queryStatusWithFilters calls against each other.
     */
    private final Object dbLock = new Object();
    /**
     * Guards adding, removing and clearing callbacks and the delivery loop. Delivery runs on the
     * main thread, while register and unregister can be called from whichever thread holds the
     * binder.
     */
    private final Object callbackLock = new Object();

    /**
     * Worker thread whose looper runs every polling pass, so database access, HTTP requests and
     * DownloadManager calls happen off the main thread and one pass at a time.
     */
    private HandlerThread handlerThread;
    private Handler workerHandler;
    /**
     * Bound to the main looper; notifyCallbacks posts through it so listener methods never run on
     * the worker thread.
     */
    private Handler mainHandler;

    /**
     * Filled lazily by ensureDbAdapter from both the worker thread and binder callers; volatile
     * makes the stored instance visible across those threads.
     */
    private volatile DownloadDbAdapter dbAdapter;

    /**
     * A single Runnable instance, so scheduleCheck and onDestroy can remove its pending posts by
     * identity before posting it again.
     */
    private Runnable updateCheckTask = new Runnable() {
        @Override
        public void run() {
            checkForUpdates();
        }
    };

    private final LocalDlServiceApiImpl binder = new LocalDlServiceApiImpl();

    /**
     * A set, so registering the same callback twice keeps one entry and it is notified once per
     * event; iteration works on a snapshot of the contents.
     */
    private final CopyOnWriteArraySet<DownloadStatusCallback> callbacks = new CopyOnWriteArraySet<>();

    @Override
    public void onCreate() {
        DebugLog.log(TAG, "create");
        super.onCreate();
        // The thread is started before its looper is requested, because HandlerThread.getLooper
        // returns null for a thread that is not alive. The first pass is posted with no delay.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        workerHandler.post(updateCheckTask);
    }

    @Override
    public void onDestroy() {
        DebugLog.log(TAG, "destroy");
        super.onDestroy();
        // cancelling pending tasks
        workerHandler.removeCallbacks(updateCheckTask);
        // Passing null removes every pending message and runnable on the worker handler, not only
        // the polling task; quit then stops the looper so no later pass runs.
        workerHandler.removeCallbacksAndMessages(null);
        handlerThread.quit();
        // Notifications already posted to the main thread still run after this, but they iterate
        // an empty set and reach no listener.
        synchronized (callbackLock) {
            callbacks.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same LocalDlServiceApiImpl instance is returned for every bind intent.
        return binder;
    }

    /**
     * Calls getInstance only while the field is still null; later calls reuse the stored adapter.
     */
    private void ensureDbAdapter() {
        if (dbAdapter == null) {
            dbAdapter = DownloadDbAdapter.getInstance(this);
        }
    }

    /**
     * Removing first leaves at most one pending pass, whatever delay was queued before, so a
     * reschedule replaces rather than adds a run.
     */
    private void scheduleCheck(int delay) {
        workerHandler.removeCallbacks(updateCheckTask);
        workerHandler.postDelayed(updateCheckTask, delay);
    }

    /**
     * Each pass does one thing in priority order: advance the active download if the database
     * reports one, otherwise promote one queued spec, otherwise idle. Every return statement in
     * this method is preceded by a reschedule, so database and parse errors delay polling but do
     * not stop it.
     */
    private void checkForUpdates() {
        DebugLog.log(TAG, "update check");
        ensureDbAdapter();
        String activeDlSpecStr = null;
        try {
            activeDlSpecStr = dbAdapter.getActiveDlSpec();
        } catch (SQLiteException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
            return;
        }
        // A null or empty string means there is no active download. When one exists, startDownload
        // runs one stage for it and the 2500 ms interval paces the following stages; a parse error
        // of its stored JSON is only logged.
        if (activeDlSpecStr != null && !activeDlSpecStr.isEmpty()) {
            try {
                DownloadSpec activeDls = DownloadSpec.fromJson(activeDlSpecStr);
                startDownload(activeDls);
            } catch (JSONException | NumberFormatException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
            }
            scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
            return;
        }

        String dlQueueSpecStr = null;
        try {
            dlQueueSpecStr = dbAdapter.getQueuedDlSpec();
        } catch (SQLiteException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
            return;
        }
        if (dlQueueSpecStr != null && !dlQueueSpecStr.isEmpty()) {
            DownloadSpec queuedSpec;
            // parse media id, location, json metadata
            try {
                queuedSpec = DownloadSpec.fromJson(dlQueueSpecStr);
            } catch (JSONException | NumberFormatException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
                return;
            }
            // move to download management
            String mediaId = queuedSpec.get("dss.mid");
            // remove from queue
            try {
                // The queue row is removed before the offline row is inserted below, and no later
                // failure path in this method restores it.
                dbAdapter.removeFromQueue(mediaId);
            } catch (SQLiteException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
                return;
            }
            // add to download management
            String rootDir = queuedSpec.get("dss.loc");
            String mediaTitle;
            String mediaSubtitle;
            long totalDuration;
            try {
                String jsonMetadata = queuedSpec.get("dss.meta");
                MediaJsonParser jsonParser = new MediaJsonParser(jsonMetadata);
                mediaTitle = jsonParser.getTitle();
                mediaSubtitle = jsonParser.getDescription();
                totalDuration = jsonParser.getDurationMs();
                // The full queued JSON string is stored with the entry, together with the title,
                // description and duration parsed from dss.meta.
                boolean success = dbAdapter.insertOfflineVdo(mediaId, rootDir, mediaTitle,
                        mediaSubtitle, dlQueueSpecStr, totalDuration);
                if (!success) {
                    DebugLog.error(TAG, "failed creating entry");
                    scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
                    return;
                }
                // Queued event with zero size, zero bytes and zero percent and no poster path,
                // since nothing has been estimated or enqueued yet; event code 1 maps to onQueued.
                DownloadStatus dlStatus = DownloadStatus.createForRunning(
                        new MediaInfo(3, mediaId, mediaTitle, mediaSubtitle, totalDuration),
                        rootDir, System.currentTimeMillis(), 0, 0, 0, null);
                notifyCallbacks(1, mediaId, dlStatus);
            } catch (JSONException | SQLiteException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
                return;
            }
            // reschedule check immediately
            DebugLog.log(TAG, "moved, reschedule");
            // Clears whatever already exists at the media's root directory before the first
            // startDownload stage enqueues files into it. The contains check limits the recursive
            // delete to a rootDir whose path includes this media id.
            if (rootDir != null && rootDir.contains(mediaId)) {
                File dir = new File(rootDir);
                deleteRecursively(dir);
                DebugLog.log(TAG, "rm " + rootDir);
            }
            // Shorter delay than the usual 2500 ms so the newly promoted entry gets its first
            // stage sooner.
            scheduleCheck(1000);
            return;
        }

        DebugLog.log(TAG, "nothing to do");
        scheduleCheck(DEFAULT_UPDATE_CHECK_INTERVAL);
    }

    /**
     * Event codes map as 1 to onQueued, 2 to onStarted, 3 to onCompleted and 4 to onFailed; any
     * other value reaches no callback. The call only posts, so the worker thread continues without
     * waiting for listeners.
     */
    private void notifyCallbacks(final int dlEvent, final String mediaId, final DownloadStatus dlStatus) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Holding callbackLock while delivering makes register and unregister from other
                // threads wait until all callbacks have returned. A callback that registers or
                // unregisters from inside its own method re-enters the lock on the same thread,
                // which Java monitors allow.
                synchronized (callbackLock) {
                    for (DownloadStatusCallback callback : callbacks) {
                        switch (dlEvent) {
                            case 1:
                                callback.onQueued(mediaId, dlStatus);
                                break;
                            case 2:
                                callback.onStarted(mediaId, dlStatus);
                                break;
                            case 4:
                                callback.onFailed(mediaId, dlStatus);
                                break;
                            case 3:
                                callback.onCompleted(mediaId, dlStatus);
                        }
                    }
                }
            }
        });
    }

    /**
     * Advances one download by at most one stage per call and returns, leaving the next polling
     * pass to continue. The stage is chosen from what the database already holds: no stored total
     * size leads to estimating and storing it, no license leads to fetching it, and otherwise
     * missing DownloadManager requests are enqueued, progress is stored and reported, and assembly
     * runs once every request has succeeded. Errors go through fail, while a cancelled or deleted
     * entry returns with no event.
     */
    private void startDownload(DownloadSpec downloadSpec) {
        ensureDbAdapter();

        // media details
        // initialize params to query/store
        String mediaTitle;
        String mediaSubtitle;
        long totalDuration;

        int[] tids; // track ids
        long[] dmsIdentifiers; // [audio id count, video id count]
        long totalSize;

        // dm identifiers
        long posterId = -1;

        // aux params
        boolean licenseExists = false;
        boolean posterNotAvailable = false;

        // get input params
        String mediaId = downloadSpec.get("dss.mid");
        String rootDir = downloadSpec.get("dss.loc");
        String cdnManifest = downloadSpec.get("dss.manf");
        String cdnLicense = downloadSpec.get("dss.lic");
        String jsonMetadata = downloadSpec.get("dss.meta");
        // Last path segment of the manifest URL; for example, a URL path ending in /v1/main.mpd
        // gives main.mpd. The raw manifest is saved as main.mpd.ori and assembly writes the
        // processed copy as main.mpd.
        String manifestFileName = Uri.parse(cdnManifest).getLastPathSegment();

        MediaInfo mediaInfo;
        ArrayList<String> dmsUrls;
        try {
            // media metadata
            MediaJsonParser mediaJsonParser = new MediaJsonParser(jsonMetadata);
            mediaTitle = mediaJsonParser.getTitle();
            mediaSubtitle = mediaJsonParser.getDescription();
            totalDuration = mediaJsonParser.getDurationMs();

            // dl status values
            mediaInfo = new MediaInfo(3, mediaId,
                    mediaTitle, mediaSubtitle, totalDuration);

            // get track ids and audio/video urls i.e all except for poster
            tids = getTids(downloadSpec);
            ArrayList<String> audioUrls = getUrls("aud", downloadSpec);
            ArrayList<String> videoUrls = getUrls("vid", downloadSpec);
            dmsUrls = new ArrayList<>(); // remaining dms urls
            dmsUrls.addAll(audioUrls);
            dmsUrls.addAll(videoUrls);
        } catch (JSONException | NullPointerException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            mediaInfo = new MediaInfo(3, mediaId, null, null, -1);
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_INVALID_DOWNLOAD_SPEC, -1, mediaInfo, rootDir);
            return;
        }

        // poster field
        // poster targetUrl
        String posters = downloadSpec.get("dss.pos");
        String posterUrl = null;
        try {
            posterUrl = getPosterUrl(posters);
        } catch (JSONException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
        }
        String posterFileName;
        if (DebugLog.isEmpty(posterUrl)) {
            posterNotAvailable = true;
            posterFileName = null;
        } else {
            posterFileName = Uri.parse(posterUrl).getLastPathSegment();
            // put offline status & count
            try {
                // Runs on every pass that has a poster URL, before the cancellation check,
                // recording the poster file name with both numeric arguments 0.
                dbAdapter.addPoster(posterFileName, 0, 0, mediaId);
            } catch (JSONException | SQLiteException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
                return;
            }
        }

        // poster localUri
        String localPosterPath;
        if (DebugLog.isEmpty(posterFileName)) {
            localPosterPath = null;
        } else {
            // Built by joining rootDir and the poster file name; it only reaches listeners through
            // DownloadStatus, while downloadPoster builds its own destination file.
            localPosterPath = rootDir + File.separator + posterFileName;
        }


        // skip the media if it has been cancelled or deleted
        try {
            // Checked before any network work in this pass, so a cancelled or deleted entry stops
            // advancing. No fail call is made, so listeners get no event for it.
            if (dbAdapter.isQueueEntryCancelledOrDeleted(mediaId) || dbAdapter.isOfflineEntryCancelledOrDeleted(mediaId)) {
                DebugLog.log(TAG, "skipped " + mediaId);
                return;
            }
        } catch (SQLiteException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }

        // check if total approximate size has been estimated; else estimate & store it in db
        try {
            totalSize = dbAdapter.getTotalSize(mediaId);
        } catch (SQLiteException | IllegalStateException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }
        // A stored total of 0 or less means the size has not been estimated. Estimation sends one
        // HEAD request per URL, in the order poster (if any), manifest, audio, video, and the pass
        // ends after storing the total, so the license stage starts on the next pass.
        if (totalSize <= 0) {
            // total size not yet estimated; collect urls and estimate size;
            ArrayList<String> urlList = new ArrayList<>();
            if (!posterNotAvailable) {
                urlList.add(posterUrl);
            }
            urlList.add(cdnManifest);
            urlList.addAll(dmsUrls);
            // estimateSize returns -1 as soon as one URL lacks a positive Content-Length or fails,
            // so a single missing header fails the whole download with ERROR_HTTP_DATA_ERROR
            // instead of producing a partial total.
            long estSize = estimateSize(urlList);
            if (estSize <= 0) {
                DebugLog.error(TAG, "est failed");
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_HTTP_DATA_ERROR, -1, mediaInfo, rootDir);
                return;
            }
            try {
                dbAdapter.setTotalSize(estSize, mediaId);
            } catch (SQLiteException | IllegalStateException e) {
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
                return;
            }
            return;
        }
        DebugLog.log(TAG, "total " + totalSize);


        // check if media license has been fetched; if not fetch & store locally
        try {
            licenseExists = dbAdapter.hasLicense(mediaId);
        } catch (SQLiteException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }
        // Reached only once a positive total size is stored. The key set id is stored Base64
        // encoded with Base64.DEFAULT, which wraps the output in lines, and the pass returns,
        // leaving enqueueing to the next pass.
        if (!licenseExists) {
            // license doesn't exist; fetch it
            final byte[] keySetId;
            try {
                keySetId = fetchLicense(cdnManifest, cdnLicense);
            } catch (UnsupportedDrmException
                    | IOException | InterruptedException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_LICENSE, -1, mediaInfo, rootDir);
                return;
            }
            // store locally
            try {
                dbAdapter.setKeyId(Base64.encodeToString(keySetId, Base64.DEFAULT), mediaId);
                DebugLog.log(TAG, "lic done");
            } catch (SQLiteException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
                return;
            }
            return;
        }

        // check if download enqueue for dms streams has been performed;
        // else (first run) enqueue using DownloadManager & cache corresponding identifiers
        String dlIdentifiers = null;
        try {
            dlIdentifiers = dbAdapter.getDlIdentifiers(mediaId);
            // From this stage on an identifiers record must exist for the entry; an empty one is
            // turned into IllegalStateException so it shares the ERROR_DATABASE path.
            if (DebugLog.isEmpty(dlIdentifiers)) {
                throw new IllegalStateException("empty identifiers");
            }
        } catch (SQLiteException | IllegalStateException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }

        long manifestId = -1;
        try {
            // This first read is lenient: a missing dmsIds, manf, pos, aud or vid gives -1 or an
            // empty array, which marks that group as not yet enqueued. For example,
            // {"aud":[12,13]} with no vid key gives counts [2, 0], so only video requests are
            // enqueued below.
            JSONObject json = new JSONObject(dlIdentifiers);
            JSONObject jsonIds;
            if (json.has("dmsIds")) {
                jsonIds = new JSONObject(json.getString("dmsIds"));
            } else {
                jsonIds = new JSONObject();
            }
            manifestId = jsonIds.optLong("manf", -1);
            long[] posterIds = toLongArray(jsonIds.optJSONArray("pos"));
            posterId = posterIds.length == 0 ? -1 : posterIds[0];
            long[] audioIds = toLongArray(jsonIds.optJSONArray("aud"));
            long[] videoIds = toLongArray(jsonIds.optJSONArray("vid"));
            dmsIdentifiers = new long[]{audioIds.length, videoIds.length};
        } catch (JSONException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }

        // manifest
        if (manifestId < 0) {
            try {
                dbAdapter.setManifest(manifestFileName, mediaId);
                long dmsIdentifierManifest = downloadFile(cdnManifest, manifestFileName + ".ori", rootDir);
                dbAdapter.setDmsManifestId(dmsIdentifierManifest, mediaId);
            } catch (JSONException | SQLiteException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
                return;
            }
        }
        // poster
        if (posterId < 0 && !posterNotAvailable) {
            try {
                long posterDmsId = downloadPoster(posterUrl, rootDir);
                dbAdapter.setDmsPosterIds(new long[]{posterDmsId}, mediaId);
            } catch (JSONException | SQLiteException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
                return;
            }
        }

        // audios & videos
        try {
            // A group is enqueued only when it has no stored ids. Any non-zero count counts as
            // already enqueued, so a group is not enqueued again on later passes once its ids are
            // saved.
            if (dmsIdentifiers[0] == 0) {
                long[] audioIdentifiers = enqueueDownloads(rootDir, "aud", downloadSpec);
                dbAdapter.setDmsAudioIds(audioIdentifiers, mediaId);
            }
            if (dmsIdentifiers[1] == 0) {
                long[] videoIdentifiers = enqueueDownloads(rootDir, "vid", downloadSpec);
                dbAdapter.setDmsVideoIds(videoIdentifiers, mediaId);
            }
        } catch (JSONException | SQLiteException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }

        // cached all required dm identifiers; now fetch them all together into managed lists
        // query db to fetch all dm identifiers
        long manifestIdentifier;
        long posterIdentifier;
        long[] audioIdentifiers;
        long[] videoIdentifiers;
        try {
            // Read again so the ids stored just above are included. Unlike the first read, manf,
            // aud and vid are required here through getLong and getJSONArray, so a missing one now
            // fails with ERROR_DATABASE, while pos stays optional.
            dlIdentifiers = dbAdapter.getDlIdentifiers(mediaId);
            if (DebugLog.isEmpty(dlIdentifiers)) {
                throw new IllegalStateException("empty ids");
            }
            JSONObject json = new JSONObject(dlIdentifiers);
            JSONObject jsonIds = new JSONObject(json.getString("dmsIds"));
            manifestIdentifier = jsonIds.getLong("manf");
            long[] posterIds = toLongArray(jsonIds.optJSONArray("pos"));
            posterIdentifier = posterIds.length == 0 ? -1 : posterIds[0];
            audioIdentifiers = toLongArray(jsonIds.getJSONArray("aud"));
            videoIdentifiers = toLongArray(jsonIds.getJSONArray("vid"));
        } catch (JSONException | SQLiteException | IllegalStateException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }

        // collect all download manager ids
        ArrayList<Long> dmList = new ArrayList<>();
        dmList.add(manifestIdentifier);
        // The poster id is added only when a poster URL exists, matching the set of URLs used in
        // size estimation.
        if (!posterNotAvailable) {
            dmList.add(posterIdentifier);
        }
        for (long id : audioIdentifiers) {
            dmList.add(id);
        }
        for (long id : videoIdentifiers) {
            dmList.add(id);
        }
        long[] dmIdentifiers = toLongArray(dmList);

        // query download manager for the status of the downloads
        Cursor c = queryDownloads(this, dmIdentifiers);

        // get dm statuses
        int manifestStatus = getStatus(manifestIdentifier, c);
        // With no poster, posterIdentifier is -1 and the lookup returns -1, but that value is left
        // out of the status list below.
        int posterStatus = getStatus(posterIdentifier, c);
        int[] audioStatuses = getStatuses(audioIdentifiers, c);
        int[] videoStatuses = getStatuses(videoIdentifiers, c);

        // compute total dl percent and store it in db
        long totalDl = getBytesSoFar(dmIdentifiers, c);
        // Sum of bytes downloaded so far across all requests, divided by the estimated total; for
        // example, 30,000,000 of 120,000,000 bytes gives 25. The total comes from Content-Length
        // headers, so the sum can exceed it, and percent clamps the result to 100.
        int totalDlPercent = percent(totalDl, totalSize);
        DebugLog.log(TAG, "dl " + totalDl + ", " + totalDlPercent);
        try {
            dbAdapter.updateProgress(totalDl, totalDlPercent, mediaId);
        } catch (SQLiteException | IllegalStateException e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
            return;
        }

        // call download listener
        DownloadStatus dlStatus = DownloadStatus.createForRunning(mediaInfo, rootDir,
                System.currentTimeMillis(), totalSize, totalDl, totalDlPercent,
                localPosterPath);
        // Event code 2 maps to onStarted. It is sent on every pass that reaches this point, so
        // listeners get it repeatedly as a progress update.
        notifyCallbacks(2, mediaId, dlStatus);

        // Closed only after every status and byte lookup, since all of them read this cursor.
        c.close();

        // check whether any download failed or all have completed
        ArrayList<Integer> statusList = new ArrayList<>();
        statusList.add(manifestStatus);
        if (!posterNotAvailable) {
            statusList.add(posterStatus);
        }
        for (int status : audioStatuses) {
            statusList.add(status);
        }
        for (int status : videoStatuses) {
            statusList.add(status);
        }
        int[] dmStatuses = toIntArray(statusList);

        // A status of -1, meaning the id was not found in the cursor, is neither failed nor
        // successful, so that download leaves the media in the continuing branch rather than
        // failing it.
        if (hasFailed(dmStatuses)) {
            DebugLog.error(TAG, "dms error");
            fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_UNKNOWN, -1, mediaInfo, rootDir);
            return;
        }

        // Assembly reads the raw .ori manifest and writes the processed manifest under the plain
        // name, using the track ids from dlopts. Only after it succeeds is the entry marked
        // completed, and onCompleted is delivered with 100 percent and totalSize as the downloaded
        // byte count.
        if (allComplete(dmStatuses)) {
            DebugLog.log(TAG, "dms done");
            // assemble media
            try {
                assembleMedia(manifestFileName + ".ori", manifestFileName, tids, rootDir);
            } catch (IOException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_UNKNOWN, -1, mediaInfo, rootDir);
                return;
            }
            DebugLog.log(TAG, "done");
            // mark download complete
            try {
                dbAdapter.markCompleted(mediaId);
            } catch (SQLiteException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                fail(dbAdapter, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, mediaInfo, rootDir);
                return;
            }
            // call download listener
            dlStatus = DownloadStatus.createForCompleted(mediaInfo, rootDir,
                    System.currentTimeMillis(), totalSize, totalSize, 100,
                    localPosterPath);
            notifyCallbacks(3, mediaId, dlStatus);
        } else {
            DebugLog.log(TAG, "continuing");
        }
    }


    /**
     * Each URL in the tag's dlopts array is saved under rootDir using its last path segment as the
     * file name. The returned ids keep the order of the array. A missing dlopts or tag key throws
     * JSONException.
     */
    private long[] enqueueDownloads(String rootDir, String tag, DownloadSpec downloadSpec) throws JSONException {
        String dlopts = downloadSpec.get("dss.dlopts");
        if (DebugLog.isEmpty(dlopts)) {
            throw new JSONException("empty options");
        }
        JSONObject rootJson = new JSONObject(dlopts);
        JSONArray jsonArray = rootJson.getJSONArray(tag);
        long[] downloadIds = new long[jsonArray.length()];
        for (int ix = 0; ix < jsonArray.length(); ix++) {
            String dmsUrl = jsonArray.getString(ix);
            String fileName = Uri.parse(dmsUrl).getLastPathSegment();
            File dmsFile = new File(rootDir, fileName);
            downloadIds[ix] = enqueueDownload(this, dmsFile.toString(), dmsUrl);
        }
        return downloadIds;
    }

    /**
     * Reads the tids array from dlopts as integers; a missing key or a non-integer entry throws
     * JSONException, which startDownload reports as an invalid download spec.
     */
    private int[] getTids(DownloadSpec downloadSpec) throws JSONException {
        String dlopts = downloadSpec.get("dss.dlopts");
        if (DebugLog.isEmpty(dlopts)) {
            throw new JSONException("empty options");
        }
        JSONObject rootJson = new JSONObject(dlopts);
        JSONArray jsonArray = rootJson.getJSONArray("tids");
        int[] tids = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            tids[i] = jsonArray.getInt(i);
        }
        return tids;
    }

    /**
     * Same dlopts parsing as enqueueDownloads but returns the URL strings without enqueueing, for
     * size estimation.
     */
    private ArrayList<String> getUrls(String tag, DownloadSpec downloadSpec) throws JSONException {
        String dlopts = downloadSpec.get("dss.dlopts");
        if (DebugLog.isEmpty(dlopts)) {
            throw new JSONException("empty options");
        }
        JSONObject rootJson = new JSONObject(dlopts);
        JSONArray jsonArray = rootJson.getJSONArray(tag);
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            urls.add(jsonArray.getString(i));
        }
        return urls;
    }

    /**
     * Used for the manifest, which startDownload saves under the .ori name.
     */
    private long downloadFile(String remoteUrl, String filename, String rootDir) {
        File manifestFile = new File(rootDir, filename);
        return enqueueDownload(this, manifestFile.toString(), remoteUrl);
    }

    /**
     * Both paths are rootDir joined with the file names. The .ori input must already be fully
     * downloaded, which startDownload ensures by calling this only when every status is
     * successful.
     */
    private void assembleMedia(String originalManifest, String outputManifest, int[] tids, String rootDir) throws IOException {
        String originalManifestPath = rootDir + File.separator + originalManifest;
        String outputManifestPath = rootDir + File.separator + outputManifest;
        new MediaAssembler(originalManifestPath, outputManifestPath, tids).assemble();
    }

    /**
     * Picks the key with the largest integer after its first underscore and returns that key's
     * value as the URL. For example, keys p_320 and p_640 give the value of p_640. Keys whose
     * second part is not an integer are logged and skipped, and on a tie the first key seen is
     * kept because the comparison is strict. Returns null when no key qualifies.
     */
    private String getPosterUrl(String postersJson) throws JSONException {
        if (DebugLog.isEmpty(postersJson)) {
            return null;
        }
        int maxWidth = -1;
        String widestKey = null;
        JSONObject rootJson = new JSONObject(postersJson);
        Iterator<String> keys = rootJson.keys();
        while (keys.hasNext()) {
            String key;
            try {
                key = keys.next();
                String[] tuple = key.split("_");
                int w = Integer.parseInt(tuple[1]);
                if (w > maxWidth) {
                    maxWidth = w;
                    widestKey = key;
                }
            } catch (NumberFormatException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
            }
        }
        if (widestKey != null) {
            return rootJson.getString(widestKey);
        } else {
            return null;
        }
    }

    /**
     * The poster is saved in rootDir under the last path segment of its URL, the same name
     * startDownload uses for localPosterPath.
     */
    private long downloadPoster(String posterUrl, String rootDir) {
        String fileName = Uri.parse(posterUrl).getLastPathSegment();
        File posterFile = new File(rootDir, fileName);
        return enqueueDownload(this, posterFile.toString(), posterUrl);
    }

    /**
     * Loads the DASH manifest, reads the DRM init data from its first period, and downloads an
     * offline license through a helper from OfflineLicenseHelper.newWidevineInstance. The returned
     * key set id is what startDownload stores. The remaining-duration lookup is only logged, as
     * license and playback durations in seconds.
     */
    private byte[] fetchLicense(String manifestUrl, String licenseUrl) throws IOException,
            InterruptedException, UnsupportedDrmException, DrmSession.DrmSessionException {
        DebugLog.log(TAG, "get lic");

        // TAG is passed as the user agent, so the manifest, init data and license requests all
        // send it.
        HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(TAG);

        DashManifest manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(),
                Uri.parse(manifestUrl));

        // get drm init data
        Format drmInitData = DashUtil.loadFormatWithDrmInitData(dataSourceFactory.createDataSource(),
                manifest.getPeriod(0));

        OfflineLicenseHelper offlineLicenseHelper;
        offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseUrl, dataSourceFactory,
                new DrmSessionEventListener.EventDispatcher());
        byte[] keySetId = offlineLicenseHelper.downloadLicense(drmInitData);
        DebugLog.log(TAG, "keySetId "
                + (keySetId == null ? "null" : keySetId.length + " bytes"));

        Pair<Long, Long> remainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);
        DebugLog.log(TAG, "license remaining duration " + remainingSec.first + ", playback " + remainingSec.second);

        return keySetId;
    }

    /**
     * Destination is a file Uri built from the given path, and the system notification is hidden,
     * which DownloadManager accepts only when the app holds DOWNLOAD_WITHOUT_NOTIFICATION. The
     * returned id is what the database stores for later status queries.
     */
    private long enqueueDownload(Context context, String fileName, String sourceUrl) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sourceUrl));
        request.setDestinationUri(Uri.fromFile(new File(fileName)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        long id = downloadManager.enqueue(request);
        DebugLog.log(TAG, "enqueue id: " + id);

        return id;
    }

    /**
     * Any exception from markErrored is logged and swallowed, so listeners still get event code 4,
     * onFailed. The DownloadStatus carries the reason code, size -1, zero progress and no poster
     * path.
     */
    private void fail(DownloadDbAdapter dbAdapter, String mediaId, int reason,
                      int status, MediaInfo mediaInfo, String rootDir) {
        try {
            dbAdapter.markErrored(reason, status, mediaId);
        } catch (Exception e) {
            DebugLog.error(TAG, Log.getStackTraceString(e));
        }
        DownloadStatus dlStatus = DownloadStatus.createForFailed(mediaInfo, rootDir,
                reason, System.currentTimeMillis(), -1, 0, 0, null);
        notifyCallbacks(4, mediaId, dlStatus);
    }

    /**
     * Binder handed to bound clients; its callback changes share callbackLock with delivery, and
     * its status query reads the database under dbLock.
     */
    public class LocalDlServiceApiImpl extends Binder implements DownloadServiceBinder {

        @Override
        public void registerCallback(DownloadStatusCallback callback) {
            // A null callback is ignored rather than added to the set.
            if (callback != null) {
                synchronized (callbackLock) {
                    callbacks.add(callback);
                }
            }
        }

        @Override
        public void unregisterCallback(DownloadStatusCallback callback) {
            if (callback != null) {
                synchronized (callbackLock) {
                    callbacks.remove(callback);
                }
            }
        }

        public void addRequest(DownloadSpec downloadSpec) {
        }

        /**
         * Database errors are logged and produce an empty list, so callers get an empty result
         * rather than an exception.
         */
        public List<DownloadStatus> queryStatusWithFilters(String[] mediaIds, int[] statuses) {
            List<DownloadStatus> dlStatusList;
            synchronized (dbLock) {
                ensureDbAdapter();
                try {
                    dlStatusList = dbAdapter.getDownloadStatuses(mediaIds, statuses);
                } catch (SQLiteException e) {
                    DebugLog.error(TAG, Log.getStackTraceString(e));
                    dlStatusList = new ArrayList<>();
                }
            }
            return dlStatusList;
        }
    }

    /**
     * A null array gives an empty result, which is how optJSONArray misses in startDownload become
     * zero counts.
     */
    private static long[] toLongArray(JSONArray array) throws JSONException {
        if (array == null) {
            return new long[0];
        }
        long[] pieces = new long[array.length()];
        for (int i = 0; i < array.length(); i++) {
            pieces[i] = array.getLong(i);
        }
        return pieces;
    }

    private Cursor queryDownloads(Context context, long[] ids) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(ids);
        DownloadManager manager = (DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.query(query);
    }

    /**
     * Adds the Content-Length of each URL in list order and returns -1 as soon as one is missing,
     * non-positive or fails, so callers treat any value of 0 or less as a failed estimate.
     */
    private long estimateSize(ArrayList<String> urls) {
        long total = 0;
        for (String url : urls) {
            try {
                long contentLength = getContentLength(url);
                if (contentLength <= 0) {
                    return -1;
                }
                total += contentLength;
            } catch (IOException | NumberFormatException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                return -1;
            }
        }
        return total;
    }

    /**
     * Sends a HEAD request; getInputStream forces the connection and throws IOException for an
     * HTTP error status. A missing Content-Length header passes null to parseLong, which throws
     * NumberFormatException. The connection is disconnected on every path.
     */
    private long getContentLength(String url) throws IOException, NumberFormatException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setRequestMethod("HEAD");
            connection.getInputStream();
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Children are deleted before their directory, because File.delete removes only empty
     * directories; the results of delete are not checked.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Ids not found in the cursor give -1 and are skipped, so they add nothing to the total.
     */
    private long getBytesSoFar(long[] downloadIds, Cursor c) {
        long bytesSoFar = 0;
        for (long id : downloadIds) {
            long bytes = getBytesSoFar(id, c);
            if (bytes >= 0) {
                bytesSoFar += bytes;
            }
        }
        return bytesSoFar;
    }

    /**
     * Rewinds the shared cursor with moveToFirst on every call, then scans until the id matches;
     * -1 when the cursor is null or empty, the id is missing, or a column is absent.
     */
    private long getBytesSoFar(long id, Cursor c) {
        if (c == null || !c.moveToFirst()) {
            DebugLog.error(TAG, "null or empty");
            return -1;
        }
        do {
            try {
                long entryId = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                if (entryId == id) {
                    return c.getLong(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                }
            } catch (IllegalArgumentException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                return -1;
            }
        } while (c.moveToNext());
        return -1;
    }

    /**
     * One getStatus scan per id, with results in the same order as the ids.
     */
    private static int[] getStatuses(long[] ids, Cursor c) {
        int[] status = new int[ids.length];
        for (int ix = 0; ix < ids.length; ix++) {
            long id = ids[ix];
            status[ix] = getStatus(id, c);
        }
        return status;
    }

    /**
     * @param id - id of the download
     * @param c  - cursor to query downloads
     * @return download status; -1 if not found or in case of query errors
     */
    private static int getStatus(long id, Cursor c) {
        // When the id is found, the value is one of DownloadManager's STATUS_ constants; pending,
        // running and paused states fall through hasFailed and allComplete alike.
        if (c == null || c.getCount() == 0) {
            DebugLog.error(TAG, "null or empty");
            return -1;
        }
        if (!c.moveToFirst()) {
            DebugLog.error(TAG, "empty");
            return -1;
        }
        do {
            try {
                long entryId = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                if (entryId == id) {
                    return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                }
            } catch (IllegalArgumentException e) {
                DebugLog.error(TAG, Log.getStackTraceString(e));
                return -1;
            }
        } while (c.moveToNext());
        return -1;
    }

    /**
     * True when at least one download reports STATUS_FAILED; -1 values from missing ids do not
     * count as failures.
     */
    private static boolean hasFailed(int[] dmsStatuses) {
        for (int dmsStatus : dmsStatuses) {
            if (dmsStatus == DownloadManager.STATUS_FAILED) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty array counts as complete; startDownload always adds the manifest status, so the
     * list it passes is never empty.
     */
    private static boolean allComplete(int[] dmsStatuses) {
        for (int dmsStatus : dmsStatuses) {
            if (dmsStatus != DownloadManager.STATUS_SUCCESSFUL) {
                return false;
            }
        }
        return true;
    }

    /**
     * Divides in double arithmetic, so large byte counts do not overflow before the division. A
     * max below 1 gives 0, and the result is clamped to 0..100; for example, 150 of 100 gives 150,
     * clamped to 100.
     */
    private static int percent(long current, long max) {
        int res;
        if (max < 1) {
            res = 0;
        } else {
            res = (int) (100.0d * current / max);
        }
        res = res < 0 ? 0 : (res > 100 ? 100 : res);
        return res;
    }

    /**
     * Unboxes each element; the lists built in startDownload hold only autoboxed primitive values.
     */
    private static long[] toLongArray(ArrayList<Long> arrayList) {
        long[] array = new long[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            array[i] = arrayList.get(i);
        }
        return array;
    }

    /**
     * Same unboxing as the long variant, used for the status list before hasFailed and
     * allComplete.
     */
    private static int[] toIntArray(ArrayList<Integer> arrayList) {
        int[] array = new int[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            array[i] = arrayList.get(i);
        }
        return array;
    }
}
