package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaDrm;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's shared helpers: logging, the playbackInfo and licence token formats, track ids and
 * watermark annotations.
 */
public final class DebugLog {

    /** Hands out view ids. */
    public static final class Ids {
        public int nextId() {
            return View.generateViewId();
        }
    }

    public static final Ids ids = new Ids();

    private DebugLog() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String truncate(String s, int maxLength) {
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    public static String stateName(int exoState) {
        switch (exoState) {
            case Player.STATE_IDLE: return "IDLE";
            case Player.STATE_BUFFERING: return "BUFFERING";
            case Player.STATE_READY: return "READY";
            case Player.STATE_ENDED: return "ENDED";
            default: return "UNKNOWN(" + exoState + ")";
        }
    }

    public static String getUserAgent(Context context) {
        return Util.getUserAgent(context, "VdoPlayer");
    }

    /** The video id in a playbackInfo: base64 of {"videoId": id}. */
    public static String decodePlaybackInfo(String playbackInfo) throws JSONException, UnsupportedEncodingException {
        return new JSONObject(new String(Base64.decode(playbackInfo, Base64.DEFAULT), "UTF-8")).getString("videoId");
    }

    /** A playbackInfo checked and encoded for a url path. */
    public static String encode(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        decodePlaybackInfo(playbackInfo);
        return URLEncoder.encode(playbackInfo, "UTF-8");
    }

    /**
     * The licence token for a key request: base64 (url safe) of
     * {"otp" or "signature", "playbackInfo", "scheme", "licenseRequest": base64 of the key request}.
     */
    public static String buildToken(String scheme, VdoPlayer.VdoInitParams params, byte[] keyRequestData)
            throws JSONException {
        JSONObject token = new JSONObject();
        if (params.otp != null) {
            token.put("otp", params.otp);
        } else {
            token.put("signature", params.signature);
        }
        token.put("playbackInfo", params.playbackInfo);
        token.put("scheme", scheme);
        token.put("licenseRequest", Base64.encodeToString(keyRequestData, Base64.NO_WRAP));
        return Base64.encodeToString(token.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static boolean isDrmSupported() {
        try {
            return MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A player error report; kept in the device log. */
    public static void reportError(Context context, InternalPlayer.PlaybackRequest request, LoadErrorInfo info,
                                   Throwable throwable) {
        Log.e("VdoPlayer", throwable.getMessage() + ": " + info + " (playbackInfo "
                + (request == null ? null : request.initParams.playbackInfo) + ")", throwable);
    }

    /** Track ids pack the renderer, track group and track indices. */
    public static Track createTrack(int rendererIndex, int groupIndex, int trackIndex, int rendererType, Format format) {
        int id = (rendererIndex << 20) | (groupIndex << 10) | trackIndex;
        return new Track(id, toTrackType(rendererType), format.height, format.width, format.bitrate, format.language);
    }

    public static int getRendererIndex(int trackId) {
        return trackId < 0 ? -1 : trackId >> 20;
    }

    public static int getTrackGroupIndex(int trackId) {
        return trackId < 0 ? -1 : (trackId >> 10) & 0x3ff;
    }

    public static int getTrackIndex(int trackId) {
        return trackId < 0 ? -1 : trackId & 0x3ff;
    }

    /** The Track type of an ExoPlayer track type: 1 audio, 2 video, 3 captions, 0 other. */
    public static int toTrackType(int exoTrackType) {
        switch (exoTrackType) {
            case C.TRACK_TYPE_AUDIO: return 1;
            case C.TRACK_TYPE_VIDEO: return 2;
            case C.TRACK_TYPE_TEXT: return 3;
            default: return 0;
        }
    }

    /**
     * Watermark annotations from a JSON array of {"text", "color" ("#rrggbb"), "alpha" (0-255),
     * "size" (dp), "interval" (ms)}.
     */
    public static Annotation[] parseAnnotations(String json) throws JSONException {
        JSONArray list = new JSONArray(json);
        Annotation[] annotations = new Annotation[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            annotations[i] = new Annotation(a.getString("text"), Color.parseColor(a.optString("color", "#ffffff")),
                    a.optInt("alpha", 160), a.optInt("size", 14), a.optInt("interval", 10000));
        }
        return annotations;
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** Offline track ids pack the DASH period, adaptation set and representation ids. */
    public static int makeTrackId(int periodId, int adaptationSetId, int representationId) {
        return ((periodId & 0xff) << 24) | ((adaptationSetId & 0xfff) << 12) | (representationId & 0xfff);
    }

    /** The licence url of an offline download: the metadata's licence url with the playback token. */
    public static String buildLicenseUrl(String licenseUrl, String playbackToken) {
        return licenseUrl + (licenseUrl.contains("?") ? "&" : "?") + "token=" + playbackToken;
    }
}
