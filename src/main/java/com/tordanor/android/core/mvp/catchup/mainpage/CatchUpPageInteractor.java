/*
 * Contract for loading the last-watched catch-up channels: callers trigger getLastWatchedCatchUp
 * with the app, and the loaded list or a failure comes back through OnLoadFinished.
 */
package com.tordanor.android.core.mvp.catchup.mainpage;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.catchup.DBChannelCatchUpModel;

import java.util.List;

public interface CatchUpPageInteractor {

    void getLastWatchedCatchUp(AppTordanor app);

    interface OnLoadFinished {

        void OnLoaded(DBPendingRequestEngine.DBQueueItem<List<DBChannelCatchUpModel>> dbChannelModelList);

        void onError(Throwable throwable);
    }

}
