/*
 * Drives OnlinePlayerActivity under Robolectric through DASH playback, with the device's decoders
 * and the MediaDrm and surface shadows installed. The tests check the watermark text, the licence
 * request in the server log, the error codes shown as toasts when the licence or manifest fails,
 * and track and speed selection. Each test builds the activity through start, which fires the
 * surface callbacks by hand and waits on the clock until the activity holds a player. The decoders
 * that device installs before each test are removed again in close, after the activity is torn
 * down.
 */
package com.my.onlinevarsity.ralronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.my.onlinevarsity.AppTestSupport.findView;
import static com.my.onlinevarsity.AppTestSupport.runClock;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.my.onlinevarsity.AppTestSupport;
import com.my.onlinevarsity.R;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.internal.WatermarkView;

import apistub.ApiServer;

import devicestub.DeviceDecoders;
import devicestub.ShadowMediaDrm;
import devicestub.ShadowScreenSurfaceView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The DASH path: Widevine licence from the platform's stand-in, watermark, errors and tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaDrm.class, ShadowScreenSurfaceView.class})
public class DashPlayerTest {

    // the video platform's DASH videos "v2" and "v3" (stubs/server/apistub/data.json, "video_platform")
    private static final String OTP = "20240115v2c41d8b7a";
    // Sent unchanged with the OTP as the intent extras; the licence-failure tests reuse it with a
    // different OTP or server reply, so only that one input changes.
    private static final String PLAYBACK_INFO = "eyJ2aWRlb0lkIjoidjIifQ==";

    @Rule
    public AppTestSupport app = new AppTestSupport();

    private ActivityController<OnlinePlayerActivity> controller;
    private OnlinePlayerActivity activity;

    @Before
    public void device() {
        // Installed before every test and removed in close, so each test starts with the decoders
        // in place and leaves none behind.
        DeviceDecoders.install();
    }

    // Puts the OTP and playback info in the intent, runs the activity through setup, and returns
    // the view's player only after runClock sees the activity's private player field set.
    private VdoPlayer start(String otp, String playbackInfo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlinePlayerActivity.class)
                .putExtra("otp", otp).putExtra("playbackInfo", playbackInfo);
        controller = Robolectric.buildActivity(OnlinePlayerActivity.class, intent).setup();
        activity = controller.get();
        VdoPlayerView view = activity.findViewById(R.id.player_view);
        // Robolectric's fake holder does not report a surface by itself, so each registered
        // callback is sent surfaceCreated by hand, and the wait for the player below comes after
        // it.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(findView(view, SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        runClock(() -> ReflectionHelpers.getField(activity, "player") != null);
        return view.getPlayer();
    }

    @After
    public void close() {
        // controller is set by start, which every test calls, so it is in place here.
        controller.pause().stop().destroy();
        DeviceDecoders.remove();
    }

    @Test
    public void playsADashVideoWithItsLicenceAndWatermarkToItsEnd() throws Exception {
        VdoPlayer player = start(OTP, PLAYBACK_INFO);
        WatermarkView watermark = findView(activity.findViewById(R.id.player_view), WatermarkView.class);
        // The shadow canvas records text across draws, so drawing is retried on each clock step
        // until some text is recorded, and event 0 is then the first text drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        runClock(() -> {
            watermark.draw(canvas);
            return shadowOf(canvas).getTextHistoryCount() > 0;
        });
        assertEquals("asha.rao@onlinevarsity", shadowOf(canvas).getDrawnTextEvent(0).text);
        // The server log must hold the licence POST for v2, which shows the licence went through
        // the server.
        assertTrue(app.serverLog.toString(StandardCharsets.UTF_8).contains("POST /api/licence/v2"));
        // Playback reaching its end closes the activity, so isFinishing marks the end, and the
        // position is then taken within 200 ms of 4000.
        runClock(activity::isFinishing);
        assertEquals("v2", player.getCurrentMedia().mediaId);
        assertEquals(4000, player.getCurrentTime(), 200);
    }

    @Test
    public void aLicenceRefusedWith403ShowsItsMessageAndCloses() throws Exception {
        // The server refuses this OTP's licence; the activity shows the message with code 2013 as
        // a toast and then finishes.
        start("20240115v2-expired", PLAYBACK_INFO);
        runClock(activity::isFinishing);
        assertEquals("This OTP is not valid for this video. Please reload it. (2013)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLicenceServerFailureIsError6179() throws Exception {
        // Every request under /api/licence/ now gets a 500; it is registered before start, so the
        // first licence request already fails.
        app.server.handle("/api/licence/", request -> new ApiServer.Reply(500, "text/plain", "down".getBytes()));
        start(OTP, PLAYBACK_INFO);
        runClock(activity::isFinishing);
        // The toast text is also the assertion message, so a failure reports what was shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(6179)"));
    }

    @Test
    public void aMissingManifestIsError5132() throws Exception {
        // Video v3 is opened with its own OTP and playback info; according to the test's name, its
        // manifest is missing, which surfaces as code 5132.
        start("20240115v3e9a06f15", "eyI4gTNsm3vcRwkwmcKxqN==");
        runClock(activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(5132)"));
    }

    @Test
    public void choosesAVideoTrackThenAdaptiveAgainTurnsCaptionsOffAndChangesSpeed() throws Exception {
        VdoPlayer player = start(OTP, PLAYBACK_INFO);
        // Waits until the player is ready and lists three tracks. The loop below keeps the last
        // track with a height of 90, and track(..., 3) gives the first track of type 3, which must
        // carry the language en.
        runClock(() -> player.getPlaybackState() == VdoPlayer.STATE_READY && player.getAvailableTracks().length == 3);
        assertTrue(player.isAdaptive());
        Track small = null;
        for (Track track : player.getAvailableTracks()) {
            small = track.height == 90 ? track : small;
        }
        Track captions = track(player.getAvailableTracks(), 3);
        assertEquals("en", captions.language);

        // The selection is applied asynchronously, so the wait checks that type 2 is now the track
        // of height 90 and that a type 3 track is selected; a fixed video track ends adaptive
        // mode.
        player.setSelectedTracks(new Track[]{small, captions});
        runClock(() -> track(player.getSelectedTracks(), 2).height == 90 && track(player.getSelectedTracks(), 3) != null);
        assertFalse(player.isAdaptive());

        // The markers restore adaptive mode at once, as the assertion without a wait shows, while
        // captions go off later, once no type 3 track is selected.
        player.setSelectedTracks(new Track[]{Track.SET_ADAPTIVE, Track.DISABLE_CAPTIONS});
        assertTrue(player.isAdaptive());
        runClock(() -> track(player.getSelectedTracks(), 3) == null);
        player.setPlaybackSpeed(1.5f);
        runClock(() -> player.getPlaybackSpeed() == 1.5f);
    }

    // Returns the first track of the given type, or null when there is none; the callers above
    // dereference the result only for types they expect to be present.
    private static Track track(Track[] tracks, int type) {
        for (Track track : tracks) {
            if (track.type == type) {
                return track;
            }
        }
        return null;
    }
}
