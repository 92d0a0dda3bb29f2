package com.ralronia.aegis.player.internal;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.ralronia.aegis.player.VdoPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// this class provides a MediaDrmCallback wrapper on top of the actual drm
// callback. When wrapped, key requests are sent as a token to the license
// server and the license is decoded from its json response. Otherwise the
// delegate callback is responsible for returning the appropriate response.
class WrappedDrmCallback implements MediaDrmCallback {
    private final boolean wrapped;
    private final VdoPlayer.VdoInitParams initParams;

    private final LicenseListener listener;
    private final String licenseUrl;
    private final MediaDrmCallback delegate;

    WrappedDrmCallback(boolean wrapped, VdoPlayer.VdoInitParams params, String licenseServerUrl, MediaDrmCallback delegate) {
        this(wrapped, params, licenseServerUrl, delegate, null);
    }

    WrappedDrmCallback(boolean wrapped, VdoPlayer.VdoInitParams params, String licenseServerUrl, MediaDrmCallback delegate, LicenseListener listener) {
        // if this is a wrapped callback
        // params and licenseServerUrl must be given and not blank
        if (wrapped && (params == null || DebugLog.isEmpty(licenseServerUrl))) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.licenseUrl = licenseServerUrl;
        this.wrapped = wrapped;
        this.initParams = params;
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest provisionRequest) throws MediaDrmCallbackException {
        try {
            return delegate.executeProvisionRequest(uuid, provisionRequest);
        } catch (Exception e) {
            throw wrap(new DrmCallbackException(1, e));
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) throws MediaDrmCallbackException {
        try {
            if (!wrapped) {
                // no need to wrap this callback
                // just return the result
                return delegate.executeKeyRequest(uuid, keyRequest);
            } else {
                // key request must be sent to the license server
                JSONObject licenseRequest = new JSONObject();
                String vdcToken = DebugLog.buildToken("wv", initParams, keyRequest.getData());
                licenseRequest.put("token", vdcToken);

                // send the json to the license server
                String licenseResponse = requestLicense(licenseRequest.toString());

                // decode license from json
                if (listener != null) {
                    listener.onLicenseResponse(licenseResponse);
                }
                JSONObject licenseResponseJson = new JSONObject(licenseResponse);
                String wvLicense = licenseResponseJson.getString("license");
                return Base64.decode(wvLicense, Base64.NO_WRAP);
            }
        } catch (DrmCallbackException e) {
            throw wrap(e);
        } catch (IOException | JSONException e) {
            throw wrap(new DrmCallbackException(2, e));
        }
    }

    // ExoPlayer takes callback failures as a MediaDrmCallbackException: it carries ours as its cause
    private MediaDrmCallbackException wrap(DrmCallbackException e) {
        Uri uri = Uri.parse(licenseUrl == null ? "" : licenseUrl);
        return new MediaDrmCallbackException(new DataSpec(uri), uri, Collections.emptyMap(), 0, e);
    }

    protected String requestLicense(String licenseRequest) throws IOException, DrmCallbackException {
        URL url = new URL(licenseUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");

        OutputStreamWriter osWriter = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        osWriter.write(licenseRequest);
        osWriter.flush();
        osWriter.close();

        // get response before moving on
        conn.connect();
        int responseCode = conn.getResponseCode();

        String response = readResponse(conn);

        if (responseCode == 200) {
            return response;
        } else {
            int errorCode = -1;
            String errorMessage = null;
            Throwable cause = null;
            if (responseCode == 403) {
                try {
                    JSONObject errorJson = new JSONObject(response);
                    if (errorJson.has("code")) {
                        errorCode = errorJson.getInt("code");
                    }
                    if (errorJson.has("message")) {
                        errorMessage = errorJson.getString("message");
                    }
                } catch (org.json.JSONException | NullPointerException e) {
                    cause = e;
                }
            }
            throw new DrmCallbackException(2, errorCode, errorMessage, responseCode, cause);
        }
    }

    private static String readResponse(HttpURLConnection conn) throws IOException {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedInputStream in;
        String response;

        if (String.valueOf(conn.getResponseCode()).startsWith("2"))
            in = new BufferedInputStream(conn.getInputStream());
        else
            in = new BufferedInputStream(conn.getErrorStream());

        BufferedReader bf = new BufferedReader(new InputStreamReader(in));
        while ((response = bf.readLine()) != null) {
            stringBuffer.append(response);
        }
        in.close();
        return stringBuffer.toString();
    }

    /**
     * Listener to be notified when a drm license response is received. The listener is called
     * inside the {@link #executeKeyRequest(UUID, ExoMediaDrm.KeyRequest)} method of {@link WrappedDrmCallback}.
     */
    interface LicenseListener {
        /**
         * Called when a drm license response is received from the license server.
         * @param response the raw json string that was received in the license response
         */
        void onLicenseResponse(String response);
    }

    static class DrmCallbackException extends Exception {
        /**
         * The type of error: 1 for provisioning errors, 2 for key request errors.
         */
        public final int errorType;
        /**
         * Error code from the license server, or -1 otherwise.
         */
        public final int errorCode;
        /**
         * Error message from the license server, or possibly null.
         */
        public final String message;
        /**
         * HTTP response code, if a response was received, or -1 otherwise.
         */
        public final int responseCode;

        /**
         * Creates an instance with {@code errorCode} and {@code responseCode} set to -1, {@code message}
         * null, and the given {@code cause}. Use this constructor when no response could be read.
         *
         * @param errorType the type of error that occurred
         * @param cause the cause of the error
         */
        DrmCallbackException(int errorType, Throwable cause) {
            this(errorType, -1, null, -1, cause);
        }

        /**
         * Creates an instance with the given {@code errorCode}, {@code message}, {@code responseCode}
         * and {@code cause}. Use this constructor when the license server returned an error response.
         *
         * @param errorType the type of error that occurred
         * @param errorCode the error code received from the license server
         * @param message an error message received from the license server
         * @param responseCode the HTTP response code from the license server
         * @param cause the cause of the error
         */
        DrmCallbackException(int errorType, int errorCode, String message, int responseCode, Throwable cause) {
            super(cause);
            this.errorType = errorType;
            this.errorCode = errorCode;
            this.message = message;
            this.responseCode = responseCode;
        }
    }
}
