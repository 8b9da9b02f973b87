package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer r2.7 `HttpDataSource` (the library is not obtainable here).
 */
public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {

        @Override
        HttpDataSource createDataSource();
    }

    /**
     * The server answered with a status other than 2xx.
     */
    final class InvalidResponseCodeException extends IOException {

        /**
         * Unlike the library's, keeps no responseCode field.
         */
        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
        }
    }
}
