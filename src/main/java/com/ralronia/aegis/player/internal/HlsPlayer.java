/*
 * Plays an HLS stream through ExoPlayer after first resolving the stream URL with a metadata
 * request built from the request's otp. loadSource parses subtitle entries into loadedItems,
 * installs a process-wide cookie manager and posts fetchMetadata to a dedicated network thread. On
 * success, fetchMetadata stores url, the media fields and the response cookies, then sends
 * EVENT_START_PLAYBACK to handler. startPlayback reads url, builds the player and merges the HLS
 * source with one sideloaded VTT source per subtitle entry. Failures at either stage become
 * PlayerError objects with a numeric code and are sent as EVENT_LOAD_ERROR, and the remaining
 * methods map ExoPlayer renderer, group and track indices to and from Track objects.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.media.util.ErrorMessages;
import com.ralronia.aegis.media.util.MediaJsonParser;
import com.ralronia.aegis.network.SessionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HlsPlayer extends ExoPlayerController {

  /**
   * Background thread for the blocking metadata HTTP call; it is started in the constructor and
   * quit in releaseResources.
   */
  private final HandlerThread networkThread = new HandlerThread("VdoHls:NetworkThread");
  private final Handler networkHandler;

  /**
   * Static, so every HlsPlayer instance passes this one meter to each SimpleExoPlayer it builds in
   * startPlayback.
   */
  private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
  /**
   * Becomes the JVM-wide default CookieHandler through installCookieManager, but only if no other
   * default is already set.
   */
  private static final CookieManager cookieManager = new CookieManager();
  static {
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * HLS playlist URL written by fetchMetadata on networkThread and read by startPlayback; it is
   * null until metadata arrives and again after stop.
   */
  private String url;
  /**
   * Base64-decoded metadata JSON from the last successful fetch, which is also reported to
   * sessionReporter.
   */
  private String metaJson;

  public HlsPlayer(Context context, SurfaceView surfaceView, SessionHandler sessionReporter) {
    super(context, surfaceView, sessionReporter);
    // The thread must be started before getLooper, which waits until the looper exists; the
    // handler then runs posted tasks on that thread.
    networkThread.start();
    networkHandler = new Handler(networkThread.getLooper());
  }

  @Override
  public void releaseResources() {
    super.releaseResources();
    // Ends the network thread's looper, so metadata tasks still queued and not yet started are
    // discarded.
    networkThread.quit();
  }

  @Override
  public void stop() {
    super.stop();
    // Forgets the resolved stream, so a stopped player keeps no URL or metadata from the previous
    // item.
    url = null;
    metaJson = null;
  }

  @Override
  protected void loadSource(final PlaybackRequest request) {
    try {
      // Drops subtitle entries from any earlier load, so buildMediaSource only merges this
      // request's subtitles.
      loadedItems.clear();

      // process sub data if not offline playback
      if (!request.initParams.offlinePlayback) {
        MediaJsonParser parser = new MediaJsonParser(request.metaJson);
        parser.parseSubtitles(loadedItems);
      }
    } catch (JSONException e) {
      // A malformed subtitle list is only logged, and loading continues.
      DebugLog.error("VdoHls", Log.getStackTraceString(e));
    }
    // Runs before the fetch is posted because storeCookies later reads the default handler as a
    // CookieManager.
    installCookieManager();
    networkHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          // Runs on networkThread; results and errors reach the player only as messages to
          // handler.
          fetchMetadata(request.initParams.otp);
        } catch (IOException e) {
          DebugLog.error("VdoHls", "meta data error: " + Log.getStackTraceString(e));
          // Network failures during the metadata call give code 5124, with status -1 because no
          // HTTP status is recorded.
          String message = ErrorMessages.getMessage(5124);
          LoadErrorInfo errorInfo = new LoadErrorInfo("IOException", -1, null, e.getMessage());
          handler.obtainMessage(EVENT_LOAD_ERROR, new PlayerError(5124, message, errorInfo)).sendToTarget();
        } catch (JSONException e) {
          DebugLog.error("VdoHls", "meta data error: " + Log.getStackTraceString(e));
          // Unparseable metadata or a missing required field gives code 3100.
          String message = ErrorMessages.getMessage(3100);
          LoadErrorInfo errorInfo = new LoadErrorInfo("JSONException", -1, null, e.getMessage());
          handler.obtainMessage(EVENT_LOAD_ERROR, new PlayerError(3100, message, errorInfo)).sendToTarget();
        }
      }
    });
  }

  @Override
  protected boolean hasAdaptiveTracks() {
    return false;
  }

  @Override
  protected void startPlayback() throws UnsupportedDrmException {
    // Each playback gets a new DefaultTrackSelector; selectTrack and the query methods read this
    // field and do nothing useful until it is set.
    ExoTrackSelection.Factory trackSelFactory = new AdaptiveTrackSelection.Factory();
    trackSelector = new DefaultTrackSelector(trackSelFactory);

    String captionsLanguage = loadRequest.initParams.preferredCaptionsLanguage;
    String defaultCaptionSetting = loadRequest.captionLanguage;
    // The request's caption language takes priority, and a null value or "none" falls through to
    // the init-param preference; if that is empty, no text language is preferred. For example,
    // captionLanguage "none" with preferredCaptionsLanguage "fr" prefers French.
    if (defaultCaptionSetting != null && !defaultCaptionSetting.equals("none")) {
      trackSelector.setParameters(trackSelector.getParameters()
          .buildUpon().setPreferredTextLanguage(defaultCaptionSetting).build());
    } else if (!DebugLog.isEmpty(captionsLanguage)) {
      trackSelector.setParameters(trackSelector.getParameters()
          .buildUpon().setPreferredTextLanguage(captionsLanguage).build());
    }

    LoadControl loadControl = new DefaultLoadControl();

    // All players built here share the one static bandwidthMeter.
    SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector)
        .setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

    player.addListener(exoEventListener);
    player.setVideoSurfaceView(surfaceView);
    player.addTextOutput(cueOutput);
    player.addVideoListener(videoListener);
    player.addAnalyticsListener(analyticsListener);
    // exoPlayer is assigned before prepare; the track query and selection methods return empty
    // results or do nothing while it is null.
    exoPlayer = player;

    // Uses the url stored by fetchMetadata.
    Uri uri = Uri.parse(url);
    Handler mainHandler = new Handler(Looper.getMainLooper());
    // HLS segments and subtitle files both load through this factory, so they send the same user
    // agent.
    DataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSourceFactory(DebugLog.getUserAgent(context));
    MediaSource mediaSource = buildMediaSource(uri, mediaDataSourceFactory, mainHandler);

    int restoreTime = loadRequest.startPosition;

    // A positive start position is sought before prepare, and resetPosition is then false so
    // prepare keeps that seek. For example, 30000 seeks to 30000 ms, while 0 or a negative value
    // resets to the default start.
    if (restoreTime > 0) {
      DebugLog.debug("VdoHls", "restore to " + restoreTime);
      exoPlayer.seekTo(restoreTime);
    }

    exoPlayer.prepare(mediaSource, restoreTime <= 0, false);
  }

  @Override
  protected PlayerError toPlaybackError(ExoPlaybackException exception) {
    String sourceType;
    int epErrorCode;
    Exception sourceException = null;
    // These defaults (status -1, null URL and cause) remain when the exception carries no HTTP
    // details.
    int sourceStatus = -1;
    String failedUrl = null;
    String cause = null;

    // The code follows the exception type, and source errors are refined further. HTTP failures on
    // a URL containing "m3u8" give 5132, 5133 or 5130 for 4xx, 5xx or other statuses. Other HTTP
    // failures give 5112 or 5113 for 4xx or 5xx and otherwise keep 5110, and parser errors give
    // 6130. For example, a 404 on a segment gives 5112 and a 503 on a playlist gives 5133.
    if (exception.type == ExoPlaybackException.TYPE_SOURCE) {
      sourceType = "source";
      sourceException = exception.getSourceException();
      epErrorCode = 5110;
      if (sourceException != null && sourceException instanceof HttpDataSource.HttpDataSourceException) {
        try {
          // A null dataSpec or uri is caught below, leaving failedUrl null.
          failedUrl = ((HttpDataSource.HttpDataSourceException) sourceException).dataSpec.uri.toString();
        } catch (NullPointerException ignore) {
          // leave the url unset
        }

        // Only InvalidResponseCodeException carries a status; other HTTP exceptions keep -1, which
        // gives 5130 for playlists and keeps 5110 otherwise.
        if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
          sourceStatus = ((HttpDataSource.InvalidResponseCodeException) sourceException).responseCode;
        }

        if (failedUrl != null && failedUrl.contains("m3u8")) {
          if (sourceStatus >= 400 && sourceStatus < 500) {
            epErrorCode = 5132;
          } else if (sourceStatus >= 500 && sourceStatus < 600) {
            epErrorCode = 5133;
          } else {
            epErrorCode = 5130;
          }
        } else if (sourceStatus >= 400 && sourceStatus < 500) {
          epErrorCode = 5112;
        } else if (sourceStatus >= 500 && sourceStatus < 600) {
          epErrorCode = 5113;
        }
      } else if (sourceException != null && sourceException instanceof ParserException) {
        epErrorCode = 6130;
      }
    } else if (exception.type == ExoPlaybackException.TYPE_RENDERER) {
      sourceType = "renderer";
      sourceException = exception.getRendererException();
      epErrorCode = 6120;
    } else {
      sourceType = "unexpected";
      sourceException = exception.getUnexpectedException();
      epErrorCode = 6101;
    }

    if (sourceException != null) {
      // cause holds the inner exception's full stack trace, not just its message.
      cause = Log.getStackTraceString(sourceException);
    }

    LoadErrorInfo errorInfo = new LoadErrorInfo(sourceType, sourceStatus, failedUrl, cause);

    DebugLog.error("VdoHls", "epError: " + errorInfo.toString() + "--"
        + Log.getStackTraceString(exception));

    // get error message
    String message = ErrorMessages.getMessage(epErrorCode);

    return new PlayerError(epErrorCode, message, errorInfo);
  }

  @Override
  protected void selectTrack(Track track) throws NullPointerException {
    // Does nothing until startPlayback has created both the player and the selector.
    if (exoPlayer == null || trackSelector == null) {
      return;
    }

    if (track == Track.DISABLE_CAPTIONS) {
      int textRendererIndex = -1;

      // The loop keeps the last text renderer found, so with several text renderers only that one
      // is disabled, and with none nothing changes.
      for (int i = 0 ; i < exoPlayer.getRendererCount() ; i++) {
        if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
          textRendererIndex = i;
        }
      }

      if (textRendererIndex >= 0) {
        DefaultTrackSelector.ParametersBuilder parametersBuilder =
            trackSelector.buildUponParameters();

        trackSelector.setParameters(parametersBuilder
            .setRendererDisabled(textRendererIndex, true));
      }
      return;
    } else if (track == Track.SET_ADAPTIVE) {
      return;
    }

    // get indices
    int rendererIndex = DebugLog.getRendererIndex(track.id);
    int trackGroupIndex = DebugLog.getTrackGroupIndex(track.id);
    int trackIndex = DebugLog.getTrackIndex(track.id);

    if (!(rendererIndex >= 0 && trackGroupIndex >= 0 && trackIndex >= 0)) {
      DebugLog.error("VdoHls", String.format(Locale.US, "bad index + [%d, %d, %d]", rendererIndex,
          trackGroupIndex, trackIndex));
    }

    else {
      MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

      // No mapping exists before tracks are first selected, so the request is ignored.
      if (trackInfo == null) {
        return;
      }

      TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

      DefaultTrackSelector.SelectionOverride selOverride =
          new DefaultTrackSelector.SelectionOverride(trackGroupIndex, trackIndex);

      DefaultTrackSelector.ParametersBuilder parametersBuilder =
          trackSelector.buildUponParameters();

      // Re-enabling the renderer first lets a selection made after disabling captions take effect;
      // the override then pins the renderer to exactly this group and track.
      parametersBuilder = parametersBuilder.setRendererDisabled(rendererIndex, false);
      parametersBuilder = parametersBuilder.setSelectionOverride(rendererIndex,
          trackGroups, selOverride);
      trackSelector.setParameters(parametersBuilder);
    }
  }

  @Override
  protected Track[] queryAvailableTracks() {
    if (exoPlayer == null || trackSelector == null) {
      return new Track[0];
    }

    MappingTrackSelector.MappedTrackInfo trackInfo =
        trackSelector.getCurrentMappedTrackInfo();

    if (trackInfo == null) {
      return new Track[0];
    }

    List<Track> tracks = new ArrayList<>();

    for (int rendererIndex = 0 ; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {

      TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
      int trackType = exoPlayer.getRendererType(rendererIndex);

      for (int groupIndex = 0 ; groupIndex < trackGroups.length ; groupIndex++) {

        TrackGroup group = trackGroups.get(groupIndex);

        for (int trackIndex = 0; trackIndex < group.length ; trackIndex++) {

          // Only tracks the device reports as fully handled are listed; createTrack receives the
          // three loop indices that selectTrack later reads from the track id.
          if (trackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) !=
              RendererCapabilities.FORMAT_HANDLED) {
            continue;
          }

          DebugLog.debug("VdoHls", "making track "
              + "[" + rendererIndex + ", " + groupIndex + ", " + trackIndex + "]"
              + " (" + trackType + ")");
          Track track = DebugLog.createTrack(rendererIndex, groupIndex, trackIndex, trackType,
              group.getFormat(trackIndex));

          tracks.add(track);
        }
      }
    }

    // return an array
    return tracks.toArray(new Track[tracks.size()]);
  }

  @Override
  protected Track[] querySelectedTracks() {
    if (exoPlayer == null || trackSelector == null) {
      return new Track[0];
    }

    TrackSelectionArray trackSelections = exoPlayer.getCurrentTrackSelections();
    MappingTrackSelector.MappedTrackInfo trackInfo =
        trackSelector.getCurrentMappedTrackInfo();

    // Before any selection exists, the array may be empty or the mapping null, and an empty result
    // is returned.
    if (trackSelections == null || trackSelections.length == 0 || trackInfo == null) {
      return new Track[0];
    }

    List<Track> tracks = new ArrayList<>();

    for (int rendererIndex = 0 ; rendererIndex < trackInfo.getRendererCount() ; rendererIndex++) {
      DebugLog.debug("VdoHls", "r " + rendererIndex);

      // Selections are indexed by renderer, so a null entry means that renderer plays nothing and
      // is skipped.
      TrackSelection selection = trackSelections.get(rendererIndex);

      if (selection == null) {
        continue;
      }

      TrackGroup group = selection.getTrackGroup();
      TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
      // Recovers the group index that selectTrack expects; a group not found among the mapped
      // groups is logged and skipped.
      int groupIndex = trackGroups.indexOf(group);

      if (groupIndex == C.INDEX_UNSET) {
        DebugLog.error("VdoHls", "unexpected tg");
        continue;
      }

      // For an adaptive selection, this reports the track currently chosen within the group.
      int trackIndex = ((ExoTrackSelection) selection).getSelectedIndexInTrackGroup();
      Format selectedFormat = ((ExoTrackSelection) selection).getSelectedFormat();

      Track track = DebugLog.createTrack(rendererIndex, groupIndex, trackIndex,
          exoPlayer.getRendererType(rendererIndex), selectedFormat);

      tracks.add(track);
    }

    return tracks.toArray(new Track[tracks.size()]);
  }

  private MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                      Handler mainHandler) {
    MediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    // Source events are delivered on the main thread.
    videoSource.addEventListener(mainHandler, sourceEventListener);

    if (loadedItems.isEmpty()) {
      return videoSource;
    }

    try {
      MediaSource subtitleSource;
      List<MediaSource> subtitleSources = new ArrayList<>();

      for (MediaJsonParser.MediaTrackEntry entry : loadedItems) {
        // Every entry is treated as WebVTT with no selection flags and its own language, which
        // lets setPreferredTextLanguage in startPlayback choose among them.
        Format textFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT,
            0, entry.language);
        Uri subtitleUri = Uri.parse(entry.url);
        subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(subtitleUri,
            textFormat, C.TIME_UNSET);
        subtitleSources.add(subtitleSource);
      }

      // The video source comes first, then the subtitles in loadedItems order; with two entries
      // the array holds three sources.
      MediaSource[] mediaSources = new MediaSource[subtitleSources.size() + 1];
      mediaSources[0] = videoSource;
      for (int i = 0 ; i < subtitleSources.size() ; i++) {
        mediaSources[i + 1] = subtitleSources.get(i);
      }

      return new MergingMediaSource(mediaSources);
    } catch (Exception e) {
      DebugLog.error("VdoHls", Log.getStackTraceString(e));
      return videoSource;
    }
  }

  /**
   * Fetches the media metadata for an otp and saves the HLS url to {@link #url}.
   * @param otp otp.
   * @throws IOException if http error.
   * @throws JSONException if the metadata cannot be parsed.
   */
  private void fetchMetadata(String otp) throws IOException, JSONException {
    String metaUrlBase = "https://meta.example/a/?p=hls&o=";
    String metaUrl = metaUrlBase + otp;

    URL url = new URL(metaUrl);
    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    httpConn.setRequestMethod("GET");
    // getResponseCode sends the request and blocks until the status arrives.
    int responseCode = httpConn.getResponseCode();

    DebugLog.debug("VdoHls", "response code = " + responseCode);

    if (responseCode == HttpURLConnection.HTTP_OK) {
      // Lines are joined without their line breaks before the body is Base64-decoded.
      BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
      String inputLine;
      StringBuffer response = new StringBuffer();

      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      in.close();

      byte[] data = Base64.decode(response.toString(), Base64.DEFAULT);
      // Decoded with the platform default charset.
      String decodedResponse = new String(data);

      DebugLog.debug("response_decoded", decodedResponse);

      // Stored before parsing, so metaJson is set even if the JSON then fails to parse.
      metaJson = decodedResponse;
      JSONObject jsonObject = new JSONObject(decodedResponse);

      // url, id, title and duration are required and throw JSONException if absent; description
      // falls back to "NA".
      String targetUrl = jsonObject.getString("url");
      DebugLog.debug("targetUrl", targetUrl);

      this.url = targetUrl;

      this.mediaId = jsonObject.getString("id");
      this.mediaTitle = jsonObject.getString("title");
      this.mediaDescription = jsonObject.has("description") ? jsonObject.getString("description") : "NA";
      // Duration arrives in seconds and is truncated to whole milliseconds; for example, 12.3456
      // becomes 12345.
      this.durationMs = (int) (jsonObject.getDouble("duration") * 1000);

      currentMedia = new MediaInfo(1, mediaId, mediaTitle,
          this.mediaDescription, durationMs);

      // Failures in annotations or reporting are only logged, so they do not stop playback from
      // being signalled.
      try {
        if (jsonObject.has("annotations")) {
          loadAnnotations(jsonObject.getString("annotations"));
        }
      } catch (Exception e) {
        DebugLog.error("VdoHls", Log.getStackTraceString(e));
      }

      try {
        reportMeta(metaJson);
      } catch (Exception e) {
        DebugLog.error("VdoHls", Log.getStackTraceString(e));
      }

      // Cookies are stored before playback is signalled, so they are already in the store when
      // stream requests begin.
      storeCookies(httpConn.getHeaderFields());
      handler.obtainMessage(EVENT_START_PLAYBACK).sendToTarget();
    } else {
      DebugLog.debug("VdoHls", "meta call failed: " + responseCode);
      int epErrorCode;
      // For a non-200 status, 4xx gives 5122, 5xx gives 5123, and anything else, such as another
      // 2xx code, gives 5120.
      if (responseCode >= 400 && responseCode < 500) {
        epErrorCode = 5122;
      } else if (responseCode >= 500 && responseCode < 600) {
        epErrorCode = 5123;
      } else {
        epErrorCode = 5120;
      }

      String message = ErrorMessages.getMessage(epErrorCode);

      LoadErrorInfo errorInfo = new LoadErrorInfo("metaError", responseCode, metaUrl, "metaError");
      handler.obtainMessage(EVENT_LOAD_ERROR, new PlayerError(epErrorCode, message, errorInfo)).sendToTarget();
    }
  }

  private void loadAnnotations(String annots) throws JSONException {
    final Annotation[] annotations = DebugLog.parseAnnotations(annots);
    // Null or empty results are dropped without notifying anyone.
    if (annotations == null || annotations.length == 0) return;

    handler.post(new Runnable() {
      @Override
      public void run() {
        // The listener is read when the task runs on handler's thread, not when the annotations
        // were parsed on networkThread.
        InternalPlayer.AnnotationListener listener = annotationListener;
        if (listener != null) listener.onAnnotations(annotations);
      }
    });
  }

  /**
   * Save a bracket of cookies in the header in the default cookiemanager singleton.
   *
   * @param headers bracket of headers recieved.
   */
  private void storeCookies(Map<String, List<String>> headers) {
    if (headers == null) {
      return;
    }

    List<String> cookieHeaders = headers.get("Set-Cookie");
    if (cookieHeaders == null) {
      return;
    }

    // Expects installCookieManager to have set a default handler; loadSource does this before
    // posting the fetch.
    CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

    for (String header : cookieHeaders) {
      // parse each header into a cookie
      HttpCookie cookie = HttpCookie.parse(header).get(0);
      cookieManager.getCookieStore().add(null, cookie);
    }
  }

  private void installCookieManager() {
    // An existing default handler is left in place, so the static manager is only used when none
    // was installed.
    if (CookieHandler.getDefault() == null) {
      CookieHandler.setDefault(cookieManager); // install cookie manager
    }
  }

  private void reportMeta(String metaJson) {
    // Without a session reporter, the metadata is not reported.
    if (sessionReporter != null) {
      sessionReporter.addEvent("hlsMeta", metaJson);
    }
  }
}
