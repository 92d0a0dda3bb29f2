package com.ralronia.aegis.offline.db;

/** The local binder of the download service, through which the download manager hears of download events. */
public interface DownloadServiceBinder {

    void registerCallback(DownloadStatusCallback callback);

    void unregisterCallback(DownloadStatusCallback callback);
}
