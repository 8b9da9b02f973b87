/*
 * Callbacks the catch-up page screen implements to receive the loaded channel list or the failure
 * relayed by the presenter.
 */
package com.tordanor.android.core.mvp.catchup.mainpage;

import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.catchup.DBChannelCatchUpModel;

import java.util.List;

public interface CatchUpPageView {

    void OnLoaded(DBPendingRequestEngine.DBQueueItem<List<DBChannelCatchUpModel>> dbChannelModelList);

    void onError(Throwable throwable);

}
