package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for ExoPlayer r2.7 `HlsMediaSource` (the library is not obtainable here): loads an HLS media playlist.
 * A playlist with #EXT-X-ENDLIST is VOD and lasts the sum of its #EXTINF durations; without it the
 * stream is live and its duration unknown. Segments are not loaded (no decoding).
 */
public final class HlsMediaSource implements MediaSource {

    private static final String TAG_HEADER = "#EXTM3U";
    private static final String TAG_MEDIA_DURATION = "#EXTINF:";
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private final int minLoadableRetryCount;

    /**
     * The handler and listener are not used by the stand-in.
     */
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
                          Handler eventHandler, MediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.minLoadableRetryCount = minLoadableRetryCount;
    }

    /**
     * A failed load is retried up to minLoadableRetryCount times, except when the server answered
     * with an error status.
     */
    @Override
    public long load() throws IOException {
        int retry = 0;
        while (true) {
            try {
                return loadPlaylist();
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                throw e;
            } catch (IOException e) {
                // Retries follow at once here, whereas the library waits between attempts.
                if (retry++ >= minLoadableRetryCount) {
                    throw e;
                }
            }
        }
    }

    /**
     * A master playlist lists #EXT-X-STREAM-INF variants rather than segments, so here it is taken
     * as a live stream of unknown length; the library loads a variant's media playlist instead,
     * and it refreshes live playlists, which are read only once here.
     */
    private long loadPlaylist() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(dataSourceFactory.createDataSource().open(manifestUri), "UTF-8"));
        try {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith(TAG_HEADER)) {
                throw new IOException("Input does not start with the " + TAG_HEADER + " header: " + manifestUri);
            }
            double durationSeconds = 0;
            boolean hasEndTag = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(TAG_MEDIA_DURATION)) {
                    String value = line.substring(TAG_MEDIA_DURATION.length());
                    int comma = value.indexOf(',');
                    try {
                        durationSeconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                    } catch (NumberFormatException e) {
                        throw new IOException("Wrong " + TAG_MEDIA_DURATION + " in " + manifestUri, e);
                    }
                } else if (line.startsWith(TAG_ENDLIST)) {
                    hasEndTag = true;
                }
            }
            return hasEndTag ? Math.round(durationSeconds * 1000) : C.TIME_UNSET;
        } finally {
            reader.close();
        }
    }
}
