/*
 * Stores offline-download bookkeeping in SQLite through one process-wide instance, in two tables
 * keyed by mediaId: vdo_queue holds downloads waiting to start and offline_vdos holds downloads
 * under way or finished. queueDownload and insertOfflineVdo first delete any earlier row for the
 * same mediaId, so queueing an id again replaces its row instead of adding a second one. After
 * that, setters fill an offline_vdos row piece by piece: key id, manifest name, posters JSON,
 * download-manager ids, size, progress and status. They return true only when exactly one row was
 * updated, except that addPoster also returns true when its key is already present.
 * getDownloadStatuses merges live offline rows with parsed queue entries into DownloadStatus
 * objects. Every public instance method is synchronized on the shared instance, so calls from
 * different threads run one at a time and helper calls nest under the same lock.
 */
package com.ralronia.aegis.offline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.offline.db.sqlite.DbHelper;
import com.ralronia.aegis.player.internal.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** helper class to persist download related data in an sqlite database */
public final class DownloadDbAdapter {
    /**
     * Log tag passed to DebugLog for every warning and info message written here.
     */
    private static final String TAG = "DbAdapter";
    /**
     * Owns the database; each method asks it for a readable or writable handle on every call and
     * does not cache a SQLiteDatabase.
     */
    private final DbHelper dbHelper;

    // singleton
    private static DownloadDbAdapter instance;
    // ensure thread safe
    private DownloadDbAdapter(Context context) {
        dbHelper = new DbHelper(context);
    }
    /**
     * Builds the adapter on the first call from the application context, so the long-lived
     * instance keeps no reference to a shorter-lived Activity or Service context. Later calls
     * ignore their context argument and return the same object.
     */
    public static synchronized DownloadDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    // return whether a row with given mediaId and non-zero cancelled/deleted flags exists in the vdo_queue table
    public synchronized boolean isQueueEntryCancelledOrDeleted(String mediaId) throws SQLiteException {
        // Returns false when no queue row exists for mediaId, so a missing row and an active row
        // look the same to the caller.
        return isCancelledOrDeleted(mediaId, "vdo_queue");
    }

    // return whether a row with given mediaId and non-zero cancelled/deleted flags exists in the offline_vdos table
    public synchronized boolean isOfflineEntryCancelledOrDeleted(String mediaId) throws SQLiteException {
        return isCancelledOrDeleted(mediaId, "offline_vdos");
    }

    // insert row into vdo_queue table
    public synchronized boolean queueDownload(DownloadSpec dlSpec, String extras)
            throws SQLiteException, JSONException {
        // The mediaId key is read from the spec under "dss.mid". The whole spec is also stored as
        // JSON text so that getQueuedDlSpec and getPendingStatuses can rebuild it later.
        String mediaId = dlSpec.get("dss.mid");
        // delete any existing row for this mediaId
        removeFromQueue(mediaId);
        // add new
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String dlSpecStr = dlSpec.toJsonString();
        // Stored as decimal text of epoch milliseconds; getPendingStatuses reads it back with
        // parseLongOrZero.
        String timeAdded = String.valueOf(System.currentTimeMillis());
        // create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("cancelled", 0);
        values.put("deleted", 0);
        values.put("dlspec", dlSpecStr);
        values.put("timeAdded", timeAdded);
        values.put("extras", extras);
        // insert reports failure by returning -1 instead of throwing, and that becomes a false
        // result. The delete above has already run, so after a failed insert no queue row exists
        // for mediaId.
        long rowId = db.insert(
                "vdo_queue",
                null,
                values);
        if (rowId == -1) {
            DebugLog.warn(TAG, "not created");
            return false;
        } else {
            DebugLog.info(TAG, rowId + "");
            return true;
        }
    }

