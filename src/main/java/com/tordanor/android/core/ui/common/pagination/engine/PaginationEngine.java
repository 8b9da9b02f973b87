/*
 * Turns page-load events from a DataLoader into a stream of loaded pages, with retries. On
 * subscribe, getPagingObservable emits each start position. It then emits every offset the loader
 * reports that is not already planned; distinct drops repeats, and switchMap turns each offset
 * into a request made through DoRequest. A failed request is retried up to three more times before
 * the error reaches the subscriber. createSubscriber passes each page to the DataKeeper and
 * DoRequest and tells the loader the load is finished.
 */
package com.tordanor.android.core.ui.common.pagination.engine;

import android.support.annotation.Nullable;
import android.util.Log;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.TordanorServerException;
import com.tordanor.android.core.ui.common.pagination.DataKeeper;
import com.tordanor.android.core.ui.common.pagination.DataLoader;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class PaginationEngine<T> {

    private final static int MAX_ATTEMPTS_TO_RETRY_LOADING = 3;

    private static final String PAG = "pag";
    private PagingListener<T> pagingListener;
    private DataLoader dataLoader;
    private DoRequest<T> doRequest;

    /**
     * This counts extra attempts after the first request; with 3, a page is requested at most four
     * times.
     */
    private int retryCount = MAX_ATTEMPTS_TO_RETRY_LOADING;

    /**
     * These are the offsets requested since the current subscription began. It is written in
     * onNextPage and read by the load listener, which may run on another thread, hence the
     * synchronized wrapper.
     */
    private Set<Integer> plannedRequests = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * These offsets are emitted right at subscribe, before any loader event; with the first
     * constructor the set is empty, so nothing loads until the loader fires.
     */
    private Set<Integer> startPositions = new HashSet<>();

    public PaginationEngine(final AppTordanor appTordanor,
                            DataLoader dataLoader,
                            DoRequest<T> doRequest,
                            final int limitOnPage) {
        this.dataLoader = dataLoader;
        this.doRequest = doRequest;

        this.pagingListener = new PagingListener<T>() {
            @Override
            public Observable<T> onNextPage(int offset) {
                // The offset is marked before the request, so a load event for the same offset
                // during the request is ignored.
                plannedRequests.add(offset);
                Log.d(PAG, "onNextPage offset " + offset + " plannedRequests " + plannedRequests.size() + " plannedRequests " + plannedRequests + " limitOnPage " + limitOnPage);
                try {
                    // The request runs synchronously on the thread calling onNextPage, not when
                    // the returned Observable is subscribed; defer only wraps the already fetched
                    // result.
                    final T content = doRequest.doRequest(appTordanor, offset, limitOnPage);

                    return Observable.defer(new Func0<Observable<T>>() {
                        @Override
                        public Observable<T> call() {
                            Log.d(PAG, "just normal offset " + offset);
                            return Observable.just(content);
                        }
                    });

                } catch (TordanorServerException | IOException e) {
                    // Only these two checked types become error emissions and so trigger retries.
                    return Observable.error(e);
                }
            }
        };
    }

    public PaginationEngine(final AppTordanor appTordanor,
                            DataLoader dataLoader,
                            DoRequest<T> doRequest,
                            final int limitOnPage,
                            List<Integer> startPositions) {
        this(appTordanor, dataLoader, doRequest, limitOnPage);
        // Duplicates in the list collapse, and start positions are later emitted in HashSet order,
        // not list order.
        this.startPositions.clear();
        this.startPositions.addAll(startPositions);
    }

    public PaginationEngine(final AppTordanor appTordanor,
                            DataLoader dataLoader,
                            DoRequest<T> doRequest,
                            final int limitOnPage,
                            int startPosition) {
        this(appTordanor, dataLoader, doRequest, limitOnPage);
        this.startPositions.clear();
        this.startPositions.add(startPosition);
    }

    public Subscriber<T> createSubscriber(final DataKeeper<T> adapter) {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
                Log.d(PAG, "onCompleted ");

                // onCompleted and onNext both call loadFinish, but onError does not.
                dataLoader.loadFinish();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(PAG, "onError " + e);
                doRequest.error(e);
            }

            @Override
            public void onNext(T mediaData) {
                // The page is stored in the keeper before DoRequest.response sees it.
                adapter.addMediaData(mediaData);
                doRequest.response(mediaData);

                dataLoader.loadFinish();
            }
        };
    }

    public Observable<T> getPagingObservable() {
        // The unbounded buffer keeps every offset. subscribeOn runs the listener registration on
        // the main thread. distinct drops any offset already seen in this subscription, even after
        // plannedRequests is cleared, and requests then run on the background executor.
        Observable<Integer> scrollObservable = getDataLoaderObservable()
                .onBackpressureBuffer(Integer.MAX_VALUE)
                .subscribeOn(AndroidSchedulers.mainThread())
                .distinct()
                .observeOn(Schedulers.from(BackgroundExecutor.getSafeBackgroundExecutor()));
        return scrollObservable.switchMap(new Func1<Integer, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Integer offset) {
                Log.d("keeper", " switchMap " + offset);
                // The first request happens right here through onNextPage, with the retry counter
                // starting at 0.
                return getPagingObservable(pagingListener, pagingListener.onNextPage(offset), 0, offset, retryCount);
            }
        });
    }

    private Observable<Integer> getDataLoaderObservable() {
        Observable.OnSubscribe<Integer> onSubscribe = new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                Log.d(PAG, " create DataLoader.OnLoadListener ");

                final DataLoader.OnLoadListener onLoadListener = new DataLoader.OnLoadListener() {
                    @Override
                    public void OnLoadEvent(int pageNum) {
                        // Offsets already in plannedRequests are not emitted, and nothing is
                        // emitted after unsubscribe.
                        if (!subscriber.isUnsubscribed() && !plannedRequests.contains(pageNum)) {
                            Log.d(PAG, " OnLoadEvent " + pageNum);
                            subscriber.onNext(pageNum);
                        }
                    }
                };

                // Clearing on each subscribe lets a new subscription request pages the previous
                // one already loaded.
                plannedRequests.clear();
                dataLoader.addOnLoadListener(onLoadListener);

                Action0 action0 = new Action0() {
                    @Override
                    public void call() {
                        Log.d("keeper", " Action0 call");
                        dataLoader.removeOnLoadListener(onLoadListener);
                    }
                };
                // Unsubscribing removes the listener from the loader, so later load events are no
                // longer seen.
                subscriber.add(Subscriptions.create(action0));

                // Start positions are pushed synchronously during subscribe, after the listener is
                // registered.
                for (int startPosition : startPositions) {
                    subscriber.onNext(startPosition);
                }
            }
        };

        return Observable.create(onSubscribe);
    }

    // Re-requests the same page on error until retryCount attempts are used up
    private Observable<T> getPagingObservable(final PagingListener<T> listener, Observable<T> observable,
                                              final int numberOfAttemptToRetry, final int offset, final int retryCount) {
        return observable.onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Throwable throwable) {
                Log.d("keeper", " onErrorResumeNext " + throwable.getMessage());
                // With retryCount 3, attempts 0, 1, 2 and 3 are made; when attempt 3 fails, 3 < 3
                // is false and that last error is passed on.
                if (numberOfAttemptToRetry < retryCount) {
                    return getPagingObservable(listener, listener.onNextPage(offset), numberOfAttemptToRetry + 1, offset, retryCount);
                }
                return Observable.error(throwable);
            }
        });
    }

    /**
     * doRequest fetches one page synchronously, and either checked exception leads to a retry;
     * response and error receive what the subscriber from createSubscriber gets.
     */
    public interface DoRequest<T> {
        T doRequest(AppTordanor appTordanor, int page, int limitOnPage) throws IOException, TordanorServerException;

        void response(T mediaData);

        void error(Throwable e);

        @Nullable
        OnResponseListener getOnResponseListener();
    }
}
