/*
 * Only when the app runs as launcher, install saves the current default uncaught-exception handler
 * and puts a LauncherUncaughtExceptionHandler in its place. Its callback writes the crashing
 * thread's name and stack trace under one key of a private preferences file, so each crash
 * overwrites the record of the one before.
 */
package com.tordanor.android.launcher;

import android.content.Context;
import android.util.Log;

import com.tordanor.android.core.AppTordanor;

/**
 * When the program is the launcher, routes uncaught exceptions through
 * LauncherUncaughtExceptionHandler and keeps the default handler it replaced.
 */
public class LauncherAppErrorHandler {

    private static final String PREFS_LAUNCHER_ERROR = "Launcher_Error";
    private static final String KEY_LAST_ERROR = "KEY_LAST_ERROR";
    private static Thread.UncaughtExceptionHandler defaultUEHForLauncher;

    public static void install(final AppTordanor appTordanor) {
        if (!appTordanor.isLauncher()) {
            return;
        }
        // Read before the swap, so the field keeps the handler that was in place; a second install
        // call would save the launcher handler instead.
        defaultUEHForLauncher = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new LauncherUncaughtExceptionHandler(new LauncherUncaughtExceptionHandler.ShowLauncherError() {
            @Override
            public void storeLauncherError(Thread thread, Throwable throwable) {
                // commit, not apply: the process is about to end.
                appTordanor.getSharedPreferences(PREFS_LAUNCHER_ERROR, Context.MODE_PRIVATE).edit()
                        .putString(KEY_LAST_ERROR, thread.getName() + ": " + Log.getStackTraceString(throwable))
                        .commit();
            }
        }));
    }

    public static Thread.UncaughtExceptionHandler getDefaultUEHForLauncher() {
        return defaultUEHForLauncher;
    }
}
