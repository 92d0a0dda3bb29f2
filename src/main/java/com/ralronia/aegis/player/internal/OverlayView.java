package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.view.View;

/**
 * The transparent top layer of the player view, above the video and its watermarks.
 */
public class OverlayView extends View {

    public OverlayView(Context context) {
        super(context);
    }
}
