package com.ralronia.aegis.offline;

/** The tracks chosen for download, as indices into {@link DownloadOptions#availableTracks}. */
public final class DownloadSelections {

    public final DownloadOptions downloadOptions;

    public final int[] selectedTrackIndices;

    public DownloadSelections(DownloadOptions downloadOptions, int[] selectedTrackIndices) {
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices;
    }
}
