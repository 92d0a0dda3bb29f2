/*
 * Buffers playback session data (media, tech, error, events, traces, beats) in memory and sends it
 * to a server as a JSON array of "add" operations. Construction builds the session info in the
 * base class, starts a background HandlerThread and sends that info through the transport. Once
 * the callback supplies a session id, the id forms the update URL and a self-rescheduling task
 * flushes buffers every 3000 ms. Mutators and flushes share the object lock, so a flush snapshots
 * and clears the buffers in one step. close stops the loop, flushes a final time, shuts down the
 * transport and quits the thread.
 */
package com.ralronia.aegis.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default {@link SessionHandler} implementation.
 */
class DefaultSessionHandler extends SessionHandler {

    /**
     * Background thread and its handler on which beatRunnable runs; volatile so writes made during
     * construction are visible to the callback thread and to close.
     */
    private volatile HandlerThread handlerThread;
    private volatile Handler handler;
    /**
     * Created in startSession and set to null in close.
     */
    private RequestHandler transport;

    /**
     * Delay between flushes: the first flush runs as soon as the session id arrives, then one runs
     * every 3 s until closed.
     */
    private final int sendIntervalMs = 3000;

    private String sessionUrl;
    /**
     * Once true, mutators drop their input and beatRunnable stops rescheduling itself.
     */
    private volatile boolean closed = false;

    /**
     * Unlike tech, cleared after each flush, so a tech op is sent once per setTech call.
     */
    private String pendingTech;
    private JSONObject media;
    private JSONObject error;
    /**
     * Buffers appended by mutators and emptied together in sendPending.
     */
    private ArrayList<JSONObject> beats = new ArrayList<>();
    private ArrayList<JSONObject> events = new ArrayList<>();
    private ArrayList<JSONObject> traces = new ArrayList<>();

