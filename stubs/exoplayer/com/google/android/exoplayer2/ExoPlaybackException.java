/*
 * Keeps only the cause; ExoPlayer's class also records a type and a renderer index and offers
 * getSourceException, all of which are missing here.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer r2.7 `ExoPlaybackException` (the library is not obtainable here): the error reported to
 * Player.EventListener.onPlayerError when a source can't be loaded.
 */
public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
