package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.7 `TransferListener` (the library is not obtainable here). The stand-in's data sources
 * report no transfers.
 */
public interface TransferListener<S> {
}
