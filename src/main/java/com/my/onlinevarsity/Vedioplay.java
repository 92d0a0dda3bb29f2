/*
 * Plays one video chosen by the launching intent: the URL comes from the "Url" extra, or else from
 * the video URL of a serialized EEPVideoModel, and optional "otp" and "playbackinfo" extras are
 * read and logged. onCreate picks the player from the URL text. A URL containing either of two
 * host substrings loads in a fully configured WebView. A URL containing ".mp4" plays in a
 * MyVideoView placed inside videoFrame. Any other URL shows a toast, unless both otp and
 * playbackinfo are set. The loading bar is hidden by whichever path first reports progress, and
 * onPause/onResume carry the playback position across a pause through pause_ and pause_time.
 */
package com.my.onlinevarsity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.model.EEPVideoModel;

public class Vedioplay extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {
    /**
     * Built in code rather than inflated, and only added to videoFrame on the .mp4 path.
     */
    MyVideoView video_view;
    FrameLayout videoFrame;
    ProgressBar bar;
    private static final String TAG = "Vedioplay";
    MediaController media_control;
    /**
     * Set only when the video was actually playing at pause, so onResume restarts playback only in
     * that case.
     */
    boolean pause_;
    int pause_time;
    WebView webview;
    EEPVideoModel mEepVideoModel = null;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and the background playingCheck thread can hide the bar through it.
     */
    Handler makeInvisible = new Handler() {
        public void handleMessage(Message msg) {
            bar.setVisibility(View.GONE);
        };
    };
    /**
     * Display size read in onCreate and passed to video_view.setSize on the .mp4 path.
     */
    int _screenHeight;
    int _scrrenWidth;
    // Waits until playback has actually started (or the screen is gone), then hides the loading indicator
    protected Runnable playingCheck = new Runnable() {

        public void run() {

            // A position of 0 means playback has not advanced yet; isDestroyed() stops the polling
            // once the activity is gone, so the thread cannot spin forever.
            while (video_view.getCurrentPosition() == 0 && !isDestroyed()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // Posted through the handler instead of touching bar directly, because views may only
            // be changed on the UI thread.
            Message m = Message.obtain();
            makeInvisible.sendMessageDelayed(m, 1);

        }
    };
    private String otp = null;
    private String playbackinfo = null;


    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_main);

        // Starts as "" so the lowercase checks below work when neither URL extra is present; an
        // empty URL matches no branch and shows the toast.
        String url = "";

        AppLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        if (getIntent().hasExtra("Url")) {
            url = getIntent().getExtras().getString("Url");
            AppLog.d(TAG, "onCreate: before Url: " + url);
        } else if (getIntent().hasExtra("intent_data")) {
            mEepVideoModel = (EEPVideoModel) getIntent().getSerializableExtra("intent_data");
            // With this extra the model is kept, so onBackPressed can hand it back to the caller.
            url = mEepVideoModel.getVideo_url();
            AppLog.d(TAG, "onCreate: 2 Url: " + url);
        }

