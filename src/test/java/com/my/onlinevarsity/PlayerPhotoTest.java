/*
 * Exercises the Vedioplay video screen and the change-photo upload under Robolectric, against the
 * ApiServer on port 8085 that the AppTestSupport rule provides. The video tests start Vedioplay
 * through play with either a "Url" extra or an "intent_data" EEPVideoModel. They then fire the
 * shadow VideoView's listeners by hand or step the activity lifecycle. The photo tests share
 * pickAndUpload, which signs in, writes a small PNG into the cache directory, hands it back as the
 * picker result and presses the upload button. Each photo test then waits for the closing dialog
 * and checks the server's data, its request log and local userInfo row 1.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.my.onlinevarsity.model.EEPVideoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerPhotoTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    /**
     * setClass fills in the component on whatever intent the caller built, so callers supply only
     * extras; setup() runs create, start and resume, so the returned activity has already read
     * them.
     */
    private static Vedioplay play(Intent intent) {
        return Robolectric.buildActivity(Vedioplay.class,
                intent.setClass(RuntimeEnvironment.getApplication(), Vedioplay.class)).setup().get();
    }

    @Test
    public void anMp4PlaysAndAFailingStreamClosesThePlayer() {
        String url = "http://127.0.0.1:8085/videos/lesson1.mp4";
        Vedioplay player = play(new Intent().putExtra("Url", url));
        // The VideoView id names a FrameLayout container; the player puts its MyVideoView in as
        // child 0, and that child's shadow records the URI and playback state.
        ShadowVideoView video = shadowOf((MyVideoView) ((FrameLayout) player.findViewById(R.id.VideoView)).getChildAt(0));
        assertEquals(url, video.getVideoURIString());
        // START means the player called start() right after setting the URI, before any prepared
        // callback arrived.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // the device's media player reports the stream ready, then failing
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.loading_indicator).getVisibility());
        // An unknown media error must finish the screen; the test checks isFinishing rather than a
        // result code.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(player.isFinishing());
    }

    @Test
    public void theWaitForPlaybackAfterAPauseEndsWithTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Vedioplay.class)
                .putExtra("Url", "http://127.0.0.1:8085/videos/lesson1.mp4");
        ActivityController<Vedioplay> controller = Robolectric.buildActivity(Vedioplay.class, intent).setup();
        // Matches any live thread whose stack holds a frame of a nested or anonymous Vedioplay
        // class (a name with "$"), which is how a background wait run by the player shows up.
        BooleanSupplier waiting = () -> Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(Vedioplay.class.getName() + "$")));
        controller.pause().resume(); // the stream never gets going again
        assertTrue(waiting.getAsBoolean());
        // Once the screen is paused, stopped and destroyed, that thread must end; a thread that
        // outlives the screen keeps the waitFor condition false.
        controller.pause().stop().destroy();
        AppTestSupport.waitFor(() -> !waiting.getAsBoolean());
    }

    @Test
    public void aWebVideoOfAModelOpensInTheWebViewAndBackGivesTheModel() {
        // Only video_title and video_url are set; for this embed address the player loads webview
        // rather than the VideoView container.
        EEPVideoModel model = new Gson().fromJson(
                "{\"video_title\":\"Lesson 2\",\"video_url\":\"https://cdn.limelight.com/embed/lesson2\"}", EEPVideoModel.class);
        Vedioplay player = play(new Intent().putExtra("intent_data", model));
        assertEquals("https://cdn.limelight.com/embed/lesson2", shadowOf(player.webview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, player.webview.getVisibility());
        // Back sets RESULT_OK and returns the model under the same "intent_data" key; only its
        // title is compared.
        player.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        EEPVideoModel back = (EEPVideoModel) shadowOf(player).getResultIntent().getSerializableExtra("intent_data");
        assertEquals("Lesson 2", back.getVideo_title());
    }

    @Test
    public void anUnsupportedVideoAddressIsRefused() {
        // With the ".avi" ending the player shows a toast and adds no child to the container, as
        // the check below confirms.
        Vedioplay player = play(new Intent().putExtra("Url", "http://127.0.0.1:8085/videos/lesson1.avi"));
        assertEquals("This video url is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((FrameLayout) player.findViewById(R.id.VideoView)).getChildCount());
    }

    /** Signs in, taps "Change photo" on the Profile tab, picks fileName in the picker the photo screen opens and presses "Change Photo". */
    private ChangePhotoActivity pickAndUpload(String fileName, boolean sessionRenewedElsewhere) throws Exception {
        // changePhoto returns the start-for-result MainActivity recorded, and its intent is reused
        // below to launch ChangePhotoActivity.
        Intent tap = SignedIn.changePhoto(SignedIn.start()).intent;
        if (sessionRenewedElsewhere) {
            // Overwriting users[0]'s user_token on the server after sign-in leaves the device's
            // token out of date, so the server refuses the next authenticated request.
            app.server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("user_token", "renewed");
        }
        Application context = RuntimeEnvironment.getApplication();
        // The permission is granted before the screen is built, so the flow goes on to the picker.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(context.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The file is always an 8×8 PNG whatever its name, so the ".bmp" and ".jpg" cases
            // differ only by file name.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChangePhotoActivity screen = Robolectric.buildActivity(ChangePhotoActivity.class, tap).setup().get();
        // Creating the screen starts ACTION_PICK for a result; receiveResult answers it with a
        // file URI of the file just written.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        screen.findViewById(R.id.btnChange3).performClick();
        return screen;
    }

    @Test
    public void aPickedPhotoIsUploadedRecordedAndServed() throws Exception {
        pickAndUpload("me.png", false);
        waitForDialog("Profile photo updated successfully.");
        // The local row must hold the profile_picture image-cache path on the server, with a
        // 14-digit file name ending in .png; the url is the failure message.
        String url = SignedIn.row1("photo_url");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8085/sites/default/files/imagecache/profile_picture/\\d{14}\\.png"));
        assertEquals(url, app.server.data().getAsJsonArray("users").get(0).getAsJsonObject().get("photo_url").getAsString());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // Fetching that address returns exactly the bytes written, so the file reached the server
        // unchanged.
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(picked.toPath()), served.readAllBytes());
        }
    }

    @Test
    public void aWrongImageTypeIsRefused() throws Exception {
        pickAndUpload("me.bmp", false);
        waitForDialog("Invalid Image Format");
        // A bad extension is refused on the device: the log shows no upload_profile_photo request
        // at all.
        assertFalse(app.serverLog.toString(StandardCharsets.UTF_8).contains("upload_profile_photo"));
    }

    @Test
    public void anUploadTheServerRefusesIsShownAndNothingIsRecorded() throws Exception {
        // With the renewed token the upload itself is refused, so update_profile_photo is never
        // sent and photo_url stays "".
        pickAndUpload("me.jpg", true);
        waitForDialog("Your session has expired. Please login again.");
        assertFalse(app.serverLog.toString(StandardCharsets.UTF_8).contains("update_profile_photo"));
        assertEquals("", SignedIn.row1("photo_url"));
    }

    @Test
    public void aPhotoRecordTheServerRefusesIsShownAndNothingIsRecorded() throws Exception {
        // Wraps the existing upload handler: the upload succeeds with the old token, then the
        // token changes, so the following update_profile_photo request is refused.
        ApiServer.Handler upload = app.server.handler("/upload_profile_photo.php");
        app.server.handle("/upload_profile_photo.php", request -> {
            ApiServer.Reply reply = upload.handle(request);
            // the session is renewed elsewhere between the upload and its record
            app.server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("user_token", "renewed");
            return reply;
        });
        pickAndUpload("me.jpg", false);
        waitForDialog("Your session has expired. Please login again.");
        // Here the record request does reach the server, yet the local photo_url is still left
        // empty.
        assertTrue(app.serverLog.toString(StandardCharsets.UTF_8).contains("update_profile_photo"));
        assertEquals("", SignedIn.row1("photo_url"));
    }
}
