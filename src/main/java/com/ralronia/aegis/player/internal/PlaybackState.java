package com.ralronia.aegis.player.internal;

import com.ralronia.aegis.player.VdoPlayer;

/**
 * A bookmarked playback state that can be used to restore the player.
 */
public class PlaybackState {
    final VdoPlayer.VdoInitParams initParams;
    final long position;
    final String contentId;

    PlaybackState(VdoPlayer.VdoInitParams initParams, long position, String contentId) {
        this.initParams = initParams;
        this.position = position;
        this.contentId = contentId;
    }
}
