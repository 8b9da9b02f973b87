/*
 * Set-top-box QAShowData: an AlertDialog in the StbUpdateDialog style shows the QA text under a
 * fixed title. The OK button has no listener, so pressing it only dismisses the dialog.
 */
package com.tordanor.android.stb.qatools;

import android.app.Activity;
import android.app.AlertDialog;

import com.tordanor.android.core.qatools.QAShowData;
import com.tordanor.android.stb.R;

/**
 * Shows the QA data in a dialog closed with OK.
 */
public class StbQAShowData implements QAShowData {

    @Override
    public void showData(Activity activity, String qaData) {
        new AlertDialog.Builder(activity, R.style.StbUpdateDialog)
                .setTitle(R.string.qa_data_title)
                .setMessage(qaData)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
