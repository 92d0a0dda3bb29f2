/*
 * Queues offline downloads of DASH media, answers status queries, and deletes downloaded items
 * along with their system download entries, files, database rows and stored DRM licenses. A single
 * process-wide instance holds the application context and a main-thread handler that delivers
 * queued and deleted events. It also owns one worker thread, and every database access made by
 * enqueue, query and remove is posted to it, so those calls return before the work is done. Adding
 * a listener, or saving a spec successfully, binds the download service, and the service's status
 * callbacks are relayed to all registered listeners. Removing the last listener unbinds the
 * service.
 */
package com.ralronia.aegis.offline;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.offline.db.DashDownloadOptions;
import com.ralronia.aegis.offline.db.DownloadDbAdapter;
import com.ralronia.aegis.offline.db.DownloadServiceBinder;
import com.ralronia.aegis.offline.db.DownloadStatusCallback;
import com.ralronia.aegis.offline.db.DownloadSpec;
import com.ralronia.aegis.player.internal.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for all download related tasks. Queued downloads use the system DownloadManager and are downloaded by the system in
 * the background.
 */
public class VdoDownloadManager {

    /**
     * Download states; Query.setFilterByStatus takes these values and passes them unchanged to the
     * database lookup.
     */
    public static final int       STATUS_NOT_FOUND         = 0x01;
    public static final int       STATUS_PENDING           = 0x02;
    public static final int       STATUS_DOWNLOADING       = 0x03;
    public static final int       STATUS_PAUSED            = 0x04;
    public static final int       STATUS_COMPLETED         = 0x05;
    public static final int       STATUS_FAILED            = 0x06;

    /**
     * Pause reasons, numbered separately from the status codes, so PAUSED_EXPLICIT and
     * STATUS_NOT_FOUND share the value 0x01.
     */
    public static final int       PAUSED_EXPLICIT          = 0x01;
    public static final int       PAUSED_QUEUED_FOR_WIFI   = 0x02;
    public static final int       PAUSED_UNKNOWN           = 0x03;
    public static final int       PAUSED_WAITING_FOR_NETWORK = 0x04;
    public static final int       PAUSED_WAITING_TO_RETRY  = 0x05;

    /**
     * Error codes are not ordered by value here, so compare them by constant rather than by
     * numeric range.
     */
    public static final int       ERROR_UNKNOWN            = 0x03e9;
    public static final int       ERROR_INVALID_DOWNLOAD_SPEC = 0x03ed;
    public static final int       ERROR_CANNOT_RESUME      = 0x03ea;
    public static final int       ERROR_FILE_ERROR         = 0x0407;
    public static final int       ERROR_DEVICE_NOT_FOUND   = 0x0408;
    public static final int       ERROR_FILE_ALREADY_EXISTS = 0x0409;
    public static final int       ERROR_FILE_PERMISSION_DENIED = 0x040c;
    public static final int       ERROR_INSUFFICIENT_SPACE = 0x040b;
    public static final int       ERROR_UNHANDLED_HTTP_CODE = 0x03f2;
    public static final int       ERROR_SERVER_DENIED      = 0x03f3;
    public static final int       ERROR_SERVER_ERROR       = 0x03f4;
    public static final int       ERROR_TOO_MANY_REDIRECTS = 0x03f8;
    public static final int       ERROR_HTTP_DATA_ERROR    = 0x03f7;

    public static final int       ERROR_LICENSE            = 0x041a;
    public static final int       ERROR_DATABASE           = 0x0410;

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still produce
     * one instance.
     */
    private static VdoDownloadManager instance;

    private final Object          lock       = new Object();

