package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer r2.7 `TrackSelectionArray` (the library is not obtainable here): a listener parameter type only.
 */
public final class TrackSelectionArray {
}
