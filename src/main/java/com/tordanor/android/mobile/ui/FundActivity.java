/*
 * Mobile screen base: every resume copies the device time zone into UtilsCore before the platform
 * resume runs, and each subclass must say whether it is a splash screen.
 */
package com.tordanor.android.mobile.ui;

import android.support.v7.app.AppCompatActivity;

import com.tordanor.android.core.utils.UtilsCore;

/**
 * Base of the mobile screens.
 */
public abstract class FundActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        // Refreshed on every resume so time display follows the current time zone.
        UtilsCore.setAppUserTimezone(UtilsCore.getTimeZone(this));
        super.onResume();
    }

    public abstract boolean isSplash();
}
