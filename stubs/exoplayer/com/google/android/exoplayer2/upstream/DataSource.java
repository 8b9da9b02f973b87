package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer r2.7 `DataSource` (the library is not obtainable here). In place of the library's
 * open(DataSpec)/read/close the stand-in opens a stream on the whole resource.
 */
public interface DataSource {

    /**
     * Opens the resource; the caller closes the stream. Blocks, so it runs off the main thread.
     */
    InputStream open(Uri uri) throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
