package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.7 `DefaultBandwidthMeter` (the library is not obtainable here); see BandwidthMeter.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
