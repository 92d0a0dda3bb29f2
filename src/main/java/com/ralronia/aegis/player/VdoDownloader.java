package com.ralronia.aegis.player;

/**
 * Download parameters and callback interfaces for offline videos.
 */
final class VdoDownloader {

    public static class InitParams {
        protected String primaryValue;
        protected String secondaryValue;
        protected int notificationResId;
        protected String notificationContentTitle;
        protected String notificationContentText;

        public InitParams(String primaryValue, String secondaryValue) {
            this.primaryValue = primaryValue;
            this.secondaryValue = secondaryValue;
        }

        /**
         * @param notificationResId resource id of the image to be used in download notification
         */
        public void setNotificationResId(int notificationResId) {
            this.notificationResId = notificationResId;
        }

        /**
         * @param notificationContentTitle title to be used in download notification
         */
        public void setNotificationContentTitle(String notificationContentTitle) {
            this.notificationContentTitle = notificationContentTitle;
        }

        /**
         * @param notificationContentText text to be used in download notification
         */
        public void setNotificationContentText(String notificationContentText) {
            this.notificationContentText = notificationContentText;
        }

    }

    public interface OnDownloadInitializationListener {

        void onDownloadInitializationSuccess();

        void onDownloadInitializationFailure(String msg);
    }

    /**
     * Callback Interface for listening to download events.
     */
    public interface OnDownloadEventListener {

        void onDownloadStart(String mediaId);

        void onDownloadProgress(String mediaId, int progressPoints);

        void onDownloadComplete(String mediaId);

        void onDownloadError(String mediaId, String errorMsg);

    }

    /**
     * Callbacks from the download service.
     */
    protected interface ServiceCallbacksListener {

        void downloadStart(String mediaId);

        void downloadProgress(String mediaId, int progress);

        void downloadComplete(String mediaId);

        void downloadError(String mediaId, String errorMsg);

    }

}
