/*
 * Player screens bind MediaStatisticService only while started. A subclass supplies the connection
 * and its TordanorVideo, and a null connection skips binding. On stop, the watch session is closed
 * first and the service is unbound after. The bound flag keeps unbind from running when
 * bindService returned false or nothing was bound.
 */
package com.tordanor.android.stb.ui;

import android.content.Intent;
import android.content.ServiceConnection;

import com.tordanor.android.core.media.MediaStatisticService;
import com.tordanor.android.core.media.TordanorVideo;

/**
 * Base for player screens: the statistics service is bound from onStart to onStop through the
 * subclass's getStatisticServiceConnection().
 */
public abstract class MediaStbActivity extends BaseStbActivity {

    private boolean isStatisticServiceBound;

    public abstract TordanorVideo getTordanorVideo();

    @Override
    protected void onStart() {
        super.onStart();
        ServiceConnection statisticServiceConnection = getStatisticServiceConnection();
        if (statisticServiceConnection != null) {
            isStatisticServiceBound = bindService(new Intent(this, MediaStatisticService.class), statisticServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        onStopBeforeStatisticServiceUnbind();
        if (isStatisticServiceBound) {
            // unbindService must get the same ServiceConnection object that was bound, so
            // getStatisticServiceConnection has to return one stable instance for the activity's
            // life.
            unbindService(getStatisticServiceConnection());
            isStatisticServiceBound = false;
        }
        super.onStop();
    }

    /**
     * Runs on stop while the statistics service is still bound; the open watch session is closed
     * here so it reaches the service.
     */
    protected void onStopBeforeStatisticServiceUnbind() {
        getTordanorVideo().stopStatistic();
    }
}
