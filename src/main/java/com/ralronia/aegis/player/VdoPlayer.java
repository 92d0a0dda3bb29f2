package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.DebugLog;

import java.util.Arrays;

/**
 * A VdoPlayer is responsible for media playback. Can play both offline as well as online media.
 * <p>
 * To create a VdoPlayer for a particular playback session use a PlayerHost, which provides a way
 * of loading media into a VdoPlayer.
 */

public interface VdoPlayer {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Class representing initialization params needed to load a VdoPlayer instance.
     */
    class VdoInitParams implements Parcelable {

        /**
         * OTP for playback.
         */
        public final String otp;

        /**
         * PlaybackInfo string for playback.
         */
        public final String playbackInfo;

        /**
         * Signature for playback.
         */
        public final String signature;

        /**
         * Preferred captions language.
         */
        public final String preferredCaptionsLanguage;
        public final boolean offlinePlayback;
        public final String mediaId;

        public static VdoInitParams createParamsWithOtp(String otp, String playbackInfo) {
            return new VdoInitParams(otp, null, playbackInfo, null, false, null);
        }

        public static VdoInitParams createParamsWithSignature(String signature, String playbackInfo) {
            return new VdoInitParams(null, signature, playbackInfo, null, false, null);
        }

        public static VdoInitParams createParamsForOffline(String mediaId) {
            return new VdoInitParams(null, null, null, null, true, mediaId);
        }

        /**
         * Builder for {@link VdoInitParams}
         */
        public static class Builder {
            private String otp;
            private String playbackInfo;
            private String signature;
            private String preferredCaptionsLanguage;
            private boolean offlinePlayback;
            private String mediaId;

            public Builder setOtp(String otp) {
                this.otp = otp;
                return this;
            }

            public Builder setPlaybackInfo(String playbackInfo) {
                this.playbackInfo = playbackInfo;
                return this;
            }

            public Builder setSignature(String signature) {
                this.signature = signature;
                return this;
            }

            public Builder setPreferredCaptionsLanguage(String preferredCaptionsLanguage) {
                this.preferredCaptionsLanguage = preferredCaptionsLanguage;
                return this;
            }

            public VdoInitParams build() {
                return new VdoInitParams(otp, signature, playbackInfo, preferredCaptionsLanguage, offlinePlayback, mediaId);
            }
        }

        private VdoInitParams(String otp, String signature, String playbackInfo, String preferredCaptionsLanguage, boolean offlinePlayback, String mediaId) {
            this.otp = otp;
            this.signature = signature;
            this.playbackInfo = playbackInfo;
            this.preferredCaptionsLanguage = preferredCaptionsLanguage;
            this.offlinePlayback = offlinePlayback;
            this.mediaId = mediaId;
        }

        private VdoInitParams(Parcel parcel) {
            this.otp                        = parcel.readString();
            this.signature                  = parcel.readString();
            this.playbackInfo               = parcel.readString();
            this.preferredCaptionsLanguage  = parcel.readString();
            this.offlinePlayback            = (parcel.readInt() != 0);
            this.mediaId                    = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(otp);
            dest.writeString(signature);
            dest.writeString(playbackInfo);
            dest.writeString(preferredCaptionsLanguage);
            dest.writeInt(offlinePlayback ? 1 : 0);
            dest.writeString(mediaId);
        }

        public static final Parcelable.Creator<VdoInitParams> CREATOR = new Parcelable.Creator<VdoInitParams>() {
            @Override
            public VdoInitParams createFromParcel(Parcel source) {
                return new VdoInitParams(source);
            }

            @Override
            public VdoInitParams[] newArray(int size) {
                return new VdoInitParams[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            VdoInitParams that = (VdoInitParams) o;

            return offlinePlayback == that.offlinePlayback
                    && DebugLog.objectsEqual(otp, that.otp)
                    && DebugLog.objectsEqual(signature, that.signature)
                    && DebugLog.objectsEqual(playbackInfo, that.playbackInfo)
                    && DebugLog.objectsEqual(preferredCaptionsLanguage, that.preferredCaptionsLanguage)
                    && DebugLog.objectsEqual(mediaId, that.mediaId);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{otp, signature, playbackInfo, preferredCaptionsLanguage,
                    offlinePlayback, mediaId});
        }
    }

    /**
     * Interface definition for a callback to be invoked when a VdoPlayer is ready to used.
     */
    interface InitializationListener {

        /**
         * Called when the VdoPlayer is ready to use.
         */
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored);

