/*
 * Describes one download: the selections to fetch, the local folder to store them in, and
 * notification settings. The public two-argument constructor turns notifications on with no title
 * or description, while the Builder fills the same private constructor and lets a caller set a
 * title and a description.
 */
package com.ralronia.aegis.offline;

public final class DownloadRequest {

    public final DownloadSelections downloadSelections;

    public final String localStorageFolder;

    public final boolean showNotification;

    public final String notificationTitle;

    public final String notificationDescription;

    /**
     * Constructs a new {@link DownloadRequest} object with the specified parameters.
     *
     * @param downloadSelections The {@link DownloadSelections} to be downloaded.
     * @param localStorageFolder The folder for local storage.
     */
    public DownloadRequest(DownloadSelections downloadSelections, String localStorageFolder)
    {
        // Notifications default to on here, while the Builder starts from off.
        this(downloadSelections, localStorageFolder, true, null, null);
    }

    private DownloadRequest(DownloadSelections downloadSelections, String localStorageFolder,
                            boolean showNotification, String title, String description)
    {
        this.downloadSelections = downloadSelections;
        this.localStorageFolder = localStorageFolder;
        this.showNotification = showNotification;
        this.notificationTitle = title;
        this.notificationDescription = description;
    }

    public static class Builder {

        private final DownloadSelections downloadSelections;

        private final String localStorageFolder;

        /**
         * Starts false and the Builder has no setter for it, so every request from build carries
         * false.
         */
        private boolean showNotification = false;

        private String notificationTitle;

        private String notificationDescription;

        public Builder(DownloadSelections downloadSelections, String localStorageFolder) {
            this.downloadSelections = downloadSelections;
            this.localStorageFolder = localStorageFolder;
        }

        public Builder setNotificationTitle(String title) {
            this.notificationTitle = title;
            return this;
        }

        public Builder setNotificationDescription(String description) {
            this.notificationDescription = description;
            return this;
        }

        /**
         * Each call makes a new request from the current builder values, so later setter calls do
         * not change requests already built.
         */
        public DownloadRequest build() {
            return new DownloadRequest(downloadSelections, localStorageFolder, showNotification,
                    notificationTitle, notificationDescription);
        }

    }
}
