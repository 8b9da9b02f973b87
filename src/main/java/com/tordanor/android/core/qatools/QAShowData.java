/*
 * Receives the QA text built by QAClickCounter, together with the activity to show it on.
 */
package com.tordanor.android.core.qatools;

import android.app.Activity;

/**
 * How a program shows the QA data text.
 */
public interface QAShowData {
    void showData(Activity activity, String qaData);
}
