package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer r2.7 `TrackSelector` (the library is not obtainable here). The stand-in selects no tracks.
 */
public abstract class TrackSelector {
}
