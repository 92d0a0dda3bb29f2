package com.ralronia.aegis.player.internal;

/** One read of TS packets handed to the native player: size is in 188-byte packets, -1 at the end, 0 when starved. */
public final class FragmentResult {

    public final boolean discontinuity;
    public final int offset;
    public final int size;
    public final byte[] data;

    public FragmentResult(boolean discontinuity, int offset, int size, byte[] data) {
        this.discontinuity = discontinuity;
        this.offset = offset;
        this.size = size;
        this.data = data;
    }
}
