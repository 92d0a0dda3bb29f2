/*
 * Runs one GET per load call on a new thread and reads the success or error stream as UTF-8 text.
 * It posts the outcome through a Handler bound when load is called. The shared cancelled flag is
 * checked on that handler's thread and suppresses every callback not yet delivered, including
 * those of loads started after cancel.
 */
package com.ralronia.aegis.media.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a text resource with a GET on a background thread and reports the result on the
 * looper of the thread that called load (the main looper when that thread has none).
 */
public class HttpLoader {

    public interface Listener {
        void onSuccess(Object tag, int httpCode, String body);

        void onFailure(Object tag, int httpCode, String body, Throwable throwable);
    }

    private volatile boolean cancelled = false;

    public void load(final String url, final Object tag, final Listener listener) {
        Looper looper = Looper.myLooper();
        // The handler is captured on the caller's thread before the worker starts, so replies
        // arrive where load was called.
        final Handler replyHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // code stays -1 if the connection fails before a status is read, so onFailure then
                // receives -1, a null body and the IOException.
                int code = -1;
                String body = null;
                Throwable error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    code = conn.getResponseCode();
                    // A non-2xx status reads the error stream, which may be null, in which case
                    // the body passed on is null.
                    InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
                    body = in == null ? null : read(in);
                    conn.disconnect();
                } catch (IOException e) {
                    error = e;
                }
                final int httpCode = code;
                final String text = body;
                final Throwable failure = error;
                replyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        // A 404 whose body was read without error still goes to onFailure, with a
                        // null throwable.
                        if (failure == null && httpCode >= 200 && httpCode < 300) {
                            listener.onSuccess(tag, httpCode, text);
                        } else {
                            listener.onFailure(tag, httpCode, text, failure);
                        }
                    }
                });
            }
        }, "HttpLoader").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
