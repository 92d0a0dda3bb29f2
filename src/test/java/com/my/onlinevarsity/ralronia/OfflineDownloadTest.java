/*
 * Exercises the SDK's offline downloads from end to end. OptionsDownloader fetches the track
 * options, VdoDownloadManager enqueues a selection and VdoDlService works the queue, while the
 * test acts as the system DownloadManager by copying each requested URI to its destination. setUp
 * resets the SDK's singletons, binds the service for the manager and registers a listener that
 * turns each callback into a string in events, which the tests wait on and assert against. Every
 * wait in this file goes through run, which fetches pending requests and moves the main looper in
 * 250 ms steps until a condition holds or a minute passes.
 */
package com.my.onlinevarsity.ralronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.my.onlinevarsity.AppTestSupport;
import com.my.onlinevarsity.R;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDlService;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.offline.db.DownloadDbAdapter;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;

import devicestub.DeviceDecoders;
import devicestub.ShadowMediaDrm;
import devicestub.ShadowScreenSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's offline downloads, with the test as the app that uses them and as the system's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaDrm.class, ShadowScreenSurfaceView.class})
public class OfflineDownloadTest {

    // the video platform's videos (stubs/server/apistub/data.json, "video_platform"): v4 has an on-demand DASH
    private static final String OTP = "20240301v4d2b8e41c";
    private static final String PLAYBACK_INFO = "eyJ2aWRlb0lkIjoidjQifQ==";
    // This OTP and playback info belong to a video whose options request ends in error 1220, as
    // videoWithoutDashHasNoOptions checks.
    private static final String HLS_OTP = "20240115v1a7f3c9e2";
    private static final String HLS_PLAYBACK_INFO = "eyJ2aWRlb0lkIjoidjEifQ==";

    @Rule
    public AppTestSupport app = new AppTestSupport();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Filled in callback order; the tests read its first and last entries and wait on its
    // contents, so the order of entries matters.
    private final List<String> events = new ArrayList<>();
    private final Application context = RuntimeEnvironment.getApplication();
    private VdoDlService service;
    private VdoDownloadManager manager;
    private File storage;

    // Each callback becomes one string: queued, completed and deleted carry the media id, changed
    // carries the numeric status and failed the reason code, which gives forms such as "changed 3"
    // and "failed 1001" asserted below.
    private final VdoDownloadManager.EventListener listener = new VdoDownloadManager.EventListener() {
        @Override public void onQueued(String mediaId, DownloadStatus status) { events.add("queued " + mediaId); }
        @Override public void onChanged(String mediaId, DownloadStatus status) { events.add("changed " + status.status); }
        @Override public void onCompleted(String mediaId, DownloadStatus status) { events.add("completed " + mediaId); }
        @Override public void onFailed(String mediaId, DownloadStatus status) { events.add("failed " + status.reason); }
        @Override public void onDeleted(String mediaId) { events.add("deleted " + mediaId); }
    };

    @Before
    public void setUp() throws IOException {
        // a fresh app process: the SDK's singletons hold the previous test's application
        ReflectionHelpers.setStaticField(VdoDownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadDbAdapter.class, "instance", null);
        // External storage is reported as mounted before the manager and the service are created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the system binds the service the manager asks for
        service = Robolectric.setupService(VdoDlService.class);
        // Robolectric binds no service on its own, so this maps the VdoDlService intent to the
        // binder of the service created above. The mapping is made before getInstance, so it is
        // already in place whenever the manager binds.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, VdoDlService.class),
                new ComponentName(context, VdoDlService.class), service.onBind(null));
        manager = VdoDownloadManager.getInstance(context);
        manager.addEventListener(listener);
        // Each test downloads into a fresh folder, which the TemporaryFolder rule deletes
        // afterwards.
        storage = folder.newFolder("downloads");
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /**
     * Runs the app until done holds: the main looper, with the clock moving so the service's checks come
     * round, and the host's DownloadManager, which fetches each request's URI to its destination.
     */
    private void run(BooleanSupplier done) {
        // The limit is 60000 ms of wall-clock time, not looper time, so a condition that never
        // holds fails with the events so far instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + events);
            }
            // Each round first completes the pending file requests, then runs the looper 250 ms
            // ahead so the service's scheduled checks fire, then sleeps 10 ms of real time for
            // work off the main looper.
            fetchRequested();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The system DownloadManager's part, which Robolectric leaves out. */
    private void fetchRequested() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Request ids are tried from 0 upward, skipping gaps, until as many requests as the shadow
        // counts have been seen or id 1000 is reached. For example, with requests at ids 0, 1 and
        // 3, ids 0 to 3 are checked and the loop stops once seen is 3.
        for (long id = 0, seen = 0; seen < downloads.getRequestCount() && id < 1000; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            // Requests that already succeeded or failed are skipped, so each file is fetched in
            // one round only.
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadow.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File destination = new File(shadow.getDestination().getPath());
            destination.getParentFile().mkdirs();
            // An IOException from the fetch, such as the 404 that failedFileDownloadFails sets up,
            // marks the request as failed instead of successful.
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                long size = Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Total size and bytes so far are both set to the copied size, so the request
                // reads as fully downloaded.
                shadow.setTotalSize(size);
                shadow.setBytesSoFar(size);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
    }

