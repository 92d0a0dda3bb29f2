/*
 * Turns player events into calls on a SessionHandler. Every reporting method does nothing when the
 * handler is null. Otherwise it either passes fields straight to setMedia or setTech, or builds a
 * small JSON object and sends it as a string through addEvent or reportError. Both error reports
 * pair a detail object, taken from the PlayerError's errorDetails, with a summary object from
 * buildErrorJson. resolveState stands apart and maps ExoPlayer state into a small integer code.
 * JSON failures propagate to the caller as JSONException.
 */
package com.ralronia.aegis.player.internal;

import com.google.android.exoplayer2.Player;
import com.ralronia.aegis.media.util.ErrorMessages;
import com.ralronia.aegis.network.SessionHandler;

import org.json.JSONException;
import org.json.JSONObject;

final class EventReporter {

    static void reportMeta(SessionHandler csHandler, String metaJson) throws JSONException {
        if (csHandler != null) csHandler.addEvent("gotMeta", metaJson);
    }

    static void reportMedia(SessionHandler csHandler, String mediaId, String title, int duration, String[] techs) throws JSONException {
        if (csHandler != null) {
            csHandler.setMedia(mediaId, title, duration, techs);
        }
    }

    static void reportTech(SessionHandler csHandler, String tech) throws JSONException {
        if (csHandler != null) {
            csHandler.setTech(tech);
        }
    }

    /**
     * Sent as a "vsize" event with keys w, h and pr, for example {"w":1920,"h":1080,"pr":1.0}.
     */
    static void reportVideoSize(SessionHandler csHandler, int videoWidth, int videoHeight, float pixelRatio) throws JSONException {
        if (csHandler == null) return;
        JSONObject videoEvtObj = new JSONObject();
        videoEvtObj.put("w", videoWidth);
        videoEvtObj.put("h", videoHeight);
        videoEvtObj.put("pr", pixelRatio);
        csHandler.addEvent("vsize", videoEvtObj.toString());
    }

    static void reportLoaded(SessionHandler csHandler) throws JSONException {
        sendNamedEvent(csHandler, "loaded");
    }

    /**
     * Like reportError, but adds errorClass and, when given, the meta string, and reports under
     * "loadError". The exception must be non-null, though it is only read after the null-handler
     * check. The response text is cut to 1000 characters by DebugLog.truncate.
     */
    static void reportLoadError(SessionHandler csHandler, String metaJson, String errorClass, PlayerError exception) throws JSONException {
        if (csHandler == null) return;
        JSONObject info = new JSONObject();
        info.put("name", exception.errorDetails.name);
        info.put("errorCode", exception.errorCode);
        info.put("errorClass", errorClass);
        if (metaJson != null) info.put("meta", metaJson);
        info.put("statusCode", exception.errorDetails.statusCode);
        info.put("url", exception.errorDetails.url);
        info.put("response", DebugLog.truncate(exception.errorDetails.response, 1000));
        csHandler.reportError(buildErrorJson(exception.errorCode), "loadError", info.toString());
    }

    /**
     * true sends "bufferStart" and false sends "bufferStop", both with no payload.
     */
    static void reportBuffering(SessionHandler csHandler, boolean isBuffering) throws JSONException {
        if (csHandler == null) return;
        String name = "bufferStart";
        if (!isBuffering) name = "bufferStop";
        sendNamedEvent(csHandler, name);
    }

    /**
     * The requested position goes under "target" in both cases. start picks "seekStart", otherwise
     * "seekComplete".
     */
    static void reportSeek(SessionHandler csHandler, boolean start, int reqPos) throws JSONException {
        if (csHandler == null) return;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("target", reqPos);
        String eventName = "seekStart";
        if (!start) eventName = "seekComplete";
        csHandler.addEvent(eventName, jsonObject.toString());
    }

    static void reportAudioCodec(SessionHandler csHandler, String audioCodec) throws JSONException {
        if (csHandler == null) return;
        JSONObject evObj = new JSONObject();
        evObj.put("cdc", audioCodec);
        csHandler.addEvent("acdc", evObj.toString());
    }

    static void reportVideoCodec(SessionHandler csHandler, String videoCodec) throws JSONException {
        if (csHandler == null) return;
        JSONObject evObj = new JSONObject();
        evObj.put("cdc", videoCodec);
        csHandler.addEvent("vcdc", evObj.toString());
    }

    static void reportError(SessionHandler csHandler, PlayerError exception) throws JSONException {
        if (csHandler == null) return;
        JSONObject evObj = new JSONObject();
        evObj.put("name", exception.errorDetails.name);
        evObj.put("errorCode", exception.errorCode);
        evObj.put("statusCode", exception.errorDetails.statusCode);
        evObj.put("url", exception.errorDetails.url);
        evObj.put("response", DebugLog.truncate(exception.errorDetails.response, 1000));
        csHandler.reportError(buildErrorJson(exception.errorCode), "error", evObj.toString());
    }

    /**
     * Events with no data are sent with a null payload.
     */
    static void sendNamedEvent(SessionHandler csHandler, String name) throws JSONException {
        if (csHandler != null) csHandler.addEvent(name, null);
    }

    /**
     * Summary that accompanies every reported error: hasError is always true, message is looked up
     * from ErrorMessages by the code, and vdo repeats the code.
     */
    private static JSONObject buildErrorJson(int vdoErrorCode) throws JSONException {
        JSONObject errJson = new JSONObject();
        errJson.put("hasError", true);
        errJson.put("message", ErrorMessages.getMessage(vdoErrorCode));
        errJson.put("vdo", vdoErrorCode);
        return errJson;
    }

    /**
     * Returns -1 before preparation and 3 once playback has ended, whatever playWhenReady is.
     * Otherwise it returns 1 when playing is requested and 2 when not. For example, prepared,
     * STATE_READY and playWhenReady false gives 2.
     */
    static int resolveState(boolean prepared, int playbackState, boolean playWhenReady) {
        if (!prepared) {
            return -1;
        }

        if (playbackState == Player.STATE_ENDED) {
            return 3;
        }

        return playWhenReady ? 1 : 2;
    }

}