    // delete the queue row with the given mediaId
    public synchronized void removeFromQueue(String mediaId) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String clause = "mediaId = ?";
        String[] args = { mediaId };
        // Deletes every row with that mediaId, possibly none; the count of deleted rows is not
        // returned.
        db.delete("vdo_queue", clause, args);
    }

    // mark deleted flag as true for the vdo with given mediaId
    public synchronized boolean markDeleted(String mediaId) throws SQLiteException {
        // Only sets the flag and keeps the row. getDownloadStatuses, getActiveDlSpec and
        // isOfflineEntryCancelledOrDeleted then skip or report it. Returns true only if exactly
        // one row matched.
        return updateIntColumn(1, "offline_vdos", "deleted", mediaId);
    }

    // delete actual row
    public synchronized void deleteOfflineVdo(String mediaId) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String clause = "mediaId = ?";
        String[] args = { mediaId };
        db.delete("offline_vdos", clause, args);
    }

    // insert row into offline table
    public synchronized boolean insertOfflineVdo(String mediaId, String path,
                                    String title, String description, String dlSpec, long durationMs) throws SQLiteException {
        // delete any existing row for this mediaId
        deleteOfflineVdo(mediaId);
        // add new
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Epoch milliseconds stored as text; getDownloadStatuses parses it back with
        // parseLongOrZero.
        String lastModTime = String.valueOf(System.currentTimeMillis());
        // create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("filePath", path);
        values.put("mtype", "dash");
        // Posters and dlIdentifiers start as empty JSON objects because addPoster gives up on an
        // empty posters value and the setDms methods parse dlIdentifiers as JSON.
        values.put("posters", "{}");

        values.put("title", title);
        values.put("description", description);
        values.put("durationMs", durationMs);

        values.put("cancelled", 0);
        values.put("deleted", 0);
        values.put("downloadStatus", 0);
        values.put("dlspec", dlSpec);
        values.put("dlIdentifiers", "{}");  // to be updated later via the dms id setters

        // A new row starts as downloading with reason -1, totalSize -1 until setTotalSize runs,
        // and zero progress. keyId and manifest are not written here; setKeyId and setManifest
        // fill them later.
        values.put("status", VdoDownloadManager.STATUS_DOWNLOADING);
        values.put("reason", -1);
        values.put("error", "{}");
        values.put("totalSize", -1L);
        values.put("bytesDownloaded", 0L);
        values.put("downloadPercent", 0);
        values.put("lastModTime", lastModTime);


        long rowId = db.insert(
                "offline_vdos",
                null,
                values);
        if (rowId == -1) {
            DebugLog.warn(TAG, "not created");
            return false;
        } else {
            DebugLog.info(TAG, rowId + "");
            return true;
        }
    }

    // returns the list of of download statuses, belonging to mediaIds list and with given status
    // mediaIds array and statuses array may be null, in which case they are not considered
    public synchronized List<DownloadStatus> getDownloadStatuses(String[] mediaIds, int[] statuses) throws SQLiteException {
        // Only the mediaId filter goes into SQL; the status filter runs per row in Java. Queued
        // entries from vdo_queue are added after the offline rows, so the list holds offline items
        // first and pending ones after them.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] columns = new String[] {
                "mediaId",
                "title",
                "description",
                "durationMs",
                "filePath",
                "posters",
                "status",
                "reason",
                "totalSize",
                "bytesDownloaded",
                "downloadPercent",
                "lastModTime"
        };
        String clause;
        String[] args;
        // determine selection clause
        clause = "cancelled = ? AND deleted = ?";
        // Placeholders bind by position, so these two flag values must stay first and any mediaId
        // values follow them through concatArrays.
        args = new String[] { String.valueOf(0), String.valueOf(0) };
        // Builds one placeholder per id. For mediaIds {"a","b"} the clause becomes cancelled = ?
        // AND deleted = ? AND mediaId IN (?,?) with args {"0","0","a","b"}. An empty array is
        // handled like null and matches every id.
        if (mediaIds != null && mediaIds.length != 0) {
            StringBuilder b = new StringBuilder();
            b.append("(");
            b.append("?");
            for (int i = 1; i < mediaIds.length; i++) {
                b.append(",").append("?");
            }
            b.append(")");
            clause += " AND mediaId IN " + b.toString();
            args = concatArrays(args, mediaIds);
        }

        // do query
        Cursor cursor = db.query(
                "offline_vdos",               // table
                columns,                      // columns
                clause,                       // selection
                args,                         // selection args
                null,                         // group by
                null,                         // having
                null);                        // order by

        List<DownloadStatus> result = new ArrayList<>();
        // retrieve all the rows matching the filtering predicate
        if (!cursor.moveToFirst()) {
            // no rows found
            DebugLog.warn(TAG, "no rows found");
            cursor.close();
            return result;
        }

        // read all obtained rows
        int[] applicableStatuses = statuses != null ? statuses : new int[0];
        do {
            // filter based on status
            int status =
                    cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            // A null or empty statuses array accepts every status; otherwise, for example,
            // {STATUS_COMPLETED} keeps only completed rows.
            boolean statusOk = applicableStatuses.length == 0 || containsInt(applicableStatuses, status);
            if (statusOk) {
                String mediaId =
                        cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                String title =
                        cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String description =
                        cursor.getString(cursor.getColumnIndexOrThrow("description"));
                long durationMs =
                        cursor.getLong(cursor.getColumnIndexOrThrow("durationMs"));

                String filePath =
                        cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));

                long totalSize =
                        cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
                long bytesDownloaded =
                        cursor.getLong(cursor.getColumnIndexOrThrow("bytesDownloaded"));
                int percentDownloaded =
                        cursor.getInt(cursor.getColumnIndexOrThrow("downloadPercent"));
                // lastModTime is held as text, so it is parsed here; missing or non-numeric text
                // becomes 0.
                long lastModTime =
                        parseLongOrZero(
                            cursor.getString(cursor.getColumnIndexOrThrow("lastModTime")));

                String postersStr =
                        cursor.getString(cursor.getColumnIndexOrThrow("posters"));
                // The row's filePath joined with the first key of its posters JSON, or null when
                // no poster is recorded.
                String posterPath = firstPosterPath(filePath, postersStr);

                MediaInfo mediaInfo = new MediaInfo(3, mediaId, title, description, durationMs);
                DownloadStatus downloadStatus = new DownloadStatus(mediaInfo, filePath,
                        status, reason, lastModTime, totalSize, bytesDownloaded, percentDownloaded, posterPath);
                result.add(downloadStatus);
            }
        } while (cursor.moveToNext());
        cursor.close();

        // also, add pending ones if appropriate status
        if (applicableStatuses.length == 0 ||
                containsInt(applicableStatuses, VdoDownloadManager.STATUS_PENDING)) {
            // Pending entries are added only when no status filter was given or STATUS_PENDING is
            // among the requested statuses. The same database handle and mediaId filter are
            // reused.
            result.addAll(getPendingStatuses(mediaIds, db));
        }

        return result;
    }

    // statuses of queued downloads, read using the given database
    private synchronized List<DownloadStatus> getPendingStatuses(String[] mediaIds, SQLiteDatabase db) throws SQLiteException {
        // do query
        Cursor cursor = db.query(
                "vdo_queue",
                new String[] {
                        "mediaId",
                        "timeAdded",
                        "dlspec"
                },
                "cancelled = ? AND deleted = ?",
                new String[] { String.valueOf(0), String.valueOf(0) },
                null,
                null,
                null);

        // Only rows with both flags zero are read; the mediaId filter is applied in Java below,
        // not in the query.
        List<DownloadStatus> result = new ArrayList<>();
        // retrieve all the rows matching the filtering predicate
        if (!cursor.moveToFirst()) {
            // no rows found
            DebugLog.warn(TAG, "no pending");
            cursor.close();
            return result;
        }

        // read all obtained rows
        String[] applicableMediaIds = mediaIds != null ? mediaIds : new String[0];
        // Each row is parsed on its own: a JSONException from the spec or its metadata is logged
        // and only that row is dropped.
        do {
            try {
                String mediaId =
                        cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                // filter based on mediaIds
                boolean mediaIdOk = applicableMediaIds.length == 0 || containsString(applicableMediaIds, mediaId);
                if (!mediaIdOk) {
                    // In a do-while, continue jumps to the moveToNext condition, so a non-matching
                    // row is skipped and the loop still advances.
                    continue;
                }

                String dlSpecStr =
                        cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));
                String timeAdded =
                        cursor.getString(cursor.getColumnIndexOrThrow("timeAdded"));

                // vdo_queue has no title, description or duration columns. They come from the JSON
                // metadata under "dss.meta" in the stored spec, and "dss.loc" gives the location
                // handed to the pending status.
                DownloadSpec dlSpec = DownloadSpec.fromJson(dlSpecStr);
                String loc = dlSpec.get("dss.loc");
                String metaStr = dlSpec.get("dss.meta");
                // parse
                MediaJsonParser metaInfo = new MediaJsonParser(metaStr);
                String title = metaInfo.getTitle();
                String description = metaInfo.getDescription();
                long durationMs = metaInfo.getDurationMs();
                // media info
                MediaInfo mediaInfo = new MediaInfo(3, mediaId, title, description, durationMs);
                // parse added time
                long timeAddedLong = parseLongOrZero(timeAdded);
                // create new pending status record
                DownloadStatus downloadStatus = DownloadStatus.createForPending(mediaInfo, loc, timeAddedLong, 0L);
                result.add(downloadStatus);
            } catch (JSONException e) {
                DebugLog.warn(TAG, Log.getStackTraceString(e));
            }
        } while (cursor.moveToNext());
        cursor.close();

        return result;
    }

    // returns whether the vdo with the given mediaId has an associated key id
    public synchronized boolean hasLicense(String mediaId) throws SQLiteException {
        // A license counts as present when keyId is non-null and non-empty; a missing row reads as
        // null and gives false.
        String keyId = getStringColumn("offline_vdos", "keyId", mediaId);
        return keyId != null && !keyId.isEmpty();
    }

    // returns the keyId for the given mediaId, or null if it is empty or does not exist (offline download for mediaId not yet started)
    public synchronized String getKeyId(String mediaId) throws SQLiteException {
        String keyId = getStringColumn("offline_vdos", "keyId", mediaId);
        return !DebugLog.isEmpty(keyId) ? keyId : null;
    }

    // set keyId for the mediaId offline video
    // return whether the one row was affected by the update
    public synchronized boolean setKeyId(String keyId, String mediaId) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        ContentValues values = new ContentValues();
        values.put("keyId", keyId);

        int numRows = db.update(
                "offline_vdos",
                values,
                clause,
                args);
        // False when no row has this mediaId, for example before insertOfflineVdo has run for it.
        return numRows == 1;
    }

    // append to offline_vdos.posters json object of corresponding mediaId
    public synchronized boolean addPoster(String key, int w, int h, String mediaId) throws SQLiteException, JSONException {
        String posterJsonStr = getStringColumn("offline_vdos", "posters", mediaId);
        if (DebugLog.isEmpty(posterJsonStr)) return false;  // perhaps row doesn't exist

        JSONObject posterJson = new JSONObject(posterJsonStr);
        // Adding a key that already exists changes nothing and reports success; the stored width
        // and height stay as they were.
        if (posterJson.has(key)) {
            // already exists
            return true;
        }
        JSONObject wh = new JSONObject();
        wh.put("w", w);
        wh.put("h", h);
        // Example: posters {} and addPoster("p1.jpg", 320, 180, id) store
        // {"p1.jpg":{"w":320,"h":180}}. firstPosterPath later uses that key as a file name under
        // filePath.
        posterJson.put(key, wh);
        return updateStringColumn(
                posterJson.toString(), "offline_vdos", "posters", mediaId);
    }

    // return the root file location of offline download
    public synchronized String getFilePath(String mediaId) throws SQLiteException {
        String path = getStringColumn("offline_vdos", "filePath", mediaId);
        // An empty stored path is returned as null, the same as a missing row.
        return DebugLog.isEmpty(path) ? null : path;
    }

    // returns the license url from the dlSpec of the record with the given mediaId
    public synchronized String getLicenseUrl(String mediaId) throws SQLiteException, JSONException {
        String dlSpecStr = getStringColumn("offline_vdos", "dlspec", mediaId);
        if (DebugLog.isEmpty(dlSpecStr)) return null;
        // Null when the row or its spec is missing; a stored spec that fails to parse throws
        // JSONException to the caller.
        DownloadSpec dlSpec = DownloadSpec.fromJson(dlSpecStr);
        return dlSpec.get("dss.lic");
    }

    // return the path to the manifest
    public synchronized String getManifestPath(String mediaId) throws SQLiteException {
        String columns[] = new String[] {
                "mediaId",
                "filePath",
                "manifest"
        };
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // query the row
        Cursor cursor = db.query(
                "offline_vdos",               // table
                columns,                      // columns
                clause,                       // selection
                args,                         // selection args
                null,                         // group by
                null,                         // having
                null);                        // order by

        if (!cursor.moveToFirst()) {
            DebugLog.warn(TAG, "no rows");
            cursor.close();
            return null;
        }

        // get filePath and manifestName from the single row retrieved
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
        String manifestName = cursor.getString(cursor.getColumnIndexOrThrow("manifest"));

        cursor.close();

        String path = null;
        if (!DebugLog.isEmpty(filePath) && !DebugLog.isEmpty(manifestName)) {
            // Example: filePath /data/v1 and manifest m.mpd give /data/v1/m.mpd. If either part is
            // null or empty, or the row is missing, the result is null.
            path = filePath + File.separator + manifestName;
        }

        return path;
    }

    public synchronized boolean setManifest(String manifestName, String mediaId) throws SQLiteException {
        // Stores only the manifest file name; getManifestPath joins it to filePath.
        return updateStringColumn(manifestName, "offline_vdos", "manifest", mediaId);
    }

    public synchronized String getDlIdentifiers(String mediaId) throws SQLiteException {
        // Raw JSON text, or null when no row exists; insertOfflineVdo seeds it as {}.
        return getStringColumn("offline_vdos",
                "dlIdentifiers", mediaId);
    }

    // dl identifiers string
    public synchronized boolean setDmsManifestId(long manifestId, String mediaId) throws SQLiteException, JSONException {
        // Reads, changes and writes back the dlIdentifiers JSON. Ids live in a nested object under
        // "dmsIds", and each setter replaces only its own key (manf, pos, aud or vid) and keeps
        // the rest. Example: {} after setDmsManifestId(12) and setDmsPosterIds({3,4}) becomes
        // {"dmsIds":{"manf":12,"pos":[3,4]}}.
        String dlIds = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson = dlIds == null ? new JSONObject() : new JSONObject(dlIds);
        String dmsIds = null;
        // getString returns the nested object's text, which is parsed again below. A missing key
        // throws JSONException, which is ignored so that a fresh object is used.
        try { dmsIds = dlIdsJson.getString("dmsIds"); }
        catch (JSONException ignore) {  }

        JSONObject dmsIdsJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
        dmsIdsJson.put("manf", manifestId);
        dlIdsJson.put("dmsIds", dmsIdsJson);
        // The whole JSON is written back; false when no row matches mediaId, in which case nothing
        // is stored.
        return saveDlIdentifiers(dlIdsJson.toString(), mediaId);
    }
    /**
     * Same read-modify-write as setDmsManifestId, replacing the pos array with posterIds in their
     * given order.
     */
    public synchronized boolean setDmsPosterIds(long[] posterIds, String mediaId) throws SQLiteException, JSONException {
        String dlIds = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson = dlIds == null ? new JSONObject() : new JSONObject(dlIds);
        String dmsIds = null;
        try { dmsIds = dlIdsJson.getString("dmsIds"); }
        catch (JSONException ignore) {  }

        JSONObject dmsIdsJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
        JSONArray posterIdsJson = toJsonArray(posterIds);
        dmsIdsJson.put("pos", posterIdsJson);
        dlIdsJson.put("dmsIds", dmsIdsJson);
        return saveDlIdentifiers(dlIdsJson.toString(), mediaId);
    }
    /**
     * Same read-modify-write as setDmsManifestId, replacing the aud array with audIds in their
     * given order.
     */
    public synchronized boolean setDmsAudioIds(long[] audIds, String mediaId) throws SQLiteException, JSONException {
        String dlIds = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson = dlIds == null ? new JSONObject() : new JSONObject(dlIds);
        String dmsIds = null;
        try { dmsIds = dlIdsJson.getString("dmsIds"); }
        catch (JSONException ignore) {  }

        JSONObject dmsIdsJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
        JSONArray audIdsJson = toJsonArray(audIds);
        dmsIdsJson.put("aud", audIdsJson);
        dlIdsJson.put("dmsIds", dmsIdsJson);
        return saveDlIdentifiers(dlIdsJson.toString(), mediaId);
    }
    /**
     * Same read-modify-write as setDmsManifestId, replacing the vid array with vidIds in their
     * given order.
     */
    public synchronized boolean setDmsVideoIds(long[] vidIds, String mediaId) throws SQLiteException, JSONException {
        String dlIds = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson = dlIds == null ? new JSONObject() : new JSONObject(dlIds);
        String dmsIds = null;
        try { dmsIds = dlIdsJson.getString("dmsIds"); }
        catch (JSONException ignore) {  }

        JSONObject dmsIdsJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
        JSONArray vidIdsJson = toJsonArray(vidIds);
        dmsIdsJson.put("vid", vidIdsJson);
        dlIdsJson.put("dmsIds", dmsIdsJson);
        return saveDlIdentifiers(dlIdsJson.toString(), mediaId);
    }
    private synchronized boolean saveDlIdentifiers(String dlIds, String mediaId) throws SQLiteException {
        return updateStringColumn(dlIds, "offline_vdos", "dlIdentifiers", mediaId);
    }

    public synchronized String getDssMeta(String mediaId) throws SQLiteException, JSONException {
        String dlSpecStr = getStringColumn("offline_vdos", "dlspec", mediaId);
        if (dlSpecStr != null && !dlSpecStr.isEmpty()) {
            JSONObject jo = new JSONObject(dlSpecStr);
            // The spec is read as a plain JSONObject here. A missing "dss.meta" key throws
            // JSONException, while a missing row or empty spec gives null.
            return jo.getString("dss.meta");
        }
        return null;
    }

    public synchronized String getActiveDlSpec() throws SQLiteException {
        String columns[] = new String[] {
                "mediaId",
                "status",
                "dlspec"
        };
        // Matches unflagged rows that are still downloading or paused. With no ORDER BY, SQLite
        // decides which of several such rows comes first.
        String clause = "cancelled = ? AND deleted = ? AND status IN (?,?)";
        String[] args = new String[] {
                String.valueOf(0),
                String.valueOf(0),
                String.valueOf(VdoDownloadManager.STATUS_DOWNLOADING),
                String.valueOf(VdoDownloadManager.STATUS_PAUSED)
        };

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "offline_vdos",
                columns,
                clause,
                args,
                null,
                null,
                null);

        if (cursor.getCount() == 0) {
            DebugLog.info(TAG, "no applicable rows found");
            cursor.close();
            return null;
        }

        if (!cursor.moveToFirst()) {
            // could not move
            DebugLog.warn(TAG, "could not move");
            cursor.close();
            return null;
        }

        // first row
        String dlSpecStr = cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));

        // Only the first row's spec is returned, as raw JSON text.
        cursor.close();
        return dlSpecStr;
    }

    public synchronized String getQueuedDlSpec() throws SQLiteException {
        String columns[] = new String[] {
                "mediaId",
                "dlspec"
        };
        // Selects unflagged queue rows; with no ORDER BY, the spec returned is whichever row
        // SQLite yields first, or null when the queue has none.
        String clause = "cancelled = ? AND deleted = ?";
        String[] args = new String[] {
                String.valueOf(0),
                String.valueOf(0)
        };

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "vdo_queue",
                columns,
                clause,
                args,
                null,
                null,
                null);

        if (cursor.getCount() == 0) {
            DebugLog.info(TAG, "no applicable rows found");
            cursor.close();
            return null;
        }

        if (!cursor.moveToFirst()) {
            // could not move
            DebugLog.warn(TAG, "could not move");
            cursor.close();
            return null;
        }

        // first row
        String dlSpecStr = cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));

        cursor.close();
        return dlSpecStr;
    }

    public synchronized long getTotalSize(String mediaId) throws SQLiteException {
        // Returns -10 from getLongColumn when no row exists, which differs from the -1 that
        // insertOfflineVdo stores while the size is unknown.
        return getLongColumn("offline_vdos", "totalSize", mediaId);
    }

    public synchronized boolean setTotalSize(long totalSize, String mediaId) throws SQLiteException {
        return updateLongColumn(totalSize, "offline_vdos", "totalSize", mediaId);
    }

    public synchronized boolean updateProgress(long bytesDownloaded, int downloadPercent, String mediaId) throws SQLiteException {
        String clause = "mediaId = ?";
        String[] args = { mediaId };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the two progress columns change; status and lastModTime keep their values.
        values.put("bytesDownloaded", bytesDownloaded);
        values.put("downloadPercent", downloadPercent);

        int rowCount = db.update("offline_vdos", values, clause, args);
        return rowCount == 1;
    }

    public synchronized boolean markCompleted(String mediaId) throws SQLiteException {
        String clause = "mediaId = ?";
        String[] args = { mediaId };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only status changes; reason, progress and sizes keep their last values.
        values.put("status", VdoDownloadManager.STATUS_COMPLETED);

        int rowCount = db.update("offline_vdos", values, clause, args);
        // Zero or several matching rows are logged and reported as false, although the update has
        // already applied to every matching row.
        if (rowCount != 1) {
            DebugLog.warn(TAG, "mark complete; affected " + rowCount);
            return false;
        }
        return true;
    }

    public synchronized boolean markErrored(int code, int type, String mediaId) throws SQLiteException {
        String clause = "mediaId = ?";
        String[] args = { mediaId };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", VdoDownloadManager.STATUS_FAILED);
        // reason takes the error code, replacing the -1 set at insert; getDownloadStatuses returns
        // it alongside the failed status.
        values.put("reason", code);

        int rowCount = db.update("offline_vdos", values, clause, args);
        return rowCount == 1;
    }

    // general purpose table update methods
    public synchronized boolean updateStringColumn(String value, String tableName, String columnName, String mediaId) throws SQLiteException {
        // Shared by the per-column setters. It binds mediaId as the only selection argument and
        // returns true only when exactly one row changed; with zero or several matches it returns
        // false.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        ContentValues values = new ContentValues();
        values.put(columnName, value);

        int numRows = db.update(
                tableName,
                values,
                clause,
                args);
        return numRows == 1;
    }
    public synchronized boolean updateIntColumn(int value, String tableName, String columnName, String mediaId) throws SQLiteException {
        // Integer form of updateStringColumn with the same one-row rule; markDeleted uses it for
        // the deleted flag.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        ContentValues values = new ContentValues();
        values.put(columnName, value);

        int numRows = db.update(
                tableName,
                values,
                clause,
                args);
        return numRows == 1;
    }
    public synchronized boolean updateLongColumn(long value, String tableName, String columnName, String mediaId) throws SQLiteException {
        // Long form of updateStringColumn with the same one-row rule; setTotalSize uses it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        ContentValues values = new ContentValues();
        values.put(columnName, value);

        int numRows = db.update(
                tableName,
                values,
                clause,
                args);
        return numRows == 1;
    }
    public synchronized String getStringColumn(String tableName, String columnName, String mediaId) throws SQLiteException {
        // Returns the column value of the first row matching mediaId, or null when no row exists
        // or the stored value is SQL NULL.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        // query
        Cursor cursor = db.query(
                tableName,                    // table
                new String[] {                      // columns
                        "mediaId",
                        columnName
                },
                clause,                       // selection
                args,                         // selection args
                null,                         // group by
                null,                         // having
                null);                        // order by

        if (cursor.getCount() == 0) {
            DebugLog.warn(TAG, "no rows found");
            cursor.close();
            return null;
        }

        // move
        if (!cursor.moveToFirst()) {
            // could not move
            DebugLog.warn(TAG, "could not move");
            cursor.close();
            return null;
        }

        // single row
        String valueStr = cursor.getString(cursor.getColumnIndexOrThrow(columnName));

        cursor.close();
        return valueStr;
    }
    public synchronized long getLongColumn(String tableName, String columnName, String mediaId) throws SQLiteException {
        // Returns -10 when no row matches, so callers can tell a missing row from stored values
        // such as -1 or 0.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        // query
        Cursor cursor = db.query(
                tableName,
                new String[] {
                        "mediaId",
                        columnName
                },
                clause,
                args,
                null,
                null,
                null);

        // move
        if (!cursor.moveToFirst()) {
            // no rows found
            DebugLog.warn(TAG, "no rows found");
            cursor.close();
            return -10;
        }

        // single row
        long valueLong = cursor.getLong(cursor.getColumnIndexOrThrow(columnName));

        cursor.close();
        return valueLong;
    }

    // check whether the row with mediaId in table has a non-zero cancelled or deleted flag
    private synchronized boolean isCancelledOrDeleted(String mediaId, String table) throws SQLiteException {
        // Returns false both when the flags are zero and when no row exists for mediaId.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // clause
        String clause = "mediaId = ?";
        String[] args = new String[] { mediaId };

        // query
        Cursor cursor = db.query(
                table, // table
                new String[] {              // columns
                    "mediaId",
                    "cancelled",
                    "deleted"
                },
                clause,               // selection
                args,                 // selection args
                null,                 // group by
                null,                 // having
                null);                // order by

        if (cursor.getCount() == 0) {
            DebugLog.warn(TAG, "no rows found");
            cursor.close();
            return false;
        }

        if (!cursor.moveToFirst()) {
            // could not move
            DebugLog.warn(TAG, "could not move");
            cursor.close();
            return false;
        }

        // single row
        int cancelled = cursor.getInt(cursor.getColumnIndexOrThrow(
                "cancelled"));
        int deleted = cursor.getInt(cursor.getColumnIndexOrThrow(
                "deleted"));

        cursor.close();
        // Either flag being non-zero is enough: cancelled 0 and deleted 1 give true.
        return cancelled != 0 || deleted != 0;
    }

    private static String firstPosterPath(String rootPath, String postersStr) {
        // Null when either input is empty, when posters is not valid JSON, or when it is {}.
        if (DebugLog.isEmpty(postersStr) || DebugLog.isEmpty(rootPath)) {
            return null;
        }
        JSONObject postersJson;
        try {
            postersJson = new JSONObject(postersStr);
        } catch (JSONException e) {
            DebugLog.warn(TAG, Log.getStackTraceString(e));
            return null;
        }
        // Takes whichever key the iterator yields first; with several posters the choice follows
        // JSONObject's key order, not the stored w or h.
        Iterator<String> keys = postersJson.keys();
        if (keys.hasNext()) {
            String fileName = keys.next();
            return rootPath + File.separator + fileName;
        }
        return null;
    }

    // helper methods
    private static boolean containsString(String[] array, String item) {
        // Linear scan with equals; getPendingStatuses uses it to apply the mediaId filter.
        for (String s: array) {
            if (s.equals(item)) {
                return true;
            }
        }
        return false;
    }
    private static boolean containsInt(int[] array, int item) {
        // Linear scan used for the statuses filter and for the STATUS_PENDING check.
        for (int i: array) {
            if (i == item) {
                return true;
            }
        }
        return false;
    }
    /**
     * Order matters: the elements of first come before those of second, matching the placeholder
     * order in getDownloadStatuses.
     */
    private static String[] concatArrays(String[] first, String[] second) {
        int n = first.length;
        int m = second.length;

        String[] arr = new String[n + m];
        // copy the n elements of 'first' into 'arr'
        System.arraycopy(first, 0, arr, 0, n);
        // copy the m elements of 'second' into 'arr'
        System.arraycopy(second, 0, arr, n, m);

        return arr;
    }
    private static JSONArray toJsonArray(long[] longs) {
        // Keeps array order; for example, {3,4} becomes [3,4].
        JSONArray ret = new JSONArray();
        for (long element : longs) {
            ret.put(element);
        }
        return ret;
    }
    private static long parseLongOrZero(String s) {
        // Example: "1500" gives 1500, while null, "" or "abc" give 0, so a bad timestamp reads as
        // 0 instead of throwing.
        long ret = 0;
        try {
            ret = Long.parseLong(s);
        } catch (NullPointerException | NumberFormatException e) {
            ret = 0;
        }
        return ret;
    }
}
