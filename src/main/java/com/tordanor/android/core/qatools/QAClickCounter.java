/*
 * Each addCount call counts one gesture. The counter keeps the start time of the current run and
 * the run's length. On the fifth gesture it builds QA text from the app, the saved user data and
 * the login data, then hands the text to the QAShowData.
 */
package com.tordanor.android.core.qatools;

import android.app.Activity;
import android.os.SystemClock;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.utils.LogInUtil;
import com.tordanor.android.core.utils.UtilsCore;

/**
 * Counts QA gestures (MENU presses, logo taps). The fifth one within three seconds of the first
 * shows the QA data and starts a new count.
 */
public class QAClickCounter {

    private static final int CLICKS_TO_SHOW = 5;
    private static final long CLICKS_PERIOD_MS = 3000;

    private final QAShowData qaShowData;
    private int count;
    private long firstClickTime;

    public QAClickCounter(QAShowData qaShowData) {
        this.qaShowData = qaShowData;
    }

    public void addCount(AppTordanor appTordanor, Activity activity) {
        long now = SystemClock.uptimeMillis();
        // Uses uptime, so a wall-clock change has no effect. Example: gestures at 0, 500, 1000,
        // 2000 and 2900 ms show the data; if the fifth came at 3100 ms instead, 3100 > 3000 would
        // start a new run with a count of one.
        if (count == 0 || now - firstClickTime > CLICKS_PERIOD_MS) {
            count = 0;
            firstClickTime = now;
        }
        count++;
        if (count == CLICKS_TO_SHOW) {
            // Reset before the data is shown, so the next gesture always starts a fresh run.
            count = 0;
            // Before any login there is no user data; its fields then print as null.
            UserData userData = UtilsCore.getUserData(activity);
            String qaData = QAUtils.formQADataString(appTordanor, userData != null ? userData : new UserData(),
                    LogInUtil.getLoginData(activity.getApplicationContext()));
            qaShowData.showData(activity, qaData);
        }
    }
}
