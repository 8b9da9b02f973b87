package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for ExoPlayer r2.7 `DefaultHttpDataSourceFactory` (the library is not obtainable here): its data sources
 * GET the resource with HttpURLConnection.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    /**
     * 8000 ms, the library's default connect and read timeouts.
     */
    private static final int TIMEOUT_MILLIS = 8000;

    private final String userAgent;

    /**
     * The stand-in reports no transfers, so the listener is not kept.
     */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", userAgent);
                // Connection failures escape as plain IOExceptions, which HlsMediaSource then
                // retries; the library wraps them in an HttpDataSourceException, the parent of
                // InvalidResponseCodeException.
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    connection.disconnect();
                    throw new InvalidResponseCodeException(responseCode);
                }
                return connection.getInputStream();
            }
        };
    }
}
