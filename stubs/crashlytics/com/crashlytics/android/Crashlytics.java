/*
 * Sends both calls straight to logcat under one tag, errors with their stack trace; unlike
 * Crashlytics, nothing is stored or uploaded with crash reports.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric Crashlytics (not obtainable here): the two static calls the app makes,
 * written to the Android log instead of a crash reporting service.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
