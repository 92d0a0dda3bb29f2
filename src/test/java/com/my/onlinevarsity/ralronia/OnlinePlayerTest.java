/*
 * Runs OnlinePlayerActivity under Robolectric with an HLS video. It checks playback to the end
 * with its states, the watermark, and error toasts for a refused OTP or metadata that is not JSON.
 * It also checks pausing and seeking through the framework MediaController, a fractional duration,
 * and the progress rate after a stop and reload. start builds the activity, fires the surface
 * callbacks by hand, waits on runClock for the player and attaches a StateRecorder that appends to
 * states; close destroys the activity after each test. Several checks reach private fields through
 * ReflectionHelpers and so depend on those field names.
 */
package com.my.onlinevarsity.ralronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.my.onlinevarsity.AppTestSupport.findView;
import static com.my.onlinevarsity.AppTestSupport.runClock;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;

import com.my.onlinevarsity.AppTestSupport;
import com.my.onlinevarsity.R;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.internal.InternalPlayer;
import com.ralronia.aegis.player.internal.WatermarkView;

import apistub.ApiServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerTest {

    // the video platform's video "v1" (stubs/server/apistub/data.json, "video_platform")
    private static final String OTP = "20240115v1a7f3c9e2";
    private static final String PLAYBACK_INFO = "eyJ2aWRlb0lkIjoidjEifQ==";

    @Rule
    public AppTestSupport app = new AppTestSupport();

    /**
     * Filled by the StateRecorder that start attaches, so it holds only the states reported after
     * the player existed.
     */
    private final List<Integer> states = new ArrayList<>();
    private ActivityController<OnlinePlayerActivity> controller;
    private OnlinePlayerActivity activity;
    private VdoPlayerView view;

    /** Starts the activity, lets the system create the player's surface and records the player's states. */
    private VdoPlayer start(String otp) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlinePlayerActivity.class)
                .putExtra("otp", otp).putExtra("playbackInfo", PLAYBACK_INFO);
        controller = Robolectric.buildActivity(OnlinePlayerActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.player_view);
        // The fake holder does not report a surface by itself, so each registered callback gets
        // surfaceCreated here before the wait for the player.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(findView(view, SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The activity's private player field is waited on because the view's player is read next
        // and given the recorder.
        runClock(() -> ReflectionHelpers.getField(activity, "player") != null);
        VdoPlayer player = view.getPlayer();
        player.addPlaybackEventListener(new StateRecorder(states));
        return player;
    }

    /** Closes the activity: the player is packed up and its threads end. */
    @After
    public void close() {
        // controller is set by start, which each test calls first.
        controller.pause().stop().destroy();
    }

    @Test
    public void playsAnHlsVideoToItsEndWithTheWatermark() throws Exception {
        VdoPlayer player = start(OTP);
        runClock(activity::isFinishing);
        // The states must be exactly buffering, ready and ended, in that order, and the duration
        // must be within 100 ms of 4000.
        assertEquals(List.of(VdoPlayer.STATE_BUFFERING, VdoPlayer.STATE_READY, VdoPlayer.STATE_ENDED), states);
        assertEquals("v1", player.getCurrentMedia().mediaId);
        assertEquals(4000, player.getDuration(), 100);

        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        findView(view, WatermarkView.class).draw(canvas);
        // Drawn once after playback has ended, the watermark must produce exactly one text draw,
        // with the expected string.
        assertEquals(1, shadowOf(canvas).getTextHistoryCount());
        assertEquals("Onlinevarsity", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test
    public void anOtpThePlatformRefusesShowsItsErrorAndCloses() throws Exception {
        start("20240115v1-expired");
        runClock(activity::isFinishing);
        // The error code follows the message in parentheses, hence the check with endsWith instead
        // of equality.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(5122)"));
    }

    @Test
    public void hlsMetadataThatIsNotJsonIsError3100() throws Exception {
        // Every response under /a/ becomes the Base64 of an HTML page, so the metadata decodes to
        // text that is not JSON, which must end with error 3100.
        app.server.handle("/a/", request -> ApiServer.Reply.text(
                Base64.getEncoder().encodeToString("<html>maintenance</html>".getBytes(StandardCharsets.UTF_8))));
        start(OTP);
        runClock(activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(3100)"));
    }

    @Test
    public void theMediaControllerPausesAndSeeks() throws Exception {
        VdoPlayer player = start(OTP);
        // Waits until playback has moved on, so the pause and the later seek act on a playing
        // video.
        runClock(() -> player.getPlaybackState() == VdoPlayer.STATE_READY && player.getCurrentTime() > 0);
        MediaController controller = ReflectionHelpers.getField(activity, "mediaController");
        Resources system = Resources.getSystem();
        // The MediaController's button and bar carry framework ids, looked up by name in the
        // system resources.
        controller.findViewById(system.getIdentifier("pause", "id", "android")).performClick();
        assertFalse(player.getPlayWhenReady());
        long pausedAt = player.getCurrentTime();
        // Half a second of looper time must leave the position unchanged while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(pausedAt, player.getCurrentTime());

        SeekBar progress = controller.findViewById(system.getIdentifier("mediacontroller_progress", "id", "android"));
        SeekBar.OnSeekBarChangeListener listener = shadowOf(progress).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(progress);
        // The framework MediaController's bar runs from 0 to 1000 and seeks in proportion, so 750
        // on the 4000 ms video is 3000 ms, which the wait checks for; the activity must still be
        // open then.
        listener.onProgressChanged(progress, 750, true);
        listener.onStopTrackingTouch(progress);
        runClock(() -> player.getCurrentTime() >= 3000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theWatermarkIsDrawnInsideTheViewBeforeItsFirstMove() throws Exception {
        start(OTP);
        WatermarkView watermark = findView(view, WatermarkView.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        runClock(() -> {
            watermark.draw(canvas);
            return shadowOf(canvas).getTextHistoryCount() > 0;
        });
        // A baseline y above 0 places the text below the top edge, inside the 320 by 180 canvas.
        assertTrue(shadowOf(canvas).getDrawnTextEvent(0).y > 0);
    }

    @Test
    public void aFractionalDurationInTheHlsMetadataIsTaken() throws Exception {
        // The first video's duration in the server data is changed to 4.5 before start, and it
        // must come through as 4500 ms, not truncated to whole seconds.
        app.server.data().getAsJsonObject("video_platform").getAsJsonArray("videos").get(0).getAsJsonObject()
                .addProperty("duration", 4.5);
        VdoPlayer player = start(OTP);
        runClock(() -> player.getCurrentMedia() != null);
        assertEquals(4500, player.getCurrentMedia().durationMs);
    }

    @Test
    public void aStoppedPlayerLoadedAgainReportsProgressOnceEachHalfSecond() throws Exception {
        VdoPlayer player = start(OTP);
        runClock(() -> player.getPlaybackState() == VdoPlayer.STATE_READY);
        // Reaches the SDK's internal player and its load request through private fields, stops the
        // player and loads the same request again.
        InternalPlayer internal = ReflectionHelpers.getField(player, "player");
        InternalPlayer.PlaybackRequest request = ReflectionHelpers.getField(internal, "loadRequest");
        internal.stop();
        internal.load(request);
        runClock(() -> internal.getPlaybackState() == VdoPlayer.STATE_READY);
        internal.setPlayWhenReady(true);
        List<Long> progress = new ArrayList<>();
        // The recorder's state list is discarded; only onProgress times are collected, from after
        // playWhenReady is set.
        internal.addPlaybackEventListener(new StateRecorder(new ArrayList<>()) {
            @Override public void onProgress(long time) { progress.add(time); }
        });
        // Forty rounds of 50 ms looper time make two seconds; one report each half second gives
        // about four, and the range 2 to 5 allows for how the rounds line up with the timer while
        // catching reports that come more often.
        for (int i = 0; i < 40; i++) { // two seconds
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(progress.toString(), progress.size() >= 2 && progress.size() <= 5);
    }
}
