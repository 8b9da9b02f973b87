/*
 * Presenter that relays between the catch-up page view and its interactor. Requests from the view
 * go down to the interactor, and the interactor's result or error is passed back up to the view
 * unchanged.
 */
package com.tordanor.android.core.mvp.catchup.mainpage;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.catchup.DBChannelCatchUpModel;

import java.util.List;

public class CatchUpPagePresenterImpl implements CatchUpPagePresenter, CatchUpPageInteractor.OnLoadFinished {
    private CatchUpPageInteractor catchUpPageInteractor;
    private CatchUpPageView catchUpPageView;


    public CatchUpPagePresenterImpl(CatchUpPageView catchUpPageView) {
        // The presenter passes itself as the interactor's listener, so OnLoaded and onError below
        // are where interactor results arrive.
        this.catchUpPageInteractor = new CatchUpPageInteractorImpl(this);
        this.catchUpPageView = catchUpPageView;
    }

    @Override
    public void getLastWatchedCatchUp(AppTordanor app) {
        catchUpPageInteractor.getLastWatchedCatchUp(app);
    }

    @Override
    public void OnLoaded(DBPendingRequestEngine.DBQueueItem<List<DBChannelCatchUpModel>> dbChannelModelList) {
        catchUpPageView.OnLoaded(dbChannelModelList);
    }

    @Override
    public void onError(Throwable throwable) {
        catchUpPageView.onError(throwable);
    }
}
