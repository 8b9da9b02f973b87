/*
 * Stores the uncaught throwable through the ShowLauncherError callback and logs it to Crashlytics,
 * but only when a callback was given. Either way, it then hands the thread and throwable to the
 * handler from LauncherAppErrorHandler.getDefaultUEHForLauncher.
 */
package com.tordanor.android.launcher;

import com.crashlytics.android.Crashlytics;

public class LauncherUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private ShowLauncherError showLauncherError;

    LauncherUncaughtExceptionHandler(ShowLauncherError showLauncherError) {
        this.showLauncherError = showLauncherError;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (showLauncherError != null) {
            showLauncherError.storeLauncherError(t, e);
            Crashlytics.logException(e);
        }
        LauncherAppErrorHandler.getDefaultUEHForLauncher().uncaughtException(t, e);
    }

    public interface ShowLauncherError {
        void storeLauncherError(Thread thread, Throwable throwable);
    }
}
