package com.ralronia.aegis.player.internal;

import com.google.android.exoplayer2.text.TextOutput;
import com.ralronia.aegis.network.SessionHandler;
import com.ralronia.aegis.player.VdoPlayer;

/**
 * Internal interface for a video player used by this library.
 */
public interface InternalPlayer extends VdoPlayer {

  /**
   * Interface for listening to video resolution changes during playback.
   *
   * @see InternalPlayer#setVideoSizeListener(VideoSizeListener)
   */
  interface VideoSizeListener {

    /**
     * Called when available video resolution changes as a result of playback.
     *
     * @param width video width in pixels
     * @param height video height in pixels
     * @param pixelWidthHeightRatio display pixel ratio
     */
    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
  }

  /**
   * Interface for listening to new annotations added to watermark view.
   */
  interface AnnotationListener {

    /**
     * Called when new annotations are added to watermark view.
     *
     * @param annotations new annotations
     */
    void onAnnotations(Annotation[] annotations);
  }

  /**
   * Adds a text listener to the player.
   *
   * @param listener text listener
   */
  void addTextListener(TextOutput listener);

  /**
   * Sets a video size listener for the player.
   *
   * @param listener video size listener or null
   */
  void setVideoSizeListener(VideoSizeListener listener);

  /**
   * Sets annotation listener for the player.
   *
   * @param listener annotation listener or null
   */
  void setAnnotationListener(AnnotationListener listener);

  /**
   * Performs media load and initialization.
   *
   * @param request playback request API
   */
  void load(PlaybackRequest request);

  /**
   * Releases all resources being used by the player including network and thread resources.
   */
  void releaseResources();

  /**
   * Represents a playback request.
   */
  class PlaybackRequest {
    public final VdoInitParams initParams;
    public final String metaJson;
    public final int startPosition;
    public final String captionLanguage;
    public final SessionHandler sessionHandler;
    public final String offlineSource;

    public PlaybackRequest(VdoInitParams initParams, String metaJson, int startPosition,
        String captionLanguage, SessionHandler sessionHandler, String offlineSource) {
      this.initParams = initParams;
      this.metaJson = metaJson;
      this.startPosition = startPosition;
      this.captionLanguage = captionLanguage;
      this.sessionHandler = sessionHandler;
      this.offlineSource = offlineSource;
    }
  }
}
