package com.ralronia.aegis.player.internal;

public interface StreamController
{
    void release();
    void setMode(int mode);
    byte[] readBytes(int offset, int readbytes);
    void start();
    boolean isSeekable(int time, int rate);
    void seekTo(int time, int rate);
    int getStatus(int time, int rate);
}
