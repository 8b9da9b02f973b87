/*
 * Presenter for the EPG screen that combines two interactors: a TV interactor loads the channel
 * list, and an EPG interactor pages programme data for a fixed time window. Channel lists reach
 * the view through mediaObjectsLoaded together with the EPG interactor's start and end. Every view
 * call is skipped while the view is null, which is the case after onDestroy. When withDB is set,
 * channels can also be read from the database on a TV interactor sync or a channel upload.
 */
package com.tordanor.android.core.mvp.epg;

import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.channels.DBChannelModel;
import com.tordanor.android.core.db.channels.DBChannelUtils;
import com.tordanor.android.core.mvp.tv.mvp.TVInteractor;
import com.tordanor.android.core.mvp.tv.mvp.TVInteractorImpl;
import com.tordanor.android.core.ui.common.pagination.DataLoader;

import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class EpgPresenterImpl implements EpgPresenter, EpgInteractor.OnLoadFinished {
    private EpgInteractor epgInteractor;
    private TVInteractor tvInteractor;
    @Nullable
    private EpgView epgView;
    private AppTordanor app;
    /**
     * Fixed for each instance: false with the first constructor and the caller's value with the
     * second. It gates both database reads below.
     */
    private final boolean withDB;
    /**
     * Turns TV interactor callbacks into view calls on this presenter and ignores the category,
     * per-category id and EPG map callbacks. It is built before either constructor body runs, but
     * it reads fields only when a callback arrives.
     */
    private TVInteractor.OnLoadFinished onLoadFinishedTvInt = new TVInteractor.OnLoadFinished() {
        @Override
        public void onEmptyResponse() {
            EpgPresenterImpl.this.onEmptyResponse();
        }

        @Override
        public void onUnsuccessful(Response response) {
            EpgPresenterImpl.this.onUnsuccessful(response);
        }

        @Override
        public void onError(Throwable e) {
            EpgPresenterImpl.this.onError(e);
        }

        @Override
        public void onMediaObjectsFinished(List<TVChannel> tvChannelList) {
            // Attaches the EPG interactor's time window, so the view receives the channel list
            // together with the range the EPG requests cover.
            EpgPresenterImpl.this.onMediaObjectsFinished(tvChannelList, epgInteractor.getStart(), epgInteractor.getEnd());
        }

        @Override
        public void onListChannelIdForCategoryLoaded(Pair<Long, List<Long>> listForCategory) {

        }

        @Override
        public void onCategoriesLoadFinished(List<Category> categoryList) {

        }

        @Override
        public void onEpgLoaded(Map<String, List<Programme>> epgMap) {

        }

        @Override
        public void onAnnouncement() {
            EpgPresenterImpl.this.onAnnouncement();
        }

        @Override
        public void onSynchronizeDataBaseChannels() {
            if (withDB) {
                List<DBChannelModel> dbChannelModelList = epgInteractor.getAllChannelsFromTV(app);
                List<TVChannel> channelList = DBChannelUtils.convertDBChannelListToTVChannelList(dbChannelModelList);
                // Here this is the anonymous listener, so the call goes to its one-argument
                // onMediaObjectsFinished above, which adds the time window. An empty list is
                // passed on as it is, unlike in onChannelUploaded.
                this.onMediaObjectsFinished(channelList);
            }
        }
    };

    public EpgPresenterImpl(AppTordanor app, @Nullable EpgView epgView, DataLoader dataLoader,
                            ChannelsAdapter dataKeeper, int itemsOnPage) {
        this.app = app;
        this.epgView = epgView;
        // The presenter is the EPG interactor's listener, so request failures from paging arrive
        // at onUnsuccessful and onError below.
        this.epgInteractor = new EpgInteractorImpl(dataLoader, dataKeeper, itemsOnPage, this);
        this.tvInteractor = new TVInteractorImpl(onLoadFinishedTvInt);
        // Here the TV interactor gets only the listener, and database reads stay off.
        withDB = false;
    }

    @Override
    public void onBind(EpgView view) {
        this.epgView = view;
    }

    public EpgPresenterImpl(AppTordanor app, @Nullable EpgView epgView, DataLoader dataLoader,
                            ChannelsAdapter dataKeeper, int itemsOnPage, boolean withDB) {
        this.app = app;
        this.epgView = epgView;
        this.epgInteractor = new EpgInteractorImpl(dataLoader, dataKeeper, itemsOnPage, this);
        // Unlike in the first constructor, the TV interactor is also given true and the app.
        this.tvInteractor = new TVInteractorImpl(onLoadFinishedTvInt, true, this.app);
        this.withDB = withDB;
    }

    @Override
    public void onEmptyResponse() {
        if (epgView != null) {
            epgView.onEmptyResponse();
        }
    }

    @Override
    public void onUnsuccessful(Response response) {
        if (epgView != null) {
            epgView.onUnsuccessful(response);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        if (epgView != null) {
            epgView.onError(throwable);
        }
    }


    public void onMediaObjectsFinished(List<TVChannel> list, long start, long end) {
        if (epgView != null) {
            epgView.mediaObjectsLoaded(list, start, end);
        }
    }


    @Override
    public void loadMediaItems(long categoryId) {
        tvInteractor.loadMediaObjects(app, categoryId);
    }


    @Override
    public void startPagination(int page) {
        Log.d("EPG", "start page " + page);
        this.epgInteractor.startPagination(app, page);
    }

    @Override
    public void startPagination(List<Integer> pages) {
        this.epgInteractor.startPagination(app, pages);
    }

    @Override
    public void onDestroy() {
        // Clearing the view first turns every later view callback into a no-op. Cancelling the
        // paging stream then stops further EPG pages from being delivered.
        this.epgView = null;
        this.epgInteractor.unSubscribe();
    }

    @Override
    public void onAnnouncement() {
        if (epgView != null) {
            epgView.getAnnouncement();
        }
    }

    @Override
    public void onChannelUploaded() {
        if (withDB) {
            List<DBChannelModel> dbChannelModelList = epgInteractor.getAllChannelsFromTV(app);
            List<TVChannel> channelList = DBChannelUtils.convertDBChannelListToTVChannelList(dbChannelModelList);
            // An empty database result is reported as an empty response rather than as an empty
            // channel list.
            if (channelList.isEmpty()) {
                onEmptyResponse();
                Log.d("EpgPresenterImpl", "onChannelUploaded Empty");
            } else {
                Log.d("EpgPresenterImpl", "onChannelUploaded  " + channelList.size());
                this.onMediaObjectsFinished(channelList, epgInteractor.getStart(), epgInteractor.getEnd());
            }
        }

    }
}