        if (getIntent().hasExtra("otp")) {
            otp = getIntent().getExtras().getString("otp");
            playbackinfo = getIntent().getExtras().getString("playbackinfo");
            AppLog.d(TAG, "otp: [hidden]");
            AppLog.d(TAG, "playbackinfo: " + playbackinfo);
        } else {
            AppLog.d(TAG, "No otp, no playbackinfo ");
        }
        AppLog.d(TAG, "onCreate: 3 Url: " + url);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        video_view = new MyVideoView(Vedioplay.this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        video_view.setBackgroundColor(0x00000000);
        _scrrenWidth = display.getWidth();
        _screenHeight = display.getHeight();
        videoFrame = findViewById(R.id.VideoView);
        bar = findViewById(R.id.loading_indicator);
        webview = findViewById(R.id.WebView);
        // Both containers start hidden, and only the branch taken below makes its own container
        // visible.
        videoFrame.setVisibility(View.INVISIBLE);
        webview.setVisibility(View.INVISIBLE);

        // Both sides are lowercased, so the match ignores case; for example "…/LECTURE.MP4" fails
        // this test but matches the .mp4 test below.
        if (url.toLowerCase().contains("limelight.com".toLowerCase()) || url.toLowerCase().contains("ralronia".toLowerCase())) {
            AppLog.d(TAG, "onCreate: limelight or ralronia");
            // Every link is loaded in this same WebView, and returning true keeps navigation from
            // being handed to another app.
            class MyBrowser extends WebViewClient {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AppLog.d(TAG, "shouldOverrideUrlLoading() called with: view = [" + view + "], url = [" + url + "]");
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    AppLog.d(TAG, "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");
                    // For web playback, the bar is hidden as soon as the first page load
                    // completes.
                    bar.setVisibility(View.INVISIBLE);
                }

            }

            webview.setWebViewClient(new MyBrowser());

            webview.setWebChromeClient(new WebChromeClient() {

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // Only logs the request; the decision is left to the default WebChromeClient
                    // handling.
                    super.onPermissionRequest(request);
                    AppLog.d(TAG, "onPermissionRequest() called with: request = [" + request + "]");
                }


                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    AppLog.d(TAG, "onProgressChanged() called with: view = [" + view + "], newProgress = [" + newProgress + "]");


                }
            });
            webview.getSettings().setLoadWithOverviewMode(true);

            webview.getSettings().setUseWideViewPort(true);

            webview.getSettings().setJavaScriptEnabled(true);
            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setSavePassword(false);
            webview.getSettings().setAllowFileAccess(false);
            webview.getSettings().setAllowContentAccess(true);
            webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webview.getSettings().setPluginState(WebSettings.PluginState.ON);
            webview.getSettings().setDatabaseEnabled(true);
            webview.getSettings().setGeolocationDatabasePath(getDir("databases", 0).getPath());
            // These two file-URL settings are called only on API 16 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webview.getSettings().setAllowFileAccessFromFileURLs(false);
                webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Hardware layer on KitKat and later, software layer on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
            }
            // Lets the page start media without a tap; any exception here is only printed, so page
            // setup still continues.
            try {
                webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            webview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });


            // Consuming every long press, together with setLongClickable(false), keeps the WebView
            // from opening selection or context menus.
            webview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            webview.setLongClickable(false);
            webview.loadUrl(url);
            webview.setVisibility(View.VISIBLE);
        }//limelight url checking ends here.
        else if (url.toLowerCase().contains(".mp4".toLowerCase())) {

            Uri uri = Uri.parse(url);
            media_control = new MediaController(this);
            // The controller supplies the on-screen play/pause/seek UI for the native player.
            video_view.setMediaController(media_control);
            video_view.setVideoURI(uri);
            // All three callbacks come back to this activity: completion and error both close the
            // screen, and prepared hides the bar.
            video_view.setOnCompletionListener(this);
            video_view.setOnPreparedListener(this);
            video_view.setOnErrorListener(this);
            video_view.setSize(_scrrenWidth, _screenHeight);
            // start() is called before the view is attached; playback begins once the view is
            // added to the frame and the player has prepared.
            video_view.start();
            videoFrame.addView(video_view);
            videoFrame.setVisibility(View.VISIBLE);
        } else {
            // When both values are present, this branch only logs them and shows nothing.
            if (otp != null && playbackinfo != null) {
                AppLog.d(TAG, "otp: [hidden]");
                AppLog.d(TAG, "playbackinfo: " + playbackinfo);
            } else {
                AppLog.d(TAG, "else loop");
                Toast.makeText(getApplicationContext(), "This video url is not supported", Toast.LENGTH_LONG).show();


            }

        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        System.out.println("Demo video Play");
        bar.setVisibility(View.GONE);

    }

    /**
     * The screen closes as soon as the video ends.
     */
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    protected void onPause() {
        // WebView timers are paused on every pause, even when the .mp4 path is in use, because
        // webview is always inflated from the layout.
        webview.onPause();
        webview.pauseTimers();
        super.onPause();
        // Any exception from querying the player is swallowed, so pausing never fails.
        try {
            if (video_view != null && video_view.isPlaying()) {
                pause_time = video_view.getCurrentPosition();
                video_view.pause();
                pause_ = true;
            }
        } catch (Exception e) {
        }
    }

    protected void onResume() {
        super.onResume();
        webview.resumeTimers();
        webview.onResume();
        // The flag is cleared first, so a second resume without a new pause does not seek again.
        if (pause_) {
            pause_ = false;
            try {
                if (video_view != null) {
                    video_view.seekTo(pause_time);
                    video_view.start();
                    bar.setVisibility(View.VISIBLE);
                    // The bar stays visible until playingCheck sees the position move past 0.
                    new Thread(playingCheck).start();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        // Returning false makes the player also report completion, which calls finish() a second
        // time.
        return false;
    }

    @Override
    protected void onDestroy() {

        // The WebView is destroyed and released before the superclass teardown.
        webview.destroy();
        webview = null;

        super.onDestroy();
    }

    public void onBackPressed() {
        AppLog.d(TAG, "onBackPressed() called");

        // The model is returned as RESULT_OK only when the screen was opened with "intent_data";
        // otherwise it finishes with the default cancelled result.
        if (mEepVideoModel != null) {
            Intent intent = new Intent();
            intent.putExtra("intent_data", mEepVideoModel);

            setResult(RESULT_OK, intent);
        }
        finish();


    }
}
