/*
 * Loads categories, channel lists and EPG pages for the TV screens, and routes every outcome to
 * the one OnLoadFinished given at construction. Channels come in pages of 40 that are chained
 * until a shorter page arrives, and a request counter drops the whole chain of any older call.
 * When the database flag is set, a finished list is written to the channel table through
 * DBPendingRequestEngine, and the listener is then told on the main thread. EPG paging runs in a
 * PaginationEngine whose subscriber observes on the main thread, and starting it again first
 * cancels the previous paging.
 */
package com.tordanor.android.core.mvp.tv.mvp;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.channels.DBChannelUtils;
import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.mvp.epg.EpgDoRequest;
import com.tordanor.android.core.mvp.epg.EpgDoRequestAbs;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.RetrofitMigrationCallback;
import com.tordanor.android.core.network.TordanorServerException;
import com.tordanor.android.core.ui.common.pagination.DataLoader;
import com.tordanor.android.core.ui.common.pagination.engine.PaginationEngine;
import com.tordanor.android.core.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class TVInteractorImpl implements TVInteractor {
    /**
     * Channels are asked for in pages of this size until a shorter page comes back.
     */
    private static final int CHANNELS_PAGE_LIMIT = 40;
    /**
     * Programmes are asked for from one day before to one day after the start of the paging.
     */
    private static final long EPG_REQUEST_RANGE = 24 * 60 * 60 * 1000;

    /**
     * One request object serves every paging run; startEpgPagination resets its window and adapter
     * each time.
     */
    private final EpgDoRequest epgDoRequest = new EpgDoRequestAbs() {
        @Override
        public void response(Map<Integer, TVChannel> content) {
            Map<String, List<Programme>> epgMap = new HashMap<>();
            for (TVChannel channel : content.values()) {
                epgMap.put(String.valueOf(channel.getId()), channel.getAllChildrenList());
            }
            // A page with no channels, for example one past the last row, reports nothing.
            if (!epgMap.isEmpty()) {
                onLoadFinished.onEpgLoaded(epgMap);
            }
        }

        @Override
        public void error(Throwable e) {
            // A server rejection carries its reply and goes to onUnsuccessful; anything else, such
            // as an IOException, goes to onError.
            if (e instanceof TordanorServerException) {
                onLoadFinished.onUnsuccessful(((TordanorServerException) e).errorResponse);
            } else {
                onLoadFinished.onError(e);
            }
        }

        @Override
        public OnResponseListener getOnResponseListener() {
            // The listener is also handed to the network layer through this method.
            return onLoadFinished;
        }
    };

    private final OnLoadFinished onLoadFinished;
    /**
     * With the one-argument constructor this is false and app is null, so the database is never
     * touched.
     */
    private final boolean withDB;
    @Nullable
    private final AppTordanor app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts loadMediaObjects calls, so the pages of an older call are dropped.
     */
    private int channelsRequest;
    /**
     * The current EPG paging; unSubscribe ends it and startEpgPagination replaces it.
     */
    private Subscription pagingSubscription;

    public TVInteractorImpl(OnLoadFinished onLoadFinished) {
        this(onLoadFinished, false, null);
    }

    /**
     * @param withDB when true, every loaded channel list is also written to the channel table of
     *               app's database, and onSynchronizeDataBaseChannels follows
     */
    public TVInteractorImpl(OnLoadFinished onLoadFinished, boolean withDB, @Nullable AppTordanor app) {
        this.onLoadFinished = onLoadFinished;
        this.withDB = withDB;
        this.app = app;
    }

    @Override
    public void loadCategories(AppTordanor app) {
        RequestEngine.getInstance(app).getCategories(new RetrofitMigrationCallback<List<Category>>() {
            @Override
            public OnResponseListener getOnResponseListener() {
                return onLoadFinished;
            }

            @Override
            public void success(List<Category> categories, Response response) {
                // A null or empty list counts as an empty reply, not as an error.
                if (categories == null || categories.isEmpty()) {
                    onLoadFinished.onEmptyResponse();
                } else {
                    onLoadFinished.onCategoriesLoadFinished(categories);
                }
            }

            @Override
            public void failure(Throwable throwable, Response error) {
                reportFailure(throwable, error);
            }
        });
    }

    @Override
    public void loadMediaObjects(AppTordanor app, long categoryId) {
        // Incrementing the counter first makes any page still in flight from an earlier call
        // outdated. Example: loading category 3 (request 1) and then category 5 (request 2) means
        // a late page for 3 carries 1 and is dropped.
        channelsRequest++;
        // Pages count from 0, and this list gathers every page of this call.
        loadChannelsPage(app, categoryId, 0, new ArrayList<TVChannel>(), channelsRequest);
    }

    private void loadChannelsPage(final AppTordanor app, final long categoryId, final int page,
                                  final List<TVChannel> loaded, final int request) {
        RequestEngine.getInstance(app).getChannels(categoryId, page, CHANNELS_PAGE_LIMIT, new RetrofitMigrationCallback<List<TVChannel>>() {
            @Override
            public OnResponseListener getOnResponseListener() {
                return onLoadFinished;
            }

            @Override
            public void success(List<TVChannel> channels, Response response) {
                // The answer belongs to an earlier loadMediaObjects call, so it is neither added
                // nor reported.
                if (request != channelsRequest) {
                    return;
                }
                if (channels != null) {
                    loaded.addAll(channels);
                }
                // A full page means more may follow. Example: 95 channels arrive as 40, 40 and 15,
                // and the 15 ends the chain. With exactly 80 channels a third request is still
                // sent, and its shorter page ends the chain.
                if (channels != null && channels.size() == CHANNELS_PAGE_LIMIT) {
                    loadChannelsPage(app, categoryId, page + 1, loaded, request);
                } else {
                    // A null page also ends the chain, and delivers whatever was gathered so far.
                    onChannelsLoaded(loaded);
                }
            }

            @Override
            public void failure(Throwable throwable, Response error) {
                // Failures of outdated chains are dropped too; a current failure ends the chain
                // without delivering the channels gathered so far.
                if (request == channelsRequest) {
                    reportFailure(throwable, error);
                }
            }
        });
    }

    private void onChannelsLoaded(List<TVChannel> channels) {
        // Zero channels across all pages is reported as empty, and nothing is written to the
        // database.
        if (channels.isEmpty()) {
            onLoadFinished.onEmptyResponse();
            return;
        }
        // The listener gets the list before the table write is queued, so
        // onSynchronizeDataBaseChannels comes after it.
        onLoadFinished.onMediaObjectsFinished(channels);
        if (withDB) {
            synchronizeDataBase(channels);
        }
    }

    private void synchronizeDataBase(final List<TVChannel> channels) {
        DBPendingRequestEngine.Invoke<Void> updateChannelsTable = new DBPendingRequestEngine.Invoke<Void>() {
            @Override
            public Void runQuery() {
                // Uses the app given to the constructor, not the one passed to loadMediaObjects.
                DBChannelUtils.updateChannels(app, channels);
                return null;
            }
        };
        // Runs on the database thread; the listener is told on the main thread.
        DBPendingRequestEngine.BroadcastSendRunnable notifyListener = new DBPendingRequestEngine.BroadcastSendRunnable() {
            // Stays null unless the engine sets a throwable, and null is read as a successful
            // write.
            Throwable throwable;

            @Override
            public void setOperationThrowable(Throwable throwable) {
                this.throwable = throwable;
            }

            @Override
            public void run() {
                // Copied to a final local so the posted runnable uses the value as it is at this
                // moment.
                final Throwable result = throwable;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            onLoadFinished.onSynchronizeDataBaseChannels();
                        } else {
                            onLoadFinished.onError(result);
                        }
                    }
                });
            }
        };
        // The table write and its notifier go to the engine together as one change request.
        DBPendingRequestEngine.getInstance().putRequestForChangeDB(notifyListener, updateChannelsTable, "DB_UPDATE_CHANNELS_RUNNABLE_IDENTIFICATION");
    }

    /**
     * A transport failure has a throwable, an unsuccessful reply a response; either may be null.
     */
    private void reportFailure(@Nullable Throwable throwable, @Nullable Response error) {
        // When both values are present, both calls fire for one failure; when neither is, nothing
        // is reported.
        if (throwable != null)
            onLoadFinished.onError(throwable);
        if (error != null)
            onLoadFinished.onUnsuccessful(error);
    }

    @Override
    public void startEpgPagination(AppTordanor app, DataLoader dataLoader, ChannelsAdapter channelsAdapter, int itemsOnPage, List<Integer> pages) {
        // Ends any previous paging, so its subscriber stops receiving pages from the old adapter
        // or window.
        unSubscribe();
        // The window is fixed when paging starts and spans 24 hours on each side of now, so noon
        // today gives noon yesterday to noon tomorrow.
        long now = DateFormatUtils.getCurrentTimeMillis();
        epgDoRequest.setDates(now - EPG_REQUEST_RANGE, now + EPG_REQUEST_RANGE);
        epgDoRequest.setAdapter(channelsAdapter);
        PaginationEngine<Map<Integer, TVChannel>> paginationEngine = new PaginationEngine<>(app, dataLoader, epgDoRequest, itemsOnPage, pages);
        // Pages are observed on the main thread, so the subscriber built for the adapter receives
        // them there.
        pagingSubscription = paginationEngine.getPagingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paginationEngine.createSubscriber(channelsAdapter));
    }

    @Override
    public void unSubscribe() {
        // Does nothing when paging never started or has already ended.
        if (pagingSubscription != null && !pagingSubscription.isUnsubscribed()) {
            pagingSubscription.unsubscribe();
        }
    }
}