    /**
     * Holds the application context taken in the constructor, not the caller's context, so the
     * singleton does not keep a caller's activity reachable; service binding and database access
     * both use it.
     */
    private Context               context;
    /**
     * Relays service events to every listener: queued and started both become onChanged, while
     * onQueued and onDeleted are sent separately by notifyQueuedOrDeleted. No thread switch
     * happens here, so listeners run on whichever thread the service invokes these methods from.
     */
    private DownloadStatusCallback callback  = new DownloadStatusCallback() {
        @Override
        public void onQueued(String mediaId, DownloadStatus
                downloadStatus) {
            for (EventListener l : listeners) {
                l.onChanged(mediaId, downloadStatus);
            }
        }

        @Override
        public void onStarted(String mediaId, DownloadStatus downloadStatus) {
            for (EventListener l : listeners) {
                l.onChanged(mediaId, downloadStatus);
            }
        }

        @Override
        public void onCompleted(String mediaId, DownloadStatus downloadStatus) {
            for (EventListener l : listeners) {
                l.onCompleted(mediaId, downloadStatus);
            }
        }

        @Override
        public void onFailed(String mediaId,
                             DownloadStatus downloadStatus) {
            for (EventListener l : listeners) {
                l.onFailed(mediaId, downloadStatus);
            }
        }
    };

