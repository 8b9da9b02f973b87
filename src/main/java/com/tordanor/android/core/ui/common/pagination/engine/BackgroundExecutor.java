/*
 * Creates a single-thread executor on first use and returns the same instance to every caller, so
 * page requests run one at a time in the order they were submitted.
 */
package com.tordanor.android.core.ui.common.pagination.engine;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one background thread that runs page requests, shared by every PaginationEngine.
 */
class BackgroundExecutor {
    private static Executor executor;

    private BackgroundExecutor() {
    }

    /**
     * Daemon thread, so pending requests never keep the process alive.
     */
    static synchronized Executor getSafeBackgroundExecutor() {
        // The synchronized getter makes sure concurrent first calls still create only one
        // executor.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    // The name PaginationEngine identifies this thread in thread dumps and logs.
                    Thread thread = new Thread(runnable, "PaginationEngine");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }
}
