/*
 * Listener interface with one method per download stage (queued, started, completed or failed),
 * each receiving the item's mediaId and DownloadStatus.
 */
package com.ralronia.aegis.offline.db;

import com.ralronia.aegis.offline.DownloadStatus;

/** Callback to communicate per item download status */
public interface DownloadStatusCallback {
    void onQueued(String mediaId, DownloadStatus downloadStatus);
    void onStarted(String mediaId, DownloadStatus downloadStatus);
    void onCompleted(String mediaId, DownloadStatus downloadStatus);
    void onFailed(String mediaId, DownloadStatus downloadStatus);
}
