/*
 * Runs a video player screen in two phases. onCreate only asks the player view to initialize; the
 * player is loaded and started later in onInitializationSuccess, or the screen closes with a toast
 * in onInitializationFailure. After loading, a shared playback listener closes the screen on load
 * or playback errors and at the end of the media. player and mediaController stay null until
 * initialization succeeds, which is why onPause and onDestroy check them.
 */
package com.my.onlinevarsity.ralronia;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.my.onlinevarsity.R;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerControllerWrapper;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;

/**
 * Plays a video of the video platform, given by the String extras "otp" and "playbackInfo", in the
 * bundled player, with play, pause and seek through a MediaController. Closes at the end of the video
 * or after showing an error.
 */
public class OnlinePlayerActivity extends AppCompatActivity implements VdoPlayer.InitializationListener {

    private static final String TAG = "OnlinePlayerActivity";

    private VdoPlayerView playerView;
    private VdoPlayer player;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_player);
        playerView = findViewById(R.id.player_view);
        // Passing this registers the activity as the InitializationListener, and the outcome
        // arrives through the two callbacks below.
        playerView.initialize(this);
    }

    @Override
    public void onInitializationSuccess(VdoPlayer.PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
        this.player = player;
        // The listener is added before load, so it is in place for events from this load.
        player.addPlaybackEventListener(playbackListener);
        player.load(VdoPlayer.VdoInitParams.createParamsWithOtp(getIntent().getStringExtra("otp"),
                getIntent().getStringExtra("playbackInfo")));
        // Playback starts on its own once the media is ready.
        player.setPlayWhenReady(true);
        mediaController = new MediaController(this);
        try {
            mediaController.setMediaPlayer(new PlayerControllerWrapper(playerView));
        } catch (VdoPlayer.PlayerHostNotReadyException e) {
            Log.e(TAG, "player not ready", e);
        }
        mediaController.setAnchorView(playerView);
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.show();
            }
        });
    }

    @Override
    public void onInitializationFailure(VdoPlayer.PlayerHost playerHost, ErrorDescription errorDescription) {
        showErrorAndClose(errorDescription);
    }

    private void showErrorAndClose(ErrorDescription error) {
        Log.e(TAG, "error " + error.errorCode + ": " + error.errorMsg);
        // The application context lets the toast outlive the activity that finish() closes next.
        Toast.makeText(getApplicationContext(), error.errorMsg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * This listener is created with the instance, so it already exists when
     * onInitializationSuccess registers it; only the error and end callbacks act.
     */
    private final VdoPlayer.PlaybackEventListener playbackListener = new VdoPlayer.PlaybackEventListener() {
        @Override public void onLoaded(VdoPlayer.VdoInitParams params) { }
        @Override public void onLoading(VdoPlayer.VdoInitParams params) { }
        @Override public void onLoadError(VdoPlayer.VdoInitParams params, ErrorDescription error) {
            showErrorAndClose(error);
        }
        @Override public void onError(VdoPlayer.VdoInitParams params, ErrorDescription error) {
            showErrorAndClose(error);
        }
        @Override public void onMediaEnded(VdoPlayer.VdoInitParams params) {
            finish();
        }
        @Override public void onProgress(long playbackTime) { }
        @Override public void onSeekTo(long seekTime) { }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }
        @Override public void onPlaybackSpeedChanged(float playbackSpeed) { }
        @Override public void onBufferUpdate(long bufferTime) { }
        @Override public void onTracksChanged(Track[] selectedTracks, Track[] availableTracks) { }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Leaving the screen stops playback by clearing play-when-ready, while the player
            // itself is kept.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (mediaController != null) {
            // The controller is hidden before teardown so its popup is not left attached to a
            // destroyed window.
            mediaController.hide();
        }
        playerView.packUp();
        super.onDestroy();
    }
}
