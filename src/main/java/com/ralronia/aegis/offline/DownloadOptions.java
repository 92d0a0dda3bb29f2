package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.Track;

/** The tracks of a video that can be downloaded. */
public class DownloadOptions {

    public final Track[] availableTracks;

    protected DownloadOptions(Track[] availableTracks) {
        this.availableTracks = availableTracks;
    }
}
