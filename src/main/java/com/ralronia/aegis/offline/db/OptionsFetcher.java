/*
 * Fetches download options for one DASH media item on a private worker thread and reports the
 * result on the thread that called fetch. fetch stores its inputs in fields, binds callbackHandler
 * to the caller's Looper and posts loadOptions to the worker. loadOptions reads the metadata JSON,
 * requires a DRM-capable dash type and builds a license URL. It then downloads and parses the
 * manifest through DashOptionsParser and posts onOptionsReceived or onOptionsNotReceived back
 * through callbackHandler. Callbacks run under this object's lock, and they are skipped once
 * cancel has cleared callback.
 */
package com.ralronia.aegis.offline.db;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.util.ErrorMessages;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.player.internal.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class OptionsFetcher {

	private final HandlerThread workerThread;
	private final Handler workerHandler;
	/**
	 * Replaced on every fetch; both notify methods post through whichever handler is current when
	 * they run.
	 */
	private Handler callbackHandler;

	private String metaJson;
	private String playbackInfo;
	private String otp;
	private String signature;
	/**
	 * Read under this object's lock inside the posted runnables; cancel sets it to null so that
	 * later results are dropped.
	 */
	private OptionsDownloader.Callback callback = null;

	public OptionsFetcher() {
		// Started once in the constructor, so every load is serialized on this single worker
		// looper.
		workerThread = new HandlerThread("OpF");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	synchronized public void fetch(String playbackInfo, String otp, String signature, String metaJson, OptionsDownloader.Callback callback) {
		// Looper.myLooper() returns null on a thread without a Looper, so fetch must be called
		// from a Looper thread such as the main thread.
		this.callbackHandler = new Handler(Looper.myLooper());

		// loadOptions reads these fields when it runs on the worker, not at post time.
		this.playbackInfo = playbackInfo;
		this.otp = otp;
		this.signature = signature;
		this.metaJson = metaJson;
		this.callback = callback;

		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					loadOptions();
				} catch (JSONException|IOException|IllegalArgumentException e) {
					DebugLog.warn("DOptF", Log.getStackTraceString(e));

					final int code;
					final boolean json = e instanceof JSONException;
					final boolean illegal = e instanceof IllegalArgumentException;
					final boolean encoding = e instanceof UnsupportedEncodingException;
					// UnsupportedEncodingException is a subclass of IOException, so it is tested
					// separately. JSON, argument and encoding failures map to 3100, and any other
					// IOException, such as a failed manifest download, maps to 5124.
					if (json || illegal || encoding) {
						code = 3100;
					} else {
						code = 5124;
					}
					ErrorDescription errorDescription = new ErrorDescription(code, ErrorMessages.getMessage(code), -1);
					notifyOptionsNotReceived(errorDescription, e);
				}
			}
		});
	}

	synchronized public void cancel() {
		// Clearing callback under the lock guarantees that no notification already posted reaches
		// the caller afterwards. quit() stops the worker looper and drops its pending messages.
		callback = null;
		workerThread.quit();
	}

	private void loadOptions() throws JSONException,IOException,IllegalArgumentException {
		MediaJsonParser mediaJsonParser = new MediaJsonParser(metaJson);
		String type = findDashType(mediaJsonParser);

		// findDashType returns only "dash" or null, so this rejects media without a supported DRM
		// dash type.
		if (type == null || !type.equals("dash")) {
			notifyOptionsNotReceived(new ErrorDescription(1220,
					ErrorMessages.getMessage(1220), -1), null);
			return;
		}

		String manifestUrl = mediaJsonParser.getManifestUrl(type);
		if (manifestUrl == null) {
			notifyOptionsNotReceived(new ErrorDescription(3100,
					ErrorMessages.getMessage(3100), -1), null);
			return;
		}
		String licenseUrl = mediaJsonParser.getPlaybackUrl();
		// Throws IllegalArgumentException when both signature and otp are null, which fetch
		// reports as 3100.
		String playbackToken = buildPlaybackToken(playbackInfo, otp, signature);
		licenseUrl = DebugLog.buildLicenseUrl(licenseUrl, playbackToken);

		String keyId;
		try {
			// Only the first key id is used; a JSONException here is not fatal and leaves keyId
			// null.
			keyId = mediaJsonParser.getKeyIds()[0];
		} catch (JSONException e) {
			DebugLog.warn("DOptF", Log.getStackTraceString(e));
			keyId = null;
		}

		DashManifest manifestObj = loadManifest(manifestUrl);
		DashOptionsParser optionsParser = new DashOptionsParser();
		DashOptions dashOptions = optionsParser.parseManifest(manifestObj);
		// Identity comparison works because the parser returns the shared EMPTY instance on every
		// failure path.
		if (dashOptions == DashOptions.EMPTY) {
			notifyOptionsNotReceived(new ErrorDescription(3100,
					ErrorMessages.getMessage(3100), -1), null);
			return;
		}
		String mediaId = DebugLog.decodePlaybackInfo(playbackInfo);
		MediaInfo mediaInfo = new MediaInfo(3, mediaId, mediaJsonParser.getTitle(),
				mediaJsonParser.getDescription(), mediaJsonParser.getDurationMs());
		notifyOptionsReceived(new DashDownloadOptions(mediaId, mediaInfo, dashOptions.tracks, dashOptions.baseUrls,
				metaJson, manifestUrl, keyId, licenseUrl));
	}

	private static DashManifest loadManifest(String manifestUrl) throws IOException {
		HttpDataSource.Factory httpFactory = new DefaultHttpDataSourceFactory("OpF");
		// Blocking HTTP download, which is acceptable because it runs only on the worker thread.
		return DashUtil.loadManifest(httpFactory.createDataSource(), Uri.parse(manifestUrl));
	}

	private void notifyOptionsReceived(final DownloadOptions options) {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				// Holding the lock stops cancel from clearing callback between the null check and
				// the call.
				synchronized(OptionsFetcher.this) {
					if (callback != null) {
						callback.onOptionsReceived(options);
					}
				}
			}
		});
	}

	private void notifyOptionsNotReceived(final ErrorDescription error, Throwable throwable) {
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized(OptionsFetcher.this) {
					if (callback != null) {
						callback.onOptionsNotReceived(error);
					}
				}
			}
		});
	}

	/**
	 * Looks for the "dash" type among
	 * {@link com.ralronia.aegis.media.util.MediaJsonParser#getSupportedTypes()}
	 * that has a license url and can be played on this device.
	 *
	 * @return "dash" if such a type is found, else null.
	 */
	private String findDashType(MediaJsonParser mediaJsonParser) throws JSONException {
		// pick dash type
		String[] types = mediaJsonParser.getSupportedTypes();
		DebugLog.debug("DOptF", Arrays.toString(types));
		for (String type : types) {
			if ("dash".equals(type)) {
				// additional drm requirement
				boolean drm = false;
				try {
					drm = mediaJsonParser.getPlaybackUrl() != null;
				} catch (JSONException ignored) {
				}
				if (drm && DebugLog.isDrmSupported())
					return "dash";
			}
		}
		return null;
	}

	private static String buildPlaybackToken(String playbackInfo, String otp, String signature) throws JSONException, UnsupportedEncodingException, IllegalArgumentException {
		JSONObject json = new JSONObject();
		// signature wins over otp when both are given.
		if (signature != null) {
			json.put("signature", signature);
		} else if (otp != null) {
			json.put("otp", otp);
		} else {
			throw new IllegalArgumentException();
		}
		json.put("playbackInfo", playbackInfo);
		// For example, signature "s" and playbackInfo "p" give a JSON object with keys signature
		// and playbackInfo. Its UTF-8 bytes are encoded as URL-safe Base64 on a single line, with
		// no line breaks.
		return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
	}

}
