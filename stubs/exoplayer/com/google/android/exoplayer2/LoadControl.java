package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.7 `LoadControl` (the library is not obtainable here). The stand-in player buffers nothing,
 * so it has no members.
 */
public interface LoadControl {
}
