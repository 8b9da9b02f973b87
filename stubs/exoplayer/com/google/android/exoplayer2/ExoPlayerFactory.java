/*
 * Returns a bare SimpleExoPlayer whatever is passed in, whereas ExoPlayer's factory builds the
 * player from the given renderers, track selector and load control.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * Stand-in for ExoPlayer r2.7 `ExoPlayerFactory` (the library is not obtainable here).
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * The stand-in player neither renders, selects tracks nor buffers, so the arguments are not used.
     */
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
