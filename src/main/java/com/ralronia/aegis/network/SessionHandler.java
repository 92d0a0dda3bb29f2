package com.ralronia.aegis.network;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base implementation of an SessionHandler that executes a playback session.
 * A default implementation is used internally.
 *
 */
public abstract class SessionHandler {

    protected SessionListener listener;

    protected final JSONObject sessionInfo;

    /**
     * Call {@link #hasSessionId()} before use
     */
    protected String sessionId;

    protected final long sessionInitTime;

    public boolean hasSessionId() {
        return sessionId != null;
    }

    public int elapsedTime() {
        return (int) (System.currentTimeMillis() - sessionInitTime);
    }

    protected final int timeoutMs;

    protected String mediaId;

    protected String tech; // initial tech

    SessionHandler(Context context, JSONObject embedInfo, String mediaId,
                   JSONObject dimensions, String refUrl, String viewer,
                   SessionListener listener) throws SessionException {
        this(context, embedInfo, mediaId, dimensions, refUrl,
                viewer, listener, 15000);
    }

    SessionHandler(Context context, JSONObject embedInfo, String mediaId,
                   JSONObject dimensions, String refUrl, String viewer,
                   SessionListener listener, int timeoutMs) throws SessionException {
        this.timeoutMs = timeoutMs;
        this.listener = listener;
        this.mediaId = mediaId;
        this.sessionInitTime = System.currentTimeMillis();
        this.sessionInfo = new JSONObject();
        try {
            this.sessionInfo.put("sessionInitTime", sessionInitTime);
            this.sessionInfo.put("embedInfo", embedInfo);
            if (!embedInfo.has("playbackInfo")) {
                this.sessionInfo.put("media", new JSONObject().put("id", mediaId));
            }
            this.sessionInfo.put("dimensions", dimensions);
            this.sessionInfo.put("refUrl", refUrl);
            this.sessionInfo.put("platform", DeviceInfo.platform());
            this.sessionInfo.put("tech", tech);
            this.sessionInfo.put("viewer", viewer);
            this.sessionInfo.put("device", buildDeviceInfo(context));
            this.sessionInfo.put("beats", new JSONArray());
            this.sessionInfo.put("events", new JSONArray());
            this.sessionInfo.put("traces", new JSONArray());
        } catch (JSONException ex) {
            DeviceInfo.logError("CSH", Log.getStackTraceString(ex));
            throw new SessionException("err", ex);
        }
    }

    public abstract void setMedia(String mediaId, String mediaTitle, int duration, String[] techs);

    public abstract void setTech(String playerType);

    public abstract void reportError(JSONObject errorJson, String eventName, String eventPayload);

    public abstract void addBeat(String beatJsonString);

    public abstract void addEvent(String eventName, String eventPayload);


    /**
     * Cleanup all allocated persistent resources. It is recommended to call this method
     * on session end.
     */
    public abstract void close();


    /**
     * An exception thrown when session handler cannot be created from the provided parameters.
     */
    public static class SessionException extends Exception {
        public SessionException(String msg, Throwable throwable) {
            super(msg, throwable);
        }
    }

    /*
    Listener for a session handler; declares no methods.
     */
    public interface SessionListener {

    }

    /**
     * Build the system info object.
     *
     * @param context {@link Context}
     * @return the system info object
     * @throws JSONException
     */
    private static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject androidInfo = new JSONObject();
        androidInfo.put("apiLevel", DeviceInfo.apiLevel());
        androidInfo.put("sdkVersion", DeviceInfo.sdkVersion());
        androidInfo.put("dev", DeviceInfo.device);
        androidInfo.put("man", DeviceInfo.manufacturer);
        androidInfo.put("model", DeviceInfo.model);
        androidInfo.put("brand", DeviceInfo.brand);
        androidInfo.put("prod", DeviceInfo.product);
        androidInfo.put("primaryAbi", DeviceInfo.primaryAbi());
        androidInfo.put("secondaryAbi", DeviceInfo.secondaryAbi());
        androidInfo.put("isDebug", DeviceInfo.isDebugBuild(context));
        androidInfo.put("isSigned", DeviceInfo.isSigned(context));
        androidInfo.put("vendor", DeviceInfo.getInstaller(context));
        return new JSONObject().put("android", androidInfo);
    }

    /**
     * Build a beat object; each argument is stored under its short key.
     *
     * @param isi  is in view
     * @param isif is window in focus
     * @param isvf is video in focus
     * @return the beat object
     * @throws JSONException
     */
    public static JSONObject buildBeat(int t, int pt, int bl, int st, int tp, int tc, double vo,
                                       boolean ib, boolean is, int bw, int fs,
                                       boolean isi, boolean isif, boolean isvf) throws JSONException {
        JSONObject beat = new JSONObject();
        beat.put("t", t);
        beat.put("pt", pt);
        beat.put("bl", bl);
        beat.put("st", st);
        beat.put("tp", tp);
        beat.put("tc", tc);
        beat.put("vo", vo);
        beat.put("ib", ib);
        beat.put("is", is);
        beat.put("bw", bw);
        beat.put("fs", fs);
        beat.put("isInView", isi);
        beat.put("isWindowInFocus", isif);
        beat.put("isVideoInFocus", isvf);
        return beat;
    }
}
