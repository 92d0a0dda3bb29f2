/*
 * Fetches download options in two network steps. A downloadOptions call checks its arguments,
 * stores the token, playback info and callback in fields, encodes the playback info, and starts a
 * meta request on the main thread. If that request succeeds, the listener passes the meta text,
 * the stored fields and the callback to a new OptionsFetcher. If it fails, the listener turns the
 * HTTP status or exception into an ErrorDescription for the callback. cancel stops both steps and
 * drops the callback.
 */
package com.ralronia.aegis.offline;

import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.util.ErrorMessages;
import com.ralronia.aegis.media.util.HttpLoader;
import com.ralronia.aegis.offline.db.OptionsFetcher;
import com.ralronia.aegis.player.internal.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class OptionsDownloader
{
    public interface Callback
    {
        void onOptionsReceived(DownloadOptions options);

        void onOptionsNotReceived(ErrorDescription error);
    }

    private String otp;

    private String signature;

    private String playbackInfo;

    private OptionsFetcher optionsFetcher;

    private HttpLoader metaDownloader;

    private Callback callback;

    public void downloadOptionsWithOtp(String otp, String playbackInfo, Callback callback)
    {
        if (otp == null || playbackInfo == null || callback == null) {
            throw new IllegalArgumentException("Argument cannot be null");
        }
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.callback = callback;
        String playbackInfoEnc;
        try {
             // Any of the three encoding exceptions becomes an IllegalArgumentException, and by
             // then the fields above have already been overwritten.
             playbackInfoEnc = DebugLog.encode(playbackInfo);
        } catch (IllegalArgumentException | UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        fetchOptions(playbackInfoEnc);
    }

    public void downloadOptionsWithSignature(String signature, String playbackInfo, Callback callback)
    {
        if (signature == null || playbackInfo == null || callback == null) {
            throw new IllegalArgumentException("Argument cannot be null");
        }
        this.signature = signature;
        this.playbackInfo = playbackInfo;
        this.callback = callback;
        String playbackInfoEnc;
        try {
            playbackInfoEnc = DebugLog.encode(playbackInfo);
        } catch (IllegalArgumentException | UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        fetchOptions(playbackInfoEnc);
    }

    public void cancel()
    {
        // Cleared first, so a failure reported after this point is dropped by notifyFailure.
        callback = null;
        HttpLoader loader = metaDownloader;
        if (loader != null) {
            loader.cancel();
        }
        OptionsFetcher fetcher = optionsFetcher;
        if (fetcher != null) {
            fetcher.cancel();
        }
    }

    private void fetchOptions(final String playbackInfoEnc)
    {
        // A repeated call cancels the earlier meta request before starting a new one.
        HttpLoader loader = metaDownloader;
        if (loader != null) {
            loader.cancel();
        }
        metaDownloader = new HttpLoader();

        // the meta request is started on the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The tag object is never read back, because the listener ignores its first
                // argument.
                metaDownloader.load("https://dev.example/api/meta/"+playbackInfoEnc, new Object()
                        , metaListener);
            }
        });
    }

    private HttpLoader.Listener metaListener = new HttpLoader.Listener() {
        @Override
        public void onSuccess(Object o, int httpRespCode, String meta) {
            if (optionsFetcher != null) {
                optionsFetcher.cancel();
            }
            optionsFetcher = new OptionsFetcher();
            // Both otp and signature are passed, but each downloadOptions call sets only one of
            // them, so the other is null unless an earlier call on this instance set it.
            optionsFetcher.fetch(playbackInfo, otp, signature, meta, callback);
        }

        @Override
        public void onFailure(Object o, int httpRespCode, String body, Throwable throwable) {
            // map the failure to an error code: client error, server error, I/O error or generic
            int errorCode;
            // Status ranges are tested before the throwable, so a 503 that also carries an
            // IOException maps to 5123. For example, a 404 gives 5122, and a status outside
            // 400-599 with an IOException gives 5124.
            if (httpRespCode >= 400 && httpRespCode < 500) {
                errorCode = 5122;
            } else if (httpRespCode >= 500 && httpRespCode < 600) {
                errorCode = 5123;
            } else if (throwable != null && throwable instanceof IOException) {
                errorCode = 5124;
            } else {
                // Covers every other case, such as a status outside 400-599 with a null or non-IO
                // throwable.
                errorCode = 5120;
            }
            ErrorDescription errorDescription = new ErrorDescription(errorCode,
                    ErrorMessages.getMessage(errorCode), httpRespCode);
            notifyFailure(errorDescription);
        }
    };

    private void notifyFailure(ErrorDescription error) {
        // The field is read into a local once, so a concurrent cancel cannot null it between the
        // check and the call.
        Callback cb = callback;
        if (cb != null) {
            cb.onOptionsNotReceived(error);
        }
    }
}