    // The callback fills a one-slot array with DownloadOptions on success or an ErrorDescription
    // on failure, and run waits for it; each caller casts the result to the type it expects.
    private Object options(String otp, String playbackInfo) {
        Object[] result = new Object[1];
        new OptionsDownloader().downloadOptionsWithOtp(otp, playbackInfo, new OptionsDownloader.Callback() {
            @Override public void onOptionsReceived(DownloadOptions options) { result[0] = options; }
            @Override public void onOptionsNotReceived(ErrorDescription error) { result[0] = error; }
        });
        run(() -> result[0] != null);
        return result[0];
    }

    // Returns the index, not the track, of the first track of the type, as DownloadSelections
    // takes indices; optionsListTheManifestsTracks reads type 1 as audio and type 2 as video. A
    // missing type fails the test.
    private static int track(DownloadOptions options, int type) {
        for (int i = 0; i < options.availableTracks.length; i++) {
            if (options.availableTracks[i].type == type) {
                return i;
            }
        }
        throw new AssertionError("no track of type " + type);
    }

    /** Gets the options and downloads the first audio and video track, waiting for the outcome. */
    private void download() {
        // Selects the first type 1 and the first type 2 track, which is one audio and one video
        // track, the only mix enqueue accepts.
        DownloadOptions options = (DownloadOptions) options(OTP, PLAYBACK_INFO);
        manager.enqueue(new DownloadRequest(new DownloadSelections(options,
                new int[]{track(options, 1), track(options, 2)}), storage.getPath()));
        // Waits until the newest event is completed or failed, so the caller can assert on the
        // outcome right away.
        run(() -> !events.isEmpty() && events.get(events.size() - 1).matches("(completed|failed) .*"));
    }

