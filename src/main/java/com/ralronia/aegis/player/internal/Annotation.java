package com.ralronia.aegis.player.internal;

/**
 * A watermark text shown over the video: its colour, alpha (0-255), text size in dp and how long
 * it stays in one place, in ms.
 */
public class Annotation {
    public final String text;
    public final int color;
    public final int alpha;
    public final int textSize;
    public final int displayTime;

    public Annotation(String text, int color, int alpha, int textSize, int displayTime) {
        this.text = text;
        this.color = color;
        this.alpha = alpha;
        this.textSize = textSize;
        this.displayTime = displayTime;
    }
}
