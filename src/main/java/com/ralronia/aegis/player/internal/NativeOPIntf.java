/*
 * Declares static native methods for creating an engine on a surface object and for creating
 * streaming or offline players. Others control play state, position, forced enqueueing and
 * discontinuities. Each call is carried out in native code.
 */
package com.ralronia.aegis.player.internal;

// static bindings
public final class NativeOPIntf
{
    public static native void createEngine(Object glSurface, String rawVisit, boolean isOffline);
    public static native boolean createStreamingMediaPlayer();
    public static native void setPlayingStreamingMediaPlayer(boolean status);
    public static native void rewindStreamingMediaPlayer();
    public static native boolean createOfflineStreamingMediaPlayer(String licenseKey, long licenseLogId);
    public static native int getPlayState();
    public static native int  getPosition();
    public static native int  setPosition(long position);
    public static native boolean forceEnqueue();
    public static native void setDiscontinuity(boolean forceUnderflow);
}
