/*
 * Adapts a VdoPlayer to Android's MediaController.MediaPlayerControl so a stock MediaController
 * can drive it; each control call is forwarded to the player taken from the view once, at
 * construction.
 */
package com.ralronia.aegis.player;

import android.util.Log;
import android.widget.MediaController;

/**
 * {@link MediaController.MediaPlayerControl} wrapper for {@link VdoPlayerView}.
 */

public class PlayerControllerWrapper implements MediaController.MediaPlayerControl {

    private VdoPlayerView playerView;
    private VdoPlayer player;

    public PlayerControllerWrapper(VdoPlayerView playerView) throws VdoPlayer.PlayerHostNotReadyException {
        this.playerView = playerView;
        player = playerView.getPlayer();
        Log.v("MCW", "PLAYER " + ((player == null)? "NULL" : "NOT NULL"));
    }

    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public int getDuration() {
        return (int) player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentTime();
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so a player that is still buffering with that flag set
        // counts as playing.
        return player.getPlayWhenReady();
    }

    @Override
    public int getBufferPercentage() {
        // Buffered time over duration as a percent, capped at 100; e.g. 30000 of 120000 ms gives
        // 25. The double division avoids integer truncation.
        return Math.min(100, (int) (player.getBufferedTime() / (double) getDuration() * 100));
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
