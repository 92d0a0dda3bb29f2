/*
 * Plays DASH streams protected with Widevine on top of ExoPlayerController, in two stages.
 * loadSource reads the metadata JSON for the title, duration, subtitle entries, manifest URL and
 * licence URL, or for offline playback a local manifest path and a stored key set, then posts
 * EVENT_START_PLAYBACK. startPlayback builds the track selector, a DRM session manager and the
 * media source, and then prepares a SimpleExoPlayer. Load failures are posted as EVENT_LOAD_ERROR,
 * and toPlaybackError maps playback exceptions to numeric PlayerError codes. Track methods read
 * and override selections through the shared DefaultTrackSelector, naming each track by its
 * renderer, group and track indices.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.media.util.ErrorMessages;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.network.SessionHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExoPlayer based media player for DASH streams
 */
public final class DashPlayer extends ExoPlayerController {

	/**
	 * Static, so every instance shares one bandwidth estimate. It is given to the player and to
	 * the online segment data source, so adaptive selection sees measured throughput.
	 */
	private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
	private static final CookieManager cookieManager = new CookieManager();
	static {
		// Only cookies set by the server that served the request are kept; the manager takes
		// effect only once installCookieManager makes it the process default.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * A remote URL for online playback, or a local file path for offline playback (startPlayback
	 * wraps it in a File); stop resets it to null.
	 */
	private String manifestUrl;
	/**
	 * Online, the playback URL cut at its first "/wv"; offline, the playback URL unchanged.
	 */
	private String licenseUrl;

	// offline playback
	private byte[] offlineKey;
	/**
	 * Must be assigned before buildDashSource or buildMergedSource runs, because both read this
	 * field rather than taking it as a parameter.
	 */
	private DrmSessionManager drmSessionManager;

	/**
	 * Creates an ExoPlayer based DASH player instance.
	 * @param context context
	 * @param surfaceView player surface
	 * @param sessionHandler session handler
	 */
	public DashPlayer(Context context, SurfaceView surfaceView, SessionHandler sessionHandler) {
		super(context, surfaceView, sessionHandler);
	}

	/**
	 * @hide
	 * release resources
	 */
	@Override
	public void releaseResources() {
		super.releaseResources();
	}

	/**
	 * @hide
	 * stop player and free up acquired resources
	 */
	@Override
	public void stop() {
		super.stop();
		// Clearing these after the base stop means the next loadSource must set them again before
		// startPlayback reads them.
		manifestUrl = null;
		licenseUrl = null;
		offlineKey = null;
	}