    /**
     * Set as soon as bindService is requested, before any connection arrives, so repeated bind
     * calls do nothing while service is still null.
     */
    private volatile boolean   bound    = false;
    private DownloadServiceBinder service;
    /**
     * Stores the binder and registers the relay callback once connected; on disconnect only the
     * reference is cleared and bound is left unchanged, so bindDownloadService will not request a
     * new binding.
     */
    private ServiceConnection    serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder
                binder) {
            DebugLog.d("VdoDownloadManager", "connected");
            service = (DownloadServiceBinder) binder;
            service.registerCallback(callback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.e("VdoDownloadManager", "disconnected");
            VdoDownloadManager.this.service = null;
        }
    };
    /**
     * Posts onQueued and onDeleted to listeners on the main thread.
     */
    private final Handler               mainHandler;

    private final HandlerThread         handlerThread;

    /**
     * Backed by the single HandlerThread, so every posted save, query and remove runs one at a
     * time in the order it was posted.
     */
    private final Handler               workerHandler;

    private final Queue<DownloadSpec>   pendingSpecs;

    private final Queue<Object>         pendingTasks;

    /**
     * Copy-on-write, so listeners can be added or removed while a relay loop iterates; each loop
     * sees the set as it was when the iteration began.
     */
    private final CopyOnWriteArraySet<EventListener>  listeners;

    private VdoDownloadManager(Context context) {
        this.context = context.getApplicationContext();

        listeners = new CopyOnWriteArraySet<>();

        pendingSpecs = new LinkedList<>();

        pendingTasks = new LinkedList<>();

        mainHandler = new Handler(Looper.getMainLooper());

        // The thread must be started before its looper can be taken for workerHandler.
        handlerThread = new HandlerThread("VdoDownloadManager");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Creates and returns an instance. Minimum required API level is 21+
     */
    public static synchronized VdoDownloadManager getInstance(Context context) {
        // The API level is checked on every call, not just the first. Only the first call's
        // context is kept; later contexts are ignored.
        checkSdkVersion();
        if (instance == null) {
            instance = new VdoDownloadManager(context);
        }
        return instance;
    }

    /**
     * Adds a {@link EventListener}
     * @param listener
     */
    public void addEventListener(EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
            // Called on each add, but it returns at once when a binding already exists.
            bindDownloadService(context);
        }
    }

    /**
     * Removes a {@link EventListener} if added
     * @param listener
     */
    public void removeEventListener(EventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
        // Checked even when listener is null, so removing the last listener unbinds the service
        // and stops the relaying.
        if (listeners.isEmpty()) {
            unbindDownloadService(context);
        }
    }

    /**
     * Enqueues the download request for offline playback of items from the given video. It is checked
     * that there is only one audio and one video track selected.
     * @param downloadRequest The download request
     */
    public void enqueue(DownloadRequest downloadRequest) {
        String localStorageFolder = downloadRequest.localStorageFolder;
        File file = new File(localStorageFolder);
        // The directory, storage and track checks all throw before anything is posted, so an
        // invalid request fails synchronously on the caller's thread.
        if (!file.exists() || !file.isDirectory()) {
            throw new IllegalArgumentException("Provided download location is not an existing directory");
        }
        if (!isStorageMounted()) {
            throw new IllegalStateException("External storage must be mounted as read and write");
        }
        validateSelection(downloadRequest);
        final DownloadSpec spec;
        try {
            spec = buildDownloadSpec(downloadRequest);
        } catch (JSONException | ClassCastException e) {
            DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
            throw new IllegalArgumentException("Invalid request");
        }
        final String mediaId, downloadLocation; final MediaInfo mediaInfo;
        // Reads back the values the builder stored under the dss keys. A JSON failure here is only
        // logged before returning, so the caller sees no error and nothing is queued.
        try {
            mediaId = spec.getString("dss.mid");
            downloadLocation = spec.getString("dss.loc");
            String metaJson = spec.getString("dss.meta");
            MediaJsonParser parser = new MediaJsonParser(metaJson);
            String title = parser.getTitle();
            String posterUrl = parser.getThumbnailUrl();
            long duration = parser.getDurationMs();
            mediaInfo = new MediaInfo(
                    3,
                    mediaId,
                    title,
                    posterUrl,
                    duration);
        } catch (JSONException e) {
            DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
            return;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The pending status is created and onQueued is posted only when queueDownload
                    // returns true. On false, or on a caught exception, no listener hears
                    // anything, and the caller has already returned.
                    if (saveSpec(spec)) {
                        bindDownloadService(context);
                        long queuedAt = System.currentTimeMillis();
                        DownloadStatus downloadStatus = DownloadStatus.createForPending(mediaInfo, downloadLocation,
                                queuedAt, 0L);
                        notifyQueuedOrDeleted(true,
                                mediaId,
                                downloadStatus);
                    }
                } catch (JSONException | SQLiteException | IllegalStateException e) {
                    DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
                }
            }
        });
    }

    private boolean saveSpec(DownloadSpec spec) throws JSONException, SQLiteException, IllegalStateException {

        DebugLog.d("VdoDownloadManager", "add");

        // Passes an empty JSON object as the second argument; the boolean result decides whether
        // enqueue binds and notifies.
        return DownloadDbAdapter.getInstance(context).queueDownload(spec, "{}");
    }

    private void deliverQueryResult(final Handler callbackHandler, final QueryResultListener listener, final List<DownloadStatus> result) {
        // Hops to the handler captured in query, so the listener runs on the thread that called
        // query.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryResult(result);
            }
        });
    }

    /**
     * Queries the manager for download info based on the params specified in the {@link Query}
     * @param query
     * @param listener
     */
    public void query(final Query query, final QueryResultListener listener) {
        // new Handler() binds to the calling thread's Looper, so query must be called from a
        // thread that has one, such as the main thread; otherwise this constructor throws.
        final Handler handler = new Handler();

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadDbAdapter dbAdapter = DownloadDbAdapter.getInstance(context);

                List<DownloadStatus> result;

                try {
                    // The filter arrays are passed exactly as set on Query. On a database error an
                    // empty list is delivered instead, so the listener is still called.
                    result = dbAdapter.getDownloadStatuses(query.mediaIds, query.statuses);
                } catch (SQLiteException | IllegalStateException e) {
                    DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
                    result = new ArrayList<>();
                }

                deliverQueryResult(handler, listener, result);
            }
        });
    }

    /**
     * Removes VDO(s) with the given uids. Also removes encryption keys for licensed content.
     * @param downloadIds List of download ids
     */
    public void remove(final String... downloadIds) {
        // Null or empty input is rejected here, before anything is posted to the worker.
        if (downloadIds == null || downloadIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to remove");
            return;
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadDbAdapter dbAdapter = DownloadDbAdapter.getInstance(context);

                // Every id is marked first, and onDeleted is posted for each before any file,
                // download or license cleanup, so listeners learn of a deletion before the slower
                // work runs. Ids found in neither the queue nor the download table get no event
                // and no cleanup.
                HashSet<String> ids = markEntriesDeleted(dbAdapter, downloadIds);

                for (String id : ids) {
                    notifyQueuedOrDeleted(false, id, null);
                }

                for (String id : ids) {
                    removeDownload(dbAdapter, id);
                }
            }
        });
    }

    /**
     * Filter used to query the downloads db
     */
    public static final class Query {

        /**
         * Value represents a list of media ids for lookup
         */
        String[] mediaIds = null;

        /**
         * Value represents a list of download statuses for lookup
         */
        int[] statuses = null;

        /**
         * Filters the download row by mediaId
         * @param mediaIds the list of download ids to fetch
         */
        public Query setFilterByMediaId(String... mediaIds) {
            // Keeps a reference to the caller's array, so changing it before the worker thread
            // runs the lookup changes the filter.
            this.mediaIds = mediaIds;
            return this;
        }

        /**
         * Filters the download row by download status
         * @param status one of the documented download statuses like {@link VdoDownloadManager#STATUS_DOWNLOADING}
         */
        public Query setFilterByStatus(int... status) {
            // Same as the media id filter: the caller's array is stored, not copied.
            statuses = status;
            return this;
        }
    }

    /**
     * The callback that is fired when a query result has been fetched
     */
    public interface QueryResultListener {

        /**
         * Called on the thread that invoked query, once per query call when the worker completes
         * the lookup.
         */
        void onQueryResult(List<DownloadStatus> result);
    }

    /**
     * Event listeners registered with the download manager.
     */
    public interface EventListener {

        /**
         * Called when a download operation is enqueued and received by the download manager
         */
        void onQueued(String mediaId, DownloadStatus downloadStatus);

        /**
         * Receives both the queued and the started events that come from the service callback.
         */
        void onChanged(String mediaId, DownloadStatus downloadStatus);

        void onCompleted(String mediaId, DownloadStatus downloadStatus);

        void onFailed(String mediaId, DownloadStatus downloadStatus);

        /**
         * Gets no status object, because deletions pass null for downloadStatus.
         */
        void onDeleted(String mediaId);
    }

    /**
     * Serves both events; downloadStatus is ignored when queued is false.
     */
    private void notifyQueuedOrDeleted(final boolean queued, final String mediaId, final DownloadStatus downloadStatus) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    if (queued) {
                        l.onQueued(mediaId, downloadStatus);
                    } else {
                        l.onDeleted(mediaId);
                    }
                }
            }
        });
    }

    /**
     * Binds the download service if not already bound
     * @param context
     */
    private void bindDownloadService(Context context) {
        if (!bound) {
            context.bindService(
                    new Intent(context, VdoDlService.class),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Unregisters the relay before unbinding, so the service stops calling into it. If the
     * connection has not yet arrived, only unbindService runs.
     */
    private void unbindDownloadService(Context context) {
        if (bound) {
            if (service != null) {
                service.unregisterCallback(callback);
                service = null;
            }
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    // also remove from queue
    private HashSet<String> markEntriesDeleted(DownloadDbAdapter dbAdapter, String... downloadIds) {

        // An id enters the set if it had a queued spec, if markDeleted reported true, or both; the
        // HashSet keeps each id only once. The two steps use separate try blocks, so a queue error
        // still lets the mark run.
        HashSet<String> markedSet = new HashSet<>();

        if (downloadIds == null || downloadIds.length == 0 || dbAdapter == null) {
            return markedSet;
        }

        for (String mediaId : downloadIds) {
            try {
                // Must be read before removeFromQueue, because the spec row is gone afterwards.
                if (dbAdapter.getStringColumn("vdo_queue", "dlspec", mediaId) != null) {
                    markedSet.add(mediaId);
                }
                dbAdapter.removeFromQueue(mediaId);
            } catch (SQLiteException | IllegalStateException e) {
                DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
            }

            try {
                boolean marked = dbAdapter.markDeleted(mediaId);
                if (marked) {
                    markedSet.add(mediaId);
                }
            } catch (SQLiteException | IllegalStateException e) {
                DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
            }
        }

        return markedSet;
    }

    private void removeDownload(DownloadDbAdapter dbAdapter, String mediaId) {
        // The key id and license URL are read before the database entry is deleted, because the
        // license release at the end still needs them once the row is gone.
        byte[] keyId = null;
        String licenseUrl = null;
        try {
            String keyIdBase64 = dbAdapter.getKeyId(mediaId);
            if (keyIdBase64 != null && !keyIdBase64.isEmpty()) {
                // Flag 0 is Base64.DEFAULT. A malformed string throws IllegalArgumentException,
                // which is caught below and leaves keyId null, so the license step is skipped.
                keyId = Base64.decode(keyIdBase64, 0);
            }
            licenseUrl = dbAdapter.getLicenseUrl(mediaId);
        } catch (JSONException | SQLiteException | IllegalStateException | IllegalArgumentException e) {
            DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
        }

        HashSet<Long> ids = new HashSet<>();
        String dlids = dbAdapter.getDlIdentifiers(mediaId);
        DebugLog.d("VdoDownloadManager", "dlids: " + dlids);
        if (!DebugLog.isEmpty(dlids)) {
            try {
                // If parsing fails, ids stays empty, toLongArray returns an empty array, and no
                // DownloadManager entries are removed.
                ids = parseDmsIds(dlids);
            } catch (JSONException e) {
                DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
            }
            long[] mediaDlIds = toLongArray(ids);
            // delete dms entries
            if (mediaDlIds != null && mediaDlIds.length != 0) {
                DebugLog.d("VdoDownloadManager", "rm " + mediaDlIds.length + " from dms");
                // Removes the system DownloadManager entries for every id gathered from the
                // manifest, poster, audio and video lists.
                DownloadManager dms = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                dms.remove(mediaDlIds);
            }
        }

        // delete downloaded files
        try {
            String fileLocation = dbAdapter.getFilePath(mediaId);
            // Deletes only when the stored path contains the media id. A path such as the bare
            // storage folder is never deleted recursively, while folder/abc for media abc is.
            // buildDownloadSpec appends the id as the last path segment, which matches this check.
            if (!DebugLog.isEmpty(fileLocation) && !DebugLog.isEmpty(mediaId) && fileLocation.contains(mediaId)) {
                DebugLog.d("VdoDownloadManager", "rm " + fileLocation);
                deleteRecursively(new File(fileLocation));
            }
        } catch (Exception e) {
            DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
        }

        // delete db entry
        try {
            dbAdapter.deleteOfflineVdo(mediaId);
            DebugLog.d("VdoDownloadManager", "rm entry");
        } catch (SQLiteException | IllegalStateException e) {
            DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
        }

        // delete key
        if (keyId != null && keyId.length != 0 && !DebugLog.isEmpty(licenseUrl)) {
            try {
                releaseLicense(keyId, licenseUrl);

                DebugLog.d("VdoDownloadManager", "rm lic");
            } catch (UnsupportedDrmException | DrmSession.DrmSessionException e) {
                DebugLog.e("VdoDownloadManager", Log.getStackTraceString(e));
            }
        }
    }

    // release the stored offline license
    private void releaseLicense(byte[] keyId, String licenseUrl) throws UnsupportedDrmException, DrmSession.DrmSessionException {
        // A new helper is created for each release and freed in finally, even when releaseLicense
        // throws.
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseUrl, new
                DefaultHttpDataSourceFactory("VdoDownloadManager"), new DrmSessionEventListener.EventDispatcher());
        try {
            offlineLicenseHelper.releaseLicense(keyId);
        } finally {
            offlineLicenseHelper.release();
        }
    }

    /**
     * Collects system download ids from the dmsIds object. For example,
     * {"dmsIds":{"manf":7,"pos":[8],"aud":[9],"vid":[10,9]}} gives {7,8,9,10}. A missing manf
     * defaults to -1 and is dropped by the non-negative filter, while a missing dmsIds object
     * throws JSONException.
     */
    private HashSet<Long> parseDmsIds(String dlids) throws JSONException {
        HashSet<Long> ids = new HashSet<>();

        if (DebugLog.isEmpty(dlids)) {
            return ids;
        }

        ArrayList<Long> dmsIds = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(dlids);
        jsonObject = jsonObject.getJSONObject("dmsIds");
        dmsIds.add(jsonObject.optLong("manf", -1));
        JSONArray jsonArray;
        jsonArray = jsonObject.optJSONArray("pos");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                dmsIds.add(jsonArray.getLong(i));
            }
        }
        jsonArray = jsonObject.optJSONArray("aud");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                dmsIds.add(jsonArray.getLong(i));
            }
        }
        jsonArray = jsonObject.optJSONArray("vid");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                dmsIds.add(jsonArray.getLong(i));
            }
        }

        for (long id : dmsIds) {
            if (id >= 0) {
                ids.add(id);
            }
        }

        return ids;
    }

    private boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            // Children are removed before the directory itself, because File.delete fails on a
            // non-empty directory.
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    private static void checkSdkVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new RuntimeException("Minimum required API level is 21");
        }
    }

    private static void validateSelection(DownloadRequest downloadRequest) throws IllegalArgumentException {

        // Exactly two indices are required, and together they must cover an audio and a video
        // track; for example, two video indices pass the length check but fail the final one.
        // Index errors from availableTracks propagate to the caller.
        int[] selection = downloadRequest.downloadSelections.selectedTrackIndices;

        if (selection.length != 2) {
            throw new IllegalArgumentException("Only 1 audio + 1 video track allowed");
        }

        boolean hasAudio = false;
        boolean hasVideo = false;
        for (int i : selection) {
            Track t = downloadRequest.downloadSelections.downloadOptions.availableTracks[i];
            // track type 1 is audio, 2 is video
            if (t.type == 1) {
                hasAudio = true;
            }
            if (t.type == 2) {
                hasVideo = true;
            }
        }

        if (!(hasAudio && hasVideo)) {
            throw new IllegalArgumentException("Only 1 audio + 1 video track allowed");
        }
    }

    private static DownloadSpec buildDownloadSpec(DownloadRequest downloadRequest) throws ClassCastException, JSONException {
        // This cast throws ClassCastException for other option types, and enqueue turns that into
        // IllegalArgumentException.
        DashDownloadOptions dashDownloadOptions = (DashDownloadOptions)downloadRequest.downloadSelections.downloadOptions;

        JSONObject jsonObject = new JSONObject();
        JSONArray trackIds = new JSONArray();
        JSONArray audioUrls = new JSONArray();
        JSONArray videoUrls = new JSONArray();
        // trackUrls is indexed in parallel with availableTracks. Ids of both kinds go into one
        // tids array in selection order, while the URLs are split into aud and vid. For example,
        // selection [2,0] with track 2 video and track 0 audio gives tids [id2,id0], aud [url0]
        // and vid [url2].
        for (int index : downloadRequest.downloadSelections.selectedTrackIndices) {
            Track t = dashDownloadOptions.availableTracks[index];
            // track type 1 is audio, 2 is video
            if (t.type == 1) {
                trackIds.put(t.id);
                audioUrls.put(dashDownloadOptions.trackUrls[index]);
            } else if (t.type == 2) {
                trackIds.put(t.id);
                videoUrls.put(dashDownloadOptions.trackUrls[index]);
            }//ignore tracks of other kinds
        }
        jsonObject.put("tids", trackIds)
                .put("aud", audioUrls)
                .put("vid", videoUrls);

        // Using the media id as the folder name is what lets the contains(mediaId) check in
        // removeDownload allow recursive deletion.
        String downloadDirectory = downloadRequest.localStorageFolder + File.separator + dashDownloadOptions.mediaId;

        DownloadSpec.Builder builder = new DownloadSpec.Builder(
                dashDownloadOptions.mediaId,
                downloadDirectory,
                dashDownloadOptions.manifestUrl,
                dashDownloadOptions.licenseUrl,
                dashDownloadOptions.metaJson,
                dashDownloadOptions.posters,
                jsonObject.toString());

        builder.setExtra(0, dashDownloadOptions.sizeBytes);

        return builder.build();
    }

    /**
     * Unboxes each Long by position. A null or empty collection yields a zero-length array, which
     * removeDownload's length check then skips.
     */
    private static long[] toLongArray(Collection<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return new long[0];
        }

        Object[] objects = ids.toArray();
        long[] dlids = new long[objects.length];
        for (int i = 0, length = dlids.length; i < length; i++) {
            dlids[i] = (Long) objects[i];
        }
        return dlids;
    }
}
