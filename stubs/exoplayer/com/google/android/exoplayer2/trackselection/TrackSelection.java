package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer r2.7 `TrackSelection` (the library is not obtainable here). The stand-in selects no tracks.
 */
public interface TrackSelection {

    /**
     * Unlike the library, declares no createTrackSelection.
     */
    interface Factory {
    }
}