	/**
	 * Load the given media into this player.
	 * This method does not actually start the content download but only loads the
	 * meta data and extracts the tracks.
	 * @param mediaLoadRequest specifies the media to be loaded
	 */
	@Override
	protected void loadSource(InternalPlayer.PlaybackRequest mediaLoadRequest) {
		// Set inside the try; the catch always returns, so the value is defined wherever it is
		// used below.
		String cencLicenseUrl;
		try {
			/* Pre-process meta-data and obtain playback info */
			parseMediaInfo(mediaLoadRequest.metaJson);

			/* find media urls */
			MediaJsonParser mediaJsonParser = new MediaJsonParser(mediaLoadRequest.metaJson);
			try {
				// Cleared first so subtitle entries from an earlier load never carry over; offline
				// loads leave the list empty.
				loadedItems.clear();
				if (!mediaLoadRequest.initParams.offlinePlayback) {
					mediaJsonParser.parseSubtitles(loadedItems);
				}
			} catch (JSONException e) {
				// A subtitle parse failure only loses captions; playback setup continues.
				DebugLog.e("VdoDash", Log.getStackTraceString(e));
				// proceed anyway
			}

			if (!mediaLoadRequest.initParams.offlinePlayback) {
				// Offline loads leave manifestUrl unset here, and it is filled from offlineSource
				// below.
				manifestUrl = mediaJsonParser.getManifestUrl("dash");
			}
			cencLicenseUrl = mediaJsonParser.getPlaybackUrl();
		} catch (JSONException | NumberFormatException e) {
			// Metadata failures, such as a missing title or duration or a bad number, become code
			// 3100 with response code -1 and no request data; returning skips
			// EVENT_START_PLAYBACK.
			DebugLog.e("VdoDash", Log.getStackTraceString(e));
			final String defaultMetaDataErrorMessage
					= ErrorMessages.getMessage(3100);

			LoadErrorInfo sourceEventError = new LoadErrorInfo(e.getClass().getSimpleName(),
					-1, null, e.getMessage());
			PlayerError playerError = new PlayerError(3100,
					defaultMetaDataErrorMessage, sourceEventError);
			// source error
			handler.obtainMessage(EVENT_LOAD_ERROR, playerError).sendToTarget();
			return;
		}

		if (mediaLoadRequest.initParams.offlinePlayback) {
			try {
				String backupInfo = cencLicenseUrl;
				mediaId = mediaLoadRequest.initParams.mediaId;
				licenseUrl = backupInfo;
				// offlineSource must hold the local manifest path under "ext_manf" and the Base64
				// key-set id under "ext_k". A JSON, Base64 or null failure here is reported as
				// 4101.
				manifestUrl = new JSONObject(mediaLoadRequest.offlineSource).getString("ext_manf");
				offlineKey = Base64.decode(new JSONObject(mediaLoadRequest.offlineSource).getString("ext_k"), Base64.DEFAULT);
			} catch (JSONException | IllegalArgumentException | NullPointerException e) {
				DebugLog.e("VdoDash", Log.getStackTraceString(e));
				final String defaultSourceErrorMessage
						= ErrorMessages.getMessage(4101);

				LoadErrorInfo sourceEventError = new LoadErrorInfo(e.getClass().getSimpleName(),
						-1, null, e.getMessage());
				PlayerError playerError = new PlayerError(4101,
						defaultSourceErrorMessage, sourceEventError);
				// source error
				handler.obtainMessage(EVENT_LOAD_ERROR, playerError).sendToTarget();
				return;
			}
		} else {
			try {
				mediaId = DebugLog.decodePlaybackInfo(mediaLoadRequest.initParams.playbackInfo);
				// stripWvSuffix throws IllegalArgumentException when "/wv" is absent, which lands
				// in the 4101 catch below.
				licenseUrl = stripWvSuffix(cencLicenseUrl);
			} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
				DebugLog.e("VdoDash", Log.getStackTraceString(e));
				final String defaultPIErrorMessage
						= ErrorMessages.getMessage(4101);

				LoadErrorInfo sourceEventError = new LoadErrorInfo(e.getClass().getSimpleName(),
						-1, null, e.getMessage());
				PlayerError playerError = new PlayerError(4101,
						defaultPIErrorMessage, sourceEventError);
				// source error
				handler.obtainMessage(EVENT_LOAD_ERROR, playerError).sendToTarget();
				return;
			}
		}

		DebugLog.d("VdoDash", "[" + manifestUrl + ", " + licenseUrl + "]");

		// Built only after both branches succeed, so a failed load never replaces currentMedia.
		currentMedia = new MediaInfo(1, mediaId, mediaTitle,
				mediaDescription, durationMs);
		// Installed before playback so ExoPlayer's HttpURLConnection-based sources share one
		// cookie store across manifest, segment and licence requests.
		installCookieManager();

