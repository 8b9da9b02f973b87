/*
 * Loads EPG pages for a fixed time window reaching one day either side of construction time. Each
 * startPagination call cancels any running load and builds a PaginationEngine from the shared
 * loader, request object and page size. It then subscribes a subscriber made for the channels
 * adapter and delivers on the Android main thread. Request errors go to the OnLoadFinished given
 * in the constructor, and unSubscribe stops the current stream.
 */
package com.tordanor.android.core.mvp.epg;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.channels.DBChannelModel;
import com.tordanor.android.core.db.channels.DBChannelUtils;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.TordanorServerException;
import com.tordanor.android.core.ui.common.pagination.DataLoader;
import com.tordanor.android.core.ui.common.pagination.engine.PaginationEngine;
import com.tordanor.android.core.utils.DateFormatUtils;

import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class EpgInteractorImpl implements EpgInteractor {
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000. This is computed in int arithmetic
     * without overflow and then widened to long.
     */
    private static final long NEXT_PROGRAMMES_EPG_REQUEST_RANGE = 24 * 60 * 60 * 1000;
    /**
     * Every PaginationEngine this class creates shares this request object. It reads
     * onLoadFinished only when a callback runs, so it sees the listener the constructor assigns.
     */
    private EpgDoRequest epgDoRequest = new EpgDoRequestAbs() {
        @Override
        public void response(Map<Integer, TVChannel> content) {

        }

        @Override
        public void error(Throwable e) {
            // Server failures carry the error Response and are reported through onUnsuccessful.
            // Any other throwable goes to onError.
            if (e instanceof TordanorServerException) {
                onLoadFinished.onUnsuccessful(((TordanorServerException) e).errorResponse);
            } else {
                onLoadFinished.onError(e);
            }
        }

        @Override
        public OnResponseListener getOnResponseListener() {
            return onLoadFinished;
        }
    };

    private DataLoader dataLoader;
    private ChannelsAdapter dataKeeper;

    private int itemsOnPageCount;
    /**
     * Field initializers run before the constructor body, so start and end already hold the window
     * when setDates is called. For example, at now = 1,000,000,000,000 ms the window runs from
     * 999,913,600,000 to 1,000,086,400,000.
     */
    private long start = DateFormatUtils.getCurrentTimeMillis() - NEXT_PROGRAMMES_EPG_REQUEST_RANGE;
    private long end = DateFormatUtils.getCurrentTimeMillis() + NEXT_PROGRAMMES_EPG_REQUEST_RANGE;
    private Subscription pagingSubscription;
    private EpgInteractor.OnLoadFinished onLoadFinished;

    public EpgInteractorImpl(DataLoader dataLoader, ChannelsAdapter dataKeeper, int itemsOnPage, OnLoadFinished onLoadFinished) {
        epgDoRequest.setDates(start, end);
        epgDoRequest.setAdapter(dataKeeper);
        this.dataLoader = dataLoader;
        this.dataKeeper = dataKeeper;
        this.itemsOnPageCount = itemsOnPage;
        this.onLoadFinished = onLoadFinished;
    }

    @Override
    public void startPagination(AppTordanor app, int page) {
        // The previous stream is cancelled first so that only one pagination run at a time feeds
        // the adapter. The stored subscription is then replaced by the new one.
        unSubscribe();
        PaginationEngine<Map<Integer, TVChannel>> paginationEngine = new PaginationEngine<>(app, dataLoader, epgDoRequest, itemsOnPageCount, page);
        Subscriber<Map<Integer, TVChannel>> subscriber = paginationEngine.createSubscriber(dataKeeper);
        // observeOn moves the subscriber's callbacks to the main thread, so the adapter is updated
        // there.
        pagingSubscription = paginationEngine.getPagingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    @Override
    public void startPagination(AppTordanor app, List<Integer> pages) {
        unSubscribe();
        PaginationEngine<Map<Integer, TVChannel>> paginationEngine = new PaginationEngine<>(app, dataLoader, epgDoRequest, itemsOnPageCount, pages);
        Subscriber<Map<Integer, TVChannel>> subscriber = paginationEngine.createSubscriber(dataKeeper);
        pagingSubscription = paginationEngine.getPagingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    @Override
    public long getStart() {
        return start;
    }

    @Override
    public long getEnd() {
        return end;
    }

    @Override
    public void unSubscribe() {
        // Does nothing if no pagination has started or the stream is already cancelled, so
        // repeated calls have no effect.
        if (pagingSubscription != null && !pagingSubscription.isUnsubscribed()) {
            pagingSubscription.unsubscribe();
        }
    }

    @Override
    public List<DBChannelModel> getAllChannelsFromTV(AppTordanor app) {
        return DBChannelUtils.getAllChannelsFromTV(app);
    }
}