    /**
     * Flushes under the object lock, then reschedules itself in finally, so a thrown exception is
     * logged without ending the loop.
     */
    private Runnable beatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (DefaultSessionHandler.this) {
                    sendPending();
                }
            } catch (Exception ex) {
                // just log & continue
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
            } finally {
                if (!closed) {
                    handler.postDelayed(this, sendIntervalMs);
                }
            }
        }
    };

    /**
     * Making sessionId non-null is what lets sendPending post anything.
     */
    private synchronized void setSessionId(String sessId) {
        this.sessionId = sessId;
        sessionUrl = "https://clipstat.com/api/v2/update/" + this.sessionId;
    }

    DefaultSessionHandler(Context context, JSONObject embedInfo, String mediaId,
                          JSONObject dimensions, String refUrl, String viewer,
                          SessionListener listener) throws SessionException {
        super(context, embedInfo, mediaId, dimensions, refUrl, viewer, listener);
        startSession();
    }

    /**
     * The handler thread must exist before the callback posts beatRunnable to it.
     */
    private void startSession() throws SessionException {
        startHandlerThread();
        try {
            transport = new DefaultRequestHandler();
            DeviceInfo.logDebug("DefaultSH", "sending " + sessionInfo.toString());
            postSession(sessionInfo.toString(),
                    new PlaybackRequests.SessionCallback() {
                        @Override
                        public void onResponse(String sessid) {
                            // With no id the loop never starts, and sendPending, including the
                            // call in close, returns at once.
                            if (sessid == null) {
                                Log.e("DefaultSH", "sessid not obtained");
                                return;
                            }
                            DeviceInfo.logDebug("DefaultSH", "sessid obtained = " + sessid);
                            synchronized (DefaultSessionHandler.this) {
                                setSessionId(sessid);
                                handler.post(beatRunnable);
                            }
                        }
                    });
        } catch (MalformedURLException e) {
            // Wrapping the exception makes the constructor fail with SessionException.
            throw new SessionException("Error creating default csh", e);
        }
    }

    private void startHandlerThread() {
        handlerThread = new HandlerThread("DefaultSH");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void postSession(String requestBody, PlaybackRequests.SessionCallback listener)
            throws MalformedURLException {
        transport.putWithCallback("https://clipstat.com/api/v2/", requestBody, listener);
    }

    @Override
    public void setTech(String tech) {
        if (closed) {
            return;
        }
        // tech keeps the current value while pendingTech marks it for the next flush.
        synchronized (this) {
            this.tech = tech;
            this.pendingTech = tech;
        }
    }

    @Override
    public void setMedia(String id, String title, int duration, String[] tech) {
        if (closed) {
            return;
        }
        // A null tech array yields an empty JSON array rather than no "tech" key.
        JSONArray techJson = new JSONArray();
        if (tech != null) {
            for (String string : tech) {
                techJson.put(string);
            }
        }
        JSONObject mediaInfo = new JSONObject();
        try {
            mediaInfo.put("id", id);
            mediaInfo.put("title", title);
            mediaInfo.put("duration", duration);
            mediaInfo.put("tech", techJson);
        } catch (JSONException ex) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
            // On failure any earlier media stays buffered unchanged.
            return;
        }
        synchronized (this) {
            media = mediaInfo;
        }
    }

    @Override
    public void reportError(JSONObject errorJson, String eventName, String eventPayload) {
        if (closed) {
            return;
        }
        JSONObject evt = new JSONObject();
        try {
            evt.put("name", eventName);
            // Milliseconds since sessionInitTime, truncated to int by elapsedTime.
            evt.put("time", elapsedTime());
            if (eventPayload != null) {
                evt.put("payload", eventPayload);
            }
        } catch (JSONException ex) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
            return;
        }
        synchronized (this) {
            events.add(evt);
            // Only the latest error is kept, so two reports before a flush send the second one's
            // JSON, though both events are queued.
            error = errorJson;
        }
    }

    @Override
    public void addBeat(String beatJsonString) {
        synchronized (this) {
            if (closed) {
                return;
            }
            JSONObject beat;
            try {
                // Invalid JSON is logged and the beat is dropped.
                beat = new JSONObject(beatJsonString);
                DeviceInfo.logDebug("DefaultSH", "save beat: " + beat.toString());
            } catch (JSONException ex) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
                return;
            }
            synchronized (this) {
                beats.add(beat);
            }
        }
    }

    @Override
    public void addEvent(String eventName, String eventPayload) {
        synchronized (this) {
            if (closed) {
                return;
            }
            JSONObject evt = new JSONObject();
            try {
                evt.put("name", eventName);
                evt.put("time", elapsedTime());
                if (eventPayload != null) {
                    evt.put("payload", eventPayload);
                }
            } catch (JSONException ex) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
                return;
            }
            DeviceInfo.logInfo("DefaultSH", "save event " + eventName);
            synchronized (this) {
                events.add(evt);
            }
        }
    }

    @Override
    public synchronized void close() {
        DeviceInfo.logDebug("DefaultSH", "close");
        // Repeated calls return here, so closing twice is harmless.
        if (closed) {
            return;
        }
        closed = true;
        try {
            // Removing the callback before the final flush keeps the loop from running again after
            // it.
            handler.removeCallbacks(beatRunnable);
            sendPending();
            transport.shutdown();
            // quitSafely on API 18 and up lets messages already due finish; older devices use
            // quit.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        } catch (Exception ex) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
        } finally {
            // Runs even if shutdown failed, so the transport is never reused after close.
            transport = null;
            listener = null;
        }
    }

    /**
     * Posts pending data to server. Synchronize on this before use.
     */
    private void sendPending() {
        // Before the session id arrives nothing is sent and the buffers keep growing.
        if (!hasSessionId()) {
            return;
        }
        String payload;
        try {
            synchronized (this) {
                // If buildPayload throws, the clears below are skipped, so buffered data remains
                // for the next flush.
                payload = buildPayload();
                pendingTech = null;
                media = null;
                error = null;
                events.clear();
                traces.clear();
                beats.clear();
            }
        } catch (JSONException ex) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
            // failed to build payload
            return;
        }
        // buildPayload returns null when every buffer is empty.
        if (payload == null) {
            // nothing to post
            return;
        }
        try {
            transport.post(sessionUrl, payload);
        } catch (MalformedURLException ex) {
            // incorrect format, do not retry
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(ex));
        }
    }

    /**
     * Ops follow a fixed order: media, tech, error, events, traces, then beats. Example: media set
     * and two events queued give three ops,
     * [{"op":"add","path":"/media",…},{"op":"add","path":"/events/-",…},{"op":"add","path":"/events/-",…}].
     */
    private String buildPayload() throws JSONException {
        JSONArray ops = new JSONArray();
        if (media != null) {
            ops.put(mediaOp(media));
        }
        if (pendingTech != null) {
            ops.put(techOp(pendingTech));
        }
        if (error != null) {
            ops.put(errorOp(error));
        }
        if (!events.isEmpty()) {
            for (JSONObject evt : events) {
                ops.put(eventOp(evt));
            }
        }
        if (!traces.isEmpty()) {
            for (JSONObject trc : traces) {
                ops.put(traceOp(trc));
            }
        }
        if (!beats.isEmpty()) {
            for (JSONObject beat : beats) {
                ops.put(beatOp(beat));
            }
        }
        return (ops.length() == 0) ? null : ops.toString();
    }

    /**
     * Single-value fields use plain paths such as "/media" and set the whole field.
     */
    private static JSONObject mediaOp(JSONObject media) throws JSONException {
        JSONObject mediaOp = new JSONObject();
        mediaOp.put("op", "add").put("path", "/media").put("value", media);
        return mediaOp;
    }

    private static JSONObject errorOp(JSONObject errorJson) throws JSONException {
        JSONObject errorOp = new JSONObject();
        errorOp.put("op", "add").put("path", "/error").put("value", errorJson);
        return errorOp;
    }

    private static JSONObject techOp(String tech) throws JSONException {
        JSONObject techOp = new JSONObject();
        techOp.put("op", "add").put("path", "/tech").put("value", tech);
        return techOp;
    }

    /**
     * Paths ending in "/-" follow JSON Patch style, where "-" appends to the end of the named
     * array.
     */
    private static JSONObject eventOp(JSONObject evt) throws JSONException {
        JSONObject evtOp = new JSONObject();
        evtOp.put("op", "add").put("path", "/events/-").put("value", evt);
        return evtOp;
    }

    private static JSONObject traceOp(JSONObject trc) throws JSONException {
        JSONObject trcOp = new JSONObject();
        trcOp.put("op", "add").put("path", "/traces/-").put("value", trc);
        return trcOp;
    }

    private static JSONObject beatOp(JSONObject beat) throws JSONException {
        JSONObject beatOp = new JSONObject();
        beatOp.put("op", "add").put("path", "/beats/-").put("value", beat);
        return beatOp;
    }
}
