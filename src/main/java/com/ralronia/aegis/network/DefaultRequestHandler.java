/*
 * Implements the reporter's transport. Each call parses its URL on the caller's thread, so a
 * malformed one throws there, then queues the request on a single-thread executor, so requests run
 * in submission order. send writes the JSON body, returns the reply text only for 2xx statuses and
 * disconnects in a finally block. IOExceptions are logged through DeviceInfo.logError and not
 * rethrown.
 */
package com.ralronia.aegis.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** {@link RequestHandler} over HttpURLConnection, sending JSON bodies one at a time on its own thread. */
class DefaultRequestHandler implements RequestHandler {

    /**
     * A single worker thread means a slow PUT delays every later POST until it finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void putWithCallback(String url, final String body, final PlaybackRequests.SessionCallback callback)
            throws MalformedURLException {
        final URL target = new URL(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String sessionId = null;
                try {
                    String reply = send("PUT", target, body);
                    // A blank reply becomes null, and the callback still runs after an IOException
                    // with null, on the executor thread.
                    sessionId = reply == null || reply.trim().isEmpty() ? null : reply.trim();
                } catch (IOException e) {
                    DeviceInfo.logError("DefaultRH", Log.getStackTraceString(e));
                }
                callback.onResponse(sessionId);
            }
        });
    }

    @Override
    public void post(String url, final String body) throws MalformedURLException {
        final URL target = new URL(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send("POST", target, body);
                } catch (IOException e) {
                    DeviceInfo.logError("DefaultRH", Log.getStackTraceString(e));
                }
            }
        });
    }

    @Override
    public void shutdown() {
        // shutdown lets queued requests finish but rejects new ones, so later put or post calls
        // throw from execute.
        executor.shutdown();
    }

    /** Sends body and returns the answer's body, or null when the status is not 2xx. */
    private static String send(String method, URL url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Integer division groups the statuses: 204 / 100 is 2 and passes, while 302 / 100 is
            // 3 and yields null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
