/*
 * Records the playback states a VdoPlayer reports into the test's own list, adding a state only
 * when it differs from the last one recorded; every other callback does nothing.
 */
package com.my.onlinevarsity.ralronia;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoPlayer;

import java.util.List;

/** Records the player's states, each change once. */
class StateRecorder implements VdoPlayer.PlaybackEventListener {
    private final List<Integer> states;
    StateRecorder(List<Integer> states) { this.states = states; }
    @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Only a repeat of the last entry is dropped: reports 2, 2, 3, 2 record [2, 3, 2]. The
        // list's Integer is unboxed, so values are compared, not objects.
        if (states.isEmpty() || states.get(states.size() - 1) != state) {
            states.add(state);
        }
    }
    @Override public void onLoaded(VdoPlayer.VdoInitParams params) { }
    @Override public void onLoading(VdoPlayer.VdoInitParams params) { }
    @Override public void onLoadError(VdoPlayer.VdoInitParams params, ErrorDescription error) { }
    @Override public void onError(VdoPlayer.VdoInitParams params, ErrorDescription error) { }
    @Override public void onMediaEnded(VdoPlayer.VdoInitParams params) { }
    @Override public void onProgress(long time) { }
    @Override public void onSeekTo(long time) { }
    @Override public void onPlaybackSpeedChanged(float speed) { }
    @Override public void onBufferUpdate(long time) { }
    @Override public void onTracksChanged(Track[] selected, Track[] available) { }
}
