package com.ralronia.aegis.offline.db;

import com.ralronia.aegis.media.Track;

/** The downloadable tracks of a DASH manifest, each with the URL of its file. */
final class DashOptions {

    static final DashOptions EMPTY = new DashOptions(new Track[0], new String[0]);

    final Track[] tracks;

    final String[] baseUrls;

    DashOptions(Track[] tracks, String[] baseUrls) {
        this.tracks = tracks;
        this.baseUrls = baseUrls;
    }
}
