package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Stand-in for ExoPlayer r2.7 `AdaptiveTrackSelection` (the library is not obtainable here); see TrackSelection.
 */
public final class AdaptiveTrackSelection implements TrackSelection {

    /**
     * Unlike the library, where the constructors are public, none can be called.
     */
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        /**
         * Without tracks there is no bitrate to adapt, so the meter is not kept.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
