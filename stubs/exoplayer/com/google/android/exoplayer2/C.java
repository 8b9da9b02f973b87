/*
 * Holds only the constants the app reads, with the same values as ExoPlayer's C, so stored or
 * compared values mean the same.
 */
package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.7 `C` (the library is not obtainable here): the constants the app uses.
 */
public final class C {

    /**
     * An unknown time or duration.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
