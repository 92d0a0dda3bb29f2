/*
 * Holds an immutable snapshot of one download's state, tagged with a VdoDownloadManager status
 * constant. Each static factory fills the single constructor for one state. Not-found carries no
 * folder and zero sizes. Pending starts with zero bytes and percent and no poster. Running,
 * paused, failed and completed carry progress and a poster. Only paused and failed take a reason,
 * and the others store -1.
 */
package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.MediaInfo;

public final class DownloadStatus {

    /**
     * Used when there is nothing to report for the media: folder and poster are null, every count
     * is zero and the timestamp is 0.
     */
    public static DownloadStatus createForNotFound(MediaInfo mediaInfo) {
        return new DownloadStatus(mediaInfo, null, VdoDownloadManager.STATUS_NOT_FOUND, -1, 0L, 0L, 0L, 0,
                null);
    }

    public static DownloadStatus createForPending(MediaInfo mediaInfo, String localStorageFolder,
                                                  long lastModifiedTimestamp, long totalSizeBytes) {
        // The total size is recorded, while bytesDownloaded and downloadPercent are fixed at 0.
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_PENDING, -1, lastModifiedTimestamp,
                totalSizeBytes, 0L, 0, null);
    }

    public static DownloadStatus createForRunning(MediaInfo mediaInfo, String localStorageFolder,
                                                  long lastModifiedTimestamp, long totalSizeBytes,
                                                  long bytesDownloaded, int nominalPercentage,
                                                  String poster) {
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_DOWNLOADING, -1, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, nominalPercentage, poster);
    }

    public static DownloadStatus createForPaused(MediaInfo mediaInfo, String localStorageFolder,
                                                 int reason, long lastModifiedTimestamp,
                                                 long totalSizeBytes, long bytesDownloaded,
                                                 int downloadPercent, String poster) {
        // The reason given here is stored as is, whereas the factories for the other states always
        // store -1.
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_PAUSED, reason, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, downloadPercent, poster);
    }

    public static DownloadStatus createForFailed(MediaInfo mediaInfo, String localStorageFolder,
                                                 int reason, long lastModifiedTimestamp,
                                                 long totalSizeBytes, long bytesDownloaded,
                                                 int downloadPercent, String poster) {
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_FAILED, reason, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, downloadPercent, poster);
    }

    public static DownloadStatus createForCompleted(MediaInfo mediaInfo, String localStorageFolder,
                                                    long lastModifiedTimestamp, long totalSizeBytes,
                                                    long bytesDownloaded, int downloadPercent,
                                                    String poster) {
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_COMPLETED, -1, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, downloadPercent, poster);
    }

    public final MediaInfo mediaInfo;

    public final String localStorageFolder;

    public final int status;

    /**
     * Holds -1 when built by the not-found, pending, running and completed factories. Only the
     * paused and failed factories, or a direct constructor call, set another value.
     */
    public final int reason;

    public final long totalSizeBytes;

    public final long bytesDownloaded;

    /**
     * Comes from the caller and is not computed here from bytesDownloaded and totalSizeBytes, so
     * it can disagree with them.
     */
    public final int downloadPercent;

    public final String poster;

    public final long lastModifiedTimestamp;

    /**
     * The failReason argument is stored in the reason field. The timestamp comes before the two
     * byte counts in the argument order, which differs from the field order.
     */
    public DownloadStatus(MediaInfo mediaInfo, String localStorageFolder, int status, int failReason,
                          long lastModifiedTimestamp, long totalSizeBytes, long bytesDownloaded,
                          int downloadPercent, String poster) {
        this.mediaInfo = mediaInfo;
        this.localStorageFolder = localStorageFolder;
        this.status = status;
        this.reason = failReason;
        this.totalSizeBytes = totalSizeBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadPercent = downloadPercent;
        this.poster = poster;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }
}
