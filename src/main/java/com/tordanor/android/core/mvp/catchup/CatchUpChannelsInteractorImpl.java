/*
 * Fetches catch-up channels through RequestEngine and, when built with a DB-uploadable
 * application, also writes them into the local catch-up table. The shared channelsCallBack first
 * forwards each result to finishedListener. While isCatchUpsUploaded is false, it then queues a DB
 * write on DBPendingRequestEngine, paired with a runnable that sets the flag and broadcasts the
 * outcome. clearOldCatchUps queues a separate DB job under the same identification string.
 */
package com.tordanor.android.core.mvp.catchup;

import android.os.Bundle;
import android.util.Log;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.AppTordanorDBUploadable;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.catchup.DBCatchUpUtils;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.RetrofitMigrationCallback;

import java.util.List;

import retrofit2.Response;

public class CatchUpChannelsInteractorImpl implements CatchUpChannelsInteractor {
    /**
     * One callback instance is reused by every getCatchUpChannels call. It reads finishedListener
     * and appTordanorDBUploadable only when a response arrives, so both must already be set by the
     * constructor.
     */
    private final RetrofitMigrationCallback<List<TVChannel>> channelsCallBack = new RetrofitMigrationCallback<List<TVChannel>>() {

        @Override
        public OnResponseListener getOnResponseListener() {
            return finishedListener;
        }

        @Override
        public void success(final List<TVChannel> responseDate, final Response ignore) {
            // An empty list goes to onEmptyResponse. The DB step below still runs for it, so an
            // empty answer can also end up marking catch-ups as uploaded.
            if (!responseDate.isEmpty()) {
                finishedListener.onChannelsLoadFinished(responseDate);
            } else {
                finishedListener.onEmptyResponse();
            }

            // The DB sync runs only for the two-argument constructor with a non-null app, and only
            // until the broadcast runnable below sets isCatchUpsUploaded to true.
            if (appTordanorDBUploadable != null && !appTordanorDBUploadable.isCatchUpsUploaded()) {

                DBPendingRequestEngine.Invoke<Void> updateCatchUpsTableRunnable = new DBPendingRequestEngine.Invoke<Void>() {
                    @Override
                    public Void runQuery() {
                        // The cast requires the AppTordanorDBUploadable to be an AppTordanor; any
                        // other implementation throws ClassCastException.
                        DBCatchUpUtils.updateCatchUps((AppTordanor) appTordanorDBUploadable, responseDate);
                        Log.d("CatchUpChaInt", "RX  updateCatchU");
                        return null;
                    }
                };

                // throwable stays null unless setOperationThrowable is called before run(), and a
                // null value is reported as a successful update.
                DBPendingRequestEngine.BroadcastSendRunnable sendBroadcastAboutCatchUpsUpdateRunnable = new DBPendingRequestEngine.BroadcastSendRunnable() {
                    Throwable throwable;

                    @Override
                    public void setOperationThrowable(Throwable throwable) {
                        this.throwable = throwable;
                    }

                    @Override
                    public void run() {
                        // The flag is set even when the update failed, so later channel loads do
                        // not queue the write again; the failure shows only in the broadcast
                        // extra.
                        appTordanorDBUploadable.setCatchUpsUploaded(true);
                        boolean isUnsuccessful = (throwable != null);
                        Bundle additionExtra = new Bundle();
                        additionExtra.putBoolean("KEY_DB_CATCHUPS_UPDATE_WAS_UNSUCCESSFUL", isUnsuccessful);
                        appTordanorDBUploadable.sendBroadcast("com.tordanor.android.db.DateUploadFromDBReceiver",
                                "DB_CATCHUPS_UPLOAD_ACTION", additionExtra);
                        Log.d("CatchUpChaInt", "RX  sendBroadcast");
                    }
                };

                // Both runnables are queued under one identification string, the same one
                // clearOldCatchUps uses.
                DBPendingRequestEngine.getInstance().putRequestForChangeDB(sendBroadcastAboutCatchUpsUpdateRunnable, updateCatchUpsTableRunnable, "DB_UPDATE_CATCH_UPS_CHANNELS_RUNNABLE_IDENTIFICATION");
            }

        }

        @Override
        public void failure(final Throwable throwable, final Response error) {
            // The two checks are independent, so when both a throwable and an error response are
            // present the listener gets onError followed by onUnsuccessful.
            if (throwable != null)
                finishedListener.onError(throwable);
            if (error != null)
                finishedListener.onUnsuccessful(error);
        }
    };

    private CatchUpChannelsInteractor.OnLoadFinished finishedListener;
    private final AppTordanorDBUploadable appTordanorDBUploadable;

    /**
     * Without a DB target, success only notifies the listener, and the job queued by
     * clearOldCatchUps just logs.
     */
    CatchUpChannelsInteractorImpl(OnLoadFinished finishedListener) {
        this.finishedListener = finishedListener;
        appTordanorDBUploadable = null;
    }

    /**
     * Enables the DB sync; app must also be an AppTordanor, because both queued jobs cast it.
     */
    public CatchUpChannelsInteractorImpl(OnLoadFinished finishedListener, AppTordanorDBUploadable app) {
        this.finishedListener = finishedListener;
        this.appTordanorDBUploadable = app;
    }

    @Override
    public void getCatchUpChannels(AppTordanor app) {
        RequestEngine.getInstance(app).getCatchUpChannels(channelsCallBack);
    }

    public void clearOldCatchUps() {
        DBPendingRequestEngine.Invoke<Void> clearOldCatchUpsTableRunnable = new DBPendingRequestEngine.Invoke<Void>() {
            @Override
            public Void runQuery() {
                if (appTordanorDBUploadable != null) {
                    DBCatchUpUtils.clearOldCatchUps((AppTordanor) appTordanorDBUploadable);
                }
                Log.d("CatchUpChaInt", "RX  updateCatchU");
                return null;
            }
        };

        // No broadcast runnable is passed, so the end of the clear is not announced.
        DBPendingRequestEngine.getInstance().putRequestForChangeDB(null, clearOldCatchUpsTableRunnable, "DB_UPDATE_CATCH_UPS_CHANNELS_RUNNABLE_IDENTIFICATION");
    }
}
