package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer r2.7 `DefaultTrackSelector` (the library is not obtainable here); see TrackSelector.
 */
public class DefaultTrackSelector extends TrackSelector {

    /**
     * Nothing is selected by the stand-in, so the factory is not kept.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
