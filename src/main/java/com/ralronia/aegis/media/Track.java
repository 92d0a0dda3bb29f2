package com.ralronia.aegis.media;

/**
 * A media track: audio (type 1), video (type 2) or captions (type 3).
 */
public class Track {
    /** Passed to setSelectedTracks to turn the captions off. */
    public static final Track DISABLE_CAPTIONS = new Track(-1, 3, 0, 0, 0, null);
    /** Passed to setSelectedTracks to let the player choose the video track adaptively. */
    public static final Track SET_ADAPTIVE = new Track(-2, 2, 0, 0, 0, null);

    public final int id;
    public final int type;
    public final int height;
    public final int width;
    public final int bitrate;
    public final String language;

    public Track(int id, int type, int height, int width, int bitrate, String language) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
    }
}