    // manager.query answers through a callback; the list of lists collects that answer, and run
    // waits until one has arrived.
    private List<DownloadStatus> query(VdoDownloadManager.Query query) {
        List<List<DownloadStatus>> result = new ArrayList<>();
        manager.query(query, result::add);
        run(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void optionsListTheManifestsTracks() {
        // The options must list three tracks: 320 by 180 video and 32000 bps audio.
        DownloadOptions options = (DownloadOptions) options(OTP, PLAYBACK_INFO);
        assertEquals(3, options.availableTracks.length);
        Track audio = options.availableTracks[track(options, 1)];
        Track video = options.availableTracks[track(options, 2)];
        assertEquals(320, video.width);
        assertEquals(180, video.height);
        assertEquals(32000, audio.bitrate);
    }

    @Test
    public void videoWithoutDashHasNoOptions() {
        ErrorDescription error = (ErrorDescription) options(HLS_OTP, HLS_PLAYBACK_INFO);
        assertEquals(1220, error.errorCode);
    }

    @Test
    public void downloadQueuesFetchesLicenceAndAssembles() throws IOException {
        download();
        assertEquals("queued v4", events.get(0));
        // The listener reports queued first, then a change to status 3, and completed last.
        assertEquals("changed 3", events.get(1));
        assertEquals("completed v4", events.get(events.size() - 1));
        File dir = new File(storage, "v4");
        // The manifest written under storage/v4 must refer to offline-0.mp4 and not to
        // offline-1.mp4, offline-2.mp4 must hold data, and the download database must have a key
        // id for v4.
        String manifest = new String(Files.readAllBytes(new File(dir, "manifest.mpd").toPath()));
        assertTrue(manifest.contains("<BaseURL>offline-0.mp4</BaseURL>"));
        assertFalse(manifest.contains("offline-1.mp4"));
        assertTrue(new File(dir, "offline-2.mp4").length() > 0);
        assertNotNull(DownloadDbAdapter.getInstance(context).getKeyId("v4"));
    }

    @Test
    public void queryByIdAndStatusThenRemove() {
        download();
        // Both filters together find exactly one entry, at 100 percent, and the failed filter
        // alone finds none.
        List<DownloadStatus> done = query(new VdoDownloadManager.Query().setFilterByMediaId("v4")
                .setFilterByStatus(VdoDownloadManager.STATUS_COMPLETED));
        assertEquals(1, done.size());
        assertEquals(100, done.get(0).downloadPercent);
        assertEquals(0, query(new VdoDownloadManager.Query().setFilterByStatus(VdoDownloadManager.STATUS_FAILED)).size());

        // Removal finishes asynchronously, so the deleted event and the folder's disappearance are
        // each waited on before the query.
        manager.remove("v4");
        run(() -> events.contains("deleted v4"));
        run(() -> !new File(storage, "v4").exists());
        // The log must hold exactly two licence POSTs for v4: the split yields one piece more than
        // the number of matches.
        assertEquals(0, query(new VdoDownloadManager.Query().setFilterByMediaId("v4")).size());
        // the offline licence was fetched, then released
        assertEquals(2, app.serverLog.toString().split("POST /api/licence/v4/wv").length - 1);
    }

    @Test
    public void completedDownloadPlaysOfflineInTheAppsPlayer() throws Exception {
        DeviceDecoders.install(); // the device plays the video track
        download();
        Intent intent = new Intent(context, OnlinePlayerActivity.class)
                .putExtra("otp", OTP).putExtra("playbackInfo", PLAYBACK_INFO);
        ActivityController<OnlinePlayerActivity> controller = Robolectric.buildActivity(OnlinePlayerActivity.class, intent);
        OnlinePlayerActivity activity = controller.setup().get();
        VdoPlayerView view = activity.findViewById(R.id.player_view);
        // surfaceOf finds the player's SurfaceView, whose fake holder's callbacks are then sent
        // surfaceCreated by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs everything queued on the main looper so far, without moving the clock, before the
        // view's player is read.
        shadowOf(Looper.getMainLooper()).idle();
        VdoPlayer player = view.getPlayer();
        List<Integer> states = new ArrayList<>();
        player.addPlaybackEventListener(new StateRecorder(states));
        // The player is loaded by media id alone, and the server is stopped right after, so
        // playback reaching its end shows that no network is needed.
        player.load(VdoPlayer.VdoInitParams.createParamsForOffline("v4"));
        app.server.stop(); // no network from here on
        run(activity::isFinishing);
        // The latest toast is the assertion message, so an error shown during playback appears in
        // the report when the states differ.
        assertEquals(ShadowToast.getTextOfLatestToast(),
                List.of(VdoPlayer.STATE_BUFFERING, VdoPlayer.STATE_READY, VdoPlayer.STATE_ENDED), states);
        assertEquals("v4", player.getCurrentMedia().mediaId);
        controller.pause().stop().destroy();
    }

    // Depth-first search for the first SurfaceView at or under the view, or null when there is
    // none; a view that is not a group ends the loop at once.
    private static SurfaceView surfaceOf(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = surfaceOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    @Test
    public void removingQueuedDownloadSendsDeleted() {
        DownloadOptions options = (DownloadOptions) options(OTP, PLAYBACK_INFO);
        service.onDestroy(); // the service does not take it from the queue
        manager.enqueue(new DownloadRequest(new DownloadSelections(options,
                new int[]{track(options, 1), track(options, 2)}), storage.getPath()));
        run(() -> events.contains("queued v4"));
        // An id with no entry among those removed must get no deleted event, and after v4 is
        // removed from the queue no query finds any entry.
        manager.remove("v4", "unknown");
        run(() -> events.contains("deleted v4"));
        assertFalse(events.contains("deleted unknown"));
        assertEquals(0, query(new VdoDownloadManager.Query()).size());
    }

    @Test
    public void twoVideoTracksAreRefused() {
        DownloadOptions options = (DownloadOptions) options(OTP, PLAYBACK_INFO);
        int video = track(options, 2);
        try {
            // enqueue rejects two video indices at once with IllegalArgumentException, so no run
            // is needed before the check.
            manager.enqueue(new DownloadRequest(new DownloadSelections(options, new int[]{video, video + 1}),
                    storage.getPath()));
            fail("two video tracks enqueued");
        } catch (IllegalArgumentException expected) {
            assertEquals("Only 1 audio + 1 video track allowed", expected.getMessage());
        }
    }

    @Test
    public void failedFileDownloadFails() {
        // HEAD answers 200 with 18035 bytes while any other method gets 404, so the file fetch in
        // fetchRequested fails and marks the request failed. The last event must then be a failure
        // with reason 1001.
        app.server.handle("/media/offline/offline-2.mp4", request -> request.method.equals("HEAD")
                ? new apistub.ApiServer.Reply(200, "video/mp4", new byte[18035])
                : new apistub.ApiServer.Reply(404, "text/plain", new byte[0]));
        download();
        assertEquals("failed " + 1001, events.get(events.size() - 1));
    }
}
