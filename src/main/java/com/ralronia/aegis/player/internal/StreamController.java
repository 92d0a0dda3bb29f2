/*
 * Contract for reading, checking and removing byte fragments keyed by resolution and fragment
 * index.
 */
package com.ralronia.aegis.player.internal;

public interface StreamController
{
    void release();
    void clear(int reso);
    byte[] readBytes(int reso, int fragment);
    void start();
    boolean contains(int reso, int fragment);
    void remove(int reso, int fragment);
    int getLength(int reso, int fragment);
}
