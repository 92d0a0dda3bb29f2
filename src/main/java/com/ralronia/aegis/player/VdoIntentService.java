/*
 * Downloads a video for offline use as a sequence of .ts fragments appended to one local file,
 * with all of the work done on the IntentService worker thread. onHandleIntent copies the intent
 * extras into fields, checks the folder, recreates the file and saves a metadata row.
 * downloadFragments then fetches the fragments in order through a synchronous HTTP client whose
 * callbacks append the bytes, update the foreground notification and record each fragment length
 * in the database. The fields hold per-download state, and each new intent resets them. A bound
 * client's listener is set through LocalBinder, cleared on unbind, and receives progress,
 * completion and error events.
 */
package com.ralronia.aegis.player;

import android.app.IntentService;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.my.onlinevarsity.R;
import com.ralronia.aegis.offline.db.sqlite.DbHelper;
import com.ralronia.aegis.player.internal.DebugLog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service for downloading offline videos.
 */

public final class VdoIntentService extends IntentService {

    private static final String TAG = "VdoIntentService";

    /**
     * Index of the next fragment to fetch, placed into the fragment URL.
     */
    private int currentFragment;
    private int fragmentCount;
    /**
     * Resolution value used in fragment URLs and stored in the row as mobileReso.
     */
    private int selectedResolution;
    private String localPathToFolder;
    private String fragTimes;

    private File localFile;
    private String otp;
    private String cloudFrontHostName;
    private String cookieString;
    private String metaString;
    private String videoId;
    private String videoHash;
    private String videoTitle;

    private DbHelper offlineDbHelper;

    private SyncHttpClient httpClient;
    /**
     * Count of fragments written to disk; it drives the notification percent and the completion
     * check in the database update.
     */
    private int fragmentsDone;
    /**
     * Retries used for the current fragment; reset before each fragment and capped at 3 in
     * onFailure.
     */
    private int fragmentRetries;
    private boolean downloading;
    /**
     * Set by any fragment or database failure; once true, the remaining loop iterations in
     * downloadFragments do nothing and downloadComplete is not sent.
     */
    private boolean downloadFailed;

    /**
     * Set only by a bound client through LocalBinder and cleared in onUnbind, so every use checks
     * for null first.
     */
    private VdoDownloader.ServiceCallbacksListener callbacksListener;
    /**
     * Created in onCreate, so it posts to the thread that created the service rather than to the
     * worker thread running onHandleIntent.
     */
    private Handler handler;
    private ArrayList<String> downloadedVideoIds = new ArrayList<>();

    private boolean initialized;

    private int notifIconResId;
    private String notifTitle;
    private String notifText;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        offlineDbHelper = new DbHelper(getApplicationContext());
        // SyncHttpClient runs each request and its callbacks on the calling thread, so fragment
        // downloads happen one after another inside onHandleIntent.
        httpClient = new SyncHttpClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.debug(TAG, "onStartCommand called");
        // IntentService queues the intent and passes it to onHandleIntent on its worker thread,
        // one intent at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    public class LocalBinder extends Binder {

