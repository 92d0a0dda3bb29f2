/*
 * Holds one download's settings as an insertion-ordered string map. The Builder fills the fixed
 * dss.* keys plus numbered dss.x extras, and build copies its map. toJsonString serialises the
 * map, and fromJson restores one from that JSON, turning JSON null into a Java null. get tolerates
 * absent keys, while getString throws for absent or null values.
 */
package com.ralronia.aegis.offline.db;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** What one offline download needs, as a flat map of "dss.*" keys; stored as JSON in the queue and offline tables. */
public final class DownloadSpec {

    private final Map<String, String> values;

    private DownloadSpec(Map<String, String> values) {
        this.values = values;
    }

    public static DownloadSpec fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Map<String, String> values = new LinkedHashMap<>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null is tested first so it is stored as a Java null rather than as text.
            values.put(key, jsonObject.isNull(key) ? null : jsonObject.getString(key));
        }
        return new DownloadSpec(values);
    }

    /** The value stored under key, or null. */
    public String get(String key) {
        return values.get(key);
    }

    /** The value stored under key; throws when there is none. */
    public String getString(String key) throws JSONException {
        String value = values.get(key);
        if (value == null) {
            throw new JSONException("no value for " + key);
        }
        return value;
    }

    public String toJsonString() {
        return new JSONObject(values).toString();
    }

    public static final class Builder {

        private final Map<String, String> values = new LinkedHashMap<>();

        public Builder(String mediaId, String location, String manifestUrl, String licenseUrl,
                       String metaJson, String posters, String downloadOptions) {
            values.put("dss.mid", mediaId);
            values.put("dss.loc", location);
            values.put("dss.manf", manifestUrl);
            values.put("dss.lic", licenseUrl);
            values.put("dss.meta", metaJson);
            values.put("dss.pos", posters);
            values.put("dss.dlopts", downloadOptions);
        }

        public Builder setExtra(int index, long value) {
            // setExtra(2, 1500) stores "dss.x2" as "1500". Reusing an index replaces the earlier
            // value.
            values.put("dss.x" + index, String.valueOf(value));
            return this;
        }

        public DownloadSpec build() {
            // Copying the map keeps a built spec unchanged by later setExtra calls on the same
            // Builder.
            return new DownloadSpec(new LinkedHashMap<>(values));
        }
    }
}
