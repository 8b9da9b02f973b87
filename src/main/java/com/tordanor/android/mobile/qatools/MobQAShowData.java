/*
 * Mobile QAShowData: the QA text appears in a Toast over the given activity and vanishes by
 * itself, with no layout or button.
 */
package com.tordanor.android.mobile.qatools;

import android.app.Activity;
import android.widget.Toast;

import com.tordanor.android.core.qatools.QAShowData;

/**
 * Shows the QA data in a long toast.
 */
public class MobQAShowData implements QAShowData {

    @Override
    public void showData(Activity activity, String qaData) {
        Toast.makeText(activity, qaData, Toast.LENGTH_LONG).show();
    }
}
