package com.ralronia.aegis.media;

/**
 * Describes a media item: streamed (type 1) or downloaded for offline use (type 3).
 */
public class MediaInfo {
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    public final long durationMs;

    public MediaInfo(int type, String mediaId, String title, String description, long durationMs) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.durationMs = durationMs;
    }
}