		// source loaded
		handler.obtainMessage(EVENT_START_PLAYBACK).sendToTarget();
	}

	/**
	 * prepare playback of media that has been loaded via {@link #loadSource(InternalPlayer.PlaybackRequest)}
	 * @throws UnsupportedDrmException if the DRM scheme is not supported
	 */
	@Override
	protected void startPlayback() throws UnsupportedDrmException {

		// trackSelector
		AdaptiveTrackSelection.Factory trackSelectionFactory =
				new AdaptiveTrackSelection.Factory();
		// A fresh selector for each playback. queryAvailableTracks, querySelectedTracks,
		// selectTrack and hasAdaptiveTracks all read this field.
		trackSelector = new DefaultTrackSelector(trackSelectionFactory);

		// captions
		String captionsLanguage = loadRequest.initParams.preferredCaptionsLanguage;
		String licenseCaptionLanguage = loadRequest.captionLanguage;
		// The request's caption language wins unless it is null or "none"; only then is the
		// init-param preference used. For example, captionLanguage "none" with preferred "en"
		// selects "en".
		if (licenseCaptionLanguage != null && !licenseCaptionLanguage.equals("none")) {
			// license preference takes priority
			trackSelector.setParameters(trackSelector.getParameters().buildUpon()
					.setPreferredTextLanguage(licenseCaptionLanguage).build());
		} else if (!DebugLog.isEmpty(captionsLanguage)) {
			trackSelector.setParameters(trackSelector.getParameters().buildUpon()
					.setPreferredTextLanguage(captionsLanguage).build());
		}

		// source
		String userAgent = DebugLog.getUserAgent(context);
		MediaSource mediaSource = null;
		// Source events are delivered on the main thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		if (loadRequest.initParams.offlinePlayback) {
			// Each DRM manager is created before its source, because the source builders attach
			// the drmSessionManager field. Offline uses the stored key set with a local file URI;
			// online merges the remote manifest with subtitle sources.
			drmSessionManager = createOfflineDrmManager(offlineKey, licenseUrl);
			mediaSource =
					buildDashSource(Uri.fromFile(new File(manifestUrl)), userAgent, mainHandler);
		} else {
			drmSessionManager = createOnlineDrmManager(userAgent, licenseUrl);
			mediaSource =
					buildMergedSource(Uri.parse(manifestUrl), userAgent, mainHandler);
		}

		// exoplayer
		SimpleExoPlayer player = new SimpleExoPlayer.Builder(context,
				new DefaultRenderersFactory(context,
						DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF))
				.setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
		// Listeners come from the base controller. exoPlayer is assigned only once fully wired,
		// and the track methods check it before use.
		player.addListener(exoEventListener);
		player.setVideoSurfaceView(surfaceView);
		player.addTextOutput(cueOutput);
		player.addVideoListener(videoListener);
		player.addAnalyticsListener(analyticsListener);
		exoPlayer = player;

		// restore pos
		int startPosition = loadRequest.startPosition;
		if (startPosition > 0) {
			DebugLog.d("VdoDash", "restore to " + startPosition);
			// seekTo takes milliseconds. For example, startPosition 30000 seeks to 30 s before
			// prepare.
			player.seekTo(startPosition);
		}

		// resetPosition is true only when no start position was given, so a seek done above
		// survives prepare; state is not reset.
		player.prepare(mediaSource, startPosition <= 0, false);
	}

	/**
	 * convert playback error from player to PlayerError obj
	 * @param playbackException ExoPlayer exception
	 * @return PlayerError
	 */
	@Override
	protected PlayerError toPlaybackError(ExoPlaybackException playbackException) {
		// playback exception types
		final int exceptionType = playbackException.type;
		// The label is stored in LoadErrorInfo as the error type.
		final String errorType;
		if (exceptionType == ExoPlaybackException.TYPE_SOURCE) {
			errorType = "source";
		} else if (exceptionType == ExoPlaybackException.TYPE_RENDERER) {
			errorType = "renderer";
		} else {
			errorType = "unexpected";
		}

		// set error code depending on the type of exception
		int errorCode;
		String errorMessage;
		// -1 means no HTTP response code was available.
		int responseCode = -1;
		String requestData = null;
		String stackTrace = null;

		Exception cause;

		if (playbackException.type == ExoPlaybackException.TYPE_SOURCE) {
			cause = playbackException.getSourceException();
			if (cause != null && cause instanceof HttpDataSource.HttpDataSourceException) {
				// network or http error
				HttpDataSource.HttpDataSourceException sourceException
						= (HttpDataSource.HttpDataSourceException) cause;
				try {
					// If the data spec or its URI is null, requestData stays null and the failure
					// is classed as a segment error.
					requestData = sourceException.dataSpec.uri.toString();
				} catch (NullPointerException e) {
					// ignore
				}

				if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
					HttpDataSource.InvalidResponseCodeException responseCodeException
							= (HttpDataSource.InvalidResponseCodeException) cause;
					responseCode = responseCodeException.responseCode;
				}
				// Any request URL containing "mpd" counts as the manifest. For example, a 404 on
				// ".../a.mpd" gives 5132, a 503 on a segment gives 5113, and an IOException with
				// no status (-1) gives 5110.
				if (requestData != null && requestData.contains("mpd")) {
					if (responseCode >= 400 && responseCode < 500) {
						// manifest download failure (client error)
						errorCode = 5132;
					} else if (responseCode >= 500 && responseCode < 600) {
						// manifest download failure (server error)
						errorCode = 5133;
					} else {
						// manifest download failure (other cases)
						errorCode = 5130;
					}
				} else {
					if (responseCode >= 400 && responseCode < 500) {
						// media segment download failure (client error)
						errorCode = 5112;
					} else if (responseCode >= 500 && responseCode < 600) {
						// media segment download failure (server error)
						errorCode = 5113;
					} else {
						// media segment download failure (other cases)
						errorCode = 5110;
					}
				}
			} else if (cause != null && cause instanceof ParserException) {
				// source manifest parse error (unexpected data)
				errorCode = 6130;
			} else if (cause instanceof DrmSession.DrmSessionException) {
				// ExoPlayer 2.14 reports a failed DRM session through the source
				errorCode = mapDrmError((DrmSession.DrmSessionException) cause);
			} else {
				// other source error
				errorCode = 5110;
			}
		} else if (playbackException.type == ExoPlaybackException.TYPE_RENDERER) {
			// A renderer failure is mapped by its cause: DRM session errors through mapDrmError,
			// codec crypto errors through mapCryptoError, anything else 6120.
			cause = playbackException.getRendererException();
			if (cause != null && cause instanceof DrmSession.DrmSessionException) {
				errorCode = mapDrmError((DrmSession.DrmSessionException)cause);
			} else if (cause != null && cause instanceof MediaCodec.CryptoException) {
				errorCode = mapCryptoError((MediaCodec.CryptoException)cause);
			} else {
				// renderer error
				errorCode = 6120;
			}
		} else {
			cause = playbackException.getUnexpectedException();
			// unexpected playback error
			errorCode = 6101;
		}

		// The stack trace is attached only when a cause exists; unexpected errors can have none.
		if (cause != null) {
			stackTrace = Log.getStackTraceString(cause);
		}
		LoadErrorInfo errorInfo
				= new LoadErrorInfo(errorType, responseCode, requestData, stackTrace);
		DebugLog.e("VdoDash",
				"epError: " + errorInfo.toString() + "--" + Log.getStackTraceString(playbackException));
		// A message from the licence server, found anywhere in the cause chain, is shown with the
		// code appended: message "M" with 6178 gives "M (6178)". Otherwise the standard text for
		// the code is used.
		String licenseServerMessage = licenseServerMessage(cause);
		errorMessage = licenseServerMessage != null ? licenseServerMessage + " (" + errorCode + ")"
				: ErrorMessages.getMessage(errorCode);
		return new PlayerError(errorCode, errorMessage, errorInfo);
	}

	/**
	 * checks whether the video renderer plays adaptively, i.e. has no selection override
	 */
	@Override
	protected boolean hasAdaptiveTracks() {
		if (trackSelector == null) {
			return false;
		}

		// find video renderer
		int videoRenderer = -1;
		// If several renderers are video, the loop keeps the last one's index.
		for (int r = 0; r < exoPlayer.getRendererCount(); r++) {
			if (exoPlayer.getRendererType(r) == C.TRACK_TYPE_VIDEO) {
				videoRenderer = r;
			}
		}
		if (videoRenderer < 0) {
			return false;
		}

		MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
		if (info == null) {
			return false;
		}

		TrackGroupArray trackGroups = info.getTrackGroups(videoRenderer);
		// Adaptive means no override is set on the video renderer's groups; selectTrack with
		// SET_ADAPTIVE clears such overrides.
		return trackGroups != null
				&& !trackSelector.getParameters()
				.hasSelectionOverride(videoRenderer, trackGroups);
	}

	/**
	 * select a track to play
	 * @param selected track to play
	 */
	@Override
	protected void selectTrack(Track selected) throws NullPointerException {
		if (exoPlayer == null || trackSelector == null) {
			return;
		}
		// Compared by identity, so only the shared sentinel instances trigger these branches.
		if (selected == Track.DISABLE_CAPTIONS) {
			// disable text renderer
			int textRenderer = -1;
			for (int r = 0; r < exoPlayer.getRendererCount(); r++) {
				if (exoPlayer.getRendererType(r) == C.TRACK_TYPE_TEXT) {
					textRenderer = r;
				}
			}
			if (textRenderer >= 0) {
				DefaultTrackSelector.ParametersBuilder parametersBuilder
						= trackSelector.buildUponParameters();
				// Disabling the whole text renderer hides captions; choosing a specific track
				// later re-enables it.
				trackSelector.setParameters(parametersBuilder.setRendererDisabled(textRenderer, true));
			}
		} else if (selected == Track.SET_ADAPTIVE) {
			int videoRenderer = -1;
			for (int r = 0; r < exoPlayer.getRendererCount(); r++) {
				if (exoPlayer.getRendererType(r) == C.TRACK_TYPE_VIDEO) {
					videoRenderer = r;
				}
			}
			if (videoRenderer >= 0) {
				DefaultTrackSelector.ParametersBuilder parametersBuilder
						= trackSelector.buildUponParameters();
				// Clearing the overrides hands video selection back to AdaptiveTrackSelection.
				trackSelector.setParameters(parametersBuilder.clearSelectionOverrides(videoRenderer));
			}
		} else {
			// The id carries the same renderer, group and track indices that queryAvailableTracks
			// and querySelectedTracks encode; a negative index means the id could not be read, and
			// the request is dropped.
			int rbi = DebugLog.getRendererIndex(selected.id);
			int tgi = DebugLog.getTrackGroupIndex(selected.id);
			int ti = DebugLog.getTrackIndex(selected.id);
			if (rbi < 0 || tgi < 0 || ti < 0) {
				DebugLog.e("VdoDash", String.format(Locale.US, "bad index + [%d, %d, %d]",
						rbi, tgi, ti));
				return;
			}

			MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
			if (info == null) {
				return;
			}
			TrackGroupArray groups = info.getTrackGroups(rbi);

			DefaultTrackSelector.SelectionOverride selectionOverride =
					new DefaultTrackSelector.SelectionOverride(tgi, ti);

			DefaultTrackSelector.ParametersBuilder parametersBuilder
					= trackSelector.buildUponParameters();
			// The renderer is re-enabled because DISABLE_CAPTIONS may have disabled it, and an
			// override on a disabled renderer would not play.
			parametersBuilder.setRendererDisabled(rbi, false)
					.setSelectionOverride(rbi, groups, selectionOverride);
			trackSelector.setParameters(parametersBuilder);
		}
	}

	/**
	 * query currently available tracks
	 * @return available tracks
	 */
	@Override
	protected Track[] queryAvailableTracks() {
		if (exoPlayer == null || trackSelector == null) {
			// An empty array, never null, when the player is not set up.
			return new Track[0];
		}

		MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
		if (trackInfo == null) {
			return new Track[0];
		}
		final List<Track> availableTracks = new ArrayList<>();
		for (int r = 0; r < trackInfo.getRendererCount(); r++) {
			TrackGroupArray groups = trackInfo.getTrackGroups(r);
			final int rendererType = exoPlayer.getRendererType(r);
			for (int g = 0; g<groups.length; g++) {
				TrackGroup group = groups.get(g);
					for (int t = 0; t<group.length; t++) {
						// Only tracks reported as FORMAT_HANDLED are listed; tracks that exceed
						// device capabilities or are unsupported are left out.
						if (trackInfo.getTrackSupport(r, g, t) == RendererCapabilities.FORMAT_HANDLED) {
							DebugLog.d("VdoDash", "making track [" + r + ", " + g + ", " + t + "] (" + rendererType + ")");
							// The (r, g, t) triple becomes the Track's identity, so passing this
							// Track back to selectTrack addresses the same track.
							availableTracks.add(DebugLog.createTrack(r, g, t, rendererType, group.getFormat(t)));
						}
					}
			}
		}
		return availableTracks.toArray(new Track[availableTracks.size()]);
	}

	/**
	 * query currently active tracks
	 * @return active tracks
	 */
	@Override
	protected Track[] querySelectedTracks() {
		if (exoPlayer == null || trackSelector == null) {
			return new Track[0];
		}

		TrackSelectionArray trackSelections = exoPlayer.getCurrentTrackSelections();

		MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
		if (trackSelections == null || trackSelections.length == 0 || trackInfo == null) {
			return new Track[0];
		}

		final List<Track> selectedTracks = new ArrayList<>();
		for (int r = 0; r < trackInfo.getRendererCount(); r++) {
			DebugLog.d("VdoDash", "r " + r);
			// Selections are indexed by renderer, with null for a renderer that has nothing
			// selected.
			TrackSelection trackSelection = trackSelections.get(r);
			if (trackSelection != null) {
				// get index of track group in tgs for rendererIndex
				int tgi = trackInfo.getTrackGroups(r).indexOf(trackSelection.getTrackGroup());
				if (tgi == C.INDEX_UNSET) {
					DebugLog.e("VdoDash", "unexpected tg");
				} else {
					// The cast is needed because only ExoTrackSelection exposes the currently
					// chosen index and format.
					int ti = ((ExoTrackSelection) trackSelection).getSelectedIndexInTrackGroup();
					Format format = ((ExoTrackSelection) trackSelection).getSelectedFormat();
					selectedTracks.add(DebugLog.createTrack(r, tgi, ti, exoPlayer.getRendererType(r), format));
				}
			}
		}
		return selectedTracks.toArray(new Track[selectedTracks.size()]);
	}

	// builds a DASH source for a local (offline) manifest
	private MediaSource buildDashSource(Uri uri, String userAgent, Handler mainHandler) {
		// DefaultDataSourceFactory reads file URIs, so the local manifest and its segments load
		// without HTTP; no bandwidth meter or subtitle merging is used here.
		MediaSource source = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(buildDataSourceFactory(userAgent)),
				buildDataSourceFactory(userAgent)).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
		source.addEventListener(mainHandler, sourceEventListener);
		return source;
	}

	private DataSource.Factory buildDataSourceFactory(String userAgent) {
		return new DefaultDataSourceFactory(context, userAgent);
	}

	private MediaSource buildMergedSource(Uri uri, String userAgent, Handler mainHandler) {
		// The plain HTTP factory fetches the manifest and subtitles. Segments go through a factory
		// with the bandwidth meter, so only segment downloads feed the adaptive estimate.
		DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
		DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context,
				bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
		MediaSource videoSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(defaultDataSourceFactory),
				httpDataSourceFactory).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
		videoSource.addEventListener(mainHandler, sourceEventListener);

		if (loadedItems.isEmpty()) {
			return videoSource;  // no subtitle tracks, use video's manifest directly
		} else {
			try {
				List<SingleSampleMediaSource> singleSampleMediaSources = new ArrayList<>();
				for (MediaJsonParser.MediaTrackEntry mte : loadedItems) {
					// Each subtitle entry becomes a WebVTT sample source tagged with the entry's
					// language, with duration left unset.
					Format textFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT,
							0, mte.language);
					SingleSampleMediaSource subtitleSource =
							new SingleSampleMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(mte.url),
									textFormat, C.TIME_UNSET);
					singleSampleMediaSources.add(subtitleSource);
				}
				// The video source is at index 0, with subtitles following in loadedItems order;
				// two subtitle entries give an array of three.
				MediaSource[] mediaSources = new MediaSource[singleSampleMediaSources.size() + 1];
				mediaSources[0] = videoSource;
				for (int i=0; i<singleSampleMediaSources.size(); i++) {
					mediaSources[i+1] = singleSampleMediaSources.get(i);
				}
				return new MergingMediaSource(mediaSources);
			} catch (Exception e) {
				DebugLog.e("VdoDash", Log.getStackTraceString(e));
				return videoSource;
			}
		}
	}

	private DrmSessionManager createOnlineDrmManager(String userAgent,
																			String licenseUrl)
			throws UnsupportedDrmException
	{
		// Returns null below API 18, where this manager is not built.
		if (Util.SDK_INT < 18) {
			return null;
		}

		UUID drmSchemeUuid = C.WIDEVINE_UUID;

		DefaultHttpDataSourceFactory dataSourceFactory =
				new DefaultHttpDataSourceFactory(userAgent, null);
		// The true flag makes the callback use licenseUrl even when the content names its own
		// licence server.
		HttpMediaDrmCallback drmCallback =
				new HttpMediaDrmCallback(licenseUrl, true, dataSourceFactory);
		// Passing licenseListener routes licence responses to handleAnnotation; the offline
		// variant below passes no listener, so offline responses are not parsed for annotations.
		WrappedDrmCallback wrappedCallback =
				new WrappedDrmCallback(true, loadRequest.initParams, licenseUrl, drmCallback, licenseListener);

		return new DefaultDrmSessionManager(drmSchemeUuid,
				FrameworkMediaDrm.newInstance(drmSchemeUuid), wrappedCallback, null);
	}

	private DrmSessionManager createOfflineDrmManager(byte[] keySetId,
																			   String licenseUrl)
			throws UnsupportedDrmException
	{
		if (Util.SDK_INT < 18) {
			return null;
		}

		UUID drmSchemeUuid = C.WIDEVINE_UUID;

		// Offline licence requests use the fixed user agent "NA" instead of the device one.
		DefaultHttpDataSourceFactory dataSourceFactory =
				new DefaultHttpDataSourceFactory("NA", null);
		HttpMediaDrmCallback drmCallback =
				new HttpMediaDrmCallback(licenseUrl, true, dataSourceFactory);

		WrappedDrmCallback wrappedCallback =
				new WrappedDrmCallback(true, loadRequest.initParams, licenseUrl, drmCallback);

		DefaultDrmSessionManager drmSessionManager =
				new DefaultDrmSessionManager(drmSchemeUuid,
						FrameworkMediaDrm.newInstance(drmSchemeUuid), wrappedCallback, null);
		// play back using the stored offline key set
		drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId);
		return drmSessionManager;

	}

	private void parseMediaInfo(String metaData) throws JSONException, NumberFormatException {
		JSONObject meta = new JSONObject(metaData);
		mediaTitle = meta.getString("title");
		mediaDescription = meta.has("description") ? meta.getString("description") : "NA";
		// Duration is read in seconds and truncated to milliseconds: 12.3456 gives 12345. A
		// missing title or duration throws JSONException.
		durationMs = (int) (meta.getDouble("duration") * 1000);
	}

	private void handleAnnotation(String annText) throws JSONException,
			UnsupportedEncodingException
	{
		JSONObject annObj = new JSONObject(annText);
		if (!annObj.has("annotationCode")) {
			return;
		}
		// The annotation code is Base64 (NO_WRAP) of UTF-8 text that DebugLog.parseAnnotations
		// turns into Annotation objects.
		String annotationCode = annObj.getString("annotationCode");

		final Annotation[] annotations = DebugLog.parseAnnotations(
				new String(Base64.decode(annotationCode, Base64.NO_WRAP), "UTF-8"));
		// Nothing is posted when parsing yields no annotations.
		if (annotations == null || annotations.length == 0) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the task runs, so one set or cleared after posting is
				// honoured.
				if (annotationListener != null) {
					annotationListener.onAnnotations(annotations);
				}
			}
		});
	}

	private void installCookieManager() {
		// An existing process-wide handler is left in place and never replaced.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(cookieManager);
		}
	}

	private static int mapDrmError(DrmSession.DrmSessionException sessionException) {
		// A MediaDrmCallbackException is unwrapped once, so its own cause is what gets classified;
		// no cause at all gives 1250.
		Throwable drmSessionException = sessionException.getCause();
		if (drmSessionException instanceof MediaDrmCallbackException) {
			drmSessionException = drmSessionException.getCause();
		}
		if (drmSessionException == null) {
			return 1250;
		}

		if (drmSessionException instanceof NotProvisionedException) {
			// device not provisioned
			return 1253;
		} else if (drmSessionException instanceof ResourceBusyException) {
			// drm busy on this device
			return 6161;
		} else if (drmSessionException instanceof WrappedDrmCallback.DrmCallbackException) {
			// request error. check cause
			WrappedDrmCallback.DrmCallbackException drmCallbackException
					= (WrappedDrmCallback.DrmCallbackException) drmSessionException;
			// errorType 1 selects the provisioning-side codes; any other value selects the
			// licence-side codes.
			boolean provisioning = (drmCallbackException.errorType == 1);

			Throwable originalException = drmSessionException.getCause();
			if (originalException != null
					&& originalException instanceof HttpDataSource.InvalidResponseCodeException) {
				// Example: status 403 gives 2005 when provisioning, otherwise 6178; status 502
				// gives 5152 or 6179.
				int sc = ((HttpDataSource.InvalidResponseCodeException) originalException).responseCode;
				if (sc >= 400 && sc < 500) {
					// client error
					return provisioning ? 2005 : 6178;
				} else if (sc >= 500 && sc < 600) {
					// server error
					return provisioning ? 5152 : 6179;
				} else {
					// unexpected http response code
					return provisioning ? 5150 : 6177;
				}
			} else if (originalException != null
					&& originalException instanceof IOException) {
				// network error
				return provisioning ? 5151 : 6177;
			} else {
				// A positive code from the server's response is returned unchanged, ahead of any
				// status-based mapping.
				if (drmCallbackException.errorCode > 0) {
					// error code received in response
					return drmCallbackException.errorCode;
				} else if (drmCallbackException.responseCode >= 400
						&& drmCallbackException.responseCode < 500) {
					// client error
					return provisioning ? 2005 : 6178;
				} else if (drmCallbackException.responseCode >= 500
						&& drmCallbackException.responseCode < 600) {
					// server error
					return provisioning ? 5152 : 6179;
				} else {
					// unexpected http response code
					return provisioning ? 5150 : 6177;
				}
			}
		} else if (drmSessionException instanceof MediaCryptoException) {
			// unable to create MediaCrypto obj
			return 6163;
		} else if (drmSessionException instanceof DeniedByServerException) {
			// provisioning request was declined
			return 6164;
		} else if (drmSessionException instanceof KeysExpiredException) {
			// MediaDrmStateException and MediaDrmResetException are subclasses of
			// IllegalStateException, so they must be tested before the general
			// IllegalStateException branch.
			return 6187;
		} else if (drmSessionException instanceof MediaDrm.MediaDrmStateException) {
			// invalid state/operation or unexpected error
			return 6156;
		} else if (drmSessionException instanceof MediaDrmResetException) {
			return 6157;
		} else if (drmSessionException instanceof IllegalStateException) {
			String message = drmSessionException.getMessage();
			// An unsupported DRM scheme reported this way maps to the same 1250 as the fallback;
			// any other IllegalStateException gives 6155.
			if (message != null && message.contains("Media does not support uuid")) {
				return 1250;
			} else {
				return 6155;
			}
		}
		return 1250;
	}

	// the message of a licence server's refusal, if the error is one
	private static String licenseServerMessage(Throwable cause) {
		// Walks the whole cause chain and returns the first DrmCallbackException's message; that
		// message may itself be null, and then the caller uses the standard text.
		for (Throwable t = cause; t != null; t = t.getCause()) {
			if (t instanceof WrappedDrmCallback.DrmCallbackException) {
				return ((WrappedDrmCallback.DrmCallbackException) t).message;
			}
		}
		return null;
	}

	private static int mapCryptoError(MediaCodec.CryptoException cryptoE) {
		// The framework crypto error codes 1 to 5 each get their own player code; any other value
		// gives 6196.
		switch (cryptoE.getErrorCode()) {
			case 1:
				return 6190;
			case 2:
				return 6191;
			case 3:
				return 6192;
			case 4:
				return 6193;
			case 5:
				return 6194;
			default:
				return 6196;
		}
	}

	private static String stripWvSuffix(String url) {
		// Cuts at the first "/wv" and drops everything after it: "a/b/wv/c" gives "a/b".
		int loc = url.indexOf("/wv");
		if (loc < 0) {
			throw new IllegalArgumentException();
		}
		return url.substring(0, loc);
	}

	/**
	 * listener for annotations
	 */
	private WrappedDrmCallback.LicenseListener licenseListener
			= new WrappedDrmCallback.LicenseListener()
	{
		@Override
		public void onLicenseResponse(String response) {
			// Responses that arrive after the player stopped are ignored.
			if (stopped) {
				return;
			}
			try {
				// Any annotation failure is only logged, so a malformed response never disturbs
				// licence handling.
				handleAnnotation(response);
			} catch (Exception e) {
				DebugLog.e("VdoDash", Log.getStackTraceString(e));
			}
		}
	};
}