        /**
         * Called when it has been determined that the VdoPlayer could not be properly initialized.
         */
        void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription);
    }

    /**
     * Interface definition for a callback to be invoked on media playback related events.
     */
    interface PlaybackEventListener {

        /**
         * Called when the media contained in the VdoPlayer has finished loading.
         */
        void onLoaded(VdoInitParams vdoInitParams);

        /**
         * Called when media is being loaded in the VdoPlayer.
         */
        void onLoading(VdoInitParams vdoInitParams);

        /**
         * Called if an error occurs while loading the media.
         */
        void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        /**
         * Called if an error occurs other than while loading the media.
         */
        void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        /**
         * Called when the VdoPlayer has finished playing the loaded media.
         */
        void onMediaEnded(VdoInitParams vdoInitParams);

        /**
         * Called with the playback progress.
         */
        void onProgress(long playbackTime);

        /**
         * Called when the VdoPlayer seeks to a new position.
         *
         * @param seekTime in the video
         */
        void onSeekTo(long seekTime);

        /**
         * Called if the player state, described by {@link VdoPlayer#getPlayWhenReady()}
         * and {@link VdoPlayer#getPlaybackState()}, has changed.
         *
         * @param playWhenReady true if the VdoPlayer is playing
         * @param playbackState one of {@link #STATE_IDLE}, {@link #STATE_BUFFERING}, {@link #STATE_READY} or {@link #STATE_ENDED}
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /**
         * Called when the speed of media playback changes.
         *
         * @param playbackSpeed new playback speed
         */
        void onPlaybackSpeedChanged(float playbackSpeed);

        /**
         * Called with buffer information
         *
         * @param bufferTime total time present in buffer
         */
        void onBufferUpdate(long bufferTime);

        /**
         * Called if track selection changes or gets loaded.
         *
         * @param selectedTracks selected tracks
         * @param availableTracks available tracks
         */
        void onTracksChanged(Track[] selectedTracks, Track[] availableTracks);

    }

    /**
     * Thrown if an attempt to perform a VdoPlayer operation is done while the associated PlayerHost is inactive
     * or in an invalid state.
     */
    class PlayerHostNotReadyException extends Exception {

    }

    /**
     * Interface representing the parent container hosting a VdoPlayer.
     */
    interface PlayerHost {

        /**
         * Video stretch mode that keeps the aspect ratio of the video.
         */
        int VIDEO_STRETCH_MODE_MAINTAIN_ASPECT_RATIO = 1;

        /**
         * Video stretch mode that stretches the video to fit the view.
         */
        int VIDEO_STRETCH_MODE_STRETCH_TO_FIT = 2;

        /**
         * Initialize the host.
         */
        void initialize(InitializationListener listener);

        /**
         * Add a listener for initialization events.
         */
        void addInitializationListener(InitializationListener listener);

        /**
         * Remove an already added initialization listener.
         */
        void removeInitializationListener(InitializationListener listener);

        /**
         * Returns the VdoPlayer of the PlayerHost.
         *
         * @return VdoPlayer loaded
         * @throws PlayerHostNotReadyException If PlayerHost is in an invalid state.
         */
        VdoPlayer getPlayer() throws PlayerHostNotReadyException;

    }

    /**
     * Add a listener for player events.
     */
    void addPlaybackEventListener(PlaybackEventListener playbackEventListener);

    /**
     * Remove an already added player event listener.
     */
    void removePlaybackEventListener(PlaybackEventListener playbackEventListener);

    /**
     * Start playback of the given media.
     */
    void load(VdoInitParams vdoInitParams);

    /**
     * Stop any ongoing load of media in the VdoPlayer.
     */
    void stop();

    /**
     * Get the currently loaded media, if any.
     */
    MediaInfo getCurrentMedia();

    /**
     * Used to control if playback should start whenever it is ready.
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * @return the current value of PlayWhenReady
     *
     * @see VdoPlayer#setPlayWhenReady(boolean)
     */
    boolean getPlayWhenReady();

    /**
     * Seek to the given position in the media.
     */
    void seekTo(long seekTime);

    /**
     * Returns the current playback state.
     */
    int getPlaybackState();

    /**
     * Returns the current playhead position in the VdoPlayer.
     */
    long getCurrentTime();

    /**
     * Get the buffered time.
     *
     * @return buffered time
     */
    long getBufferedTime();

    /**
     * Get the duration of the currently loaded media.
     */
    long getDuration();

    /**
     * Returns an array of tracks selected by the player.
     *
     * @return array of selected tracks
     *
     * @see #setSelectedTracks(Track[])
     */
    Track[] getSelectedTracks();

    /**
     * Returns an array of available tracks for selection.
     *
     * @return array of available tracks
     */
    Track[] getAvailableTracks();

    /**
     * Sets the preferred tracks to be selected.
     * @param preferredTracks list of preferred tracks
     */
    void setSelectedTracks(Track[] preferredTracks);

    /**
     * @return true if media is played using adaptive bitrate streaming
     */
    boolean isAdaptive();

    /**
     * @return true if playback speed alteration is supported on current media
     *
     * @see #getPlaybackSpeed()
     * @see #setPlaybackSpeed(float)
     */
    boolean isSpeedControlSupported();

    /**
     * Set playback speed for the player.
     *
     * @param newPlaybackSpeed new playback speed
     */
    void setPlaybackSpeed(float newPlaybackSpeed);

    /**
     * @return playback speed for the player
     *
     * @see #setPlaybackSpeed(float)
     * @see #isSpeedControlSupported()
     */
    float getPlaybackSpeed();

    /**
     * Returns a property value from current playback session.
     *
     * @param key identifying the value to be returned
     * @return value corresponding to the input key
     */
    Object getPlaybackProperty(String key);

    /**
     * Removes any player resources currently being held.
     */
    void release();
}
