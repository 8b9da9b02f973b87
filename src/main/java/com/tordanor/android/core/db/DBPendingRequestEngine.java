/*
 * Runs all database work one request at a time on a single daemon worker thread. Writes can be put
 * with a follow-up that runs on that same thread, and reads hand their finished DBQueueItem back
 * on the main thread. Because there is one first-in, first-out queue, a read put after a write
 * always sees that write applied. Each item catches a runtime exception from its query, logs it
 * with its identification and keeps it for the caller, so the queue goes on with the next request.
 */
package com.tordanor.android.core.db;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One background queue for database work. Requests run one at a time in the order they were put.
 */
public class DBPendingRequestEngine {
    private static final String TAG = "DBPendingRequestEngine";
    private static DBPendingRequestEngine instance;

    private final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            // Daemon, so the JVM does not wait for this thread on exit.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Bound to the main looper, so read listeners always run on the UI thread, whatever thread put
     * the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DBPendingRequestEngine() {
    }

    public static synchronized DBPendingRequestEngine getInstance() {
        if (instance == null) {
            instance = new DBPendingRequestEngine();
        }
        return instance;
    }

    /**
     * Runs invoke on the queue thread. afterRunnable, when given, then gets the query's throwable
     * (null on success) and runs on the same thread.
     */
    public void putRequestForChangeDB(@Nullable final BroadcastSendRunnable afterRunnable, Invoke<?> invoke, String identification) {
        final DBQueueItem<?> item = new DBQueueItem<>(identification, invoke);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                // The follow-up runs before the next queued request starts, so any broadcast it
                // sends comes after the change is applied.
                item.execute();
                if (afterRunnable != null) {
                    afterRunnable.setOperationThrowable(item.getThrowable());
                    afterRunnable.run();
                }
            }
        });
    }

    /**
     * Runs invoke on the queue thread and hands the finished item, holding the result or the
     * throwable, to listener on the main thread.
     */
    public <T> void putRequestForReadDB(Invoke<T> invoke, String identification, final OnReadFinished<T> listener) {
        final DBQueueItem<T> item = new DBQueueItem<>(identification, invoke);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                item.execute();
                // The query itself stays on the queue thread; only the listener call moves to the
                // main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReadFinished(item);
                    }
                });
            }
        });
    }

    public interface Invoke<T> {
        T runQuery();
    }

    /**
     * Runs after the request it was put with; setOperationThrowable is called first.
     */
    public interface BroadcastSendRunnable extends Runnable {
        void setOperationThrowable(Throwable throwable);
    }

    public interface OnReadFinished<T> {
        void onReadFinished(DBQueueItem<T> item);
    }

    /**
     * A queued request and, once it has run, its result or the throwable it raised.
     */
    public static class DBQueueItem<T> {
        private final String identification;
        private final Invoke<T> invoke;
        private T result;
        private Throwable throwable;

        DBQueueItem(String identification, Invoke<T> invoke) {
            this.identification = identification;
            this.invoke = invoke;
        }

        void execute() {
            try {
                result = invoke.runQuery();
            } catch (RuntimeException e) {
                Log.e(TAG, identification + " failed", e);
                throwable = e;
            }
        }

        /**
         * Null both when the query failed and when it returned null; check getThrowable() to tell
         * the two apart.
         */
        public T getResult() {
            return result;
        }

        @Nullable
        public Throwable getThrowable() {
            return throwable;
        }
    }
}
