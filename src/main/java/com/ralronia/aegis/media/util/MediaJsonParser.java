package com.ralronia.aegis.media.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads a video's metadata JSON, as the video platform serves it:
 * {"id", "title", "description", "duration" (seconds), "manifests": {"dash": url, ...},
 * "playbackUrl": licence url ending in "/wv...", "subtitles": [{"url", "lang"}]}.
 */
public class MediaJsonParser {

    /** A side-loaded subtitle track: its WebVTT url and language. */
    public static class MediaTrackEntry {
        public final String url;
        public final String language;

        public MediaTrackEntry(String url, String language) {
            this.url = url;
            this.language = language;
        }
    }

    private final JSONObject meta;

    public MediaJsonParser(String metaJson) throws JSONException {
        meta = new JSONObject(metaJson);
    }

    /** Adds the metadata's subtitle tracks to entries. */
    public void parseSubtitles(List<MediaTrackEntry> entries) throws JSONException {
        JSONArray subtitles = meta.optJSONArray("subtitles");
        for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
            JSONObject subtitle = subtitles.getJSONObject(i);
            entries.add(new MediaTrackEntry(subtitle.getString("url"), subtitle.optString("lang", null)));
        }
    }

    /** The manifest url for a streaming technology ("dash"), or null when the video has none. */
    public String getManifestUrl(String tech) {
        JSONObject manifests = meta.optJSONObject("manifests");
        return manifests == null ? null : manifests.optString(tech, null);
    }

    public String getPlaybackUrl() throws JSONException {
        return meta.getString("playbackUrl");
    }

    public String getTitle() {
        return meta.optString("title", null);
    }

    public String getDescription() {
        return meta.optString("description", null);
    }

    /** The duration, given in seconds. */
    public long getDurationMs() {
        return (long) (meta.optDouble("duration", 0) * 1000);
    }

    public String getThumbnailUrl() {
        return meta.optString("poster", null);
    }

    /** The streaming technologies the video has manifests for. */
    public String[] getSupportedTypes() throws JSONException {
        JSONArray names = meta.getJSONObject("manifests").names();
        String[] types = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < types.length; i++) {
            types[i] = names.getString(i);
        }
        return types;
    }

    /** The ids of the video's content keys. */
    public String[] getKeyIds() throws JSONException {
        JSONArray ids = meta.getJSONArray("keyIds");
        String[] keyIds = new String[ids.length()];
        for (int i = 0; i < keyIds.length; i++) {
            keyIds[i] = ids.getString(i);
        }
        return keyIds;
    }
}
