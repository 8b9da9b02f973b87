/*
 * Mobile application class: reports its build flavour and hands AppTordanor the screens for
 * startup (InitMobileActivity), for errors (GuestActivity) and after login (MainMobileActivity).
 * Each getter returns a fixed class literal, so nothing is created here.
 */
package com.tordanor.android.mobile;

import android.app.Activity;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.mobile.ui.GuestActivity;
import com.tordanor.android.mobile.ui.InitMobileActivity;
import com.tordanor.android.mobile.ui.MainMobileActivity;

public class AppMobile extends AppTordanor {

    @Override
    protected String getBuildFlavor() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public Class<? extends Activity> getInitActivityClass() {
        return InitMobileActivity.class;
    }

    @Override
    public Class<? extends Activity> getErrorActivityClass() {
        return GuestActivity.class;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainMobileActivity.class;
    }
}
