/*
 * Reads the last watched catch-ups from the local database and reports the outcome to the
 * OnLoadFinished given at construction. The read goes to DBPendingRequestEngine as a query, a
 * string key and a completion callback. The callback then splits the finished queue item into
 * either an error or a loaded result.
 */
package com.tordanor.android.core.mvp.catchup.mainpage;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.catchup.DBCatchUpUtils;
import com.tordanor.android.core.db.catchup.DBChannelCatchUpModel;

import java.util.List;

/**
 * Reads the watched catch-ups on the database queue, so the read follows any queued write.
 */
public class CatchUpPageInteractorImpl implements CatchUpPageInteractor {
    private final OnLoadFinished onLoadFinished;

    public CatchUpPageInteractorImpl(OnLoadFinished onLoadFinished) {
        this.onLoadFinished = onLoadFinished;
    }

    @Override
    public void getLastWatchedCatchUp(final AppTordanor app) {
        // app is final so the anonymous query can capture it and use it when the engine runs the
        // query.
        DBPendingRequestEngine.getInstance().putRequestForReadDB(new DBPendingRequestEngine.Invoke<List<DBChannelCatchUpModel>>() {
            @Override
            public List<DBChannelCatchUpModel> runQuery() {
                return DBCatchUpUtils.getLastWatchedCatchUps(app);
            }
        }, "DB_LAST_WATCHED_CATCH_UPS_IDENTIFICATION", new DBPendingRequestEngine.OnReadFinished<List<DBChannelCatchUpModel>>() {
            @Override
            public void onReadFinished(DBPendingRequestEngine.DBQueueItem<List<DBChannelCatchUpModel>> item) {
                // A throwable on the item takes precedence, so a failed read is never passed on as
                // a loaded item.
                if (item.getThrowable() != null) {
                    onLoadFinished.onError(item.getThrowable());
                } else {
                    // The whole queue item is passed on, not only the list, and the receiver
                    // unpacks it.
                    onLoadFinished.OnLoaded(item);
                }
            }
        });
    }
}
