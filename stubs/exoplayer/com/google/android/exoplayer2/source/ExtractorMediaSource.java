package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer r2.7 `ExtractorMediaSource` (the library is not obtainable here): a progressive stream.
 * The stand-in only checks that it opens and gives a first byte; without extractors its duration
 * stays unknown.
 */
public final class ExtractorMediaSource implements MediaSource {

    /**
     * A constructor parameter type only; the stand-in reports load errors through the player.
     */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The extractors, handler and listener are not used by the stand-in.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * The library takes the duration from the container; this always returns C.TIME_UNSET, so a
     * progressive file never reaches ENDED here.
     */
    @Override
    public long load() throws IOException {
        InputStream inputStream = dataSourceFactory.createDataSource().open(uri);
        try {
            if (inputStream.read() == -1) {
                throw new IOException("Empty source " + uri);
            }
        } finally {
            inputStream.close();
        }
        return C.TIME_UNSET;
    }
}
