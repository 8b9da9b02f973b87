/*
 * Tracks one watch session at a time in a bound service. Clients call onMediaStarted and
 * onMediaStopped on the binder, which keeps the watched media and its start time. Stopping,
 * switching to another media object, or the service being destroyed logs the duration.
 */
package com.tordanor.android.core.media;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tordanor.android.core.data.MediaObject;

/**
 * Viewing statistics, bound by player screens: each watch session (media type, id and seconds
 * watched) is written to the log when it ends.
 */
public class MediaStatisticService extends Service {

    private static final String TAG = "MediaStatistic";

    /**
     * A single binder instance is handed to every client, so all of them share one open session.
     */
    private final StatisticBinder binder = new StatisticBinder();

    public class StatisticBinder extends Binder {

        @Nullable
        private MediaObject watchedMedia;
        /**
         * Uses the elapsedRealtime clock, so changes to the wall clock do not skew durations.
         */
        private long watchStartTime;

        /**
         * Starts a session unless this media object is already being watched.
         */
        public void onMediaStarted(MediaObject mediaObject) {
            // Compares by reference: a different object for the same media ends the current
            // session and starts a new one.
            if (watchedMedia != mediaObject) {
                onMediaStopped();
                watchedMedia = mediaObject;
                watchStartTime = SystemClock.elapsedRealtime();
            }
        }

        public void onMediaStopped() {
            if (watchedMedia != null) {
                // Integer division truncates, so 1999 ms is logged as 1 s.
                long watchedSeconds = (SystemClock.elapsedRealtime() - watchStartTime) / 1000;
                Log.i(TAG, watchedMedia.getMediaStatisticType() + " " + watchedMedia.getMediaId() + " watched " + watchedSeconds + " s");
                watchedMedia = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Logs a session that is still open before the service goes away.
        binder.onMediaStopped();
        super.onDestroy();
    }
}
