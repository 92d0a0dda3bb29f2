/*
 * Launches whichever activity the manifest declares for MAIN/LAUNCHER under Robolectric. It can
 * sign in through that screen's form and follow on to the next screen. It then prints the visible
 * texts and renders the decor view to a 480x800 PNG, while the AppTestSupport rule runs the
 * ApiServer around the run.
 */
package com.my.onlinevarsity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.onlinevarsity.Utility.SharedPrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the server stand-in, launches the manifest's LAUNCHER activity
 * under Robolectric, prints the texts on its screen and writes target/screen.png. With -Dlogin=user/password it
 * signs that user in through the launcher's form and shows the screen it goes on to (the main screen).
 * Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // found.get(0) needs at least one matching activity; when there are several, the first one
        // returned is used.
        List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        launch.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        // login must contain a '/': the user name is the text before the first slash and the
        // password is the rest, so "a/b/c" signs in a with password b/c, and without a slash
        // substring(0, -1) throws.
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) { // signed in: a user who signed up on this device before
            // Set before the activity is built, so the launcher can already see the flag when it
            // is created.
            SharedPrefUtils.setInt(RuntimeEnvironment.getApplication(), "user_pref", "IS_USER_REGISTERED", 1);
        }
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The condition is already true, so this idles the main looper once and returns.
        AppTestSupport.waitFor(() -> true);
        if (!login.isEmpty()) {
            ((EditText) activity.findViewById(R.id.etUsername)).setText(login.substring(0, login.indexOf('/')));
            ((EditText) activity.findViewById(R.id.etPassword)).setText(login.substring(login.indexOf('/') + 1));
            activity.findViewById(R.id.btnLogin).performClick();
            Activity splash = activity;
            // Waits up to waitFor's 15 s limit for the login to start another activity; peek
            // leaves the intent queued for getNextStartedActivity.
            AppTestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(screen, next).setup().get();
            // 100 rounds of 20 ms advance the looper clock by 2 s in all, with 2 s of real sleep
            // for background threads.
            for (int i = 0; i < 100; i++) { // lets the screen load its list
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        }

        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + texts);

        // Measuring and laying out at exactly 480x800 gives the views sizes that match the bitmap
        // drawn next.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty EditText still shows what it asks
            // for; a view with neither is left out.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
