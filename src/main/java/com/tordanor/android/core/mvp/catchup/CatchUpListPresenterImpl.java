/*
 * Presenter linking a catch-up list view to two interactors. The channel interactor is created in
 * the constructor, and the per-channel catch-up interactor is created on the first getCatchUps
 * call. Results return through the two listener fields, which forward each outcome to the view
 * only while one is attached. onDestroy detaches the view, so responses that arrive afterwards are
 * dropped. Channel entries are grouped into a date-keyed map before they reach the view.
 */
package com.tordanor.android.core.mvp.catchup;

import android.support.annotation.Nullable;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.utils.UtilsCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

public class CatchUpListPresenterImpl implements CatchUpListPresenter {
    private AppTordanor app;

    @Nullable
    private CatchUpListView view;
    private CatchUpChannelsInteractor channelsInteractor;
    private CatchUpHelpersInteractor catchUpInteractor;

    /**
     * Each callback checks view for null because a response can arrive after onDestroy has cleared
     * it, or when the presenter was built with a null view.
     */
    private final CatchUpChannelsInteractor.OnLoadFinished channelIteratorListener = new CatchUpChannelsInteractor.OnLoadFinished() {

        @Override
        public void onChannelsLoadFinished(List<TVChannel> channels) {
            if (view != null) {
                view.setChannels(channels);
            }
        }

        @Override
        public void onEmptyResponse() {
            if (view != null) {
                view.onEmptyChannelsResponse();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (view != null) {
                view.onError(throwable);
            }
        }

        @Override
        public void onUnsuccessful(Response response) {
            if (view != null) {
                view.onUnsuccessful(response);
            }
        }

        @Override
        public void onAnnouncement() {
            if (view != null) {
                view.getAnnouncement();
            }
        }
    };

    /**
     * This one listener serves every catch-up request; each result carries its channel id so the
     * view can tell which channel it belongs to.
     */
    private CatchUpHelpersInteractor.OnLoadFinished catchUpsIteratorListener = new CatchUpHelpersInteractor.OnLoadFinished() {

        @Override
        public void onChannelsLoadFinished(List<CatchupHelper> catchUps, long channelId) {

            // The grouping runs before the view check, so it is done even when no view is
            // attached.
            HashMap<Date, ArrayList<CatchupHelper>> catchUpMap = UtilsCore.formCatchUpMapFormList(catchUps);
            if (view != null) {
                view.setCatchUps(catchUpMap, channelId);
            }
        }

        @Override
        public void onEmptyResponse(long channelId) {
            if (view != null) {
                view.onEmptyCatchUpsResponse(channelId);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (view != null) {
                view.onError(throwable);
            }
        }

        @Override
        public void onUnsuccessful(Response response) {
            if (view != null) {
                view.onUnsuccessful(response);
            }
        }

        @Override
        public void onAnnouncement() {
            if (view != null) {
                view.getAnnouncement();
            }
        }
    };

    /**
     * With withDB true, app is passed as the DB-uploadable target, so channel loads are also
     * written to the local catch-up table; with false, channel loading only notifies the view.
     */
    public CatchUpListPresenterImpl(AppTordanor app, @Nullable CatchUpListView view, boolean withDB) {
        this.view = view;
        this.app = app;
        if (withDB) {
            channelsInteractor = new CatchUpChannelsInteractorImpl(channelIteratorListener, app);
        } else
            channelsInteractor = new CatchUpChannelsInteractorImpl(channelIteratorListener);
    }

    /**
     * Defaults to the channel interactor without DB sync.
     */
    public CatchUpListPresenterImpl(AppTordanor app, @Nullable CatchUpListView view) {
        this(app, view, false);
    }

    /**
     * A view set after onDestroy receives any responses that arrive from then on.
     */
    @Override
    public void setCatchUpListView(CatchUpListView catchUpListView) {
        this.view = catchUpListView;
    }

    @Override
    public void onDestroy() {
        view = null;
    }

    @Override
    public boolean hasCatchUpUListView() {
        return view != null;
    }

    @Override
    public void getCatchUpChannels() {
        channelsInteractor.getCatchUpChannels(app);
    }

    @Override
    public void getCatchUps(long id) {
        // The helpers interactor is built lazily, so a presenter that only lists channels never
        // creates it.
        prepareCatchUpsInteractor();
        catchUpInteractor.getCatchUps(app, id);
    }

    private void prepareCatchUpsInteractor() {
        // Created once and reused, so all per-channel requests report to the same listener.
        if (catchUpInteractor == null) {
            catchUpInteractor = new CatchUpHelpersInteractorImpl(catchUpsIteratorListener);
        }
    }
}
