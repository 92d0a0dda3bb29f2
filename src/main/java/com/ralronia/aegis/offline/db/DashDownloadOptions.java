package com.ralronia.aegis.offline.db;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.offline.DownloadOptions;

import org.json.JSONException;
import org.json.JSONObject;

/** The download options of a DASH video, with what its download needs: manifest, licence and metadata. */
public final class DashDownloadOptions extends DownloadOptions {

    public final String mediaId;

    public final MediaInfo mediaInfo;

    /** The file URL of each available track, in the same order. */
    public final String[] trackUrls;

    public final String metaJson;

    public final String manifestUrl;

    public final String keyId;

    public final String licenseUrl;

    public final String title;

    public final String posterUrl;

    /** The posters to download, {"name_width": url}. */
    public final String posters;

    /** Not known before the download service probes the files. */
    public final long sizeBytes = -1;

    public DashDownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] tracks, String[] baseUrls,
                               String metaJson, String manifestUrl, String keyId, String licenseUrl)
            throws JSONException {
        super(tracks);
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        this.trackUrls = baseUrls;
        this.metaJson = metaJson;
        this.manifestUrl = manifestUrl;
        this.keyId = keyId;
        this.licenseUrl = licenseUrl;
        MediaJsonParser parser = new MediaJsonParser(metaJson);
        this.title = parser.getTitle();
        this.posterUrl = parser.getThumbnailUrl();
        this.posters = posterUrl == null ? "{}" : new JSONObject().put("poster_0", posterUrl).toString();
    }
}
