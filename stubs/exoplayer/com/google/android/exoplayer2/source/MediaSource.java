package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer r2.7 `MediaSource` (the library is not obtainable here). In place of the library's period
 * machinery the stand-in player calls load() once per prepare.
 */
public interface MediaSource {

    /**
     * Opens the source far enough to know its duration. Blocks, so it runs off the main thread.
     *
     * @return the duration in ms, or C.TIME_UNSET for a live or unknown one
     * @throws IOException if the source can't be opened
     */
    long load() throws IOException;
}
