package com.my.onlinevarsity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiServer;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the server stand-in, started fresh for each test, and waiting on the app. */
public class AppTestSupport extends ExternalResource {

    public final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        // each test has its own device: ExoPlayer's static list of the device's decoders must not outlast it
        MediaCodecUtil.clearDecoderInfoCache();
        server = new ApiServer(ApiServer.DEFAULT_PORT, ApiServer.defaultDataFile(),
                new PrintStream(serverLog, true, StandardCharsets.UTF_8));
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /** Runs the main looper with the clock going (for players) until the condition holds. */
    public static void runClock(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The first view of the type in the tree under root, or null. */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findView(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for a dialog showing text and returns it. */
    public static Dialog waitForDialog(String text) {
        waitFor(() -> dialogText().contains(text));
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The last OTP the server handed over by SMS. */
    public String lastOtp() {
        Matcher m = Pattern.compile("OTP is (\\d{6})").matcher(serverLog.toString(StandardCharsets.UTF_8));
        String otp = null;
        while (m.find()) {
            otp = m.group(1);
        }
        return otp;
    }
}
