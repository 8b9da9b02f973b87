package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer r2.7 `TrackGroupArray` (the library is not obtainable here): a listener parameter type only;
 * the stand-in reports no tracks.
 */
public final class TrackGroupArray {
}