        void setCallbacksListener(VdoDownloader.ServiceCallbacksListener listener) {
            callbacksListener = listener;
        }
    }

    private IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.debug(TAG, "service onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.debug(TAG, "service onUnbind");
        // Dropping the listener stops events from reaching an unbound client; a download in
        // progress keeps running.
        callbacksListener = null;
        return super.onUnbind(intent);
    }

    private void notifyProgress(int progress) {
        if (callbacksListener != null) callbacksListener.downloadProgress(videoId, progress);
    }

    public VdoIntentService() {
        super(null);
    }

    /**
     * Downloads the video described by the intent extras, fragment by fragment,
     * into a file in the given local folder.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.debug(TAG, "onHandleIntent called");
        // A video id already in downloadedVideoIds is skipped before any state is reset.
        if (downloadedVideoIds.contains(intent.getStringExtra("videoId"))) {
            DebugLog.debug(TAG, "skipping download for videoId: " + intent.getStringExtra("videoId"));
            return;
        }

        // initialize basic member variables
        downloading = true;
        downloadFailed = false;
        currentFragment = 0;
        initialized = false;
        fragmentsDone = 0;

        // extract params passed through the intent
        metaString = intent.getStringExtra("metaString");
        DebugLog.debug(TAG, "meta string: " + metaString);
        cloudFrontHostName = intent.getStringExtra("cloudFrontHostName");
        cookieString = intent.getStringExtra("cookieString");
        notifTitle = intent.getStringExtra("notifTitle");
        notifText = intent.getStringExtra("notifText");
        otp = intent.getStringExtra("OTP");
        // With the default fragment count of 0 the download loop fetches nothing, and
        // downloadComplete is still sent if a listener is bound.
        selectedResolution = intent.getIntExtra("selectedReso", 100);
        fragmentCount = intent.getIntExtra("fragmentCount", 0);
        localPathToFolder = intent.getStringExtra("localPathToFolder");

        videoId = intent.getStringExtra("videoId");
        videoHash = intent.getStringExtra("videoHash");
        videoTitle = intent.getStringExtra("videoTitle");

        if(intent.hasExtra("fragTimes"))
            fragTimes = intent.getStringExtra("fragTimes");
        else fragTimes = null;

        // initiate httpClient with correct headers
        httpClient.addHeader("Cookie", cookieString);

        // check notification resource provided as a parameter
        notifIconResId = intent.getIntExtra("notifResId", R.drawable.logo_thumb);
        // getResourceName throws NotFoundException for an id missing from the app's resources,
        // which makes the code fall back to the bundled logo.
        try {
            getResources().getResourceName(notifIconResId);
        } catch (Resources.NotFoundException e) {
            DebugLog.debug(TAG, Log.getStackTraceString(e));
            notifIconResId = R.drawable.logo_thumb;
        }

        // start foreground here
        startForeground(100, buildNotification(0));

        // prepare the local file path and element
        final File containerDir = new File(localPathToFolder);
        if (!containerDir.exists() || !containerDir.isDirectory()) {
            notifyErrorAndStop("Folder does not exist.");
            return;
        }
        // The file is named by the video id alone; e.g. folder /x and id abc give /x/abc.
        String localPath = containerDir.getPath() + File.separator + videoId;
        localFile = new File(localPath);
        DebugLog.debug(TAG, "local file path: " + localFile.getPath());

        try {
            // Throws only when an existing file cannot be deleted: a missing file fails the final
            // exists check, and a successful delete makes both sides false.
            if ((!localFile.exists() || !localFile.delete()) && localFile.exists()) {
                throw new IOException("Error writing to local disk.");
            }
            // Starts from an empty file because every fragment is appended in order.
            localFile.createNewFile();
        } catch (IOException e) {
            DebugLog.debug(TAG, Log.getStackTraceString(e));
            notifyErrorAndStop("Error writing to local disk.");
            return;
        }

        // save download info in db
        if (!saveDownloadInfoToDb())
            return;

        // perform the actual download
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.debug(TAG, "download started");
            }
        });
        // Blocks until every fragment has been fetched or the download has failed, since each
        // request is synchronous.
        downloadFragments();
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.debug(TAG, "download finished");
            }
        });

        // download task finished
        downloading = false;
        // Removes the progress notification; IntentService stops the service itself once no
        // intents remain queued.
        stopForeground(true);
    }

    private Notification buildNotification(int progress) {
        return new Notification.Builder(this)
                .setSmallIcon(notifIconResId)
                .setContentTitle(notifTitle)
                .setContentText(notifText)
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void updateNotification(int progress) {
        // Reuses notification id 100, so each call replaces the shown progress instead of adding a
        // new notification.
        startForeground(100, buildNotification(progress));
    }

    private void downloadFragments() {
        String downloadURL;
        for (int i = 0; i < fragmentCount; i++) {
            if (!downloadFailed) {
                if (otp.startsWith("20160313")) {
                    downloadURL = String.format(Locale.US, "https://%s/data/%s/a3/%d/_%d.ts",
                            cloudFrontHostName, videoHash, selectedResolution, currentFragment);
                } else {
                    downloadURL = String.format(Locale.US, "https://%s/data/%s.%d.a3/_%d.ts",
                            cloudFrontHostName, videoHash, selectedResolution, currentFragment);
                }
                DebugLog.debug(TAG, "trying for " + selectedResolution + " : " + currentFragment);
                // Each fragment starts with a fresh retry budget.
                fragmentRetries = 0;
                // Returns only after the fragment has been written or marked failed, including any
                // retries made from onFailure.
                startFragmentDownload(downloadURL, currentFragment);
                currentFragment++;
            }
        }

        // downloadComplete is sent only when no fragment or database step failed.
        if (!downloadFailed && callbacksListener != null) {
            callbacksListener.downloadComplete(videoId);
        }
    }

    private void startFragmentDownload(final String url, final int fragmentIndex) {
        DebugLog.debug(TAG, "startFragmentDownload for " + fragmentIndex + " beginning with url " + url);
        // start download
        httpClient.get(url, null, new BinaryHttpResponseHandler() {
            public long progressBytes = 0;

            @Override
            public String[] getAllowedContentTypes() {
                // Accepting every content type keeps the handler from rejecting fragment responses
                // because of their Content-Type header.
                return new String[]{".*"};
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String error = "Internal error";
                boolean success = false;
                try {
                    // once data is downloaded, write to the disk and update fragmentsDone index
                    DebugLog.debug(TAG, "yay! another fragment downloaded");
                    // Opened in append mode, so fragments land in the order downloadFragments
                    // requests them.
                    FileOutputStream fop = new FileOutputStream(localFile, true);
                    try {
                        fop.write(responseBody);
                    } finally {
                        try {
                            fop.close();
                        } catch (IOException e) {
                            DebugLog.error(TAG, Log.getStackTraceString(e));
                        }
                    }
                    ++fragmentsDone;
                    // update the notification progress before updating the db progress
                    int percent = (fragmentsDone * 100) / fragmentCount;
                    updateNotification(percent);
                    notifyProgress(percent);

                    // update download progress in db
                    if (VdoIntentService.this.updateDownloadProgressInDb(fragmentsDone, responseBody.length)) {
                        error = null;
                        success = true;
                    }
                } catch (Exception e) {
                    // general error
                    DebugLog.debug(TAG, "error : " + Log.getStackTraceString(e));
                }

                if (!success) {
                    downloadFailed = true;
                    if (callbacksListener != null) {
                        callbacksListener.downloadError(videoId, error);
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                progressBytes = bytesWritten;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                DebugLog.debug(TAG, "ALERT! ALERT!! Data download failed! Status is " + String.valueOf(statusCode) + "  RETRYING");
                // Status 0 retries the same fragment up to 3 times through a nested synchronous
                // request; any other status, or a fourth failure, ends the download.
                if (statusCode == 0 && ++fragmentRetries <= 3) {
                    startFragmentDownload(url, fragmentIndex);
                } else {
                    DebugLog.debug(TAG, "status " + statusCode + ", exiting");
                    downloadFailed = true;
                    String errorString = "Network error.";
                    // A 403 is reported as an expired session; all other statuses share the
                    // network error message.
                    if (statusCode == 403) {
                        errorString = "Permission denied: session expired.";
                    }
                    if (callbacksListener != null) {
                        callbacksListener.downloadError(videoId, errorString);
                    }
                }
            }
        });
    }

    /**
     * Replaces any row for the media id read from metaString with a fresh row that has
     * downloadStatus 0. It reports the error, stops the service and returns false when the meta
     * JSON lacks a field or the insert fails.
     */
    private boolean saveDownloadInfoToDb() {
        // prepare resources
        final SQLiteDatabase db = offlineDbHelper.getWritableDatabase();

        long newRowId;
        try {
            JSONObject metaJson = new JSONObject(metaString);
            String mediaId = metaJson.getString("id");
            String filePath = localFile.getPath();

            String title = metaJson.getString("title");
            String description = metaJson.getString("description");

            // Meta duration is in seconds; e.g. 95 becomes 95000 ms.
            int durationMs = metaJson.getInt("duration") * 1000;

            int downloadStatus = 0;
            int status = metaJson.getInt("status");
            int mobileReso = selectedResolution;

            // delete any old rows with same videoId in db
            int deletedRows = db.delete("offline_vdos",
                    "mediaId LIKE ?", new String[]{String.valueOf(mediaId)});
            DebugLog.debug(TAG, (deletedRows == 0) ? "No old DB rows with same videoId found." : deletedRows + " rows in DB with same videoId deleted.");

            // create a db row
            ContentValues values = new ContentValues();
            values.put("mediaId", mediaId);
            values.put("filePath", filePath);
            values.put("title", title);
            values.put("description", description);
            values.put("durationMs", durationMs);
            values.put("downloadStatus", downloadStatus);
            values.put("status", status);
            values.put("mobileReso", mobileReso);

            // insert it into db
            newRowId = db.insert("offline_vdos", null, values);

            // ensure success
            String dbOpLog = (newRowId == -1) ? "DB row creation ERROR" : "DB row created. Row id = " + newRowId;
            DebugLog.debug(TAG, dbOpLog);

        } catch (JSONException e) {
            DebugLog.debug(TAG, "Error extracting meta data info: " + e.getMessage());
            notifyErrorAndStop("Error extracting meta data info.");
            return false;
        }

        // insert returns -1 on failure, and the logging above only records it, so the failure is
        // acted on here.
        if (newRowId == -1L) {
            notifyErrorAndStop("Could not update local database");
            return false;
        }
        return true;
    }

    /**
     * Appends the fragment's byte length to the row's fragLens JSON array and sets downloadStatus
     * to 1 on the last fragment. Rows are matched by the intent's videoId, so the row saved from
     * the metaString id is found only when the two ids are equal. Returns false, after closing the
     * database, on a missing row, an unparsable value or any update count other than 1.
     */
    private boolean updateDownloadProgressInDb(int fragsDone, int fragLength) {
        final SQLiteDatabase db = offlineDbHelper.getReadableDatabase();
        String fragLens = queryFragLens(db, videoId);
        if (fragLens == null) {
            db.close();
            return false;
        }
        String newFragLens;
        try {
            newFragLens = appendFragmentLength(fragLens, fragLength);
        } catch (Exception e) {
            DebugLog.error(TAG, "error making new fragLen value: " + Log.getStackTraceString(e));
            db.close();
            return false;
        }
        DebugLog.debug(TAG, "new len value: " + newFragLens);

        ContentValues values = new ContentValues();
        values.put("fragLens", newFragLens);
        // Completion follows the count of written fragments; e.g. the 8th fragment of 8 sets
        // downloadStatus to 1.
        if (fragsDone == fragmentCount) {
            DebugLog.debug(TAG, "last fragment downloaded, updating download status as well");
            values.put("downloadStatus", 1);
        }

        int count = db.update("offline_vdos", values, "mediaId LIKE ?",
                new String[]{String.valueOf(videoId)});

        // ensure success
        if (count != 1) {
            DebugLog.debug(TAG, "DB fragsDone update ERROR. count = " + count);
            db.close();
            return false;
        } else {
            DebugLog.debug(TAG, "DB fragsDone update OK. 1 row updated");
        }
        db.close();
        return true;
    }

    /**
     * Returns the fragLens text of the first row whose mediaId equals videoId, or null when the
     * query gives no cursor or no rows.
     */
    private String queryFragLens(SQLiteDatabase db, String videoId) {
        // define a projection
        String[] projection = {
                "fragLens"
        };

        // filter results: rows where mediaId equals the given videoId
        String selection = "mediaId = ?";
        String[] selectionArgs = {videoId};

        // query
        Cursor cursor = db.query(
                "offline_vdos",                     // table
                projection,                         // columns
                selection,                          // where clause
                selectionArgs,                      // where args
                null,                               // group by
                null,                               // filter by row groups
                null                                // sort order
        );

        // check result
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            DebugLog.error(TAG, "Alert! Returned cursor is empty.");
            cursor.close();
            return null;
        }
        String fragLens = cursor.getString(0);
        cursor.close();
        return fragLens;
    }

    /**
     * NA, in any letter case, starts a new array; otherwise the stored JSON array gets the length
     * appended, e.g. [1200] with 900 becomes [1200,900]. Text that is not a JSON array throws
     * JSONException.
     */
    private String appendFragmentLength(String oldValue, int length) throws JSONException {
        if (oldValue == null) {
            throw new IllegalArgumentException("oldValue is null");
        }
        if (oldValue.equalsIgnoreCase("NA")) {
            JSONArray newJsonArr = new JSONArray();
            newJsonArr.put(length);
            return newJsonArr.toString();
        } else {
            JSONArray oldJsonArr = new JSONArray(oldValue);
            oldJsonArr.put(length);
            return oldJsonArr.toString();
        }
    }

    /**
     * Cancels pending requests and stops the service; callers in onHandleIntent return right after
     * this, so no later step runs.
     */
    private void notifyErrorAndStop(String msg) {
        // report error
        if (callbacksListener != null) {
            callbacksListener.downloadError(videoId, msg);
        }
        // cleanup
        httpClient.cancelAllRequests(true);
        stopForeground(true);
        stopSelf();
    }

}
