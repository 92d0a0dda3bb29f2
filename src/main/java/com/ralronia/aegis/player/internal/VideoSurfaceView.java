package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the player renders the video to.
 */
public class VideoSurfaceView extends SurfaceView {

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Registers the callback told when the surface is created, changed and destroyed. */
    public void setSurfCallback(SurfaceHolder.Callback callback) {
        getHolder().addCallback(callback);
    }
}
