package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.7 `BandwidthMeter` (the library is not obtainable here). The stand-in measures nothing.
 */
public interface BandwidthMeter {
}
