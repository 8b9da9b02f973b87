/*
 * Sits between the TV screen's view and a TVInteractorImpl. Each request method forwards to the
 * interactor together with the application. The interactor answers through the OnLoadFinished
 * callbacks, which forward to the view only when the view field is non-null. EPG observers are
 * kept in a list: they hear when the database channels are synchronized, and they are destroyed in
 * onDestroy. Watch history skips the interactor and is queued directly as a database change. After
 * onDestroy the view is null, the interactor is unsubscribed and the observer list is empty.
 */
package com.tordanor.android.core.mvp.tv.mvp;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.channels.DBChannelUtils;
import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.mvp.epg.EpgPresenter;
import com.tordanor.android.core.ui.common.pagination.DataLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Categories and channels of the TV screen, the programmes of its channel grid (paged), and the
 * watch history. Results go to the view while one is bound.
 */
public class TVPresenterImpl implements TVPresenter, TVInteractor.OnLoadFinished {
    private final AppTordanor app;
    /**
     * Null when the constructor got null and onBind has not run yet, and null again after
     * onDestroy; every callback checks it before use.
     */
    @Nullable
    private TVView tvView;
    private final DataLoader dataLoader;
    private final ChannelsAdapter channelsAdapter;
    private final int itemsOnPage;
    private final TVInteractor tvInteractor;
    /**
     * Duplicates are not filtered, so an observer added twice is notified twice and destroyed
     * twice.
     */
    private final List<EpgPresenter> observers = new ArrayList<>();

    /**
     * @param itemsOnPage channels in one page of the grid's programme paging
     * @param withDB      when true, loaded channels are written to the database and the observers
     *                    are told once they are there
     */
    public TVPresenterImpl(AppTordanor app, @Nullable TVView tvView, DataLoader dataLoader,
                           ChannelsAdapter channelsAdapter, int itemsOnPage, boolean withDB) {
        this.app = app;
        this.tvView = tvView;
        this.dataLoader = dataLoader;
        this.channelsAdapter = channelsAdapter;
        this.itemsOnPage = itemsOnPage;
        // The interactor gets this presenter as its OnLoadFinished listener, so its replies come
        // back through the callback methods below.
        this.tvInteractor = new TVInteractorImpl(this, withDB, app);
    }

    @Override
    public void onBind(TVView view) {
        this.tvView = view;
    }

    @Override
    public void loadCategories() {
        tvInteractor.loadCategories(app);
    }

    @Override
    public void loadMediaItems(long categoryId) {
        tvInteractor.loadMediaObjects(app, categoryId);
    }

    @Override
    public void addObserver(EpgPresenter observer) {
        observers.add(observer);
    }

    @Override
    public void startPagination(AppTordanor app, List<Integer> pages) {
        tvInteractor.startEpgPagination(app, dataLoader, channelsAdapter, itemsOnPage, pages);
    }

    @Override
    public void saveWatchedChannel(final TVChannel channel, final Date from, final Date till) {
        // Wrapped as an Invoke so the write is handed to DBPendingRequestEngine instead of running
        // on the calling thread; it returns null because there is no result.
        DBPendingRequestEngine.Invoke<Void> saveWatchedChannel = new DBPendingRequestEngine.Invoke<Void>() {
            @Override
            public Void runQuery() {
                DBChannelUtils.saveWatchedChannel(app, channel, from, till);
                return null;
            }
        };
        // Every watched-channel save is queued under this same identification string.
        DBPendingRequestEngine.getInstance().putRequestForChangeDB(null, saveWatchedChannel, "DB_SAVE_WATCHED_CHANNEL_RUNNABLE_IDENTIFICATION");
    }

    @Override
    public void onDestroy() {
        // The view is cleared first, so a callback that arrives during cancellation finds no view.
        tvView = null;
        // Stops the interactor's outstanding work after the view has already been dropped.
        tvInteractor.unSubscribe();
        for (EpgPresenter observer : observers) {
            observer.onDestroy();
        }
        // Emptied so that a later onSynchronizeDataBaseChannels does not reach observers that have
        // already been destroyed.
        observers.clear();
    }

    @Override
    public void onEmptyResponse() {
        if (tvView != null) {
            tvView.onEmptyResponse();
        }
    }

    @Override
    public void onUnsuccessful(Response errorResponse) {
        if (tvView != null) {
            tvView.onUnsuccessful(errorResponse);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (tvView != null) {
            tvView.onError(e);
        }
    }

    @Override
    public void onMediaObjectsFinished(List<TVChannel> tvChannelList) {
        if (tvView != null) {
            tvView.mediaObjectsLoaded(tvChannelList);
        }
    }

    @Override
    public void onListChannelIdForCategoryLoaded(Pair<Long, List<Long>> listForCategory) {
        // Not sent by TVInteractorImpl: the view takes the whole channel list from onMediaObjectsFinished.
    }

    @Override
    public void onCategoriesLoadFinished(List<Category> categoryList) {
        if (tvView != null) {
            tvView.categoriesLoaded(categoryList);
        }
    }

    @Override
    public void onEpgLoaded(Map<String, List<Programme>> epgMap) {
        if (tvView != null) {
            tvView.epgForChannelLoaded(epgMap);
        }
    }

    @Override
    public void onAnnouncement() {
        if (tvView != null) {
            tvView.getAnnouncement();
        }
    }

    @Override
    public void onSynchronizeDataBaseChannels() {
        // Runs whether or not a view is bound, because the observers do not depend on the view.
        for (EpgPresenter observer : observers) {
            observer.onChannelUploaded();
        }
    }
}
